/*
 * Smoke tests: each activity is built through setup() with no Intent extras, and a pass means its
 * layout inflated and the named views exist.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The two plain screens opened by an explicit Intent: the scanner layout and the product state layout. */
public class ScreensTest extends AppTest {

    @Test
    public void scannerActivityShowsTheScannerLayout() {
        ScannerActivity act = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertNotNull(act.findViewById(R.id.preview_view));
        assertNotNull(act.findViewById(R.id.viewfinder_view));
    }

    @Test
    public void statoAlimentoShowsTheProductStateScreen() {
        StatoAlimento act = Robolectric.buildActivity(StatoAlimento.class).setup().get();
        assertNotNull(act.findViewById(R.id.nome_prod));
        // With no product given, the profile-info button still starts out visible.
        assertEquals(View.VISIBLE, act.findViewById(R.id.imbInfoProfili).getVisibility());
    }
}
