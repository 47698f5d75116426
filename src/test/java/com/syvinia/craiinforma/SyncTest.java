/*
 * Tests the data sync that startApp triggers: each table is filled from the server data, and each
 * data type's row in lastupdateinfo gets the current date and time. Other tests set the clock to
 * just after midnight, make the store sync fail partway through a trigger, and cut the network to
 * check the once-a-day offline warning. Row counts come from the righe helper.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SyncTest extends AppTest {

    @Test
    public void firstStartOfTheDayFillsEveryTableAndAdvancesItsDate() throws Exception {
        startApp();
        SQLiteDatabase db = App.myDB.getReadableDatabase();
        assertEquals(6, righe("puntivendita"));   // store 104 comes marked deleted
        assertEquals(7, righe("prodotti"));
        assertEquals(14, righe("allergeni"));
        assertEquals(6, righe("premi"));
        assertEquals(5, righe("vini"));
        assertEquals(3, righe("produttorivini"));
        assertEquals(3, righe("cedi"));
        // The date is formatted in the default time zone and compared by prefix, since the stored
        // value carries a time after the date.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (String tipo : new String[] { "pdv", "prod", "premi", "vini", "produttorivini", "cedi" }) {
            Cursor c = db.rawQuery("SELECT data FROM lastupdateinfo WHERE tipo = ?", new String[] { tipo });
            assertTrue(tipo, c.moveToFirst());
            assertTrue(tipo + " " + c.getString(0), c.getString(0).startsWith(today));
            c.close();
        }
        // A default of true makes a missing key fail as well, so the flag must have been written
        // back as false when the sync ended.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("CraiInformaVars", 0)
                .getBoolean("AggiornamentoInCorso", true));
    }

    @Test
    public void aSyncJustAfterMidnightSavesHour00() throws Exception {
        // a time zone where it is now 00:30
        TimeZone zona = TimeZone.getDefault();
        // currentTimeMillis()/60000 % 1440 is the UTC minute of the day; the offset moves it to
        // 00:30 and is folded into ±12 h. At 14:00 UTC, (30-840+1440)%1440 = 630, so the offset is
        // +10:30. At 03:00 UTC the result is 1290, which is over 720, so it becomes 1290-1440 =
        // -150, that is -2:30.
        long minuti = (30 - System.currentTimeMillis() / 60000 % 1440 + 1440) % 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) (minuti > 720 ? minuti - 1440 : minuti) * 60000, "00:30"));
        try {
            startApp();
        } finally {
            TimeZone.setDefault(zona);
        }
        for (String tipo : new String[] { "pdv", "prod", "premi", "vini", "produttorivini", "cedi" }) {
            Cursor c = App.myDB.getReadableDatabase().rawQuery("SELECT data FROM lastupdateinfo WHERE tipo = ?", new String[] { tipo });
            assertTrue(tipo, c.moveToFirst());
            // Each stored time must carry the two-digit hour 00 after the T.
            assertTrue(tipo + " " + c.getString(0), c.getString(0).contains("T00:"));
            c.close();
        }
    }

    @Test
    public void storesThatFailPartwayKeepTheirDateSoTheyAreAskedAgain() throws Exception {
        // a database error partway: store 103 is already there and deleting it fails
        SQLiteDatabase db = new SQLiteDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO puntivendita(id) VALUES (103)");
        // RAISE(ABORT) makes every DELETE on puntivendita fail with an SQLite error.
        db.execSQL("CREATE TRIGGER guasto BEFORE DELETE ON puntivendita BEGIN SELECT RAISE(ABORT, 'disk I/O error'); END");
        startApp();
        // Only the seeded row remains, and the pdv date stays 1970-01-01 instead of today.
        assertEquals(1, righe("puntivendita"));
        Cursor c = App.myDB.getReadableDatabase().rawQuery("SELECT data FROM lastupdateinfo WHERE tipo = 'pdv'", null);
        assertTrue(c.moveToFirst());
        assertEquals("1970-01-01", c.getString(0));
        c.close();
    }

    @Test
    public void offlineStartWarnsOnceADay() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        startApp();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nessuna connessione di rete rilevata, aggiornamento dati non riuscito.", shadowOf(warning).getMessage().toString());
        assertEquals(0, righe("puntivendita"));

        // reset clears the recorded dialogs, so a null here proves that the second start on the
        // same day showed no warning.
        ShadowAlertDialog.reset();
        startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

}
