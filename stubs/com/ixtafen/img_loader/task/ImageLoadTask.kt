// Publisher helper (img_loader library): one image load for a view. onStartLoad runs on the loader
// thread and calls postBitmap; showBitmap then runs on the main thread if the view's tag
// (ImageLoader.getTagKey()) still names this task's key.
package com.ixtafen.img_loader.task

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import com.ixtafen.img_loader.ImageLoader
import com.ixtafen.img_loader.thread.Priority

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

abstract class ImageLoadTask<V : View>(private val target: V) {

    fun getView(): V = target

    abstract fun getKey(): String

    open fun getPriority(): Priority = Priority.LOCAL_IMG_TASK

    abstract fun showBitmap(bitmap: Bitmap)

    abstract fun onStartLoad()

    open fun isNetworkTask(): Boolean = false

    fun postBitmap(bitmap: Bitmap) {
        mainHandler.post {
            val tag = target.getTag(ImageLoader.getTagKey())
            if (tag == null || tag == getKey()) showBitmap(bitmap)
        }
    }
}
