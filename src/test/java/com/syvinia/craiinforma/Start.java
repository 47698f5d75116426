/*
 * Starts the launcher activity through the launcher Intent, as Android would, and writes two files
 * under target. start.txt holds the screen's class name and then every visible, non-empty text in
 * tree order. start.png is a screenshot drawn from the decor view. Native graphics mode lets draw
 * render real pixels.
 */
package com.syvinia.craiinforma;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The start command (./start): opens the launcher App as Android would, prints its texts, takes a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        App app = Robolectric.buildActivity(App.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        View root = app.getWindow().getDecorView();
        try (PrintWriter out = new PrintWriter("target/start.txt", "UTF-8")) {
            out.println("Screen: " + app.getClass().getSimpleName());
            printTexts(root, out);
        }
        // The bitmap takes the decor view's laid-out size, which exists only because setup() and
        // the looper idle ran first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void printTexts(View v, PrintWriter out) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
        // skipped whole; getGlobalVisibleRect then drops texts with no visible area on screen.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect())) out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i), out);
    }
}
