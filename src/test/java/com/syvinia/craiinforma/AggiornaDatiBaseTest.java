package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** AggiornaDatiBase: its button downloads every product and allergen (SOAP Get) into JADB.db. */
public class AggiornaDatiBaseTest extends AppTest {


    /** Opens the screen, presses its button and waits for the download. */
    private static AggiornaDatiBase aggiorna() throws Exception {
        AggiornaDatiBase act = Robolectric.buildActivity(AggiornaDatiBase.class).setup().get();
        act.findViewById(R.id.imgbntaggiorna).performClick();
        // the download thread finishes the screen when it is done
        for (int i = 0; i < 200 && !act.isFinishing(); i++) Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        return act;
    }

    @Test
    public void buttonDownloadsProductsAndAllergens() throws Exception {
        // the database App.onCreate opens, before any sync
        App.myDB = new SQLiteDBHelper(RuntimeEnvironment.getApplication());
        assertTrue(aggiorna().isFinishing());
        assertEquals(7, righe("prodotti"));
        assertEquals(14, righe("allergeni"));

        Cursor c = App.myDB.getReadableDatabase().rawQuery("SELECT P4, P8, P9 FROM prodotti WHERE P3 = ?", new String[] {"8001234001186"});
        assertTrue(c.moveToFirst());
        assertEquals("Frollini al burro 350 g", c.getString(0));
        assertEquals(69, c.getInt(1));
        assertEquals(160, c.getInt(2));
        c.close();
    }

    @Test
    public void buttonAfterASyncKeepsWhatDidNotChange() throws Exception {
        App.myDB = new SQLiteDBHelper(RuntimeEnvironment.getApplication());
        aggiorna();
        // a sync on 2025-01-01: now only two products changed since then, and no allergen
        App.myDB.getWritableDatabase().execSQL("UPDATE lastupdateinfo SET data = ? WHERE tipo = 'prod'", new Object[] {"2025-01-01"});
        aggiorna();
        assertEquals(7, righe("prodotti"));
        assertEquals(14, righe("allergeni"));
    }
}
