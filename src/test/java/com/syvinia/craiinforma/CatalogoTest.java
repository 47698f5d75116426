/*
 * Robolectric tests for the prize catalogue screens. Each test starts an activity, clicks a view
 * and uses nextStarted to take the intent that view started. It then builds the next activity from
 * that intent, so the chain follows a user from the menu tile to the catalogue, then the prize
 * list, then one prize's image. The image test and the prefetch test poll the main looper for up
 * to 30 seconds, because their downloads finish off the main thread and only post results. The
 * prefetch test reads App.myBitmapManager.bitmapMap, a static cache shared across screens, to
 * check that the list rows reuse its bitmaps.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class CatalogoTest extends AppTest {

    @Test
    public void menuTileCoverAndRowLeadToThePrizeImage() throws Exception {
        App app = startApp();
        app.findViewById(R.id.linCatalogoPremi).performClick();
        Cataloghi cataloghi = Robolectric.buildActivity(Cataloghi.class, nextStarted(app, Cataloghi.class)).setup().get();

        ((View) cataloghi.findViewById(R.id.imvCatalogoCopertina).getParent()).performClick();
        CatalogoPremi premi = Robolectric.buildActivity(CatalogoPremi.class, nextStarted(cataloghi, CatalogoPremi.class)).setup().get();
        ListView list = premi.getListView();
        // Expected points in column 5 of each row, in list order. The adapter must hold exactly as
        // many rows as this array has entries, which is six.
        int[] punti = { 350, 800, 1500, 2400, 4000, 6500 };
        assertEquals(punti.length, list.getAdapter().getCount());
        for (int i = 0; i < punti.length; i++)
            assertEquals(punti[i], ((Cursor) list.getAdapter().getItem(i)).getInt(5));
        assertEquals("Tazza da colazione - Casa e Cucina", ((TextView) list.getChildAt(0).findViewById(R.id.txtNome)).getText().toString());

        // The row id from getItemIdAtPosition is the one a real tap would hand to the item
        // listener.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent img = nextStarted(premi, CatalogoPremiImmagine.class);
        // The space in the image file name is sent encoded as %20 in the ImgUrl extra.
        assertEquals("http://www.catalogue.example/Img_cat_app/tazza%20colazione.png", img.getStringExtra("ImgUrl"));
        CatalogoPremiImmagine immagine = Robolectric.buildActivity(CatalogoPremiImmagine.class, img).setup().get();
        // Loops while the pd progress dialog is still showing, idling the main looper every 10 ms
        // so that posted results run. If 30 seconds pass first, the drawable check below fails.
        for (long end = System.currentTimeMillis() + 30000; immagine.pd.isShowing() && System.currentTimeMillis() < end; Thread.sleep(10))
            ShadowLooper.idleMainLooper();
        assertNotNull(((ImageView) immagine.findViewById(R.id.imvPremio)).getDrawable());
    }

    @Test
    public void infoButtonOpensTheCatalogueHelp() {
        CatalogoPremi premi = Robolectric.buildActivity(CatalogoPremi.class).setup().get();
        premi.findViewById(R.id.imbInfo).performClick();
        CatalogoPremiInfo info = Robolectric.buildActivity(CatalogoPremiInfo.class, nextStarted(premi, CatalogoPremiInfo.class)).setup().get();
        TextView testo = (TextView) info.findViewById(R.id.txtInfo);
        assertTrue(testo.isShown());
        assertEquals(info.getString(R.string.info_catalogo_premi), testo.getText().toString());
    }

    /** The images App prefetches are the ones the catalogue rows show, with no second download. */
    @Test
    public void prefetchedImagesAreWhatTheRowsShow() throws Exception {
        App app = startApp();
        // A live reference to the map, not a copy, so the loop below sees it grow.
        Map<String, Bitmap> cache = App.myBitmapManager.bitmapMap;
        // Waits for six entries, one per prize in the catalogue.
        for (long end = System.currentTimeMillis() + 30000; cache.size() < 6 && System.currentTimeMillis() < end; Thread.sleep(10))
            ShadowLooper.idleMainLooper();
        // A snapshot of the bitmaps present before the list opens, used as the baseline for the
        // row checks.
        Map<String, Bitmap> prefetched = new HashMap<String, Bitmap>(cache);
        assertEquals(6, prefetched.size());

        CatalogoPremi premi = Robolectric.buildActivity(CatalogoPremi.class, new Intent(app, CatalogoPremi.class)).setup().get();
        ListView list = premi.getListView();
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView imv = (ImageView) list.getChildAt(i).findViewById(R.id.imvPremio);
            assertEquals(View.VISIBLE, imv.getVisibility());
            // The image tag is the cache key. assertSame needs the very same Bitmap object, so a
            // freshly decoded copy fails. The message shows the tag and the keys when a row
            // misses.
            assertSame(imv.getTag() + " " + prefetched.keySet(), prefetched.get(imv.getTag()), ((BitmapDrawable) imv.getDrawable()).getBitmap());
        }
        // The cache still holds six entries, so opening the list added no download.
        assertEquals(6, cache.size());
    }

}
