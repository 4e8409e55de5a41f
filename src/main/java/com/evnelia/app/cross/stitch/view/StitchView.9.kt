package com.evnelia.app.cross.stitch.view

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Message
import android.view.View
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.evnelia.app.cross.stitch.model.CanvasState
import com.ixtafen.sp_state_notifier.flag.IntFlagSet
import java.util.ArrayDeque
import java.util.HashSet
import java.util.Stack
import kotlin.math.max
import kotlin.math.min

class StitchView(context: Context) : View(context), Handler.Callback,
    View.OnLayoutChangeListener {

    companion object {
        const val MODE_FILL = 1
        const val MODE_ERASE = 2
    }

    private var cellSize = 0                // size of each grid cell in pixels
    private var offsetX = 0
    private var offsetY = 0
    private var rowCount = 0                // number of grid rows
    private var columnCount = 0             // number of grid columns
    private var viewWidth = 0
    private var viewHeight = 0

    // Range of the grid currently on screen
    private var firstVisibleRow = 0
    private var firstVisibleColumn = 0
    private var lastVisibleRow = 0
    private var lastVisibleColumn = 0

    // Color of every cell in the pattern
    private var colorGrid: Array<IntArray>? = null

    // Tile states
    private var stitchedGrid: Array<BooleanArray>? = null
    private var enabledGrid: Array<BooleanArray>? = null
    private var errorGrid: Array<BooleanArray>? = null

    // Color stitched into every cell
    private var stitchedColorGrid: Array<IntArray>? = null

    // Color pieces of the pattern, index 0 is unused
    private var pieces: Array<StitchPiece>? = null

    // Mode related variables
    private var actionMode = 0
    private var actionModeEnabled = false
    private var selectedColor = 0

    // Scale limits
    private var minScale = 0.7f
    private var maxScale = 2.0f
    private var scaleLimit = 0
    private var scaleBias = 0f

    // Long press handling
    private var longPressPending = false
    private var longPressed = false
    private var touchRow = 0
    private var touchColumn = 0
    private var paintOnLongPress = false
    private var lensAllowed = false
    private var lensShown = false
    private var lensSuppressed = false
    private var zoomMode = false

    private var pendingRecord: RecordNumData? = null
    private var saved = false
    private var pieceFilterEnabled = false
    private var layoutReady = false

    private val stateFlags: IntFlagSet

    // Undo and redo history
    private var savedStitchIndices: ArrayList<Int>? = null
    private var undoStack = ArrayDeque<ArrayList<StitchRedoUndoOpt>>()
    private var redoStack = Stack<ArrayList<StitchRedoUndoOpt>>()
    private var pendingStitches = ArrayList<StitchRedoUndoOpt>()

    // Indices of the pieces that have cells on screen
    private val shownPieceIndices: ArrayList<Int>
    private val visiblePieceIndices: ArrayList<Int>

    fun getVisibleErrorPiecePositions(): ArrayList<Pair<Int, Int>> {
        val list = ArrayList<Pair<Int, Int>>()
        val stitchedGrid = stitchedGrid ?: return list
        val errorGrid = errorGrid ?: return list
        // The scan reaches one row and one column past the last visible ones, so both must still
        // lie inside the grids.
        val lastRow = lastVisibleRow + 1
        val lastColumn = lastVisibleColumn + 1
        for (row in firstVisibleRow..lastRow) {
            for (column in firstVisibleColumn..lastColumn) {
                if (stitchedGrid[row][column] && errorGrid[row][column]) {
                    list.add(row to column)
                }
            }
        }
        return list
    }

    /**
     * Each Rect holds cell coordinates: left and right are inclusive columns, and top equals
     * bottom equals the row. Errors at columns 3..5 of row 7 give Rect(3, 7, 5, 7).
     */
    fun getVisibleErrorRowColumnRects(): HashSet<Rect> {
        val set = HashSet<Rect>()
        val stitchedGrid = stitchedGrid ?: return set
        val errorGrid = errorGrid ?: return set
        val lastRow = lastVisibleRow + 1
        val lastColumn = lastVisibleColumn + 1
        var runStart = 0
        var inRun = false
        for (row in firstVisibleRow..lastRow) {
            // join neighbouring error cells of a row into one rect
            for (column in firstVisibleColumn..lastColumn) {
                if (stitchedGrid[row][column] && errorGrid[row][column]) {
                    if (!inRun) {
                        runStart = column
                        inRun = true
                    }
                } else if (inRun) {
                    set.add(Rect(runStart, row, column - 1, row))
                    inRun = false
                }
            }
            // A run that reaches the end of the row is closed here, so a run never spans two rows.
            if (inRun) {
                set.add(Rect(runStart, row, lastColumn, row))
                inRun = false
            }
        }
        return set
    }

    /**
     * Builds a snapshot for saving, or returns null until every grid and the piece list exist.
     * Cell colors are stored as Char, so only values 0..65535 come back unchanged.
     */
    fun getWorkData(): CanvasState? {
        var stitchedGrid: Array<BooleanArray> = this.stitchedGrid ?: return null
        val errorGrid = errorGrid ?: return null
        val pieces = pieces ?: return null
        val colors = colorGrid?.let { grid ->
            Array(grid.size) { i -> CharArray(grid[i].size) { j -> grid[i][j].toChar() } }
        } ?: return null
        val stitchedColors = stitchedColorGrid?.let { grid ->
            Array(grid.size) { i -> CharArray(grid[i].size) { j -> grid[i][j].toChar() } }
        } ?: return null

        var offsetX = this.offsetX
        var offsetY = this.offsetY
        val cellSize = this.cellSize
        var flags: Int
        // The cell size is packed into 12 bits from bit 2, so 4095 is the largest that fits; a
        // bigger size stores flags 0 and the offsets as 0. For example, cellSize 40 gives (40 and
        // 0xfff) shl 2 = 160, ORed with FLAG_BASE.
        if (cellSize > 4095) {
            flags = 0
            offsetX = 0
            offsetY = 0
        } else {
            flags = CanvasState.FLAG_BASE or ((cellSize and 0xfff) shl 2)
        }
        if (stateFlags.isSet(CanvasState.FLAG_ENABLED_GRID)) {
            if (stateFlags.check(CanvasState.FLAG_EXTRA_STATE)) {
                flags = flags or CanvasState.FLAG_EXTRA_STATE
            }
            if (stateFlags.check(CanvasState.FLAG_PIECE_CHECK)) {
                flags = flags or CanvasState.FLAG_PIECE_CHECK
            }
            // stitched rows followed by enabled rows
            val merged = Array(rowCount * 2) { BooleanArray(0) }
            // Row references are copied, not their contents, so the result has 2 * rowCount rows.
            // With no enabled grid, every cell counts as enabled.
            System.arraycopy(stitchedGrid, 0, merged, 0, rowCount)
            val enabled = enabledGrid ?: Array(rowCount) { BooleanArray(columnCount) { true } }
            System.arraycopy(enabled, 0, merged, rowCount, rowCount)
            stitchedGrid = merged
        }

        // Piece 0 is unused, so entry i describes pieces[i + 1].
        val pieceCount = pieces.size - 1
        val finished: BooleanArray = if (stateFlags.check(CanvasState.FLAG_PIECE_CHECK)) {
            // With piece checking on, completed flags come first, then checked flags. For 3
            // pieces, entries 0..2 are completed and entries 3..5 are checked, both for pieces
            // 1..3.
            BooleanArray(pieceCount * 2) {
                if (it < pieceCount) pieces[it + 1].isCompleted else pieces[it - pieceCount + 1].isChecked
            }
        } else {
            BooleanArray(pieceCount) { pieces[it + 1].isCompleted }
        }
        val pieceColors = IntArray(pieceCount) { pieces[it + 1].color }
        val pieceCounts = IntArray(pieceCount) { pieces[it + 1].count }
        val order = CharArray(pieceCount) { it.toChar() }

        // Saved indices come first, then every cell in the undo history from oldest stroke to
        // newest. A cell's index is row * columnCount + column, so row 2, column 5 with 30 columns
        // gives 65.
        val stitchIndices = ArrayList<Int>(savedStitchIndices ?: ArrayList())
        for (stroke in ArrayDeque(undoStack)) {
            val opts = ArrayList(stroke)
            for (i in 0 until opts.size) {
                val opt = opts[i]
                stitchIndices.add(opt.row * columnCount + opt.column)
            }
        }
        return CanvasState(
            colors, stitchedGrid, errorGrid, stitchedColors, flags, offsetX, offsetY,
            selectedColor.toChar(), finished, order, pieceColors, pieceCounts, stitchIndices
        )
    }

    /**
     * Uses the same encoding as getWorkData but writes into an existing state. When the enabled
     * grid is off, the live stitched grid is passed without a copy.
     */
    fun writeWorkData(data: CanvasState) {
        val stitchedGrid = stitchedGrid ?: return
        val errorGrid = errorGrid ?: return
        val pieces = pieces ?: return
        val stitchedColors = stitchedColorGrid?.let { grid ->
            Array(grid.size) { i -> CharArray(grid[i].size) { j -> grid[i][j].toChar() } }
        } ?: return
        val colors = colorGrid?.let { grid ->
            Array(grid.size) { i -> CharArray(grid[i].size) { j -> grid[i][j].toChar() } }
        } ?: return

        var offsetX = this.offsetX
        var offsetY = this.offsetY
        val cellSize = this.cellSize
        var flags: Int
        if (cellSize > 4095) {
            flags = 0
            offsetX = 0
            offsetY = 0
        } else {
            flags = CanvasState.FLAG_BASE or ((cellSize and 0xfff) shl 2)
        }
        val grid: Array<BooleanArray>
        if (stateFlags.isSet(CanvasState.FLAG_ENABLED_GRID)) {
            if (stateFlags.check(CanvasState.FLAG_EXTRA_STATE)) {
                flags = flags or CanvasState.FLAG_EXTRA_STATE
            }
            if (stateFlags.check(CanvasState.FLAG_PIECE_CHECK)) {
                flags = flags or CanvasState.FLAG_PIECE_CHECK
            }
            // stitched rows followed by enabled rows
            grid = Array(rowCount * 2) { BooleanArray(0) }
            System.arraycopy(stitchedGrid, 0, grid, 0, rowCount)
            val enabled = enabledGrid ?: Array(rowCount) { BooleanArray(columnCount) { true } }
            System.arraycopy(enabled, 0, grid, rowCount, rowCount)
        } else {
            grid = stitchedGrid
        }

        val pieceCount = pieces.size - 1
        val finished: BooleanArray = if (stateFlags.check(CanvasState.FLAG_PIECE_CHECK)) {
            BooleanArray(pieceCount * 2) {
                if (it < pieceCount) pieces[it + 1].isCompleted else pieces[it - pieceCount + 1].isChecked
            }
        } else {
            BooleanArray(pieceCount) { pieces[it + 1].isCompleted }
        }
        val pieceCounts = IntArray(pieces.size - 1) { pieces[it + 1].count }

        val stitchIndices = ArrayList<Int>(savedStitchIndices ?: ArrayList())
        for (stroke in ArrayDeque(undoStack)) {
            val opts = ArrayList(stroke)
            for (i in 0 until opts.size) {
                val opt = opts[i]
                stitchIndices.add(opt.row * columnCount + opt.column)
            }
        }
        data.update(
            colors, grid, errorGrid, stitchedColors, flags, offsetX, offsetY,
            selectedColor.toChar(), finished, pieceCounts, stitchIndices
        )
    }

    fun lockScale() {
        // Setting min and max scale to 1.0 pins the zoom.
        scaleLimit = Int.MAX_VALUE
        minScale = 1.0f
        maxScale = 1.0f
        scaleBias = 0.0f
    }

    /**
     * Runs when the long-press message arrives. Clearing the pending flag makes it act once per
     * press, and the message is always consumed.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (longPressPending) {
            longPressPending = false
            longPressed = true
            // The record is taken only once per gesture, before this press changes any cell.
            if (pendingRecord == null) {
                pendingRecord = toPattern()
            }
            if (actionModeEnabled) {
                when (actionMode) {
                    MODE_FILL -> floodFill(touchRow, touchColumn)
                    MODE_ERASE -> collectStitchesAt(touchRow, touchColumn)
                }
            } else if (paintOnLongPress) {
                if (AppSettings.lensSwitch.value() && lensAllowed) {
                    lensShown = true
                    animateZoom(true)
                }
                val row = touchRow
                val column = touchColumn
                val color = selectedColor
                val result = toggleCell(row, column, color)
                // A null result means no cell changed, so nothing is recorded and the saved state
                // is kept.
                if (result != null) {
                    pendingStitches.add(StitchRedoUndoOpt(row, column, color, result))
                    saved = false
                }
                invalidate()
                vibrate()
            } else if (!lensSuppressed && AppSettings.lensSwitch.value() && lensAllowed) {
                lensShown = true
                animateZoom(true)
            }
        }
        return true
    }

    fun applyZoomMode(enabled: Boolean) {
        zoomMode = enabled
        animateZoom(enabled)
    }

    /** Reverts the last stroke; returns null if there is nothing to undo. */
    fun undo(): Boolean? {
        // Null means the history is empty; otherwise the result tells whether more strokes remain.
        if (undoStack.isEmpty()) {
            return null
        }
        val list = undoStack.removeLast()
        // An empty stroke still moves to the redo stack.
        redoStack.push(list)
        if (list.isNotEmpty()) {
            // The record is taken before toggling, so applyProgress can compare it with the state
            // after the undo.
            val record = toPattern()
            for (opt in list) {
                // Toggling with the recorded color reverts the change.
                if (toggleCell(opt.row, opt.column, opt.color) != null) {
                    saved = false
                }
            }
            invalidate()
            applyProgress(record)
            notifySmartVisibleChange()
        }
        return undoStack.isNotEmpty()
    }

    fun isRectVisible(rowColumnRect: Rect): Boolean {
        // The comparisons are strict, so a rect on the first or last visible row or column is not
        // counted as visible.
        return firstVisibleRow < rowColumnRect.top && firstVisibleColumn < rowColumnRect.left &&
                lastVisibleRow + 1 > rowColumnRect.bottom && lastVisibleColumn + 1 > rowColumnRect.right
    }

    fun updateVisiblePieces() {
        val pieces = pieces ?: return
        val stitchedGrid = stitchedGrid ?: return
        val enabledGrid = enabledGrid ?: return
        val errorGrid = errorGrid ?: return
        visiblePieceIndices.clear()
        if (pieceFilterEnabled && AppSettings.smartMode.value() && !AppSettings.smartModeSuspended.value() && layoutReady) {
            // cells whose centre lies on screen
            val half = cellSize / 2
            // Clamping keeps the range inside the grid. With cellSize 40 and offsetY -100, the
            // first row is (20 + 100) / 40 = 3, and a large positive offset clamps to row 0.
            val firstRow = min(max((half - offsetY) / cellSize, 0), rowCount - 1)
            val lastRow = min(max((viewHeight - half - offsetY - 1) / cellSize, 0), rowCount - 1)
            val firstColumn = min(max((half - offsetX) / cellSize, 0), columnCount - 1)
            val lastColumn = min(max((viewWidth - half - offsetX - 1) / cellSize, 0), columnCount - 1)
            for (index in 1 until pieces.size) {
                val piece = pieces[index]
                piece.isVisible = false
                val cells = piece.cells
                search@ for (row in firstRow..lastRow) {
                    for (column in firstColumn..lastColumn) {
                        // A piece stays visible while one of its on-screen cells is enabled and
                        // still unstitched or stitched wrong. The search stops at the first such
                        // cell.
                        if (cells[row][column] && enabledGrid[row][column] &&
                            (!stitchedGrid[row][column] || errorGrid[row][column])
                        ) {
                            piece.isVisible = true
                            break@search
                        }
                    }
                }
            }
            for (index in pieces.indices) {
                if (pieces[index].isVisible) {
                    visiblePieceIndices.add(index)
                }
            }
        } else {
            // With filtering off, every real piece counts as visible.
            for (index in 1 until pieces.size) {
                pieces[index].isVisible = true
                visiblePieceIndices.add(index)
            }
        }
        // The shown list always mirrors the visible list after an update.
        shownPieceIndices.clear()
        shownPieceIndices.addAll(visiblePieceIndices)
    }

    fun isPieceFilterEnabled(): Boolean {
        return pieceFilterEnabled
    }

}
