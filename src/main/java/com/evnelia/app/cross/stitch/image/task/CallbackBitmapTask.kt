/*
 * Image-loader task whose bitmap comes from a caller-supplied lambda run with ImageLoader as
 * receiver; a non-null result is cached under the path and posted to the view, shown
 * center-cropped.
 */
package com.evnelia.app.cross.stitch.image.task

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.ixtafen.img_loader.ImageLoader
import com.ixtafen.img_loader.task.ImageLoadTask
import com.ixtafen.img_loader.thread.Priority

class CallbackBitmapTask(imgView: ImageView, private val path: String, private val callback:ImageLoader.()->Bitmap?) : ImageLoadTask<ImageView>(imgView) {

    init {
        imgView.setTag(ImageLoader.getTagKey(), path)
    }

    override fun getKey(): String = path

    override fun getPriority(): Priority = Priority.LOCAL_IMG_TASK

    override fun showBitmap(bitmap: Bitmap) {
        getView().run {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.VISIBLE
            setImageBitmap(bitmap)
        }
    }

    override fun onStartLoad() {
        // A null from the callback ends the load: nothing is cached, posted or shown.
        val b = callback.invoke(ImageLoader) ?: return
        ImageLoader.cacheBitmap(path, b)
        postBitmap(b)
    }

    override fun isNetworkTask(): Boolean = false
}
