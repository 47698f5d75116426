package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

public class ProvinciaTest extends AppTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ShadowLocationManager location;
    private final List<Location> ricevute = new ArrayList<Location>();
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
        assertNull(app.findViewById(R.id.linCantina));

        location.simulateLocation(posizione(LocationManager.GPS_PROVIDER, 45.0601, 7.6790, System.currentTimeMillis()));
        ShadowLooper.idleMainLooper();
        waitForBackground();

        SharedPreferences cedi = ctx.getSharedPreferences("CediVars", 0);
        assertEquals("TORINO", cedi.getString("sProvincia", ""));
        assertTrue(cedi.getBoolean("bVini", false));
        assertTrue(cedi.getBoolean("bRicette", false));
        assertFalse(cedi.getBoolean("bCarni", true));
        assertFalse(cedi.getBoolean("bViaggi", true));
        assertNotNull(app.findViewById(R.id.linCantina));
        assertNotNull(app.findViewById(R.id.linRicette));
        assertNull(app.findViewById(R.id.linCarni));
        assertNull(app.findViewById(R.id.linViaggi));
    }

    @Test
    public void onlyTheFirstFixIsHandedOnOnTheMainThread() {
        new MyLocation().getLocation(ctx, result);
        location.simulateLocation(posizione(LocationManager.GPS_PROVIDER, 45.0601, 7.6790, 1000));
        location.simulateLocation(posizione(LocationManager.NETWORK_PROVIDER, 41.9, 12.5, 2000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, ricevute.size());
        assertEquals(45.0601, ricevute.get(0).getLatitude(), 0);
        assertTrue(bSulMain);
    }

    @Test
    public void withoutAFixInTimeTheNewestLastKnownLocationIsHandedOn() {
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, posizione(LocationManager.GPS_PROVIDER, 45.46, 9.19, 1000));
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, posizione(LocationManager.NETWORK_PROVIDER, 41.9, 12.5, 2000));
        new MyLocation().getLocation(ctx, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(ricevute.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ricevute.size());
        assertEquals(41.9, ricevute.get(0).getLatitude(), 0);
        assertTrue(bSulMain);
        location.simulateLocation(posizione(LocationManager.GPS_PROVIDER, 45.0601, 7.6790, 3000));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ricevute.size());
    }
}
