/*
 * Draws a RoundedCornerLayout into bitmaps at two sizes to check its clipping. At each size the
 * bottom-right pixel must be transparent, while the middle keeps the blue background. A second,
 * larger draw shows that the clip follows the new size and not the first one.
 */
package com.solvevia.vietidsdk;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The login screen's rounded frame, drawn for real: its own sandbox, as it needs native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedCornerLayoutTest {

    @Test
    public void cornersStayClippedAfterAResize() {
        RoundedCornerLayout layout = new RoundedCornerLayout(RuntimeEnvironment.getApplication());
        layout.setBackgroundColor(Color.BLUE);
        Bitmap small = drawn(layout, 100, 100);
        // At 100 by 100 the far corner (99, 99) is clipped; at 200 by 150 the corner (199, 149)
        // is, and (99, 99) is now blue.
        assertEquals(Color.TRANSPARENT, small.getPixel(99, 99));
        assertEquals(Color.BLUE, small.getPixel(50, 50));
        Bitmap large = drawn(layout, 200, 150);
        assertEquals(Color.TRANSPARENT, large.getPixel(199, 149));
        assertEquals(Color.BLUE, large.getPixel(99, 99));
    }

    private static Bitmap drawn(View view, int width, int height) {
        // layout sets the size with no measure pass. The bitmap has the same size, so each pixel
        // read comes from the view.
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
