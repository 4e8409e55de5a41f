package com.evnelia.app.cross.stitch.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Handler
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.bean.PieceChange
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.ixtafen.img_loader.ImgLoaderUtil
import java.util.ArrayDeque
import java.util.Stack
import kotlin.math.roundToInt

class StitchView : View, View.OnLayoutChangeListener, Handler.Callback {

    companion object {
        private var minScale = 1.0f
        private var scaleStep = 2.0f
        private var maxScale = 4.0f
        private val BACKGROUND_COLOR = Color.parseColor("#FFE9E8E4")
        private val SHADOW_COLOR = Color.parseColor("#43000000")
        private val BORDER_COLOR = Color.parseColor("#FF9a9078")
        val letterLabels = arrayOf(" ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "1", "2", "3", "4", "5", "6")
        val numberLabels = arrayOf(" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
            "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32")
        var currentLabels: Array<String> = letterLabels
    }

    private var gridBitmap: Bitmap? = null
    private var offsetX = 0f
    private var gridCanvas: Canvas? = null
    private var offsetY = 0f
    private var imageKey: String? = null
    private var stitchImageKey: String? = null
    private var colorGrid: Array<IntArray>? = null
    private var stitchedCells: Array<BooleanArray>? = null
    private var zoomAnimator: ValueAnimator? = null
    private var visibleCells: Array<BooleanArray>? = null
    private var wrongCells: Array<BooleanArray>? = null
    private var legendpeice: Array<StitchPiece>? = null
    private var flingAnimator: ValueAnimator? = null
    private var stitchBitmap: Bitmap? = null
    private var errorCount = 0
    private var stitchCanvas: Canvas? = null
    private var stitchCount = 0
    private var remainCount = 0
    private var overlayCanvas: Canvas? = null
    private var progress = 0
    private var previewBitmap: Bitmap? = null
    private var previewCanvas: Canvas? = null
    private var previewMode = false
    private var errorBitmap: Bitmap? = null
    private var errorCanvas: Canvas? = null
    private var fastDraw = false
    private var topInset = 0
    private var bottomInset = 0
    private var thumbnailBitmap: Bitmap? = null
    private var moveCount = 0
    private var eraseMode = false
    private var maskBitmap: Bitmap? = null
    private var listener: GameListener? = null
    private var downX = 0f
    private var pendingDetail = false
    private var downY = 0f
    private var autoFill = false
    private var viewWidth = 0
    private var viewHeight = 0
    private var touchSlop = 0
    private var backgroundBitmap: Bitmap? = null
    private var patternBitmap: Bitmap? = null
    private var focusX = 0f
    private var patternCanvas: Canvas? = null
    private var focusY = 0f
    private var gridAlpha = 0.7f
    private var strokeWidth = 2.0f
    private var selectedIndex = 0
    private var rowCount = 0
    private var columnCount = 0
    private var saved = false
    private var shadowBitmap: Bitmap? = null
    private val density: Float
    private var textSize = 0f
    private var drawMatrix: Matrix? = null
    private var cellSize = 0
    private var defaultStitchBitmap: Bitmap? = null
    private var stitchStyleBitmap: Bitmap? = null
    private var currentStitchBitmap: Bitmap? = null
    private var hintBitmap: Bitmap? = null
    private var firstRow = 0
    private var firstColumn = 0
    private var lastRow = 0
    private var detailThreshold = 0
    private var level = 0
    private var levelScale = 0f
    private var bufferDirty = false
    private var undoStack: ArrayDeque<ArrayList<StitchRedoUndoOpt>>
    private var redoStack: Stack<ArrayList<StitchRedoUndoOpt>>
    private val smartList: ArrayList<Int>
    private val previousSmartList: ArrayList<Int>

    /**
     * Animates the view so that the point ([targetX], [targetY]) ends at ([toFocusX], [toFocusY])
     * with the scale [targetScale].
     */
    private fun animateZoom(
        targetX: Float,
        targetY: Float,
        targetScale: Float,
        fromFocusX: Float = viewWidth / 2.0f,
        fromFocusY: Float = (viewHeight + topInset - bottomInset) / 2.0f,
        toFocusX: Float = viewWidth / 2.0f,
        toFocusY: Float = (viewHeight + topInset - bottomInset) / 2.0f,
        duration: Long? = null,
        redrawWhenFast: Boolean = false,
        onProgress: ((Float) -> Unit)? = null
    ) {
        val startLevel = level
        // The visible scale is split into an integer level and a fractional levelScale. For
        // example, level 2 with levelScale 1.5 shows content at scale 3.
        val currentScale = levelScale * startLevel
        // This is the content coordinate that must sit at the view's left edge at the end. For
        // example, targetX 100, toFocusX 540 and targetScale 3 give 100 - 180 = -80.
        val originX = targetX - toFocusX / targetScale
        val originY = targetY - toFocusY / targetScale
        val focusDeltaX = toFocusX - fromFocusX
        val focusDeltaY = toFocusY - fromFocusY
        // This inverts the offset formula used in the update listener. The current origin is
        // offsetX / level - focus / scale, so deltaX is the distance the origin still has to
        // travel.
        val deltaX = originX - (offsetX / startLevel - fromFocusX / currentScale)
        val deltaY = originY - (offsetY / startLevel - fromFocusY / currentScale)
        // The level is the target scale divided by scaleStep and rounded half up. With scaleStep
        // 2, a target scale of 5 gives 2.5, which becomes level 3, and a target scale of 3 gives
        // level 2.
        val targetLevel = (targetScale / scaleStep).roundToInt()
        val scaleDelta = targetScale - currentScale
        val sameScale = scaleDelta == 0.0f
        // The animator runs from 1 to 0, so the animated value is the fraction still remaining.
        // The progress callback receives 1 minus that value.
        zoomAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
        zoomAnimator?.addUpdateListener { animator ->
            val value = animator.animatedValue as Float
            onProgress?.invoke(1.0f - value)
            val scale = targetScale - scaleDelta * value
            val currentLevel = level
            val newLevelScale = scale / currentLevel
            levelScale = newLevelScale
            // The offset is rebuilt every frame from the interpolated origin and focus. It uses
            // the level as it stands now, because the level may have switched during an earlier
            // frame.
            offsetX = (originX - deltaX * value) * currentLevel + (toFocusX - focusDeltaX * value) / newLevelScale
            offsetY = (originY - deltaY * value) * currentLevel + (toFocusY - value * focusDeltaY) / newLevelScale
            val modeMismatch = isDetailMode() != (scale > detailThreshold)
            val current = levelScale
            val min = minScale
            if (current < min || current > maxScale || modeMismatch) {
                // Try to switch to the target level while keeping the same visible scale.
                val oldLevel = level.toFloat()
                // This keeps level * levelScale constant, so the picture does not jump. For
                // example, levelScale 4.5 at level 1 with target level 3 becomes 1.5, and the
                // product is still 4.5.
                val rescaled = current * oldLevel / targetLevel
                // If the rescaled value is outside the strict bounds, the level stays as it is and
                // only the buffer is marked dirty.
                if (rescaled > min && rescaled < maxScale) {
                    level = targetLevel
                    levelScale = rescaled
                    // The offset contains origin * level, so it is rescaled by the same level
                    // ratio.
                    offsetX = offsetX * targetLevel / oldLevel
                    offsetY = offsetY * targetLevel / oldLevel
                    onLevelChanged(targetLevel)
                    clampOffset()
                    if (sameScale && fastDraw) {
                        drawFast()
                    } else {
                        redrawBuffer(true)
                        fastDraw = false
                    }
                    invalidate()
                    // The buffer was already redrawn for the new level, so the normal redraw below
                    // is skipped.
                    return@addUpdateListener
                }
                bufferDirty = true
            }
            // Offsets are clamped only while the scale changes. A move at the same scale is left
            // unclamped.
            if (!sameScale) {
                clampOffset()
            }
            if (sameScale && fastDraw) {
                drawFast()
                if (redrawWhenFast) {
                    redrawBuffer()
                }
            } else {
                redrawBuffer()
                fastDraw = false
            }
            invalidate()
        }
        zoomAnimator?.addListener(object : AnimatorEndListener() {
            // Android calls onAnimationEnd after onAnimationCancel as well. The flag lets a
            // cancelled zoom still refresh the visible range and bounds while skipping the
            // completion work.
            private var canceled = false

            override fun onAnimationCancel(animation: Animator) {
                canceled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                updateVisibleRange()
                updateScrollBounds()
                updateVisibleCells()
                if (canceled) {
                    return
                }
                if (isDetailMode() && pendingDetail) {
                    pendingDetail = false
                    detailModeChanged = true
                }
                // This is true when the level differs from the scale divided by scaleStep and
                // truncated. For example, scale 5 with level 3 compares 5/2 with 5/3. Below
                // scaleStep the divisor is 0, the quotient is infinite, and the rebuild always
                // runs.
                if (levelScale * level / (levelScale * level / scaleStep).toInt() != levelScale) {
                    updateVisibleRange()
                    updateVisibleCells()
                    rebuildBuffer(true)
                    redrawBuffer()
                }
                notifyScaleChanged()
                invalidate()
                notifySmartVisibleChange()
            }
        })
        val moveDistance = (deltaX * deltaX + deltaY * deltaY) * targetLevel * currentScale
        val focusDistance = focusDeltaX * focusDeltaX + focusDeltaY * focusDeltaY
        val ratio = targetScale / currentScale
        val inverseRatio = currentScale / targetScale
        // r² + 1/r² is never below 2 and equals 2 only when the scale stays the same. A doubling
        // gives 4.25, so the zoom term grows by 2.25 times its weight.
        val ratioSum = ratio * ratio + inverseRatio * inverseRatio
        zoomAnimator?.interpolator = DecelerateInterpolator()
        // An explicit duration wins. Otherwise the time grows with the move, the focus shift and
        // the zoom ratio, raised to the 0.4 power so it grows slower than the distance. The power
        // is truncated to a whole number before the multiplication by 4.
        zoomAnimator?.duration = duration
            ?: (Math.pow((moveDistance + focusDistance / 400 + (ratioSum - 2) * 90000).toDouble(), 0.4).toLong() * 4L)
        zoomAnimator?.start()
    }

    /** Resets the stitched progress unless the pattern is complete. Returns whether it is complete. */
    fun resetUnfinishedProgress(): Boolean {
        if (checkComplete(notify = false)) {
            return true
        }
        // Nothing is reported when no stitches are counted, but the result is still false.
        if (stitchCount != 0) {
            val pieces = legendpeice
            if (pieces != null) {
                // Index 0 is skipped, matching markColor, which never marks index 0. The listener
                // is told only about pieces whose count actually changed.
                for (index in 1 until pieces.size) {
                    if (pieces[index].finishedCount != 0) {
                        pieces[index].finishedCount = 0
                        listener?.onColorFinishStateChange(index)
                    }
                }
            }
            listener?.onUpdateRemain(0)
            listener?.onProgressChange(0)
            stitchCount = 0
            progress = 0
        }
        return false
    }

    /** Removes the images from the loader cache and recycles every backing bitmap. */
    fun releaseBitmaps() {
        val stitchKey = stitchImageKey
        if (stitchKey != null) {
            ImgLoaderUtil.cache.remove(stitchKey)
        }
        val key = imageKey
        if (key != null) {
            ImgLoaderUtil.cache.remove(key)
        }
        ImgLoaderUtil.clearCache()
        val bitmap = previewBitmap
        if (bitmap != null) {
            // Each field is cleared before its bitmap is recycled, so no drawing path can reach a
            // recycled bitmap through the field. The isRecycled check keeps recycle from running
            // twice.
            previewBitmap = null
            previewCanvas = null
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        val bitmap1 = stitchBitmap
        if (bitmap1 != null) {
            stitchBitmap = null
            stitchCanvas = null
            if (!bitmap1.isRecycled) {
                bitmap1.recycle()
            }
        }
        val bitmap2 = stitchBitmap
        if (bitmap2 != null) {
            stitchBitmap = null
            stitchCanvas = null
            if (!bitmap2.isRecycled) {
                bitmap2.recycle()
            }
        }
        val bitmap3 = errorBitmap
        if (bitmap3 != null) {
            errorBitmap = null
            errorCanvas = null
            if (!bitmap3.isRecycled) {
                bitmap3.recycle()
            }
        }
        val pattern = patternBitmap
        if (pattern != null) {
            patternBitmap = null
            patternCanvas = null
            if (!pattern.isRecycled) {
                pattern.recycle()
            }
        }
        val bitmap4 = gridBitmap
        if (bitmap4 != null) {
            gridBitmap = null
            gridCanvas = null
            if (!bitmap4.isRecycled) {
                bitmap4.recycle()
            }
        }
    }

    /** Marks the colour at [index] and returns it, or returns 0 when it cannot be marked. */
    fun markColor(index: Int): Int {
        val pieces = legendpeice ?: return 0
        if (index >= pieces.size) {
            return 0
        }
        // Index 0 and colours that are already marked both return 0, the same value used for
        // failure.
        return if (!pieces[index].isMarked && index > 0) {
            pieces[index].isMarked = true
            index
        } else {
            0
        }
    }

    /** Removes every wrong stitch and returns how many were removed. */
    fun clearWrongStitches(): Int {
        val stitched = stitchedCells ?: return 0
        val wrong = wrongCells ?: return 0
        // The snapshot is taken before any cell changes so that dispatchProgress can report the
        // difference.
        val snapshot = snapshotProgress()
        var count = 0
        for (row in 0 until rowCount) {
            for (column in 0 until columnCount) {
                // Stitching colour 0 removes the stitch. A cell is counted only when stitchCell
                // reports a change.
                if (stitched[row][column] && wrong[row][column] && stitchCell(row, column, 0) != null) {
                    count++
                }
            }
        }
        if (count != 0) {
            saved = false
        }
        if (snapshot != null) {
            dispatchProgress(snapshot)
        }
        invalidate()
        return count
    }

    /**
     * Selects the colour at [index], or switches to erase mode for -1. Returns the previously
     * selected index.
     */
    fun selectColor(index: Int): Int {
        var result = index
        val pieces = legendpeice ?: return result
        val erase = eraseMode
        // Reselecting the current colour, or asking for erase while already erasing, changes
        // nothing and returns the argument.
        if (!erase && selectedIndex == result || result < 0 && erase) {
            return result
        }
        if (result == -1) {
            result = selectedIndex
            pieces[result].isSelected = false
            selectedIndex = 0
            eraseMode = true
        } else {
            var previous = selectedIndex
            // An out-of-range index leaves the selection unchanged and returns the argument.
            if (previous >= pieces.size || result >= pieces.size) {
                return result
            }
            if (erase) {
                // When leaving erase mode the caller receives -1 as the previous selection.
                previous = -1
            }
            for (i in pieces.indices) {
                val piece = pieces[i]
                if (piece.isSelected != (i == result)) {
                    piece.isSelected = i == result
                }
            }
            eraseMode = false
            selectedIndex = result
            result = previous
        }
        fastDraw = false
        drawFast()
        invalidate()
        bufferDirty = true
        redrawBuffer()
        return result
    }

    fun isSelectedColorInProgress(): Boolean {
        val index = selectedIndex
        var result = false
        if (index != 0 && !previewMode) {
            // With no legend loaded, a non-zero selection counts as in progress.
            val piece = legendpeice?.get(index) ?: return true
            if (!piece.isMarked && piece.finishedCount != 0) {
                result = true
            }
        }
        return result
    }

    /** Compares the old and the new smart list and reports the inserted and removed ranges. */
    fun notifySmartVisibleChange() {
        val changes = ArrayList<PieceChange>(8)
        // The old list must be copied before updateSmartList replaces smartList.
        previousSmartList.clear()
        previousSmartList.addAll(smartList)
        val oldList = previousSmartList
        updateSmartList()
        val newList = smartList
        var oldPos = 0
        var newPos = 0
        var position = 0
        // This merges two ascending lists. Position indexes the new list: insertions advance it,
        // removals do not. For example, old [1,3,5] and new [1,2,5] give an insertion of 1 at
        // position 1, then a removal of 1 at position 2.
        while (oldPos < oldList.size && newPos < newList.size) {
            var added = true
            var count = 0
            var nextPosition = position
            if (oldList[oldPos] >= newList[newPos]) {
                if (oldList[oldPos] <= newList[newPos]) {
                    oldPos++
                    newPos++
                    position++
                    continue
                }
                while (newPos < newList.size && oldList[oldPos] > newList[newPos]) {
                    count++
                    nextPosition++
                    newPos++
                }
            } else {
                while (oldPos < oldList.size && oldList[oldPos] < newList[newPos]) {
                    count++
                    oldPos++
                }
                added = false
            }
            changes.add(PieceChange(added, position, count))
            position = nextPosition
        }
        // Only one list can have leftovers once the merge loop ends.
        if (newPos < newList.size) {
            changes.add(PieceChange(true, position, newList.size - newPos))
        } else if (oldPos < oldList.size) {
            changes.add(PieceChange(false, position, oldList.size - oldPos))
        }
        listener?.onSmartVisibleChange(changes)
    }

    /** Resets the stitch style and recounts every piece from the stitched cells. */
    fun rebuildStitchState() {
        bufferDirty = true
        fastDraw = false
        // The style reset and redraw happen even when no pattern data is loaded.
        stitchStyleBitmap = defaultStitchBitmap
        currentStitchBitmap = stitchStyleBitmap
        saved = false
        drawFast()
        invalidate()
        val pieces = legendpeice ?: return
        val colors = colorGrid ?: return
        val stitched = stitchedCells ?: return
        for (piece in pieces) {
            // Counts are cleared first so the recount below starts from zero.
            piece.resetCount()
        }
        for (row in 0 until rowCount) {
            for (column in 0 until columnCount) {
                if (stitched[row][column]) {
                    recountCell(row, column, colors, pieces)
                }
            }
        }
    }

    /** Counts the visible wrong stitches and reports a changed count. */
    fun updateErrorCount() {
        val stitched = stitchedCells ?: return
        val visible = visibleCells ?: return
        val wrong = wrongCells ?: return
        var count = 0
        for (row in 0 until rowCount) {
            for (column in 0 until columnCount) {
                // Wrong stitches outside the visible cells are not counted.
                if (visible[row][column] && stitched[row][column] && wrong[row][column]) {
                    count++
                }
            }
        }
        // The listener hears only about changes.
        if (errorCount != count) {
            errorCount = count
            listener?.onUpdateError(count)
        }
    }

    /**
     * Re-applies the latest undone step. Returns whether more steps can be redone, or null when
     * there was nothing to redo.
     */
    fun redo(): Boolean? {
        if (redoStack.isEmpty()) {
            return null
        }
        val list = redoStack.pop()
        // The step moves to the undo stack even when it is empty.
        undoStack.add(list)
        if (list.isNotEmpty()) {
            val snapshot = snapshotProgress()
            for (opt in list) {
                if (stitchCell(opt.row, opt.column, opt.color) != null) {
                    // The saved flag is cleared only when some cell actually changed.
                    saved = false
                }
            }
            invalidate()
            dispatchProgress(snapshot)
            notifySmartVisibleChange()
        }
        return !redoStack.isEmpty()
    }
}
