/*
 * Drives the Volantino activity under Robolectric through its store search and checks what each
 * result row does. apri builds the activity and focuses the etxCapLoc field. cerca types a query,
 * clicks btnCercaVol and drains the main looper before reading txtDescr. fine makes the shadow
 * DownloadManager finish one request with a status and broadcast its completion. The tests check
 * three things a row tap can do: enqueue the flyer PDF, open a PDF already in Downloads, or do
 * nothing. A second activity built from the same intent shows whether the last search was kept.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class VolantinoTest extends AppTest {

    /**
     * The flyer URL that a tap on the first Milano store must hand to DownloadManager. Its last
     * segment, volantino_settimana.pdf, is also the file name the second test creates in
     * Downloads.
     */
    private static final String PDF = "http://images.example/volantini/volantino_settimana.pdf";

    /**
     * setup() takes the activity through create, start and resume, so its views can be clicked at
     * once. Calling apri again builds a fresh instance, which is how the tests see what the
     * activity restores by itself.
     */
    private Volantino apri(Intent intent) {
        Volantino vol = Robolectric.buildActivity(Volantino.class, intent).setup().get();
        // the user taps the field before typing
        shadowOf(vol).setCurrentFocus(vol.findViewById(R.id.etxCapLoc));
        return vol;
    }

    private String cerca(Volantino vol, String testo) {
        ((EditText) vol.findViewById(R.id.etxCapLoc)).setText(testo);
        vol.findViewById(R.id.btnCercaVol).performClick();
        // Runs whatever the click posted to the main looper, so the text read next is the finished
        // search result.
        ShadowLooper.idleMainLooper();
        return ((TextView) vol.findViewById(R.id.txtDescr)).getText().toString();
    }

    /** The download manager ends the n-th download (from 0) with the given status. */
    private static void fine(Volantino vol, int n, int status) {
        DownloadManager dm = (DownloadManager) vol.getSystemService(Context.DOWNLOAD_SERVICE);
        // getRequest(n) looks the request up by download id, which the shadow hands out from 0.
        // setStatus fixes what a later status query for it reports.
        shadowOf(shadowOf(dm).getRequest(n)).setStatus(status);
        // The platform sends EXTRA_DOWNLOAD_ID as a long, so the fake broadcast does too;
        // getLongExtra would not see an int extra.
        vol.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) n));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tileFindsTheCityStoresWhoseRowsOpenTheFlyerDownloadAndTheStore() throws Exception {
        App app = startApp();
        // A click on the linVolantino tile must start Volantino, and the started intent is reused
        // below, so the activity is built as the tile opens it.
        app.findViewById(R.id.linVolantino).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Volantino.class.getName(), intent.getComponent().getClassName());

        Volantino vol = apri(intent);
        // store 104 is marked deleted: three stores left in Milano, by address
        assertEquals("3 risultati per Milano", cerca(vol, "Milano"));
        ListView lista = vol.getListView();
        // Tapping row 0 must enqueue exactly one download, and its Uri must be PDF.
        lista.performItemClick(lista.getChildAt(0), 0, lista.getItemIdAtPosition(0));
        DownloadManager dm = (DownloadManager) vol.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Uri.parse(PDF), shadowOf(shadowOf(dm).getRequest(0)).getUri());

        // The linPdvDett area inside the same row opens the store page instead and passes store id
        // 101 as the string extra myPdvId.
        lista.getChildAt(0).findViewById(R.id.linPdvDett).performClick();
        Intent pdv = shadowOf(vol).getNextStartedActivity();
        assertEquals(PuntoVenditaDett.class.getName(), pdv.getComponent().getClassName());
        assertEquals("101", pdv.getStringExtra("myPdvId"));

        // the search is remembered
        assertEquals("Milano", ((EditText) apri(intent).findViewById(R.id.etxCapLoc)).getText().toString());
    }

    @Test
    public void capFindsOneStoreAndADownloadedFlyerOpensInThePdfViewer() throws Exception {
        startApp();
        Volantino vol = apri(new Intent(RuntimeEnvironment.getApplication(), Volantino.class));
        assertEquals("1 risultato per 10125", cerca(vol, "10125"));

        File cartella = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        cartella.mkdirs();
        // An empty file with the flyer's name in external Downloads counts as a flyer fetched
        // before. The tap below must open it and must not download it again.
        new File(cartella, "volantino_settimana.pdf").createNewFile();
        Intent viewer = new Intent(Intent.ACTION_VIEW);
        viewer.setDataAndType(Uri.fromFile(new File(cartella, "volantino_settimana.pdf")), "application/pdf");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "viewer.example";
        ri.activityInfo.name = "viewer.example.Pdf";
        // Registers an activity for exactly this ACTION_VIEW intent, with PDF type and this file
        // Uri, so a lookup for a viewer of the file finds one.
        shadowOf(vol.getPackageManager()).addResolveInfoForIntent(viewer, ri);

        ListView lista = vol.getListView();
        lista.performItemClick(lista.getChildAt(0), 0, lista.getItemIdAtPosition(0));
        // getNextStartedActivity gives the oldest started intent not yet taken. Here it must be
        // the view intent, and no request may reach DownloadManager.
        Intent aperto = shadowOf(vol).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, aperto.getAction());
        assertEquals("application/pdf", aperto.getType());
        assertEquals(0, shadowOf((DownloadManager) vol.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void failedFlyerDownloadClosesTheProgressDialogAndATapAgainWaitsWithOneReceiver() throws Exception {
        startApp();
        Volantino vol = apri(new Intent(RuntimeEnvironment.getApplication(), Volantino.class));
        cerca(vol, "10125");
        ListView lista = vol.getListView();
        lista.performItemClick(lista.getChildAt(0), 0, lista.getItemIdAtPosition(0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Download 0 ends with STATUS_FAILED. The progress dialog shown by the tap must close even
        // though no file arrived.
        fine(vol, 0, DownloadManager.STATUS_FAILED);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A second tap starts another download. After two taps there must be one
        // ACTION_DOWNLOAD_COMPLETE receiver in all, not one per tap.
        lista.performItemClick(lista.getChildAt(0), 0, lista.getItemIdAtPosition(0));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
    }

    @Test
    public void storeWithoutFlyerDownloadsNothingAndNoResultIsNotRemembered() throws Exception {
        startApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Volantino.class);
        Volantino vol = apri(intent);
        assertEquals("1 risultato per 20143", cerca(vol, "20143"));
        ListView lista = vol.getListView();
        // The only store found for 20143 has no flyer, so its row says so and a tap enqueues
        // nothing.
        assertEquals("Volantino non disponibile",
                ((TextView) lista.getChildAt(0).findViewById(R.id.txtVolantino)).getText().toString());
        lista.performItemClick(lista.getChildAt(0), 0, lista.getItemIdAtPosition(0));
        assertEquals(0, shadowOf((DownloadManager) vol.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        // A search with no results hides the list. The rebuilt activity still shows 20143, so only
        // a search that found stores is remembered.
        assertEquals("Nessun risultato trovato per Parigi", cerca(vol, "Parigi"));
        assertEquals(ListView.INVISIBLE, lista.getVisibility());
        assertEquals("20143", ((EditText) apri(intent).findViewById(R.id.etxCapLoc)).getText().toString());
    }

    @Test
    public void emptyFieldDisablesSearchAndInfoPopupOpensAndCloses() throws Exception {
        // Sets App.myDB by hand instead of calling startApp; no search runs in this test.
        App.myDB = new SQLiteDBHelper(RuntimeEnvironment.getApplication());
        Volantino vol = apri(new Intent(RuntimeEnvironment.getApplication(), Volantino.class));
        assertFalse(vol.findViewById(R.id.btnCercaVol).isEnabled());

        vol.findViewById(R.id.imbInfo).performClick();
        // The popup that imbInfo opened is read back from the shadow application, and its own
        // imbIndietro button must dismiss it.
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        pw.getContentView().findViewById(R.id.imbIndietro).performClick();
        assertFalse(pw.isShowing());
    }
}
