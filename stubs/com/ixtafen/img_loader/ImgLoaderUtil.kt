// Publisher helper (img_loader library): the memory cache behind ImageLoader (an eighth of the heap)
// and the bitmap helpers the views use.
package com.ixtafen.img_loader

import android.graphics.Bitmap
import android.util.LruCache

object ImgLoaderUtil {
    @JvmField
    val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    @JvmStatic
    fun clearCache() = cache.evictAll()
}

/** Hands the bitmap to BitmapRecycler, to be recycled when its group is released. */
fun Bitmap.recycleWith(group: String = BitmapRecycler.DEFAULT_GROUP) = BitmapRecycler.register(this, group)
