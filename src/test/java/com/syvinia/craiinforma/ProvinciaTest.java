/*
 * Tests for finding the province from the device location. MyLocation hands one fix to a
 * LocationResult, GetAddressTask turns a fix into a province name through the geocoder, and
 * Utils.getAddressInfo reads JSON from a web geocoder. The @Before method enables GPS and network
 * on the shadow LocationManager so fixes can be simulated from either. result records every fix in
 * ricevute and notes whether each callback ran on the main looper. Geocoder shadows feed fixed
 * addresses so the province parsing can be tested without a service.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

public class ProvinciaTest extends AppTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ShadowLocationManager location;
    private final List<Location> ricevute = new ArrayList<Location>();
    /**
     * Starts true and is ANDed on every callback, so a single call off the main looper leaves it
     * false.
     */
    private boolean bSulMain = true;
    private final MyLocation.LocationResult result = new MyLocation.LocationResult() {
        @Override
        public void gotLocation(Location l) {
            bSulMain &= Looper.myLooper() == Looper.getMainLooper();
            ricevute.add(l);
        }
    };

    @Before
    public void providers() {
        location = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static Location posizione(String provider, double lat, double lon, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        return l;
    }

    @Test
    @Config(shadows = GeocoderSenzaServizio.class)
    public void aFixNearTorinoTurnsOnWinesAndRecipesOnPageTwo() throws Exception {
        App app = startApp();   // the sync ends in Utils.checkCedi
        // No fix yet, so page two has no Cantina tile.
        assertNull(app.findViewById(R.id.linCantina));

        location.simulateLocation(posizione(LocationManager.GPS_PROVIDER, 45.0601, 7.6790, System.currentTimeMillis()));
        ShadowLooper.idleMainLooper();
        // Lets the address lookup and the follow-up work finish before the preferences are read.
        waitForBackground();

        SharedPreferences cedi = ctx.getSharedPreferences("CediVars", 0);
        assertEquals("TORINO", cedi.getString("sProvincia", ""));
        assertTrue(cedi.getBoolean("bVini", false));
        assertTrue(cedi.getBoolean("bRicette", false));
        // The default for the missing flags is true, so an absent key fails the check instead of
        // passing by default.
        assertFalse(cedi.getBoolean("bCarni", true));
        assertFalse(cedi.getBoolean("bViaggi", true));
        assertNotNull(app.findViewById(R.id.linCantina));
        assertNotNull(app.findViewById(R.id.linRicette));
        assertNull(app.findViewById(R.id.linCarni));
        assertNull(app.findViewById(R.id.linViaggi));
    }

    /** A geocoder that answers every fix with the address the test gives it. */
    @Implements(Geocoder.class)
    public static class GeocoderConIndirizzo {
        /**
         * Static because Robolectric creates the shadow instance; the test sets it before each
         * lookup.
         */
        static Address indirizzo;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The same single address whatever the coordinates or maxResults.
            return Collections.singletonList(indirizzo);
        }
    }

    /** The province GetAddressTask finds in an address of these lines and this sub-admin area. */
    private String provincia(String subAdminArea, String... righe) throws Exception {
        Address a = new Address(Locale.ITALY);
        for (int i = 0; i < righe.length; i++)
            a.setAddressLine(i, righe[i]);
        a.setSubAdminArea(subAdminArea);
        GeocoderConIndirizzo.indirizzo = a;
        // get blocks up to 10 seconds for the task's String result. The coordinates do not matter
        // under this shadow.
        return new GetAddressTask(ctx, null).execute(posizione(LocationManager.GPS_PROVIDER, 45.07, 7.68, 0)).get(10, TimeUnit.SECONDS);
    }

    @Test
    @Config(shadows = GeocoderConIndirizzo.class)
    public void anAddressOnOneLineStillGivesItsProvince() throws Exception {
        // A one-line address with sub-admin area "Torino" yields the upper-case "TORINO".
        assertEquals("TORINO", provincia("Torino", "Via Garibaldi, 10122 Torino TO, Italia"));
    }

    @Test
    @Config(shadows = GeocoderConIndirizzo.class)
    public void anAddressWithoutAProvinceGivesNone() throws Exception {
        // With a null sub-admin area the result is empty, even though one line holds the city and
        // its code.
        assertEquals("", provincia(null, "Via Garibaldi", "10122 Torino TO", "Italia"));
    }

    /** The web geocoder answers in UTF-8, and province names may have accents. */
    @Test
    public void theWebGeocoderKeepsAccentedNames() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The body is sent as UTF-8 bytes with its byte length in the header. Decoding with
            // another charset would garble the accented letter and fail the equality check.
            byte[] b = "{\"status\":\"OK\",\"long_name\":\"Forl\u00ec-Cesena\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/geocode/json";
            assertEquals("Forl\u00ec-Cesena", Utils.getAddressInfo(url).getString("long_name"));
        } finally {
            // Stopping in finally releases the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void onlyTheFirstFixIsHandedOnOnTheMainThread() {
        new MyLocation().getLocation(ctx, result);
        location.simulateLocation(posizione(LocationManager.GPS_PROVIDER, 45.0601, 7.6790, 1000));
        // A later fix from the network provider, which must not reach the callback.
        location.simulateLocation(posizione(LocationManager.NETWORK_PROVIDER, 41.9, 12.5, 2000));
        // Idling 30 seconds also runs any timeout, so a late second callback would be counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, ricevute.size());
        assertEquals(45.0601, ricevute.get(0).getLatitude(), 0);
        assertTrue(bSulMain);
    }

    @Test
    public void withoutAFixInTimeTheNewestLastKnownLocationIsHandedOn() {
        // The network fix is newer (time 2000 against 1000), so it is the one expected as the
        // fallback.
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, posizione(LocationManager.GPS_PROVIDER, 45.46, 9.19, 1000));
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, posizione(LocationManager.NETWORK_PROVIDER, 41.9, 12.5, 2000));
        new MyLocation().getLocation(ctx, result);
        // Nothing arrives by 19 seconds and the fallback arrives by 21, so the timeout falls
        // between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(ricevute.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ricevute.size());
        assertEquals(41.9, ricevute.get(0).getLatitude(), 0);
        assertTrue(bSulMain);
        // A fix after the fallback is not handed on; the count stays at one.
        location.simulateLocation(posizione(LocationManager.GPS_PROVIDER, 45.0601, 7.6790, 3000));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ricevute.size());
    }
}
