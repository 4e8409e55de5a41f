/*
 * Draws a slanted line across a text view, over the text. The line runs from the left edge,
 * padding below the top, to the right edge, padding above the bottom.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.creative.cross.stitch.relaxing.game.cn.R;

public class SpecialOfferTextView extends AppCompatTextView {

    private Paint mPaint;

    private int padding;

    public SpecialOfferTextView(Context context) {
        this(context, null);
    }

    public SpecialOfferTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpecialOfferTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();

    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(0xFF91003D);
        mPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.dimen_2dp));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        // Vertical inset of both line ends; on a view shorter than twice this the line slopes
        // upward instead.
        padding = getResources().getDimensionPixelSize(R.dimen.dimen_12dp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw runs first so the line is painted over the text.
        super.onDraw(canvas);

        // 绘制删除线
        canvas.drawLine(0, padding, canvas.getWidth(), canvas.getHeight() - padding, mPaint);
    }
}
