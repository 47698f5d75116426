/*
 * Displays the stato_prod layout, with no state, input handling or other lifecycle work.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.os.Bundle;

public class StatoAlimento extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stato_prod);
    }
}
