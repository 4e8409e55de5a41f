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
import com.evnelia.app.cross.stitch.bean.TipData
import com.evnelia.app.cross.stitch.model.CanvasState
import com.evnelia.app.cross.stitch.model.ProgressRecord
import com.evnelia.app.cross.stitch.util.bytesToInts
import com.evnelia.app.cross.stitch.util.intListToBytes
import com.ixtafen.sp_state_notifier.flag.IntFlagSet

class StitchView(context: Context) : View(context), View.OnLayoutChangeListener, Handler.Callback {

    private var colorGrid: Array<IntArray>? = null

    private var doneGrid: Array<BooleanArray>? = null
    private var targetGrid: Array<BooleanArray>? = null
    private var filledGrid: Array<BooleanArray>? = null
    private var colorIndexGrid: Array<IntArray>? = null
    private var colorBlocks: Array<StitchPiece>? = null
    private var colorMask: Array<Array<BooleanArray>>? = null
    private var columnEdges: Array<Array<BooleanArray>>? = null

    private var colorCount: Int = 0
    private var initialRemain: Int = 0

    private var tileBitmap: Bitmap? = null
    private var overlayBitmap: Bitmap? = null
    private var cachedTileMinX = 0
    private var cachedTileMinY = 0
    private var cachedTileMaxX = 0
    private var cachedTileMaxY = 0

    private var auxCanvas: Canvas? = null
    private var scaledBitmap: Bitmap? = null
    private var cacheBitmap2: Bitmap? = null

    private var colorBitmap: Bitmap? = null
    private var fillBitmap: Bitmap? = null
    private var gridBitmap2: Bitmap? = null

    private var curViewAnimator: ValueAnimator? = null
    private var ready: Boolean = false
    private var completed: Boolean = false
    private var mysteryMode: Boolean = false
    private var touchMode: Int = 0
    private var dataSource: BitmapListener? = null
    private var highlightIndexes: ArrayList<Int>? = null
    private val selectedIndices: ArrayList<Int> = ArrayList()
    private val stateNotifier: IntFlagSet = IntFlagSet()
    private val drawMatrix2: Matrix = Matrix()
    private val cellRect: Rect = Rect()
    private var xfermode: PorterDuffXfermode? = null
    private var gridPaint2: Paint = Paint()
    private var cellSize: Int = 0
    private var cellSize2: Int = 0
    private var columnCount: Int = 0
    private var errorCount: Int = 0
    private var errorVisible: Boolean = false
    private var existsError: Boolean = false
    private var remainCount: Int = 0
    private var rowCount: Int = 0
    private var selectedColor: Int = 0
    private var totalCount: Int = 0
    private var saved: Boolean = false
    private var simpleOptMode: Boolean = false
    private var singlePointMode: Boolean = false
    private var onlyMove: Boolean = false
    private var onlyClickFill: Boolean = false
    private var onlyAllowSinglePointOpt: Boolean = false
    private var moved: Boolean = false
    private var tutorialViewOpen: Boolean = false
    private var enableSmartMode: Boolean = false
    private var viewTouchX = 0f
    private var viewTouchY = 0f
    private var startScale = 0f

    fun collectUnfilledPoints(index: Int): ArrayList<Pair<Int, Int>> {
        val result = ArrayList<Pair<Int, Int>>()
        // Returns an empty list until the grids are loaded or when index has no piece.
        val filled = doneGrid ?: return result
        val target = targetGrid ?: return result
        val mask = colorBlocks?.get(index)?.map ?: return result
        // Both ranges run from the cached minimum to one past the cached maximum, inclusive.
        // Points are returned as (row, col).
        for (row in cachedTileMinX..cachedTileMaxX + 1) {
            for (col in cachedTileMinY..cachedTileMaxY + 1) {
                if (mask[row][col] && target[row][col] && !filled[row][col]) {
                    result.add(Pair(row, col))
                }
            }
        }
        return result
    }

    fun loadWorkData(data: CanvasState, progress: ProgressRecord): Array<StitchPiece> {
        rowCount = progress.rows
        columnCount = progress.columns
        // These bitmaps hold one pixel per cell, addressed as setPixel(col, row).
        colorBitmap = Bitmap.createBitmap(columnCount, rowCount, Bitmap.Config.ARGB_8888)
        fillBitmap = Bitmap.createBitmap(columnCount, rowCount, Bitmap.Config.ARGB_8888)
        gridBitmap2 = Bitmap.createBitmap(columnCount, rowCount, Bitmap.Config.ARGB_8888)
        val errorIndices = data.getErrorGrid(rowCount, columnCount)!!
        filledGrid = errorIndices
        highlightIndexes = data.orderList
        // Each cell keeps two flags for its horizontal borders: [0] is the border above it and [1]
        // the border below. The extra row lets the last row set the border below itself at row +
        // 1.
        val maskArr = Array(rowCount + 1) { Array(columnCount) { BooleanArray(2) } }
        colorMask = maskArr
        // Same scheme for vertical borders: [0] is the left border and [1] the right one. The
        // extra column takes the right border of the last column.
        val edgeArr = Array(rowCount) { Array(columnCount + 1) { BooleanArray(2) } }
        columnEdges = edgeArr
        remainCount = progress.remainNum
        totalCount = rowCount * columnCount
        initialRemain = remainCount
        errorCount = progress.errorNum
        colorCount = errorCount

        val colorGridArr: Array<IntArray>
        if (data.hasFlags(CanvasState.FLAG_LOW_MASK)) {
            // Masks the state and drops its two lowest bits to get the stored value.
            cellSize2 = (data.state and CanvasState.CELL_SIZE_MASK) shr 2
            offsetX2 = data.offsetX
            offsetY2 = data.offsetY
            selectedColor = data.charPos
            val piecesArr = data.getPieceGrid(rowCount, columnCount)
            colorGridArr = Array(piecesArr.size) { i -> IntArray(piecesArr[i].size) { j -> piecesArr[i][j].code } }
            val errPiecesArr = data.getErrorPieceGrid(rowCount, columnCount)
            colorIndexGrid = Array(errPiecesArr.size) { i -> IntArray(errPiecesArr[i].size) { j -> errPiecesArr[i][j].code } }
        } else {
            selectedColor = 1
            // Older saves mark an empty cell with 100 and shift every other index by one
            val piecesArr = data.getPieceGrid(rowCount, columnCount)
            // Code 100 becomes 0 and code 0 becomes 1, so index 0 always means the empty piece at
            // pieces[0].
            colorGridArr = Array(piecesArr.size) { i -> IntArray(piecesArr[i].size) { j -> val v = piecesArr[i][j].code; if (v == 100) 0 else v + 1 } }
            val errPiecesArr = data.getErrorPieceGrid(rowCount, columnCount)
            colorIndexGrid = Array(errPiecesArr.size) { i -> IntArray(errPiecesArr[i].size) { j -> val v = errPiecesArr[i][j].code; if (v == 100) 0 else v + 1 } }
        }
        this.colorGrid = colorGridArr

        val colorNumbers = data.colors.bytesToInts()
        val colorRemains = data.colorRemains.bytesToInts()
        val colorCount = colorNumbers.size

        val fillArr: Array<BooleanArray>
        val targetArr: Array<BooleanArray>
        val oldPos: BooleanArray
        val noAutoPos: BooleanArray

        if (data.hasAnyFlag(CanvasState.FLAG_BITS_14_15)) {
            // Fill grid and target grid are stored one after the other
            val temp = data.getFillGrid(rowCount * 2, columnCount)!!
            fillArr = Array(rowCount) { BooleanArray(0) }
            doneGrid = fillArr
            temp.copyInto(fillArr, 0, 0, rowCount)
            targetArr = Array(rowCount) { BooleanArray(0) }
            targetGrid = targetArr
            temp.copyInto(targetArr, 0, rowCount, rowCount * 2)
            if (data.hasFlags(CanvasState.FLAG_BIT_15)) {
                // This array holds 2 * colorCount values: the first half is oldPos and the second
                // half is noAutoPos. Saves without FLAG_BIT_15 store only oldPos, so every piece
                // is visible.
                val flagArr = data.getProtectesData(colorCount * 2)
                oldPos = BooleanArray(colorCount)
                flagArr.copyInto(oldPos, 0, 0, colorCount)
                noAutoPos = BooleanArray(colorCount)
                flagArr.copyInto(noAutoPos, 0, colorCount, colorCount * 2)
                stateNotifier.addFlag(CanvasState.FLAG_BIT_15)
            } else {
                oldPos = data.getProtectesData(colorCount)
                noAutoPos = BooleanArray(colorCount) { true }
            }
            // Here only target cells count toward the total. The other branch treats every cell as
            // a target.
            totalCount = 0
            for (j in 0 until rowCount) {
                for (m in 0 until columnCount) {
                    if (targetArr[j][m]) {
                        totalCount++
                    }
                }
            }
            if (data.hasFlags(CanvasState.FLAG_BIT_14)) {
                stateNotifier.addFlag(CanvasState.FLAG_BIT_14)
            }
        } else {
            fillArr = data.getFillGrid(rowCount, columnCount)!!
            doneGrid = fillArr
            targetArr = Array(rowCount) { BooleanArray(columnCount) { true } }
            targetGrid = targetArr
            oldPos = data.getProtectesData(colorCount)
            noAutoPos = BooleanArray(colorCount) { true }
            totalCount = rowCount * columnCount
        }

        // pieces[0] is the empty-cell piece. Piece i takes its number, remain count and flags from
        // entry i - 1 of the color arrays.
        val pieces = Array(colorCount + 1) { index ->
            if (index == 0) {
                StitchPiece(Array(rowCount) { BooleanArray(columnCount) })
            } else {
                StitchPiece(
                    colorNumbers[index - 1],
                    index,
                    Array(rowCount) { BooleanArray(columnCount) },
                    colorRemains[index - 1],
                    oldPos[index - 1],
                    index == selectedColor,
                    isVisible = noAutoPos[index - 1]
                )
            }
        }
        colorBlocks = pieces
        updateStitchCounts()
        initBitmaps()
        // Integer division rounds down, so 1 is added to let the columns cover the screen width.
        // For example, 1080 / 50 = 21, giving 22, and 22 * 50 = 1100.
        cellSize = resources.displayMetrics.widthPixels / columnCount + 1
        for (row in 0 until rowCount) {
            for (col in 0 until columnCount) {
                pieces[colorGridArr[row][col]].map[row][col] = true
                // A done or non-target cell marks all four of its borders. The same border is
                // written on both neighbouring cells, so either side can test it.
                if (fillArr[row][col] || !targetArr[row][col]) {
                    maskArr[row][col][1] = true
                    maskArr[row + 1][col][0] = true
                    edgeArr[row][col][1] = true
                    edgeArr[row][col + 1][0] = true
                }
            }
        }

        var noUnfilled = true
        for (row in 0 until rowCount) {
            for (col in 0 until columnCount) {
                // Only a filled cell without an error gets its final color. An errored cell is
                // redrawn like an empty one and keeps the grid from counting as complete.
                if (fillArr[row][col] && !errorIndices[row][col]) {
                    fillBitmap?.setPixel(col, row, pieces[colorGridArr[row][col]].color)
                    drawColorPiece(row, col, colorGridArr, pieces)
                } else {
                    cellRect.set(col * cellSize, row * cellSize, (col + 1) * cellSize, (row + 1) * cellSize)
                    auxCanvas?.drawRect(cellRect, gridPaint2)
                    if (!mysteryMode) {
                        colorBitmap?.setPixel(col, row, pieces[colorGridArr[row][col]].grayColor)
                    }
                    gridBitmap2?.setPixel(col, row, BACKGROUND_COLOR)
                    // The grid is complete only when no target cell is left empty or errored.
                    // Non-target cells never block it.
                    if (noUnfilled && targetArr[row][col]) {
                        noUnfilled = false
                    }
                }
            }
        }
        if (noUnfilled) {
            cellSize2 = 1
        }
        completed = noUnfilled
        ready = true

        if (remainCount == 0) {
            // checkCompletion can change remainCount, so it is checked again before reporting the
            // work as finished.
            checkCompletion(false)
            if (remainCount == 0) {
                // Posted so that listeners run after loadWorkData has returned and `ready` is set.
                post { notifyWorkFinished() }
            }
        }
        val color = colorBitmap
        val fill = fillBitmap
        if (color != null && fill != null) {
            dataSource?.onBitmapsReady(fill, color)
        }
        post { notifyDataLoaded() }
        return pieces
    }

    fun fillWorkInfo(progress: ProgressRecord): ProgressRecord {
        progress.errorNum = errorCount
        progress.remainNum = remainCount
        val pieces = colorBlocks
        if (pieces != null) {
            var colorNum = 0
            for (piece in pieces) {
                // Only pieces that are not cleared and are visible count as colors.
                if (!piece.clear && piece.isVisible) {
                    colorNum++
                }
            }
            progress.colorNum = colorNum
        } else {
            // 32 is reported when no pieces are loaded.
            progress.colorNum = 32
        }
        progress.rows = rowCount
        progress.columns = columnCount
        return progress
    }

    private var offsetX2 = 0
    private var offsetY2 = 0
    private var offsetX = 0f
    private var offsetY = 0f
    private var zoomScale = 0f

    fun getActualOffset(): Pair<Float, Float> {
        // Offsets are stored unscaled and multiplied by the current zoom when read.
        return Pair(offsetX * zoomScale, offsetY * zoomScale)
    }

    fun getColumns(): Int {
        return columnCount
    }

    fun getCurSelectedPos(): Int {
        return selectedColor
    }

    fun getCurViewAnimator(): ValueAnimator? {
        return curViewAnimator
    }

    fun getEnableSmartMode(): Boolean {
        return enableSmartMode
    }

    fun getErrorCount(): Int {
        return errorCount
    }

    fun getErrorVisible(): Boolean {
        return errorVisible
    }

    fun getExistsError(): Boolean {
        return existsError
    }

    fun getMoved(): Boolean {
        return moved
    }

    fun getMysteryMode(): Boolean {
        return mysteryMode
    }

    fun getOnlyAllowSinglePointOpt(): Boolean {
        return onlyAllowSinglePointOpt
    }

    fun getOnlyClickFill(): Boolean {
        return onlyClickFill
    }

    fun getOnlyMove(): Boolean {
        return onlyMove
    }

    fun getPreBitmap(): Bitmap? {
        val overlay = overlayBitmap ?: return null
        val tile = tileBitmap ?: return null
        val fill = colorBitmap ?: return null
        // The result starts as a copy of the overlay, so the overlay itself is never drawn on.
        val result = Bitmap.createBitmap(overlay)
        // colorBitmap has one pixel per cell, so each pixel is scaled up to one cell.
        val matrix = Matrix().apply { setScale(cellSize.toFloat(), cellSize.toFloat()) }
        val paint = Paint().apply {
            // Filtering is off so that cells keep hard edges when scaled. The alpha works out to
            // 51 of 255, which is 20% opacity.
            isFilterBitmap = false
            alpha = (255f * 0.2f).toInt()
        }
        val canvas = Canvas(result)
        // A recycled bitmap is skipped rather than drawn.
        if (!fill.isRecycled) {
            canvas.drawBitmap(fill, matrix, paint)
        }
        if (!tile.isRecycled) {
            // The tile is drawn unscaled and on top of the faded colors.
            canvas.drawBitmap(tile, 0f, 0f, null)
        }
        return result
    }

    fun getRemainCount(): Int {
        return remainCount
    }

    fun getRows(): Int {
        return rowCount
    }

    fun getSaved(): Boolean {
        return saved
    }

    fun getSimpleOptMode(): Boolean {
        return simpleOptMode
    }

    fun getSinglePointMode(): Boolean {
        return singlePointMode
    }

    fun getTipData(): TipData? {
        val pieces = colorBlocks ?: return null
        val currentData = getWorkData() ?: return null
        val pixelsOrder = ArrayList<Int>(totalCount)
        for (piece in pieces) {
            val map = piece.map
            if (!piece.clear && piece.isVisible) {
                for (row in 0 until rowCount) {
                    for (col in 0 until columnCount) {
                        if (map[row][col]) {
                            // Each cell becomes row * columnCount + col. For example, row 2,
                            // column 3 with 10 columns gives 23. Cells are grouped by piece in
                            // array order.
                            pixelsOrder.add(columnCount * row + col)
                        }
                    }
                }
            }
        }
        // The tip copy gets fixed offsets, a new order and no id, so it is stored as separate
        // work.
        currentData.offsetX = 1
        currentData.offsetY = 1
        // 0x3ffc covers bits 2 to 13. Those bits are cleared and bit 2 is set, and every other
        // state bit is kept.
        currentData.state = (currentData.state and 0x3ffc.inv()) or 4
        currentData.order = pixelsOrder.intListToBytes()
        currentData.id = null
        // The progress record is reset to zero time and no id, to match the new work copy.
        val progress = createWorkInfo().apply {
            markAdRemoved()
            useTime = 0L
            lastUpdateTime = 0L
            id = null
        }
        return TipData(progress, currentData)
    }

    fun getTotalCount(): Int {
        return totalCount
    }

    fun getTutorialViewOpen(): Boolean {
        return tutorialViewOpen
    }

    fun getViewTouchX(): Float {
        return viewTouchX
    }

    fun getViewTouchY(): Float {
        return viewTouchY
    }

    companion object {
        private var minScale = 1.0f
        private var maxScale = 4.0f
        private val BACKGROUND_COLOR = Color.parseColor("#FFE9E8E4")
        private val MASK_COLOR = Color.parseColor("#43000000")
        private val BORDER_COLOR = Color.parseColor("#FF9a9078")
        private val LETTERS = arrayOf(
            " ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "1", "2", "3", "4", "5", "6"
        )
        private var currentLabels: Array<String> = LETTERS
    }

}
