/*
 * Drives the loyalty-points screen end to end under Robolectric. apri builds a PuntiFedelta
 * activity from a given Intent and focuses the card field. leggi types a card number, presses the
 * read button and drains the main looper, so the result is on screen before any assertion. The
 * tests cover a known card and an unknown one, the hand-off of the balance to the prize catalogue,
 * saving, listing, reading and deleting a named card, and the info popup. The card numbers and
 * balances asserted here are fixtures the tests depend on.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class PuntiFedeltaTest extends AppTest {

    private PuntiFedelta apri(Intent intent) {
        // setup() runs create, start and resume, so the layout and its listeners exist before the
        // focus is set on the card field.
        PuntiFedelta pf = Robolectric.buildActivity(PuntiFedelta.class, intent).setup().get();
        // the user taps the field before typing
        shadowOf(pf).setCurrentFocus(pf.findViewById(R.id.etxTessera));
        return pf;
    }

    private void leggi(PuntiFedelta pf, String tessera) {
        ((EditText) pf.findViewById(R.id.etxTessera)).setText(tessera);
        pf.findViewById(R.id.btnLeggiPunti).performClick();
        // Without this idle, work posted to the main thread by the click would not yet be visible
        // to the assertions that follow.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tileReadsTheCardAndVerificaPremiScrollsToTheFirstPrizeBeyondTheBalance() throws Exception {
        App app = startApp();
        app.findViewById(R.id.linPuntiFedelta).performClick();
        // The tile only fires an Intent; the test checks its target class and then builds the
        // activity from that same Intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PuntiFedelta.class.getName(), intent.getComponent().getClassName());

        PuntiFedelta pf = apri(intent);
        leggi(pf, "2801000123456");
        assertEquals("1250", ((TextView) pf.findViewById(R.id.txtPunti)).getText().toString());
        assertEquals(View.GONE, pf.findViewById(R.id.txtNoTessera).getVisibility());

        pf.findViewById(R.id.BtnVerificaPremi).performClick();
        Intent premi = shadowOf(pf).getNextStartedActivity();
        assertEquals(CatalogoPremi.class.getName(), premi.getComponent().getClassName());
        // The balance travels as a String extra, so the catalogue gets exactly the text shown in
        // txtPunti.
        assertEquals("1250", premi.getStringExtra("Punti"));

        // prizes by points: 350, 800, 1500, ... -> position 2 is the first beyond 1250
        CatalogoPremi cp = Robolectric.buildActivity(CatalogoPremi.class, premi).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf(cp.getListView()).getSmoothScrolledPosition());
    }

    @Test
    public void unknownCardShowsNoPointsAndIsNotRemembered() throws Exception {
        // This test never calls startApp, so the static App.myDB is given a fresh helper before
        // the screen is built.
        App.myDB = new SQLiteDBHelper(RuntimeEnvironment.getApplication());
        PuntiFedelta pf = apri(new Intent(RuntimeEnvironment.getApplication(), PuntiFedelta.class));
        leggi(pf, "2801000000000");

        assertEquals(View.VISIBLE, pf.findViewById(R.id.txtNoTessera).getVisibility());
        assertEquals(View.GONE, pf.findViewById(R.id.txtPunti).getVisibility());
        assertEquals(View.GONE, pf.findViewById(R.id.BtnVerificaPremi).getVisibility());
        // With an empty default, an absent key also passes: the check is only that no card number
        // ended up stored under NumeroTessera.
        assertEquals("", pf.getSharedPreferences("CraiInformaVars", Context.MODE_PRIVATE)
                .getString("NumeroTessera", ""));
    }

    @Test
    public void savedCardIsListedOnReturnReadFromItsRowAndDeleted() throws Exception {
        App.myDB = new SQLiteDBHelper(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuntiFedelta.class);
        PuntiFedelta pf = apri(intent);
        ((EditText) pf.findViewById(R.id.etxTessera)).setText("2801000987654");
        pf.findViewById(R.id.btnSalva).performClick();
        AlertDialog nome = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nome).getView()).setText("Giulia");
        nome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // back later: the saved card is a row; its "Leggi" reads that card
        pf = apri(intent);
        ListView lista = pf.getListView();
        assertEquals(View.VISIBLE, pf.findViewById(R.id.linTessere).getVisibility());
        assertEquals(1, lista.getAdapter().getCount());
        View riga = lista.getChildAt(0);
        assertEquals("Giulia", ((TextView) riga.findViewById(R.id.txtNome)).getText().toString());
        riga.findViewById(R.id.btnLeggi).performClick();
        assertEquals("4720", ((TextView) pf.findViewById(R.id.txtPunti)).getText().toString());

        // riga is the row view fetched above; deleting through it must empty the adapter, hide the
        // list container and clear every TessereVars entry.
        riga.findViewById(R.id.imbCancella).performClick();
        assertEquals(0, lista.getAdapter().getCount());
        assertEquals(View.GONE, pf.findViewById(R.id.linTessere).getVisibility());
        assertTrue(pf.getSharedPreferences("TessereVars", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void infoPopupOpensAndCloses() throws Exception {
        App.myDB = new SQLiteDBHelper(RuntimeEnvironment.getApplication());
        PuntiFedelta pf = apri(new Intent(RuntimeEnvironment.getApplication(), PuntiFedelta.class));
        pf.findViewById(R.id.imbInfoPunti).performClick();
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        // The popup is closed through the back button inside its own content view.
        pw.getContentView().findViewById(R.id.imbIndietro).performClick();
        assertFalse(pw.isShowing());
    }
}
