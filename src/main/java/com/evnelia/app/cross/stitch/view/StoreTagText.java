/*
 * Text view drawn on a filled four-sided tag. The tag's left edge slants from the top-left corner
 * down to a point on the bottom edge, three fifths of the height in from the left. Its color comes
 * from the StoreTagText styleable or from setTagBgColor.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.creative.cross.stitch.relaxing.game.cn.R;

public class StoreTagText extends AppCompatTextView {

    private int color = 0xFFA847E7;

    private Paint mPaint;

    private Path path;

    public StoreTagText(Context context) {
        this(context, null);
    }

    public StoreTagText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoreTagText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A value from XML or the default style replaces the built-in color; when the attribute is
        // absent the built-in color stays.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StoreTagText, defStyleAttr, 0);
        if (a != null) {
            final int count = a.getIndexCount();
            int index;
            for (int i = 0; i < count; ++i) {
                index = a.getIndex(i);
                switch (index) {
                    // first attribute of the StoreTagText styleable: tag background color
                    case 0: {
                        color = a.getColor(index, color);
                        break;
                    }
                }
            }
            a.recycle();
        }

        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(canvas.getWidth(), 0);
        path.lineTo(canvas.getWidth(), canvas.getHeight());
        // Integer math: a 50 px tall view puts the bottom-left vertex at x 30.
        path.lineTo(canvas.getHeight() * 3 / 5, canvas.getHeight());
        path.close();

        canvas.drawPath(path, mPaint);

        // Shape first, then super.onDraw, so the text sits on top of the tag.
        super.onDraw(canvas);
    }

    public void setTagBgColor(int color) {
        this.color = color;
        // The paint must change along with the field, since onDraw reads only the paint.
        mPaint.setColor(color);
        invalidate();
    }
}
