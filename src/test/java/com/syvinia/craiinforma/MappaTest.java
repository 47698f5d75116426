/*
 * Tests for CercaPuntoVendita, the store map. Each store gets a marker whose snippet is its id, an
 * address search runs on a worker thread, and options items set the map type, traffic and location
 * following. The screen starts activities and moves the camera from other threads after delays. So
 * avviata and cerca poll with sleep and idleMainLooper, up to 100 rounds of 50 ms, about 5
 * seconds. Two nested shadows replace Utils.getAddressInfo and SupportMapFragment.getMap for the
 * failure cases.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.Window;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MappaTest extends AppTest {

    /** Waits for an activity started from a worker thread (the app's own delays: 1 s, 100 ms). */
    private static Intent avviata(Activity da) throws InterruptedException {
        // The loop stops at the first started intent. If 5 seconds pass, null is returned and the
        // caller's getComponent call fails.
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            intent = shadowOf(da).getNextStartedActivity();
        }
        return intent;
    }

    private static GoogleMap mappa(CercaPuntoVendita cpv) {
        // Reads the map from the fragment with id map; under SenzaMappa this is null.
        return ((SupportMapFragment) cpv.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static CercaPuntoVendita apri(Intent intent) {
        CercaPuntoVendita cpv = Robolectric.buildActivity(CercaPuntoVendita.class, intent).setup().get();
        // the user taps the field before typing
        shadowOf(cpv).setCurrentFocus(cpv.findViewById(R.id.addressName));
        return cpv;
    }

    /** Types an address, presses the search button and waits for the search thread's answer. */
    private static void cerca(CercaPuntoVendita cpv, String indirizzo) throws InterruptedException {
        // The target before the search is kept as an object. The loop compares by identity, so any
        // new camera target ends the wait, and so does a toast. Resetting toasts first stops an
        // older toast from ending it early.
        LatLng prima = mappa(cpv).getCameraTarget();
        ShadowToast.reset();
        ((EditText) cpv.findViewById(R.id.addressName)).setText(indirizzo);
        cpv.findViewById(R.id.searchButton).performClick();
        for (int i = 0; i < 100 && mappa(cpv).getCameraTarget() == prima && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void assertPos(double lat, double lng, LatLng pos) {
        // Coordinates must match within 1e-6 degrees.
        assertEquals(lat, pos.latitude, 1e-6);
        assertEquals(lng, pos.longitude, 1e-6);
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    @Test
    public void tileShowsEveryStoreAndAMarkerOpensItsStore() throws Exception {
        App app = startApp();
        app.findViewById(R.id.linRicercaPuntoVendita).performClick();
        Intent intent = avviata(app);
        assertEquals(CercaPuntoVendita.class.getName(), intent.getComponent().getClassName());

        CercaPuntoVendita cpv = apri(intent);
        GoogleMap map = mappa(cpv);
        // Six markers, one per store in the database.
        assertEquals(6, map.getMarkers().size());
        Marker m101 = null;
        for (Marker m : map.getMarkers())
            if (m.getSnippet().equals("101"))
                m101 = m;
        assertPos(45.4781, 9.2106, m101.getPosition());

        // performMarkerClick returns true when the click listener consumed the click.
        assertTrue(map.performMarkerClick(m101));
        Intent pdv = avviata(cpv);
        assertEquals(PuntoVenditaDett.class.getName(), pdv.getComponent().getClassName());
        // The store id reaches PuntoVenditaDett as the String extra myPdvId, the same text as the
        // marker snippet.
        assertEquals("101", pdv.getStringExtra("myPdvId"));
    }

    @Test
    public void searchMovesTheCameraCloserForAStreetThanForACityAndSaysWhenNothingIsFound() throws Exception {
        startApp();
        CercaPuntoVendita cpv = apri(new Intent(RuntimeEnvironment.getApplication(), CercaPuntoVendita.class));
        GoogleMap map = mappa(cpv);

        cerca(cpv, "Milano");
        // A city result moves the camera to the city. The zoom is kept so the postal-code search
        // can be compared with it.
        assertPos(45.4642, 9.19, map.getCameraTarget());
        float zoomCitta = map.getCameraZoom();

        cerca(cpv, "20124");
        assertPos(45.4781, 9.2106, map.getCameraTarget());
        // The postal code lands on store 101's position with a closer zoom than the city search
        // used.
        assertTrue(map.getCameraZoom() > zoomCitta);

        cerca(cpv, "Parigi");
        assertEquals("Nessun risultato trovato.", ShadowToast.getTextOfLatestToast());
        // With no result, a toast is shown and the camera stays where the previous search left it.
        assertPos(45.4781, 9.2106, map.getCameraTarget());
    }

    /** The web geocoder asks to slow down, then gives an answer that is no geocoding reply, then finds nothing. */
    @Implements(Utils.class)
    public static class GeocodingLimitato extends ShadowApplication {
        /**
         * A static counter shared by the shadow and the test; the test sets it to zero before
         * searching.
         */
        static int richieste;

        @Implementation
        protected static JSONObject getAddressInfo(String sRequest) throws JSONException {
            String[] risposte = { "{\"status\":\"OVER_QUERY_LIMIT\"}", "{}", "{\"status\":\"ZERO_RESULTS\"}" };
            // Math.min caps the index at 2, so calls past the third keep returning the last
            // answer. Call 0 returns the rate-limit status, and call 1 returns an object with no
            // status.
            return new JSONObject(risposte[Math.min(richieste++, 2)]);
        }
    }

    @Test
    @Config(shadows = GeocodingLimitato.class)
    public void searchStopsWhenTheAnswerAfterARateLimitCannotBeRead() throws Exception {
        App.myDB = new SQLiteDBHelper(RuntimeEnvironment.getApplication());
        CercaPuntoVendita cpv = apri(new Intent(RuntimeEnvironment.getApplication(), CercaPuntoVendita.class));
        GeocodingLimitato.richieste = 0;
        cerca(cpv, "Milano");
        // Exactly two requests: the rate-limit answer led to one retry, and the unreadable reply
        // ended the search before the third answer was requested.
        assertEquals(2, GeocodingLimitato.richieste);
    }

    /** Play services missing or outdated: the fragment hands out no map. */
    @Implements(SupportMapFragment.class)
    public static class SenzaMappa {
        @Implementation
        protected GoogleMap getMap() {
            // Returning null models a device where the map fragment gives no map.
            return null;
        }
    }

    @Test
    @Config(shadows = SenzaMappa.class)
    public void withoutAMapTheScreenOpensAndItsOptionsSayTheMapIsNotReady() {
        App.myDB = new SQLiteDBHelper(RuntimeEnvironment.getApplication());
        CercaPuntoVendita cpv = Robolectric.buildActivity(CercaPuntoVendita.class).setup().get();
        ShadowToast.reset();
        // Item 6 is the satellite item of the next test. With no map, it shows a toast and leaves
        // the activity open.
        cpv.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 6, 0);
        assertFalse(cpv.isFinishing());
        assertEquals("La mappa non è ancora pronta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSetsMapTypeAndTrafficAndFollowKeepsTheCameraOnMyLocation() throws Exception {
        App.myDB = new SQLiteDBHelper(RuntimeEnvironment.getApplication());
        CercaPuntoVendita cpv = apri(new Intent(RuntimeEnvironment.getApplication(), CercaPuntoVendita.class));
        GoogleMap map = mappa(cpv);
        Window menu = cpv.getWindow();

        // Options are fired by item id: 6 sets satellite, 4 turns on traffic, and 3 starts
        // following the location.
        menu.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 6, 0);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        menu.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 4, 0);
        assertTrue(map.isTrafficEnabled());

        // the first fix moves the camera, later ones only while following
        map.performMyLocationChange(fix(45.0, 7.0));
        assertPos(45.0, 7.0, map.getCameraTarget());
        // Without following, a second fix leaves the camera at the first fix.
        map.performMyLocationChange(fix(45.1, 7.1));
        assertPos(45.0, 7.0, map.getCameraTarget());
        // Turning on follow jumps the camera to the latest fix, 45.1, 7.1, and later fixes keep
        // moving it.
        menu.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 3, 0);
        assertPos(45.1, 7.1, map.getCameraTarget());
        map.performMyLocationChange(fix(45.2, 7.2));
        assertPos(45.2, 7.2, map.getCameraTarget());
    }
}
