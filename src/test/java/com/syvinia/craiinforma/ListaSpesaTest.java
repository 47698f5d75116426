/*
 * Tests for the shopping list, driven through ListaSpesa's static views textView, livProdotti,
 * txtNumProd and txtNumDaTrovare. Those fields always point at the most recently built instance,
 * so a rebuilt screen takes them over. aggiungi types into textView and presses add. riga lays out
 * the list so its rows exist. righe dumps the listeSpesaProdotti table from App.myDB. suggerito
 * searches the suggestion adapter. The second test also checks that user-added suggestions persist
 * in the CraiInformaVars preferences after the list is deleted.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class ListaSpesaTest extends AppTest {

    /** Opens the shopping list from its tile on the main menu. */
    private ListaSpesa openFromMenu() throws Exception {
        App app = startApp();
        app.findViewById(R.id.linListaSpesa).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ListaSpesa.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ListaSpesa.class, intent).setup().get();
    }

    private static void aggiungi(ListaSpesa ls, String nome) {
        // Idling after the click lets any posted list and counter updates run before the caller
        // asserts.
        ListaSpesa.textView.setText(nome);
        ls.findViewById(R.id.imbAggiungi).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The on-screen row of the list at position i. */
    private static View riga(int i) {
        // ListView makes no child rows until it is measured and laid out. Forcing a 480x800 layout
        // lets getChildAt return the row, and idling first applies pending adapter changes.
        ShadowLooper.idleMainLooper();
        ListaSpesa.livProdotti.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        ListaSpesa.livProdotti.layout(0, 0, 480, 800);
        return ListaSpesa.livProdotti.getChildAt(i);
    }

    private static boolean barrato(View riga) {
        TextView nome = (TextView) riga.findViewById(R.id.txtProdotto);
        // The strike-through paint flag is how a row shows that its item is in the cart.
        return (nome.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    private static String righe() {
        Cursor c = App.myDB.getReadableDatabase().rawQuery(
                "SELECT NomeProd, NelCarrello, Suggerimento FROM listeSpesaProdotti ORDER BY _id", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            sb.append(c.getString(0)).append(':').append(c.getInt(1)).append(c.getInt(2)).append(' ');
        c.close();
        return sb.toString().trim();
    }

    private static boolean suggerito(String nome) {
        ListAdapter a = ListaSpesa.textView.getAdapter();
        // equals on each adapter item, so the item must be a String equal to the name.
        for (int i = 0; i < a.getCount(); i++)
            if (nome.equals(a.getItem(i)))
                return true;
        return false;
    }

    @Test
    public void tileOpensTheListWhereAnItemIsAddedTickedAndDeleted() throws Exception {
        ListaSpesa ls = openFromMenu();
        // "Latte" is already a suggestion when the list first opens.
        assertTrue(suggerito("Latte"));

        aggiungi(ls, "Pane");
        // The counters put the number, a space and a line break before the word. One item reads
        // "prodotto"; zero reads "prodotti".
        assertEquals("1 \nprodotto", ListaSpesa.txtNumProd.getText().toString());
        assertEquals("1 \nda comprare", ListaSpesa.txtNumDaTrovare.getText().toString());
        // Adding an item clears the field.
        assertEquals("", ListaSpesa.textView.getText().toString());
        // Pane is a known suggestion, so its Suggerimento flag is 1 and NelCarrello starts at 0.
        assertEquals("Pane:01", righe());

        // a tap on the name puts it in the cart: struck through and red
        View r = riga(0);
        TextView nome = (TextView) r.findViewById(R.id.txtProdotto);
        nome.performClick();
        assertTrue(barrato(r));
        assertEquals(ls.getResources().getColor(R.color.red), nome.getCurrentTextColor());
        assertEquals("0 \nda comprare", ListaSpesa.txtNumDaTrovare.getText().toString());
        assertEquals("Pane:11", righe());
        // a tap on the cart takes it out again
        r.findViewById(R.id.imvCarrellino).performClick();
        assertFalse(barrato(r));
        assertEquals(ls.getResources().getColor(R.color.green), nome.getCurrentTextColor());
        assertEquals("1 \nda comprare", ListaSpesa.txtNumDaTrovare.getText().toString());
        assertEquals("Pane:01", righe());

        r.findViewById(R.id.imbCancella).performClick();
        assertEquals("0 \nprodotti", ListaSpesa.txtNumProd.getText().toString());
        assertEquals("0 \nda comprare", ListaSpesa.txtNumDaTrovare.getText().toString());
        assertEquals("", righe());

        ls.findViewById(R.id.imbInfo).performClick();
        PopupWindow pw = shadowOf(ls.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        pw.getContentView().findViewById(R.id.imbIndietro).performClick();
        assertFalse(pw.isShowing());
    }

    @Test
    public void suggestionsStayAndTheListReopensWithItsStateThenResetAndDeleteAll() throws Exception {
        ListaSpesa ls = openFromMenu();
        aggiungi(ls, "Pane");
        aggiungi(ls, "Acciughe");
        // a common product is already a suggestion, a new one can be added to them
        assertEquals(View.INVISIBLE, riga(0).findViewById(R.id.imbAggiungiASuggerimenti).getVisibility());
        View acciughe = riga(1);
        assertEquals(View.VISIBLE, acciughe.findViewById(R.id.imbAggiungiASuggerimenti).getVisibility());
        assertFalse(suggerito("Acciughe"));
        acciughe.findViewById(R.id.imbAggiungiASuggerimenti).performClick();
        assertTrue(suggerito("Acciughe"));
        // After the click the button hides, and the name appears in the suggestion adapter.
        assertEquals(View.INVISIBLE, acciughe.findViewById(R.id.imbAggiungiASuggerimenti).getVisibility());
        riga(0).findViewById(R.id.txtProdotto).performClick();
        // Only Pane was tapped into the cart. Acciughe's Suggerimento flag is now 1 because of the
        // click above.
        assertEquals("Pane:11 Acciughe:01", righe());

        // opened again, the list comes back from the database and the suggestion from the settings
        ls = Robolectric.buildActivity(ListaSpesa.class, new Intent(ls, ListaSpesa.class)).setup().get();
        assertTrue(suggerito("Acciughe"));
        assertEquals("2 \nprodotti", ListaSpesa.txtNumProd.getText().toString());
        assertEquals("1 \nda comprare", ListaSpesa.txtNumDaTrovare.getText().toString());
        assertTrue(barrato(riga(0)));
        assertFalse(barrato(riga(1)));
        // The button stays hidden after reopening because the suggestion was stored.
        assertEquals(View.INVISIBLE, riga(1).findViewById(R.id.imbAggiungiASuggerimenti).getVisibility());

        // Reset takes every item out of the cart; both rows go back to NelCarrello 0.
        ls.findViewById(R.id.imbReset).performClick();
        assertEquals("2 \nda comprare", ListaSpesa.txtNumDaTrovare.getText().toString());
        assertFalse(barrato(riga(0)));
        assertEquals("Pane:01 Acciughe:01", righe());

        ls.findViewById(R.id.imbElimina).performClick();
        android.app.AlertDialog conferma = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Si \u00e8 sicuri di voler cancellare la lista?", shadowOf(conferma).getMessage().toString());
        // The negative button leaves the rows in the table.
        conferma.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotEquals("", righe());
        ls.findViewById(R.id.imbElimina).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0 \nprodotti", ListaSpesa.txtNumProd.getText().toString());
        assertEquals("0 \nda comprare", ListaSpesa.txtNumDaTrovare.getText().toString());
        assertEquals(0, ListaSpesa.livProdotti.getAdapter().getCount());
        assertEquals("", righe());
        // Deleting the list removes its rows but keeps user-added suggestions in the preferences.
        // The value is a comma followed by the name.
        assertEquals(",Acciughe", ls.getSharedPreferences("CraiInformaVars", Context.MODE_PRIVATE).getString("prodottiAggiunti", ""));
    }
}
