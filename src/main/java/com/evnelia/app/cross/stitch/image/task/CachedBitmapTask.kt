/*
 * Image-loader task that shows a bitmap for a path in an ImageView, taking it from
 * ImageLoader.loadBitmap; unlike the sibling tasks it decodes nothing itself and never calls
 * cacheBitmap.
 */
package com.evnelia.app.cross.stitch.image.task

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.ixtafen.img_loader.ImageLoader
import com.ixtafen.img_loader.task.ImageLoadTask
import com.ixtafen.img_loader.thread.Priority

class CachedBitmapTask(private val path: String, imgView: ImageView) :
    ImageLoadTask<ImageView>(imgView) {

    init {
        imgView.setTag(ImageLoader.getTagKey(), path)
    }

    override fun getKey(): String = path

    /**
     * RUN_NOW, while the other tasks here use LOCAL_IMG_TASK.
     */
    override fun getPriority(): Priority = Priority.RUN_NOW

    override fun showBitmap(bitmap: Bitmap) {
        getView().run {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.VISIBLE
            setImageBitmap(bitmap)
        }
    }

    override fun onStartLoad() {
        val b = ImageLoader.loadBitmap(path)
        // A null result leaves the view untouched.
        if (b != null) postBitmap(b)
    }

    override fun isNetworkTask(): Boolean = false
}
