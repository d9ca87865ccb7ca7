/*
 * Starts the Screen activity under Robolectric with native graphics and forces its window's decor
 * view to a 480 by 800 pixel layout. It draws the view into a bitmap, also written to
 * target/toolbar_screen.png, and then checks the toolbar's height and colour and the header's and
 * button's insets, sizes and order.
 */
package com.elbetec.praxis_app.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.elbetec.praxis_app.core.activities.ToolbarActivityTest.Screen;

import de.monks.libs.layout.LayoutUtils;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolbarScreenTest {
    @Test
    public void showsToolbarAndLaidOutContent() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().visible().get();
        View decor = screen.getWindow().getDecorView();
        // Measuring and laying out by hand fixes the size, so the pixel read and the width checks
        // don't depend on the emulated screen.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/toolbar_screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        int bar = LayoutUtils.dp(56), pad = LayoutUtils.dp(16);
        assertEquals(bar, screen.toolbar.view.getHeight());
        // Pixel (5, 5) lies inside the toolbar, which covers the top dp(56) pixels.
        assertEquals(Color.parseColor("#1B7F5F"), shot.getPixel(5, 5));
        View header = screen.header.view;
        assertEquals(pad, header.getLeft());
        // Header and button are inset by pad on both sides, so a 480 pixel root with a 16 pixel
        // pad gives a width of 448.
        assertEquals(screen.root.view.getWidth() - 2 * pad, header.getWidth());
        assertEquals(screen.root.view.getWidth() - 2 * pad, screen.button.view.getWidth());
        assertEquals(LayoutUtils.dp(44), screen.button.view.getHeight());
        // The button must sit wholly below the header.
        assertTrue(screen.button.view.getTop() > header.getBottom());
    }

}
