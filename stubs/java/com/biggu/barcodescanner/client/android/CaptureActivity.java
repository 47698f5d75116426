// Stand-in for the CaptureActivity of a camera/scanner library that cannot be had: an Activity
// that shows the scanner layout its subclass names (only what ScannerActivity uses).
package com.biggu.barcodescanner.client.android;

import android.app.Activity;
import android.os.Bundle;

public abstract class CaptureActivity extends Activity {

	public abstract int get_R_id_preview_view();

	public abstract int get_R_id_viewfinder_view();

	public abstract int get_R_layout_scanner();

	public abstract int get_R_raw_beep();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(get_R_layout_scanner());
	}
}
