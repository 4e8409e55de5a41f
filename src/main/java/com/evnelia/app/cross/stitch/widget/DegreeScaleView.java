/*
 * Draws a horizontal drag scale: tick bars over a translucent black gradient slide with the
 * finger, and a fixed bar marks the centre. Each drag adds a pixel offset, reported to
 * RotateListener.onRotate as an angle of five degrees per tick spacing. On release an
 * ObjectAnimator eases the offset to the nearest whole tick through setOffset, so the listener
 * keeps getting angles until onRotateOver. stepForward and resetOffset jump the offset at once and
 * report through onResetRotate.
 */
package com.evnelia.app.cross.stitch.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener;

public class DegreeScaleView extends View
{
    private Paint linePaint;
    private Paint centerPaint;
    private RectF rect;

    private ObjectAnimator animator;

    /**
     * Signed, unbounded drag distance in pixels since the last reset; the reported angle is offset
     * / tickSpacing * 5.
     */
    private float offset;
    private float lastTouchX;
    private float cornerRadius;

    /**
     * width / 19, so the 20 drawn ticks span width + tickSpacing, the period by which onDraw wraps
     * ticks.
     */
    private float tickSpacing;

    private int width;
    private int barHeight;
    private int barHalfWidth;

    private RotateListener listener;

    public DegreeScaleView(Context context)
    {
        this(context, null);
    }

    public DegreeScaleView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DegreeScaleView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints()
    {
        barHalfWidth = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        // cornerRadius equals the half-width, so each bar has fully rounded ends.
        barHeight = barHalfWidth * 10;
        cornerRadius = barHalfWidth;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setAntiAlias(true);

        centerPaint = new Paint();
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setStrokeCap(Paint.Cap.ROUND);
        centerPaint.setStrokeJoin(Paint.Join.ROUND);
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(getResources().getColor(R.color.secondaryColor));

        rect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is always barHeight, and width is the spec's size whatever its mode.
        setMeasuredDimension(width, barHeight);

        // Black that is more opaque in the middle, so ticks fade toward both edges; the shader is
        // rebuilt on every measure.
        int colors[] = new int[]{0x19000000, 0x7f000000, 0x19000000};
        linePaint.setShader(new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.CLAMP));

        tickSpacing = width / 19F;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Integer division keeps the remainder of offset by width, sign and fraction kept: 1234.5
        // with width 1000 gives 234.5, and -1234.5 gives -234.5.
        float startX = offset - (int) offset / width * width;
        // A start more than one spacing left of zero is pushed a width to the right, so the first
        // ticks are not all off-screen.
        float offsetX = startX + (startX < -tickSpacing ? width + tickSpacing / 2 : tickSpacing / 2);
        for (int i = 0; i < 20; i++)
        {
            // A tick more than half a spacing past the right edge moves back one period, so the 20
            // ticks cycle instead of scrolling away.
            if (offsetX > width + tickSpacing / 2)
                offsetX = offsetX - width - tickSpacing;

            rect.set(offsetX - barHalfWidth, 0, offsetX + barHalfWidth, barHeight);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, linePaint);
            offsetX += tickSpacing;
        }

        rect.set(width / 2F - barHalfWidth, 0, width / 2F + barHalfWidth, barHeight);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, centerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastTouchX = event.getX();
                break;

            case MotionEvent.ACTION_UP:
                snapToNearest();
                break;

            case MotionEvent.ACTION_MOVE:
                // Cancelling also runs onAnimationEnd under the Animator contract, so the listener
                // hears onRotateOver when a new drag interrupts a snap.
                if (animator != null && animator.isRunning())
                    animator.cancel();

                offset += event.getX() - lastTouchX;
                lastTouchX = event.getX();
                notifyRotate();
                break;
        }
        return true;
    }

    private void snapToNearest()
    {
        float offset = this.offset / tickSpacing;
        // Rounds half away from zero in tick units: 2.3 gives 2 and -2.6 gives -3.
        int newPoint = (int) ((offset > 0 ? offset + 0.5F : offset - 0.5F));

        animator = ObjectAnimator.ofFloat(this, "offset", this.offset, newPoint * tickSpacing);
        // 400 ms per tick of travel: snapping from 230 to 200 with spacing 100 takes 120 ms.
        animator.setDuration((int) Math.abs((newPoint * tickSpacing - this.offset) * 400 / tickSpacing));
        animator.addListener(new AnimatorEndListener()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (listener != null)
                    listener.onRotateOver();
            }
        });
        animator.setInterpolator(new DecelerateInterpolator(2));
        animator.start();
    }

    public void stepForward()
    {
        // 18 ticks of 5 degrees make a 90 degree step.
        offset += tickSpacing * 18;

        if (listener != null)
            listener.onResetRotate(offset / tickSpacing * 5);
        invalidate();
    }

    public void setListener(RotateListener listener)
    {
        this.listener = listener;
    }

    /**
     * The "offset" property name in snapToNearest resolves to this setter, so the animator updates
     * the listener and redraws on every frame.
     */
    public void setOffset(float offset)
    {
        this.offset = offset;
        if (listener != null) listener.onRotate(offset / tickSpacing * 5);
        invalidate();
    }

    public void resetOffset()
    {
        this.offset = 0;
        if (listener != null)
            listener.onResetRotate(this.offset / tickSpacing * 5);
        invalidate();
    }

    public void notifyRotate()
    {
        if (listener != null)
            listener.onRotate(offset / tickSpacing * 5);
        invalidate();
    }

    public interface RotateListener
    {
        void onRotate(float angle);

        void onResetRotate(float angle);

        void onRotateOver();
    }
}
