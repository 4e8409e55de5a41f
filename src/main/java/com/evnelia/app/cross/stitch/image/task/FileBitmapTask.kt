/*
 * Image-loader task that decodes a local file through FileHelper.decodeBitmap, caches the bitmap
 * under its path and posts it to the ImageView, shown center-cropped and made visible.
 */
package com.evnelia.app.cross.stitch.image.task

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.evnelia.app.cross.stitch.util.FileHelper
import com.ixtafen.img_loader.ImageLoader
import com.ixtafen.img_loader.task.ImageLoadTask
import com.ixtafen.img_loader.thread.Priority

class FileBitmapTask(private val path: String, imgView: ImageView) :
    ImageLoadTask<ImageView>(imgView) {

    init {
        // The path is stored on the view under the loader's tag key; it is the same value getKey
        // returns and the cache key used below.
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
        val b = FileHelper.decodeBitmap(path)
        if (b != null) {
            ImageLoader.cacheBitmap(path, b)
            postBitmap(b)
        }
    }

    override fun isNetworkTask(): Boolean = false
}
