package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Pack cover in the item_category rows. Its size comes from the layout, so the placeholder and
 * the cropped cover fill the same box.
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
}
