/*
 * Tests for the second menu page and the Info screen. Tiles on page two are reached through the
 * view of App.fragments.get(1), and each click is read back as the shadow's next started activity.
 * The toast test writes all four province flags to the CediVars preferences before startApp so
 * that page two holds every tile.
 */
package com.syvinia.craiinforma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Page 2 of the menu: the Info tile and the About item open Info; Carni, Ricette and Viaggi show a toast. */
public class InfoTest extends AppTest {

    @Test
    public void infoTileOpensInfoWithTheCustomFont() throws Exception {
        App app = startApp();
        // Index 1 is the second page of the pager.
        View page2 = App.fragments.get(1).getView();
        page2.findViewById(R.id.btnInfo).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Info.class.getName(), intent.getComponent().getClassName());

        Info info = Robolectric.buildActivity(Info.class, intent).setup().get();
        TextViewCrai titolo = (TextViewCrai) info.findViewById(R.id.TextViewCrai01);
        assertEquals(info.getString(R.string.app_name), titolo.getText().toString());
        // A plain TextView supplies the default typeface, so a different one shows that
        // TextViewCrai set its own font.
        assertNotEquals(new TextView(info).getTypeface(), titolo.getTypeface());
    }

    @Test
    public void aboutMenuItemOpensInfo() throws Exception {
        // Set here because this test builds the activity directly instead of through startApp.
        App.myDB = new SQLiteDBHelper(RuntimeEnvironment.getApplication());
        AggiornaDatiBase act = Robolectric.buildActivity(AggiornaDatiBase.class).setup().get();
        RoboMenu menu = new RoboMenu(act);
        // Filling a RoboMenu lets the About item be found by its title and clicked without a real
        // options panel.
        act.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findMenuItem("About")).click();
        assertEquals(Info.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carniRicetteViaggiTilesShowAToastEach() throws Exception {
        // the flags GetAddressTask saves for a province with every function on
        RuntimeEnvironment.getApplication().getSharedPreferences("CediVars", Context.MODE_PRIVATE).edit()
                .putBoolean("bVini", true).putBoolean("bCarni", true)
                .putBoolean("bRicette", true).putBoolean("bViaggi", true).commit();
        startApp();
        View page2 = App.fragments.get(1).getView();
        int[] tiles = {R.id.btnCarni, R.id.btnRicette, R.id.btnViaggi};
        String[] toasts = {"Carni", "Ricette", "Viaggi"};
        for (int i = 0; i < tiles.length; i++) {
            page2.findViewById(tiles[i]).performClick();
            // Idling lets the toast show. Each click's toast becomes the latest one, so tile i is
            // matched with text i.
            ShadowLooper.idleMainLooper();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }
}
