/*
 * Shows the cantina layout and at once starts Inigma, with the extra "NomeActivity" set to
 * "Cantina" so that the started screen can tell which activity opened it.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

public class Cantina extends Activity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.cantina);

        Intent intent = new Intent(this, Inigma.class);
        intent.putExtra("NomeActivity", "Cantina");
        startActivity(intent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // No items are added, so this menu shows nothing.
	    return true;
	}

}
