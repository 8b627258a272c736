package com.elsanor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Stands in for a missing cover image: a solid, optionally rounded shape whose colour is picked
 * from an id (a space's id), so the same space always gets the same colour and different spaces
 * mostly differ.
 */
public class PlaceholderDrawable extends Drawable {

    private static final int[] COLORS = {
            0xFF5C9EAD, 0xFFE39774, 0xFF326273, 0xFFB5A886, 0xFF8E7DBE,
            0xFF6B9080, 0xFFC97C5D, 0xFF4F6D7A, 0xFFA4778B, 0xFF7A9E7E
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float cornerRadius;

    private PlaceholderDrawable(int color) {
        paint.setColor(color);
    }

    public static PlaceholderDrawable create(Context context, String id) {
        return new PlaceholderDrawable(COLORS[(id.hashCode() & Integer.MAX_VALUE) % COLORS.length]);
    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
