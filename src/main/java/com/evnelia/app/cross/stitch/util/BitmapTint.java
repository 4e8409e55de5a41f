package com.evnelia.app.cross.stitch.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Colours a grey texture (a stitch cell, a colour ball): each pixel is multiplied by the colour
 * and keeps the texture's alpha.
 */
public class BitmapTint {

    public static Bitmap tint(Bitmap src, int color) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(src, 0, 0, tintPaint(color));
        return result;
    }

    /**
     * Draws the tinted src into reuse (or a new bitmap when reuse is null), clipped to a rectangle
     * whose left corners are rounded by cornerRadius.
     */
    public static Bitmap getTintedBitmap(Bitmap src, Bitmap reuse, int color, int cornerRadius) {
        Bitmap result = reuse != null ? reuse : Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(result);
        canvas.drawRoundRect(new RectF(0, 0, result.getWidth() + cornerRadius, result.getHeight()), cornerRadius, cornerRadius, new Paint(Paint.ANTI_ALIAS_FLAG));
        Paint paint = tintPaint(color);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        return result;
    }

    private static Paint tintPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        return paint;
    }
}
