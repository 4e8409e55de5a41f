// Publisher helper (img_loader library): the memory cache behind ImageLoader (an eighth of the heap)
// and the bitmap helpers the views use.
package com.ixtafen.img_loader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache

object ImgLoaderUtil {
    @JvmField
    val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    @JvmStatic
    fun clearCache() = cache.evictAll()
}

/** Copies the old buffer's pixels into its replacement and recycles the old one. */
fun copyBitmap(newBitmap: Bitmap, oldBitmap: Bitmap?) {
    if (oldBitmap == null || oldBitmap === newBitmap || oldBitmap.isRecycled) return
    Canvas(newBitmap).drawBitmap(oldBitmap, 0f, 0f, null)
    oldBitmap.recycle()
}

/** Hands the bitmap to BitmapRecycler, to be recycled when its group is released. */
fun Bitmap.recycleWith(group: String = BitmapRecycler.DEFAULT_GROUP) = BitmapRecycler.register(this, group)
