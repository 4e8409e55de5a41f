/*
 * Draws nothing. It measures itself to the full offered width and to the status bar height that
 * DisplayUtils reports, so it holds exactly that much space in a layout.
 */
package com.evnelia.app.cross.stitch.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.evnelia.app.cross.stitch.util.DisplayUtils;

public class StatusBarBg extends View {

    public StatusBarBg(Context context) {
        this(context, null);
    }

    public StatusBarBg(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusBarBg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On KitKat and earlier, it measures one pixel high and sets itself GONE, so it takes no
        // space there.
        if(Build.VERSION.SDK_INT<= Build.VERSION_CODES.KITKAT){
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 1);
            setVisibility(GONE);
        }else{
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), DisplayUtils.getStatusBarHeight(getContext()));
        }
    }
}
