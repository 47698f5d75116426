/*
 * Robolectric tests of the wine cellar flow. With the wine tile enabled through the CediVars
 * preferences, both the Cantina tile and the Cantina screen open Inigma with NomeActivity set to
 * Cantina, and a decoded EAN-13 opens the Vino sheet for that code. The first test checks the
 * sheet's fields, the glass image chosen by colour, whether the producer row is shown or hidden,
 * and the alert for an unknown code. The second follows the producer row to Produttore and its
 * map, checking the marker, the camera target and the map type menu.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.welvavik.products.inigma_sdk_pro.sdk_pro.SDK;

public class CantinaTest extends AppTest {

    /**
     * Feeds the code to Inigma as if the scanner had decoded an EAN-13, asserts that Inigma
     * started Vino with the same code in the Vino extra, and builds that Vino.
     */
    private static Vino vino(Inigma inigma, String ean) {
        inigma.OnDecode(SDK.Observer.Type_EAN13, SDK.Observer.Mode_NOFUNC, ean.getBytes());
        Intent intent = nextStarted(inigma, Vino.class);
        assertEquals(ean, intent.getStringExtra("Vino"));
        return Robolectric.buildActivity(Vino.class, intent).setup().get();
    }

    /** Starts the app with the wine tile enabled for the province, as the province check leaves it. */
    private App startAppConCantina() throws Exception {
        // commit writes synchronously, so App sees bVini as true as soon as startApp creates it.
        RuntimeEnvironment.getApplication().getSharedPreferences("CediVars", Context.MODE_PRIVATE)
                .edit().putBoolean("bVini", true).commit();
        return startApp();
    }

    @Test
    public void cantinaOpensTheScannerAndAWineEanOpensItsSheet() throws Exception {
        App app = startAppConCantina();
        app.findViewById(R.id.linCantina).performClick();
        // Tapping the tile in App opens the scanner directly, with Cantina as the caller.
        assertEquals("Cantina", nextStarted(app, Inigma.class).getStringExtra("NomeActivity"));

        Cantina cantina = Robolectric.buildActivity(Cantina.class, new Intent(app, Cantina.class)).setup().get();
        // Cantina starts the scanner as soon as it is created, so this intent is used to build the
        // Inigma instance for the scans below.
        Intent intent = nextStarted(cantina, Inigma.class);
        assertEquals("Cantina", intent.getStringExtra("NomeActivity"));
        Inigma inigma = Robolectric.buildActivity(Inigma.class, intent).setup().get();

        Vino v = vino(inigma, "8023456000174");
        assertEquals("ERBALUCE DI CALUSO DOCG", testo(v, R.id.txtVinoDenominazione));
        assertEquals("8023456000174", testo(v, R.id.txtVinoEan));
        assertEquals("Caluso (TO)", testo(v, R.id.txtVinoProvenienza));
        assertEquals("8-10 \u00b0C", testo(v, R.id.txtVinoTemperatura));
        assertEquals(R.drawable.bicchiere_bianco, immagine(v, R.id.imvBicchiere));
        assertEquals(View.VISIBLE, v.findViewById(R.id.linVinoProduttore).getVisibility());
        assertEquals("Cantina dei Colli di Caluso", testo(v, R.id.txtVinoProduttore));

        // another colour, and a wine without a producer
        v = vino(inigma, "8023456000556");
        assertEquals(R.drawable.bicchiere_rosso_frizzante, immagine(v, R.id.imvBicchiere));
        assertEquals(View.GONE, v.findViewById(R.id.linVinoProduttore).getVisibility());

        // A code with no matching wine starts nothing and shows an alert instead.
        inigma.OnDecode(SDK.Observer.Type_EAN13, SDK.Observer.Mode_NOFUNC, "8000000000000".getBytes());
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(inigma).getNextStartedActivity());
        assertEquals("Vino non trovato!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    @Config(shadows = GeocoderSenzaServizio.class)
    public void producerRowOpensTheProducerAndItsMapMarker() throws Exception {
        // The geocoder shadow makes the platform lookup fail at once, so ProduttoreMappa uses the
        // web geocoder instead of waiting.
        App app = startAppConCantina();
        Intent scan = new Intent(app, Inigma.class).putExtra("NomeActivity", "Cantina");
        Vino v = vino(Robolectric.buildActivity(Inigma.class, scan).setup().get(), "8023456000174");

        v.findViewById(R.id.linVinoProduttore).performClick();
        Intent intent = nextStarted(v, Produttore.class);
        // The default 0 would mean the extra was missing; the producer linked to this wine has id
        // 1.
        assertEquals(1, intent.getIntExtra("idProduttore", 0));
        Produttore p = Robolectric.buildActivity(Produttore.class, intent).setup().get();
        assertEquals("CANTINA DEI COLLI DI CALUSO", testo(p, R.id.txtProdRagioneSociale));
        assertEquals("Via Roma 12 Caluso", testo(p, R.id.txtProdIndirizzo));
        assertEquals("011 983 0001", testo(p, R.id.txtProdTelefono));

        p.findViewById(R.id.txtProdMappa).performClick();
        ProduttoreMappa pm = Robolectric.buildActivity(ProduttoreMappa.class, nextStarted(p, ProduttoreMappa.class)).setup().get();
        GoogleMap map = ((SupportMapFragment) pm.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(1, map.getMarkers().size());
        Marker m = map.getMarkers().get(0);
        assertEquals("Cantina dei Colli di Caluso", m.getTitle());
        assertEquals("Via Roma 12 Caluso", m.getSnippet());
        assertEquals(45.3055, m.getPosition().latitude, 1e-6);
        assertEquals(7.8940, m.getPosition().longitude, 1e-6);
        // The camera is centred on the marker's position.
        assertEquals(45.3055, map.getCameraTarget().latitude, 1e-6);

        // Menu item 4 switches the map to satellite view.
        shadowOf(pm).clickMenuItem(4);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }
}
