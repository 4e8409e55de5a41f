// Publisher helper (ad library, custom views): loads a native ad's image from its URL.
package com.ixtafen.ad.custom

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.ixtafen.img_loader.ImageLoader
import com.ixtafen.img_loader.task.ImageLoadTask
import com.ixtafen.img_loader.thread.Priority
import java.net.URL

/**
 * Downloads the image at url into imageView (a native ad's main image).
 */
class ImageUrlTarget(private val url: String, imageView: ImageView) : ImageLoadTask<ImageView>(imageView) {

    init {
        imageView.setTag(ImageLoader.getTagKey(), url)
    }

    override fun getKey(): String = url

    override fun getPriority(): Priority = Priority.HTTP_TASK

    override fun showBitmap(bitmap: Bitmap) {
        getView().setImageBitmap(bitmap)
    }

    override fun onStartLoad() {
        // A failed download leaves the view as it is.
        val b = try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        if (b != null) postBitmap(b)
    }

    override fun isNetworkTask(): Boolean = true
}
