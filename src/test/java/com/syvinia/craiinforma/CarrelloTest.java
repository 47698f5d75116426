/*
 * Robolectric tests of the shopping cart. After the daily sync, carrelloDopoSync writes a sistema
 * row holding user, password, version and timestamp, plus two carrello rows that point at
 * products. VisualCarrello must list the products by name, hide its buttons when the cart is
 * empty, empty the cart after a confirmed dialog, and hand sending over to InviaCarrello. Sending
 * with the password girasole empties the cart, while with sbagliata the rows stay and a toast
 * reports the failure.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The cart: VisualCarrello lists carrello joined with prodotti, empties it, and sends it through InviaCarrello. */
public class CarrelloTest extends AppTest {

    /** After the daily sync: the sistema row AggiornaDati writes and two cart rows (C4 = prodotti.P2). */
    private void carrelloDopoSync(String utente, String password) throws Exception {
        startApp();
        SQLiteDatabase db = App.myDB.getWritableDatabase();
        // The password written here decides whether the tests expect the send to succeed or be
        // refused.
        db.execSQL("INSERT INTO sistema(S2,S3,S4,S5) VALUES (?,?,?,?)", new Object[] {utente, password, "1.0", "2025-03-01T10:00:00"});
        db.execSQL("INSERT INTO carrello(C2,C3,C4,C5) VALUES (?,?,?,?)", new Object[] {"1", "8001234001186", 1002, "2"});
        db.execSQL("INSERT INTO carrello(C2,C3,C4,C5) VALUES (?,?,?,?)", new Object[] {"1", "8001234001018", 1001, "1"});
    }

    private static Intent carrello() {
        return new Intent(RuntimeEnvironment.getApplication(), VisualCarrello.class);
    }


    /** Opens InviaCarrello as VisualCarrello's send button does and waits until its thread finishes it. */
    private Activity invia() throws Exception {
        // The send button finishes VisualCarrello and starts InviaCarrello; the test builds that
        // activity from the recorded intent because Robolectric does not launch it.
        VisualCarrello vc = Robolectric.buildActivity(VisualCarrello.class, carrello()).setup().get();
        vc.findViewById(R.id.invia_carrello).performClick();
        assertTrue(vc.isFinishing());
        Intent intent = shadowOf(vc).getNextStartedActivity();
        assertEquals(InviaCarrello.class.getName(), intent.getComponent().getClassName());
        Activity invio = Robolectric.buildActivity(InviaCarrello.class, intent).setup().get();
        // Waits up to 200 times at 50 ms for InviaCarrello's thread to finish the activity, then
        // idles the main looper to run what it posted.
        for (int i = 0; i < 200 && !invio.isFinishing(); i++) Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertTrue(invio.isFinishing());
        return invio;
    }

    @Test
    public void cartListsItsProductsAndSendingItEmptiesIt() throws Exception {
        carrelloDopoSync("2801000123456", "girasole");
        VisualCarrello vc = Robolectric.buildActivity(VisualCarrello.class, carrello()).setup().get();
        // One line per cart row, each made of " - " followed by the product name from prodotti.
        assertEquals(" - Frollini al burro 350 g\n - Spaghetti n.5 500 g\n",
                ((TextView) vc.findViewById(R.id.txtelencoprodotti)).getText().toString());
        assertEquals(View.VISIBLE, vc.findViewById(R.id.svuota_carrello).getVisibility());
        invia();
        // A successful send deletes every carrello row.
        assertEquals(0, righe("carrello"));
    }

    @Test
    public void cartRefusedByTheServerIsKept() throws Exception {
        carrelloDopoSync("2801000123456", "sbagliata");
        invia();
        // Both rows remain after a refused send.
        assertEquals(2, righe("carrello"));
    }

    @Test
    public void cartRefusedByTheServerIsReportedToTheUser() throws Exception {
        carrelloDopoSync("2801000123456", "sbagliata");
        invia();
        assertEquals("Invio del carrello non riuscito.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptiedCartShowsCarrelloVuoto() throws Exception {
        carrelloDopoSync("2801000123456", "girasole");
        VisualCarrello vc = Robolectric.buildActivity(VisualCarrello.class, carrello()).setup().get();
        vc.findViewById(R.id.svuota_carrello).performClick();
        ShadowLooper.idleMainLooper();
        // Emptying asks for confirmation first; the positive button deletes the rows and finishes
        // the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(vc.isFinishing());
        assertEquals(0, righe("carrello"));

        // A new VisualCarrello on the empty table shows the empty message and hides both buttons.
        vc = Robolectric.buildActivity(VisualCarrello.class, carrello()).setup().get();
        assertEquals("Carrello Vuoto", ((TextView) vc.findViewById(R.id.txtvuoto)).getText().toString());
        assertEquals(View.GONE, vc.findViewById(R.id.invia_carrello).getVisibility());
        assertEquals(View.GONE, vc.findViewById(R.id.svuota_carrello).getVisibility());
    }
}
