package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Pack cover in the item_category rows: a square as wide as the row allows, so the placeholder
 * and the cropped cover fill the same box and the row is measured whole before the cover loads.
 */
public class CategoryCoverImageView extends AppCompatImageView {

    public CategoryCoverImageView(Context context) {
        this(context, null);
    }

    public CategoryCoverImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryCoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width);
    }
}
