/*
 * Static info screen showing the main_info layout without a title bar; the title feature is
 * requested before setContentView, as the platform requires.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class TrackAllInfo extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_info);
    }

}
