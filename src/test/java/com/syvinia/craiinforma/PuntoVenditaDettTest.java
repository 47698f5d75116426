/*
 * Checks the store detail screen. apri opens it with the store id as a String extra under myPdvId.
 * One test walks every lead-on of a store: address to the map, phone to a direct call, mail to a
 * chooser and flyer to a DownloadManager request. The others cover a failed flyer download, a
 * cached record the server has since changed, and a store with neither flyer nor fax. Every test
 * calls startApp first so the synced store data exist before a store is opened.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class PuntoVenditaDettTest extends AppTest {

    /** Opens a store as a flyer row or a map marker does. */
    private static PuntoVenditaDett apri(String idPdv) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuntoVenditaDett.class);
        intent.putExtra("myPdvId", idPdv);
        return Robolectric.buildActivity(PuntoVenditaDett.class, intent).setup().get();
    }


    @Test
    public void storeShowsItsDetailsAndItsAddressPhoneMailAndFlyerLeadOn() throws Exception {
        startApp();
        PuntoVenditaDett pvd = apri("101");
        assertEquals("Supermercato Buenos Aires", testo(pvd, R.id.txtRagSoc));
        assertEquals("8:00-20:30", testo(pvd, R.id.txtOrarioLun));
        assertEquals("9:00-13:00", testo(pvd, R.id.txtOrarioDom));
        // Each service frame follows its own flag, so for this store two of the four frames show
        // and two are gone.
        assertEquals(View.VISIBLE, pvd.findViewById(R.id.frPescheria).getVisibility());
        assertEquals(View.GONE, pvd.findViewById(R.id.frEdicola).getVisibility());
        assertEquals(View.VISIBLE, pvd.findViewById(R.id.frBancomat).getVisibility());
        assertEquals(View.GONE, pvd.findViewById(R.id.frParcheggio).getVisibility());

        pvd.findViewById(R.id.txtIndirizzo).performClick();
        Intent mappa = shadowOf(pvd).getNextStartedActivity();
        assertEquals(CercaPuntoVendita.class.getName(), mappa.getComponent().getClassName());
        CercaPuntoVendita cpv = Robolectric.buildActivity(CercaPuntoVendita.class, mappa).setup().get();
        GoogleMap map = ((SupportMapFragment) cpv.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        Location fix = new Location("gps");
        fix.setLatitude(45.0);
        fix.setLongitude(7.0);
        // The fix is fed to the map after it was built; the checks below compare the camera target
        // with a tolerance of one millionth of a degree.
        map.performMyLocationChange(fix);
        // the map stays on the store: a fix does not pan away from it
        assertEquals(45.4781, map.getCameraTarget().latitude, 1e-6);
        assertEquals(9.2106, map.getCameraTarget().longitude, 1e-6);

        pvd.findViewById(R.id.txtTelefono).performClick();
        Intent chiama = shadowOf(pvd).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, chiama.getAction());
        // ACTION_CALL places the call directly rather than opening the dialer, and the number
        // keeps its spaces inside the tel: URI.
        assertEquals(Uri.parse("tel:02 2940 1101"), chiama.getData());

        pvd.findViewById(R.id.txtEmail).performClick();
        Intent scegli = shadowOf(pvd).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scegli.getAction());
        // The mail Intent sits inside the chooser's EXTRA_INTENT, so the recipient is read from
        // that inner Intent.
        Intent mail = scegli.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "pv101@supermarket.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        pvd.findViewById(R.id.imgVolantino1).performClick();
        DownloadManager dm = (DownloadManager) pvd.getSystemService(Context.DOWNLOAD_SERVICE);
        // getRequest(0) is the request the flyer click enqueued; its URI must be the flyer PDF
        // address.
        assertEquals(Uri.parse("http://images.example/volantini/volantino_settimana.pdf"),
                shadowOf(shadowOf(dm).getRequest(0)).getUri());
    }

    @Test
    public void failedFlyerDownloadClosesTheProgressDialog() throws Exception {
        startApp();
        PuntoVenditaDett pvd = apri("101");
        pvd.findViewById(R.id.imgVolantino1).performClick();
        DownloadManager dm = (DownloadManager) pvd.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is marked failed before the completion broadcast goes out, and the broadcast
        // carries the same id 0 used to look the request up.
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        pvd.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        ShadowLooper.idleMainLooper();
        // The latest dialog is the progress dialog opened by the flyer click; a failed download
        // must still dismiss it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storeOpenedAgainShowsTheNewerAnswer() throws Exception {
        startApp();
        apri("101");
        // the cached details are old: the server has changed them since
        App.myDB.getWritableDatabase().execSQL(
                "UPDATE puntivenditadett SET datlastupd = ?, lun = ?, pescheria = ? WHERE idpdv = ?",
                new Object[] { "2024-01-01", "7:00-12:00", 0, 101 });

        // The second opening must show the server's hours and flag, not the stale values written
        // into the cached row.
        PuntoVenditaDett pvd = apri("101");
        assertEquals("8:00-20:30", testo(pvd, R.id.txtOrarioLun));
        assertEquals(View.VISIBLE, pvd.findViewById(R.id.frPescheria).getVisibility());
    }

    @Test
    public void storeWithoutFlyerOrFaxSaysSo() throws Exception {
        startApp();
        PuntoVenditaDett pvd = apri("102");
        // INVISIBLE keeps the image's space in the layout, while the flyer table is removed with
        // GONE; the notice text is the first child of linNessunVolantino.
        assertEquals(View.INVISIBLE, pvd.findViewById(R.id.imgVolantino1).getVisibility());
        assertEquals(View.GONE, pvd.findViewById(R.id.tblVolantini).getVisibility());
        assertEquals("Nessun volantino disponibile",
                ((TextView) ((android.view.ViewGroup) pvd.findViewById(R.id.linNessunVolantino)).getChildAt(0)).getText().toString());
        // A store with no fax number loses the whole fax row.
        assertEquals(View.GONE, pvd.findViewById(R.id.linFax).getVisibility());
    }
}
