/*
 * Custom Android View that keeps per-cell grids (color ids, filled and done flags, marks), an
 * array of StitchPiece entries and an undo stack of strokes built from StitchRedoUndoOpt records.
 * Camera moves all go through scrollTo with a target offset in cell units, a scale, a pivot in
 * screen pixels and a duration. selectIndex changes the active piece and then rebuilds the front
 * buffer and redraws. A Handler message, acted on only while a long press is pending, applies the
 * hovered cell to the current stroke. getWorkData, fillWorkParams and getTipData pack grids, piece
 * data and stroke history into CanvasState and ProgressRecord objects, and dispatchSmartDiff
 * reports changes in the tile list to the GameListener.
 */
package com.evnelia.app.cross.stitch.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Message
import android.view.View
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.bean.PieceChange
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.bean.TipData
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.evnelia.app.cross.stitch.model.CanvasState
import com.evnelia.app.cross.stitch.model.ProgressRecord
import com.evnelia.app.cross.stitch.util.ByteConverter
import com.ixtafen.sp_state_notifier.flag.b_2
import java.util.ArrayDeque
import kotlin.math.max
import kotlin.math.min

/**
 * Implements Handler.Callback, so the delayed messages handled in handleMessage arrive directly on
 * this view.
 */
class StitchView3(context: Context) : View(context), View.OnLayoutChangeListener, Handler.Callback {

    private val LABEL_CHARS = charArrayOf(
        ' ', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
        'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '1', '2', '3', '4', '5', '6'
    )

    private var viewWidth = 0
    private var viewHeight = 0

    private var baseScale2 = 0f
    private var fitScale = 0f
    private var baseScale3 = 0f
    private var fitMaxScale = 0f

    private var animAlpha = 0f
    private var alphaTarget = 0f
    private var alphaFlag = 0

    /**
     * brushSize is used as the target zoom scale by animateToOffset.
     */
    private var brushSize = 0
    private var brushSizeF = 0f

    private var curViewAnimator: ValueAnimator? = null
    private var dragFriction = 0.7f
    private var flingScale = 2.0f


    /**
     * Subtracted from viewHeight + bottomBarHeight whenever a vertical centre is computed, so the
     * centring height shrinks as this value grows.
     */
    private var flingDistance = 0


    /**
     * getWorkData narrows each id with toChar, which keeps only the low 16 bits.
     */
    private var cellColorIds: Array<IntArray>? = null
    /**
     * drawConnectedEdges reads [row][col][0] for the edge toward the previous row and [row +
     * 1][col][1] for the next row, so the first dimension needs columns + 1 entries.
     */
    private var borderFlags: Array<Array<BooleanArray>>? = null
    /**
     * Same scheme along the second index: [row][col][0] and [row][col + 1][1], so each row needs
     * rows + 1 entries.
     */
    private var columnBorderFlags: Array<Array<BooleanArray>>? = null
    /**
     * A cell set in both filledGrid and doneGrid is what the two visible-window queries report.
     */
    private var filledGrid: Array<BooleanArray>? = null
    private var doneGrid: Array<BooleanArray>? = null
    /**
     * getWorkData appends this as the second half of the saved grid and uses an all-true grid when
     * it is null.
     */
    private var defaultMask: Array<BooleanArray>? = null


    private var markGrid: Array<IntArray>? = null
    /**
     * Entry 0 is left out of every per-piece array that getWorkData writes, so piece i + 1 fills
     * slot i.
     */
    private var blocks: Array<StitchPiece>? = null


    private var markBitmap: Bitmap? = null
    private var baseBitmap2: Bitmap? = null
    private var baseBitmap: Bitmap? = null
    private var overlayBitmap: Bitmap? = null
    private var cacheCanvas: Canvas? = null


    private var deselected = false
    private var isSelectionLocked = false
    private var onlyClickFill = false
    private var singlePointMode = false
    private var inMysteryMode = false
    private var eraserMode = false
    private var brushMode = 0
    private var hoverColF = 0
    private var cachedState: RecordNumData? = null
    private var fillListener: GameListener? = null
    private var lastCellCol = 0
    private var changeLog: ArrayList<Int>? = null
    private var onlyMove = false
    /**
     * Offsets in unscaled pixels; multiplying by baseScale2 gives screen pixels, and dividing by
     * cellSize gives cells.
     */
    private var offsetX2 = 0f
    private var offsetY2 = 0f

    /**
     * columns bounds the first grid index and rows the second, which is why getRows returns
     * columns and getColumns returns rows.
     */
    private var columns = 0
    private var rows = 0

    private var cacheValid = false

    private var handlerPending = false
    private var longPressPending = false

    private var viewTouchX = 0f
    private var viewTouchY = 0f

    private var moved = false
    private var isEnabled = false
    private var redrawRequested = false
    private var isAnchored = false
    private var initialized = false

    private var bottomBarHeight = 0
    private var isThumbVisible = false

    /**
     * Each entry holds the opts of one stroke; getWorkData flattens all of them into cell indices.
     */
    private var undoStack = ArrayDeque<ArrayList<StitchRedoUndoOpt>>()
    private var currentStroke = ArrayList<StitchRedoUndoOpt>()

    /**
     * dispatchSmartDiff copies this list into colorHistory before snapshotChanges refreshes it, so
     * colorHistory holds the previous snapshot.
     */
    private val changedTiles = ArrayList<Int>()
    private val colorHistory = ArrayList<Int>()

    private val stateNotifier: b_2

    private var errorCount = 0
    private var remainCount = 0
    private var moveCount = 0
    /**
     * Returned by getTotalCount and used as the starting capacity of the index list in getTipData.
     */
    private var bitmapHeight = 0
    private var bitmapRight = 0
    private var errorVisible = false

    private var cellSize = 0
    private var cellGap = 0
    private var cellHeight = 0
    /**
     * Pitch of one cell on the cache canvas; cellHeight is the x origin and cellGap the y origin
     * added to it.
     */
    private var cellDisplaySize = 0

    private var saved = false
    private var lastCellRow = 0
    private var borderStartX = 0
    private var endRow = 0
    /**
     * The inclusive window gridStartRow..endRow by gridStartCol..borderStartX bounds both
     * visible-window queries.
     */
    private var gridStartRow = 0
    private var gridStartCol = 0

    /**
     * Redraws on the cache canvas each of the four neighbours whose shared-edge flag is set, then
     * redraws that neighbour's borders; it does nothing if either border array or the cache canvas
     * is null.
     */
    private fun drawConnectedEdges(row: Int, col: Int) {
        val borders = borderFlags ?: return
        val columnBorders = columnBorderFlags ?: return
        val canvas = cacheCanvas ?: return

        if (borders[row][col][0] && row > 0) {
            // Example: row 4, col 2, cellDisplaySize 20, cellHeight 5, cellGap 8 draws the cell
            // above at x = 2*20+5 = 45, y = 3*20+8 = 68.
            drawCell(canvas, row - 1, col, col * cellDisplaySize + cellHeight, (row - 1) * cellDisplaySize + cellGap, true)
            drawCellBorders(row - 1, col)
        }
        // borders[row + 1] is read before the row < columns - 1 test, so it relies on the extra
        // entry in borderFlags on the last row.
        if (borders[row + 1][col][1] && row < columns - 1) {
            drawCell(canvas, row + 1, col, col * cellDisplaySize + cellHeight, (row + 1) * cellDisplaySize + cellGap, true)
            drawCellBorders(row + 1, col)
        }
        if (columnBorders[row][col][0] && col > 0) {
            drawCell(canvas, row, col - 1, (col - 1) * cellDisplaySize + cellHeight, row * cellDisplaySize + cellGap, true)
            drawCellBorders(row, col - 1)
        }
        if (columnBorders[row][col + 1][1] && col < rows - 1) {
            drawCell(canvas, row, col + 1, (col + 1) * cellDisplaySize + cellHeight, row * cellDisplaySize + cellGap, true)
            drawCellBorders(row, col + 1)
        }
    }

    /**
     * A start point of (-1, -1) means no screen point, so it centres on (endX, endY) instead;
     * otherwise the point is converted to cells, clamped to the grid and placed at the view centre
     * at scale brushSize.
     */
    fun animateToOffset(startX: Float, startY: Float, endX: Int, endY: Int) {
        if (startX != -1f && startY != -1f) {
            val cellW = baseScale2 * cellSize
            // Example: startX 300, baseScale2 2, cellSize 10 gives a cell width of 20; with
            // offsetX2 50 the point is 300/20 - 50/10 = 10 cells, and with viewWidth 1080 and
            // brushSize 4 the target x is 135 - 10 = 125.
            val clampY = max(0f, min(columns.toFloat(), startY / cellW - offsetY2 / cellSize))
            val shiftX = -max(0f, min(rows.toFloat(), startX / cellW - offsetX2 / cellSize))
            val targetX = viewWidth / 2f / brushSize + shiftX
            val targetY = -clampY + (viewHeight + bottomBarHeight - flingDistance) / 2f / brushSize
            scrollTo(targetX, targetY, brushSize.toFloat(), pivotX = startX, pivotY = startY, duration = 400L)
        } else {
            centerOnCell(endX, endY, brushSize.toFloat(), 400L)
        }
    }

    fun animateReset(isAnchored: Boolean) {
        // Returns to offset (0, 0) at fitScale over 200 ms.
        scrollTo(0f, 0f, fitScale, isAnchored, duration = 200L)
    }

    /**
     * Uses a new ProgressRecord unless one is passed, counts pieces that are neither cleared nor
     * hidden (5 pieces with 1 cleared and 1 hidden give 3), and writes 32 when no pieces are
     * loaded.
     */
    fun fillWorkParams(work: ProgressRecord = ProgressRecord()): ProgressRecord {
        work.errorNum = this.errorCount
        work.remainNum = this.remainCount
        val pieces = this.blocks
        if (pieces != null) {
            var activeCount = 0
            for (p in pieces) {
                if (!p.getClear() && p.isVisible) activeCount++
            }
            work.colorNum = activeCount
        } else {
            work.colorNum = 32
        }
        work.rows = this.columns
        work.columns = this.rows
        return work
    }

    fun isInitialized() = this.initialized

    /**
     * The target places the cell centre mid-view: with viewWidth 1080 and scale 4, column 10 gives
     * -(10.5) + 135 = 124.5. The pivot is that centre in screen pixels, (offset + (index + 0.5) *
     * cellSize) * baseScale2.
     */
    fun centerOnCell(row: Int, col: Int, scale: Float, duration: Long?) {
        scrollTo(
            -(col + 0.5f) + (viewWidth / 2f) / scale,
            -(row + 0.5f) + (viewHeight + bottomBarHeight - this.flingDistance) / 2f / scale,
            scale,
            pivotX = (offsetX2 + (col + 0.5f) * cellSize) * baseScale2,
            pivotY = (offsetY2 + (row + 0.5f) * cellSize) * baseScale2,
            duration = duration
        )
    }

    fun getActualOffset(): Pair<Float, Float> {
        return Pair(offsetX2 * baseScale2, offsetY2 * baseScale2)
    }

    fun getColumns(): Int = this.rows

    fun getCurSelectedPos(): Int = this.brushMode

    fun getCurViewAnimator(): ValueAnimator? = this.curViewAnimator

    fun getErrorCount(): Int = this.errorCount

    fun getErrorVisible(): Boolean = this.errorVisible

    fun getMoved(): Boolean = this.moved

    fun getMysteryMode(): Boolean = this.inMysteryMode

    fun getOnlyAllowSinglePointOpt(): Boolean = this.isSelectionLocked

    fun getOnlyClickFill(): Boolean = this.onlyClickFill

    fun getOnlyMove(): Boolean = this.onlyMove

    /**
     * Returns null unless all three bitmaps exist, and draws on a mutable copy so baseBitmap2
     * itself is not altered.
     */
    fun getPreBitmap(): Bitmap? {
        val base = this.baseBitmap2 ?: return null
        val mark = this.markBitmap ?: return null
        val overlay = this.overlayBitmap ?: return null

        val resultBitmap = base.copy(base.config ?: Bitmap.Config.ARGB_8888, true)
        val matrix = Matrix()
        // overlayBitmap is scaled by alphaFlag on both axes and drawn unfiltered at alpha 51 of
        // 255, which is 20 percent; markBitmap then goes on top, unscaled.
        matrix.setScale(this.alphaFlag.toFloat(), this.alphaFlag.toFloat())

        val paint = Paint()
        paint.isFilterBitmap = false
        paint.alpha = 51

        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(overlay, matrix, paint)
        canvas.drawBitmap(mark, 0f, 0f, null)

        return resultBitmap
    }

    fun getRemainCount(): Int = this.remainCount

    fun getRows(): Int = this.columns

    fun getSaved(): Boolean = this.saved

    fun getSinglePointMode(): Boolean = this.singlePointMode

    /**
     * Collects row-major indices rows * first + second of every cell set in the map of each piece
     * that is neither cleared nor hidden; with rows = 30, cell [2][7] becomes 67, and a cell in
     * two such pieces is added twice.
     */
    fun getTipData(): TipData? {
        val allBlocks = blocks ?: return null
        val currentWorkData = getWorkData() ?: return null

        val visibleCellIndexes = ArrayList<Int>(bitmapHeight)

        for (block in allBlocks) {
            val cellMap = block.getMap()
            if (!block.getClear() && block.isVisible()) {
                val maxCol = columns
                if (maxCol > 0) {
                    for (col in 0 until maxCol) {
                        val maxRow = rows
                        if (maxRow > 0) {
                            for (row in 0 until maxRow) {
                                if (cellMap[col][row]) {
                                    visibleCellIndexes.add(rows * col + row)
                                }
                            }
                        }
                    }
                }
            }
        }

        currentWorkData.setOffsetX(1)
        currentWorkData.setOffsetY(1)
        // Clears bits 2..13 (0x3FFC), where getWorkData stores the cell size, and stores 1 there
        // as 4 = 1 shl 2; all other bits are kept.
        currentWorkData.setState((currentWorkData.getState() and 0x3FFC.inv()) or 4)
        currentWorkData.setOrder(ByteConverter.intListToBytes(visibleCellIndexes))
        currentWorkData.setId(null)

        // Uses a new record from fillWorkParams and zeroes its times and id.
        val record = fillWorkParams()
        record.markAdRemoved()
        record.useTime = 0L
        record.lastUpdateTime = 0L
        record.setId(null)

        return TipData(record, currentWorkData)
    }

    fun getTotalCount(): Int = this.bitmapHeight

    fun getTutorialViewOpen(): Boolean = this.isAnchored

    fun getViewTouchX(): Float = this.viewTouchX

    fun getViewTouchY(): Float = this.viewTouchY

    /**
     * Lists, in row then column order, the cells in the visible window that are set in both
     * filledGrid and doneGrid; the list is empty when either grid is null.
     */
    fun getVisibleErrorPiecePositions(): ArrayList<Pair<Int, Int>> {
        val positions = ArrayList<Pair<Int, Int>>()
        val targetMask = filledGrid ?: return positions
        val finishedMask = doneGrid ?: return positions

        for (x in gridStartRow..endRow) {
            for (y in gridStartCol..borderStartX) {
                if (targetMask[x][y] && finishedMask[x][y]) {
                    positions.add(Pair(x, y))
                }
            }
        }
        return positions
    }

    /**
     * Merges runs of such cells along each row into Rects with left and right as the first and
     * last column and top equal to bottom equal to the row; columns 3..5 set with 6 clear in row 5
     * give Rect(3, 5, 5, 5).
     */
    fun getVisibleErrorRowColumnRects(): HashSet<Rect> {
        val rects = HashSet<Rect>()
        val filledMask = filledGrid ?: return rects
        val filledMask2 = this.doneGrid ?: return rects

        var startY = 0
        var started = false

        for (row in gridStartRow..endRow) {
            for (col in gridStartCol..borderStartX) {
                if (filledMask[row][col] && filledMask2[row][col]) {
                    if (!started) {
                        startY = col
                        started = true
                    }
                } else if (started) {
                    rects.add(Rect(startY, row, col - 1, row))
                    started = false
                }
            }
            // A run that reaches the window's last column is closed with borderStartX as its right
            // edge.
            if (started) {
                rects.add(Rect(startY, row, borderStartX, row))
                started = false
            }
        }
        return rects
    }

    /**
     * Returns null when any grid or the piece array is null.
     */
    fun getWorkData(): CanvasState? {
        val currentFilledGrid = filledGrid ?: return null
        val currentDoneGrid = doneGrid ?: return null
        val currentBlocks = blocks ?: return null
        val currentCellColorIds = cellColorIds ?: return null
        val charColorMap = Array(currentCellColorIds.size) { i ->
            CharArray(currentCellColorIds[i].size) { j ->
                currentCellColorIds[i][j].toChar()
            }
        }
        val currentMarkGrid = markGrid ?: return null
        val charMarkGrid = Array(currentMarkGrid.size) { i ->
            CharArray(currentMarkGrid[i].size) { j ->
                currentMarkGrid[i][j].toChar()
            }
        }

        var statusFlags: Int
        var cellHeight = this.cellHeight
        var cellGap = this.cellGap

        // The cell size is packed into bits 2..13 of the status flags; larger sizes are not stored.
        if (this.cellDisplaySize > 4095) {
            statusFlags = 0
            cellHeight = 0
            cellGap = 0
        } else {
            // Example: cellDisplaySize 24 gives 24 shl 2 = 96, ORed with FLAG_LOW_MASK.
            statusFlags = CanvasState.FLAG_LOW_MASK or ((this.cellDisplaySize and 0xFFF) shl 2)
        }

        var currentGrid = currentFilledGrid
        if (stateNotifier.d(CanvasState.FLAG_BITS_14_15)) {
            if (stateNotifier.a(CanvasState.FLAG_BIT_14)) {
                statusFlags = statusFlags or CanvasState.FLAG_BIT_14
            }
            if (stateNotifier.a(CanvasState.FLAG_BIT_15)) {
                statusFlags = statusFlags or CanvasState.FLAG_BIT_15
            }

            // The saved grid doubles in length: the first columns entries are filledGrid's row
            // arrays, the rest come from the mask; arraycopy copies array references, so these
            // rows are shared with filledGrid.
            val expandedGrid = Array(columns * 2) { BooleanArray(0) }
            System.arraycopy(currentFilledGrid, 0, expandedGrid, 0, columns)

            val maskToCopy = defaultMask ?: Array(columns) {
                BooleanArray(rows) { true }
            }
            System.arraycopy(maskToCopy, 0, expandedGrid, columns, columns)

            currentGrid = expandedGrid
        }

        val blockSize = currentBlocks.size - 1
        // When FLAG_BIT_15 is reported, protect flags fill the first blockSize slots and
        // visibility flags the next; blockSize 3 gives [p1, p2, p3, v1, v2, v3].
        val protectFlags = if (stateNotifier.a(CanvasState.FLAG_BIT_15)) {
            BooleanArray(blockSize * 2) { i ->
                if (i < blockSize) currentBlocks[i + 1].isProtect() else currentBlocks[i - blockSize + 1].isVisible()
            }
        } else {
            BooleanArray(blockSize) { i -> currentBlocks[i + 1].isProtect() }
        }

        val colorArray = IntArray(blockSize)
        for (i in 0 until blockSize) {
            colorArray[i] = currentBlocks[i + 1].getColor()
        }

        val remainArray = IntArray(blockSize)
        for (i in 0 until blockSize) {
            remainArray[i] = currentBlocks[i + 1].getRemainNum()
        }

        val labels = CharArray(blockSize)
        for (i in 0 until blockSize) {
            // Each label is its slot index converted to a Char.
            labels[i] = i.toChar()
        }

        // changeLog entries come first, then every opt of every stroke in the deque's iteration
        // order; row 3, column 4 with rows 20 gives 64. Copies of the deque and of each stroke are
        // iterated, not the live collections.
        val changedIndices = ArrayList<Int>(changeLog ?: ArrayList<Int>())
        for (stroke in ArrayDeque(undoStack)) {
            for (opt in ArrayList(stroke)) {
                changedIndices.add(opt.getRow() * rows + opt.getColumn())
            }
        }

        return CanvasState(
            charColorMap,
            currentGrid,
            currentDoneGrid,
            charMarkGrid,
            statusFlags,
            cellHeight,
            cellGap,
            this.brushMode.toChar(),
            protectFlags,
            labels,
            colorArray,
            remainArray,
            changedIndices
        )
    }

    /**
     * -2 selects eraser mode and both -1 and -2 clear the selection. It returns the previously
     * selected index, -1 if nothing was selected, or targetIndex itself when the call selects
     * nothing new.
     */
    fun selectIndex(targetIndex: Int): Int {
        val allBlocks = this.blocks ?: return targetIndex

        // Set before the early returns, so even a call that changes nothing else updates
        // eraserMode.
        this.eraserMode = targetIndex == -2

        val wasDeselected = this.deselected
        if (!wasDeselected && this.brushMode == targetIndex || targetIndex < 0 && wasDeselected) {
            return targetIndex
        }

        var previousIndex: Int
        if (targetIndex != -2 && targetIndex != -1) {
            previousIndex = this.brushMode
            // Indices past the piece array leave every other piece of state as it was.
            if (previousIndex >= allBlocks.size || targetIndex >= allBlocks.size) {
                return targetIndex
            }
            if (wasDeselected) {
                previousIndex = -1
            }

            val lastIndex = allBlocks.size - 1
            if (lastIndex >= 0) {
                // Writes only pieces whose selected state differs, so afterwards only the target
                // is selected.
                for (i in 0..lastIndex) {
                    val block = allBlocks[i]
                    if (block.isSelected() != (i == targetIndex)) {
                        block.setSelected(i == targetIndex)
                    }
                }
            }

            this.deselected = false
            this.brushMode = targetIndex
        } else {
            previousIndex = this.brushMode
            allBlocks[previousIndex].setSelected(false)
            this.brushMode = 0
            this.deselected = true
        }

        // Marks the cached drawing stale, rebuilds the front buffer, then requests a redraw.
        cacheValid = false
        rebuildFrontBuffer()
        invalidate()

        isEnabled = true
        updateSelectionPreview()
        return previousIndex
    }

    /**
     * Acts only while longPressPending and returns true in every case, so every message counts as
     * handled; cachedState is built on the first such message and reused after that.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (longPressPending) {
            handlerPending = true
            if (cachedState == null) {
                cachedState = buildPattern()
            }

            if (eraserMode) {
                checkNearbyCells(lastCellCol, hoverColF)
            } else {
                // The setting's value is cast with as, so a value that is not a Boolean throws.
                val useLens = AppSettings.getLensSwitch().value as Boolean
                if (useLens) {
                    isThumbVisible = true
                    animateAlpha(true)
                }
                // Locals hold the cell and mode so that the stroke entry records exactly the
                // values passed to hitTestCell; a null result adds nothing and leaves saved as it
                // was.
                val br = lastCellCol
                val bc = hoverColF
                val mode = brushMode
                val opt = hitTestCell(br, bc, mode)
                if (opt != null) {
                    currentStroke.add(StitchRedoUndoOpt(br, bc, mode, opt))
                    saved = false
                }
                invalidate()
                vibrateTap()
            }
        }
        return true
    }

    // Compares the previous and the refreshed sorted tile lists and reports inserted and removed runs.
    fun dispatchSmartDiff() {
        val changes = ArrayList<PieceChange>(8)
        colorHistory.clear()
        colorHistory.addAll(changedTiles)
        val colorChanges = colorHistory
        snapshotChanges()
        val currentTiles = changedTiles
        var i = 0
        var j = 0
        var previouslyVisible = 0
        var isVisible: Boolean

        // Two-pointer merge over ascending lists: previouslyVisible counts matched and inserted
        // entries, and each run is reported at that position in the new list.
        while (i < colorChanges.size && j < currentTiles.size) {
            val oldHash = colorChanges[i]
            val newHash = currentTiles[j]
            // Example: old [1, 2, 5], new [2, 3, 5, 7] gives removed 1 at 0, added 1 at 1, and
            // then, from the tail, added 1 at 3.
            if (oldHash < newHash) {
                var removedCount = 0
                while (i < colorChanges.size && colorChanges[i] < currentTiles[j]) {
                    removedCount++
                    i++
                }
                // Removed runs do not advance previouslyVisible, because those entries no longer
                // occupy positions in the new list.
                isVisible = false
                changes.add(PieceChange(isVisible, previouslyVisible, removedCount))
            } else if (colorChanges[i] > currentTiles[j]) {
                var addedCount = 0
                while (j < currentTiles.size && colorChanges[i] > currentTiles[j]) {
                    addedCount++
                    j++
                }
                isVisible = true
                changes.add(PieceChange(isVisible, previouslyVisible, addedCount))
                previouslyVisible += addedCount
            } else {
                i++
                j++
                previouslyVisible++
            }
        }

        // The loop stops when either list is used up, so at most one of these leftover runs
        // exists.
        if (j < currentTiles.size) {
            isVisible = true
            val addedCount = currentTiles.size - j
            changes.add(PieceChange(isVisible, previouslyVisible, addedCount))
        } else if (i < colorChanges.size) {
            val removedCount = colorChanges.size - i
            isVisible = false
            changes.add(PieceChange(isVisible, previouslyVisible, removedCount))
        }

        fillListener?.onSmartVisibleChange(changes)
    }
}
