/*
 * Holds one colour of a stitch pattern: its colour and grey variant, index, remaining count, state
 * flags, a boolean grid in map, and optional bitmaps drawn for it. The bitmaps are declared in the
 * class body, so the data-class equals, hashCode and copy ignore them, and a copy starts with
 * none. The release methods recycle groups of bitmaps and then null the fields, so a recycled
 * bitmap is not drawn again and a repeated call does nothing.
 */
package com.evnelia.app.cross.stitch.bean

import android.graphics.Bitmap
import com.evnelia.app.cross.stitch.navigation.PatternRenderer2

data class StitchPiece(
    val color: Int,
    val grayColor: Int,
    val index: Int,
    val clear: Boolean,
    var remainNum: Int,
    var isProtect: Boolean,
    var isSelected: Boolean,
    var isSmartVisible: Boolean,
    val visible: Boolean,
    val map: Array<BooleanArray>,
) {
    /**
     * Placeholder piece: clear and visible are true, the other flags are false and every number is
     * zero.
     */
    constructor(map: Array<BooleanArray>) : this(0, 0, 0, true, 0, false, false, false, true, map)
    /**
     * grayColor is derived from color through PatternRenderer2.toGrayColor, and clear is fixed to
     * false.
     */
    constructor(
        color: Int,
        index: Int,
        map: Array<BooleanArray>,
        remainNum: Int = 0,
        isProtect: Boolean = false,
        isSelected: Boolean = false,
        isSmartVisible: Boolean = true,
        visible: Boolean = true
    ) : this(
        color,
        PatternRenderer2.toGrayColor(color),
        index, false, remainNum, isProtect, isSelected, isSmartVisible, visible, map
    )

    fun incrementRemainNum() {
        remainNum = remainNum + 1
    }

    fun decrementRemainNum() {
        // No bound is checked, so repeated calls can take remainNum below zero.
        remainNum = remainNum - 1
    }

    fun releaseSourceAndMarks() {
        sourceBitmap?.recycle(); sourceBitmap = null
        markBitmap?.recycle(); markBitmap = null
        hintBitmap?.recycle(); hintBitmap = null
        doneBitmap?.recycle(); doneBitmap = null
    }

    fun releaseGrayAndSelected() {
        grayBitmap?.recycle(); grayBitmap = null
        selectedBitmap?.recycle(); selectedBitmap = null
    }

    /**
     * Also covers gray and selected, so after releaseGrayAndSelected those two fields are already
     * null and are skipped.
     */
    fun releaseOverlays() {
        fadeBitmap?.recycle(); fadeBitmap = null
        lightBitmap?.recycle(); lightBitmap = null
        grayBitmap?.recycle(); grayBitmap = null
        selectedBitmap?.recycle(); selectedBitmap = null
    }

    var sourceBitmap: Bitmap? = null
    var markBitmap: Bitmap? = null
    var hintBitmap: Bitmap? = null
    var doneBitmap: Bitmap? = null

    var fadeBitmap: Bitmap? = null
    var lightBitmap: Bitmap? = null

    var grayBitmap: Bitmap? = null
    var selectedBitmap: Bitmap? = null
    var protectBitmap: Bitmap? = null
}
