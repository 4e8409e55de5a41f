/*
 * Image-loader task that copies a named asset into the app files directory, stores the copy's path
 * on a record, then loads that copy and posts it to the ImageView. A WorkRecord gets the path as
 * srcBitmap, saved through PictureRepository; otherwise a PackRecord gets it as cover, saved
 * through GroupRepository.
 */
package com.evnelia.app.cross.stitch.image.task

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.evnelia.app.cross.stitch.dao2.GroupRepository
import com.evnelia.app.cross.stitch.dao2.PictureRepository
import com.evnelia.app.cross.stitch.model.PackRecord
import com.evnelia.app.cross.stitch.model.WorkRecord
import com.evnelia.app.cross.stitch.util.FileHelper
import com.ixtafen.img_loader.ImageLoader
import com.ixtafen.img_loader.task.ImageLoadTask
import com.ixtafen.img_loader.thread.Priority

class SourceBitmapTask(
    private val assetName: String,
    private val project: WorkRecord?,
    private val stitchTemplate: PackRecord?,
    private val path: String,
    imgView: ImageView
) : ImageLoadTask<ImageView>(imgView) {

    override fun getKey(): String = path

    override fun getPriority(): Priority = Priority.LOCAL_IMG_TASK

    override fun showBitmap(bitmap: Bitmap) {
        getView().run {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.VISIBLE
            setImageBitmap(bitmap)
        }
    }

    init {
        imgView.setTag(ImageLoader.getTagKey(), path)
    }

    override fun onStartLoad() {

        val picturePath = FileHelper.copyAssetToFilesDir(getView().context, assetName, "source_bitmap")

        // The project wins when both are given; with neither, the copy is made but no record is
        // updated.
        if (project != null) {
            project.srcBitmap = picturePath
            PictureRepository().update(project)
        } else if (stitchTemplate != null) {
            stitchTemplate.cover = (picturePath)
            GroupRepository().update(stitchTemplate)
        }

        // The bitmap is loaded from the copied file, not from path, which only serves as key and
        // view tag.
        val localBitmap = ImageLoader.loadBitmap(picturePath)
        if (localBitmap != null) postBitmap(localBitmap)
    }

    override fun isNetworkTask(): Boolean = false

}
