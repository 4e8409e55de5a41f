/*
 * Image-loader task that builds a thumbnail for a photo entity, bounded by thumbSize on both
 * sides. Before Android Q it subsamples the file at entity.url with BitmapFactory; from Q on it
 * asks the content resolver for a MediaStore thumbnail by entity.id. A result is cached under
 * entity.url, logged with its size and posted to the view.
 */
package com.evnelia.app.cross.stitch.image.task

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.ContentUris
import android.provider.MediaStore
import android.os.Build
import android.util.Size
import android.widget.ImageView
import com.evnelia.app.cross.stitch.album.SelectPhotoEntity
import com.ixtafen.img_loader.ImageLoader
import com.ixtafen.img_loader.task.ImageLoadTask
import com.ixtafen.img_loader.thread.Priority
import com.ixtafen.util.AdLogger

class PhotoThumbnailTask(
    private val entity: SelectPhotoEntity,
    private val thumbSize: Int,
    imgView: ImageView
) :  ImageLoadTask<ImageView>(imgView){

    init {
        imgView.setTag(ImageLoader.getTagKey(), entity.url)
    }

    override fun getKey(): String = entity.url

    override fun getPriority(): Priority = Priority.LOCAL_IMG_TASK

    override fun showBitmap(bitmap: Bitmap) {
        getView().run {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(bitmap)
        }
    }

    @SuppressLint("NewApi")
    override fun onStartLoad() {
        val bitmap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(entity.url, options)
            // Halve each side until the pixel count fits into thumbSize * thumbSize
            var size = 1
            // Example: a 4000x3000 file with thumbSize 200 starts at 12,000,000 against 40,000 and
            // passes 3,000,000, 750,000, 187,500 and 46,875 down to 11,718, giving inSampleSize 32
            // and about 125x93 pixels.
            var area = options.outWidth * options.outHeight
            while (area > thumbSize * thumbSize) {
                area /= 4
                size *= 2
            }
            options.inJustDecodeBounds = false
            // With size 1 the option is left at its default, so the file decodes at full size.
            options.inSampleSize = if (size > 1) size else options.inSampleSize
            BitmapFactory.decodeFile(entity.url, options)
        } else {
            val uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                entity.id.toLong()
            )
            val contentResolver = getView().context.contentResolver
            // Any failure of loadThumbnail becomes null, so nothing is cached or posted.
            try {
                contentResolver.loadThumbnail(uri, Size(thumbSize, thumbSize), null)
            }catch (e: Exception){
                null
            }
        }
        if (bitmap != null) {
            ImageLoader.cacheBitmap(entity.url, bitmap)
            AdLogger.d("CutPhotoViewTag", "onStartLoad", bitmap.height, bitmap.width)
            postBitmap(bitmap)
        }
    }

    override fun isNetworkTask(): Boolean = false
}
