/*
 * Draws a filled tag shape behind the children of a LinearLayout. The shape is a rectangle whose
 * left end is a point, in the color given to setColor.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.creative.cross.stitch.relaxing.game.cn.R;

public class StoreTagLinear extends LinearLayout {

    /**
     * 0 means no tag, so nothing is drawn until setColor gives a non-zero color, and setColor(0)
     * hides it again.
     */
    private int tagColor = 0;
    private Paint tagPaint = new Paint();
    private Path tagPath;
    private int tagPadding;

    public StoreTagLinear(Context context) {
        this(context, null);
    }

    public StoreTagLinear(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoreTagLinear(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        tagPaint.setColor(tagColor);
        tagPaint.setStyle(Paint.Style.FILL);
        tagPaint.setAntiAlias(true);
        tagPaint.setStrokeJoin(Paint.Join.ROUND);
        tagPaint.setStrokeCap(Paint.Cap.ROUND);

        tagPath = new Path();

        tagPadding = getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (tagColor != 0) {
            tagPath.reset();
            tagPath.moveTo(tagPadding, 0);
            tagPath.lineTo(canvas.getWidth(), 0);
            tagPath.lineTo(canvas.getWidth(), canvas.getHeight());
            tagPath.lineTo(tagPadding, canvas.getHeight());
            // The left point sits at half height; the straight part starts tagPadding from the
            // left edge.
            tagPath.lineTo(0, canvas.getHeight() / 2);
            tagPath.close();

            canvas.drawPath(tagPath, tagPaint);
        }

        // Children are drawn after the shape so they sit on top of it.
        super.dispatchDraw(canvas);
    }

    public void setColor(int color) {
        this.tagColor = color;
        tagPaint.setColor(color);
        invalidate();
    }

    public void setPadding(int padding) {
        // This single-argument overload only moves the tag's point and leaves the view's own
        // padding alone; it does not invalidate, so the change shows on the next draw.
        tagPadding = padding;
    }
}
