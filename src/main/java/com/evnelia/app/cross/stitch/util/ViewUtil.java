/*
 * Small view helpers: a screen-coordinate hit test for touch events and a tablet check from the
 * configured screen size class.
 */
package com.evnelia.app.cross.stitch.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;

public class ViewUtil {

    //判断一个点是否在View上
    public static boolean isTouchInside(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        // Raw coordinates are screen-based like getLocationOnScreen; edges count as inside, e.g.
        // left 100 and width 50 accept rawX 150.
        if (event.getRawX() < left || event.getRawX() > left + view.getWidth() || event.getRawY() < top || event.getRawY() > top + view.getHeight()) {
            return false;
        }
        return true;
    }

    //通过屏幕尺寸判断是否是平板
    public static boolean isTablet(Context context) {
        // LARGE and XLARGE both pass.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
