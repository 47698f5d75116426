// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.SupportMapFragment
// (declared in layouts with <fragment class="...SupportMapFragment" android:id="@+id/map"/>):
// shows a plain grey area and hands out one GoogleMap per fragment.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout v = new FrameLayout(getActivity());
		v.setBackgroundColor(Color.LTGRAY);
		return v;
	}

	public GoogleMap getMap() {
		// Never null; the real getMap() gives null until the map is ready.
		if (map == null)
			map = new GoogleMap();
		return map;
	}
}
