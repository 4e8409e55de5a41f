// Publisher helper (img_loader library): keeps bitmaps in named groups and recycles a whole group at
// once, or one bitmap when it is replaced.
package com.ixtafen.img_loader

import android.graphics.Bitmap

object BitmapRecycler {
    const val DEFAULT_GROUP = "default"
    private val groups = HashMap<String, MutableSet<Bitmap>>()

    @JvmStatic
    @Synchronized
    fun register(bitmap: Bitmap?, group: String) {
        if (bitmap != null) groups.getOrPut(group) { HashSet() }.add(bitmap)
    }

    @JvmStatic
    @Synchronized
    fun replace(newBitmap: Bitmap?, oldBitmap: Bitmap?, group: String) {
        if (oldBitmap != null && oldBitmap !== newBitmap) {
            groups[group]?.remove(oldBitmap)
            oldBitmap.recycle()
        }
        register(newBitmap, group)
    }

    @JvmStatic
    @Synchronized
    fun releaseGroup(group: String) {
        groups.remove(group)?.forEach { it.recycle() }
    }
}
