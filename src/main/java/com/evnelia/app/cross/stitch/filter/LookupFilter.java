package com.evnelia.app.cross.stitch.filter;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.c.a_2;

/**
 * GPUImage filter whose fragment shader reads extra lookup textures besides the picture:
 * bitmaps[i] is meant for the uniform inputImageTexture(i + 2). Subclasses fill bitmaps.
 */
public class LookupFilter extends a_2 {
    protected Bitmap[] bitmaps;

    public LookupFilter(String fragmentShader, int textureCount) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
        bitmaps = new Bitmap[textureCount];
    }
}
