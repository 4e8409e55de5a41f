/*
 * Sizes a frame to the aspect ratio of its image and rounds the corners with four white pieces
 * drawn over all children. onMeasure fits the bitmap of the img child into the available space,
 * less a cornerSize border on each side, then gives every child that size. dispatchDraw draws the
 * pieces last.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.creative.cross.stitch.relaxing.game.cn.R;

/**
 * Uses the same white corner pieces as ShareFrameLayout, but draws them in dispatchDraw, after the
 * children have been drawn.
 */
public class ShareFrameLayoutLand extends FrameLayout {

    private Bitmap cornerTopLeft;
    private Bitmap cornerTopRight;
    private Bitmap cornerBottomLeft;
    private Bitmap cornerBottomRight;
    private int cornerSize;

    public ShareFrameLayoutLand(Context context) {
        this(context, null);
    }

    public ShareFrameLayoutLand(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareFrameLayoutLand(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCorners();
    }

    private void initCorners() {
        // cornerSize also sets the border reserved on each side of the image in onMeasure.
        cornerSize = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        cornerTopLeft = Bitmap.createBitmap(cornerSize, cornerSize, Bitmap.Config.ARGB_8888);
        cornerTopRight = Bitmap.createBitmap(cornerSize, cornerSize, Bitmap.Config.ARGB_8888);
        cornerBottomLeft = Bitmap.createBitmap(cornerSize, cornerSize, Bitmap.Config.ARGB_8888);
        cornerBottomRight = Bitmap.createBitmap(cornerSize, cornerSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cornerTopLeft);
        canvas.drawColor(Color.WHITE);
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
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.drawBitmap(cornerTopLeft, (float) cornerSize, (float) cornerSize, null);
        // Right and bottom pieces start two cornerSize in from the far edge, matching the
        // one-cornerSize inset on the left and top.
        canvas.drawBitmap(cornerTopRight, (float) getWidth() - cornerSize * 2, (float) cornerSize, null);
        canvas.drawBitmap(cornerBottomLeft, (float) cornerSize, (float) getHeight() - cornerSize * 2, null);
        canvas.drawBitmap(cornerBottomRight, (float) getWidth() - cornerSize * 2, (float) getHeight() - cornerSize * 2, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ImageView img = findViewById(R.id.img);
        // Without an img child or drawable, or for a drawable that is not a BitmapDrawable, the
        // size from super.onMeasure stands.
        if (img == null || img.getDrawable() == null) {
            return;
        }

        if (img.getDrawable() instanceof BitmapDrawable) {
            int widthMax = MeasureSpec.getSize(widthMeasureSpec) - cornerSize * 2;
            int heightMax = MeasureSpec.getSize(heightMeasureSpec) - cornerSize * 2;
            BitmapDrawable d = (BitmapDrawable) img.getDrawable();
            int w, h;
            // Cross-multiplied ratio test, true when the image is relatively taller than the
            // space, so height limits. Example: a 1000 by 600 space with cornerSize 4 leaves 992
            // by 592; a 400 by 300 image gives 297600 > 236800, so h = 600 and w = 400 * 592 / 300
            // + 8 = 797.
            if (d.getIntrinsicHeight() * widthMax > d.getIntrinsicWidth() * heightMax) {
                // h 最大
                w = d.getIntrinsicWidth() * heightMax / d.getIntrinsicHeight() + cornerSize * 2;
                h = heightMax + cornerSize * 2;
            } else {
                // Width-limited case: the image spans widthMax and its height follows the ratio,
                // rounded down by integer division.
                h = d.getIntrinsicHeight() * widthMax / d.getIntrinsicWidth() + cornerSize * 2;
                w = widthMax + cornerSize * 2;
            }
            setMeasuredDimension(w, h);
            // Every child, not only img, is given the frame size by writing its layout params.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).getLayoutParams().width = w;
                getChildAt(i).getLayoutParams().height = h;
            }
        }
    }
}
