/*
 * A FrameLayout that sizes its height from its bitmap background's aspect ratio and pads its
 * content by fractions of that size. The four ratios come from styleable attributes when the view
 * is constructed and are applied in each onMeasure. Width or a non-bitmap background leaves the
 * normal measurement in place.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.creative.cross.stitch.relaxing.game.cn.R;

public class Patch9View extends FrameLayout {

    private float leftRatio;
    private float topRatio;
    private float rightRatio;
    private float bottomRatio;

    public Patch9View(Context context) {
        this(context, null);
    }

    public Patch9View(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Patch9View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Values are read by their index in the Patch9View styleable array. A missing attribute
        // gives 0, which means no padding on that side.
        TypedArray tar = context.obtainStyledAttributes(attrs, R.styleable.Patch9View, defStyleAttr, 0);
        if (tar != null) {
            leftRatio = tar.getFloat(1, 0f);
            topRatio = tar.getFloat(3, 0f);
            rightRatio = tar.getFloat(2, 0f);
            bottomRatio = tar.getFloat(0, 0f);
            tar.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable backgroundDrawable = this.getBackground();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Skipped when the width spec is 0 or the background is not a BitmapDrawable; the size
        // from super.onMeasure then stands.
        if (width != 0 && backgroundDrawable != null && backgroundDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();

            // Keeps the bitmap's aspect ratio. A 200x100 bitmap at width 600 gives height 300, and
            // a leftRatio of 0.1 then gives 60 pixels of left padding.
            int height = bitmap.getHeight() * width / bitmap.getWidth();
            setPadding((int) (width * leftRatio), (int) (height * topRatio), (int) (width * rightRatio), (int) (height * bottomRatio));
            setMeasuredDimension(width, height);
        }
    }
}
