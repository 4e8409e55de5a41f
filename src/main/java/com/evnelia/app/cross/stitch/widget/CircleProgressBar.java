/*
 * Draws a circular progress ring: first a translucent dark full circle as the track, then a white
 * arc spanning progress times 360 degrees. setProgress stores the value and redraws only when it
 * changes. The starting value of 1 shows a full white ring.
 */
package com.evnelia.app.cross.stitch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evnelia.app.cross.stitch.kotlin.AppSettings;

public final class CircleProgressBar extends View {
    private final Paint paint = new Paint();
    private final float ringWidth = 3 * AppSettings.INSTANCE.getDensity();
    private final int trackColor = Color.parseColor("#80000000");
    private final RectF arcBounds = new RectF();
    private float progress = 1f;

    public CircleProgressBar(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(ringWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    public CircleProgressBar(Context context, AttributeSet attr) {
        super(context, attr);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(ringWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    public CircleProgressBar(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(ringWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    public final float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The arc bounds are inset by ringWidth on every side, so a view narrower or shorter than
        // two ring widths would give empty or inverted bounds and is skipped.
        if (getWidth() < 2 * ringWidth || getHeight() < 2 * ringWidth) {
            return;
        }
        paint.setColor(trackColor);
        arcBounds.set(ringWidth, ringWidth, getWidth() - ringWidth, getHeight() - ringWidth);
        if (canvas != null) {
            canvas.drawArc(arcBounds, 0f, 360f, false, paint);
        }
        paint.setColor(Color.WHITE);
        if (canvas != null) {
            // The arc always ends at 270 degrees, the top of the circle, and grows backwards from
            // there: progress 0.25 starts at 180 degrees, the left side, and sweeps 90 degrees
            // clockwise to the top.
            canvas.drawArc(arcBounds, 270 - 360 * progress, 360 * progress, false, paint);
        }
    }

    public final void setProgress(float progress) {
        if (progress != this.progress) {
            this.progress = progress;
            invalidate();
        }
    }
}
