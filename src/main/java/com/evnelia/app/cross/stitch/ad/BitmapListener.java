/*
 * Callback contract delivering a bitmap pair and individual region updates.
 */
package com.evnelia.app.cross.stitch.ad;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onBitmapsReady(Bitmap b1, Bitmap b2);
    void onRegionUpdate(int col, int row, int x, int y, int num);
}
