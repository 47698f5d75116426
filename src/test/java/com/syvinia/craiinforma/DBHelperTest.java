/*
 * Tests for SQLiteDBHelper on the JADB.db file: a fresh create, an upgrade from a version 1 file,
 * and reuse after close. Each test puts a new helper into the static App.myDB, the field the
 * screens read. It then checks that App.bNuovaVersione is set and queries the tables directly.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DBHelperTest extends AppTest {

    /**
     * The Robolectric application context, which also decides where getDatabasePath places the
     * file.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void newDatabaseIsTheNewVersionWithEveryDateSeeded() {
        App.myDB = new SQLiteDBHelper(ctx);
        assertTrue(App.bNuovaVersione);
        // Rows still at the seed date were never updated. Six are expected, and ORDER BY tipo puts
        // "cedi" first alphabetically.
        Cursor c = App.myDB.getReadableDatabase().rawQuery("SELECT tipo FROM lastupdateinfo WHERE data = '1970-01-01' ORDER BY tipo", null);
        assertEquals(6, c.getCount());
        c.moveToFirst();
        assertEquals("cedi", c.getString(0));
        c.close();
    }

    @Test
    public void versionOneFileIsUpgradedKeepingItsData() {
        // The directory must exist before openOrCreateDatabase makes the file outside the helper.
        ctx.getDatabasePath("JADB.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("JADB.db"), null);
        old.execSQL("CREATE TABLE lastupdateinfo (tipo TEXT, valore TEXT, data TEXT)");
        old.execSQL("INSERT INTO lastupdateinfo(tipo, data) VALUES ('pdv', '2024-09-02T08:00:00')");
        old.execSQL("CREATE TABLE puntivendita (_id INTEGER PRIMARY KEY, id INTEGER, citta TEXT)");
        old.execSQL("INSERT INTO puntivendita(id, citta) VALUES (101, 'Milano')");
        // With version 1 stored, the helper takes its upgrade path instead of creating the schema.
        old.setVersion(1);
        old.close();

        App.myDB = new SQLiteDBHelper(ctx);
        assertTrue(App.bNuovaVersione);
        SQLiteDatabase db = App.myDB.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT tipo, data FROM lastupdateinfo ORDER BY tipo", null);
        assertEquals(4, c.getCount());   // pdv kept, vini/produttorivini/cedi seeded
        c.close();
        c = db.rawQuery("SELECT COUNT(*) FROM puntivendita", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        // The query throws if the upgrade did not create cedi with these columns, so not throwing
        // is the check.
        db.rawQuery("SELECT vini, ricette, carne, viaggi FROM cedi", null).close();
    }

    @Test
    public void cursorAndDatabaseOutliveClose() {
        // the screens close App.myDB and then read their cursor, and use App.myDB again
        App.myDB = new SQLiteDBHelper(ctx);
        // The cursor is opened before the helper is closed.
        Cursor c = App.myDB.getReadableDatabase().rawQuery("SELECT data FROM lastupdateinfo", null);
        App.myDB.close();
        // The cursor still reads its rows after App.myDB.close().
        assertTrue(c.moveToFirst());
        assertEquals("1970-01-01", c.getString(0));
        c.close();
        // After close, getWritableDatabase reopens the file; the update is then closed again
        // before being read back.
        App.myDB.getWritableDatabase().execSQL("UPDATE lastupdateinfo SET data = ? WHERE tipo = ?", new Object[] { "2025-01-01", "pdv" });
        App.myDB.close();
        // A fresh read shows the update reached the file and survived the close.
        c = App.myDB.getReadableDatabase().rawQuery("SELECT data FROM lastupdateinfo WHERE tipo = 'pdv'", null);
        c.moveToFirst();
        assertEquals("2025-01-01", c.getString(0));
        c.close();
    }
}
