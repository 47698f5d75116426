/*
 * Shared base for the app's Robolectric tests. Before each test it clears the statics App keeps,
 * because they survive across tests in the same JVM, and installs the strict network policy of a
 * real UI thread. Helpers start App from the launcher and wait for its background sync, return the
 * activity another activity started last, read a TextView's text or an ImageView's drawable id,
 * and count the rows of a table in App.myDB. GeocoderSenzaServizio is a shadow that a test opts
 * into with Config to force the web geocoder path.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/** Base of the app's tests: the statics App keeps are reset, and App opens and syncs as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetStatics() {
        App.myDB = null;
        App.bNuovaVersione = false;
        App.myBitmapManager = null;
        // what Android sets on the UI thread of an app that targets API 11 or later
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeathOnNetwork().build());
    }

    /** Opens App from the launcher; on a new day it starts the daily sync, which this waits for. */
    protected App startApp() throws Exception {
        App app = Robolectric.buildActivity(App.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitForBackground();
        return app;
    }

    /** Waits until the AsyncTasks queued so far have run, then runs what they posted to the main thread. */
    protected static void waitForBackground() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this latch task runs
        // only after every AsyncTask queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() { done.countDown(); }
        });
        // Returns after 60 s even if the latch never opens; the result is not checked, so a stuck
        // task shows up later as a failing assertion.
        done.await(60, TimeUnit.SECONDS);
        // Then runs onPostExecute and any other work the tasks posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** The activity `from` started last, which must be of class cls. */
    protected static Intent nextStarted(Activity from, Class<?> cls) {
        // Idles first so that startActivity calls posted to the main thread are recorded;
        // getNextStartedActivity removes the intent it returns, so each call yields the next one.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    protected static int immagine(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Rows of a table of App.myDB. */
    protected static int righe(String tabella) {
        // The table name is concatenated into the SQL, so it must be a literal table name;
        // COUNT(*) always yields one row, even for an empty table.
        Cursor c = App.myDB.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + tabella, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * A device without a geocoding service: the platform Geocoder fails at once, so the app falls back
     * to the web geocoder (under Robolectric the synchronous lookup would wait 60 s, then fail).
     */
    @Implements(Geocoder.class)
    public static class GeocoderSenzaServizio {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
            // Throwing IOException at once mimics a device without the service, and the app treats
            // this as a failed lookup.
            throw new IOException("Service not Available");
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            throw new IOException("Service not Available");
        }
    }
}
