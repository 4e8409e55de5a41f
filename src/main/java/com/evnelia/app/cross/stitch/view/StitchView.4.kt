package com.evnelia.app.cross.stitch.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.listener.OnCharNumChangeListener
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.roundToInt

class StitchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs),
    View.OnLayoutChangeListener, Handler.Callback {

    private var selectedColor: Int = 0

    private var mysteryMode = false

    private var pendingRedraw = false
    private var erasedFlag = false
    private var autoSelectEnabled = false

    /**
     * Reused for every cell redraw instead of allocating a new Rect.
     */
    private val cellRect = Rect()

    private var centerY = 0f
    private var centerYTarget = 0f
    private var autoFillOnPinch = false

    private var inTapHold = false

    private var saved = true

    private var currentRecord: RecordNumData? = null
    private var onlyClickFill = false

    private var bufferHeight: Int = 0

    private var afterZoom = false
    private var autoSelectOnScroll = false

    private var baseCellSize2 = 0
    private var animatedScale = 0f
    private var pendingStitches = ArrayList<StitchRedoUndoOpt>()
    private var fillPaint = Paint()
    private var gridPaint2 = Paint()
    private var undoStack = ArrayDeque<ArrayList<StitchRedoUndoOpt>>()

    private var animating = false
    private var cellSize2 = 0
    private var offsetX2 = 0
    private var offsetY2 = 0
    private var maxOffsetX = 0f
    private var minOffsetX = 0f
    /**
     * Both exponents are 1, so every pow with them or their inverse is linear.
     */
    private val zoomInExponent = 1f

    private val zoomOutExponent = 1f

    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * -1 means no previous cell. Cells generated from it that fall outside the grid are skipped by
     * the bounds check in handleDrag.
     */
    private var lastRow = -1
    private var lastColumn = -1

    /**
     * 手指移动到(x,y)处时，检测该位置对应的格子，用 toggleCell 进行切换标记。
     * 手指移动过快时可能间隔了好几格，此时按移动方向从上一格(lastRow,lastColumn)起将中间路过的格子一并填充。
     */
    private fun handleDrag(x: Float, y: Float) {
        // Row and column are clamped into the grid, so a touch outside the pattern maps to the
        // nearest edge cell.
        val touchedRow = ((y - offsetY) / baseCellSize2).toInt().coerceAtMost(rowCount - 1).coerceAtLeast(0)
        val touchedCol = ((x - offsetX) / baseCellSize2).toInt().coerceAtMost(columnCount - 1).coerceAtLeast(0)

        // Distances are in cells from the previous touched cell, so 0 or 1 on both axes means the
        // same or an adjacent cell, diagonals included.
        val rowDiff = abs(touchedRow - lastRow)
        val colDiff = abs(touchedCol - lastColumn)
        val rows: IntArray
        val cols: IntArray
        // 与上一格相邻时只处理当前格
        when {
            rowDiff <= 1 && colDiff <= 1 -> {
                when {
                    // Same cell as before: only the touch point is updated and nothing is toggled,
                    // so holding a finger still never toggles a cell twice.
                    rowDiff + colDiff == 0 -> {
                        lastTouchX = x
                        lastTouchY = y
                        lastRow = touchedRow
                        lastColumn = touchedCol
                        if (inTapHold) invalidate()
                        return
                    }

                    else -> {
                        rows = intArrayOf(touchedRow)
                        cols = intArrayOf(touchedCol)
                    }
                }
            }
            else -> {
                // Screen y grows downward, so 360 minus the normalized angle gives 0 for right, 90
                // for up, 180 for left and 270 for down.
                val angle = atan2((y - lastTouchY).toDouble(), (x - lastTouchX).toDouble()) * 180 / Math.PI
                val dragAngle = 360 - (if (angle < 0) angle + 360 else angle)
                when {
                    // Within 22.5° of a pure direction, the skipped cells along that axis are
                    // filled from the previous cell. Example: lastColumn 3 and touchedCol 6 give
                    // colDiff 3, so columns 4, 5 and 6 in lastRow.
                    dragAngle < 22.5 || dragAngle > 337.5 -> {
                        rows = IntArray(colDiff)
                        cols = IntArray(colDiff)
                        for (i in 0 until colDiff) {
                            rows[i] = lastRow
                            cols[i] = lastColumn + i + 1
                        }
                    }
                    dragAngle > 67.5 && dragAngle < 112.5 -> {
                        rows = IntArray(rowDiff)
                        cols = IntArray(rowDiff)
                        for (i in 0 until rowDiff) {
                            rows[i] = lastRow - i - 1
                            cols[i] = lastColumn
                        }
                    }
                    dragAngle > 157.5 && dragAngle < 202.5 -> {
                        rows = IntArray(colDiff)
                        cols = IntArray(colDiff)
                        for (i in 0 until colDiff) {
                            rows[i] = lastRow
                            cols[i] = lastColumn - i - 1
                        }
                    }
                    dragAngle > 247.5 && dragAngle < 292.5 -> {
                        rows = IntArray(rowDiff)
                        cols = IntArray(rowDiff)
                        for (i in 0 until rowDiff) {
                            rows[i] = lastRow + i + 1
                            cols[i] = lastColumn
                        }
                    }
                    else -> {
                        rows = IntArray(1)
                        cols = IntArray(1)
                        rows[0] = touchedRow
                        cols[0] = touchedCol
                    }
                }
            }
        }
        // The previous cell is updated before toggling, so the next move measures from the touched
        // cell even when the filled path stayed in lastRow or lastColumn.
        lastTouchX = x
        lastTouchY = y
        lastRow = touchedRow
        lastColumn = touchedCol
        // A horizontal sector with colDiff 0, or a vertical one with rowDiff 0, gives empty
        // arrays; this return covers that case.
        if (rows.isEmpty() || cols.isEmpty()) {
            if (inTapHold) invalidate()
            return
        }
        // The pattern record is taken before any cell of this change is toggled, and only when
        // none is held yet.
        if (currentRecord == null) currentRecord = toPattern()
        if (selectedColor == 0) {
            for (i in rows.indices) {
                // Cells generated from lastRow or lastColumn can fall outside the grid, for
                // example from the initial -1, so they are skipped here.
                if (rows[i] >= 0 && rows[i] < rowCount && cols[i] >= 0 && cols[i] < columnCount) {
                    var charIndex = toggleCell(rows[i], cols[i], selectedColor, false)
                    if (charIndex != null) {
                        // Only toggles that took effect are recorded, each with the value
                        // toggleCell returned, so they can be reversed.
                        pendingStitches.add(
                            StitchRedoUndoOpt(rows[i], cols[i], selectedColor, charIndex),
                        )
                        saved = false
                    }
                }
            }
        } else {
            for (i in rows.indices) {
               if (rows[i] >= 0 && rows[i] < rowCount && cols[i] >= 0 && cols[i] < columnCount) {
                    var charIndex = toggleCell(rows[i], cols[i], selectedColor, false)
                    if (charIndex != null) {
                        pendingStitches.add(
                            StitchRedoUndoOpt(rows[i], cols[i], selectedColor, charIndex),
                        )
                        saved = false
                    }
                }
            }
        }
        invalidate()
    }

    /**
     * 尝试以 pointer 指示的颜色切换(row,col)处格子的标记。
     * 切换失败时返回 null；移除标记时返回此处原先的颜色值，新标记时返回 0。
     */
    private fun toggleCell(row: Int, col: Int, pointer: Int, undo: Boolean = false): Int? {
        // 不需要标记的格子
        if (targetGrid?.get(row)?.get(col) != true) {
            return null
        }
        val colorData = colorGrid ?: return null
        val doneData = doneGrid ?: return null
        val correctData = filledGrid ?: return null
        val wrongData = colorIndexGrid ?: return null
        val blockData = colorBlocks ?: return null
        val gridLines = colorMask ?: return null
        val colLines = columnEdges ?: return null
        // colorMask is indexed [row + 1] and columnEdges [col + 1], so they need one extra row or
        // column. Each pair of flags describes the two sides of a shared edge.
        var outPtr = 0
        // 擦除
        val isErase = pointer == 0
        // 已经标记上
        if (doneData[row][col]) {
            if (isErase) {
                // Erasing a wrong stitch only undoes the error count, because it never touched the
                // remaining counts or the bitmaps.
                if (correctData[row][col]) {
                    outPtr = wrongData[row][col]
                    --errorCount
                } else {
                    // Erasing a correct stitch gives the cell back to its color block and restores
                    // the gray preview unless mysteryMode is on.
                    ++remainCount
                    blockData[colorData[row][col]].incrementRemainNum()
                    if (!mysteryMode) {
                        colorBitmap?.setPixel(col, row, blockData[colorData[row][col]].getGrayColor())
                    }
                    fillBitmap?.setPixel(col, row, 0)
                    var x = col * cellSize
                    var y = row * cellSize
                    cellRect.set(x, y, x + cellSize, y + cellSize)
                    tileCanvas?.drawRect(cellRect, fillPaint)
                    auxCanvas?.drawRect(cellRect, gridPaint2)

                    gridBitmap2?.setPixel(col, row, backgroundColor)

                    outPtr = colorData[row][col]
                    autoFillOnPinch = true

                }
                gridLines[row][col][1] = false
                gridLines[row + 1][col][0] = false
                colLines[row][col][1] = false
                colLines[row][col + 1][0] = false

                doneData[row][col] = false
            } else {
                // A done cell is never overwritten by a new color. Only an undo may clear a wrong
                // stitch here.
                if (undo && correctData[row][col]) {
                    outPtr = wrongData[row][col]
                    --errorCount
                    gridLines[row][col][1] = false
                    gridLines[row + 1][col][0] = false
                    colLines[row][col][1] = false
                    colLines[row][col + 1][0] = false

                    doneData[row][col] = false
                    erasedFlag = true
                } else {
                    return null
                }
            }
        } else if (isErase) {
            return null
        } else if (pointer == colorData[row][col]) {
            --remainCount
            blockData[colorData[row][col]].decrementRemainNum()

            correctData[row][col] = false
            outPtr = 0
            if (!mysteryMode) {
                colorBitmap?.setPixel(col, row, 0)
            }
            fillBitmap?.setPixel(col, row, blockData[colorData[row][col]].getColor())
            drawColorPiece(row, col, colorData, blockData)
            val cellX = col * cellSize
            val cellY = row * cellSize
            cellRect.set(cellX, cellY, cellX + cellSize, cellY + cellSize)
            val canvas = auxCanvas
            canvas?.drawRect(cellRect, fillPaint)

            gridBitmap2?.setPixel(col, row, 0)
        } else {
            // Protected blocks and cells of color 0 never take a stitch.
            if (blockData[pointer].isProtect() || colorData[row][col] == 0) return null
            if (onlyClickFill) return null

            // A wrong color is only recorded when existsError is set; otherwise the toggle is
            // refused.
            if (existsError) {
                ++errorCount
                correctData[row][col] = true
                wrongData[row][col] = pointer
                autoFillOnPinch = true

            } else {
                return null
            }
        }
        doneData[row][col] = true
        gridLines[row][col][1] = true
        gridLines[row + 1][col][0] = true
        colLines[row][col][1] = true
        colLines[row][col + 1][0] = true
        val mainCnv = mainCanvas
        if (mainCnv != null) {
            val dx = offsetX.roundToInt()
            val dy = offsetY.roundToInt()
            // Cell position on the main canvas is the rounded scroll offset plus whole cells of
            // baseCellSize2.
            drawCell(mainCnv, row, col, dx + baseCellSize2 * col, dy + baseCellSize2 * row, false)
        }
        val animCnv = animCanvas
        if (animCnv != null && pendingRedraw) {
            val dx = offsetX2
            val dy = offsetY2
            drawCell(animCnv, row, col, dx + cellSize2 * col, dy + cellSize2 * row, true)
            refreshNeighbors(row, col)
            drawCellBorders(row, col)
        }
        return outPtr
    }


    // 超出边界时按指数衰减计算 offsetY，到达回弹极限时返回 false
    private fun applyZoomStep(zoomIn: Boolean, first: Boolean = false): Boolean {
        // Rubber-band for offsetY. With both exponents 1 the curve is linear, and 1.25 and 0.8
        // cancel, so offsetY reaches bufCenter exactly at maxP. Example: centerY 100 and
        // bufferHeight 400 give bufCenter 300 and maxP 350; at target 350, offsetY is 100 + 250 *
        // 0.8 = 300.
        val target = animatedScale
        val viewCenter = centerY
        val minScale = minOffsetY
        when {
            target > viewCenter -> {
                if (zoomIn) {
                    val bufCenter: Float
                    val maxP: Float
                    // Limits are computed only when first is true and are cached in fields. Later
                    // steps reuse them, so a step with first set must come first.
                    if (first) {
                        bufCenter = viewCenter + bufferHeight / 2
                        maxP = viewCenter + (bufCenter - viewCenter).pow(1 / zoomInExponent) * 1.25f
                        dragX = maxP
                        centerYTarget = bufCenter
                    } else {
                        bufCenter = centerYTarget
                        maxP = dragX
                    }
                    // Beyond the limit, both offsetY and animatedScale are pinned, and false ends
                    // the stretch.
                    if (target > maxP) {
                        offsetY = bufCenter
                        animatedScale = maxP
                        return false
                    }
                    offsetY = viewCenter + (target - viewCenter).pow(zoomInExponent) * 0.8f
                } else {
                    val bufCenter: Float
                    val maxP: Float
                    if (first) {
                        bufCenter = viewCenter + bufferHeight / 2
                        maxP = viewCenter + (bufCenter - viewCenter).pow(1 / zoomOutExponent)
                        dragY = maxP
                        centerYTarget = bufCenter
                    } else {
                        bufCenter = centerYTarget
                        maxP = dragY
                    }
                    if (target > maxP) {
                        offsetY = bufCenter
                        animatedScale = maxP
                        return false
                    }
                    offsetY = viewCenter + (target - viewCenter).pow(zoomOutExponent)
                }
            }
            // Mirror of the upper bound, measured below minOffsetY.
            target < minScale -> {
                if (zoomIn) {
                    val bufCenter: Float
                    val maxP: Float
                    if (first) {
                        bufCenter = minScale - bufferHeight / 2
                        maxP = minScale - (minScale - bufCenter).pow(1 / zoomInExponent) * 1.25f
                        dragDistance = maxP
                        flingVelocityY = bufCenter
                    } else {
                        bufCenter = flingVelocityY
                        maxP = dragDistance
                    }
                    if (target < maxP) {
                        offsetY = bufCenter
                        animatedScale = maxP
                        return false
                    }
                    offsetY = minScale - (minScale - target).pow(zoomInExponent) * 0.8f
                } else {
                    val bufCenter: Float
                    val maxP: Float
                    if (first) {
                        bufCenter = minScale - bufferHeight / 2
                        maxP = minScale - (minScale - bufCenter).pow(1 / zoomOutExponent)
                        minScaleOut = maxP
                        flingVelocityY = bufCenter
                    } else {
                        bufCenter = flingVelocityY
                        maxP = minScaleOut
                    }
                    if (target < maxP) {
                        offsetY = bufCenter
                        animatedScale = maxP
                        return false
                    }
                    offsetY = minScale - (minScale - target).pow(zoomOutExponent)
                }
            }
            else -> offsetY = target
        }
        return true
    }

    // 自动选中可视区域内格子数最多的颜色
    private fun selectMostUsedColor() {
        if (!autoSelectOnScroll) return
        val colorData = colorGrid ?: return
        val blockData = colorBlocks ?: return
        val histogram = HashMap<Int, Int>()
        val cellSize = cellSize2
        // A half-cell margin leaves out cells that show less than half inside the view. Example:
        // cellSize 40 and offsetY2 -100 give topRow (20 + 100) / 40 = 3.
        val margin = cellSize / 2
        val topRow = ((margin - offsetY2) / cellSize).coerceAtLeast(0).coerceAtMost(rowCount - 1)
        // The -1 maps the last pixel row of the view into the cell that contains it.
        val bottomRow = ((viewHeight - margin - offsetY2 - 1) / cellSize).coerceAtLeast(0).coerceAtMost(rowCount - 1)
        val leftCol = ((margin - offsetX2) / cellSize).coerceAtLeast(0).coerceAtMost(columnCount - 1)
        val rightCol = ((viewWidth - margin - offsetX2 - 1) / cellSize).coerceAtLeast(0).coerceAtMost(columnCount - 1)
        for (row in topRow..bottomRow) {
            for (col in leftCol..rightCol) {
                val c = colorData[row][col]
                histogram[c] = (histogram[c] ?: 0) + 1
            }
        }
        var bestColor = 1
        var bestCount = 0
        // On a tie, the first color in HashMap iteration order wins, and that order is
        // unspecified.
        for (c in histogram.keys) {
            val count = histogram[c] ?: continue
            if (count > bestCount) {
                bestCount = count
                bestColor = c
            }
        }
        if (selectedColor >= blockData.size || bestColor >= blockData.size) return
        // All blocks are cleared first so that only one block stays selected.
        for (block in blockData) block.isSelected = false

        autoSelectEnabled = false
        selectedColor = bestColor
        afterZoom = false
        blockData[bestColor].isSelected = true

        pendingRedraw = false
        drawVisibleArea()
        invalidate()
        animating = true

        animateZoom()
        listener?.onAutoSelectedChar(bestColor)
    }

    /**
     * Both axes are recomputed with first false, which uses the formula without the 1.25 factor.
     */
    private fun refreshOffsets() {
        computeTargetOffsetX(false)
        updateOffsetY(false)
    }


    // 从屏幕中心向外逐圈查找满足条件的格子并滚动过去
    private fun findNearestCell(block: StitchPiece?, flag: Boolean?): Boolean {
        val doneData = doneGrid ?: return false
        val targetData = targetGrid ?: return false
        val correctData = filledGrid ?: return false

        val predicate: (Int, Int) -> Boolean
        // A non-null block picks the same test as flag == false: a target cell that is not done,
        // or is done with a wrong stitch.
        if (block != null) {
            predicate = { row, col -> targetData[row][col] && (!doneData[row][col] || correctData[row][col]) }
        } else if (flag == true) {
            predicate = { row, col ->
                doneData[row][col] && correctData[row][col]
            }
        } else if (flag == false) {
            predicate = { row, col -> targetData[row][col] && (!doneData[row][col] || correctData[row][col]) }
        } else {
            return false
        }

        val centerCol = (viewWidth / 2 - offsetX2) / cellSize2
        val centerRow = (viewHeight / 2 - offsetY2) / cellSize2

        var duration: Long? = null
        // When the current cell size times zoomScale is below animMode, the scroll zooms up to
        // animMode over 400 ms. Otherwise no duration is passed.
        var scaleFactor = baseCellSize2 * zoomScale
        if (scaleFactor < animMode) {
            scaleFactor = animMode.toFloat()
            duration = 400L
        }

        // Each flag turns false once that side of the ring lies outside the grid. The search ends,
        // returning false, when all four sides are out, so the whole grid has been covered.
        var leftValid = true
        var topValid = true
        var rightValid = true
        var bottomValid = true
        var radius = 0
        // Ring 0 is the center cell. Each ring checks its top and bottom rows, then its left and
        // right columns, so nearer rings always win. Corner cells are tested twice.
        while (leftValid or topValid or rightValid or bottomValid) {
            var minCol = (centerCol - radius).coerceAtMost(columnCount - 1)
            // A side outside the grid is clamped to the edge but not scanned, so the edge row or
            // column is not rescanned on every ring.
            if (minCol < 0) {
                minCol = 0
                leftValid = false
            } else {
                leftValid = true
            }
            var minRow = (centerRow - radius).coerceAtMost(rowCount - 1)
            if (minRow < 0) {
                topValid = false
                minRow = 0
            } else {
                topValid = true
            }
            var maxCol = (centerCol + radius).coerceAtLeast(0)
            if (columnCount <= maxCol) {
                maxCol = columnCount - 1
                rightValid = false
            } else {
                rightValid = true
            }
            var maxRow = (centerRow + radius).coerceAtLeast(0)
            if (rowCount <= maxRow) {
                maxRow = rowCount - 1
                bottomValid = false
            } else {
                bottomValid = true
            }
            if ((topValid || bottomValid) && minCol <= maxCol) {
                for (col in minCol..maxCol) {
                    if (topValid && predicate(minRow, col)) {
                        scrollToCell(minRow, col, scaleFactor, duration)
                        return true
                    }
                    if (bottomValid && predicate(maxRow, col)) {
                        scrollToCell(maxRow, col, scaleFactor, duration)
                        return true
                    }
                }
            }
            if ((leftValid || rightValid) && minRow <= maxRow) {
                for (row in minRow..maxRow) {
                    if (leftValid && predicate(row, minCol)) {
                        scrollToCell(row, minCol, scaleFactor, duration)
                        return true
                    }
                    if (rightValid && predicate(row, maxCol)) {
                        scrollToCell(row, maxCol, scaleFactor, duration)
                        return true
                    }
                }
            }
            radius++
        }
        return false
    }


    private fun computeTargetOffsetX(first: Boolean) {
        val cur = offsetX
        val maxX = maxOffsetX
        val minX = minOffsetX
        when {
            // With first true, the 1.25 factor undoes the 0.8 damping of applyZoomStep. Example:
            // maxX 0 and cur 40 give 50.
            cur > maxX -> {
                if (first) {
                    currentZoom = maxX + (cur - maxX).pow(1 / zoomInExponent) * 1.25f
                } else {
                    currentZoom = maxX + (cur - maxX).pow(1 / zoomOutExponent)
                }
            }
            cur < minX -> {
                if (first) {
                    currentZoom = minX - (minX - cur).pow(1 / zoomInExponent) * 1.25f
                } else {
                    currentZoom = minX - (minX - cur).pow(1 / zoomOutExponent)
                }
            }
            else -> currentZoom = cur
        }
    }

    companion object {
        /**
         * Pixel color written into gridBitmap2 when a correct stitch is erased.
         */
        private val backgroundColor = Color.parseColor("#FFE9E8E4")

        @JvmStatic
        fun refresh(view: StitchView) {
            view.drawVisibleArea()
        }
    }

    private var zoomScale = 0f

    private var errorCount = 0
    private var remainCount = 0
    private var listener: OnCharNumChangeListener? = null

    private var offsetX = 0f
    private var offsetY = 0f
    private var minOffsetY = 0f
    private var dragX = 0f
    private var dragY = 0f
    private var flingVelocityY = 0f
    private var dragDistance = 0f
    private var minScaleOut = 0f
    private var currentZoom = 0f

    private var viewWidth =0
    private var viewHeight =0

    private var rowCount = 0
    private var columnCount = 0
    private var cellSize = 0
    private var animMode = 0
    private var existsError = false

    private var colorGrid: Array<IntArray>? = null
    private var doneGrid: Array<BooleanArray>? = null
    private var targetGrid: Array<BooleanArray>? = null
    private var filledGrid: Array<BooleanArray>? = null
    private var colorIndexGrid: Array<IntArray>? = null
    private var colorBlocks: Array<StitchPiece>? = null
    private var colorMask: Array<Array<BooleanArray>>? = null
    private var columnEdges: Array<Array<BooleanArray>>? = null

    private var mainCanvas: Canvas? = null
    private var tileCanvas: Canvas? = null
    private var auxCanvas: Canvas? = null
    private var animCanvas: Canvas? = null
    private var colorBitmap: Bitmap? = null
    private var fillBitmap: Bitmap? = null
    private var gridBitmap2: Bitmap? = null


}
