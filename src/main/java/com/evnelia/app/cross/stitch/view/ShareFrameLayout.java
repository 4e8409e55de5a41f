/*
 * Rounds the corners of the child with id img by drawing four small white corner pieces over it
 * right after that child is drawn. Each piece is a cornerSize square filled white with a circle of
 * radius cornerSize cleared from it, centred on the piece's inner corner. Only the white outside a
 * quarter arc remains, and that covers the image's corner.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.creative.cross.stitch.relaxing.game.cn.R;

public class ShareFrameLayout extends FrameLayout {

    private Bitmap cornerTopLeft;
    private Bitmap cornerTopRight;
    private Bitmap cornerBottomLeft;
    private Bitmap cornerBottomRight;
    private int cornerSize;

    public ShareFrameLayout(Context context) {
        this(context, null);
    }

    public ShareFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCorners();
    }

    private void initCorners() {
        // dimen_2dp sets both the piece size and the arc radius.
        cornerSize = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // CLEAR erases the circle to transparent instead of painting it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        cornerTopLeft = Bitmap.createBitmap(cornerSize, cornerSize, Bitmap.Config.ARGB_8888);
        cornerTopRight = Bitmap.createBitmap(cornerSize, cornerSize, Bitmap.Config.ARGB_8888);
        cornerBottomLeft = Bitmap.createBitmap(cornerSize, cornerSize, Bitmap.Config.ARGB_8888);
        cornerBottomRight = Bitmap.createBitmap(cornerSize, cornerSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cornerTopLeft);
        canvas.drawColor(Color.WHITE);
        // Centred on the bottom-right of the top-left piece; each of the other pieces centres on
        // its corner that faces into the frame.
        canvas.drawCircle(cornerSize, cornerSize, cornerSize, paint);

        canvas = new Canvas(cornerTopRight);
        canvas.drawColor(Color.WHITE);
        canvas.drawCircle(0, cornerSize, cornerSize, paint);

        canvas = new Canvas(cornerBottomLeft);
        canvas.drawColor(Color.WHITE);
        canvas.drawCircle(cornerSize, 0, cornerSize, paint);

        canvas = new Canvas(cornerBottomRight);
        canvas.drawColor(Color.WHITE);
        canvas.drawCircle(0, 0, cornerSize, paint);
    }


    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // Corners go only over the img child and are drawn after it, so they stay on top of its
        // content.
        if (child.getId() == R.id.img) {
            canvas.drawBitmap(cornerTopLeft, (float) cornerSize, (float) cornerSize, null);
            // Pieces sit one cornerSize in from each edge: with cornerSize 4 and width 200 the
            // right pieces start at x 192 and end at 196.
            canvas.drawBitmap(cornerTopRight, (float) getWidth() - cornerSize * 2, (float) cornerSize, null);
            canvas.drawBitmap(cornerBottomLeft, (float) cornerSize, (float) getHeight() - cornerSize * 2, null);
            canvas.drawBitmap(cornerBottomRight, (float) getWidth() - cornerSize * 2, (float) getHeight() - cornerSize * 2, null);
        }
        return result;
    }
}
