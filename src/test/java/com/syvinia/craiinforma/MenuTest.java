/*
 * Tests for App's main menu. Page one of the pager holds six fixed tiles, and page two is built
 * from the CediVars province flags. The file also checks that Utils.setFontMultiple applies a font
 * to a PagerTitleStrip's titles. The last test shows that the AggiornamentoInCorso flag in
 * CraiInformaVars makes a tile show a wait dialog instead of starting its screen.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.PagerTitleStrip;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class MenuTest extends AppTest {

    @Test
    public void appOpensSixTilesAndASecondPageByTheProvinceFlags() throws Exception {
        // The flags must be written before startApp, which builds page two from them; mode 0 is
        // MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences("CediVars", 0).edit()
                .putBoolean("bVini", true).putBoolean("bViaggi", true).commit();
        App app = startApp();
        // Two pages: the fixed menu and the province page.
        assertEquals(2, App.mPagerAdapter.getCount());
        for (int id : new int[] { R.id.linCatalogoPremi, R.id.linTrackAll, R.id.linVolantino,
                R.id.linRicercaPuntoVendita, R.id.linListaSpesa, R.id.linPuntiFedelta })
            assertNotNull(app.findViewById(id));
        // page 2: only the tiles of the province, and Info
        assertNotNull(app.findViewById(R.id.linCantina));
        assertNotNull(app.findViewById(R.id.linViaggi));
        assertNotNull(app.findViewById(R.id.linInfo));
        // The Carni and Ricette flags were never written, so their tiles are left out.
        assertNull(app.findViewById(R.id.linCarni));
        assertNull(app.findViewById(R.id.linRicette));
    }

    @Test
    public void theMenuFontReachesTheTitlesOfAPagerTitleStrip() {
        PagerTitleStrip pts = new PagerTitleStrip(RuntimeEnvironment.getApplication());
        Utils.setFontMultiple(Typeface.MONOSPACE, pts);
        // A PagerTitleStrip holds three TextView children, so setFontMultiple must reach the
        // children of a ViewGroup, not only the view it is given.
        assertEquals(3, pts.getChildCount());
        for (int i = 0; i < pts.getChildCount(); i++)
            assertSame(Typeface.MONOSPACE, ((TextView) pts.getChildAt(i)).getTypeface());
    }

    @Test
    public void tileWaitsWhileTheSyncRunsAndOpensItsScreenAfter() throws Exception {
        App app = startApp();
        app.getSharedPreferences("CraiInformaVars", 0).edit().putBoolean("AggiornamentoInCorso", true).commit();
        app.findViewById(R.id.linListaSpesa).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("Attendere il completamento del controllo dati e riprovare.", shadowOf(warning).getMessage().toString());
        // No activity was started while the flag was true.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Clearing the flag lets the same tile start ListaSpesa on the next click.
        app.getSharedPreferences("CraiInformaVars", 0).edit().putBoolean("AggiornamentoInCorso", false).commit();
        app.findViewById(R.id.linListaSpesa).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ListaSpesa.class.getName(), started.getComponent().getClassName());
    }
}
