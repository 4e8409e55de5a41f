package com.evnelia.app.cross.stitch.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Handler
import android.view.View
import com.evnelia.app.cross.stitch.ad.BitmapListener
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.model.CanvasState
import com.evnelia.app.cross.stitch.util.MaskUtils
import com.ixtafen.sp_state_notifier.flag.IntFlagSet
import kotlin.math.max

class StitchView(context: Context) :
    View(context), View.OnLayoutChangeListener, Handler.Callback {

    companion object {
        private val BACKGROUND_COLOR = Color.parseColor("#FFE9E8E4")
    }

    private var offsetX = 0f
    private var offsetY = 0f
    private lateinit var colorGrid: Array<IntArray>
    private lateinit var fillGrid: Array<BooleanArray>
    private lateinit var stitchMask: Array<BooleanArray>
    private lateinit var cellFlags: Array<BooleanArray>
    private lateinit var cellValues: Array<IntArray>
    private lateinit var pieces: Array<StitchPiece>
    private var animator: ValueAnimator? = null

    // Per-cell edge flags: rows + 1 horizontal lines and columns + 1 vertical lines, two sides each
    private lateinit var clipMatrix: Array<Array<BooleanArray>>
    /**
     * Holds the vertical lines: rowCount rows, each with columnCount + 1 lines.
     */
    private lateinit var clipMatrixData: Array<Array<BooleanArray>>
    private var errorCount = 0
    private var remainCount = 0
    private var totalCount = 0
    private var colorCount = 0
    private var lastRemainCount = 0
    private var auxCanvas: Canvas? = null
    private var isPattern = false
    private var paused = false
    private var showBgGrid = false
    private var bitmapListener: BitmapListener? = null
    private var highlightIndexes: ArrayList<Int>? = null
    private var dirty = false
    private lateinit var colorBitmap1: Bitmap
    private lateinit var fillBitmap2: Bitmap
    private lateinit var gridBitmap3: Bitmap
    private var selectedPosition = 0
    private var rowCount = 0
    private var columnCount = 0
    private val stateNotifier = IntFlagSet()
    private var xfermode: PorterDuffXfermode? = null
    private var cellSize2 = 0
    private lateinit var gridPaint2: Paint
    private var overlayBitmap: Bitmap? = null
    private var viewState = 0
    private val drawMatrix = Matrix()
    private val cellRect = Rect()
    private var baseCellSize2 = 0
    private var zoomScale = 1f
    private val selectedIndices = ArrayList<Int>()

    fun columnCenterX(i: Int): Float {
        // baseCellSize2 / 2 is integer division. Example: size 20, offsetX 5, zoom 2 and i = 3
        // give (60 + 10 + 5) * 2 = 150.
        return (i * baseCellSize2 + (baseCellSize2 / 2) + offsetX) * zoomScale
    }

    fun rowCenterY(i: Int): Float {
        return (i * baseCellSize2 + (baseCellSize2 / 2) + offsetY) * zoomScale
    }

    /**
     * right and bottom are inclusive cell indices, hence the + 1. Pixel edges are truncated by
     * toInt.
     */
    fun cellRectToPixels(rowColumnRect: Rect): Rect = Rect().apply {
        left = ((rowColumnRect.left * baseCellSize2 + offsetX) * zoomScale).toInt()
        top = ((rowColumnRect.top * baseCellSize2 + offsetY) * zoomScale).toInt()
        right = (((rowColumnRect.right + 1) * baseCellSize2 + offsetX) * zoomScale).toInt()
        bottom = (((rowColumnRect.bottom + 1) * baseCellSize2 + offsetY) * zoomScale).toInt()
    }

    fun buildPieces(
        bitmap: Bitmap,
        maskBitmap: Bitmap?,
        maskColor: Int,
        finished: Boolean
    ): Array<StitchPiece> {
        var source = bitmap
        totalCount = 0
        val cropped: Boolean
        val cellMask: Array<BooleanArray>
        val filled: Array<BooleanArray>
        // A maskColor of -1 skips cropping. The full-size mask branch below still runs if
        // maskBitmap is set.
        if (maskBitmap != null && maskColor != -1) {
            val width = maskBitmap.width
            val height = maskBitmap.height
            val maskCells = Array(height) { row ->
                BooleanArray(width) { col -> maskBitmap.getPixel(col, row) == maskColor }
            }
            val rect = MaskUtils.getBounds(maskCells)
            val cropWidth = rect.right - rect.left + 1
            val cropHeight = rect.bottom - rect.top + 1
            // Keep a margin of 8% of the larger side around the cropped area
            val padding = max(cropWidth, cropHeight) * 8 / 100
            val srcWidth = cropWidth + padding * 2
            val srcHeight = padding * 2 + cropHeight
            source = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
            for (row in rect.top..rect.bottom) {
                // Source cell = original cell - bounds origin + padding. Example: with left 10 and
                // padding 4, column 12 lands on column 6.
                val targetRow = row - rect.top + padding
                val shiftX = padding - rect.left
                for (col in rect.left..rect.right) {
                    if (maskCells[row][col]) {
                        // In the cropped path, masked cells are counted only here. The later loop
                        // over cellMask does not count them again.
                        totalCount++
                        source.setPixel(shiftX + col, targetRow, bitmap.getPixel(col, row))
                    }
                }
            }
            cellMask = Array(srcHeight) { BooleanArray(srcWidth) }
            stitchMask = cellMask
            filled = Array(srcHeight) { BooleanArray(srcWidth) }
            fillGrid = filled
            for (i in 0 until cropHeight) {
                val targetRow = i + padding
                // Only the crop is copied. The padding rows and columns stay false in the mask and
                // are never stitched.
                System.arraycopy(maskCells[rect.top + i], rect.left, cellMask[targetRow], padding, cropWidth)
                if (finished) {
                    System.arraycopy(cellMask[targetRow], padding, filled[targetRow], padding, cropWidth)
                }
            }
            rowCount = srcHeight
            columnCount = srcWidth
            cropped = true
        } else {
            rowCount = bitmap.height
            columnCount = bitmap.width
            cellMask = Array(rowCount) { BooleanArray(columnCount) }
            stitchMask = cellMask
            filled = Array(rowCount) { BooleanArray(columnCount) }
            fillGrid = filled
            cropped = false
        }

        // Each of these bitmaps holds one pixel per cell, not per screen pixel.
        val grayBitmap = Bitmap.createBitmap(columnCount, rowCount, Bitmap.Config.ARGB_8888)!!
        colorBitmap1 = grayBitmap
        val stitchBitmap = Bitmap.createBitmap(columnCount, rowCount, Bitmap.Config.ARGB_8888)!!
        fillBitmap2 = stitchBitmap
        val backgroundBitmap = Bitmap.createBitmap(columnCount, rowCount, Bitmap.Config.ARGB_8888)!!
        gridBitmap3 = backgroundBitmap
        // Unfinished work starts on a plain background. Finished work copies the whole source into
        // the stitch layer at once.
        if (!finished) {
            Canvas(backgroundBitmap).drawColor(BACKGROUND_COLOR)
        } else {
            Canvas(stitchBitmap).drawBitmap(source, 0f, 0f, null)
        }
        val pieceGrid = Array(rowCount) { IntArray(columnCount) }
        colorGrid = pieceGrid
        cellFlags = Array(rowCount) { BooleanArray(columnCount) }
        cellValues = Array(rowCount) { IntArray(columnCount) }
        // Index [1] is the side below a horizontal line and [0] the side above it, so a cell flags
        // [1] on its top line and [0] on the line under it. With rowCount + 1 lines, row + 1 is
        // always in range.
        val horizontalLines = Array(rowCount + 1) { Array(columnCount) { booleanArrayOf(finished, finished) } }
        clipMatrix = horizontalLines
        // For vertical lines, [1] is the right side and [0] the left side. A cell flags [1] on its
        // left line and [0] on col + 1, which columnCount + 1 keeps in range.
        val verticalLines = Array(rowCount) { Array(columnCount + 1) { booleanArrayOf(finished, finished) } }
        clipMatrixData = verticalLines
        // This keeps the previous build's remaining count. remainCount is only reassigned at the
        // end.
        lastRemainCount = remainCount
        errorCount = 0
        colorCount = 0
        val stitchOrder = ArrayList<Int>(rowCount * columnCount / 2)
        highlightIndexes = stitchOrder
        setSelectedColor(0)
        dirty = true
        initBitmaps()

        // Capacity 33 leaves room for 32 colours plus the placeholder.
        val pieceList = ArrayList<StitchPiece>(33)
        // Slot 0 is a placeholder with an empty map, so pieceGrid's default 0 means no piece. Real
        // pieces start at 1, which is why this list holds one more than the map.
        pieceList.add(StitchPiece(Array(rowCount) { BooleanArray(columnCount) }))
        val pieceIndexMap = HashMap<Int, Int>(32)
        val emptyPieces = arrayOf<StitchPiece>()

        if (cropped) {
            stateNotifier.addFlag(CanvasState.FLAG_BIT_14)
            for (row in 0 until rowCount) {
                for (col in 0 until columnCount) {
                    if (cellMask[row][col]) {
                        val pixel = source.getPixel(col, row)
                        var pos = pieceIndexMap[pixel]
                        if (pos == null) {
                            pos = pieceList.size
                            val pieceMap = Array(rows) { BooleanArray(columns) }
                            // Indices follow the order in which each colour is first seen,
                            // scanning row by row.
                            pieceList.add(StitchPiece(pixel, pos, pieceMap, selected = pos == selectedPosition))
                            pieceIndexMap[pixel] = pos
                        }
                        val piece = pieceList[pos]
                        if (finished) {
                            filled[row][col] = true
                            horizontalLines[row][col][1] = true
                            horizontalLines[row + 1][col][0] = true
                            verticalLines[row][col][1] = true
                            verticalLines[row][col + 1][0] = true
                            drawColorPiece(row, col, pieceGrid, emptyPieces, piece)
                            // Cells are stored as a row-major index. Example: row 2, col 3 with 10
                            // columns gives 23.
                            stitchOrder.add(columnCount * row + col)
                        } else {
                            piece.incrementRemainNum()
                            // The rectangle is in auxCanvas pixels, cellSize2 per cell. Example:
                            // col 3 at size 20 spans x 60 to 80.
                            cellRect.set(col * cellSize2, row * cellSize2, (col + 1) * cellSize2, cellSize2 * (row + 1))
                            auxCanvas?.drawRect(cellRect, gridPaint2)
                            backgroundBitmap.setPixel(col, row, BACKGROUND_COLOR)
                            if (!showBgGrid) {
                                grayBitmap.setPixel(col, row, piece.grayColor)
                            }
                        }
                        piece.map[row][col] = true
                        pieceGrid[row][col] = pos
                    } else {
                        horizontalLines[row][col][1] = true
                        horizontalLines[row + 1][col][0] = true
                        verticalLines[row][col][1] = true
                        verticalLines[row][col + 1][0] = true
                        cellRect.set(col * cellSize2, row * cellSize2, (col + 1) * cellSize2, cellSize2 * (row + 1))
                        auxCanvas?.drawRect(cellRect, gridPaint2)
                        backgroundBitmap.setPixel(col, row, BACKGROUND_COLOR)
                    }
                }
            }
        } else if (maskBitmap != null) {
            // The mask is read at every source cell, so maskBitmap must be at least as wide and
            // tall as bitmap.
            stateNotifier.addFlag(CanvasState.FLAG_BIT_15)
            for (row in 0 until rowCount) {
                for (col in 0 until columnCount) {
                    if (maskBitmap.getPixel(col, row) == maskColor) {
                        totalCount++
                        cellMask[row][col] = true
                        val pixel = source.getPixel(col, row)
                        var pos = pieceIndexMap[pixel]
                        if (pos == null) {
                            pos = pieceList.size
                            val pieceMap = Array(rows) { BooleanArray(columns) }
                            pieceList.add(StitchPiece(pixel, pos, pieceMap, selected = pos == selectedPosition))
                            pieceIndexMap[pixel] = pos
                        }
                        val piece = pieceList[pos]
                        if (finished) {
                            filled[row][col] = true
                            horizontalLines[row][col][1] = true
                            horizontalLines[row + 1][col][0] = true
                            verticalLines[row][col][1] = true
                            verticalLines[row][col + 1][0] = true
                            drawColorPiece(row, col, pieceGrid, emptyPieces, piece)
                            stitchOrder.add(columnCount * row + col)
                        } else {
                            piece.incrementRemainNum()
                            cellRect.set(col * cellSize2, row * cellSize2, (col + 1) * cellSize2, cellSize2 * (row + 1))
                            auxCanvas?.drawRect(cellRect, gridPaint2)
                            backgroundBitmap.setPixel(col, row, BACKGROUND_COLOR)
                            if (!showBgGrid) {
                                grayBitmap.setPixel(col, row, piece.grayColor)
                            }
                        }
                        piece.map[row][col] = true
                        pieceGrid[row][col] = pos
                    }
                }
            }

            // Cells outside the mask are shown already stitched
            for (row in 0 until rowCount) {
                for (col in 0 until columnCount) {
                    if (!cellMask[row][col]) {
                        val pixel = source.getPixel(col, row)
                        filled[row][col] = true
                        horizontalLines[row][col][1] = true
                        horizontalLines[row + 1][col][0] = true
                        verticalLines[row][col][1] = true
                        verticalLines[row][col + 1][0] = true
                        var pos = pieceIndexMap[pixel]
                        if (pos == null) {
                            pos = pieceList.size
                            val pieceMap = Array(rows) { BooleanArray(columns) }
                            pieceList.add(StitchPiece(pixel, pos, pieceMap, selected = pos == selectedPosition))
                            pieceIndexMap[pixel] = pos
                        }
                        val piece = pieceList[pos]
                        drawColorPiece(row, col, pieceGrid, emptyPieces, piece)
                        piece.map[row][col] = true
                        pieceGrid[row][col] = pos
                        stitchBitmap.setPixel(col, row, pixel)
                        grayBitmap.setPixel(col, row, 0)
                        backgroundBitmap.setPixel(col, row, 0)
                    }
                }
            }
        } else {
            // Pixels equal to 0 resolve to the placeholder piece instead of getting a piece of
            // their own.
            pieceIndexMap[0] = 0
            var clearFlag = false
            for (row in 0 until rowCount) {
                for (col in 0 until columnCount) {
                    val pixel = source.getPixel(col, row)
                    var pos = pieceIndexMap[pixel]
                    if (pos == null) {
                        pos = pieceList.size
                        val pieceMap = Array(rows) { BooleanArray(columns) }
                        pieceList.add(StitchPiece(pixel, pos, pieceMap, selected = pos == selectedPosition))
                        pieceIndexMap[pixel] = pos
                    }
                    val piece = pieceList[pos]
                    // A clear piece is never pre-stitched, even when finished.
                    if (finished && !piece.clear) {
                        filled[row][col] = true
                        horizontalLines[row][col][1] = true
                        horizontalLines[row + 1][col][0] = true
                        verticalLines[row][col][1] = true
                        verticalLines[row][col + 1][0] = true
                        drawColorPiece(row, col, pieceGrid, emptyPieces, piece)
                        stitchOrder.add(columnCount * row + col)
                    } else {
                        cellRect.set(col * cellSize2, row * cellSize2, (col + 1) * cellSize2, cellSize2 * (row + 1))
                        auxCanvas?.drawRect(cellRect, gridPaint2)
                        backgroundBitmap.setPixel(col, row, BACKGROUND_COLOR)
                        if (!piece.clear) {
                            if (!showBgGrid) {
                                grayBitmap.setPixel(col, row, piece.grayColor)
                            }
                            piece.incrementRemainNum()
                        } else {
                            // Clear cells get edge flags like stitched cells, but they are not
                            // marked filled and not added to remainNum.
                            horizontalLines[row][col][1] = true
                            horizontalLines[row + 1][col][0] = true
                            verticalLines[row][col][1] = true
                            verticalLines[row][col + 1][0] = true
                            clearFlag = true
                        }
                    }
                    piece.map[row][col] = true
                    // Clear cells still go into piece.map above, but they stay 0 in pieceGrid,
                    // false in the mask, and out of totalCount.
                    if (!piece.clear) {
                        totalCount++
                        pieceGrid[row][col] = pos
                        cellMask[row][col] = true
                    }
                }
            }

            if (clearFlag) {
                stateNotifier.addFlag(CanvasState.FLAG_BIT_14)
            }
        }

        // Cells shown already stitched outside the mask are not in totalCount, so they never count
        // as remaining.
        remainCount = if (finished) 0 else totalCount
        val pieceArray = Array(pieceList.size) { pieceList[it] }
        pieces = pieceArray
        isPattern = true
        // The listener gets the bitmaps before the redraw is queued.
        bitmapListener?.onBitmapsReady(stitchBitmap, grayBitmap)
        // Posting lets this method be called off the UI thread, since invalidate must run on it.
        post { invalidate() }
        return pieceArray
    }
}
