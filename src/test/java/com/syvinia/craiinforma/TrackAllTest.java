/*
 * Exercises the allergy section reached from the main menu tile. TrackAll's buttons lead to four
 * places: AggiornaDati, which downloads a card's food profiles; Inigma, which takes a scanned
 * barcode and opens StatoProd; Profili; and the help screen. The helpers chain the screens by
 * taking, with nextStarted, the Intent each screen starts and building the next activity from it.
 * A test needing profiles must call aggiorna before controllo or the profile button, since none
 * exist before a download. The SDK and the download report from other threads, so two tests poll
 * with short sleeps while idling the main looper.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.welvavik.products.inigma_sdk_pro.sdk_pro.SDK;

public class TrackAllTest extends AppTest {

    /** Opens TrackAll from the "Allergie e intolleranze" tile of the main menu. */
    private TrackAll openFromMenu() throws Exception {
        App app = startApp();
        app.findViewById(R.id.linTrackAll).performClick();
        return Robolectric.buildActivity(TrackAll.class, nextStarted(app, TrackAll.class)).setup().get();
    }

    /** Opens AggiornaDati with TrackAll's "Aggiorna", sends the card and password and waits for the download. */
    private static AggiornaDati aggiorna(TrackAll ta, String tessera, String password) throws Exception {
        ta.findViewById(R.id.imgbntaggiorna).performClick();
        AggiornaDati ad = Robolectric.buildActivity(AggiornaDati.class, nextStarted(ta, AggiornaDati.class)).setup().get();
        ((EditText) ad.findViewById(R.id.edittxtuser)).setText(tessera);
        ((EditText) ad.findViewById(R.id.edittxtpass)).setText(password);
        ad.findViewById(R.id.btnInviaRiceviDati).performClick();
        // the download runs on its own thread, which closes the progress dialog at its end
        android.app.Dialog progress = ShadowAlertDialog.getLatestDialog();
        // Up to 300 rounds of 50 ms, about 15 seconds in all, each idling the main looper so
        // posted work runs; the assertion after the loop fails on timeout.
        for (int i = 0; i < 300 && progress.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(progress.isShowing());
        return ad;
    }

    private static Inigma controllo(TrackAll ta) {
        // Camera, phone-state and internet permissions are granted before the click, and the test
        // then expects Inigma to be started.
        shadowOf(ta.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET);
        ta.findViewById(R.id.imgbntcontrollo).performClick();
        Intent intent = nextStarted(ta, Inigma.class);
        // The launching screen's name travels to Inigma as the NomeActivity extra.
        assertEquals("TrackAll", intent.getStringExtra("NomeActivity"));
        return Robolectric.buildActivity(Inigma.class, intent).setup().get();
    }

    @Test
    public void controlloShowsTheLicenceRefusalOnTheScreen() throws Exception {
        Inigma inigma = controllo(openFromMenu());
        // the SDK reports from its own threads: wait for the message on the view that is on screen
        String testo = "";
        // Up to 200 polls of 25 ms, about 5 seconds, reading AppView each time until the refusal
        // text appears.
        for (int i = 0; i < 200 && !testo.startsWith("Licenza non acquisita"); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            testo = testo(inigma, R.id.AppView);
        }
        assertEquals("Licenza non acquisita. Connettersi ad internet e premere \"Acquisire licenza\".", testo);
        // After the refused licence the SDK is left not scanning.
        assertFalse(inigma.sdk.IsScanning());
    }

    @Test
    public void decodedEanOpensStatoProdWithTheProductAndTheProfileStates() throws Exception {
        TrackAll ta = openFromMenu();
        aggiorna(ta, "2801000123456", "girasole");
        Inigma inigma = controllo(ta);

        // OnDecode is called directly with the EAN-13 type and the digits' bytes, in place of a
        // real camera scan.
        inigma.OnDecode(SDK.Observer.Type_EAN13, SDK.Observer.Mode_NOFUNC, "8001234001018".getBytes());
        StatoProd sp = Robolectric.buildActivity(StatoProd.class, nextStarted(inigma, StatoProd.class)).setup().get();
        assertEquals("Spaghetti n.5 500 g", testo(sp, R.id.nome_prod));
        // Each allergen is written as its name, a semicolon and a newline, so a two-item list is
        // two such lines.
        assertEquals("Glutine;\n", testo(sp, R.id.txtallergeni));
        assertEquals("Soia;\nSenape;\n", testo(sp, R.id.txtallergenipuocont));
        assertEquals("Semola di grano duro, acqua.", testo(sp, R.id.txtingred));
        // R3 "51111": Marco state 5, Giulia state 1; rows 3 to 5 hidden
        assertEquals("Marco", testo(sp, R.id.prof_01));
        assertEquals("Giulia", testo(sp, R.id.prof_02));
        assertEquals(R.drawable.stato5, immagine(sp, R.id.imageprof1));
        assertEquals(R.drawable.stato1, immagine(sp, R.id.imageprof2));
        assertEquals(View.GONE, sp.findViewById(R.id.tbrProfilo3).getVisibility());
        assertEquals(View.GONE, sp.findViewById(R.id.imbInfoProfili).getVisibility());

        // a product without profile states: allergens only, the info button shows
        inigma.OnDecode(SDK.Observer.Type_EAN13, SDK.Observer.Mode_NOFUNC, "8001234001322".getBytes());
        sp = Robolectric.buildActivity(StatoProd.class, nextStarted(inigma, StatoProd.class)).setup().get();
        assertEquals("Pesce;\n", testo(sp, R.id.txtallergeni));
        assertEquals(View.VISIBLE, sp.findViewById(R.id.imbInfoProfili).getVisibility());
        assertEquals(View.GONE, sp.findViewById(R.id.tbrProfilo1).getVisibility());

        inigma.OnDecode(SDK.Observer.Type_EAN13, SDK.Observer.Mode_NOFUNC, "8000000000000".getBytes());
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(inigma).getNextStartedActivity());
        assertEquals("Prodotto non trovato!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void profiliShowsTheDownloadedProfilesOrWarnsWhenThereAreNone() throws Exception {
        TrackAll ta = openFromMenu();
        // With no download yet there are no profiles, so the button only raises an alert and
        // starts nothing.
        ta.findViewById(R.id.imgbntprofili).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(ta).getNextStartedActivity());
        assertEquals("Nessun profilo trovato!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        aggiorna(ta, "2801000123456", "girasole");
        ta.findViewById(R.id.imgbntprofili).performClick();
        Profili p = Robolectric.buildActivity(Profili.class, nextStarted(ta, Profili.class)).setup().get();
        assertEquals(" Marco", testo(p, R.id.txtnomeprof1));
        assertEquals(" ALLERGENI: Glutine; ", testo(p, R.id.txtallergeni1));
        assertEquals(" Giulia", testo(p, R.id.txtnomeprof2));
        assertEquals(" ALLERGENI: Latte; ", testo(p, R.id.txtallergeni2));
        assertEquals(" INGREDIENTI: lattosio\n", testo(p, R.id.txtingredienti2));
        // The profile rows follow the downloaded count: with two profiles, row 2 shows and row 3
        // is gone.
        assertEquals(View.VISIBLE, p.findViewById(R.id.tbrProfilo2).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.tbrProfilo3).getVisibility());
    }

    @Test
    public void aggiornaDownloadsTheCardsProfilesAndRemembersTheCard() throws Exception {
        TrackAll ta = openFromMenu();
        ta.findViewById(R.id.imgbntaggiorna).performClick();
        AggiornaDati ad = Robolectric.buildActivity(AggiornaDati.class, nextStarted(ta, AggiornaDati.class)).setup().get();
        View invia = ad.findViewById(R.id.btnInviaRiceviDati);
        // The send button is enabled only once both the card and the password are non-empty; the
        // card alone is not enough.
        assertFalse(invia.isEnabled());
        ((EditText) ad.findViewById(R.id.edittxtuser)).setText("2801000123456");
        assertFalse(invia.isEnabled());
        ((EditText) ad.findViewById(R.id.edittxtpass)).setText("girasole");
        assertTrue(invia.isEnabled());

        // The instance above served only the enable check; aggiorna opens a new AggiornaDati and
        // sends, and success finishes it.
        ad = aggiorna(ta, "2801000123456", "girasole");
        assertTrue(ad.isFinishing());
        assertEquals(2, righe("profili"));
        assertEquals(4, righe("prodprof"));
        assertEquals(14, righe("allergeni"));
        // sistema gets one row, and the prefilled fields checked below show the card and password
        // were kept.
        assertEquals(1, righe("sistema"));

        // "Registrati" opens the sign-up page, then AggiornaDati with the card filled in
        ta.findViewById(R.id.imgbntregistrati).performClick();
        ad = Robolectric.buildActivity(AggiornaDati.class, nextStarted(ta, AggiornaDati.class)).setup().get();
        // The AggiornaDati Intent is taken first and the sign-up VIEW Intent after it; both come
        // from the one click.
        assertEquals(Intent.ACTION_VIEW, shadowOf(ta).getNextStartedActivity().getAction());
        assertEquals("2801000123456", testo(ad, R.id.edittxtuser));
        assertEquals("girasole", testo(ad, R.id.edittxtpass));
    }

    @Test
    public void aggiornaWithWrongCredentialsOrOfflineKeepsTheData() throws Exception {
        TrackAll ta = openFromMenu();
        AggiornaDati ad = aggiorna(ta, "2801000123456", "sbagliata");
        // After a wrong password the activity stays open and nothing is written to profili or
        // sistema.
        assertFalse(ad.isFinishing());
        assertEquals(0, righe("profili"));
        assertEquals(0, righe("sistema"));

        ConnectivityManager cm = (ConnectivityManager) ad.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline, so the next press only raises the warning.
        shadowOf(cm).setActiveNetworkInfo(null);
        ad.findViewById(R.id.btnInviaRiceviDati).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog avviso = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nessuna connessione di rete rilevata, impossibile aggiornare i dati.", shadowOf(avviso).getMessage().toString());
    }

    @Test
    public void infoButtonOpensTheHelpWithItsTwoAnswers() throws Exception {
        TrackAll ta = openFromMenu();
        ta.findViewById(R.id.imgbtnInfo).performClick();
        TrackAllInfo info = Robolectric.buildActivity(TrackAllInfo.class, nextStarted(ta, TrackAllInfo.class)).setup().get();
        assertEquals("Come verifico se un prodotto \u00e8 adatto a me?", testo(info, R.id.txtDomanda1));
        // The answers are checked only by their opening words.
        assertTrue(testo(info, R.id.txtRisposta1).startsWith("Avvia il controllo"));
        assertEquals("Come ottengo i miei profili alimentari?", testo(info, R.id.txtDomanda2));
        assertTrue(testo(info, R.id.txtRisposta2).startsWith("Registrati"));
    }
}
