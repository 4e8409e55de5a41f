// Publisher helper (img_loader library): memory cache of decoded bitmaps by key, synchronous file
// decoding, and loading tasks run on ImageTaskExecutor whose result is shown only if the view still
// wants that key.
package com.ixtafen.img_loader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.img_loader.task.ImageLoadTask
import com.ixtafen.img_loader.thread.ImageTaskExecutor

object ImageLoader {
    @JvmField
    val instance = this

    /** The View tag key under which tasks record the key their view is waiting for. */
    @JvmStatic
    fun getTagKey(): Int = R.id.imageloader_uri

    /** Shows a cached bitmap at once when checkCache is set, else runs the task. */
    @JvmStatic
    fun load(task: ImageLoadTask<*>, checkCache: Boolean = false) {
        val cached = if (checkCache) getCachedBitmap(task.getKey()) else null
        if (cached != null) {
            task.postBitmap(cached)
        } else {
            ImageTaskExecutor.execute({ task.onStartLoad() }, task.getPriority())
        }
    }

    fun loadImage(task: ImageLoadTask<*>, checkCache: Boolean) = load(task, checkCache)

    @JvmStatic
    fun getCachedBitmap(key: String?): Bitmap? = key?.let { ImgLoaderUtil.cache.get(it) }?.takeUnless { it.isRecycled }

    @JvmStatic
    fun getBitmap(key: String?): Bitmap? = getCachedBitmap(key)

    @JvmStatic
    fun get(key: String?): Bitmap? = getCachedBitmap(key)

    @JvmStatic
    fun cacheBitmap(key: String, bitmap: Bitmap) {
        ImgLoaderUtil.cache.put(key, bitmap)
    }

    @JvmStatic
    fun putBitmap(key: String, bitmap: Bitmap) = cacheBitmap(key, bitmap)

    @JvmStatic
    fun put(key: String, bitmap: Bitmap) = cacheBitmap(key, bitmap)

    @JvmStatic
    fun remove(key: String?) {
        if (key != null) ImgLoaderUtil.cache.remove(key)
    }

    /** Drops the cached bitmap of a file that has changed, so the next load reads it again. */
    @JvmStatic
    fun invalidate(key: String?) = remove(key)

    /** Decodes an image file on the calling thread; null if it is missing or unreadable. */
    @JvmStatic
    fun loadBitmap(path: String?): Bitmap? = path?.let { BitmapFactory.decodeFile(it) }
}
