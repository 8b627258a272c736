package com.elsanor.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    /** Quadrants: top left red, top right green, bottom left blue, bottom right yellow. */
    private static Bitmap quadrants(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i % 2 * width / 2, i / 2 * height / 2, (i % 2 + 1) * width / 2, (i / 2 + 1) * height / 2, paint);
        }
        return bitmap;
    }

    @Test
    public void zoomedFramingCentresTheFocalPointWithinTheImage() {
        // A 2:1 image in a square view at zoom 2: the frame is a quarter of the image's height.
        Size view = new Size(100, 100);
        Size loadSize = ImageUtils.computeNeededSize(new Size(4000, 2000), view);
        assertEquals(new Size(200, 100), loadSize);

        Point origin = ImageUtils.computeZoomOrigin(new Point(0.75, 0.75), 2, loadSize, view);
        assertEquals(new Point(250, 100), origin);
        // The bitmap may arrive at another resolution than the load size.
        Bitmap framed = ImageUtils.zoomBitmap((float) origin.getX(), (float) origin.getY(), 2, 100, 100, quadrants(800, 400));
        assertEquals(100, framed.getWidth());
        assertEquals(Color.YELLOW, framed.getPixel(2, 2));
        assertEquals(Color.YELLOW, framed.getPixel(97, 97));

        // A focal point on the edge is pulled back so the frame stays inside the image.
        assertEquals(new Point(300, 0), ImageUtils.computeZoomOrigin(new Point(1, 0), 2, loadSize, view));
    }

    @Test
    public void circleCropKeepsTheCentredCircleOnly() {
        Bitmap avatar = ImageUtils.circleCrop(quadrants(60, 40));
        assertEquals(40, avatar.getWidth());
        assertEquals(40, avatar.getHeight());
        assertEquals(0, Color.alpha(avatar.getPixel(1, 1)));
        // The square is cut from the middle: its left half shows the source's centre-left.
        assertEquals(Color.RED, avatar.getPixel(15, 10));
        assertEquals(Color.YELLOW, avatar.getPixel(25, 30));
    }
}
