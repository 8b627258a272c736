package com.elsanor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;

import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for avatars and for framing an image in a view.
 * <p>
 * Framing: an image is first scaled to cover the view ({@link #computeNeededSize}), then
 * magnified by the zoom. The focal point, in fractions of the image (0.5, 0.5 is its centre), is
 * brought to the centre of the view as far as the image edges allow
 * ({@link #computeZoomOrigin}), and {@link #zoomBitmap} cuts that window out of the bitmap.
 */
public final class ImageUtils {

    /** Corner radius of bitmaps requested as rounded. */
    private static final float ROUNDED_CORNER_DP = 8;

    private ImageUtils() {
    }

    /**
     * The centred square of the bitmap, or null for null.
     */
    public static Bitmap cropToSquare(Bitmap source) {
        if (source == null) {
            return null;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
    }

    /**
     * The centred square of the bitmap cut to a circle; outside the circle is transparent.
     */
    public static Bitmap circleCrop(Bitmap source) {
        Bitmap square = cropToSquare(source);
        float radius = square.getWidth() / 2f;
        Bitmap result = Bitmap.createBitmap(square.getWidth(), square.getWidth(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawCircle(radius, radius, radius, paint);
        return result;
    }

    /**
     * The bitmap with its corners rounded; outside the corners is transparent.
     */
    public static Bitmap roundBitmap(Context context, Bitmap source) {
        float radius = ROUNDED_CORNER_DP * context.getResources().getDisplayMetrics().density;
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return result;
    }

    /**
     * The size of the image scaled, keeping its aspect ratio, so that it just covers the
     * container.
     */
    public static Size computeNeededSize(Size image, Size container) {
        double scale = Math.max(container.getWidth() / image.getWidth(), container.getHeight() / image.getHeight());
        return new Size(image.getWidth() * scale, image.getHeight() * scale);
    }

    /**
     * Top-left corner, in pixels of the image scaled to scaledSize and then magnified by zoom, of
     * the view-sized window that centres the focal point, moved back inside the image where the
     * focal point lies near an edge.
     */
    public static Point computeZoomOrigin(Point focalPoint, double zoom, Size scaledSize, Size viewSize) {
        double width = scaledSize.getWidth() * zoom;
        double height = scaledSize.getHeight() * zoom;
        double x = focalPoint.getX() * width - viewSize.getWidth() / 2;
        double y = focalPoint.getY() * height - viewSize.getHeight() / 2;
        return new Point(Math.max(0, Math.min(x, width - viewSize.getWidth())),
                Math.max(0, Math.min(y, height - viewSize.getHeight())));
    }

    /**
     * A width x height bitmap showing the source scaled to cover that size, magnified by zoom, from
     * the origin (x, y) given in pixels of the scaled and magnified source.
     */
    public static Bitmap zoomBitmap(float x, float y, float zoom, int width, int height, Bitmap source) {
        float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight()) * zoom;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(-x, -y);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Decodes the image at sourcePath, scales it down until its longer side fits the screen's
     * longer side and writes it to targetPath as a JPEG of the given quality (0-100).
     */
    public static void resizeAndSave(Context context, String sourcePath, String targetPath, int quality) throws IOException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        // Subsampling by powers of two keeps the decoded bitmap at least as large as the target.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longSide / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        if (bitmap == null) {
            throw new IOException("Unable to decode image " + sourcePath);
        }
        int decodedLongSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (decodedLongSide > maxSide) {
            float scale = maxSide / (float) decodedLongSide;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        FileOutputStream out = new FileOutputStream(targetPath);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            out.close();
        }
    }
}
