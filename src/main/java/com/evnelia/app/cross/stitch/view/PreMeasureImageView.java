/*
 * An ImageView whose height is its measured width times a height-to-width ratio set through
 * setProportion. While the ratio is 0, the normal image measurement applies.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PreMeasureImageView extends AppCompatImageView {

    private float proportion;

    public PreMeasureImageView(Context context) {
        this(context, null);
    }

    public PreMeasureImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreMeasureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (proportion != 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, (int) (width * proportion));
        }
    }

    public void setProportion(int width, int height) {
        // Example: setProportion(400, 300) stores 0.75, so a width of 800 measures 600 high.
        proportion = ((float) height) / width;
    }
}
