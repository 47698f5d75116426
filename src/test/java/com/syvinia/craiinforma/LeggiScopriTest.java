/*
 * Tests for LeggiScopri. apri starts the app, then builds LeggiScopri with the EAN in an extra
 * keyed by the package name plus ".myString". Each test reads the local description first, then
 * presses the internet button and idles the main looper so the server answer is applied. testo
 * reads one cell of a row in the details table.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** LeggiScopri: the product by EAN from prodotti, and its brand labels and details from the server. */
public class LeggiScopriTest extends AppTest {

    private LeggiScopri apri(String ean) throws Exception {
        startApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeggiScopri.class);
        // The key is built from the package name at run time and must match the key LeggiScopri
        // reads.
        intent.putExtra(RuntimeEnvironment.getApplication().getPackageName() + ".myString", ean);
        return Robolectric.buildActivity(LeggiScopri.class, intent).setup().get();
    }

    private static String testo(View riga, int i) {
        // Every child of the details table is taken to be a TableRow of TextViews, with the label
        // at index 0 and the value at 1.
        return ((TextView) ((TableRow) riga).getChildAt(i)).getText().toString();
    }

    @Test
    public void internetButtonAddsTheBrandLabelsWithTheProductDetails() throws Exception {
        LeggiScopri ls = apri("8001234001018");
        assertEquals("Spaghetti n.5 500 g", ((TextView) ls.findViewById(R.id.txtDescrDB)).getText().toString());

        ls.findViewById(R.id.BtnInternet).performClick();
        ShadowLooper.idleMainLooper();
        TableLayout dettagli = (TableLayout) ls.findViewById(R.id.tblDettagli);
        // This product gives 25 detail rows, and the first pairs the "Denominazione" label with
        // its value.
        assertEquals(25, dettagli.getChildCount());
        assertEquals("Denominazione", testo(dettagli.getChildAt(0), 0));
        assertEquals("Pasta di semola di grano duro", testo(dettagli.getChildAt(0), 1));
        // Once the details are shown, the internet button is GONE.
        assertEquals(View.GONE, ls.findViewById(R.id.BtnInternet).getVisibility());
    }

    @Test
    public void unknownEanShowsNoDataAndNoDetails() throws Exception {
        LeggiScopri ls = apri("8009999999999");
        // An EAN missing from prodotti leaves the description empty.
        assertEquals("", ((TextView) ls.findViewById(R.id.txtDescrDB)).getText().toString());

        ls.findViewById(R.id.BtnInternet).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Nessun dettaglio disponibile per questo prodotto", ShadowToast.getTextOfLatestToast());
        // With no details, the table stays empty and the button stays visible for another try.
        assertEquals(0, ((TableLayout) ls.findViewById(R.id.tblDettagli)).getChildCount());
        assertEquals(View.VISIBLE, ls.findViewById(R.id.BtnInternet).getVisibility());
    }
}
