/*
 * Shows the static info layout in an activity whose window has no title bar.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class Info extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.info);
    }
    
}
