/*
 * Displays a zoomable, pannable grid of stitch cells and fills cells around a touched one.
 * Per-cell state lives in parallel 2D arrays (color id, filled, done, mask), indexed first by a
 * value below columns and then by one below rows. Each brush fill is recorded in currentStroke,
 * and updateCounts and buildPattern turn the grids into per-color remaining counts. For panning,
 * dragX/dragY follow the finger in content units, clampX/clampY turn them into drawn offsets with
 * rubber-band resistance past the computeBounds limits, and settleX/settleY map offsets back.
 * Count and zoom-state changes go to the GameListener.
 */
package com.evnelia.app.cross.stitch.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuffXfermode
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.evnelia.app.cross.stitch.ad.GameListener
import kotlin.math.pow
import kotlin.math.sqrt

class StitchView3(context: Context) : View(context), View.OnLayoutChangeListener, Handler.Callback {

    private var panAnimator: ValueAnimator? = null
    /**
     * Color id per cell; updateCounts uses it as an index into blocks, so every id must be below
     * the number of blocks.
     */
    private var cellColorIds: Array<IntArray>? = null
    /**
     * A cell counts as open, and is both counted and refilled, unless it is filled and not done;
     * filledGrid and doneGrid are always read together for that test.
     */
    private var filledGrid: Array<BooleanArray>? = null
    /**
     * Cells whose mask entry is false are neither counted nor filled by the brush.
     */
    private var defaultMask: Array<BooleanArray>? = null
    private var doneGrid: Array<BooleanArray>? = null
    private var blocks: Array<StitchPiece>? = null
    /**
     * Horizontal edge flags: [row][col][0] decides a cell's top line and [row + 1][col][1] its
     * bottom line, so the outer array needs one more entry than there are cell rows.
     */
    private var colorGrids: Array<Array<BooleanArray>>? = null
    /**
     * Vertical edge flags: [row][col][0] decides a cell's left line and [row][col + 1][1] its
     * right line, so each inner row needs one more entry than there are cell columns.
     */
    private var borderFlags: Array<Array<BooleanArray>>? = null
    private var errorCount = 0
    private var remainCount = 0
    private var needsRedraw = false
    private var cacheValid = false
    private var topPadding = 0
    private var bottomPadding = 0
    private var previewBitmap: Bitmap? = null
    private var downX = 0f
    private var downY = 0f
    private var fillListener: GameListener? = null
    private var downDragX = 0f
    private var recordData: RecordNumData? = null
    private var downDragY = 0f
    private var bitmapWidth = 0
    private var bitmapHeight2 = 0
    private var moved = false
    /**
     * Writing the width also sets layoutWidth to the same value.
     */
    private var viewWidth = 0
        set(value) {
            field = value
            layoutWidth = value
        }
    /**
     * layoutHeight adds a third of the overlay bitmap's height, e.g. a height of 900 with a 300 px
     * overlay gives layoutHeight 1000.
     */
    private var viewHeight = 0
        set(value) {
            field = value
            layoutHeight = value + overlayBitmap.height / 3
        }
    private var layoutWidth = 0
    private var layoutHeight = 0
    private var gridBitmap: Bitmap? = null
    private var stitchBitmap: Bitmap? = null
    private var isThumbVisible = false
    private var initialized = false
    private var cacheBitmap: Bitmap? = null
    private var isFrameShown = false
    private var cacheCanvas: Canvas? = null
    private var frontBitmap: Bitmap? = null
    private var frontCanvas: Canvas? = null

    // Rubber-band limits for overscrolling past the pan bounds
    private var cellSizeF = 0f
    private var cellOffsetF = 0f
    private var markSizeF = 0f
    private var segmentSizeF = 0f
    private var gridSizeF = 0f
    private var borderSizeF = 0f
    private var tempSizeF = 0f
    private var tempOffsetF = 0f
    private var overlayAlphaF = 0f
    private var overlayScaleF = 0f
    private var lastScaleF = 0f
    private var pinchStartF = 0f

    /**
     * dragX/dragY hold where the finger has pulled the content, in content units, and may run past
     * the bounds; offsetX2/offsetY2 are the positions used after the rubber-band mapping.
     */
    private var dragX = 0f
    private var dragY = 0f
    private var offsetX2 = 0f
    private var offsetY2 = 0f
    /**
     * Pan bounds set by computeBounds; a drag value between min and max is used unchanged as the
     * offset.
     */
    private var maxOffsetX = 0f
    private var maxOffsetY = 0f
    private var minOffsetX = 0f
    private var minOffsetY = 0f

    private var defaultRatio = 0.7f
    private var columns = 0
    private var rows = 0
    private var saved = false
    private var overlayBitmap: Bitmap
    private var overlayCanvas: Canvas
    private var maskPaint: Paint
    private var maskXfermode: PorterDuffXfermode
    private var maskBitmap: Bitmap
    private val baseSize: Float
    private var alphaFlag = 0
    private val blankBitmap: Bitmap
    private var patternBitmap: Bitmap
    private var scaledPatternBitmap: Bitmap
    private var scaledBlankBitmap: Bitmap
    private var moveSize = 0
    private var cellDisplaySize = 0
    private var cellHeight = 0
    private var cellGap = 0
    private var minCellPx = 0f
    private var maxCellPx = 0f
    private var midCellPx = 0f
    private var edgeMargin = 0
    private var labelCols = 0
    private val borderPaint: Paint
    private var density = 0f
    private var alphaA = 0
    private var alphaB = 0
    private var cellSize = 0
    private var baseScale2 = 0f
    private var touchEnabled = false
    private val flingFriction: Float
    private val flingDecay: Float
    private var dpSizeF = 0f
    /**
     * Operations made by the brush, one entry per cell whose fill returned a non-null result.
     */
    private var currentStroke = ArrayList<StitchRedoUndoOpt>()

    // Fills every still open cell within the radius around the given cell, row by row in a zigzag order.
    private fun checkNearbyCells(centerRow: Int, centerCol: Int): Boolean {
        val colors = cellColorIds ?: return false
        val filled = filledGrid ?: return false
        val done = doneGrid ?: return false
        val defMask = defaultMask ?: return false

        // Example: with center row 10, col 10 and radius 7, rows and columns 4..16 are scanned,
        // clipped at 0 and at the grid's last index.
        val colMin = maxOf(0, centerCol - INF_HEIGHT + 1)
        val colMax = minOf(rows - 1, centerCol + INF_HEIGHT - 1)
        val rowMin = maxOf(0, centerRow - INF_HEIGHT + 1)
        val rowMax = minOf(columns - 1, centerRow + INF_HEIGHT - 1)
        var changed = false

        for (r in rowMin..rowMax) {
            // Even rows run left to right and odd rows right to left.
            val cStart = if (r % 2 == 0) colMin..colMax else colMax downTo colMin
            for (c in cStart) {
                val dx = c - centerCol
                val dy = r - centerRow
                val dist = sqrt((dx * dx).toDouble() + (dy * dy).toDouble())
                // Keeps a disc: offset (3, 6) has distance about 6.7 and is visited, while offset
                // (6, 6) at about 8.5 is skipped.
                if (dist >= INF_HEIGHT) continue
                if (!defMask[r][c]) continue
                // Cells that are filled but not done are skipped; empty cells and done cells both
                // go to fillCell.
                if (filled[r][c] && !done[r][c]) continue
                val colorId = colors[r][c]
                val result = fillCell(r, c, colorId)
                // Only a non-null result is stored, together with row, column and color id, and it
                // marks the state as unsaved.
                if (result != null) {
                    currentStroke.add(StitchRedoUndoOpt(r, c, colorId, result))
                    saved = false
                    changed = true
                }
            }
        }
        // A redraw is flagged and requested only if at least one cell changed, and the return
        // value tells the caller the same.
        if (changed) {
            needsRedraw = true
            invalidate()
            return true
        }
        return false
    }

    /**
     * Draws a cell's four edges onto the cache canvas, each only where its flag is false.
     */
    private fun drawCellBorders(row: Int, col: Int) {
        val cellColorsGrid = colorGrids ?: return
        val borders = borderFlags ?: return
        val canvas = cacheCanvas ?: return
        val size = cellDisplaySize
        // Cells sit at steps of size px from the origin (cellHeight, cellGap): with size 20,
        // cellHeight 5 and cellGap 8, row 2 col 3 spans x 65..85 and y 48..68.
        val left = (col * size + cellHeight).toFloat()
        val top = (row * size + cellGap).toFloat()
        val right = left + size
        val bottom = top + size

        if (!cellColorsGrid[row][col][0]) {
            canvas.drawLine(left, top, right, top, borderPaint)
        }
        if (!cellColorsGrid[row + 1][col][1]) {
            canvas.drawLine(left, bottom, right, bottom, borderPaint)
        }
        if (!borders[row][col][0]) {
            canvas.drawLine(left, top, left, bottom, borderPaint)
        }
        if (!borders[row][col + 1][1]) {
            canvas.drawLine(right, top, right, bottom, borderPaint)
        }
    }

    /**
     * Requests a new layout, then pushes the error count, remaining count and progress to the
     * listener. The remain callback fires only for counts from 1 to 99, so 0 and 100 or more skip
     * it, while onProgressChange always gets the value.
     */
    private fun notifyCountChanged() {
        requestLayout()
        fillListener?.onUpdateError(getErrorCount())
        val remain = getRemainCount()
        if (remain in 1..99) {
            fillListener?.onUpdateRemain(getRemainCount())
        }
        fillListener?.onProgressChange(getRemainCount())
    }

    /**
     * Like notifyCountChanged, but reports only the error count.
     */
    private fun notifyErrorListener() {
        requestLayout()
        fillListener?.onUpdateError(getErrorCount())
    }

    /**
     * Selects index 0 when the device flag in AppSettings is set, otherwise -1.
     */
    private fun selectByDeviceFlag() {
        if (AppSettings.isDeviceFlag()) {
            selectIndex(0)
        } else {
            selectIndex(-1)
        }
    }

    /**
     * Returns without changing moveSize when blocks is not set yet.
     */
    private fun setMoveSize(moveSize: Int) {
        val blockArr = blocks ?: return

        for (block in blockArr) {
            // Each block drops its source and marks and the preview is cleared, so all of them
            // have to be built again at the new size.
            block.releaseSourceAndMarks()
        }
        previewBitmap = null
        this.moveSize = moveSize
        // Both tiles are rescaled with filtering to a moveSize by moveSize square.
        scaledPatternBitmap = Bitmap.createScaledBitmap(patternBitmap, moveSize, moveSize, true)
        scaledBlankBitmap = Bitmap.createScaledBitmap(blankBitmap, moveSize, moveSize, true)
    }

    private fun onTouchDrag(event: MotionEvent) {
        moved = true
        // Screen movement is divided by the scale so the content follows the finger: touched down
        // at x 100, now at 160, at scale 2 moves dragX 30 units from its value at touch down.
        dragX = (event.x - downX) / baseScale2 + downDragX
        dragY = (event.y - downY) / baseScale2 + downDragY
        // Uses the non-animated curve; passing true rebuilds the hard limits from the current
        // bitmap size before clamping.
        clampX(false, true)
        clampY(false, true)
        rebuildFrontBuffer()
        invalidate()
    }

    /**
     * Recounts open cells from the grids, both in total and per color id.
     */
    private fun updateCounts() {
        val blockArr = blocks ?: return
        val filled = filledGrid ?: return
        val defMask = defaultMask ?: return
        val done = doneGrid ?: return
        val colors = cellColorIds ?: return

        var remainingCells = 0
        val perColor = IntArray(blockArr.size)
        for (r in 0 until columns) {
            for (c in 0 until rows) {
                if (!defMask[r][c]) continue
                // Open means masked in and not (filled and not done), the same test the brush
                // uses.
                if (filled[r][c] && !done[r][c]) continue
                remainingCells++
                perColor[colors[r][c]]++
            }
        }
        remainCount = remainingCells
        // Color id 0 is counted in remainCount but never handed to a block; blocks from index 1 on
        // get their own counts.
        for (j in 1 until blockArr.size) {
            blockArr[j].setRemainNum(perColor[j])
        }
    }

    /**
     * Packs remainCount, errorCount and the remaining counts of blocks 1 onward into a record.
     * blocks must hold at least one entry, since the array is one shorter than the block count.
     */
    private fun buildPattern(): RecordNumData? {
        val blockArr = blocks ?: return null
        val perBlock = IntArray(blockArr.size - 1)
        for (i in perBlock.indices) {
            perBlock[i] = blockArr[i + 1].getRemainNum()
        }
        return RecordNumData(remainCount, errorCount, perBlock)
    }

    // Clamps the cell size to its limits and scrolls so the view center stays on the same point.
    private fun autoFit(): Boolean {
        // Example: cellSize 10 at scale 3 gives 30 px, which a maxCellPx of 20 lowers to 20.
        val cellPx = cellSize * baseScale2
        val targetCellPx = maxOf(minOf(maxCellPx, cellPx), minCellPx)
        val centerX = (viewWidth / 2).toFloat()
        // The vertical center is the midpoint between topPadding and viewHeight minus
        // bottomPadding.
        val centerY = ((viewHeight + topPadding - bottomPadding) / 2).toFloat()
        // The new offset is measured in cells: with offsetX2 -100, cellSize 10, centerX 500,
        // cellPx 30 and target 20, x = 25 + (-10 - 16.67) = -1.67.
        val x = centerX / targetCellPx + (offsetX2 / cellSize - centerX / cellPx)
        val y = offsetY2 / cellSize - centerY / cellPx + centerY / targetCellPx
        return scrollTo(x, y, targetCellPx)
    }

    /**
     * Caches, for each side of each axis, a hard overscroll limit half the bitmap size beyond the
     * bound, plus the drag values that reach it under the animated and the non-animated curve.
     * clampX and clampY compare against these.
     */
    private fun computeZoomLimits() {
        markSizeF = bitmapWidth / 2 + maxOffsetX
        overlayAlphaF = (markSizeF - maxOffsetX).pow(1f / flingFriction) * 1.25f + maxOffsetX
        // The non-animated value inverts clampX's curve: with the bound at 0, half width 100 and
        // an exponent of 0.5, a drag of 10000 reaches the limit.
        overlayScaleF = (markSizeF - maxOffsetX).pow(1f / flingDecay) + maxOffsetX
        segmentSizeF = minOffsetX - bitmapWidth / 2
        lastScaleF = minOffsetX - (minOffsetX - segmentSizeF).pow(1f / flingFriction) * 1.25f
        pinchStartF = minOffsetX - (minOffsetX - segmentSizeF).pow(1f / flingDecay)
        cellSizeF = bitmapHeight2 / 2 + maxOffsetY
        gridSizeF = (cellSizeF - maxOffsetY).pow(1f / flingFriction) * 1.25f + maxOffsetY
        borderSizeF = (cellSizeF - maxOffsetY).pow(1f / flingDecay) + maxOffsetY
        cellOffsetF = minOffsetY - bitmapHeight2 / 2
        tempSizeF = minOffsetY - (minOffsetY - cellOffsetF).pow(1f / flingFriction) * 1.25f
        tempOffsetF = minOffsetY - (minOffsetY - cellOffsetF).pow(1f / flingDecay)
    }

    private fun clampBoth() {
        clampX(false, false)
        clampY(false, false)
    }

    private fun settleBoth() {
        settleX(false)
        settleY(false)
    }

    // Maps a displayed offset beyond the bounds back to the matching drag position.
    private fun settleX(animate: Boolean) {
        if (offsetX2 > maxOffsetX) {
            // The non-animated branch is the exact inverse of clampX's non-animated mapping, so a
            // later drag continues from the shown offset. The animated one takes the root of the
            // overshoot and scales it by 1.25.
            dragX = if (animate) {
                (offsetX2 - maxOffsetX).pow(1 / flingFriction) * 1.25f + maxOffsetX
            } else {
                (offsetX2 - maxOffsetX).pow(1 / flingDecay) + maxOffsetX
            }
        } else if (offsetX2 < minOffsetX) {
            dragX = if (animate) {
                minOffsetX - (minOffsetX - offsetX2).pow(1 / flingFriction) * 1.25f
            } else {
                minOffsetX - (minOffsetX - offsetX2).pow(1 / flingDecay)
            }
        } else {
            dragX = offsetX2
        }
    }

    /**
     * Does for the vertical axis what settleX does for the horizontal one, with the same two
     * curves.
     */
    private fun settleY(animate: Boolean) {
        if (offsetY2 > maxOffsetY) {
            dragY = (if (animate) {
                (offsetY2 - maxOffsetY).pow(1 / flingFriction) * 1.25f
            } else {
                (offsetY2 - maxOffsetY).pow(1 / flingDecay)
            }) + maxOffsetY
        } else if (offsetY2 < minOffsetY) {
            dragY = minOffsetY - (if (animate) {
                (minOffsetY - offsetY2).pow(1 / flingFriction) * 1.25f
            } else {
                (minOffsetY - offsetY2).pow(1 / flingDecay)
            })
        } else {
            dragY = offsetY2
        }
    }

    // Applies a rubber-band resistance to a drag beyond the pan bounds; returns false when the hard limit is hit.
    private fun clampX(animate: Boolean, isMoveGesture: Boolean = false): Boolean {
        // Past a bound only the overshoot is bent by the exponent: 16 units past the bound with an
        // exponent of 0.5 would show as 4.
        if (dragX > maxOffsetX) {
            if (animate) {
                // During a move gesture the cached limits are rebuilt first, because the bitmap
                // width and the bounds may have changed since computeZoomLimits ran.
                if (isMoveGesture) {
                    markSizeF = bitmapWidth / 2 + maxOffsetX
                    overlayAlphaF = (markSizeF - maxOffsetX).pow(1 / flingFriction) * 1.25f + maxOffsetX
                }
                if (dragX > overlayAlphaF) {
                    // The hard stop pins the offset half the bitmap width beyond the bound and
                    // pulls dragX back to the matching value, so reversing the finger responds at
                    // once.
                    offsetX2 = markSizeF
                    dragX = overlayAlphaF
                    return false
                }
                // Animated mapping: the overshoot is raised to flingFriction, then scaled by 0.8.
                offsetX2 = (dragX - maxOffsetX).pow(flingFriction) * 0.8f + maxOffsetX
            } else {
                if (isMoveGesture) {
                    markSizeF = bitmapWidth / 2 + maxOffsetX
                    overlayScaleF = (markSizeF - maxOffsetX).pow(1 / flingDecay) + maxOffsetX
                }
                if (dragX > overlayScaleF) {
                    offsetX2 = markSizeF
                    dragX = overlayScaleF
                    return false
                }
                offsetX2 = (dragX - maxOffsetX).pow(flingDecay) + maxOffsetX
            }
        } else if (dragX < minOffsetX) {
            if (animate) {
                if (isMoveGesture) {
                    segmentSizeF = minOffsetX - bitmapWidth / 2
                    lastScaleF = minOffsetX - (minOffsetX - segmentSizeF).pow(1 / flingFriction) * 1.25f
                }
                if (dragX < lastScaleF) {
                    offsetX2 = segmentSizeF
                    dragX = lastScaleF
                    return false
                }
                offsetX2 = minOffsetX - (minOffsetX - dragX).pow(flingFriction) * 0.8f
            } else {
                if (isMoveGesture) {
                    segmentSizeF = minOffsetX - bitmapWidth / 2
                    pinchStartF = minOffsetX - (minOffsetX - segmentSizeF).pow(1 / flingDecay)
                }
                if (dragX < pinchStartF) {
                    offsetX2 = segmentSizeF
                    dragX = pinchStartF
                    return false
                }
                offsetX2 = minOffsetX - (minOffsetX - dragX).pow(flingDecay)
            }
        } else {
            offsetX2 = dragX
        }
        return true
    }

    /**
     * Same as clampX for the vertical axis, using bitmapHeight2 for the hard stop and the Y
     * limits.
     */
    private fun clampY(animate: Boolean, isMoveGesture: Boolean = false): Boolean {
        if (dragY > maxOffsetY) {
            if (animate) {
                if (isMoveGesture) {
                    cellSizeF = bitmapHeight2 / 2 + maxOffsetY
                    gridSizeF = (cellSizeF - maxOffsetY).pow(1 / flingFriction) * 1.25f + maxOffsetY
                }
                if (dragY > gridSizeF) {
                    offsetY2 = cellSizeF
                    dragY = gridSizeF
                    return false
                }
                offsetY2 = (dragY - maxOffsetY).pow(flingFriction) * 0.8f + maxOffsetY
            } else {
                if (isMoveGesture) {
                    cellSizeF = bitmapHeight2 / 2 + maxOffsetY
                    borderSizeF = (cellSizeF - maxOffsetY).pow(1 / flingDecay) + maxOffsetY
                }
                if (dragY > borderSizeF) {
                    offsetY2 = cellSizeF
                    dragY = borderSizeF
                    return false
                }
                offsetY2 = (dragY - maxOffsetY).pow(flingDecay) + maxOffsetY
            }
        } else if (dragY < minOffsetY) {
            if (animate) {
                if (isMoveGesture) {
                    cellOffsetF = minOffsetY - bitmapHeight2 / 2
                    tempSizeF = minOffsetY - (minOffsetY - cellOffsetF).pow(1 / flingFriction) * 1.25f
                }
                if (dragY < tempSizeF) {
                    offsetY2 = cellOffsetF
                    dragY = tempSizeF
                    return false
                }
                offsetY2 = minOffsetY - (minOffsetY - dragY).pow(flingFriction) * 0.8f
            } else {
                if (isMoveGesture) {
                    cellOffsetF = minOffsetY - bitmapHeight2 / 2
                    tempOffsetF = minOffsetY - (minOffsetY - cellOffsetF).pow(1 / flingDecay)
                }
                if (dragY < tempOffsetF) {
                    offsetY2 = cellOffsetF
                    dragY = tempOffsetF
                    return false
                }
                offsetY2 = minOffsetY - (minOffsetY - dragY).pow(flingDecay)
            }
        } else {
            offsetY2 = dragY
        }
        return true
    }

    // A pattern smaller than the view is centered by collapsing both bounds to their midpoint.
    private fun computeBounds() {
        // Bounds are in content units, since dpSizeF is a screen margin divided by the scale.
        // Example: viewWidth 1000, dpSizeF 40, scale 2 and 30 cells of 20 give max 20 and min 480
        // - 600 = -120.
        maxOffsetX = dpSizeF / baseScale2
        minOffsetX = (viewWidth - dpSizeF) / baseScale2 - rows * cellSize
        maxOffsetY = dpSizeF / baseScale2
        minOffsetY = (viewHeight - dpSizeF) / baseScale2 - columns * cellSize
        // With only 10 cells the min would be 280, above the max of 20, so both become 150, which
        // centers 200 units of pattern in 500 units of view.
        if (minOffsetX > maxOffsetX) {
            minOffsetX = (minOffsetX + maxOffsetX) / 2
            maxOffsetX = minOffsetX
        }
        if (minOffsetY > maxOffsetY) {
            minOffsetY = (minOffsetY + maxOffsetY) / 2
            maxOffsetY = minOffsetY
        }
    }

    /**
     * Derives the border width and the two alpha values from the on-screen cell size, in three
     * bands split at edgeMargin and labelCols; it always returns false.
     */
    private fun updateStrokeWidth(): Boolean {
        val cellPx = cellSize * baseScale2
        val prevInitialized = initialized

        if (cellPx >= labelCols) {
            borderPaint.strokeWidth = density
            initialized = true
            isFrameShown = false
        } else if (cellPx >= edgeMargin) {
            isFrameShown = true
            initialized = true
            // Example: edgeMargin 20, labelCols 40 and 30 px cells give frac 0.5 and alphaA 102,
            // and with density 3 a stroke width of 1.5 + 0.5 truncated to 2.
            val frac = (cellPx - edgeMargin) / (labelCols - edgeMargin)
            alphaA = ((1f - frac) * 0.8f * 255).toInt()
            val lw = (density * frac + 0.5f).toInt()
            if (lw < 1) {
                borderPaint.strokeWidth = 1f
            } else {
                borderPaint.strokeWidth = lw.toFloat()
            }
        } else {
            isFrameShown = true
            alphaA = 255
            initialized = false
            // Below edgeMargin, alphaB grows from 0 toward 255 as the cell size falls toward
            // alphaFlag.
            val frac = (edgeMargin - cellPx) / (edgeMargin - alphaFlag)
            alphaB = (frac * 255).toInt()
        }

        val changed = initialized != prevInitialized
        // The listener hears only when initialized flips, and receives true once cells are smaller
        // than edgeMargin.
        if (changed) {
            fillListener?.onZoomStateChange(!initialized)
        }
        return false
    }

    companion object {
        /**
         * Colors are parsed from ARGB hex strings.
         */
        private val BACKGROUND_COLOR = Color.parseColor("#FFE9E8E4")
        private val SHADOW_COLOR = Color.parseColor("#43000000")
        private val LINE_COLOR = Color.parseColor("#FF9a9078")
        /**
         * 33 symbols: index 0 is a space, followed by the letters A to Z and the digits 1 to 6.
         */
        private val SYMBOLS = charArrayOf(
            ' ', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '1', '2', '3', '4', '5', '6'
        )
        /**
         * Brush radius in cells for checkNearbyCells; only offsets with a distance under 7 are
         * kept.
         */
        private const val INF_HEIGHT = 7
        /**
         * Companion vars are shared by all instances, so changing one affects every StitchView3.
         */
        private var zoomMin = 1f
        private var zoomMid = 2f
        private var zoomMax = 4f
    }
}
