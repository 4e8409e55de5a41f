/*
 * An app bar that tracks whether it is fully expanded. While collapsed, it takes every touch
 * itself and reopens with animation on a quick tap. The offset listener added in both constructors
 * keeps the flag current, and both touch methods read it first.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.material.appbar.AppBarLayout;

public class AlbumHeaderViewLayout extends AppBarLayout {

    private boolean isExpand = true;
    /**
     * Timestamps of the last two down or up events, oldest first; after an up, index 0 holds the
     * preceding down time.
     */
    private long[] mHits = new long[2];

    private class AlbumOffsetListener implements OnOffsetChangedListener {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Offsets between zero and the full scroll range leave the flag unchanged, so it flips
            // only at the two ends.
            if (verticalOffset == 0) {
                isExpand = true;
            } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                isExpand = false;
            }
        }
    }

    public boolean isExpand() {
        return isExpand;
    }

    public AlbumHeaderViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnOffsetChangedListener(new AlbumOffsetListener());
    }

    public AlbumHeaderViewLayout(Context context) {
        super(context);
        addOnOffsetChangedListener(new AlbumOffsetListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isExpand) {
            return super.onInterceptTouchEvent(ev);
        }
        // While collapsed, the layout claims the whole gesture, so children never receive it.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isExpand) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
            mHits[mHits.length - 1] = SystemClock.uptimeMillis();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
            mHits[mHits.length - 1] = SystemClock.uptimeMillis();
            // The tap counts only if the down came within 200 ms: a down at 1000 and an up at 1150
            // leave {1000, 1150}, and 1000 >= 1150 - 200 expands.
            if (mHits[0] >= (SystemClock.uptimeMillis() - 200)) {
                setExpanded(true, true);
            }
        }
        return false;
    }
}
