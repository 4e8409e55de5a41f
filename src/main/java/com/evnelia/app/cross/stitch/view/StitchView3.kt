/*
 * Renders and tracks a cross-stitch board as an Android View. Per-cell boolean grids (pattern,
 * stitched, error), a color-index grid and an array of pieces hold the board state, and the
 * remaining-cell counts are derived from them. A cell counts as remaining when it is in the
 * pattern and is either unstitched or marked as an error. syncRecord compares those counts with a
 * RecordNumData snapshot, reports differences to the GameListener, and calls refreshFinishState,
 * checkRemainCount and updateCounts to repair or report them. drawCells and drawBorders paint an
 * inclusive row and column range, and drawBorders merges runs of visible edges into single lines.
 */
package com.evnelia.app.cross.stitch.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.helper.StitchHelper
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.evnelia.app.cross.stitch.ad.BitmapListener
import com.evnelia.app.cross.stitch.ad.GameListener
import com.ixtafen.sp_state_notifier.flag.IntFlagSet
import java.util.ArrayDeque
import java.util.Stack
import kotlin.math.abs

// Members used here but declared in other parts of this class:
//   private fun drawCell(Canvas, Int, Int, Int, Int, Boolean)
//   private fun initFlingVelocity()
//   private fun initPaints()
//   private fun updateCounts()
//   fun animateToOffset(x: Float = -1f, y: Float = -1f, row: Int = rows / 2, column: Int = columns / 2)
class StitchView3(context: Context) : View(context), View.OnLayoutChangeListener, Handler.Callback {

    /**
     * These scale levels live in the companion object, so every StitchView3 instance shares them,
     * and each new instance's init overwrites them for all instances.
     */
    companion object {
        private var minScale = 1.0f
        private var midScale = 2.0f
        private var maxScale = 4.0f
        /**
         * Fixed colors parsed once from ARGB hex strings; each parsed value is kept as the Int
         * that the paints take.
         */
        private val BACKGROUND_COLOR = Color.parseColor("#FFE9E8E4")
        private val SHADOW_COLOR = Color.parseColor("#43000000")
        private val BORDER_COLOR = Color.parseColor("#FF9a9078")

        // Cell symbols
        private val SYMBOLS = charArrayOf(
            ' ', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '1', '2', '3', '4', '5', '6'
        )
    }

    /**
     * The visible and lastVisible bounds are plain Int fields that default to zero until they are
     * assigned.
     */
    private var visibleLeft: Int = 0
    private var scaleAnimator: ValueAnimator? = null
    /**
     * Per-cell index into pieces, read as pieces[colorIndexGrid[row][column]] when remaining cells
     * are tallied per color.
     */
    private var colorIndexGrid: Array<IntArray>? = null
    private var alphaAnimator: ValueAnimator? = null
    private var visibleTop: Int = 0
    private var velocityTracker: VelocityTracker? = null
    /**
     * Marks cells that have been stitched; together with patternCells and errorCells it decides
     * whether a cell still counts as remaining.
     */
    private var stitchedCells: Array<BooleanArray>? = null
    private var visibleRight: Int = 0
    private var minFlingVelocity: Int = 0
    /**
     * Marks the cells that belong to the pattern; only these cells are ever counted as remaining.
     */
    private var patternCells: Array<BooleanArray>? = null
    private var gridBitmap: Bitmap? = null
    private var visibleBottom: Int = 0
    private var maxFlingVelocity: Int = 0
    private var stitchColorGrid: Array<IntArray>? = null
    private var gridCanvas: Canvas? = null
    private var lastVisibleLeft: Int = 0
    private var downX: Float = 0f
    /**
     * Marks stitched cells that are wrong; such a cell still counts as remaining even though
     * stitchedCells is true for it.
     */
    private var errorCells: Array<BooleanArray>? = null
    private var lastVisibleTop: Int = 0
    private var downY: Float = 0f
    private var errorColorGrid: Array<IntArray>? = null
    private var stitchBitmap: Bitmap? = null
    private var lastVisibleRight: Int = 0
    private var lastX: Float = 0f
    /**
     * Index 0 is skipped when syncing with a record, and record arrays are read at index - 1 for
     * piece index, so entry 0 has no recorded count.
     */
    private var pieces: Array<StitchPiece>? = null
    private var stitchCanvas: Canvas? = null
    private var lastVisibleBottom: Int = 0
    private var lastY: Float = 0f
    /**
     * Per edge it holds two flags, and drawBorders draws the edge unless both flags are true; it
     * is indexed [row][column][flag] with rows running to lastRow + 1.
     */
    private var horizontalEdges: Array<Array<BooleanArray>>? = null
    private var symbolBitmap: Bitmap? = null
    private var touchRow: Int = 0
    private var pinchStartX: Float = 0f
    /**
     * Same two-flag layout as horizontalEdges, but indexed with column running to lastColumn + 1.
     */
    private var verticalEdges: Array<Array<BooleanArray>>? = null
    private var symbolCanvas: Canvas? = null
    private var touchColumn: Int = 0
    private var pinchStartY: Float = 0f
    private var errorCount: Int = 0
    private var lastTouchRow: Int = 0
    private var pinchCenterX: Float = 0f
    /**
     * Total remaining cells. syncRecord and checkRemainCount correct it, and savedRemainCount
     * holds its value at the last auto-save.
     */
    private var remainCount: Int = 0
    private var lastTouchColumn: Int = 0
    private var pinchCenterY: Float = 0f
    private var totalCount: Int = 0
    private var lineBitmap: Bitmap? = null
    private var pinchStartDistance: Float = 0f
    /**
     * Snapshot taken at the last auto-save; syncRecord compares it with errorCount to decide when
     * to save again.
     */
    private var savedErrorCount: Int = 0
    private var lineCanvas: Canvas? = null
    private var pinchStartScale: Float = 0f
    private var savedRemainCount: Int = 0
    private var flingOffsetX: Float = 0f
    private var flingOffsetY: Float = 0f
    /**
     * Cleared together with propUsed after syncRecord reports the prop through useProp.
     */
    private var propActive: Boolean = false
    private var propUsed: Boolean = false
    private var isMoved: Boolean = false
    private var isLongPressed: Boolean = false
    private var undoCount: Int = 0
    private var touchEnabled: Boolean = false
    private var isMultiTouch: Boolean = false
    private var redoCount: Int = 0
    private var errorPatternBitmap: Bitmap? = null
    private var isFling: Boolean = false
    private var isAnimating: Boolean = false
    private var hasDown: Boolean = false
    private var isPaused: Boolean = false
    private var strokeChanged: Boolean = false
    private var scaledWarningBitmap: Bitmap? = null
    private var pinchDistance: Double = 0.0
    private var highlightBitmap: Bitmap? = null
    private var touchX: Float = 0f
    private var isEditMode: Boolean = false
    private var touchY: Float = 0f
    private var isLocked: Boolean = false
    private var touchPointerId: Int = 0
    private var gameListener: GameListener? = null
    private var startScale: Float = 0f
    private var bitmapListener: BitmapListener? = null
    private var colorOrder: ArrayList<Int>? = null
    private var targetScale: Float = 0f
    private var showErrors: Boolean = false
    private var recordNumData: RecordNumData? = null
    private var animatedScale: Float = 0f
    private var autoMove: Boolean = false
    private var gridLeft: Int = 0
    private var lastRow: Int = 0
    private var showHint: Boolean = false
    private var gridTop: Int = 0
    private var lastColumn: Int = 0
    private var isFinished: Boolean = false
    private var gridRight: Int = 0
    private var dragStartX: Float = 0f
    private var isReleased: Boolean = false
    private var gridBottom: Int = 0
    private var dragStartY: Float = 0f
    private var isReady: Boolean = false
    private var gridWidth: Int = 0
    private var dragEndX: Float = 0f
    private var gridHeight: Int = 0
    private var dragEndY: Float = 0f
    private var sourceBitmap: Bitmap? = null
    private var remainChanged: Boolean = false
    private var thumbBitmap: Bitmap? = null
    private var alphaProgress: Float = 0f
    private var errorBitmap: Bitmap? = null
    private var isScaling: Boolean = false
    private var previewBitmap: Bitmap? = null
    private var isDragging: Boolean = false
    private var downTime: Long = 0L
    private var previewCanvas: Canvas? = null
    private var cacheBitmap: Bitmap? = null
    private var cacheCanvas: Canvas? = null
    private var offsetX: Float = 0f
    private var offsetY: Float = 0f
    private var minOffsetX: Float = 0f
    private var minOffsetY: Float = 0f
    private var maxOffsetX: Float = 0f
    private var maxOffsetY: Float = 0f
    private var startOffsetX: Float = 0f
    private var magnifierProgress: Float = 0f
    private var startOffsetY: Float = 0f
    private var scaleLowerFactor = 0.7f
    private var scaleUpperFactor = 2.0f
    private val overViewScale: Float
    /**
     * Starts at 1; refreshFinishState treats 0 as no selected color.
     */
    private var selectedColor: Int
    private var rows: Int
    private var columns: Int
    private var showSymbols: Boolean
    private var showLines: Boolean
    private val stateFlags: IntFlagSet
    private var magnifierBitmap: Bitmap
    private var magnifierCanvas: Canvas
    private var magnifierPaint: Paint
    private var magnifierXfermode: PorterDuffXfermode
    private var magnifierMask: Bitmap
    private val magnifierOffset: Float
    private var magnifierScale: Float
    private var magnifierMatrix: Matrix
    private var cellStyle: Int
    private var bitmapPaint: Paint
    private var maskPaint: Paint
    private val blankBitmap: Bitmap
    private val blankOutlineBitmap: Bitmap
    private var patternBitmap: Bitmap
    private var stitchPatternBitmap: Bitmap
    private var scaledStitchPatternBitmap: Bitmap
    private var outlineBitmap: Bitmap
    private var scaledOutlineBitmap: Bitmap
    private var emptyBitmap: Bitmap
    private var scaledEmptyBitmap: Bitmap
    private var cellPixelSize: Int
    private var scaledCellPixelSize: Int
    private var symbolSize: Int
    private var scaledSymbolSize: Int
    private var drawStep: Int
    private var patternScale: Float
    private var outlineScale: Float
    private var blankScale: Float
    private var symbolScale: Float
    private var sampleSize: Int
    private var lineWidthRatio: Float
    private var lineWidth: Int
    private var thinLineWidth: Int
    private val drawMatrix: Matrix
    private val cellPaint: Paint
    private val borderPaint: Paint
    private var density: Float
    private val textPaint: Paint
    private var patternAlpha: Int
    private var symbolAlpha: Int
    private val drawFilter: PaintFlagsDrawFilter
    private val clearXfermode: PorterDuffXfermode
    private val srcRect: Rect
    private val thumbMatrix: Matrix
    private val dstRect: Rect
    private val fillPaint: Paint
    private var scaleLevel: Int
    private var scale: Float
    private var firstLayout: Boolean
    private val vibrator: Vibrator
    private val messageHandler: Handler
    private val zoomThresholdLow: Float
    private val zoomThresholdHigh: Float
    private var edgeMargin: Float
    /**
     * Groups of operations, one ArrayList per stroke; the constructor argument 10 is only an
     * initial capacity, not a size limit.
     */
    private var undoStack: ArrayDeque<ArrayList<StitchRedoUndoOpt>>
    private var redoStack: Stack<ArrayList<StitchRedoUndoOpt>>
    /**
     * Collects the operations of the stroke in progress before they become one entry of the undo
     * history.
     */
    private var currentStroke: ArrayList<StitchRedoUndoOpt>
    private val changedColors: ArrayList<Int>
    private val finishedColors: ArrayList<Int>
    private val unfinishedColors: ArrayList<Int>
    /**
     * Stored squared, for example a scaled slop of 8 pixels gives 64.
     */
    private var touchSlopSquare: Int
    private val warningBitmap: Bitmap

    init {
        // Init must run its memory check before scale is set, because scale is copied from
        // midScale further down.
        overViewScale = 2.0f
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        // Use larger scale levels when the heap is small compared to the screen
        if (Runtime.getRuntime().maxMemory() / 2 < displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * 5) {
            minScale = 2.0f
            midScale = 4.0f
            maxScale = 8.0f
        } else {
            minScale = 1.0f
            midScale = 2.0f
            maxScale = 4.0f
        }
        selectedColor = 1
        rows = 1
        columns = 1
        showSymbols = true
        showLines = true
        stateFlags = IntFlagSet()
        // The magnifier side length is uiScale * 210 pixels, truncated to an Int, and the bitmap
        // is square.
        magnifierBitmap = resources.displayMetrics.run {
            val size = (AppSettings.uiScale * 210).toInt()
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        }
        magnifierCanvas = Canvas(magnifierBitmap)
        magnifierPaint = Paint()
        magnifierXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val maskSource = BitmapFactory.decodeResource(resources, R.drawable.img_view_mask)
        // Integer arithmetic: for a 210 px magnifier this gives 210 * 612 / 360 = 357 px. The mask
        // resource is scaled to that square with filtering on.
        val maskSize = magnifierBitmap.width * 612 / 360
        magnifierMask = Bitmap.createScaledBitmap(maskSource, maskSize, maskSize, true)
        // The product width * 3 is an Int before division by 8.0f, so a width of 210 gives -78.75.
        magnifierOffset = -magnifierBitmap.width * 3 / 8.0f
        magnifierScale = 1.0f
        magnifierMatrix = Matrix()
        cellStyle = 1
        bitmapPaint = Paint()
        maskPaint = Paint()
        blankBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_blank5)
        blankOutlineBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_blank_outline5)
        val stitchHelper = StitchHelper
        val stitchSource = BitmapFactory.decodeResource(resources, stitchHelper.getRes())
        // The pattern and outline fields start out as references to the same few bitmaps, so the
        // scaled variants alias the unscaled ones until they are reassigned.
        patternBitmap = stitchHelper.createPattern(stitchSource, blankOutlineBitmap)
        stitchPatternBitmap = patternBitmap
        scaledStitchPatternBitmap = patternBitmap
        outlineBitmap = blankOutlineBitmap
        scaledOutlineBitmap = blankOutlineBitmap
        emptyBitmap = blankBitmap
        scaledEmptyBitmap = blankBitmap
        cellPixelSize = 1
        scaledCellPixelSize = 1
        symbolSize = 1
        scaledSymbolSize = 1
        drawStep = 1
        patternScale = 1.0f
        outlineScale = 1.0f
        blankScale = 1.0f
        symbolScale = 1.0f
        sampleSize = 1
        lineWidthRatio = 1.5f
        lineWidth = 2
        thinLineWidth = 1
        drawMatrix = Matrix()
        cellPaint = Paint()
        borderPaint = Paint()
        density = resources.displayMetrics.density
        textPaint = Paint()
        patternAlpha = 255
        symbolAlpha = 255
        drawFilter = PaintFlagsDrawFilter(3, 0)
        clearXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        srcRect = Rect()
        thumbMatrix = Matrix()
        dstRect = Rect()
        fillPaint = Paint().apply {
            style = Paint.Style.FILL
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        }
        scaleLevel = 1
        // Runs after the memory branch above, so the view starts at a scale of 2 or 4.
        scale = midScale
        firstLayout = true
        // The cast assumes the system returns a Vibrator for this service name.
        vibrator = context.getSystemService("vibrator") as Vibrator
        // The view is its own Handler.Callback, and the Handler binds to the looper of the thread
        // running the constructor.
        messageHandler = Handler(this)
        zoomThresholdLow = 0.66f
        zoomThresholdHigh = 0.8f
        // This margin scales with screen density, for example 80 * 3.0 = 240 px on a density-3
        // screen.
        edgeMargin = resources.displayMetrics.density * 80
        undoStack = ArrayDeque(10)
        redoStack = Stack()
        currentStroke = ArrayList()
        changedColors = ArrayList(16)
        finishedColors = ArrayList(16)
        unfinishedColors = ArrayList(16)
        // Both setup helpers run only after every paint and matrix field above has been assigned.
        initFlingVelocity()
        initPaints()
        val scaledTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
        touchSlopSquare = scaledTouchSlop * scaledTouchSlop
        val patternSize = patternBitmap.width
        // The warning overlay is square with the pattern bitmap's width as its side. The icon is
        // drawn into the inset box from 10% to 90%, so for a 100 px pattern it covers 10..90 on
        // both axes.
        warningBitmap = Bitmap.createBitmap(patternSize, patternSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(warningBitmap)
        val warning = BitmapFactory.decodeResource(resources, R.drawable.ic_blank_warning)
        val src = Rect(0, 0, warning.width, warning.height)
        val dst = RectF(
            warningBitmap.width * 0.1f, warningBitmap.height * 0.1f,
            warningBitmap.width * 0.9f, warningBitmap.height * 0.9f
        )
        val paint = Paint()
        paint.isFilterBitmap = true
        canvas.drawBitmap(warning, src, dst, paint)
        // Registered last, once every field is initialised, with the view itself as the listener.
        addOnLayoutChangeListener(this)
    }

    /**
     * Does nothing when the record is null or any state grid or the pieces array is missing.
     * Whichever record is passed, recordNumData is cleared on exit.
     */
    private fun syncRecord(record: RecordNumData?) {
        if (record == null) {
            return
        }
        val pieces = pieces ?: return
        val stitched = stitchedCells ?: return
        val pattern = patternCells ?: return
        val errors = errorCells ?: return
        // Auto-saves when the combined drift since the last save passes 100. For example,
        // remaining going from 500 to 420 (80) while errors go from 0 to 25 (25) totals 105, which
        // triggers a save and a new snapshot.
        if (abs(savedRemainCount - remainCount) + abs(savedErrorCount - errorCount) > 100) {
            gameListener?.onAutoSave()
            savedRemainCount = remainCount
            savedErrorCount = errorCount
        }
        val errorNum = errorCount
        if (record.errorNum != errorNum) {
            gameListener?.onUpdateError(errorNum)
        }
        var total = 0
        var changed = false
        // Starts at 1 because piece 0 has no slot in colorRemainNums, and piece i is compared with
        // colorRemainNums[i - 1].
        for (index in 1 until pieces.size) {
            val piece = pieces[index]
            val cells = piece.cells
            val remain = piece.remainNum
            val recorded = record.colorRemainNums[index - 1]
            total += remain
            // Recounts only when the count changed and one side is zero, meaning a color just
            // became finished or unfinished; any other mismatch is simply summed into total.
            if (remain != recorded && (remain == 0 || recorded == 0)) {
                var count = 0
                for (row in 0 until rows) {
                    for (column in 0 until columns) {
                        if (cells[row][column] && pattern[row][column] && (!stitched[row][column] || errors[row][column])) {
                            count++
                        }
                    }
                }
                // A recount that differs from the stored value corrects the piece and shifts total
                // by the difference. The finish-state callback below fires whether or not a
                // correction was made.
                if (count != remain) {
                    piece.remainNum = count
                    total += count - remain
                    changed = true
                }
                gameListener?.onColorFinishStateChange(index)
            }
        }
        // updateCounts rebuilds the totals whenever the per-piece sum disagrees with remainCount
        // or any piece was corrected.
        if (total != remainCount || changed) {
            updateCounts()
        }
        val remainNum = remainCount
        if (record.totalRemain != remainNum) {
            gameListener?.onProgressChange(remainNum)
        }
        // Since && binds tighter than ||, this fires when 100 or fewer cells remain and the record
        // differs, or when more than 100 remain and the record held 100 or fewer. Remaining 80
        // with a record of 85 fires, 150 with 90 fires, and 150 with 200 does not.
        if (remainCount <= 100 && record.totalRemain != remainCount || remainCount > 100 && record.totalRemain <= 100) {
            gameListener?.onUpdateRemain(remainCount)
            val remain = remainCount
            if (remain == 0) {
                refreshFinishState()
            } else if (remain % 10 == 0 && !checkRemainCount()) {
                gameListener?.onUpdateRemain(remainCount)
            }
        }
        // A pending prop use is reported once with argument 2, and both prop flags are then reset.
        if (propUsed) {
            gameListener?.useProp(2)
            propUsed = false
            propActive = false
        }
        recordNumData = null
    }

    /**
     * Returns immediately when the vibration setting is off; otherwise it makes a 20 ms one-shot
     * vibration, choosing the API by SDK level.
     */
    private fun vibrate() {
        if (!(AppSettings.vibrationSetting.value as Boolean)) {
            return
        }
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(20L, -1), AudioAttributes.Builder().setUsage(14).build())
        } else if (sdkInt >= 21) {
            vibrator.vibrate(20L, AudioAttributes.Builder().setUsage(14).build())
        } else if (vibrator.hasVibrator()) {
            if (sdkInt >= 26) {
                val effect = VibrationEffect.createOneShot(20L, -1)
                vibrator.vibrate(effect)
            } else {
                vibrator.vibrate(20L)
            }
        }
    }

    /**
     * Each cell that still counts as remaining adds one to its color's piece through
     * incrementRemainNum, and no counts are cleared first. If no such cell exists the board is
     * finished, and onFinish fires only when notifyFinish is true.
     */
    private fun refreshFinishState(notifyFinish: Boolean = true) {
        val stitched = stitchedCells ?: return
        val pattern = patternCells ?: return
        val errors = errorCells ?: return
        val pieces = pieces ?: return
        val colors = colorIndexGrid ?: return
        var finished = true
        for (row in 0 until rows) {
            for (column in 0 until columns) {
                if (pattern[row][column] && (!stitched[row][column] || errors[row][column])) {
                    pieces[colors[row][column]].incrementRemainNum()
                    finished = false
                }
            }
        }
        if (finished) {
            if (notifyFinish) {
                gameListener?.onFinish()
            }
        } else {
            val selected = selectedColor
            // When the board is not finished, a selected color whose piece has reached zero is
            // reported through onColorFinishStateChange.
            if (selected != 0 && pieces[selected].remainNum == 0) {
                gameListener?.onColorFinishStateChange(selectedColor)
            }
        }
    }

    // Recounts the remaining cells; returns false if the stored count was out of date.
    private fun checkRemainCount(): Boolean {
        // Any missing grid or pieces array makes this report the count as current.
        val stitched = stitchedCells ?: return true
        val pattern = patternCells ?: return true
        val errors = errorCells ?: return true
        val pieces = pieces ?: return true
        val colors = colorIndexGrid ?: return true
        var count = 0
        for (row in 0 until rows) {
            for (column in 0 until columns) {
                if (pattern[row][column] && (!stitched[row][column] || errors[row][column])) {
                    count++
                }
            }
        }
        // On a mismatch the per-piece counts are rebuilt from scratch. Pieces flagged isFixed are
        // skipped both when zeroing and when counting, so they keep their stored values.
        if (count != remainCount) {
            for (piece in pieces) {
                if (!piece.isFixed) {
                    piece.remainNum = 0
                }
            }
            for (row in 0 until rows) {
                for (column in 0 until columns) {
                    if (pattern[row][column] && (!stitched[row][column] || errors[row][column])) {
                        val piece = pieces[colors[row][column]]
                        if (!piece.isFixed) {
                            piece.incrementRemainNum()
                        }
                    }
                }
            }
            remainCount = count
            return false
        }
        return true
    }

    /**
     * Both row and column ranges are inclusive. Positions start at the grid origin plus the first
     * index times cellSize, so left 10, cellSize 20 and firstColumn 3 place the first cell at x =
     * 70, then 90, and so on.
     */
    private fun drawCells(
        canvas: Canvas, firstRow: Int, firstColumn: Int, lastRow: Int, lastColumn: Int,
        left: Int, top: Int, cellSize: Int
    ) {
        var y = top + firstRow * cellSize
        for (row in firstRow..lastRow) {
            var x = left + firstColumn * cellSize
            for (column in firstColumn..lastColumn) {
                drawCell(canvas, row, column, x, y, true)
                x += cellSize
            }
            y += cellSize
        }
    }

    /**
     * Edges that are not hidden are merged into runs so that each continuous stretch becomes one
     * drawLine call.
     */
    private fun drawBorders(
        canvas: Canvas, firstRow: Int, firstColumn: Int, lastRow: Int, lastColumn: Int,
        left: Int, top: Int, cellSize: Float
    ) {
        val horizontal = horizontalEdges ?: return
        val vertical = verticalEdges ?: return
        // A range of n rows has n + 1 horizontal edges, so the loop runs to lastRow + 1 and
        // horizontalEdges must have that many rows.
        val edgeRow = lastRow + 1
        // Horizontal border segments, merged along each row edge
        for (row in firstRow..edgeRow) {
            var hidden = horizontal[row][firstColumn][0] and horizontal[row][firstColumn][1]
            val startX = left.toFloat()
            var segmentStart = firstColumn * cellSize + startX
            val y = row * cellSize + top
            for (column in firstColumn + 1..lastColumn) {
                // A line is emitted only when the hidden state flips. For example, if columns 0..3
                // have both-flags patterns false, false, true, false, lines run from 0 to 2 *
                // cellSize and from 3 * cellSize to 4 * cellSize.
                if (hidden != (horizontal[row][column][0] and horizontal[row][column][1])) {
                    val x = column * cellSize + startX
                    if (!hidden) {
                        canvas.drawLine(segmentStart, y, x, y, borderPaint)
                    }
                    hidden = !hidden
                    segmentStart = x
                }
            }
            // This closes the last open run at the far edge of the range, which the in-loop flips
            // never reach.
            if (!hidden) {
                canvas.drawLine(segmentStart, y, (lastColumn + 1) * cellSize + startX, y, borderPaint)
            }
        }
        // Vertical border segments, merged along each column edge
        val edgeColumn = lastColumn + 1
        // Mirrors the horizontal pass with rows and columns swapped; each column edge runs to
        // edgeRow * cellSize below top.
        for (column in firstColumn..edgeColumn) {
            var hidden = vertical[firstRow][column][0] and vertical[firstRow][column][1]
            val startY = top.toFloat()
            var segmentStart = firstRow * cellSize + startY
            val x = column * cellSize + left
            for (row in firstRow + 1..lastRow) {
                if (hidden != (vertical[row][column][0] and vertical[row][column][1])) {
                    val y = row * cellSize + startY
                    if (!hidden) {
                        canvas.drawLine(x, segmentStart, x, y, borderPaint)
                    }
                    hidden = !hidden
                    segmentStart = y
                }
            }
            if (!hidden) {
                canvas.drawLine(x, segmentStart, x, edgeRow * cellSize + startY, borderPaint)
            }
        }
    }
}
