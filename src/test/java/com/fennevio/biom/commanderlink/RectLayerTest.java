/*
 * Draws RectLayer into a 1200x1000 bitmap with native graphics and samples single pixels to check
 * the overlay's shape and colours. Measure and layout must run before draw so the view has its
 * size. Each check reads either the alpha alone or the colour with alpha forced to opaque.
 */
package com.fennevio.biom.commanderlink;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.fennevio.biom.commanderlink.custom.RectLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The scan-window overlay, drawn for real and read back pixel by pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RectLayerTest {

    @Test
    public void dimsOnlyOutsideTheScanWindowAndMarksTheWindow() {
        RectLayer layer = new RectLayer(RuntimeEnvironment.getApplication());
        // EXACTLY specs fix the size at 1200x1000, whatever size the view would ask for.
        layer.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        layer.layout(0, 0, 1200, 1000);
        Bitmap bitmap = Bitmap.createBitmap(1200, 1000, Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(bitmap));

        // window (100,200)-(1100,700): dimmed once everywhere outside, clear inside
        int[][] outside = {{5, 5}, {600, 150}, {50, 450}, {1150, 450}, {600, 800}, {1190, 990}};
        for (int[] p : outside) {
            // Alpha 76 is one dim layer; a spot dimmed twice would read higher, about 129.
            assertEquals("dim at " + p[0] + "," + p[1], 76, Color.alpha(bitmap.getPixel(p[0], p[1])));
        }
        // Inside the window nothing covers these points, so alpha stays 0.
        assertEquals(0, Color.alpha(bitmap.getPixel(600, 300)));
        assertEquals(0, Color.alpha(bitmap.getPixel(300, 600)));
        // ORing in 0xFF000000 drops the alpha so only RGB is compared; the window's centre pixel
        // is red.
        assertEquals(Color.RED, bitmap.getPixel(600, 450) | 0xFF000000);
        // This point sits just inside the window's top-left corner; the next checks the
        // bottom-right corner, and both are orange.
        assertEquals(Color.rgb(0xFF, 0x8D, 0x16), bitmap.getPixel(120, 201) | 0xFF000000);
        assertEquals(Color.rgb(0xFF, 0x8D, 0x16), bitmap.getPixel(1099, 680) | 0xFF000000);
        // Row 200 is the window's top edge, and it is white at the middle column.
        assertEquals(Color.WHITE, bitmap.getPixel(600, 200) | 0xFF000000);
    }
}
