/*
 * Draws a progress bar the size of the ic_process image: a light grey rounded track with that
 * image shown from the left in proportion to progress. setProgress paints a rounded mask of the
 * needed width into a new bitmap, then draws the image through it with SRC_IN, so only the image's
 * pixels inside the mask remain. onDraw paints the track, then that bitmap. Nothing is drawn until
 * setProgress has been called once.
 */
package com.evnelia.app.cross.stitch.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.creative.cross.stitch.relaxing.game.cn.R;

public class SimpleProgressBar extends View
{
    private Paint paint;
    private Bitmap processIcon;
    private Bitmap progressBitmap;
    private RectF bounds;
    /**
     * Half the image height, used as the corner radius so the track and the mask have round ends.
     */
    private float radius;

    public SimpleProgressBar(Context context)
    {
        this(context, null);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initResources();
    }

    private void initResources()
    {
        processIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_process);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // One paint serves the track, the mask and the SRC_IN pass, so its xfermode is reset
        // before each plain draw.
        paint.setColor(0xffe3e3e3);

        bounds = new RectF();
        bounds.set(0, 0, processIcon.getWidth(), processIcon.getHeight());
        radius = ((float) processIcon.getHeight()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (progressBitmap != null)
        {
            // Turns on anti-aliasing and bitmap filtering for everything drawn on this canvas.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            paint.setXfermode(null);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            canvas.drawBitmap(progressBitmap, 0, 0, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The view is always the image's size; the measure specs are ignored.
        setMeasuredDimension(processIcon.getWidth(), processIcon.getHeight());
    }

    public void setProgress(int progress)
    {
        // Integer share of the image width, at least 1 px: a 200 px image at 37 gives 74 px, and 0
        // or below gives 1.
        int width = processIcon.getWidth() * progress / 100;
        if (width <= 0) width = 1;

        progressBitmap = Bitmap.createBitmap(width, processIcon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(progressBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        RectF bounds = new RectF(0, 0, progressBitmap.getWidth(), progressBitmap.getHeight());
        paint.setXfermode(null);

        // Under 2 px the mask stays empty, so only the track shows.
        if (width < 2)
        {
            invalidate();
            return;
        }
        else if (width < radius * 2)
        {
            // Narrower than a round end's diameter: the left half gets the left edge of one
            // full-radius circle and the right half the right edge of another. Width 12 with
            // radius 10 gives two 6 px halves.
            Bitmap circleBitmap = Bitmap.createBitmap(progressBitmap.getWidth() / 2, progressBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas circleCanvas = new Canvas(circleBitmap);
            circleCanvas.drawCircle(radius, progressBitmap.getHeight() / 2F, radius, paint);
            canvas.drawBitmap(circleBitmap, 0, 0, paint);

            // Empties the half before the right-edge circle is drawn into it.
            circleCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            circleCanvas.drawCircle(circleBitmap.getWidth() - radius, progressBitmap.getHeight() / 2F, radius, paint);
            canvas.drawBitmap(circleBitmap, progressBitmap.getWidth() / 2, 0, paint);
        }
        else canvas.drawRoundRect(bounds, radius, radius, paint);

        // SRC_IN keeps the image only where the mask has pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(processIcon, 0, 0, paint);

        invalidate();
    }
}
