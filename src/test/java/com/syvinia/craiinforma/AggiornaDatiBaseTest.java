/*
 * Robolectric tests of the AggiornaDatiBase screen. Each test opens a fresh SQLiteDBHelper as
 * App.myDB, presses the update button through aggiorna, and checks the rows written to prodotti
 * and allergeni. The second test runs the download again after moving the 'prod' date in
 * lastupdateinfo, to check that updated products replace their rows instead of adding duplicates.
 * The third uses a subclass that records every database handle the screen opens and checks that
 * each one ends up closed.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** AggiornaDatiBase: its button downloads every product and allergen (SOAP Get) into JADB.db. */
public class AggiornaDatiBaseTest extends AppTest {


    /** Opens the screen, presses its button and waits for the download. */
    private static <T extends AggiornaDatiBase> T aggiorna(Class<T> schermata) throws Exception {
        T act = Robolectric.buildActivity(schermata).setup().get();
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
        assertTrue(aggiorna(AggiornaDatiBase.class).isFinishing());
        // These are the counts the full download is expected to produce.
        assertEquals(7, righe("prodotti"));
        assertEquals(14, righe("allergeni"));

        // Looks up one product by its code in P3 and checks the stored P4, P8 and P9.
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
        aggiorna(AggiornaDatiBase.class);
        // a sync on 2025-01-01: now only two products changed since then, and no allergen
        App.myDB.getWritableDatabase().execSQL("UPDATE lastupdateinfo SET data = ? WHERE tipo = 'prod'", new Object[] {"2025-01-01"});
        aggiorna(AggiornaDatiBase.class);
        // Same counts as after the full download: the second pass must not duplicate rows.
        assertEquals(7, righe("prodotti"));
        assertEquals(14, righe("allergeni"));
    }

    /** The screen, keeping every database handle it opens. */
    public static class AggiornaDatiBaseContata extends AggiornaDatiBase {
        /**
         * A CopyOnWriteArrayList because the download thread may add handles while the test thread
         * iterates.
         */
        final List<SQLiteDatabase> aperti = new CopyOnWriteArrayList<SQLiteDatabase>();

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            SQLiteDatabase db = super.openOrCreateDatabase(name, mode, factory);
            aperti.add(db);
            return db;
        }
    }

    @Test
    public void buttonClosesTheDatabaseItOpens() throws Exception {
        App.myDB = new SQLiteDBHelper(RuntimeEnvironment.getApplication());
        AggiornaDatiBaseContata act = aggiorna(AggiornaDatiBaseContata.class);
        assertEquals(7, righe("prodotti"));
        // the thread closes its database after it finishes the screen
        for (int i = 0; i < 100 && act.aperti.get(act.aperti.size() - 1).isOpen(); i++) Thread.sleep(50);
        for (SQLiteDatabase db : act.aperti) assertFalse(db.isOpen());
    }
}
