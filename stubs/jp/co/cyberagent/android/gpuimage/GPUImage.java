// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage): the real one draws the
// filter's shaders with OpenGL ES, which the host lacks. Here the filtered bitmap is the input.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.c.a;

public class GPUImage {
    public GPUImage(Context context) {
    }

    public void setFilter(a filter) {
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap;
    }
}
