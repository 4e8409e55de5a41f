/*
 * A pannable, zoomable cross-stitch board. It turns a pattern bitmap or a saved CanvasState into
 * per-cell grids (work cells, stitched cells, wrong stitches, piece index and edge flags), lets
 * touches stitch, erase, flood-fill or scan cells through toggleCell, and reports counts,
 * completion and visible pieces to a GameListener. Drawing keeps two caches in step with those
 * grids. The buffer pair (cacheBitmap/backBitmap) is painted at the integer level baseCellSize2
 * per cell and scaled by zoomScale in onDraw. The preview pair (previewBitmap/gridBitmap) is
 * painted at the rounded on-screen size cellSize2 and shown directly once drawVisibleArea has set
 * pendingRedraw. Each gesture snapshots statisticsData into currentRecord and collects
 * StitchRedoUndoOpt entries in pendingStitches; on release, applyProgress settles the counts and
 * commitPendingStitches pushes one undo step. workData, writeWorkData and loadWorkData write and
 * read the same grid and flag layout.
 */
package com.evnelia.app.cross.stitch.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener
import com.evnelia.app.cross.stitch.ad.BitmapListener
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.bean.PieceChange
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchPoint
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.bean.TipData
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.evnelia.app.cross.stitch.model.CanvasState
import com.evnelia.app.cross.stitch.model.ProgressRecord
import com.evnelia.app.cross.stitch.navigation.PatternRenderer2
import com.evnelia.app.cross.stitch.util.bytesToInts
import com.evnelia.app.cross.stitch.util.intListToBytes
import com.ixtafen.img_loader.ImgLoaderUtil
import com.ixtafen.img_loader.recycleWith
import com.ixtafen.sp_state_notifier.flag.IntFlagSet
import java.util.ArrayDeque
import java.util.HashSet
import java.util.Stack
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Registers itself as a layout listener in init, so a size change rebuilds the buffers, and as the
 * Handler.Callback of touchHandler, so the delayed press posted in ACTION_DOWN arrives in
 * handleMessage.
 */
class StitchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr),
    View.OnLayoutChangeListener,
    Handler.Callback {

    // === 基础数据 ===
    private var rowCount = 1
    /**
     * Every grid is indexed [row][column], so the first index runs to rowCount and the second to
     * columnCount. Both stay 1 until buildPieces or loadWorkData sets the pattern size.
     */
    private var columnCount = 1
    /**
     * True for each cell that holds a stitch, right or wrong. toggleCell sets it for a new stitch
     * and clears it when the stitch is removed; buildPieces also sets it for cells that start out
     * already stitched.
     */
    private var doneGrid: Array<BooleanArray>? = null
    /**
     * Marks a wrong stitch. toggleCell sets it when a colour other than the cell's own is stitched
     * with existsError on, and clears it when the right colour is stitched. Readers pair it with
     * doneGrid: a work cell still counts as remaining when it is unstitched or marked here.
     */
    private var filledGrid: Array<BooleanArray>? = null
    /**
     * The cells that belong to the work. toggleCell returns null for any other cell, and every
     * count, search and completion check skips them.
     */
    private var targetGrid: Array<BooleanArray>? = null
    /**
     * Index into colorBlocks of the piece each cell belongs to; 0 for a cell without a piece.
     */
    private var colorGrid: Array<IntArray>? = null
    /**
     * For a wrong stitch, the colour index it was made with. toggleCell returns this index when
     * the stitch is removed, so that undo can put the same wrong colour back.
     */
    private var colorIndexGrid: Array<IntArray>? = null
    /**
     * Pieces by index. Slot 0 is built without a colour, and the loops that count remaining cells
     * per piece start at 1.
     */
    private var colorBlocks: Array<StitchPiece>? = null
    /**
     * Horizontal edge flags, rowCount + 1 by columnCount by 2. Edge row r is the top of cell row
     * r. Side 1 is set when the cell below that edge is stitched or outside the work, and side 0
     * when the cell above it is. A line is drawn unless both sides are set, so the outer border
     * stays drawn.
     */
    private var colorMask: Array<Array<BooleanArray>>? = null
    /**
     * Vertical edge flags, rowCount by columnCount + 1 by 2, using the same scheme: edge column c
     * is the left side of cell column c, side 1 belongs to the cell to its right and side 0 to the
     * cell to its left.
     */
    private var columnEdges: Array<Array<BooleanArray>>? = null
    /**
     * The stitches made during the current gesture, each with its new colour (pos) and the value
     * toggleCell returned (oldPos). commitPendingStitches moves the list onto undoStack as one
     * step.
     */
    private var pendingStitches = ArrayList<StitchRedoUndoOpt>()
    private var selectedColor = 0
    /**
     * Undo steps with the oldest at the front. commitPendingStitches adds at the back and drops
     * from the front once there are 10 steps; undo takes from the back.
     */
    private var undoStack = ArrayDeque<ArrayList<StitchRedoUndoOpt>>()
    /**
     * Steps taken back by undo. Committing any new step clears it.
     */
    private var redoStack = Stack<ArrayList<StitchRedoUndoOpt>>()
    /**
     * Cell indexes (row * columnCount + column) of stitches in the order they were made, including
     * the steps dropped from the front of undoStack. workData appends the steps still on the
     * stack.
     */
    private var highlightIndexes: ArrayList<Int>? = null
    /**
     * Carries FLAG_BIT_14 and FLAG_BIT_15 from buildPieces or loadWorkData into the flags written
     * by workData and writeWorkData.
     */
    private val stateNotifier = IntFlagSet()

    // Indices of the pieces that have cells on screen
    private val shownPieceIndices = ArrayList<Int>()
    /**
     * Rebuilt by updateVisiblePieces and then copied into shownPieceIndices. Both lists are in
     * ascending index order, which the diff in notifySmartVisibleChange relies on.
     */
    private val visiblePieceIndices = ArrayList<Int>()
    /**
     * A copy of shownPieceIndices that notifySmartVisibleChange takes before the rebuild, so the
     * old and new lists can be compared.
     */
    private val previousSmartList = ArrayList<Int>()

    // === 进度 ===
    var remainCount = 0
        private set
    var errorCount = 0
        private set
    /**
     * Number of cells that belong to the work, set by buildPieces or loadWorkData.
     */
    var totalCount = 0
        private set
    /**
     * Error count and remaining count at the last auto-save; applyProgress saves again once the
     * counts have moved more than 100 away from them.
     */
    private var colorCount = 0
    private var lastRemain = 0
    /**
     * Snapshot of the counts taken at the first change of a gesture. applyProgress compares the
     * counts against it and then sets it back to null.
     */
    private var currentRecord: RecordNumData? = null

    // === 交互 ===
    private var isDrawing = false
    /**
     * Set when floodFill or collectStitchesAt changes cells. applyProgress clears it and calls
     * useProp with actionMode.
     */
    private var dirty = false
    var saved = true
    /**
     * Set by checkCompletion when no work cell is left unstitched or wrong, and by loadWorkData.
     */
    private var completed = false
    /**
     * Set once the grids exist. onDraw and onLayoutChange do nothing before that.
     */
    private var ready: Boolean = false
    /**
     * MODE_FILL or MODE_ERASE while isDrawing is true; handleMessage and ACTION_UP dispatch on it.
     */
    private var actionMode = 0
    /**
     * When false, toggleCell refuses a wrong colour instead of recording it as a wrong stitch.
     */
    private var existsError = false
    private var simpleOptMode = false
    /**
     * In single-point mode a press stitches only after the 200 ms delay or on release, and a move
     * beyond the touch slop pans instead of painting.
     */
    private var singlePointMode = false
    /**
     * When set, gray hint pixels are not written into colorBitmap and onDraw skips colorBitmap
     * entirely.
     */
    private var mysteryMode = false
    private var enableSmartMode = true
    private var tutorialViewOpen = false
    /**
     * Erase mode: selectColor(-1) sets it together with selectedColor 0, and selecting a colour
     * clears it.
     */
    private var paintDisabled = false
    /**
     * Detail mode. updateGridStyle sets it from the cell size, and it enables labels, grid lines,
     * the buffer path in onDraw and stitching by touch.
     */
    private var autoSelectOnScroll = false
    /**
     * When set together with detail mode at the end of a zoom animation or a release, it is
     * cleared and afterZoom is set instead.
     */
    private var autoSelectEnabled = false
    /**
     * Makes the next drawVisibleArea in detail mode select the colour that covers the most cells
     * on screen.
     */
    private var afterZoom = false
    /**
     * Asks the next redrawGrid in detail mode to recompute baseCellSize2 and repaint the whole
     * buffer; redrawGrid clears it.
     */
    private var animating = false
    /**
     * True once drawVisibleArea has painted previewBitmap for the current position. onDraw then
     * shows the preview directly, and the next drawVisibleArea only shifts it and paints the
     * strips that came into view. Setting it to false forces a full preview repaint and makes
     * onDraw scale the buffer or the tile bitmap instead.
     */
    private var pendingRedraw = false
    /**
     * Set by updateGridStyle below fullDetailCellSize; onDraw then draws the hint bitmaps.
     */
    private var hintEnabled = false
    /**
     * True while the loupe is up for a press. On release, animateZoom(false) clears it when the
     * hide animation ends.
     */
    private var inTapHold = false
    /**
     * Set through applyZoomMode. While it is set, ACTION_DOWN only starts a pan.
     */
    private var forceDrag: Boolean = false
    /**
     * Set when toggleCell takes back a wrong stitch with the undo flag. The next painting move
     * checks the first pending stitch once and then clears it.
     */
    private var checkFirstStitch: Boolean = false
    /**
     * Set by toggleCell when a correct stitch is erased or a wrong one is made. A pinch that
     * starts with fewer than 4 pending stitches then takes those stitches back.
     */
    private var autoFillOnPinch = false
    private var deferRedraw: Boolean = false
    /**
     * Set by checkFinished when a wrong stitch was found and scrolled to.
     */
    var errorVisible: Boolean = false
    /**
     * Set by dragTo once the view has been panned by a finger.
     */
    var moved: Boolean = false
    /**
     * Screen position that the loupe centres on.
     */
    var viewTouchX = 0f
    var viewTouchY = 0f
    /**
     * Receives progress, error, completion, zoom and selection events; every call site checks it
     * for null.
     */
    private var listener: GameListener? = null
    /**
     * Receives the one-pixel-per-cell bitmaps from buildPieces and loadWorkData, and the visible
     * range from onDraw.
     */
    private var dataSource: BitmapListener? = null

    // === 布局 ===
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * topInset and bottomInset move the vertical centre, (viewHeight + topInset - bottomInset) /
     * 2, that zoom and scroll use as their default pivot.
     */
    private var topInset = 0
    private var bottomInset = 0
    /**
     * Size of the preview pair. canvasHeight is taller than the view; see setViewHeight.
     */
    private var canvasWidth = 0
    private var canvasHeight = 0
    /**
     * Size of the buffer pair: the view size divided by minScale.
     */
    private var bufferWidth = 0
    private var bufferHeight = 0
    /**
     * Grid origin in base units. Cell column c starts on screen at (c * baseCellSize2 + offsetX) *
     * zoomScale, and offsetY works the same way for rows.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Grid origin on the preview in pixels, derived from offsetX by drawVisibleArea. It is also
     * what workData saves.
     */
    private var offsetX2 = 0
    private var offsetY2 = 0
    /**
     * Preview cell size in pixels: baseCellSize2 * zoomScale, rounded.
     */
    private var cellSize2 = 0
    /**
     * Integer level: the pixels per cell in the buffer pair. The on-screen cell size is
     * baseCellSize2 * zoomScale.
     */
    private var baseCellSize2 = 0
    /**
     * Fractional scale applied on top of the level. Level changes keep it between minScale and
     * maxScale.
     */
    private var zoomScale = 0f
    /**
     * Pixels per cell in tileBitmap and overlayBitmap: the screen width divided by columnCount,
     * plus 1.
     */
    private var cellSize: Int
    /**
     * Size of the buffer tiles (backStitchTemplate, backStitchScaled, cacheBitmap2).
     * resizeMoveBitmaps keeps it equal to the level.
     */
    private var brushSize = 0
    /**
     * Size of the preview tiles. drawVisibleArea sets it to cellSize2 when it rescales them.
     */
    private var bitmapSize = 0
    /**
     * Buffer origin and cell range of the last redrawGrid. The next call shifts the old image by
     * the change of origin and repaints only the strips beyond this range.
     */
    private var cachedOffsetX = 0
    private var cachedOffsetY = 0
    /**
     * Preview range of the last drawVisibleArea. cachedTileMinX holds the first row and
     * cachedTileMinY the first column; the Max pair holds the last row and last column minus one,
     * so readers add 1 back.
     */
    private var cachedTileMinX = 0
    private var cachedTileMinY = 0
    private var cachedTileMaxX = 0
    private var cachedTileMaxY = 0
    /**
     * Preview origin at the last drawVisibleArea, used to shift the old preview image.
     */
    private var cachedTileOffsetX = 0
    private var cachedTileOffsetY = 0
    private var cachedMinX = 0
    private var cachedMinY = 0
    private var cachedMaxX = 0
    private var cachedMaxY = 0
    /**
     * Pan limits in base units, set by updateOffsetBounds. Past them the rubber band damps the
     * movement.
     */
    private var maxOffsetX = 0f
    private var maxOffsetY = 0f
    private var minOffsetX = 0f
    private var minOffsetY = 0f
    // Rubber band: the drag position before damping, and the cached overscroll limits
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f
    /**
     * Half a buffer beyond each bound: the furthest point the rubber band lets the offset reach.
     */
    private var overScrollMaxY = 0f
    private var overScrollMinY = 0f
    private var overScrollMaxX = 0f
    private var overScrollMinX = 0f
    /**
     * Drag positions at which the rubber band stops. The plain values use the zoomIn curve with
     * its 1.25 factor, the Alt values the zoomOut curve.
     */
    private var dampedMaxY = 0f
    private var dampedMaxYAlt = 0f
    private var dampedMinY = 0f
    private var dampedMinYAlt = 0f
    private var dampedMaxX = 0f
    private var dampedMaxXAlt = 0f
    private var dampedMinX = 0f
    private var dampedMinXAlt = 0f
    /**
     * Damping powers. zoomIn true (flings) uses 0.66 with a factor of 0.8; zoomIn false (drags and
     * pinches) uses 0.8 alone.
     */
    private val zoomInExponent: Float
    private val zoomOutExponent: Float
    /**
     * 80 dp of room kept between an edge of the content and the matching edge of the view.
     */
    private var edgeMargin = 0f
    // Zoom limits, in pixels per cell
    private val cellScale: Float
    /**
     * Cell size in pixels at which the whole pattern fits the view, set in initBuffers. zoomOut
     * and zoomToFit stop there.
     */
    private var fitCellSize = 0f
    /**
     * Largest regular cell size: the pattern tile width times cellScale.
     */
    private var patternCellSize = 0f
    /**
     * Pinch limits in pixels per cell: by default 0.7 times fitCellSize and 2 times
     * patternCellSize.
     */
    private var minScaledCellSize = 0f
    private var maxScaledCellSize = 0f
    /**
     * 34 dp, set in initBuffers: the cell size that findNearestCell, scrollToCell and
     * animateToPosition zoom to.
     */
    private var animMode = 0
    /**
     * Factor applied on each zoomIn or zoomOut call.
     */
    private var zoomStep: Float = 0f
    /**
     * Below this cell size the view leaves detail mode; between it and fullDetailCellSize the grid
     * fades.
     */
    private var minDetailCellSize = 0
    private var fullDetailCellSize = 0
    private var minScaleRatio = 0.7f
    private var maxScaleRatio = 2.0f
    private var scaleLimit = 0
    private var scaleBias = 0f

    // === 渲染 ===
    private var patternBitmap: Bitmap
    /**
     * Source tile for unstitched cells; currentFill and backStitchScaled are scaled copies of it.
     */
    private val blankBitmap: Bitmap
    /**
     * Source tile for cells of pieces with clear set.
     */
    private val blankOutlineBitmap: Bitmap
    /**
     * A square the size of the pattern tile with the warning icon in its middle 80%. It is drawn
     * over the tiles of wrong stitches.
     */
    private val warningBitmap: Bitmap
    /**
     * Preview-size tiles at cellSize2: currentBackground for stitched cells and currentFill for
     * unstitched ones. borderBitmap2 is the tile for clear pieces at the same size.
     */
    private var currentBackground: Bitmap
    private var currentFill: Bitmap
    private var borderBitmap2: Bitmap
    /**
     * Buffer-size tile for clear pieces.
     */
    private var blankTile: Bitmap
    /**
     * Buffer-size tiles at brushSize: backStitchScaled for unstitched cells and backStitchTemplate
     * for stitched ones.
     */
    private var backStitchScaled: Bitmap
    private var backStitchTemplate: Bitmap
    /**
     * patternBitmap scaled to cellSize, created once and tinted per piece for tileBitmap.
     */
    private var scaledBitmap: Bitmap? = null
    /**
     * warningBitmap scaled to bitmapSize; it is dropped when the preview size changes.
     * cacheBitmap2 is the same at brushSize.
     */
    private var cachedBitmap: Bitmap? = null
    private var cacheBitmap2: Bitmap? = null
    /**
     * The whole pattern at cellSize per cell, with stitched cells painted in. onDraw shows it
     * scaled when out of detail mode.
     */
    private var tileBitmap: Bitmap? = null
    private var tileCanvas: Canvas? = null
    /**
     * Same size as tileBitmap, holding the textured background under unstitched cells. toggleCell
     * clears a cell's square on this bitmap when the cell is stitched.
     */
    private var overlayBitmap: Bitmap? = null
    private var auxCanvas: Canvas? = null
    /**
     * Draws into cacheBitmap. redrawGrid swaps it with backCanvas/backBitmap so that the previous
     * frame can be copied in, shifted.
     */
    private var mainCanvas: Canvas? = null
    private var backCanvas: Canvas? = null
    private var cacheBitmap: Bitmap? = null
    private var backBitmap: Bitmap? = null
    /**
     * The preview pair at cellSize2 per cell. drawVisibleArea swaps previewBitmap with gridBitmap
     * in the same way.
     */
    private var previewBitmap: Bitmap? = null
    private var animCanvas: Canvas? = null
    private var gridBitmap: Bitmap? = null
    private var gridCanvas: Canvas? = null
    /**
     * One pixel per cell: the gray colour of each unstitched cell, cleared when the cell is
     * stitched.
     */
    private var colorBitmap: Bitmap? = null
    /**
     * One pixel per cell: the colour of each correctly stitched cell.
     */
    private var fillBitmap: Bitmap? = null
    /**
     * One pixel per cell: BACKGROUND_COLOR under unstitched cells and transparent under stitched
     * ones. onDraw scales it up as a hint layer.
     */
    private var gridBitmap2: Bitmap? = null
    /**
     * Loader cache keys that releaseBitmaps removes.
     */
    private var imageKey: String? = null
    private var stitchImageKey: String? = null
    private val gridPaint: Paint
    private val strokePaint: Paint
    private var gridStrokeWidth = 0f
    private val cursorPaint: Paint
    /**
     * Alpha for the gridBitmap2 hint layer, set by updateGridStyle; colorBitmap is drawn at a
     * fifth of it.
     */
    private var gridAlpha = 0
    /**
     * Alpha for overlayBitmap below minDetailCellSize; it rises as the cell size falls toward
     * fitCellSize.
     */
    private var alphaB = 0
    private val xferMode: PorterDuffXfermode
    /**
     * Uses the CLEAR transfer mode, so drawing a rect with it erases that square.
     */
    private var fillPaint: Paint
    /**
     * Paints the tiled background texture whose shader initBitmaps sets.
     */
    private var gridPaint2 = Paint()
    private val drawFilter: PaintFlagsDrawFilter
    private val cellRect = Rect()

    // -- Loupe --
    private var borderBitmap: Bitmap
    /**
     * Draws into borderBitmap, where each frame the preview around the touch point is clipped to a
     * circle.
     */
    private var canvas: Canvas
    /**
     * The mask drawable, scaled to 612/360 of the borderBitmap size and drawn behind the circle.
     */
    private var loupeBitmap: Bitmap
    private var loupePaint: Paint = Paint()
    private var xfermode: PorterDuffXfermode
    /**
     * Vertical offset of the fully shown loupe: minus 3/8 of the borderBitmap width, which puts
     * the loupe above the finger.
     */
    private val zoomHiddenOffset: Float
    /**
     * Loupe scale, 0.2 at rest and 1.0 when fully shown, derived from zoomOffset.
     */
    private var scaleFactor: Float
    /**
     * Animated by animateZoom between 0 and zoomHiddenOffset.
     */
    private var zoomOffset: Float = 0.0f
    private var loupeAnimator: ValueAnimator? = null
    /**
     * Reused by onDraw to place the scaled loupe mask and border.
     */
    private var drawMatrix: Matrix = Matrix()
    private val drawMatrix2: Matrix = Matrix()

    // === 手势 ===
    private var zoomAnimator: ValueAnimator? = null
    private var flingAnimator: ValueAnimator? = null
    private var velocityTracker: VelocityTracker? = null
    private var minFlingVelocity: Int = 0
    private var maxFlingVelocity: Int = 0
    /**
     * Delivers the delayed press (message 0) to handleMessage 200 ms after ACTION_DOWN. Moves and
     * releases remove the message when they take over the gesture.
     */
    private val touchHandler: Handler = Handler(Looper.getMainLooper(), this)
    private var touchSlopSquared: Int = 0 // 点击误差阈值（平方）
    private val vibrator: Vibrator
    private var touchAnchored: Boolean = false // 已记录本次手势的起点
    private var pinching: Boolean = false // 双指缩放过
    private var isDragging: Boolean = false // 正在拖动
    private var touchHandled: Boolean = false
    private var pressPending: Boolean = false // 已发送延迟按压消息
    /**
     * Finger distance when the pinch was anchored; later distances are divided by it.
     */
    private var startDistance = 0.0
    /**
     * Gesture anchor in screen pixels, with the offsets, level and zoom at that moment. A pinch
     * re-anchors at its midpoint.
     */
    private var startX: Float = 0f
    private var startY: Float = 0f
    private var startCellSize: Int = 0
    private var startScale: Float = 0f
    private var startOffsetX: Float = 0f
    private var startOffsetY: Float = 0f
    /**
     * Cell under ACTION_DOWN, -1 when the touch is left of or above the grid.
     */
    private var touchRow: Int = 0
    private var touchColumn: Int = 0
    /**
     * Touch position divided by zoomScale, in the same base units as offsetX.
     */
    private var touchGridX: Float = 0f
    private var touchGridY: Float = 0f
    /**
     * On-screen cell size at ACTION_DOWN, compared with the size at release for the quick-tap
     * zoom.
     */
    private var touchCellSize: Float = 0f
    private var touchDownTime: Long = 0L // 本次按下时间
    /**
     * Previous drag position in base units. handleDrag uses it to take the direction of a jump
     * over several cells.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Previous cell of the drag; -1 until the first press.
     */
    private var lastRow = -1
    private var lastColumn = -1

    init {
        // patternCellSize is the pattern tile width times this value.
        cellScale = 2.0f
        // The scale steps below live in the companion object, so this check sets them for every
        // StitchView, and zoomScale further down must read midScale only after they are
        // assigned.
        val displayMetrics = resources.displayMetrics
        // Use coarser scale steps when memory is tight
        if (Runtime.getRuntime().maxMemory() / 2 < displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * 5) {
            // The coarse steps apply when five screen-sized ARGB bitmaps would need more than half
            // the heap: 1080 by 2400 pixels at 4 bytes, times 5, is about 51.8 MB, which exceeds
            // 48 MB, half of a 96 MB heap. minScale also divides the view size to give the buffer
            // size.
            minScale = 2.0f
            midScale = 4.0f
            maxScale = 8.0f
        } else {
            minScale = 1.0f
            midScale = 2.0f
            maxScale = 4.0f
        }
        // Colour 1 starts selected; buildPieces and loadWorkData set the selection again.
        selectedColor = 1
        existsError = AppSettings.existsErrorOpt.value
        simpleOptMode = AppSettings.simpleOptMode.value
        singlePointMode = true
        // The loupe's working square is 210 dp wide, using AppSettings.density.
        borderBitmap = resources.displayMetrics.let {
            val size = (AppSettings.density * 210).toInt()
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        }
        canvas = Canvas(borderBitmap)
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val maskSource = BitmapFactory.decodeResource(resources, R.drawable.img_view_mask)
        val maskSize = borderBitmap.width * 612 / 360
        loupeBitmap = Bitmap.createScaledBitmap(maskSource, maskSize, maskSize, true)
        zoomHiddenOffset = -borderBitmap.width * 3 / 8.0f
        scaleFactor = 1.0f
        fillPaint = Paint()
        blankBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_blank5)
        blankOutlineBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_blank_outline5)
        // The stitched tile is the pattern drawable blended with the blank outline. The other
        // stitched tiles are scalings and tints of it.
        patternBitmap = PatternRenderer2.blendPatterns(
            BitmapFactory.decodeResource(resources, R.drawable.pattern3),
            blankOutlineBitmap
        )
        // Every tile starts as an unscaled source; drawVisibleArea and resizeMoveBitmaps rescale
        // them once the cell sizes are known.
        backStitchTemplate = patternBitmap
        currentBackground = patternBitmap
        blankTile = blankOutlineBitmap
        borderBitmap2 = blankOutlineBitmap
        backStitchScaled = blankBitmap
        currentFill = blankBitmap
        // Sizes stay at 1 until initBitmaps, initBuffers and the first level set them.
        cellSize = 1
        brushSize = 1
        bitmapSize = 1
        fitCellSize = 1.0f
        patternCellSize = 1.0f
        minScaledCellSize = 1.0f
        maxScaledCellSize = 1.0f
        animMode = 1
        zoomStep = 1.5f
        minDetailCellSize = 2
        fullDetailCellSize = 1
        gridPaint = Paint()
        strokePaint = Paint()
        // A grid line is 1 dp wide at full detail; updateGridStyle thins it as cells shrink.
        gridStrokeWidth = resources.displayMetrics.density
        cursorPaint = Paint()
        gridAlpha = 255
        alphaB = 255
        drawFilter = PaintFlagsDrawFilter(3, 0)
        // Used by fillPaint, so drawing with fillPaint erases pixels.
        xferMode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        baseCellSize2 = 1
        // This reads midScale after the memory check has assigned it.
        zoomScale = midScale
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        zoomInExponent = 0.66f
        zoomOutExponent = 0.8f
        edgeMargin = resources.displayMetrics.density * 80
        // Both calls need the paints and context already set up above.
        initFlingVelocity()
        initPaints()
        val scaledTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
        // Kept squared so that moves can be compared against squared distances without taking a
        // square root.
        touchSlopSquared = scaledTouchSlop * scaledTouchSlop
        val warningSize = patternBitmap.width
        warningBitmap = Bitmap.createBitmap(warningSize, warningSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(warningBitmap)
        val warningSource = BitmapFactory.decodeResource(resources, R.drawable.ic_blank_warning)
        val rect = Rect(0, 0, warningSource.width, warningSource.height)
        val rectF = RectF(
            warningBitmap.width * 0.1f,
            warningBitmap.height * 0.1f,
            warningBitmap.width * 0.9f,
            warningBitmap.height * 0.9f
        )
        val paint = Paint()
        paint.isFilterBitmap = true
        canvas.drawBitmap(warningSource, rect, rectF, paint)
        // The first layout of a non-zero size, once ready, builds the buffers through
        // onLayoutChange.
        addOnLayoutChangeListener(this)
    }

    /**
     * Slides and grows the loupe: zoomOffset animates over 100 ms toward zoomHiddenOffset when
     * showing and back to 0 when hiding. A running loupe animation is cancelled first, so the new
     * one starts from the current offset.
     */
    private fun animateZoom(show: Boolean) {
        val valueAnimatorOfFloat: ValueAnimator
        val valueAnimator = this.loupeAnimator
        if (valueAnimator != null && valueAnimator.isRunning) {
            valueAnimator.cancel()
        }
        if (show) {
            valueAnimatorOfFloat = ValueAnimator.ofFloat(*floatArrayOf(this.zoomOffset, zoomHiddenOffset))
        } else {
            valueAnimatorOfFloat = ValueAnimator.ofFloat(*floatArrayOf(this.zoomOffset, 0.0f))
        }
        valueAnimatorOfFloat.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                // scaleFactor is taken from zoomOffset before the new value is stored, so it lags
                // one frame. Halfway up the scale is 0.5 * 0.8 + 0.2 = 0.6.
                scaleFactor = zoomOffset / zoomHiddenOffset * 0.8f + 0.2f
                zoomOffset = valueAnimator.animatedValue as Float
                invalidate()
            }
        })

        if (!show) {
            // inTapHold is cleared only when a hide animation ends; showing does not set it here.
            valueAnimatorOfFloat.addListener(object : AnimatorEndListener() {
                override fun onAnimationEnd(animator: Animator) {
                    inTapHold = false
                }
            })
        }
        valueAnimatorOfFloat.setDuration(100L)
        valueAnimatorOfFloat.start()
        // Kept so the next call can cancel this animation.
        this.loupeAnimator = valueAnimatorOfFloat
    }


    /**
     * Moves to grid offset (minOffsetX, minOffsetY) at scale pixels per cell, after limiting the
     * offsets so the content keeps its edge padding or stays centred. Returns false when the view
     * is already there within 0.001, which lets zoomToFit and its callers tell whether anything
     * changed. Otherwise it animates through animatePanZoom or applies the change at once.
     */
    private fun applyPanZoom(
        minOffsetX: Float,
        minOffsetY: Float,
        scale: Float,
        animate: Boolean = true,
        fromPivotX: Float = viewWidth / 2.0f,
        fromPivotY: Float = (viewHeight + topInset - bottomInset) / 2.0f,
        toPivotX: Float = viewWidth / 2.0f,
        toPivotY: Float = (viewHeight + topInset - bottomInset) / 2.0f,
        duration: Long? = null
    ): Boolean {
        val width = this.viewWidth
        val cellWidthAtScale = columnCount
        // columnCount times scale is the on-screen content width. View 1000, columnCount 200, scale 4
        // gives padding 100 on each side.
        var paddingX = (width - cellWidthAtScale * scale) / 2.0f
        val minPadding = edgeMargin
        // Content wider than the view by more than 2 * edgeMargin gets a fixed edgeMargin
        // padding; a smaller overflow is padded by its own half-excess.
        if (paddingX < -minPadding) {
            paddingX = minPadding
        } else if (paddingX < 0.0f) {
            paddingX = -paddingX
        }
        val totalHeight = this.viewHeight
        val cellHeightAtScale = rowCount
        var paddingY = (totalHeight - cellHeightAtScale * scale) / 2.0f
        if (paddingY < -minPadding) {
            paddingY = minPadding
        } else if (paddingY < 0.0f) {
            paddingY = -paddingY
        }
        // Limits are in grid units. With view 1000, columnCount 300, scale 4 and padding 100,
        // maxOffsetX is 25 and overflowX is -75.
        var maxOffsetX = paddingX / scale
        var maxOffsetY = paddingY / scale
        var overflowX = (width - paddingX) / scale - cellWidthAtScale
        var overflowY = (totalHeight - paddingY) / scale - cellHeightAtScale
        // Should the lower limit pass the upper one, both collapse to their mean, which centres
        // the content on that axis.
        if (overflowX > maxOffsetX) {
            maxOffsetX = (overflowX + maxOffsetX) / 2
            overflowX = maxOffsetX
        }
        if (overflowY > maxOffsetY) {
            maxOffsetY = (overflowY + maxOffsetY) / 2
            overflowY = maxOffsetY
        }
        // The requested offsets are clamped into [overflow, maxOffset]; with view 1000,
        // columnCount 300, scale 4 and padding 100, a request of -100 becomes -75 and one of 40
        // becomes 25.
        val targetOffsetX = Math.min(maxOffsetX, Math.max(minOffsetX, overflowX))
        val targetOffsetY = Math.min(maxOffsetY, Math.max(minOffsetY, overflowY))
        // The bounds are computed from the current zoomScale, not from the target scale.
        updateOffsetBounds()
        if (zoomAnimator != null && zoomAnimator!!.isRunning) {
            zoomAnimator?.cancel()
        }
        val currentOffsetX = offsetX
        val currentOffsetY = offsetY
        // offsetX/offsetY are stored multiplied by baseCellSize2, and the full scale is baseCellSize2
        // * zoomScale, so both are divided back out before comparing.
        if (Math.abs(targetOffsetX - currentOffsetX / baseCellSize2) > 0.001f || Math.abs(targetOffsetY - currentOffsetY / baseCellSize2) > 0.001f || Math.abs(
                scale - baseCellSize2 * zoomScale
            ) > 0.001f
        ) {
            if (animate) {
                animatePanZoom(
                    targetOffsetX,
                    targetOffsetY,
                    scale,
                    fromPivotX,
                    fromPivotY,
                    toPivotX,
                    toPivotY,
                    duration
                )
            } else {
                // Splits scale into an integer step and a remainder. With midScale 2, scale 5
                // gives step 3 (2.5 rounds up) and zoomScale 1.667; scale 0.7 rounds to 0 and is
                // raised to step 1 with zoomScale 0.7.
                val newStep = Math.max((scale / midScale).roundToInt(), 1)
                baseCellSize2 = newStep
                zoomScale = scale / newStep.toFloat()
                offsetX = targetOffsetX * newStep
                offsetY = targetOffsetY * newStep
                // Order matters: the bounds need the new zoomScale, refreshOffsets derives the
                // drag offsets from those bounds, updateGridStyle chooses the mode that redrawGrid
                // and drawVisibleArea depend on, and pendingRedraw false forces a full preview
                // repaint.
                updateOffsetBounds()
                refreshOffsets()
                updateGridStyle()
                redrawGrid(true)
                pendingRedraw = false
                if (!deferRedraw) {
                    drawVisibleArea()
                    invalidate()
                }
                // The visible pieces are re-listed after the jump so the listener sees the new
                // screen.
                notifySmartVisibleChange()
            }
            return true
        } else {
            return false
        }
    }


    // Collects fillable stitches within a radius of 7 cells, alternating the scan direction per line
    private fun collectStitchesAt(centerX: Int, centerY: Int): Boolean {
        val areaFlags = doneGrid ?: return false
        val visibleFlags = targetGrid ?: return false
        val markerFlags = filledGrid ?: return false
        val colorMatrix = colorGrid ?: return false
        // The distance test cuts the 13 by 13 box down to a disk: offset (6, 3) is at 6.7 and is
        // taken, while (6, 4) is at 7.2 and is skipped.
        val radius = 6
        val minRow = Math.max(0, centerY - radius)
        val maxRow = Math.min(columnCount - 1, centerY + radius)
        val minColumn = Math.max(0, centerX - radius)
        val maxColumn = Math.min(rowCount - 1, centerX + radius)
        var collected = false
        var column = minColumn
        while (column <= maxColumn) {
            // Even columns walk rows downward and odd columns upward, so stitches enter
            // pendingStitches in a snake order.
            if (column % 2 == 0) {
                var row = minRow
                while (row <= maxRow) {
                    val distance = Math.sqrt(
                        Math.pow((row - centerY).toDouble(), 2.0) +
                            Math.pow((column - centerX).toDouble(), 2.0)
                    )
                    if (distance < 7) {
                        if (visibleFlags[column][row]) {
                            // A cell qualifies when it is visible and either outside doneGrid or
                            // marked in filledGrid, and toggleCell returns a non-null index.
                            if (!areaFlags[column][row] || markerFlags[column][row]) {
                                // toggleCell runs without the undo flag, so a stitched cell, even
                                // a wrong one, returns null; only unstitched work cells actually
                                // change.
                                val colorIndex = toggleCell(
                                    column,
                                    row,
                                    colorMatrix[column][row]
                                )
                                if (colorIndex != null) {
                                    pendingStitches.add(
                                        StitchRedoUndoOpt(
                                            column,
                                            row,
                                            colorMatrix[column][row],
                                            colorIndex
                                        )
                                    )
                                    saved = false
                                    collected = true
                                }
                            }
                        }
                    }
                    row++
                }
            } else {
                var row = maxRow
                while (row >= minRow) {
                    val distance = Math.sqrt(
                        Math.pow((row - centerY).toDouble(), 2.0) +
                            Math.pow((column - centerX).toDouble(), 2.0)
                    )
                    if (distance < 7) {
                        if (visibleFlags[column][row]) {
                            if (!areaFlags[column][row] || markerFlags[column][row]) {
                                val colorIndex = toggleCell(
                                    column,
                                    row,
                                    colorMatrix[column][row]
                                )
                                if (colorIndex != null) {
                                    pendingStitches.add(
                                        StitchRedoUndoOpt(
                                            column,
                                            row,
                                            colorMatrix[column][row],
                                            colorIndex
                                        )
                                    )
                                    saved = false
                                    collected = true
                                }
                            }
                        }
                    }
                    row--
                }
            }
            column++
        }
        if (collected) {
            dirty = true
            invalidate()
        }
        return collected
    }

    // Scanline flood fill over the connected cells that share the start cell's color
    private fun floodFill(startRow: Int, startCol: Int): Boolean {
        // Returns false without the grids, or when the start cell is outside the grid, not part of
        // the work, already stitched or has piece 0.
        val done = doneGrid ?: return false
        val target = targetGrid ?: return false
        val colors = colorGrid ?: return false
        val blocks = colorBlocks ?: return false

        if (startRow < 0 || startCol < 0 || startRow >= rowCount || startCol >= columnCount) return false
        if (!target[startRow][startCol] || done[startRow][startCol] || colors[startRow][startCol] == 0) return false

        val stack = Stack<StitchPoint>()
        stack.push(StitchPoint(startRow, startCol))
        val colorIdx = colors[startRow][startCol]
        val targetColorKey = colorIdx
        val block = blocks[targetColorKey]
        var modified = false

        val visited = Array(rowCount) { BooleanArray(columnCount) }
        val blockMap = block.map
        // A copy of the piece's cell map. The fill spreads through these cells whether or not they
        // are work cells or already stitched; toggleCell skips the cells it cannot change.
        val mask = Array(rowCount) { BooleanArray(0) }
        for (r in 0 until rowCount) {
            val row = BooleanArray(columnCount)
            System.arraycopy(blockMap[r], 0, row, 0, getColumns())
            mask[r] = row
        }

        // The start cell is stitched before the loop. When the loop reaches it again, toggleCell
        // returns null because the cell is already done.
        val startStitch = toggleCell(startRow, startCol, targetColorKey)
        if (startStitch != null) {
            pendingStitches.add(StitchRedoUndoOpt(startRow, startCol, targetColorKey, startStitch))
            saved = false
            modified = true
        }

        while (!stack.isEmpty()) {
            val current = stack.pop()
            if (visited[current.row][current.column]) continue

            // Each popped seed is widened up and down its column to the full run of mask cells.
            // With mask rows 3 to 7 and a seed at 5, top stops at 2 and bottom at 8, and the
            // adjustments below give the run 3..7.
            var top = current.row
            var bottom = current.row
            var center = current.column

            while (--top >= 0 && mask[top][center]) Unit
            while (++bottom < rowCount && mask[bottom][center]) Unit

            top++
            bottom--

            var colorKey = targetColorKey
            if (top <= bottom) {
                for (y in top..bottom) {
                    // Marking the whole run as visited stops later seeds in the same run from
                    // repeating it.
                    visited[y][center] = true
                    val stitch = toggleCell(y, center, colorKey)
                    if (stitch != null) {
                        pendingStitches.add(StitchRedoUndoOpt(y, center, colorKey, stitch))
                        saved = false
                        modified = true
                    }
                }
            }
            // Seeds the column to the right, one seed per run: a cell is pushed when it is in the
            // mask, unvisited and the cell below it is outside the mask, which is the lowest cell
            // of a run within top..bottom-1. The cell beside bottom is pushed too, to cover a run
            // that continues past bottom.
            if (center < columnCount - 1) {
                if (top < bottom) {
                    for (y in top until bottom) {
                        if (mask[y][center + 1] && !visited[y][center + 1] && !mask[y + 1][center + 1]) {
                            stack.push(StitchPoint(y, center + 1))
                        }
                    }
                }
                if (mask[bottom][center + 1] && !visited[bottom][center + 1]) {
                    stack.push(StitchPoint(bottom, center + 1))
                }
            }
            // Seeds the column to the left with the same rule as the right.
            if (center > 0) {
                if (top < bottom) {
                    for (y in top until bottom) {
                        if (mask[y][center - 1] && !visited[y][center - 1] && !mask[y + 1][center - 1]) {
                            stack.push(StitchPoint(y, center - 1))
                        }
                    }
                }
                if (mask[bottom][center - 1] && !visited[bottom][center - 1]) {
                    stack.push(StitchPoint(bottom, center - 1))
                }
            }
        }

        // checkCompletion recounts every piece after the fill and may call onFinish; invalidate
        // runs either way.
        if (modified) {
            checkCompletion(completeFirst = true)
            dirty = true
            invalidate()
        } else {
            invalidate()
        }
        return modified
    }

    /**
     * Example: a 1080 px wide screen and 200 columns give a cellSize of 6, so tileBitmap and
     * overlayBitmap are 1200 px wide.
     */
    private fun initBitmaps() {
        cellSize = resources.displayMetrics.widthPixels / columnCount + 1
        val tileW = columnCount * cellSize
        val tileH = cellSize * rowCount

        // tileBitmap
        val bmp = Bitmap.createBitmap(tileW, tileH, Bitmap.Config.ARGB_8888)
        tileBitmap = bmp
        tileCanvas = Canvas(bmp)

        // overlayBitmap
        val overlayW = columnCount * cellSize
        val overlayH = cellSize * rowCount
        val overlay = Bitmap.createBitmap(overlayW, overlayH, Bitmap.Config.ARGB_8888)
        overlayBitmap = overlay
        auxCanvas = Canvas(overlay)

        // The background texture repeats in both directions, so any rect drawn with gridPaint2
        // shows it aligned to the bitmap.
        gridPaint2.shader = BitmapShader(BitmapFactory.decodeResource(resources, R.drawable.bg_piece5), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        bmp.recycleWith()
        overlay.recycleWith()
    }

    /**
     * Draws on the preview each edge of cell (row, col) whose neighbour is not stitched, reading
     * the edge flags laid out at colorMask and columnEdges. The row + 1 and col + 1 lookups stay
     * in range because those arrays have one extra edge row or column.
     */
    private fun drawCellBorders(row: Int, col: Int) {
        val mask = colorMask ?: return
        val columnMask = columnEdges ?: return
        val canvas = animCanvas ?: return

        val x = (offsetX2 + col * cellSize2).toFloat()
        val y = (offsetY2 + row * cellSize2).toFloat()
        val r = x + cellSize2
        val b = y + cellSize2

        // 上边
        if (!mask[row][col][0]) canvas.drawLine(x, y, r, y, strokePaint)
        // 下边
        if (!mask[row + 1][col][1]) canvas.drawLine(x, b, r, b, strokePaint)
        // 左边
        if (!columnMask[row][col][0]) canvas.drawLine(x, y, x, b, strokePaint)
        // 右边
        if (!columnMask[row][col + 1][1]) canvas.drawLine(r, y, r, b, strokePaint)
    }

    /**
     * After a cell on the preview changes, this redraws each stitched neighbour and its borders,
     * because the line between the two cells must appear or vanish. mask[row][col][0] set means
     * the cell above is stitched; the row > 0 and row < rowCount - 1 tests keep the neighbour
     * inside the grid.
     */
    private fun refreshNeighbors(row: Int, col: Int) {
        val mask = colorMask ?: return
        val columnMask = columnEdges ?: return
        val canvas = animCanvas ?: return

        if (mask[row][col][0] && row > 0) {
            val r = row - 1
            drawCell(canvas, r, col, offsetX2 + col * cellSize2, offsetY2 + r * cellSize2, true)
            drawCellBorders(r, col)
        }
        if (mask[row + 1][col][1] && row < rowCount - 1) {
            val r = row + 1
            drawCell(canvas, r, col, offsetX2 + col * cellSize2, offsetY2 + r * cellSize2, true)
            drawCellBorders(r, col)
        }
        if (columnMask[row][col][0] && col > 0) {
            val c = col - 1
            drawCell(canvas, row, c, offsetX2 + c * cellSize2, offsetY2 + row * cellSize2, true)
            drawCellBorders(row, c)
        }
        if (columnMask[row][col + 1][1] && col < columnCount - 1) {
            val c = col + 1
            drawCell(canvas, row, c, offsetX2 + c * cellSize2, offsetY2 + row * cellSize2, true)
            drawCellBorders(row, c)
        }
    }

    /**
     * Reconciles the counters after a gesture against record, the statisticsData snapshot taken
     * when the gesture began, and fires listener updates only for what changed. A null record
     * returns at once, so the dirty handling below is skipped too.
     */
    private fun applyProgress(record: RecordNumData?) {
        val r = record ?: return
        val blocks = colorBlocks ?: return
        val done = doneGrid ?: return
        val target = targetGrid ?: return
        val filled = filledGrid ?: return

        // 自动保存（进度变化大时）
        if (Math.abs(lastRemain - remainCount) + Math.abs(colorCount - errorCount) > 100) {
            listener?.onAutoSave()
            lastRemain = remainCount
            colorCount = errorCount
        }

        if (r.totalError != errorCount) listener?.onUpdateError(errorCount)

        var total = 0
        var colorFinished = false

        // oldRemain is the piece's count now and newRemain the count in the snapshot. When they
        // differ and one of them is 0, the piece has just finished or reopened, so its count is
        // checked against the grids before onColorFinishStateChange.
        for (i in 1 until blocks.size) {
            val color = blocks[i]
            val map = color.map
            val oldRemain = color.remainNum
            val newRemain = r.colorRemains[i - 1]
            total += oldRemain

            if (oldRemain != newRemain && (oldRemain == 0 || newRemain == 0)) {
                var count = 0
                for (y in 0 until rowCount) {
                    for (x in 0 until columnCount) {
                        if (map[y][x] && target[y][x] && (!done[y][x] || filled[y][x])) count++
                    }
                }
                if (count != oldRemain) {
                    color.remainNum = count
                    total += count - oldRemain
                    colorFinished = true
                }
                listener?.onColorFinishStateChange(i)
            }
        }

        // A mismatch between the summed piece counts and remainCount, or any corrected piece,
        // triggers a full recount.
        if (total != remainCount || colorFinished) updateStitchCounts()
        if (r.totalRemain != remainCount) listener?.onProgressChange(remainCount)

        // The remaining-count banner updates whenever the count changes at or below 100, and once
        // when it climbs back above 100: a snapshot of 105 going to 98 reports 98, and 98 going to
        // 103 reports 103.
        if (((remainCount <= 100 && r.totalRemain != remainCount) || (remainCount > 100 && r.totalRemain <= 100))) {
            listener?.onUpdateRemain(remainCount)
            if (remainCount == 0) {
                checkCompletion(completeFirst = true)
            } else if (remainCount % 10 == 0) {
                if (!recountRemaining()) listener?.onUpdateRemain(remainCount)
            }
        }

        if (dirty) {
            dirty = false
            isDrawing = false
            listener?.useProp(actionMode)
        }
        // Cleared so that the next gesture takes a fresh snapshot.
        currentRecord = null
    }

    /**
     * Recounts every piece's remaining cells from the grids (pieces with clear set keep their
     * counts) and sets completed when no work cell is unstitched or wrong. remainCount itself is
     * left unchanged. completeFirst false suppresses onFinish, which loadWorkData and
     * resetUnfinishedProgress rely on.
     */
    private fun checkCompletion(completeFirst: Boolean = true) {
        val done = doneGrid ?: return
        val target = targetGrid ?: return
        val filled = filledGrid ?: return
        val blocks = colorBlocks ?: return
        val colors = colorGrid ?: return
        var allDone = true
        for (color in blocks) {
            if (!color.clear) color.remainNum = 0
        }
        for (y in 0 until rowCount) {
            for (x in 0 until columnCount) {
                if (target[y][x] && (!done[y][x] || filled[y][x])) {
                    blocks[colors[y][x]].incrementRemainNum()
                    allDone = false
                }
            }
        }
        if (allDone) {
            completed = true
            if (completeFirst) listener?.onFinish()
        } else if (selectedColor != 0 && blocks[selectedColor].remainNum == 0) {
            listener?.onColorFinishStateChange(selectedColor)
        }
    }

    /**
     * Returns true when remainCount already matches the grids or a grid is missing. Otherwise it
     * rebuilds the per-piece counts, stores the true total and returns false.
     */
    private fun recountRemaining(): Boolean {
        val done = doneGrid ?: return true
        val target = targetGrid ?: return true
        val filled = filledGrid ?: return true
        val blocks = colorBlocks ?: return true
        val colors = colorGrid ?: return true

        var actual = 0
        for (i in 0 until rowCount) {
            for (j in 0 until columnCount) {
                if (target[i][j] && (!done[i][j] || filled[i][j])) actual++
            }
        }

        if (actual == remainCount) return true

        for (color in blocks) {
            if (!color.clear) color.remainNum = 0
        }
        for (y in 0 until rowCount) {
            for (x in 0 until columnCount) {
                if (target[y][x] && (!done[y][x] || filled[y][x])) {
                    blocks[colors[y][x]].incrementRemainNum()
                }
            }
        }
        remainCount = actual
        return false
    }

    /**
     * Paints a block of cells onto the preview with faded true, which selects the cellSize2 tiles.
     * Rows and columns are inclusive, and y starts at offsetY + startRow * cellSize, so offsetY
     * -30 with cell 20 puts row 2 at y 10.
     */
    private fun drawTiles(canvas: Canvas, startRow: Int, startCol: Int, endRow: Int, endCol: Int, offsetX: Int, offsetY: Int, cellSize: Int) {
        var y = offsetY + startRow * cellSize
        for (i in startRow..endRow) {
            var x = offsetX + startCol * cellSize
            for (j in startCol..endCol) {
                drawCell(canvas, i, j, x, y, true)
                x += cellSize
            }
            y += cellSize
        }
    }

    /**
     * Draws the grid as long segments. Along each edge row it merges neighbouring open edges (not
     * both flags set) into one line and starts a new segment whenever the state flips. With edges
     * 0..2 open, 3..4 closed and 5 open, it draws one line over columns 0 to 3 and one over 5 to
     * 6. It serves both the preview and onDraw, hence the Float cell size.
     */
    private fun drawGridLines(canvas: Canvas, startRow: Int, startCol: Int, endRow: Int, endCol: Int, offsetX: Int, offsetY: Int, cellSize: Float) {
        val mask = colorMask ?: return
        val columnMask = columnEdges ?: return

        // 横向线
        for (y in startRow..endRow + 1) {
            var visible = mask[y][startCol][0] and mask[y][startCol][1]
            var startX = startCol * cellSize + offsetX
            val startY = y * cellSize + offsetY
            for (x in startCol + 1..endCol) {
                if (visible != (mask[y][x][0] and mask[y][x][1])) {
                    val endX = x * cellSize + offsetX
                    if (!visible) canvas.drawLine(startX, startY, endX, startY, strokePaint)
                    visible = !visible
                    startX = endX
                }
            }
            if (!visible) canvas.drawLine(startX, startY, (endCol + 1) * cellSize + offsetX, startY, strokePaint)
        }

        // 纵向线
        for (x in startCol..endCol + 1) {
            var visible = columnMask[startRow][x][0] and columnMask[startRow][x][1]
            var startY = startRow * cellSize + offsetY
            val startX = x * cellSize + offsetX
            for (y in startRow + 1..endRow) {
                if (visible != (columnMask[y][x][0] and columnMask[y][x][1])) {
                    val endY = y * cellSize + offsetY
                    if (!visible) canvas.drawLine(startX, startY, startX, endY, strokePaint)
                    visible = !visible
                    startY = endY
                }
            }
            if (!visible) canvas.drawLine(startX, startY, startX, (endRow + 1) * cellSize + offsetY, strokePaint)
        }
    }

    /**
     * Paints one stitched cell into tileBitmap using the piece's tinted tile, which is cached on
     * the piece as protectBitmap. buildPieces passes the piece itself with an empty array, so the
     * default lookup is never evaluated there.
     */
    private fun drawColorPiece(row: Int, col: Int, cols: Array<IntArray>, blocks: Array<StitchPiece>, block: StitchPiece = blocks[cols[row][col]]) {
        var bitmap = block.protectBitmap
        if (bitmap == null) {
            var scaled = scaledBitmap
            if (scaled == null) {
                scaled = Bitmap.createScaledBitmap(patternBitmap, cellSize, cellSize, true)
                scaledBitmap = scaled
            }
            bitmap = PatternRenderer2.tintBitmap(scaled, block.color).also { block.protectBitmap = it }
        }
        tileCanvas?.drawBitmap(bitmap, (col * cellSize).toFloat(), (row * cellSize).toFloat(), null)
    }

    /**
     * Recomputes remainCount and each piece's count, from index 1, in a single pass over the
     * grids.
     */
    private fun updateStitchCounts() {
        val pieces = colorBlocks ?: return
        val done = doneGrid ?: return
        val target = targetGrid ?: return
        val filled = filledGrid ?: return
        val color = colorGrid ?: return
        val counts = IntArray(pieces.size)
        var total = 0
        for (y in 0 until rowCount) {
            for (x in 0 until columnCount) {
                if (target[y][x] && (!done[y][x] || filled[y][x])) {
                    counts[color[y][x]]++
                    total++
                }
            }
        }
        remainCount = total
        for (i in 1..<pieces.size) {
            pieces[i].remainNum = counts[i]
        }
    }

    /**
     * Paints previewBitmap for the current offsets and zoom at cellSize2 per cell. With
     * pendingRedraw false it repaints everything, first rescaling the preview tiles if cellSize2
     * has changed. With pendingRedraw true it swaps the preview pair, copies the old image shifted
     * by the change of origin and repaints only the strips that came into view. Either way it
     * leaves pendingRedraw true.
     */
    private fun drawVisibleArea() {
        val pieces = colorBlocks ?: return
        val anim = animCanvas ?: return
        val mainCanvas = previewBitmap ?: return
        val canvas = gridCanvas ?: return
        val grid = gridBitmap ?: return
        if (!pendingRedraw) {
            cellSize2 = (baseCellSize2 * zoomScale).roundToInt()
            if (currentBackground.width != cellSize2) {
                // The preview tiles cached on the pieces are sized for the old cell, so they are
                // released; cachedBitmap is dropped for the same reason.
                for (p in pieces) p.releaseOverlays()
                currentBackground = Bitmap.createScaledBitmap(patternBitmap, cellSize2, cellSize2, true)
                currentFill = Bitmap.createScaledBitmap(blankBitmap, cellSize2, cellSize2, true)
                cachedBitmap = null
                bitmapSize = cellSize2
            }
            // fitCellSize and patternCellSize are compared with the cell size in pixels, not with zoomScale.
            listener?.onZoomStateChange((cellSize2 < patternCellSize), (cellSize2 > fitCellSize))
        }
        val cx = viewWidth / 2f
        val cy = (viewHeight + topInset - bottomInset) / 2f
        val zoom = zoomScale
        val baseCell = baseCellSize2
        val cell = cellSize2
        // The origin is anchored at the view centre, so rounding cellSize2 shifts cells around the
        // centre rather than from the left edge. offsetX -50, zoom 2.04 and level 10 give cell 20
        // and offsetX2 -90, and the centre grid point 29.51 cells in lands at -90.2 + 29.51 * 20 =
        // 500, which is still cx.
        offsetX2 = ((offsetX - cx / zoom) / baseCell * cell + cx).toInt()
        offsetY2 = ((offsetY - cy / zoom) / baseCell * cell + cy).toInt()
        // Visible range on the preview, clamped into the grid; because canvasHeight reaches below
        // the view, rows under it are painted too. offsetY2 -130 with cell 20 gives first row 6,
        // since integer division truncates.
        val startY = min(max(-offsetY2 / cell, 0), rowCount - 1)
        val endY = min(max((canvasHeight - offsetY2 - 1) / cell, 0), rowCount - 1)
        val startX = min(max(-offsetX2 / cell, 0), columnCount - 1)
        val endX = min(max((canvasWidth - offsetX2 - 1) / cell, 0), columnCount - 1)
        if (pendingRedraw) {
            // The two preview bitmaps trade roles: the one last shown becomes the source, and the
            // other is cleared and receives it shifted by dx and dy.
            val temp = canvas
            animCanvas = temp
            previewBitmap = grid
            gridBitmap = mainCanvas
            gridCanvas = anim
            val dx = offsetX2 - cachedTileOffsetX
            val dy = offsetY2 - cachedTileOffsetY
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            canvas.drawBitmap(mainCanvas, dx.toFloat(), dy.toFloat(), null as Paint?)
            // cachedTileMinX holds the previous first row. When the view has moved down the grid
            // by no more than zero rows, rows from the new first row through the old one are
            // repainted, which covers the newly exposed strip and the old edge row.
            if (cachedTileMinX >= startY) {
                drawTiles(canvas, startY, startX, cachedTileMinX, endX, offsetX2, offsetY2, cell)
                if (autoSelectOnScroll) drawGridLines(
                    canvas,
                    startY,
                    startX,
                    cachedTileMinX,
                    endX,
                    offsetX2,
                    offsetY2,
                    cell.toFloat()
                )
            }
            if (cachedTileMinY >= startX) {
                drawTiles(canvas, startY, startX, endY, cachedTileMinY, offsetX2, offsetY2, cell)
                if (autoSelectOnScroll) drawGridLines(
                    canvas,
                    startY,
                    startX,
                    endY,
                    cachedTileMinY,
                    offsetX2,
                    offsetY2,
                    cell.toFloat()
                )
            }
            // cachedTileMaxX is the previous last row minus one, so rows from there to the new
            // last row are repainted, including old bottom rows that may have been cut off.
            if (cachedTileMaxX <= endY) {
                drawTiles(canvas, cachedTileMaxX, startX, endY, endX, offsetX2, offsetY2, cell)
                if (autoSelectOnScroll) {
                    drawGridLines(
                        canvas,
                        cachedTileMaxX,
                        startX,
                        endY,
                        endX,
                        offsetX2,
                        offsetY2,
                        cell.toFloat()
                    )
                }
            }
            if (cachedTileMaxY < endX) {
                drawTiles(canvas, startY, cachedTileMaxY, endY, endX, offsetX2, offsetY2, cell)
                if (autoSelectOnScroll) {
                    drawGridLines(
                        canvas,
                        startY,
                        cachedTileMaxY,
                        endY,
                        endX,
                        offsetX2,
                        offsetY2,
                        cell.toFloat()
                    )
                }
            }
        } else {
            anim.drawColor(0, PorterDuff.Mode.CLEAR)
            drawTiles(anim, startY, startX, endY, endX, offsetX2, offsetY2, cell)
            if (autoSelectOnScroll) {
                drawGridLines(
                    anim,
                    startY,
                    startX,
                    endY,
                    endX,
                    offsetX2,
                    offsetY2,
                    cell.toFloat()
                )
            }
        }
        // The first row and column are kept as they are, and the last ones minus one; readers such
        // as onDraw and collectUnfilledPoints add the 1 back.
        cachedTileMinX = startY
        cachedTileMinY = startX
        cachedTileMaxX = max(endY - 1, 0)
        cachedTileMaxY = max(endX - 1, 0)
        cachedTileOffsetX = offsetX2
        cachedTileOffsetY = offsetY2
        pendingRedraw = true
        if (afterZoom && autoSelectOnScroll) {
            selectMostUsedColor()
            afterZoom = false
        }
    }

    /**
     * Snapshot of remainCount, errorCount and each piece's count from index 1, so counts[i]
     * belongs to piece i + 1. applyProgress reads colorRemains with the same offset.
     */
    private val statisticsData: RecordNumData?
        get() {
            val pieces = colorBlocks ?: return null
            val counts = IntArray(pieces.size - 1)
            for (i in counts.indices) {
                counts[i] = pieces[i + 1].remainNum
            }
            return RecordNumData(remainCount, errorCount, counts)
        }

    /**
     * Repaints the buffer pair in detail mode only, and does nothing without mainCanvas. oldCell
     * is the zoomScale to aim for when animating triggers the level recomputation.
     */
    private fun redrawGrid(forceRedraw: Boolean = false, oldCell: Float = midScale) {
        if (mainCanvas == null) return
        if (autoSelectOnScroll) {
            val oldBase = baseCellSize2
            if (animating) {
                // Example: zoomScale 3 at level 2 is 6 px per cell. With oldCell 2 the new level
                // is 3 and zoomScale becomes 2, and the offsets scale by 3 / 2, so -40 becomes
                // -60.
                val cellSize = zoomScale * oldBase
                val newBase = max((cellSize / oldCell).roundToInt(), 1)
                baseCellSize2 = newBase
                zoomScale = cellSize / newBase
                resizeMoveBitmaps(newBase)
                offsetX = offsetX * baseCellSize2 / oldBase
                offsetY = offsetY * baseCellSize2 / oldBase
                updateOffsetBounds()
                refreshOffsets()
            }
            val originX = offsetX.roundToInt()
            val originY = offsetY.roundToInt()
            val baseCell = baseCellSize2
            // Range of cells inside the buffer at level baseCell from the rounded origin.
            // bufferWidth is the view width divided by minScale, and onDraw scales the result by
            // zoomScale.
            val startX = min(max(-originX / baseCell, 0), columnCount - 1)
            val endX = min(max((bufferWidth - originX - 1) / baseCell, 0), columnCount - 1)
            val startY = min(max(-originY / baseCell, 0), rowCount - 1)
            val endY = min(max((bufferHeight - originY - 1) / baseCell, 0), rowCount - 1)
            if (animating || forceRedraw || pendingRedraw) {
                val canvas = mainCanvas ?: return
                canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                drawCellRange(
                    canvas,
                    startY,
                    startX,
                    endY,
                    endX,
                    originX,
                    originY,
                    baseCell
                )
            } else {
                // The buffers trade roles: the last painted one becomes the source, and the other
                // becomes mainCanvas and receives it shifted.
                val cacheBmp = cacheBitmap
                val backCanvasTemp = mainCanvas ?: return
                val bufCanvas = backCanvas ?: return
                mainCanvas = bufCanvas
                cacheBitmap = backBitmap
                backBitmap = cacheBmp
                backCanvas = backCanvasTemp
                if (cacheBmp == null) return
                bufCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
                // The shift is the change of the unrounded offset since the last call; the strips
                // below repaint whatever it leaves uncovered.
                bufCanvas.drawBitmap(
                    cacheBmp,
                    (offsetX - cachedOffsetX).toFloat(),
                    (offsetY - cachedOffsetY).toFloat(),
                    null as Paint?
                )
                // Same strip logic as drawVisibleArea, except that cachedMaxX and cachedMaxY hold
                // the last row and column themselves.
                if (cachedMinX >= startY) drawCellRange(
                    bufCanvas,
                    startY,
                    startX,
                    cachedMinX,
                    endX,
                    originX,
                    originY,
                    baseCell
                )
                if (cachedMinY >= startX) drawCellRange(
                    bufCanvas,
                    startY,
                    startX,
                    endY,
                    cachedMinY,
                    originX,
                    originY,
                    baseCell
                )
                if (cachedMaxX <= endY) {
                    drawCellRange(
                        bufCanvas,
                        cachedMaxX,
                        startX,
                        endY,
                        endX,
                        originX,
                        originY,
                        baseCell
                    )
                }
                if (cachedMaxY < endX) {
                    drawCellRange(
                        bufCanvas,
                        startY,
                        cachedMaxY,
                        endY,
                        endX,
                        originX,
                        originY,
                        baseCell
                    )
                }
            }
            cachedMinX = startY
            cachedMinY = startX
            cachedMaxX = endY
            cachedMaxY = endX
            cachedOffsetX = originX
            cachedOffsetY = originY
            // The requantisation above therefore runs once each time animating is set.
            animating = false
        }
    }

    /**
     * Clamps the current cell size into fitCellSize..patternCellSize and applies it with the
     * screen centre fixed, returning applyPanZoom's result. Example: cell 10, fit 15, halfW 500
     * and offsetX / level -20 give zoom 15 and offset 500 / 15 + (-20 - 50) ≈ -36.7.
     */
    private fun zoomToFit(): Boolean {
        val cell = baseCellSize2 * zoomScale
        val zoom = max(min(patternCellSize, cell), fitCellSize)
        val halfW = viewWidth / 2
        val halfH = (viewHeight + topInset - bottomInset) / 2
        val scale = baseCellSize2
        return applyPanZoom(
            halfW / zoom + (offsetX / scale - halfW / cell),
            offsetY / scale - halfH / cell + halfH / zoom,
            zoom
        )
    }

    /**
     * Draws one cell. faded true selects the preview tiles (bitmapSize) and false the buffer tiles
     * (brushSize). Tiles are built on first use and cached on the piece: stitched cells get a tint
     * of the stitched template, wrong stitches the same tint with warningBitmap on top, and
     * unstitched cells the background with the piece label. Out of detail mode, wrong and
     * unstitched cells draw nothing.
     */
    private fun drawCell(canvas: Canvas, row: Int, col: Int, x: Int, y: Int, faded: Boolean) {
        val cg = colorGrid ?: return
        val cb = colorBlocks ?: return
        val dg = doneGrid ?: return
        val fg = filledGrid ?: return
        val ci = colorIndexGrid ?: return
        val piece = cb[cg[row][col]]
        val bmp: Bitmap
        if (dg[row][col]) {
            if (faded && fg[row][col]) {
                if (autoSelectOnScroll) {
                    // A wrong stitch is tinted with the colour it was made with, taken from
                    // colorIndexGrid, not with the cell's own piece.
                    val p = cb[ci[row][col]]
                    bmp = p.lightBitmap ?: run {
                        // Light and mark tiles are a tint of the cell background with warningBitmap
                        // drawn over it. They are sized bitmapSize for faded cells and brushSize
                        // otherwise.
                        val b = PatternRenderer2.tintBitmap(currentBackground, p.color)
                    var sb = cachedBitmap
                    if (sb == null) {
                        // The scaled warning icon is shared by all pieces until the preview size
                        // changes.
                        sb = Bitmap.createScaledBitmap(warningBitmap, bitmapSize, bitmapSize, true)
                        cachedBitmap = sb
                    }
                    val tmpCanvas = Canvas(b)
                    tmpCanvas.drawBitmap(sb, 0f, 0f, null as Paint?)
                    p.lightBitmap = b
                    b
                    }
                } else return
            }
            else if (faded) {
                // Correct stitches on the preview use the piece's tint of currentBackground.
                bmp = piece.fadeBitmap ?: run {
                    val b = PatternRenderer2.tintBitmap(currentBackground, piece.color)
                    piece.fadeBitmap = b
                    b
                }
            }
            else {
                if (fg[row][col]) {
                    if (autoSelectOnScroll) {
                        val p = cb[ci[row][col]]
                        // On the buffer, wrong stitches use backStitchTemplate and the warning
                        // icon at brushSize.
                        bmp = p.markBitmap ?: run {
                            val b = PatternRenderer2.tintBitmap(backStitchTemplate, p.color)
                            var sb = cacheBitmap2
                            if (sb == null) {
                                sb = Bitmap.createScaledBitmap(warningBitmap, brushSize, brushSize, true)
                                cacheBitmap2 = sb
                            }
                        val tmpCanvas = Canvas(b)
                        tmpCanvas.drawBitmap(sb, 0f, 0f, null as Paint?)
                        p.markBitmap = b
                        b
                        }
                    } else return
                }
                else {
                    bmp = piece.sourceBitmap ?: run {
                        val b = PatternRenderer2.tintBitmap(backStitchTemplate, piece.color)
                    piece.sourceBitmap = b
                    b
                    }
                }
            }
        } else {
            if (autoSelectOnScroll) {
                // An unstitched cell is drawn at the preview or buffer size over the matching
                // background tile.
                val size = if (faded) bitmapSize else brushSize
                val bg = if (faded) currentFill else backStitchScaled
                var tile: Bitmap? = null
                // A clear piece shows the outline tile, rescaled whenever its width does not match
                // the current size.
                if (piece.clear) {
                    tile = if (faded) borderBitmap2 else blankTile
                    if (tile.width != size) tile = if (faded) {
                        borderBitmap2 = Bitmap.createScaledBitmap(blankOutlineBitmap, size, size, true)
                        borderBitmap2
                    } else {
                        blankTile = Bitmap.createScaledBitmap(blankOutlineBitmap, size, size, true)
                        blankTile
                    }
                }
                else if (piece.clear && faded) {
                    tile = borderBitmap2
                    if (tile.width != size) tile = null
                }
                else if (!piece.clear) {
                    // Four cached tiles per piece: selected or not, on the preview or on the
                    // buffer.
                    tile = if (piece.isSelected && faded) piece.selectedBitmap
                    else if (piece.isSelected) piece.doneBitmap
                    else if (faded) piece.grayBitmap
                    else piece.hintBitmap
                } else {
                    tile = blankTile
                    if (tile.width != size) tile = null
                }
                // A missing tile is built: background, shadowColor when the piece is selected,
                // then the label in black at half the size, centred at 70% of the height. Index 0
                // of currentLabels is a blank.
                if (tile == null) {
                    val bmp2 = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                    val c = Canvas(bmp2)
                    c.drawBitmap(bg, 0f, 0f, null as Paint?)
                if (piece.isSelected) c.drawColor(shadowColor)
                val paint = Paint()
                paint.color = Color.BLACK
                paint.textSize = size * 0.5f
                paint.textAlign = Paint.Align.CENTER
                // Labels come from the companion's currentLabels, so setSymbols changes them for
                // every view; onSymbolModeChanged drops the cached tiles.
                c.drawText(currentLabels[cg[row][col]], size / 2f, size * 0.7f, paint)
                    if (faded) {
                        if (piece.isSelected) piece.selectedBitmap = bmp2
                        else piece.grayBitmap = bmp2
                    }
                    else {
                        if (piece.isSelected) piece.doneBitmap = bmp2
                        else piece.hintBitmap = bmp2
                    }
                tile = bmp2
                }
                bmp = tile
            }
            else return
        }
        canvas.drawBitmap(bmp, x.toFloat(), y.toFloat(), null as Paint?)
    }

    /**
     * Applies the drag-curve rubber band to the current dragOffsetX and dragOffsetY, using the
     * limits cached by updateOverScrollLimits; the one-finger pan after a pinch relies on it.
     */
    private fun resetPosition() {
        applyZoomAnimation(false, false)
        applyZoomStep(false, false)
    }

    /**
     * Buffer counterpart of drawTiles: faded false, cell equal to the level.
     */
    private fun drawCellRange(
        canvas: Canvas,
        startRow: Int,
        startCol: Int,
        endRow: Int,
        endCol: Int,
        offsetX: Int,
        offsetY: Int,
        cell: Int
    ) {
        var y = offsetY + startRow * cell
        for (row in startRow..endRow) {
            var x = offsetX + startCol * cell
            for (col in startCol..endCol) {
                drawCell(canvas, row, col, x, y, false)
                x += cell
            }
            y += cell
        }
    }

    /**
     * This maps dragOffsetX onto offsetX with a rubber band. Inside minOffsetX to maxOffsetX the
     * value is copied through and true is returned. Beyond a bound the overshoot is damped by a
     * power curve: for a power of 0.5, an overshoot of 16 moves the plain curve by 4 and the pinch
     * curve by 3.2. Past the threshold the offset sticks at half a buffer width beyond the bound,
     * dragOffsetX is clamped and false is returned.
     */
    private fun applyZoomAnimation(zoomIn: Boolean, firstStep: Boolean): Boolean {
        // Drag curve example: an overshoot of 32 puts offsetX 16 past the bound, since 32^0.8 =
        // 16. firstStep recomputes the limits: with bufferWidth 1000 the target is 500 past the
        // bound and the stop point 500^1.25 ≈ 2364 past it.
        val zoom = dragOffsetX
        if (zoom > maxOffsetX) {
            val base = maxOffsetX
            if (zoomIn) {
                val target: Float
                val threshold: Float
                if (firstStep) {
                    // bufferWidth / 2 is integer division, done before the result becomes a float.
                    target = base + bufferWidth / 2
                    threshold =
                        base + (target - base).pow(1 / zoomInExponent) * 1.25f
                    dampedMaxX = threshold
                    overScrollMaxX = target
                } else {
                    target = overScrollMaxX
                    threshold = dampedMaxX
                }
                if (zoom > threshold) {
                    offsetX = target
                    dragOffsetX = threshold
                    return false
                }
                // Fling curve: an overshoot of 32 gives 32^0.66 * 0.8 ≈ 7.9.
                offsetX = (base + (zoom - base).pow(zoomInExponent) * 0.8f)
            } else {
                val target: Float
                val threshold: Float
                if (firstStep) {
                    target = base + bufferWidth / 2
                    threshold = base + (target - base).pow(1 / zoomOutExponent)
                    dampedMaxXAlt = threshold
                    overScrollMaxX = target
                } else {
                    target = overScrollMaxX
                    threshold = dampedMaxXAlt
                }
                if (zoom > threshold) {
                    offsetX = target
                    dragOffsetX = threshold
                    return false
                }
                offsetX = (base + (zoom - base).pow(zoomOutExponent))
            }
        } else {
            // The lower bound mirrors the upper one with the differences reversed.
            val base = minOffsetX
            if (zoom < base) {
                if (zoomIn) {
                    val target: Float
                    val threshold: Float
                    if (firstStep) {
                        target = base - bufferWidth / 2
                        threshold =
                            base - (base - target).pow(1 / zoomInExponent) * 1.25f
                        dampedMinX = threshold
                        overScrollMinX = target
                    } else {
                        target = overScrollMinX
                        threshold = dampedMinX
                    }
                    if (zoom < threshold) {
                        offsetX = target
                        dragOffsetX = threshold
                        return false
                    }
                    offsetX = (base - (base - zoom).pow(zoomInExponent) * 0.8f)
                } else {
                    val target: Float
                    val threshold: Float
                    if (firstStep) {
                        target = base - bufferWidth / 2
                        threshold =
                            base - (base - target).pow(1 / zoomOutExponent)
                        dampedMinXAlt = threshold
                        overScrollMinX = target
                    } else {
                        target = overScrollMinX
                        threshold = dampedMinXAlt
                    }
                    if (zoom < threshold) {
                        offsetX = target
                        dragOffsetX = threshold
                        return false
                    }
                    offsetX = (base - ((base - zoom).pow(zoomOutExponent)))
                }
            } else {
                offsetX = zoom
            }
        }
        return true
    }

    /**
     * 手指移动到(x,y)处时，检测该位置对应的格子，用 toggleCell 进行切换标记。
     * 手指移动过快时可能间隔了好几格，此时按移动方向从上一格(lastRow,lastColumn)起将中间路过的格子一并填充。
     */
    private fun handleDrag(x: Float, y: Float) {
        // x and y are screen coordinates divided by zoomScale, so they are in base units like
        // offsetX. Subtracting the origin and dividing by the level gives the cell, clamped into
        // the grid: y 150, offsetY 30 and level 20 give row 6.
        val touchedRow = ((y - offsetY) / baseCellSize2).toInt().coerceAtMost(rowCount - 1).coerceAtLeast(0)
        val touchedCol = ((x - offsetX) / baseCellSize2).toInt().coerceAtMost(columnCount - 1).coerceAtLeast(0)

        val rowDiff = abs(touchedRow - lastRow)
        val colDiff = abs(touchedCol - lastColumn)
        val rows: IntArray
        val cols: IntArray
        // 与上一格相邻时只处理当前格
        when {
            // A move to the same cell only updates the position; a move to a neighbouring cell,
            // diagonals included, handles that one cell.
            rowDiff <= 1 && colDiff <= 1 -> {
                when {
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
                // The angle is turned counter-clockwise with y pointing up: 0 is rightward, 90 up
                // the screen, 180 left and 270 down. Within 22.5 degrees of an axis the skipped
                // cells are filled along that axis from the previous cell; a diagonal jump handles
                // only the touched cell.
                val angle = atan2((y - lastTouchY).toDouble(), (x - lastTouchX).toDouble()) * 180 / Math.PI
                val dragAngle = 360 - (if (angle < 0) angle + 360 else angle)
                when {
                    dragAngle < 22.5 || dragAngle > 337.5 -> {
                        // Example: from (5, 3) to (6, 9) moving almost straight right, colDiff 6
                        // fills (5, 4) through (5, 9) on the previous row.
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
        // The current cell becomes the start of the next jump, even when nothing is filled.
        lastTouchX = x
        lastTouchY = y
        lastRow = touchedRow
        lastColumn = touchedCol
        // Empty when the chosen axis had no cell difference, for instance a horizontal angle while
        // only the row changed.
        if (rows.isEmpty() || cols.isEmpty()) {
            if (inTapHold) invalidate()
            return
        }
        // The first change of the gesture takes the snapshot that applyProgress compares against.
        if (currentRecord == null) currentRecord = statisticsData
        // Both branches call toggleCell without the undo flag, so stitched cells, right or wrong,
        // are left alone during a drag.
        if (selectedColor == 0) {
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
            // Cells outside the work, and a missing targetGrid, fail here.
            return null
        }
        // The paths below: a stitched cell with colour 0 loses its stitch; a stitched cell with a
        // colour changes only with undo on a wrong stitch, which removes it; an unstitched cell
        // with colour 0 fails; an unstitched cell with its own colour is stitched; any other
        // colour records a wrong stitch when allowed. Whatever changed is then redrawn into the
        // buffer, and into the preview with its neighbours when the preview is current.
        val colorData = colorGrid ?: return null
        val doneData = doneGrid ?: return null
        val correctData = filledGrid ?: return null
        val wrongData = colorIndexGrid ?: return null
        val blockData = colorBlocks ?: return null
        val gridLines = colorMask ?: return null
        val colLines = columnEdges ?: return null
        // Return value for the undo record: 0 for a new stitch, the removed colour for a removal.
        var outPtr = 0
        // 擦除
        val isErase = pointer == 0
        // 已经标记上
        if (doneData[row][col]) {
            if (isErase) {
                // Removing a wrong stitch only lowers errorCount and returns its colour. The cell
                // counts as remaining again once doneGrid is cleared below.
                if (correctData[row][col]) {
                    outPtr = wrongData[row][col]
                    --errorCount
                } else {
                    // Removing a correct stitch makes the cell remaining again: its gray hint and
                    // background come back in colorBitmap, fillBitmap and gridBitmap2, its tile
                    // square is erased with fillPaint, and the texture is repainted on
                    // overlayBitmap.
                    ++remainCount
                    blockData[colorData[row][col]].incrementRemainNum()
                    if (!mysteryMode) {
                        colorBitmap?.setPixel(col, row, blockData[colorData[row][col]].grayColor)
                    }
                    fillBitmap?.setPixel(col, row, 0)
                    var x = col * cellSize
                    var y = row * cellSize
                    cellRect.set(x, y, x + cellSize, y + cellSize)
                    tileCanvas?.drawRect(cellRect, fillPaint)
                    auxCanvas?.drawRect(cellRect, gridPaint2)

                    gridBitmap2?.setPixel(col, row, BACKGROUND_COLOR)

                    outPtr = colorData[row][col]
                    autoFillOnPinch = true

                }
                // Clearing this cell's side of all four edges makes the neighbours draw the lines
                // toward it again.
                gridLines[row][col][1] = false
                gridLines[row + 1][col][0] = false
                colLines[row][col][1] = false
                colLines[row][col + 1][0] = false

                doneData[row][col] = false
            } else {
                // Used by taps and undo on a wrong stitch: the stitch is removed as if erased, and
                // checkFirstStitch is armed for the next painting move.
                if (undo && correctData[row][col]) {
                    outPtr = wrongData[row][col]
                    --errorCount
                    gridLines[row][col][1] = false
                    gridLines[row + 1][col][0] = false
                    colLines[row][col][1] = false
                    colLines[row][col + 1][0] = false

                    doneData[row][col] = false
                    checkFirstStitch = true
                } else {
                    return null
                }
            }
        } else if (isErase) {
            return null
        } else {
            // The right colour: counts drop, the wrong flag clears, and the stitched colour goes
            // into fillBitmap and tileBitmap.
            if (pointer == colorData[row][col]) {
                --remainCount
                blockData[colorData[row][col]].decrementRemainNum()

                correctData[row][col] = false
                outPtr = 0
                if (!mysteryMode) {
                    colorBitmap?.setPixel(col, row, 0)
                }
                fillBitmap?.setPixel(col, row, blockData[colorData[row][col]].color)
                drawColorPiece(row, col, colorData, blockData)
                val cellX = col * cellSize
                val cellY = row * cellSize
                cellRect.set(cellX, cellY, cellX + cellSize, cellY + cellSize)
                val canvas = auxCanvas
                // Clearing the overlay square uncovers the stitched tile beneath it in the
                // thumbnail composite.
                canvas?.drawRect(cellRect, fillPaint)

                gridBitmap2?.setPixel(col, row, 0)
            } else {
                // A protected selected colour, a cell without a piece, or click-fill mode refuses
                // a wrong stitch.
                if (blockData[pointer].isProtect || colorData[row][col] == 0) return null
                if (onlyClickFill) return null

                if (existsError) {
                    ++errorCount
                    correctData[row][col] = true
                    wrongData[row][col] = pointer
                    autoFillOnPinch = true

                } else {
                    return null
                }
            }
            // Only a new stitch marks the cell and its edges; the erase paths above cleared them.
            doneData[row][col] = true
            gridLines[row][col][1] = true
            gridLines[row + 1][col][0] = true
            colLines[row][col][1] = true
            colLines[row][col + 1][0] = true
        }
        // Buffer position: the rounded origin plus level * index, the same grid that redrawGrid
        // paints.
        val mainCnv = mainCanvas
        if (mainCnv != null) {
            val dx = offsetX.roundToInt()
            val dy = offsetY.roundToInt()
            drawCell(mainCnv, row, col, dx + baseCellSize2 * col, dy + baseCellSize2 * row, false)
        }
        val animCnv = animCanvas
        // The preview is updated only while pendingRedraw says it is current; otherwise the next
        // drawVisibleArea repaints it anyway.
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
        // Rubber-band for offsetY, the same curve as applyZoomAnimation uses for offsetX: at the
        // limit maxP, offsetY reaches bufCenter, half a buffer past the bound.
        val target = dragOffsetY
        val viewCenter = maxOffsetY
        val minScale = minOffsetY
        when {
            target > viewCenter -> {
                if (zoomIn) {
                    val bufCenter: Float
                    val maxP: Float
                    if (first) {
                        // bufferHeight / 2 is integer division: with bufferHeight 1800 the target
                        // lies 900 past the bound.
                        bufCenter = viewCenter + bufferHeight / 2
                        maxP = viewCenter + (bufCenter - viewCenter).pow(1 / zoomInExponent) * 1.25f
                        dampedMaxY = maxP
                        overScrollMaxY = bufCenter
                    } else {
                        bufCenter = overScrollMaxY
                        maxP = dampedMaxY
                    }
                    // Beyond the limit, both offsetY and dragOffsetY are pinned, and false ends
                    // the stretch.
                    if (target > maxP) {
                        offsetY = bufCenter
                        dragOffsetY = maxP
                        return false
                    }
                    // Fling curve: an overshoot of 100 gives 100^0.66 * 0.8 ≈ 16.7.
                    offsetY = viewCenter + (target - viewCenter).pow(zoomInExponent) * 0.8f
                } else {
                    val bufCenter: Float
                    val maxP: Float
                    if (first) {
                        // Drag curve limits: with a target 900 past the bound, the stop point is
                        // 900^1.25 ≈ 4930 past it.
                        bufCenter = viewCenter + bufferHeight / 2
                        maxP = viewCenter + (bufCenter - viewCenter).pow(1 / zoomOutExponent)
                        dampedMaxYAlt = maxP
                        overScrollMaxY = bufCenter
                    } else {
                        bufCenter = overScrollMaxY
                        maxP = dampedMaxYAlt
                    }
                    if (target > maxP) {
                        offsetY = bufCenter
                        dragOffsetY = maxP
                        return false
                    }
                    offsetY = viewCenter + (target - viewCenter).pow(zoomOutExponent)
                }
            }
            target < minScale -> {
                if (zoomIn) {
                    val bufCenter: Float
                    val maxP: Float
                    if (first) {
                        bufCenter = minScale - bufferHeight / 2
                        maxP = minScale - (minScale - bufCenter).pow(1 / zoomInExponent) * 1.25f
                        dampedMinY = maxP
                        overScrollMinY = bufCenter
                    } else {
                        bufCenter = overScrollMinY
                        maxP = dampedMinY
                    }
                    if (target < maxP) {
                        offsetY = bufCenter
                        dragOffsetY = maxP
                        return false
                    }
                    offsetY = minScale - (minScale - target).pow(zoomInExponent) * 0.8f
                } else {
                    val bufCenter: Float
                    val maxP: Float
                    if (first) {
                        bufCenter = minScale - bufferHeight / 2
                        maxP = minScale - (minScale - bufCenter).pow(1 / zoomOutExponent)
                        dampedMinYAlt = maxP
                        overScrollMinY = bufCenter
                    } else {
                        bufCenter = overScrollMinY
                        maxP = dampedMinYAlt
                    }
                    if (target < maxP) {
                        offsetY = bufCenter
                        dragOffsetY = maxP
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
        // Counts the pieces over cells whose centres lie on the preview, using the preview origin
        // and cell size, and selects the most frequent one. Ties go to whichever key the HashMap
        // yields first, and an empty screen leaves colour 1.
        if (!autoSelectOnScroll) return
        val colorData = colorGrid ?: return
        val blockData = colorBlocks ?: return
        val histogram = HashMap<Int, Int>()
        val cellSize = cellSize2
        val margin = cellSize / 2
        // A cell counts only when its centre is on screen: with cell 30 and offsetX2 -95 the first
        // column is (15 + 95) / 30 = 3.
        val topRow = ((margin - offsetY2) / cellSize).coerceAtLeast(0).coerceAtMost(rowCount - 1)
        val bottomRow = ((viewHeight - margin - offsetY2 - 1) / cellSize).coerceAtLeast(0).coerceAtMost(rowCount - 1)
        val leftCol = ((margin - offsetX2) / cellSize).coerceAtLeast(0).coerceAtMost(columnCount - 1)
        val rightCol = ((viewWidth - margin - offsetX2 - 1) / cellSize).coerceAtLeast(0).coerceAtMost(columnCount - 1)
        for (row in topRow..bottomRow) {
            for (col in leftCol..rightCol) {
                val c = colorData[row][col]
                if (c == 0) continue
                histogram[c] = (histogram[c] ?: 0) + 1
            }
        }
        var bestColor = 1
        var bestCount = 0
        for (c in histogram.keys) {
            val count = histogram[c] ?: continue
            if (count > bestCount) {
                bestCount = count
                bestColor = c
            }
        }
        // An out-of-range selection or result stops before any state changes.
        if (selectedColor >= blockData.size || bestColor >= blockData.size) return
        for (block in blockData) block.isSelected = false

        autoSelectEnabled = false
        selectedColor = bestColor
        afterZoom = false
        blockData[bestColor].isSelected = true

        // Selection changes the label tiles, so the preview is fully repainted and animating makes
        // the following redrawGrid repaint the whole buffer.
        pendingRedraw = false
        drawVisibleArea()
        invalidate()
        animating = true

        redrawGrid()
        listener?.onAutoSelectedChar(bestColor)
    }

    /**
     * Recomputes dragOffsetX and dragOffsetY from the actual offsets with the drag curve, so the
     * next rubber-band step continues from where the view really is.
     */
    private fun refreshOffsets() {
        computeTargetOffsetX(false)
        updateDragOffsetY(false)
    }


    // 从屏幕中心向外逐圈查找满足条件的格子并滚动过去
    fun findNearestCell(block: StitchPiece?, flag: Boolean? = null): Boolean {
        // Searches outward from the preview's centre cell in square rings and scrolls to the first
        // cell that passes the chosen test: block's remaining cells, wrong stitches when flag is
        // true, or any remaining cell when flag is false. Returns true once it has scrolled; false
        // when nothing matched or neither block nor flag was given.
        val doneData = doneGrid ?: return false
        val targetData = targetGrid ?: return false
        val correctData = filledGrid ?: return false

        val predicate: (Int, Int) -> Boolean
        // A non-null block picks the test of flag == false on the block's own cells: a target cell
        // that is not done, or is done with a wrong stitch.
        if (block != null) {
            predicate = { row, col -> block.map[row][col] && targetData[row][col] && (!doneData[row][col] || correctData[row][col]) }
        } else if (flag == true) {
            predicate = { row, col ->
                doneData[row][col] && correctData[row][col]
            }
        } else if (flag == false) {
            predicate = { row, col -> targetData[row][col] && (!doneData[row][col] || correctData[row][col]) }
        } else {
            return false
        }

        // The centre cell comes from the preview origin and cell size, so it reflects the last
        // drawVisibleArea.
        val centerCol = (viewWidth / 2 - offsetX2) / cellSize2
        val centerRow = (viewHeight / 2 - offsetY2) / cellSize2

        var duration: Long? = null
        // A cell smaller than animMode zooms in to animMode over 400 ms; otherwise the scale stays
        // and applyPanZoom picks the duration.
        var scaleFactor = baseCellSize2 * zoomScale
        if (scaleFactor < animMode) {
            scaleFactor = animMode.toFloat()
            duration = 400L
        }

        var leftValid = true
        var topValid = true
        var rightValid = true
        var bottomValid = true
        var radius = 0
        // Each side flag turns false once that side of the ring falls outside the grid, and the
        // search ends when all four have. Radius 2 around (10, 10) checks rows 8 and 12 across
        // columns 8..12, then columns 8 and 12 across rows 8..12.
        while (leftValid or topValid or rightValid or bottomValid) {
            var minCol = (centerCol - radius).coerceAtMost(columnCount - 1)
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
            // Cells are tested column by column with the top before the bottom, so this order
            // decides between equally near matches.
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


    /**
     * Turns the current offsetX back into the drag position: with the drag curve, an offsetX 16
     * past the bound gives dragOffsetX 16^1.25 = 32 past it. first uses the power 1 /
     * zoomInExponent with a factor of 1.25 instead.
     */
    private fun computeTargetOffsetX(first: Boolean) {
        val cur = offsetX
        val maxX = maxOffsetX
        val minX = minOffsetX
        when {
            cur > maxX -> {
                if (first) {
                    dragOffsetX = maxX + (cur - maxX).pow(1 / zoomInExponent) * 1.25f
                } else {
                    dragOffsetX = maxX + (cur - maxX).pow(1 / zoomOutExponent)
                }
            }
            cur < minX -> {
                if (first) {
                    dragOffsetX = minX - (minX - cur).pow(1 / zoomInExponent) * 1.25f
                } else {
                    dragOffsetX = minX - (minX - cur).pow(1 / zoomOutExponent)
                }
            }
            else -> dragOffsetX = cur
        }
    }

    // Offsets past a bound are damped; strong uses the first exponent with a 1.25 factor
    private fun updateDragOffsetY(strong: Boolean) {
        // Y counterpart of computeTargetOffsetX, reading offsetY and writing dragOffsetY.
        val offset = offsetY
        val maxY = maxOffsetY
        val minY = minOffsetY
        if (offset > maxY) {
            dragOffsetY = (if (strong) (offset - maxY).pow(1 / zoomInExponent) * 1.25f else (offset - maxY).pow(1 / zoomOutExponent)) + maxY
        } else if (offset < minY) {
            dragOffsetY = minY - (if (strong) (minY - offset).pow(1 / zoomInExponent) * 1.25f else (minY - offset).pow(1 / zoomOutExponent))
        } else {
            dragOffsetY = offset
        }
    }

    /**
     * Bounds in base units: the content's left edge may sit at most edgeMargin px inside the left
     * of the view, and its right edge at least edgeMargin px from the right. View 1000, margin 80,
     * zoomScale 2, 100 columns and level 10 give max 40 and min 460 - 1000 = -540.
     */
    private fun updateOffsetBounds() {
        val margin = edgeMargin
        val scale = zoomScale
        val maxX = margin / scale
        maxOffsetX = maxX
        val minX = (viewWidth - margin) / scale - columnCount * baseCellSize2
        minOffsetX = minX
        val maxY = margin / scale
        maxOffsetY = maxY
        val minY = (viewHeight - margin) / scale - rowCount * baseCellSize2
        minOffsetY = minY
        // Content smaller than the view: center it
        if (minX > maxX) {
            val middle = (minX + maxX) / 2
            maxOffsetX = middle
            minOffsetX = middle
        }
        if (minY > maxY) {
            val middle = (minY + maxY) / 2
            maxOffsetY = middle
            minOffsetY = middle
        }
    }

    /**
     * Switches the buffer tiles to a new level: drops the per-piece buffer tiles and cacheBitmap2,
     * then rescales the template and background to moveSize. Callers change baseCellSize2 together
     * with it.
     */
    private fun resizeMoveBitmaps(moveSize: Int) {
        val pieces = colorBlocks ?: return
        for (piece in pieces) {
            piece.releaseSourceAndMarks()
        }
        cacheBitmap2 = null
        brushSize = moveSize
        backStitchTemplate = Bitmap.createScaledBitmap(patternBitmap, moveSize, moveSize, true)
        backStitchScaled = Bitmap.createScaledBitmap(blankBitmap, moveSize, moveSize, true)
    }

    /**
     * Pans by the finger's travel since the anchor, in base units, through the drag rubber band
     * with freshly computed limits, then repaints only the preview. A 60 px move at zoomScale 1.5
     * moves 40 units.
     */
    private fun dragTo(event: MotionEvent) {
        moved = true
        dragOffsetX = (event.x - startX) / zoomScale + startOffsetX
        dragOffsetY = (event.y - startY) / zoomScale + startOffsetY
        applyZoomAnimation(false, true)
        applyZoomStep(false, true)
        drawVisibleArea()
        invalidate()
    }

    // Keeps at most 10 undo steps; the stitches of a dropped step are recorded as committed
    private fun commitPendingStitches() {
        // A gesture without stitches leaves both stacks unchanged and fires no onFillEnd.
        if (pendingStitches.isNotEmpty()) {
            val newList: ArrayList<StitchRedoUndoOpt>
            // The oldest step leaves the front; its cells go to highlightIndexes so they stay
            // recorded, and its emptied list is reused as the next pendingStitches.
            if (undoStack.size >= 10) {
                newList = undoStack.pop()
                for (i in 0 until newList.size) {
                    val opt = newList[i]
                    highlightIndexes?.add(opt.row * columnCount + opt.column)
                }
                newList.clear()
            } else {
                newList = ArrayList()
            }
            undoStack.add(pendingStitches)
            pendingStitches = newList
            if (!redoStack.isEmpty()) {
                redoStack.clear()
            }
            listener?.onFillEnd()
        }
    }

    private fun initFlingVelocity() {
        val configuration = ViewConfiguration.get(context)
        minFlingVelocity = configuration.scaledMinimumFlingVelocity
        maxFlingVelocity = configuration.scaledMaximumFlingVelocity
    }

    /**
     * frameColorDefault and gridStrokeWidth set the full-detail grid line; updateGridStyle narrows
     * it later.
     */
    private fun initPaints() {
        gridPaint.isFilterBitmap = false
        strokePaint.color = frameColorDefault
        strokePaint.strokeWidth = gridStrokeWidth
        cursorPaint.isFilterBitmap = false
        cursorPaint.isAntiAlias = false
        fillPaint.isFilterBitmap = false
        fillPaint.isAntiAlias = false
        fillPaint.style = Paint.Style.FILL
        fillPaint.xfermode = xferMode
        loupePaint.style = Paint.Style.FILL
        // The circle painted with this colour in onDraw is the shape that the SRC_IN mode then
        // fills with the preview.
        loupePaint.color = -16777216
    }

    // Limits for scrolling past the bounds by half a buffer, plus their damped positions
    private fun updateOverScrollLimits() {
        // The same values that applyZoomAnimation and applyZoomStep compute on their first step,
        // precomputed for passes with firstStep false (resetPosition and InertiaAnimator). It must
        // run after updateOffsetBounds.
        overScrollMaxX = bufferWidth / 2 + maxOffsetX
        dampedMaxX = (overScrollMaxX - maxOffsetX).pow(1f / zoomInExponent) * 1.25f + maxOffsetX
        dampedMaxXAlt = (overScrollMaxX - maxOffsetX).pow(1f / zoomOutExponent) + maxOffsetX
        overScrollMinX = minOffsetX - bufferWidth / 2
        dampedMinX = minOffsetX - (minOffsetX - overScrollMinX).pow(1f / zoomInExponent) * 1.25f
        dampedMinXAlt = minOffsetX - (minOffsetX - overScrollMinX).pow(1f / zoomOutExponent)
        overScrollMaxY = bufferHeight / 2 + maxOffsetY
        dampedMaxY = (overScrollMaxY - maxOffsetY).pow(1f / zoomInExponent) * 1.25f + maxOffsetY
        dampedMaxYAlt = (overScrollMaxY - maxOffsetY).pow(1f / zoomOutExponent) + maxOffsetY
        overScrollMinY = minOffsetY - bufferHeight / 2
        dampedMinY = minOffsetY - (minOffsetY - overScrollMinY).pow(1f / zoomInExponent) * 1.25f
        dampedMinYAlt = minOffsetY - (minOffsetY - overScrollMinY).pow(1f / zoomOutExponent)
    }

    /**
     * Allocates the buffer pair at the view size over minScale and the preview pair at the canvas
     * size, then derives the zoom thresholds from the view and pattern sizes. Each call allocates
     * fresh bitmaps; onLayoutChange recycles the old ones before calling it again.
     */
    private fun initBuffers(width: Int, height: Int) {
        setViewWidth(width)
        setViewHeight(height)
        val scale = minScale
        // With minScale at 1.0 the buffers match the view size. A smaller default would
        // enlarge them.
        bufferWidth = (width / scale).toInt()
        bufferHeight = (height / scale).toInt()
        cacheBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888).also {
            mainCanvas = Canvas(it)
        }
        backBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888).also {
            backCanvas = Canvas(it)
        }
        previewBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888).also {
            animCanvas = Canvas(it)
        }
        gridBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888).also {
            gridCanvas = Canvas(it)
        }
        // Fits by the tighter side: width / columns is smaller exactly when width * rows < height
        // * columns. A 1080 by 1920 view and a 100 by 100 pattern give 108000 < 192000, so
        // fitCellSize is 10.
        val fitSize = if (viewWidth * rowCount < viewHeight * columnCount) {
            viewWidth.toFloat() / columnCount
        } else {
            (viewHeight - topInset - bottomInset).toFloat() / rowCount
        }
        fitCellSize = fitSize.toInt().toFloat()
        patternCellSize = patternBitmap.width * cellScale
        minScaledCellSize = fitCellSize * minScaleRatio
        maxScaledCellSize = patternCellSize * maxScaleRatio
        // These dp sizes become pixels here; animMode is the cell size used for scrolling to a
        // cell.
        animMode = (34 * resources.displayMetrics.density).roundToInt()
        fullDetailCellSize = (24 * resources.displayMetrics.density).roundToInt()
        minDetailCellSize = (15 * resources.displayMetrics.density).roundToInt()
        val padding = resources.displayMetrics.density * 2.0f
        // Both detail thresholds stay at least 2 dp above the one below them, so the grid-fade
        // interval is never empty.
        if (minDetailCellSize < fitCellSize + padding) {
            minDetailCellSize = (fitCellSize + padding).roundToInt()
        }
        if (fullDetailCellSize < minDetailCellSize + padding) {
            fullDetailCellSize = (minDetailCellSize + padding).roundToInt()
        }
        // Roughly three zoomIn steps span minDetailCellSize to patternCellSize: 45 and 120 give a
        // ratio of 2.67 and a step of about 1.40, and 1.40^3 ≈ 2.7.
        zoomStep = (patternCellSize / minDetailCellSize).pow(0.34f)
    }

    // Fades grid and symbols by the displayed cell size; notifies when the detail state flips
    private fun updateGridStyle(): Boolean {
        // With minDetailCellSize 45 and fullDetailCellSize 72, a cell of 58.5 gives progress 0.5,
        // gridAlpha 102 and a 2 px stroke from a 3 px base. With fitCellSize 10, a cell of 27.5
        // gives alphaB 127.
        val cellPx = baseCellSize2 * zoomScale
        val wasDetail = autoSelectOnScroll
        val fullSize = fullDetailCellSize
        if (cellPx >= fullSize) {
            strokePaint.strokeWidth = gridStrokeWidth
            autoSelectOnScroll = true
            hintEnabled = false
        } else {
            hintEnabled = true
            val minSize = minDetailCellSize
            if (cellPx >= minSize) {
                autoSelectOnScroll = true
                val progress = (cellPx - minSize) / (fullSize - minSize)
                gridAlpha = ((1.0f - progress) * 0.8f * 255).toInt()
                val width = (gridStrokeWidth * progress + 0.5f).toInt()
                if (width < 1) {
                    strokePaint.strokeWidth = 1.0f
                } else {
                    strokePaint.strokeWidth = width.toFloat()
                }
            } else {
                gridAlpha = 255
                autoSelectOnScroll = false
                alphaB = ((minSize - cellPx) / (minSize - fitCellSize) * 255).toInt()
            }
        }
        val isDetail = autoSelectOnScroll
        // The listener hears only changes into or out of detail mode.
        if (isDetail != wasDetail) {
            listener?.onZoomStateChange(!isDetail)
        }
        return false
    }

    /**
     * A 100 ms pulse when the vibrate setting is on. API 26 and later use VibrationEffect and API
     * 21 to 25 the duration call, both with game audio attributes.
     */
    private fun performVibration() {
        if (!(AppSettings.vibrateSwitch.value)) return
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 26) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(100L, -1),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()
            )
        } else if (sdk >= 21) {
            vibrator.vibrate(
                100L,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()
            )
        } else if (vibrator.hasVibrator()) {
            if (sdk >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(100L, -1))
            } else {
                vibrator.vibrate(100L)
            }
        }
    }

    // Animates to the given scale, keeping the cell at the screen center in place
    private fun zoomToCenter(scale: Float) {
        // Example: cell 20, screen centre x 540 and offsetX / level -10 give grid x 37. At scale
        // 40 the new offset is 540 / 40 - 37 = -23.5, which puts grid x 37 back at (37 - 23.5) *
        // 40 = 540.
        val cellPx = zoomScale * baseCellSize2
        val screenCenterX = viewWidth / 2.0f
        val screenCenterY = (viewHeight + topInset - bottomInset) / 2.0f
        val centerRow = Math.max(0.0f, Math.min(rowCount.toFloat(), screenCenterY / cellPx - offsetY / baseCellSize2))
        applyPanZoom(
            screenCenterX / scale + -Math.max(0.0f, Math.min(columnCount.toFloat(), screenCenterX / cellPx - offsetX / baseCellSize2)),
            -centerRow + screenCenterY / scale,
            scale,
            fromPivotX = screenCenterX,
            fromPivotY = screenCenterY,
            duration = 400L
        )
    }

    private fun refreshErrorCount() {
        requestLayout()
        listener?.onUpdateError(errorCount)
    }

    /**
     * selectColor(-1) enters erase mode.
     */
    private fun selectInitialColor() {
        if (AppSettings.isDeviceFlag) {
            selectColor(0)
        } else {
            selectColor(-1)
        }
    }

    /**
     * The remaining-count banner is reported only for 1..99 cells left; progress is always
     * reported.
     */
    private fun refreshProgress() {
        requestLayout()
        listener?.onUpdateError(errorCount)
        val remaining = remainCount
        if (remaining in 1..99) {
            listener?.onUpdateRemain(remainCount)
        }
        listener?.onProgressChange(remainCount)
    }

    /**
     * The preview is taller than the view by a third of the loupe mask height, so drawVisibleArea
     * also paints rows just below the view.
     */
    private fun setViewHeight(height: Int) {
        viewHeight = height
        canvasHeight = height + loupeBitmap.height / 3
    }

    private fun setViewWidth(width: Int) {
        viewWidth = width
        canvasWidth = width
    }

    /**
     * Animates the view so that the point ([targetX], [targetY]) ends at ([toFocusX], [toFocusY])
     * with the scale [targetScale].
     */
    private fun animatePanZoom(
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
        // originX is minus the grid x that should end under toFocusX, and deltaX how far that
        // value is from the one now under fromFocusX. Interpolating it linearly while the scale
        // changes moves the focus point smoothly.
        val startLevel = baseCellSize2
        // The visible scale is split into an integer level and a fractional zoomScale. For
        // example, level 2 with zoomScale 1.5 shows content at scale 3.
        val currentScale = zoomScale * startLevel
        val originX = targetX - toFocusX / targetScale
        val originY = targetY - toFocusY / targetScale
        val focusDeltaX = toFocusX - fromFocusX
        val focusDeltaY = toFocusY - fromFocusY
        val deltaX = originX - (offsetX / startLevel - fromFocusX / currentScale)
        val deltaY = originY - (offsetY / startLevel - fromFocusY / currentScale)
        // The level is the target scale divided by midScale and rounded half up. With midScale
        // 2, a target scale of 5 gives 2.5, which becomes level 3, and a target scale of 3 gives
        // level 2.
        val targetLevel = (targetScale / midScale).roundToInt()
        // A zero scale change marks a pure pan; the preview can then be shifted instead of the
        // buffer being repainted.
        val scaleDelta = targetScale - currentScale
        val sameScale = scaleDelta == 0.0f
        // Runs from 1 to 0, so the animated value is the fraction still to go.
        zoomAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
        zoomAnimator?.addUpdateListener { animator ->
            val value = animator.animatedValue as Float
            onProgress?.invoke(1.0f - value)
            val scale = targetScale - scaleDelta * value
            val currentLevel = baseCellSize2
            val newLevelScale = scale / currentLevel
            zoomScale = newLevelScale
            // At value 0 this gives exactly the target offset at the current level, and at value 1
            // the offset before the animation, whatever level is active in between.
            offsetX = (originX - deltaX * value) * currentLevel + (toFocusX - focusDeltaX * value) / newLevelScale
            offsetY = (originY - deltaY * value) * currentLevel + (toFocusY - value * focusDeltaY) / newLevelScale
            // The view must change mode when the scale crosses minDetailCellSize, which forces a
            // level switch or a recomputation.
            val modeMismatch = autoSelectOnScroll != (scale > minDetailCellSize)
            val current = zoomScale
            val min = minScale
            if (current < min || current > maxScale || modeMismatch) {
                // Try to switch to the target level while keeping the same visible scale.
                val oldLevel = baseCellSize2.toFloat()
                // This keeps level * zoomScale constant, so the picture does not jump. For
                // example, zoomScale 4.5 at level 1 with target level 3 becomes 1.5, and the
                // product is still 4.5.
                val rescaled = current * oldLevel / targetLevel
                if (rescaled > min && rescaled < maxScale) {
                    baseCellSize2 = targetLevel
                    zoomScale = rescaled
                    offsetX = offsetX * targetLevel / oldLevel
                    offsetY = offsetY * targetLevel / oldLevel
                    resizeMoveBitmaps(targetLevel)
                    updateGridStyle()
                    if (sameScale && pendingRedraw) {
                        drawVisibleArea()
                    } else {
                        redrawGrid(true)
                        pendingRedraw = false
                    }
                    invalidate()
                    return@addUpdateListener
                }
                // When no level fits, animating asks redrawGrid to recompute the level instead.
                animating = true
            }
            if (!sameScale) {
                updateGridStyle()
            }
            if (sameScale && pendingRedraw) {
                drawVisibleArea()
                if (redrawWhenFast) {
                    redrawGrid()
                }
            } else {
                redrawGrid()
                pendingRedraw = false
            }
            invalidate()
        }
        zoomAnimator?.addListener(object : AnimatorEndListener() {
            private var canceled = false

            override fun onAnimationCancel(animation: Animator) {
                canceled = true
            }

            // A cancelled run still refreshes the bounds and drag offsets, so the next gesture
            // starts from valid limits.
            override fun onAnimationEnd(animation: Animator) {
                updateOffsetBounds()
                updateOverScrollLimits()
                refreshOffsets()
                if (canceled) {
                    return
                }
                if (autoSelectOnScroll && autoSelectEnabled) {
                    autoSelectEnabled = false
                    afterZoom = true
                }
                // This is true when the level differs from the scale divided by midScale and
                // truncated. For example, scale 5 with level 3 compares 5/2 with 5/3. Below
                // midScale the divisor is 0, the quotient is infinite, and the rebuild always
                // runs.
                if (zoomScale * baseCellSize2 / (zoomScale * baseCellSize2 / midScale).toInt() != zoomScale) {
                    updateOffsetBounds()
                    refreshOffsets()
                    animating = true
                    redrawGrid()
                }
                drawVisibleArea()
                invalidate()
                notifySmartVisibleChange()
            }
        })
        // With no pan and no focus change, doubling the scale gives ratioSum 4.25, (4.25 - 2) *
        // 90000 = 202500, 202500^0.4 ≈ 132, and a duration of 528 ms.
        val moveDistance = (deltaX * deltaX + deltaY * deltaY) * targetLevel * currentScale
        val focusDistance = focusDeltaX * focusDeltaX + focusDeltaY * focusDeltaY
        val ratio = targetScale / currentScale
        val inverseRatio = currentScale / targetScale
        val ratioSum = ratio * ratio + inverseRatio * inverseRatio
        zoomAnimator?.interpolator = DecelerateInterpolator()
        zoomAnimator?.duration = duration
            ?: (Math.pow((moveDistance + focusDistance / 400 + (ratioSum - 2) * 90000).toDouble(), 0.4).toLong() * 4L)
        zoomAnimator?.start()
    }

    /** Resets the stitched progress unless the pattern is complete. Returns whether it is complete. */
    fun resetUnfinishedProgress(): Boolean {
        // completed comes from checkCompletion without onFinish. For an unfinished work, each
        // piece with cells left is set to 0 and reported and the total reads 0; the grids stay as
        // they are.
        checkCompletion(completeFirst = false)
        if (completed) {
            return true
        }
        if (remainCount != 0) {
            val pieces = colorBlocks
            if (pieces != null) {
                for (index in 1 until pieces.size) {
                    if (pieces[index].remainNum != 0) {
                        pieces[index].remainNum = 0
                        listener?.onColorFinishStateChange(index)
                    }
                }
            }
            listener?.onUpdateRemain(0)
            listener?.onProgressChange(0)
            remainCount = 0
            lastRemain = 0
        }
        return false
    }

    /** Removes the images from the loader cache and recycles every backing bitmap. */
    fun releaseBitmaps() {
        // Each field is set to null before its bitmap is recycled, so onDraw, which returns when
        // previewBitmap is null, and the drawing methods skip them afterwards. The tiles cached on
        // pieces and the one-pixel-per-cell bitmaps are not touched here.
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
            previewBitmap = null
            animCanvas = null
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        val bitmap1 = cacheBitmap
        if (bitmap1 != null) {
            cacheBitmap = null
            mainCanvas = null
            if (!bitmap1.isRecycled) {
                bitmap1.recycle()
            }
        }
        val bitmap2 = backBitmap
        if (bitmap2 != null) {
            backBitmap = null
            backCanvas = null
            if (!bitmap2.isRecycled) {
                bitmap2.recycle()
            }
        }
        val bitmap3 = tileBitmap
        if (bitmap3 != null) {
            tileBitmap = null
            tileCanvas = null
            if (!bitmap3.isRecycled) {
                bitmap3.recycle()
            }
        }
        val pattern = overlayBitmap
        if (pattern != null) {
            overlayBitmap = null
            auxCanvas = null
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
        // Index 0 and pieces that are already protected return 0. While a protected colour is
        // selected, toggleCell refuses wrong stitches.
        val pieces = colorBlocks ?: return 0
        if (index >= pieces.size) {
            return 0
        }
        return if (!pieces[index].isProtect && index > 0) {
            pieces[index].isProtect = true
            index
        } else {
            0
        }
    }

    /** Removes every wrong stitch and returns how many were removed. */
    fun clearWrongStitches(): Int {
        // Needs the stitched and wrong grids; without them nothing is cleared and 0 is returned.
        val stitched = doneGrid ?: return 0
        val wrong = filledGrid ?: return 0
        // The snapshot is taken before any cell changes so that applyProgress can report the
        // difference.
        val snapshot = statisticsData
        var count = 0
        for (row in 0 until rowCount) {
            for (column in 0 until columnCount) {
                // Stitching colour 0 removes the stitch. A cell is counted only when toggleCell
                // reports a change.
                if (stitched[row][column] && wrong[row][column] && toggleCell(row, column, 0) != null) {
                    count++
                }
            }
        }
        if (count != 0) {
            saved = false
        }
        if (snapshot != null) {
            applyProgress(snapshot)
        }
        invalidate()
        return count
    }

    /**
     * Selects the colour at [index], or switches to erase mode for -1. Returns the previously
     * selected index.
     */
    fun selectColor(index: Int): Int {
        // Returns index itself early when that colour is already selected outside erase mode, or
        // when -1 is asked while already erasing.
        var result = index
        val pieces = colorBlocks ?: return result
        val erase = paintDisabled
        if (!erase && selectedColor == result || result < 0 && erase) {
            return result
        }
        // Erase mode keeps the previous selection index as the return value and deselects that
        // piece.
        if (result == -1) {
            result = selectedColor
            pieces[result].isSelected = false
            selectedColor = 0
            paintDisabled = true
        } else {
            var previous = selectedColor
            if (previous >= pieces.size || result >= pieces.size) {
                return result
            }
            // Coming out of erase mode, -1 is returned as the previous selection.
            if (erase) {
                previous = -1
            }
            for (i in pieces.indices) {
                val piece = pieces[i]
                if (piece.isSelected != (i == result)) {
                    piece.isSelected = i == result
                }
            }
            paintDisabled = false
            selectedColor = result
            result = previous
        }
        // Selection changes the label tiles (selected ones get shadowColor), so the preview is
        // repainted fully and then the buffer, with the level recomputed on the way.
        pendingRedraw = false
        drawVisibleArea()
        invalidate()
        animating = true
        redrawGrid()
        return result
    }

    /**
     * True when a colour other than 0 is selected, the tutorial is closed, and that piece is
     * unprotected with cells left. When colorBlocks is null the lookup gives true.
     */
    fun canProtect(): Boolean {
        val index = selectedColor
        var result = false
        if (index != 0 && !tutorialViewOpen) {
            val piece = colorBlocks?.get(index) ?: return true
            if (!piece.isProtect && piece.remainNum != 0) {
                result = true
            }
        }
        return result
    }

    /** Compares the old and the new smart list and reports the inserted and removed ranges. */
    fun notifySmartVisibleChange() {
        // Diffs the sorted old and new lists into insert and remove ranges. Old [1, 3, 5] and new
        // [1, 2, 5] give insert 1 at position 1, then remove 1 at position 2, which turns [1, 2,
        // 3, 5] into [1, 2, 5].
        val changes = ArrayList<PieceChange>(8)
        // The old list must be copied before updateVisiblePieces replaces shownPieceIndices.
        previousSmartList.clear()
        previousSmartList.addAll(shownPieceIndices)
        val oldList = previousSmartList
        updateVisiblePieces()
        val newList = shownPieceIndices
        var oldPos = 0
        var newPos = 0
        var position = 0
        while (oldPos < oldList.size && newPos < newList.size) {
            var added = true
            var count = 0
            var nextPosition = position
            // Equal heads advance both lists. A run of smaller new indexes is an insertion at
            // position, and a run of smaller old indexes a removal, which does not advance
            // position.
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
        // Whatever one list has left over is a single insertion or removal at the end.
        if (newPos < newList.size) {
            changes.add(PieceChange(true, position, newList.size - newPos))
        } else if (oldPos < oldList.size) {
            changes.add(PieceChange(false, position, oldList.size - oldPos))
        }
        listener?.onSmartVisibleChange(changes)
    }

    /** Resets the stitch style and recounts every piece from the stitched cells. */
    fun rebuildStitchState() {
        // The repaint happens before the recount. The counts set here are each piece's stitched
        // cells, piece 0 included, not its remaining cells.
        animating = true
        pendingRedraw = false
        backStitchTemplate = patternBitmap
        currentBackground = backStitchTemplate
        saved = false
        drawVisibleArea()
        invalidate()
        val pieces = colorBlocks ?: return
        val colors = colorGrid ?: return
        val stitched = doneGrid ?: return
        for (piece in pieces) {
            piece.remainNum = 0
        }
        for (row in 0 until rowCount) {
            for (column in 0 until columnCount) {
                if (stitched[row][column]) {
                    pieces[colors[row][column]].incrementRemainNum()
                }
            }
        }
    }

    /** Counts the visible wrong stitches and reports a changed count. */
    fun updateErrorCount() {
        // Only wrong stitches in work cells count; the listener hears about the count only when it
        // changed.
        val stitched = doneGrid ?: return
        val visible = targetGrid ?: return
        val wrong = filledGrid ?: return
        var count = 0
        for (row in 0 until rowCount) {
            for (column in 0 until columnCount) {
                if (visible[row][column] && stitched[row][column] && wrong[row][column]) {
                    count++
                }
            }
        }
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
        // The step goes back onto undoStack before its cells are re-applied with each entry's new
        // colour (pos).
        val list = redoStack.pop()
        undoStack.add(list)
        if (list.isNotEmpty()) {
            val snapshot = statisticsData
            for (opt in list) {
                if (toggleCell(opt.row, opt.column, opt.pos) != null) {
                    saved = false
                }
            }
            invalidate()
            // The snapshot taken before the replay lets applyProgress report only what the replay
            // changed.
            applyProgress(snapshot)
            notifySmartVisibleChange()
        }
        return !redoStack.isEmpty()
    }

    /**
     * Screen x of the centre of column i; level / 2 is integer division. Level 10, offsetX -20,
     * zoomScale 2 and i 3 give (30 + 5 - 20) * 2 = 30.
     */
    fun columnCenterX(i: Int): Float {
        return (i * baseCellSize2 + (baseCellSize2 / 2) + offsetX) * zoomScale
    }

    fun rowCenterY(i: Int): Float {
        return (i * baseCellSize2 + (baseCellSize2 / 2) + offsetY) * zoomScale
    }

    /**
     * The Rect holds inclusive cell columns (left, right) and rows (top, bottom), so right and
     * bottom add 1 to reach the far pixel edge. Columns 2..4 at level 10, offsetX -5 and zoomScale
     * 2 give left 30 and right 90.
     */
    fun cellRectToPixels(rowColumnRect: Rect): Rect = Rect().apply {
        left = ((rowColumnRect.left * baseCellSize2 + offsetX) * zoomScale).toInt()
        top = ((rowColumnRect.top * baseCellSize2 + offsetY) * zoomScale).toInt()
        right = (((rowColumnRect.right + 1) * baseCellSize2 + offsetX) * zoomScale).toInt()
        bottom = (((rowColumnRect.bottom + 1) * baseCellSize2 + offsetY) * zoomScale).toInt()
    }

    /**
     * Builds every grid and piece from a pattern bitmap, one pixel per cell. A mask bitmap with
     * maskColor limits the work to pixels that match it; finished lays everything out already
     * stitched. Pieces are created for each new pixel colour in scan order.
     */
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
        // With a mask colour the pattern is cropped to the mask's bounding box plus padding, and
        // only masked pixels are copied.
        if (maskBitmap != null && maskColor != -1) {
            val width = maskBitmap.width
            val height = maskBitmap.height
            val maskCells = Array(height) { row ->
                BooleanArray(width) { col -> maskBitmap.getPixel(col, row) == maskColor }
            }
            val rect = PatternRenderer2.findBoundingRect(maskCells)
            val cropWidth = rect.right - rect.left + 1
            val cropHeight = rect.bottom - rect.top + 1
            // Keep a margin of 8% of the larger side around the cropped area
            val padding = max(cropWidth, cropHeight) * 8 / 100
            val srcWidth = cropWidth + padding * 2
            val srcHeight = padding * 2 + cropHeight
            // A new bitmap starts transparent, so padding and unmasked cells keep pixel 0 in the
            // source.
            source = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
            for (row in rect.top..rect.bottom) {
                val targetRow = row - rect.top + padding
                val shiftX = padding - rect.left
                for (col in rect.left..rect.right) {
                    if (maskCells[row][col]) {
                        totalCount++
                        source.setPixel(shiftX + col, targetRow, bitmap.getPixel(col, row))
                    }
                }
            }
            cellMask = Array(srcHeight) { BooleanArray(srcWidth) }
            targetGrid = cellMask
            filled = Array(srcHeight) { BooleanArray(srcWidth) }
            doneGrid = filled
            for (i in 0 until cropHeight) {
                val targetRow = i + padding
                // The mask rows are copied into the padded work grid; with finished, the same
                // cells start stitched.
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
            targetGrid = cellMask
            filled = Array(rowCount) { BooleanArray(columnCount) }
            doneGrid = filled
            cropped = false
        }

        // The one-pixel-per-cell bitmaps: gray hints, stitched colours and background.
        val grayBitmap = Bitmap.createBitmap(columnCount, rowCount, Bitmap.Config.ARGB_8888)!!
        colorBitmap = grayBitmap
        val stitchBitmap = Bitmap.createBitmap(columnCount, rowCount, Bitmap.Config.ARGB_8888)!!
        fillBitmap = stitchBitmap
        val backgroundBitmap = Bitmap.createBitmap(columnCount, rowCount, Bitmap.Config.ARGB_8888)!!
        gridBitmap2 = backgroundBitmap
        if (!finished) {
            Canvas(backgroundBitmap).drawColor(BACKGROUND_COLOR)
        } else {
            Canvas(stitchBitmap).drawBitmap(source, 0f, 0f, null)
        }
        val pieceGrid = Array(rowCount) { IntArray(columnCount) }
        colorGrid = pieceGrid
        filledGrid = Array(rowCount) { BooleanArray(columnCount) }
        colorIndexGrid = Array(rowCount) { IntArray(columnCount) }
        // With finished, every edge starts closed, so no grid lines are drawn until a stitch is
        // removed.
        val horizontalLines = Array(rowCount + 1) { Array(columnCount) { booleanArrayOf(finished, finished) } }
        colorMask = horizontalLines
        val verticalLines = Array(rowCount) { Array(columnCount + 1) { booleanArrayOf(finished, finished) } }
        columnEdges = verticalLines
        lastRemain = remainCount
        errorCount = 0
        colorCount = 0
        val stitchOrder = ArrayList<Int>(rowCount * columnCount / 2)
        highlightIndexes = stitchOrder
        // With selectedColor 0 here, every new piece (index 1 and up) starts unselected.
        selectedColor = 0
        pendingRedraw = false
        // initBitmaps needs the final rowCount and columnCount, which are set above.
        initBitmaps()

        // Slot 0 is an empty placeholder piece, so real pieces start at index 1.
        val pieceList = ArrayList<StitchPiece>(33)
        pieceList.add(StitchPiece(Array(rowCount) { BooleanArray(columnCount) }))
        val pieceIndexMap = HashMap<Int, Int>(32)
        val emptyPieces = arrayOf<StitchPiece>()

        if (cropped) {
            // FLAG_BIT_14 is recorded for cropped patterns and written back by workData.
            stateNotifier.addFlag(CanvasState.FLAG_BIT_14)
            for (row in 0 until rowCount) {
                for (col in 0 until columnCount) {
                    if (cellMask[row][col]) {
                        val pixel = source.getPixel(col, row)
                        var pos = pieceIndexMap[pixel]
                        if (pos == null) {
                            pos = pieceList.size
                            val pieceMap = Array(rowCount) { BooleanArray(columnCount) }
                            pieceList.add(StitchPiece(pixel, pos, pieceMap, isSelected = pos == selectedColor))
                            pieceIndexMap[pixel] = pos
                        }
                        val piece = pieceList[pos]
                        if (finished) {
                            filled[row][col] = true
                            horizontalLines[row][col][1] = true
                            horizontalLines[row + 1][col][0] = true
                            verticalLines[row][col][1] = true
                            verticalLines[row][col + 1][0] = true
                            // Finished cells are painted into tileBitmap at once and their order
                            // recorded.
                            drawColorPiece(row, col, pieceGrid, emptyPieces, piece)
                            stitchOrder.add(columnCount * row + col)
                        } else {
                            piece.incrementRemainNum()
                            // The rectangle is in auxCanvas pixels, cellSize per cell. Example:
                            // col 3 at size 20 spans x 60 to 80.
                            cellRect.set(col * cellSize, row * cellSize, (col + 1) * cellSize, cellSize * (row + 1))
                            auxCanvas?.drawRect(cellRect, gridPaint2)
                            backgroundBitmap.setPixel(col, row, BACKGROUND_COLOR)
                            if (!mysteryMode) {
                                grayBitmap.setPixel(col, row, piece.grayColor)
                            }
                        }
                        piece.map[row][col] = true
                        pieceGrid[row][col] = pos
                    } else {
                        // Padding and unmasked cells have all edges closed and show the
                        // background, so they draw no grid lines.
                        horizontalLines[row][col][1] = true
                        horizontalLines[row + 1][col][0] = true
                        verticalLines[row][col][1] = true
                        verticalLines[row][col + 1][0] = true
                        cellRect.set(col * cellSize, row * cellSize, (col + 1) * cellSize, cellSize * (row + 1))
                        auxCanvas?.drawRect(cellRect, gridPaint2)
                        backgroundBitmap.setPixel(col, row, BACKGROUND_COLOR)
                    }
                }
            }
        } else if (maskBitmap != null) {
            // FLAG_BIT_15 marks a masked pattern that was not cropped; saves then store the
            // protect and visible flags in two halves.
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
                            val pieceMap = Array(rowCount) { BooleanArray(columnCount) }
                            pieceList.add(StitchPiece(pixel, pos, pieceMap, isSelected = pos == selectedColor))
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
                            cellRect.set(col * cellSize, row * cellSize, (col + 1) * cellSize, cellSize * (row + 1))
                            auxCanvas?.drawRect(cellRect, gridPaint2)
                            backgroundBitmap.setPixel(col, row, BACKGROUND_COLOR)
                            if (!mysteryMode) {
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
                    // Cells outside the mask appear as stitched in their own colour but are not
                    // part of the work.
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
                            val pieceMap = Array(rowCount) { BooleanArray(columnCount) }
                            pieceList.add(StitchPiece(pixel, pos, pieceMap, isSelected = pos == selectedColor))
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
            // Pixel 0 maps to piece 0, so transparent pixels join the placeholder piece.
            pieceIndexMap[0] = 0
            var clearFlag = false
            for (row in 0 until rowCount) {
                for (col in 0 until columnCount) {
                    val pixel = source.getPixel(col, row)
                    var pos = pieceIndexMap[pixel]
                    if (pos == null) {
                        pos = pieceList.size
                        val pieceMap = Array(rowCount) { BooleanArray(columnCount) }
                        pieceList.add(StitchPiece(pixel, pos, pieceMap, isSelected = pos == selectedColor))
                        pieceIndexMap[pixel] = pos
                    }
                    val piece = pieceList[pos]
                    if (finished && !piece.clear) {
                        filled[row][col] = true
                        horizontalLines[row][col][1] = true
                        horizontalLines[row + 1][col][0] = true
                        verticalLines[row][col][1] = true
                        verticalLines[row][col + 1][0] = true
                        drawColorPiece(row, col, pieceGrid, emptyPieces, piece)
                        stitchOrder.add(columnCount * row + col)
                    } else {
                        cellRect.set(col * cellSize, row * cellSize, (col + 1) * cellSize, cellSize * (row + 1))
                        auxCanvas?.drawRect(cellRect, gridPaint2)
                        backgroundBitmap.setPixel(col, row, BACKGROUND_COLOR)
                        if (!piece.clear) {
                            if (!mysteryMode) {
                                grayBitmap.setPixel(col, row, piece.grayColor)
                            }
                            piece.incrementRemainNum()
                        } else {
                            horizontalLines[row][col][1] = true
                            horizontalLines[row + 1][col][0] = true
                            verticalLines[row][col][1] = true
                            verticalLines[row][col + 1][0] = true
                            clearFlag = true
                        }
                    }
                    piece.map[row][col] = true
                    // Only cells of non-clear pieces join the work and get their piece index in
                    // colorGrid.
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

        // A finished pattern has nothing remaining; otherwise every work cell remains.
        remainCount = if (finished) 0 else totalCount
        val pieceArray = Array(pieceList.size) { pieceList[it] }
        colorBlocks = pieceArray
        ready = true
        // The listener gets the stitched and gray bitmaps; the repaint is posted so it runs after
        // this call returns.
        dataSource?.onBitmapsReady(stitchBitmap, grayBitmap)
        post { invalidate() }
        return pieceArray
    }

    /**
     * Unstitched work cells of piece index inside the preview range of the last drawVisibleArea;
     * the +1 restores the last row and column.
     */
    fun collectUnfilledPoints(index: Int): ArrayList<Pair<Int, Int>> {
        val result = ArrayList<Pair<Int, Int>>()
        val filled = doneGrid ?: return result
        val target = targetGrid ?: return result
        val mask = colorBlocks?.get(index)?.map ?: return result
        for (row in cachedTileMinX..cachedTileMaxX + 1) {
            for (col in cachedTileMinY..cachedTileMaxY + 1) {
                if (mask[row][col] && target[row][col] && !filled[row][col]) {
                    result.add(Pair(row, col))
                }
            }
        }
        return result
    }

    /**
     * Rebuilds grids and pieces from a saved CanvasState and ProgressRecord in the layout that
     * workData writes. Stored piece counts are recomputed by updateStitchCounts, and tileBitmap,
     * the overlay and the one-pixel bitmaps are repainted from the grids.
     */
    fun loadWorkData(data: CanvasState, progress: ProgressRecord): Array<StitchPiece> {
        rowCount = progress.rows
        columnCount = progress.columns
        colorBitmap = Bitmap.createBitmap(columnCount, rowCount, Bitmap.Config.ARGB_8888)
        fillBitmap = Bitmap.createBitmap(columnCount, rowCount, Bitmap.Config.ARGB_8888)
        gridBitmap2 = Bitmap.createBitmap(columnCount, rowCount, Bitmap.Config.ARGB_8888)
        val errorIndices = data.getErrorGrid(rowCount, columnCount)!!
        filledGrid = errorIndices
        highlightIndexes = data.orderList
        val maskArr = Array(rowCount + 1) { Array(columnCount) { BooleanArray(2) } }
        colorMask = maskArr
        val edgeArr = Array(rowCount) { Array(columnCount + 1) { BooleanArray(2) } }
        columnEdges = edgeArr
        remainCount = progress.remainNum
        totalCount = rowCount * columnCount
        lastRemain = remainCount
        errorCount = progress.errorNum
        colorCount = errorCount

        val colorGridArr: Array<IntArray>
        // FLAG_LOW_MASK marks a save with view state: the cell size sits in the bits from 2 up
        // (see workData), and the offsets and selected colour are restored with it.
        if (data.hasFlags(CanvasState.FLAG_LOW_MASK)) {
            cellSize2 = (data.state and CanvasState.FLAG_HIGH_MASK) shr 2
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

        // With FLAG_BIT_14 or FLAG_BIT_15 the stitched rows and the work rows are stored one after
        // the other, matching workData.
        if (data.hasAnyFlag(CanvasState.FLAG_BITS_14_15)) {
            // Fill grid and target grid are stored one after the other
            val temp = data.getFillGrid(rowCount * 2, columnCount)!!
            fillArr = Array(rowCount) { BooleanArray(0) }
            doneGrid = fillArr
            temp.copyInto(fillArr, 0, 0, rowCount)
            targetArr = Array(rowCount) { BooleanArray(0) }
            targetGrid = targetArr
            temp.copyInto(targetArr, 0, rowCount, rowCount * 2)
            // With FLAG_BIT_15 the flags hold two halves: protect per piece, then visible per
            // piece.
            if (data.hasFlags(CanvasState.FLAG_BIT_15)) {
                val flagArr = data.getProtecteFlags(colorCount * 2)
                oldPos = BooleanArray(colorCount)
                flagArr.copyInto(oldPos, 0, 0, colorCount)
                noAutoPos = BooleanArray(colorCount)
                flagArr.copyInto(noAutoPos, 0, colorCount, colorCount * 2)
                stateNotifier.addFlag(CanvasState.FLAG_BIT_15)
            } else {
                oldPos = data.getProtecteFlags(colorCount)
                noAutoPos = BooleanArray(colorCount) { true }
            }
            // totalCount becomes the number of work cells.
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
            // Older saves have no work grid, so every cell belongs to the work.
            fillArr = data.getFillGrid(rowCount, columnCount)!!
            doneGrid = fillArr
            targetArr = Array(rowCount) { BooleanArray(columnCount) { true } }
            targetGrid = targetArr
            oldPos = data.getProtecteFlags(colorCount)
            noAutoPos = BooleanArray(colorCount) { true }
            totalCount = rowCount * columnCount
        }

        // Piece i takes colour, count and flags from entry i - 1; slot 0 is the empty placeholder.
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
                    visible = noAutoPos[index - 1]
                )
            }
        }
        colorBlocks = pieces
        // Recounts from the grids, replacing the stored counts.
        updateStitchCounts()
        initBitmaps()
        // The same cellSize that initBitmaps has just used.
        cellSize = resources.displayMetrics.widthPixels / columnCount + 1
        for (row in 0 until rowCount) {
            for (col in 0 until columnCount) {
                pieces[colorGridArr[row][col]].map[row][col] = true
                // Stitched cells and cells outside the work close their edges, so only the
                // unfinished area shows grid lines.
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
                // Correct stitches are painted in; wrong stitches and unstitched cells get the
                // background and gray hints.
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
                    if (noUnfilled && targetArr[row][col]) {
                        noUnfilled = false
                    }
                }
            }
        }
        // With no unstitched or wrong work cell the work is complete, and cellSize2 1 makes the
        // first layout fit the whole pattern.
        if (noUnfilled) {
            cellSize2 = 1
        }
        completed = noUnfilled
        ready = true

        // A saved count of 0 is confirmed by checkCompletion without onFinish; the posted onFinish
        // runs after this call.
        if (remainCount == 0) {
            checkCompletion(false)
            if (remainCount == 0) {
                post { listener?.onFinish() }
            }
        }
        val color = colorBitmap
        val fill = fillBitmap
        if (color != null && fill != null) {
            dataSource?.onBitmapsReady(fill, color)
        }
        // Posted so the listener hears the counts after this call returns.
        post { refreshProgress() }
        return pieces
    }

    /**
     * colorNum counts the pieces that are neither clear nor hidden; it is 32 when no pieces exist.
     */
    fun fillWorkInfo(progress: ProgressRecord): ProgressRecord {
        progress.errorNum = errorCount
        progress.remainNum = remainCount
        val pieces = colorBlocks
        if (pieces != null) {
            var colorNum = 0
            for (piece in pieces) {
                if (!piece.clear && piece.visible) {
                    colorNum++
                }
            }
            progress.colorNum = colorNum
        } else {
            progress.colorNum = 32
        }
        progress.rows = rowCount
        progress.columns = columnCount
        return progress
    }

    /**
     * The grid origin in screen pixels.
     */
    val actualOffset: Pair<Float, Float>
        get() {
            return Pair(offsetX * zoomScale, offsetY * zoomScale)
        }

    fun getColumns(): Int {
        return columnCount
    }

    val curSelectedPos: Int
        get() {
            return selectedColor
        }

    val curViewAnimator: ValueAnimator?
        get() {
            return zoomAnimator
        }

    fun getEnableSmartMode(): Boolean {
        return enableSmartMode
    }

    fun getExistsError(): Boolean {
        return existsError
    }

    fun getMysteryMode(): Boolean {
        return mysteryMode
    }

    /**
     * Composes a picture at cellSize per cell: the background texture, the gray hints scaled up at
     * 20% alpha (51), then the stitched tiles on top.
     */
    val preBitmap: Bitmap?
        get() {
            val overlay = overlayBitmap ?: return null
            val tile = tileBitmap ?: return null
            val fill = colorBitmap ?: return null
            val result = Bitmap.createBitmap(overlay)
            val matrix = Matrix().apply { setScale(cellSize.toFloat(), cellSize.toFloat()) }
            val paint = Paint().apply {
                isFilterBitmap = false
                alpha = (255f * 0.2f).toInt()
            }
            val canvas = Canvas(result)
            if (!fill.isRecycled) {
                canvas.drawBitmap(fill, matrix, paint)
            }
            if (!tile.isRecycled) {
                canvas.drawBitmap(tile, 0f, 0f, null)
            }
            return result
        }

    fun getRows(): Int {
        return rowCount
    }

    fun getSimpleOptMode(): Boolean {
        return simpleOptMode
    }

    fun getSinglePointMode(): Boolean {
        return singlePointMode
    }

    /**
     * Builds a CanvasState from workData whose stitch order lists every cell of each visible,
     * non-clear piece, piece after piece in row-major order.
     */
    val tipData: TipData?
        get() {
            val pieces = colorBlocks ?: return null
            val currentData = workData ?: return null
            val pixelsOrder = ArrayList<Int>(totalCount)
            for (piece in pieces) {
                val map = piece.map
                if (!piece.clear && piece.visible) {
                    for (row in 0 until rowCount) {
                        for (col in 0 until columnCount) {
                            if (map[row][col]) {
                                pixelsOrder.add(columnCount * row + col)
                            }
                        }
                    }
                }
            }
            // 0x3ffc is 0xfff shl 2, the cell-size field, so the state is left holding cell size 1
            // (4 is 1 shl 2) with offsets 1.
            currentData.offsetX = 1
            currentData.offsetY = 1
            currentData.state = (currentData.state and 0x3ffc.inv()) or 4
            currentData.order = pixelsOrder.intListToBytes()
            currentData.id = null
            val progress = fillWorkInfo(ProgressRecord()).apply {
                markAdRemoved()
                useTime = 0L
                lastUpdateTime = 0L
                id = null
            }
            return TipData(progress, currentData)
        }

    fun getTutorialViewOpen(): Boolean {
        return tutorialViewOpen
    }

    /**
     * Wrong stitches inside the preview range of the last drawVisibleArea.
     */
    val visibleErrorPiecePositions: ArrayList<Pair<Int, Int>>
        get() {
            val list = ArrayList<Pair<Int, Int>>()
            val stitchedGrid = doneGrid ?: return list
            val errorGrid = filledGrid ?: return list
            val lastRow = cachedTileMaxX + 1
            val lastColumn = cachedTileMaxY + 1
            for (row in cachedTileMinX..lastRow) {
                for (column in cachedTileMinY..lastColumn) {
                    if (stitchedGrid[row][column] && errorGrid[row][column]) {
                        list.add(row to column)
                    }
                }
            }
            return list
        }

    /**
     * One inclusive Rect per horizontal run of wrong stitches, Rect(first column, row, last
     * column, row), the form that cellRectToPixels and isRectVisible take.
     */
    val visibleErrorRowColumnRects: HashSet<Rect>
        get() {
            val set = HashSet<Rect>()
            val stitchedGrid = doneGrid ?: return set
            val errorGrid = filledGrid ?: return set
            val lastRow = cachedTileMaxX + 1
            val lastColumn = cachedTileMaxY + 1
            var runStart = 0
            var inRun = false
            for (row in cachedTileMinX..lastRow) {
                // join neighbouring error cells of a row into one rect
                for (column in cachedTileMinY..lastColumn) {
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
                if (inRun) {
                    set.add(Rect(runStart, row, lastColumn, row))
                    inRun = false
                }
            }
            return set
        }

    /**
     * Packs the current state in the layout that loadWorkData reads. Piece indexes are stored as
     * chars.
     */
    val workData: CanvasState?
        get() {
            var stitchedGrid: Array<BooleanArray> = this.doneGrid ?: return null
            val errorGrid = filledGrid ?: return null
            val pieces = colorBlocks ?: return null
            val colors = colorGrid?.let { grid ->
                Array(grid.size) { i -> CharArray(grid[i].size) { j -> grid[i][j].toChar() } }
            } ?: return null
            val stitchedColors = colorIndexGrid?.let { grid ->
                Array(grid.size) { i -> CharArray(grid[i].size) { j -> grid[i][j].toChar() } }
            } ?: return null

            var offsetX = this.offsetX2
            var offsetY = this.offsetY2
            val cellSize = this.cellSize2
            var flags: Int
            // The cell size is packed into 12 bits from bit 2, so 4095 is the largest that fits; a
            // bigger size stores flags 0 and the offsets as 0. For example, cellSize2 40 gives (40 and
            // 0xfff) shl 2 = 160, ORed with FLAG_BASE.
            if (cellSize > 4095) {
                flags = 0
                offsetX = 0
                offsetY = 0
            } else {
                flags = CanvasState.FLAG_LOW_MASK or ((cellSize and 0xfff) shl 2)
            }
            // With FLAG_BIT_14 or FLAG_BIT_15, the work rows follow the stitched rows.
            if (stateNotifier.hasFlag(CanvasState.FLAG_BITS_14_15)) {
                if (stateNotifier.runIfSet(CanvasState.FLAG_BIT_14, null)) {
                    flags = flags or CanvasState.FLAG_BIT_14
                }
                if (stateNotifier.runIfSet(CanvasState.FLAG_BIT_15, null)) {
                    flags = flags or CanvasState.FLAG_BIT_15
                }
                // stitched rows followed by enabled rows
                val merged = Array(rowCount * 2) { BooleanArray(0) }
                // Only row references are copied, so the saved rows are the live grid rows.
                System.arraycopy(stitchedGrid, 0, merged, 0, rowCount)
                val enabled = targetGrid ?: Array(rowCount) { BooleanArray(columnCount) { true } }
                System.arraycopy(enabled, 0, merged, rowCount, rowCount)
                stitchedGrid = merged
            }

            val pieceCount = pieces.size - 1
            // With FLAG_BIT_15, protect flags come first and visible flags second, as loadWorkData
            // splits them.
            val finished: BooleanArray = if (stateNotifier.runIfSet(CanvasState.FLAG_BIT_15, null)) {
                BooleanArray(pieceCount * 2) {
                    if (it < pieceCount) pieces[it + 1].isProtect else pieces[it - pieceCount + 1].visible
                }
            } else {
                BooleanArray(pieceCount) { pieces[it + 1].isProtect }
            }
            val pieceColors = IntArray(pieceCount) { pieces[it + 1].color }
            val pieceCounts = IntArray(pieceCount) { pieces[it + 1].remainNum }
            val order = CharArray(pieceCount) { it.toChar() }

            // Stitch order: highlightIndexes, then every cell of each undo step, oldest first.
            val stitchIndices = ArrayList<Int>(highlightIndexes ?: ArrayList())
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
     * The same packing as workData, written into data; piece colours and order are not passed.
     */
    fun writeWorkData(data: CanvasState) {
        val stitchedGrid = doneGrid ?: return
        val errorGrid = filledGrid ?: return
        val pieces = colorBlocks ?: return
        val stitchedColors = colorIndexGrid?.let { grid ->
            Array(grid.size) { i -> CharArray(grid[i].size) { j -> grid[i][j].toChar() } }
        } ?: return
        val colors = colorGrid?.let { grid ->
            Array(grid.size) { i -> CharArray(grid[i].size) { j -> grid[i][j].toChar() } }
        } ?: return

        var offsetX = this.offsetX2
        var offsetY = this.offsetY2
        val cellSize = this.cellSize2
        var flags: Int
        if (cellSize > 4095) {
            flags = 0
            offsetX = 0
            offsetY = 0
        } else {
            flags = CanvasState.FLAG_LOW_MASK or ((cellSize and 0xfff) shl 2)
        }
        val grid: Array<BooleanArray>
        if (stateNotifier.hasFlag(CanvasState.FLAG_BITS_14_15)) {
            if (stateNotifier.runIfSet(CanvasState.FLAG_BIT_14, null)) {
                flags = flags or CanvasState.FLAG_BIT_14
            }
            if (stateNotifier.runIfSet(CanvasState.FLAG_BIT_15, null)) {
                flags = flags or CanvasState.FLAG_BIT_15
            }
            // stitched rows followed by enabled rows
            grid = Array(rowCount * 2) { BooleanArray(0) }
            System.arraycopy(stitchedGrid, 0, grid, 0, rowCount)
            val enabled = targetGrid ?: Array(rowCount) { BooleanArray(columnCount) { true } }
            System.arraycopy(enabled, 0, grid, rowCount, rowCount)
        } else {
            grid = stitchedGrid
        }

        val pieceCount = pieces.size - 1
        val finished: BooleanArray = if (stateNotifier.runIfSet(CanvasState.FLAG_BIT_15, null)) {
            BooleanArray(pieceCount * 2) {
                if (it < pieceCount) pieces[it + 1].isProtect else pieces[it - pieceCount + 1].visible
            }
        } else {
            BooleanArray(pieceCount) { pieces[it + 1].isProtect }
        }
        val pieceCounts = IntArray(pieces.size - 1) { pieces[it + 1].remainNum }

        val stitchIndices = ArrayList<Int>(highlightIndexes ?: ArrayList())
        for (stroke in ArrayDeque(undoStack)) {
            val opts = ArrayList(stroke)
            for (i in 0 until opts.size) {
                val opt = opts[i]
                stitchIndices.add(opt.row * columnCount + opt.column)
            }
        }
        data.resetWithColorRemains(
            colors, grid, errorGrid, stitchedColors, flags, offsetX, offsetY,
            selectedColor.toChar(), finished, pieceCounts, stitchIndices
        )
    }

    /**
     * minScaleRatio and maxScaleRatio take effect at the next initBuffers, which then pins the
     * pinch limits to fitCellSize and patternCellSize.
     */
    fun lockScale() {
        scaleLimit = Int.MAX_VALUE
        minScaleRatio = 1.0f
        maxScaleRatio = 1.0f
        scaleBias = 0.0f
    }

    override fun handleMessage(msg: Message): Boolean {
        if (pressPending) {
            pressPending = false
            touchHandled = true
            if (currentRecord == null) {
                currentRecord = statisticsData
            }
            if (isDrawing) {
                when (actionMode) {
                    MODE_FILL -> floodFill(touchRow, touchColumn)
                    MODE_ERASE -> collectStitchesAt(touchRow, touchColumn)
                }
            } else if (singlePointMode) {
                if (AppSettings.lensSwitch.value) {
                    inTapHold = true
                    animateZoom(true)
                }
                val row = touchRow
                val column = touchColumn
                val color = selectedColor
                val result = toggleCell(row, column, color)
                if (result != null) {
                    pendingStitches.add(StitchRedoUndoOpt(row, column, color, result))
                    saved = false
                }
                invalidate()
                performVibration()
            } else if (!onlyClickFill && AppSettings.lensSwitch.value) {
                inTapHold = true
                animateZoom(true)
            }
        }
        return true
    }

    fun applyZoomMode(enabled: Boolean) {
        forceDrag = enabled
        animateZoom(enabled)
    }

    /** Reverts the last stroke; returns null if there is nothing to undo. */
    fun undo(): Boolean? {
        if (undoStack.isEmpty()) {
            return null
        }
        val list = undoStack.removeLast()
        redoStack.push(list)
        if (list.isNotEmpty()) {
            val record = statisticsData
            for (opt in list) {
                if (toggleCell(opt.row, opt.column, opt.oldPos) != null) {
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
        return cachedTileMinX < rowColumnRect.top && cachedTileMinY < rowColumnRect.left &&
                cachedTileMaxX + 1 > rowColumnRect.bottom && cachedTileMaxY + 1 > rowColumnRect.right
    }

    fun updateVisiblePieces() {
        val pieces = colorBlocks ?: return
        val stitchedGrid = doneGrid ?: return
        val enabledGrid = targetGrid ?: return
        val errorGrid = filledGrid ?: return
        visiblePieceIndices.clear()
        if (enableSmartMode && AppSettings.smartMode.value && !AppSettings.lockSmartMode.value && autoSelectOnScroll) {
            // cells whose centre lies on screen
            val half = cellSize2 / 2
            // Clamping keeps the range inside the grid. With cellSize2 40 and offsetY2 -100, the
            // first row is (20 + 100) / 40 = 3, and a large positive offset clamps to row 0.
            val firstRow = min(max((half - offsetY2) / cellSize2, 0), rowCount - 1)
            val lastRow = min(max((viewHeight - half - offsetY2 - 1) / cellSize2, 0), rowCount - 1)
            val firstColumn = min(max((half - offsetX2) / cellSize2, 0), columnCount - 1)
            val lastColumn = min(max((viewWidth - half - offsetX2 - 1) / cellSize2, 0), columnCount - 1)
            for (index in 1 until pieces.size) {
                val piece = pieces[index]
                piece.isSmartVisible = false
                val cells = piece.map
                search@ for (row in firstRow..lastRow) {
                    for (column in firstColumn..lastColumn) {
                        if (cells[row][column] && enabledGrid[row][column] &&
                            (!stitchedGrid[row][column] || errorGrid[row][column])
                        ) {
                            piece.isSmartVisible = true
                            break@search
                        }
                    }
                }
            }
            for (index in pieces.indices) {
                if (pieces[index].isSmartVisible) {
                    visiblePieceIndices.add(index)
                }
            }
        } else {
            for (index in 1 until pieces.size) {
                pieces[index].isSmartVisible = true
                visiblePieceIndices.add(index)
            }
        }
        shownPieceIndices.clear()
        shownPieceIndices.addAll(visiblePieceIndices)
    }

    fun isPieceFilterEnabled(): Boolean {
        return enableSmartMode
    }

    override fun onDraw(canvas: Canvas) {
        val preview = previewBitmap ?: return
        if (!ready) return

        val cellPx = zoomScale * baseCellSize2

        val startPixelX = (offsetX * zoomScale).toInt()
        val startPixelY = (offsetY * zoomScale).toInt()
        val minCol: Int
        val maxCol: Int
        val minRow: Int
        val maxRow: Int

        if (!pendingRedraw) {
            minRow = minOf(maxOf((-startPixelY / cellPx).toInt(), 0), rowCount - 1)
            maxRow = minOf(
                maxOf(((viewHeight - startPixelY - 1) / cellPx).toInt(), 0),
                rowCount - 1
            )
            minCol = minOf(maxOf((-startPixelX / cellPx).toInt(), 0), columnCount - 1)
            maxCol = minOf(
                maxOf(((viewWidth - startPixelX - 1) / cellPx).toInt(), 0),
                columnCount - 1
            )
        } else {
            // Reuse the visible range of the cached tile
            minRow = cachedTileMinX
            minCol = cachedTileMinY
            maxRow = cachedTileMaxX + 1
            maxCol = cachedTileMaxY + 1
        }

        if (pendingRedraw) {
            canvas.drawBitmap(preview, 0f, 0f, null)
        } else if (autoSelectOnScroll) {
            gridPaint.isFilterBitmap = true
            gridPaint.alpha = 255
            drawMatrix2.setScale(zoomScale, zoomScale)
            canvas.drawBitmap(cacheBitmap!!, drawMatrix2, gridPaint)
        } else {
            val tileScale = zoomScale * baseCellSize2 / cellSize
            drawMatrix2.setScale(tileScale, tileScale)
            drawMatrix2.postTranslate(offsetX * zoomScale, offsetY * zoomScale)
            if (tileBitmap != null) {
                canvas.drawBitmap(tileBitmap!!, drawMatrix2, null)
            }
        }

        // Draw grid lines over the cached bitmap
        if (!pendingRedraw && autoSelectOnScroll) {
            drawGridLines(canvas, minRow, minCol, maxRow, maxCol, startPixelX, startPixelY, cellPx)
        }

        val pixels = if (autoSelectOnScroll) {
            255
        } else {
            val threshold = (fitCellSize + minDetailCellSize) / 2f
            // Grid alpha stays 0 until cells reach the midpoint of fitCellSize and minDetailCellSize, then
            // ramps up linearly. With 10 and 50 the midpoint is 30, so cellPx 40 gives (10/20)*255
            // ≈ 128.
            if (cellPx < threshold) 0 else (((cellPx - threshold) / (minDetailCellSize - threshold)) * 255).roundToInt()
        }

        val marginCells = loupeRadius * resources.displayMetrics.density / cellPx
        val gapRight = rowCount - marginCells - (viewHeight - startPixelY - 1) / cellPx
        val gapLeft = columnCount - marginCells - (viewWidth - startPixelX - 1) / cellPx
        val dimmedPixels = if (gapRight > 0f || gapLeft > 0f) {
            if (gapRight <= marginCells / 2 && gapLeft <= marginCells / 2) {
                ((maxOf(gapRight, gapLeft) / marginCells + 0.5f) * pixels).roundToInt()
            } else {
                pixels
            }
        } else {
            pixels / 2
        }

        dataSource?.onRegionUpdate(minRow, maxRow, minCol, maxCol, dimmedPixels)

        // Draw hint overlays
        canvas.setDrawFilter(drawFilter)
        if (hintEnabled) {
            val hintSize: Float
            val hintX: Float
            val hintY: Float
            if (pendingRedraw) {
                hintSize = cellSize2.toFloat()
                hintX = offsetX2.toFloat()
                hintY = offsetY2.toFloat()
            } else {
                hintSize = baseCellSize2 * zoomScale
                hintX = offsetX * zoomScale
                hintY = offsetY * zoomScale
            }
            drawMatrix2.setScale(hintSize, hintSize)
            drawMatrix2.postTranslate(hintX, hintY)
            cursorPaint.alpha = gridAlpha
            gridBitmap2?.let { canvas.drawBitmap(it, drawMatrix2, cursorPaint) }

            if (!autoSelectOnScroll) {
                // overlayBitmap holds cellSize pixels per cell. The per-cell matrix is restored
                // afterwards for colorBitmap.
                val backScale = hintSize / cellSize
                drawMatrix2.setScale(backScale, backScale)
                drawMatrix2.postTranslate(hintX, hintY)
                cursorPaint.alpha = alphaB
                overlayBitmap?.let { canvas.drawBitmap(it, drawMatrix2, cursorPaint) }
                drawMatrix2.setScale(hintSize, hintSize)
                drawMatrix2.postTranslate(hintX, hintY)
            }

            if (!mysteryMode) {
                cursorPaint.alpha = gridAlpha / 5
                colorBitmap?.let { canvas.drawBitmap(it, drawMatrix2, cursorPaint) }
            }
        }

        // Draw the magnifier loupe with its crosshair
        if (pendingRedraw && (tutorialViewOpen || inTapHold)) {
            val borderHalf = borderBitmap!!.width / 2f
            val centerX = viewTouchX
            val centerY = viewTouchY + zoomOffset
            val touchOffset = -zoomOffset
            val scaled = scaleFactor != 1.0f
            val loupeHalf = loupeBitmap!!.width / 2f

            if (scaled) {
                drawMatrix.setTranslate(centerX - loupeHalf, centerY - loupeHalf)
                drawMatrix.postScale(scaleFactor, scaleFactor, centerX, centerY)
                canvas.drawBitmap(loupeBitmap!!, drawMatrix, null)
            } else {
                canvas.drawBitmap(loupeBitmap!!, centerX - loupeHalf, centerY - loupeHalf, null)
            }

            val cropX = centerX - borderHalf
            val cropY = centerY - borderHalf
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            this.canvas.drawCircle(borderHalf, borderHalf, borderHalf, loupePaint)
            loupePaint.isAntiAlias = true
            loupePaint.xfermode = xfermode
            // The preview is offset by zoomOffset so the centre of the circle shows the preview
            // pixel under the touch point, while the loupe itself sits zoomOffset lower. The
            // drawing goes onto the member canvas, not the onDraw canvas.
            this.canvas.drawBitmap(preview, -cropX, -cropY - touchOffset, loupePaint)
            loupePaint.xfermode = null

            if (scaled) {
                drawMatrix.setTranslate(cropX, cropY)
                drawMatrix.postScale(scaleFactor, scaleFactor, centerX, centerY)
                canvas.drawBitmap(borderBitmap!!, drawMatrix, null)
            } else {
                canvas.drawBitmap(borderBitmap!!, cropX, cropY, null)
            }

            val density = AppSettings.density
            loupePaint.strokeCap = Paint.Cap.ROUND
            if (scaled) {
                loupePaint.strokeWidth = crosshairWidth * density * scaleFactor
            } else {
                loupePaint.strokeWidth = crosshairWidth * density
            }
            val ch = if (scaled) {
                crosshairSize * density * scaleFactor
            } else {
                crosshairSize * density
            }
            val lines = floatArrayOf(
                centerX - ch, centerY, centerX + ch, centerY,
                centerX, centerY - ch, centerX, centerY + ch
            )
            canvas.drawLines(lines, loupePaint)
            loupePaint.strokeWidth = 0f
        }
    }

    /**
     * Handles layout changes by reconfiguring the view. If the view is already configured, animate
     * from the previous state to the new state, or redraw to account for loss of or gain of screen
     * real estate.
     */
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        if (!ready) return

        val oldWidth = oldRight - oldLeft
        val oldHeight = oldBottom - oldTop
        val newWidth = right - left
        val newHeight = bottom - top
        val hasPreviousState = oldWidth != 0 && oldHeight != 0 && viewWidth != 0 && viewHeight != 0

        if (!hasPreviousState) {
            // First time — just set up at target size
            if (newWidth == 0 || newHeight == 0) return
            initBuffers(newWidth, newHeight)
            if (cellSize2 == 0 || cellSize2 == 1) {
                animateToScale(false)
            } else {
                baseCellSize2 = maxOf((cellSize2 / midScale).roundToInt(), 1)
                zoomScale = cellSize2.toFloat() / baseCellSize2
                resizeMoveBitmaps(baseCellSize2)
                offsetX = offsetX2.toFloat() / zoomScale
                offsetY = offsetY2 / zoomScale
                updateOverScrollLimits()
                refreshOffsets()
                updateGridStyle()
                animating = true
                pendingRedraw = false
                drawVisibleArea()
            }
            return
        }

        if (oldWidth == newWidth && oldHeight == newHeight) {
            if (top == oldTop) return
            val animator = ObjectAnimator.ofFloat(v, "translationY", (oldTop - top).toFloat(), 0f)
            animator.interpolator = DecelerateInterpolator(2f)
            animator.start()
            return
        }

        if (newWidth == 0 || newHeight == 0) return

        // The old caches are recycled before initBuffers allocates new ones for the new size.
        cacheBitmap?.let { if (!it.isRecycled) it.recycle() }
        backBitmap?.let { if (!it.isRecycled) it.recycle() }
        gridBitmap?.let { if (!it.isRecycled) it.recycle() }

        val oldPreview = previewBitmap
        initBuffers(newWidth, newHeight)
        animating = true

        val dx = oldLeft - left
        val dy = oldTop - top
        if (oldPreview != null) {
            animCanvas?.drawBitmap(oldPreview, dx.toFloat(), dy.toFloat(), null)
            if (!oldPreview.isRecycled) oldPreview.recycle()
        }
        offsetX2 += dx
        offsetY2 += dy
        offsetX += (dx / zoomScale).toInt()
        offsetY += (dy / zoomScale).toInt()

        updateOverScrollLimits()
        refreshOffsets()
        updateGridStyle()

        // redrawGrid and drawVisibleArea run here only when zoomToFit returns false.
        if (!zoomToFit()) {
            redrawGrid()
            drawVisibleArea()
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (flingAnimator != null && flingAnimator!!.isRunning) {
            if (!inTapHold) {
                flingAnimator!!.cancel()
            }
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        if (event == null) {
            return true
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> { // ----手指按下----
                val done = doneGrid ?: return true
                val colors = colorGrid ?: return true
                val stitchPieces = colorBlocks ?: return true
                zoomAnimator?.let {
                    setCurViewAnimator(null)
                    if (it.isRunning) {
                        it.cancel()
                    }
                }
                listener?.onTouched()
                velocityTracker?.addMovement(event)
                updateOffsetBounds()
                updateOverScrollLimits()
                refreshOffsets()
                startX = event.x
                startY = event.y
                startOffsetX = offsetX
                startOffsetY = offsetY
                touchAnchored = true
                pinching = false
                touchHandled = false
                isDragging = false
                touchGridX = startX / zoomScale
                touchGridY = startY / zoomScale
                // Rows and columns are in base cell units, for example scale 2, baseCellSize2 20,
                // offsetY 40, y 200 gives (100 − 40) / 20 = row 3. The explicit −1 is needed
                // because toInt truncates toward zero and would map positions just before the
                // boundary to 0.
                touchRow = if (touchGridY < offsetY) -1 else ((touchGridY - offsetY) / baseCellSize2).toInt()
                touchColumn = if (touchGridX < offsetX) -1 else ((touchGridX - offsetX) / baseCellSize2).toInt()
                // The press is the drag's first previous point, so its first move fills from here.
                lastRow = touchRow
                lastColumn = touchColumn
                lastTouchX = touchGridX
                lastTouchY = touchGridY
                touchDownTime = System.currentTimeMillis()
                touchCellSize = zoomScale * baseCellSize2
                if (forceDrag) {
                    isDragging = true
                    return true
                }
                val row = touchRow
                if (row >= 0) {
                    val column = touchColumn
                    if (column >= 0 && row < rowCount && column < columnCount) {
                        if (isDrawing) {
                            if (actionMode != 0 && done[row][column]) {
                                if (simpleOptMode) {
                                    touchAnchored = true
                                    isDragging = true
                                }
                            } else {
                                pressPending = true
                                touchHandler.sendEmptyMessageDelayed(0, 200L)
                            }
                        } else if (autoSelectOnScroll && !paintDisabled && !onlyMove) {
                            if (simpleOptMode && !done[row][column] && stitchPieces[colors[row][column]].isSelected || !singlePointMode) {
                                // 按下即上色
                                pressPending = true
                                touchHandler.sendEmptyMessageDelayed(0, 200L)
                                if (currentRecord == null) {
                                    currentRecord = statisticsData
                                }
                                val startRow = touchRow
                                val startColumn = touchColumn
                                val brush = selectedColor
                                val oldBlock = toggleCell(startRow, startColumn, brush, onlyClickFill || !singlePointMode)
                                if (oldBlock != null) {
                                    pendingStitches.add(StitchRedoUndoOpt(startRow, startColumn, brush, oldBlock))
                                    saved = false
                                }
                                touchHandled = true
                                touchAnchored = true
                            } else {
                                viewTouchX = startX
                                viewTouchY = startY
                                pressPending = true
                                touchHandler.sendEmptyMessageDelayed(0, 200L)
                            }
                        }
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                if (onlyClickFill) {
                    return true
                }
                if (event.pointerCount > 1 && !onlyAllowSinglePointOpt) { // 双指缩放
                    pressPending = false
                    touchHandler.removeMessages(0)
                    inTapHold = false
                    if (!isDragging && autoFillOnPinch && pendingStitches.size < 4) {
                        // 撤销按下时已填的格子
                        for (stitch in pendingStitches) {
                            if (currentRecord == null) {
                                currentRecord = statisticsData
                            }
                            toggleCell(stitch.row, stitch.column, stitch.oldPos)
                        }
                        pendingStitches.clear()
                    }
                    val dx = event.getX(0) - event.getX(1)
                    val dy = event.getY(0) - event.getY(1)
                    val distance = sqrt((dx * dx + dy * dy).toDouble())
                    val midX = (event.getX(0) + event.getX(1)) / 2.0F
                    val midY = (event.getY(0) + event.getY(1)) / 2.0F
                    if (touchAnchored) {
                        startDistance = distance
                        startX = midX
                        startY = midY
                        startCellSize = baseCellSize2
                        startScale = zoomScale
                        startOffsetX = offsetX
                        startOffsetY = offsetY
                        touchAnchored = false
                        pinching = true
                        pendingRedraw = false
                        touchHandler.removeMessages(0)
                        pressPending = false
                        redrawGrid()
                        invalidate()
                        return true
                    }
                    val factor = if (autoSelectOnScroll) 1.0F else 1.5F
                    val scaleAtStart = startScale
                    val ratio = distance / startDistance
                    val weight = factor.toDouble()
                    zoomScale = (scaleAtStart * (ratio * weight - weight + 1)).toFloat()
                    val cellSize = baseCellSize2
                    val newCellSize = zoomScale * cellSize
                    var limited: Boolean
                    if (newCellSize < minScaledCellSize) {
                        zoomScale = minScaledCellSize / cellSize
                        limited = true
                    } else if (newCellSize > maxScaledCellSize) {
                        zoomScale = maxScaledCellSize / cellSize
                        limited = true
                    } else {
                        limited = false
                    }
                    val currentScale = zoomScale
                    // Keeps the grid point under the pinch midpoint fixed. The point is recorded
                    // in grid units at the start, then rescaled by baseCellSize2 / startCellSize in
                    // case the base cell size differs from the one recorded when the pinch began.
                    val startGridX = (startX / scaleAtStart - startOffsetX) * cellSize
                    val previousCellSize = startCellSize
                    dragOffsetX = midX / currentScale - startGridX / previousCellSize
                    dragOffsetY = midY / currentScale - (startY / scaleAtStart - startOffsetY) * cellSize / previousCellSize
                    updateOffsetBounds()
                    applyZoomAnimation(false, true)
                    applyZoomStep(false, true)
                    var target = midScale
                    val lower = minScale
                    // Also triggers when autoSelectOnScroll disagrees with whether the current cell size
                    // exceeds minDetailCellSize.
                    if (currentScale < lower || currentScale > maxScale || autoSelectOnScroll != (baseCellSize2 * currentScale > minDetailCellSize)) {
                        animating = true
                        target = (if (currentScale < target) target + maxScale * 3 else target + lower * 3) / 4
                        limited = true
                    }
                    updateGridStyle()
                    redrawGrid(oldCell = target)
                    pendingRedraw = false
                    invalidate()
                    if (limited) { // 到达极限时重置起点
                        startDistance = distance
                        startX = midX
                        startY = midY
                        startCellSize = baseCellSize2
                        startScale = zoomScale
                        startOffsetX = offsetX
                        startOffsetY = offsetY
                    }
                } else if (pinching) {
                    if (!touchAnchored) { // 缩放后剩一个手指，重新记录起点
                        velocityTracker?.recycle()
                        velocityTracker = VelocityTracker.obtain()
                        velocityTracker?.addMovement(event)
                        startX = event.x
                        startY = event.y
                        startOffsetX = offsetX
                        startOffsetY = offsetY
                        touchAnchored = true
                        updateOffsetBounds()
                        updateOverScrollLimits()
                        return true
                    }
                    dragOffsetX = (event.x - startX) / zoomScale + startOffsetX
                    dragOffsetY = (event.y - startY) / zoomScale + startOffsetY
                    resetPosition()
                    redrawGrid()
                    pendingRedraw = false
                    invalidate()
                } else {
                    if (!isDragging) {
                        val inEditMode = autoSelectOnScroll
                        if ((inEditMode && !paintDisabled || isDrawing) && !onlyMove) {
                            val handled = touchHandled
                            if (!handled && singlePointMode || !inEditMode || paintDisabled) {
                                if (!handled) {
                                    if ((event.x - startX) * (event.x - startX) + (event.y - startY) * (event.y - startY) < touchSlopSquared) {
                                        if (System.currentTimeMillis() - touchDownTime > 250L) { // 长按
                                            touchHandled = true
                                            if (!isDrawing) {
                                                if (AppSettings.lensSwitch.value) {
                                                    inTapHold = true
                                                    animateZoom(true)
                                                }
                                                performVibration()
                                                return true
                                            }
                                        }
                                        return true
                                    }
                                    pressPending = false
                                    touchHandler.removeMessages(0)
                                    isDragging = true
                                    dragTo(event)
                                }
                                return true
                            }
                            if (!handled && AppSettings.lensSwitch.value && (event.x - startX) * (event.x - startX)
                                + (event.y - startY) * (event.y - startY) > touchSlopSquared
                            ) {
                                touchHandled = true
                                pressPending = false
                                touchHandler.removeMessages(0)
                                inTapHold = true
                                animateZoom(true)
                            }
                            if (checkFirstStitch && pendingStitches.isNotEmpty()) {
                                try {
                                    val stitch = pendingStitches[0]
                                    val done = doneGrid
                                    val target = targetGrid
                                    if (done != null && target != null && target[stitch.row][stitch.column] && !done[stitch.row][stitch.column]
                                        && stitch.pos == 0 && selectedColor != 0
                                    ) {
                                        toggleCell(stitch.row, stitch.column, stitch.oldPos)
                                        pendingStitches.removeAt(0)
                                    }
                                } catch (e: Exception) {
                                }
                                checkFirstStitch = false
                            }
                            viewTouchX = event.x
                            viewTouchY = event.y
                            handleDrag(event.x / zoomScale, event.y / zoomScale)
                            return true
                        }
                    }
                    isDragging = true
                    if (!touchAnchored) {
                        startX = event.x
                        startY = event.y
                        startOffsetX = offsetX
                        startOffsetY = offsetY
                        updateOffsetBounds()
                        updateOverScrollLimits()
                        return true
                    }
                    dragTo(event)
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                pressPending = false
                touchHandler.removeMessages(0)
                applyProgress(currentRecord)
                commitPendingStitches()
            }

            MotionEvent.ACTION_UP -> {
                listener?.onTouched()
                if (isDragging && !pinching && velocityTracker != null) {
                    pressPending = false
                    touchHandler.removeMessages(0)
                    if (autoSelectOnScroll && singlePointMode) {
                        listener?.onSinglePointMoveUp()
                    }
                    event.action = MotionEvent.ACTION_MOVE
                    velocityTracker?.addMovement(event)
                    val tracker = velocityTracker ?: return true
                    val pointerId = event.getPointerId(0)
                    tracker.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                    // 惯性滑动
                    val velocityY = tracker.getYVelocity(pointerId)
                    val velocityX = tracker.getXVelocity(pointerId)
                    if (autoSelectOnScroll && (abs(velocityX) > minFlingVelocity || abs(velocityY) > minFlingVelocity)) {
                        InertiaAnimator(
                            velocityX / 1000 / zoomScale,
                            velocityY / 1000 / zoomScale,
                            offsetX < minOffsetX || offsetX > maxOffsetX,
                            offsetY > maxOffsetY || offsetY < minOffsetY
                        ).start()
                        velocityTracker?.clear()
                        velocityTracker?.recycle()
                        velocityTracker = null
                        commitPendingStitches()
                        listener?.onUpdateError(errorCount)
                        return true
                    }
                } else if (!touchHandled && (autoSelectOnScroll && !paintDisabled || isDrawing)) {
                    val row = touchRow
                    val column = touchColumn
                    val done = doneGrid ?: return true
                    val target = targetGrid ?: return true
                    val filled = filledGrid ?: return true
                    if (column >= 0 && row >= 0 && row < rowCount && column < columnCount) {
                        if (isDrawing) {
                            if (pressPending) {
                                if (currentRecord == null) {
                                    currentRecord = statisticsData
                                }
                                if (actionMode == 1) {
                                    floodFill(touchRow, touchColumn)
                                } else if (actionMode == 2) {
                                    collectStitchesAt(touchRow, touchColumn)
                                }
                            }
                        } else if (pressPending) {
                            if (currentRecord == null) {
                                currentRecord = statisticsData
                            }
                            val brush = selectedColor
                            val oldBlock = toggleCell(row, column, brush, true)
                            if (oldBlock != null) {
                                val newBlock = if (!done[row][column] && brush != 0) 0 else brush
                                pendingStitches.add(StitchRedoUndoOpt(row, column, newBlock, oldBlock))
                                saved = false
                            }
                        } else if (target[row][column] && done[row][column] && filled[row][column] && pendingStitches.isEmpty()) {
                            val brush = selectedColor
                            if (brush != 0) {
                                val oldBlock = toggleCell(row, column, brush, true)
                                if (oldBlock != null) {
                                    pendingStitches.add(StitchRedoUndoOpt(row, column, 0, oldBlock))
                                    saved = false
                                }
                            }
                        }
                    }
                }
                if (pressPending) {
                    touchHandler.removeMessages(0)
                }
                val wasDrawing = isDrawing
                applyProgress(currentRecord)
                commitPendingStitches()
                listener?.onUpdateError(errorCount)
                pressPending = false
                velocityTracker?.clear()
                velocityTracker?.recycle()
                velocityTracker = null
                val cellSize = zoomScale * baseCellSize2
                if ((event.x - startX) * (event.x - startX) + (event.y - startY) * (event.y - startY) < touchSlopSquared
                    && System.currentTimeMillis() - touchDownTime < 250L && !autoSelectOnScroll
                ) { // 快速点击则定位到点击位置
                    val downCellSize = touchCellSize
                    if (downCellSize < 2 * cellSize && downCellSize * 2 > cellSize && touchAnchored && !pinching) {
                        if (!wasDrawing) {
                            animateToPosition(event.x, event.y)
                        }
                        return true
                    }
                }
                if (inTapHold) {
                    animateZoom(false)
                    return true
                }
                if (!zoomToFit()) {
                    if (!touchAnchored) {
                        if (autoSelectEnabled && autoSelectOnScroll) {
                            autoSelectEnabled = false
                            afterZoom = true
                        }
                        if (zoomScale != midScale) {
                            animating = true
                            redrawGrid()
                        }
                        drawVisibleArea()
                        invalidate()
                        notifySmartVisibleChange()
                        return true
                    }
                    if (isDragging) {
                        animating = true
                        redrawGrid()
                    }
                    drawVisibleArea()
                    invalidate()
                    notifySmartVisibleChange()
                }
            }
        }
        return true
    }

    fun zoomIn() {
        // Example: scale 1, base 20, zoomStep 1.5 gives 30, capped at patternCellSize. Any result
        // below minDetailCellSize is raised to minDetailCellSize.
        val target = min(zoomScale * baseCellSize2 * zoomStep, patternCellSize)
        val editSize = minDetailCellSize
        zoomToCenter(if (target < editSize) editSize.toFloat() else target)
    }

    fun zoomOut() {
        val target = max(zoomScale * baseCellSize2 / zoomStep, fitCellSize)
        // A result below minDetailCellSize drops straight to fitCellSize.
        zoomToCenter(if (target < minDetailCellSize) fitCellSize else target)
    }

    // 滚动到已点击位置
    fun animateToPosition(scrollX: Float, scrollY: Float, row: Int = 0, column: Int = 0) {
        if (scrollX == -1f || scrollY == -1f) { // 定位到指定格子
            scrollToCell(row, column, animMode.toFloat(), 400L)
        } else {
            // 当前格子大小
            val cellSize = baseCellSize2 * zoomScale
            val maxScrollY = max(0f, min(rowCount.toFloat(), (scrollY / cellSize) - (offsetY / baseCellSize2)))
            val maxScrollX = -max(0f, min(columnCount.toFloat(), (scrollX / cellSize) - (offsetX / baseCellSize2)))
            val targetSize = animMode
            applyPanZoom(
                maxScrollX + (viewWidth / 2f) / targetSize,
                -maxScrollY + (viewHeight + topInset - bottomInset) / 2f / targetSize,
                targetSize.toFloat(),
                false,
                scrollX,
                scrollY,
                0f,
                0f,
                400L
            )
        }
    }

    // 设置当前动画
    fun setCurViewAnimator(animator: ValueAnimator?) {
        this.zoomAnimator = animator
    }

    fun setEnableSmartMode(enable: Boolean) {
        enableSmartMode = enable
    }

    fun setExistsError(exits: Boolean) {
        existsError = exits
    }

    fun setMysteryMode(mysteryMode: Boolean) {
        this.mysteryMode = mysteryMode
    }

    var onlyAllowSinglePointOpt: Boolean = false
        set(onlyAllowSinglePointOpt) {
            if (onlyAllowSinglePointOpt) {
                setSinglePointMode(true)
            }
            field = onlyAllowSinglePointOpt
        }

    var onlyClickFill: Boolean = false // 只允许点击填充模式
        set(onlyClickFill) {
            this.onlyAllowSinglePointOpt = onlyClickFill
            setSinglePointMode(!onlyClickFill)
            field = onlyClickFill
        }

    var onlyMove: Boolean = false
        set(onlyMove) {
            this.onlyAllowSinglePointOpt = onlyMove
            field = onlyMove
        }

    fun setPropType(propType: Int) {
        actionMode = propType
        isDrawing = propType != 0
        dirty = false
    }

    fun setSimpleOptMode(simpleOptMode: Boolean) {
        this.simpleOptMode = simpleOptMode
    }

    fun setSinglePointMode(singlePointMode: Boolean) {
        if (singlePointMode != this.singlePointMode) {
            this.singlePointMode = singlePointMode
            this.simpleOptMode = AppSettings.simpleOptMode.value && singlePointMode
        }
    }

    // region --- 监听器类封装 ---
    fun setStitchListener(listener: GameListener) {
        this.listener = listener
    }
    // endregion

    fun setThumListener(listener: BitmapListener) {
        this.dataSource = listener
    }

    fun setTutorialViewOpen(b: Boolean) {
        tutorialViewOpen = b
    }

    fun setVisibleLine(b: Boolean) {
        autoSelectOnScroll = b
    }

    // The mistake and remaining banners are shown only at detail zoom, where grid and labels are.
    fun canShowTips(): Boolean = autoSelectOnScroll

    // The label tiles cached on the pieces carry the old symbols, so they are dropped and redrawn.
    fun onSymbolModeChanged() {
        colorBlocks?.forEach { it.releaseSourceAndMarks(); it.releaseGrayAndSelected() }
        pendingRedraw = false
        drawVisibleArea()
        redrawGrid(true)
        invalidate()
    }

    fun animateToScale(animate: Boolean) {
        // This pans to offset zero at fitCellSize over 200 ms.
        applyPanZoom(0f, 0f, fitCellSize, animate, duration = 200L)
    }

    fun checkFinished(): Boolean {
        // A true result marks errorVisible and stops here, so the error counters are left as they are.
        if (findNearestCell(null, true)) {
            errorVisible = true
            return true
        }
        if (errorCount != 0) {
            errorCount = 0
            colorCount = 0
            listener?.let { it.onUpdateError(0) }
        }
        return false
    }

    fun updatePiece(piece: StitchPiece): Boolean {
        if (findNearestCell(piece)) {
            return true
        }
        if (piece.remainNum != 0) {
            val isCompletedArray = doneGrid ?: return false
            val zArr2 = targetGrid ?: return false
            val zArr3 = filledGrid ?: return false
            var i = 0
            if (rowCount > 0) {
                var i2 = 0
                var i3 = 0
                do {
                    if (columnCount > 0) {
                        var i4 = 0
                        do {
                            // A cell counts when it is in the piece and set in targetGrid, and it is
                            // either not completed or set in filledGrid.
                            if (piece.map[i2][i4] && zArr2[i2][i4] && (!isCompletedArray[i2][i4] || zArr3[i2][i4])) {
                                i3++
                            }
                            i4++
                        } while (i4 < columnCount)
                    }
                    i2++
                } while (i2 < this.rowCount)
                i = i3
            }
            piece.remainNum = i
            if (i == 0) {
                listener?.let { it.onColorFinishStateChange(piece.index) }
            }
            val colorBlocks2 = colorBlocks ?: return false
            var intValue = 0
            for (colorBlock in colorBlocks2) {
                intValue += colorBlock.remainNum
            }
            this.remainCount = intValue
            this.lastRemain = this.totalCount
            listener?.let { it.onUpdateRemain(intValue) }
            listener?.let { it.onProgressChange(intValue) }
        }
        return false
    }

    fun scrollToCell(row: Int, column: Int, zoom: Float = animMode.toFloat(), duration: Long?) {
        val x = column.toFloat() + 0.5f
        val x2 = row.toFloat() + 0.5f
        applyPanZoom(
            -x + this.viewWidth.toFloat() / 2.0f / zoom,
            -x2 + (this.viewHeight + this.topInset - this.bottomInset).toFloat() / 2.0f / zoom,
            zoom,
            fromPivotX = (this.offsetX + (x * this.baseCellSize2.toFloat())) * this.zoomScale,
            fromPivotY = (this.offsetY + (x2 * this.baseCellSize2.toFloat())) * this.zoomScale,
            duration = duration
        )
    }

    private inner class InertiaAnimator(
        private val velocityX: Float, private val velocityY: Float,
        private val fixedX: Boolean, private val fixedY: Boolean,
    ) : ValueAnimator(), ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
        private var lastFrameTime: Long = 0
        private var cancelled = false
        private val directionX: Float
        private val directionY: Float
        private var speed = sqrt((velocityX * velocityX + velocityY * velocityY).toDouble()).toFloat()
        private val isZero = speed == 0f
        // While x is past its bounds each frame is only drawn; otherwise the view settles back
        // into its bounds, and once both axes are inside the fling just draws.
        private val isReady get() = offsetX < minOffsetX || offsetX > maxOffsetX
        private fun hasPendingWork() = offsetY < minOffsetY || offsetY > maxOffsetY
        private fun refresh() = Companion.refresh(this@StitchView)
        private fun setAnimating() {
            if (isRunning || !zoomToFit()) refresh()
        }

        init {
            if (!isZero) {
                directionX = velocityX / speed
                directionY = velocityY / speed
                cancelled = false
                super.setFloatValues(speed, 0f)
                super.addUpdateListener(this)
                super.addListener(this)
            } else {
                directionX = 1f
                directionY = 1f
            }
        }

        override fun cancel() {
            cancelled = true
            super.cancel()
        }

        override fun onAnimationStart(animation: Animator) {
        }

        /**
         * The remaining steps run only when the animator was not cancelled.
         */
        override fun onAnimationEnd(animation: Animator) {
            if (!cancelled) {
                if (!hasPendingWork() && !isReady) {
                    refresh()
                    invalidate()
                } else {
                    setAnimating()
                }
                notifySmartVisibleChange()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationUpdate(animation: ValueAnimator) {
            val f = (animation.animatedValue as Float).toFloat()
            val curr = System.currentTimeMillis()
            val abs = (curr - lastFrameTime).toInt()
            val re = (speed + f) / 2
            val dis = re * abs
            lastFrameTime = curr
            speed = f

            if (fixedX) {
                dragOffsetX = dragOffsetX + (velocityX * abs)
            } else {
                dragOffsetX = dragOffsetX + (dis * directionX)
            }
            if (fixedY) {
                dragOffsetY = dragOffsetY + (velocityY * abs)
            } else {
                dragOffsetY = dragOffsetY + (dis * directionY)
            }

            // Nothing moved on either axis: stop here, but still let the end callback run its work
            if (!(applyZoomAnimation(true, false) or applyZoomStep(true, false))) {
                if (isReady) {
                    refresh()
                } else {
                    setAnimating()
                }
                invalidate()
                cancelled = false
                super.cancel()
                return
            }

            // When an axis crosses its bounds, restart the fling with that axis switched between fixed and free
            if (dragOffsetX > maxOffsetX || dragOffsetX < minOffsetX) {
                if (!fixedX) {
                    cancel()
                    if (isReady) {
                        refresh()
                    } else {
                        setAnimating()
                    }
                    invalidate()
                    if (speed != 0f) {
                        InertiaAnimator(
                            speed * directionX,
                            speed * directionY,
                            true,
                            dragOffsetY > maxOffsetY || dragOffsetY < minOffsetY
                        ).start()
                    }
                    return
                }
            } else if (fixedX) {
                cancel()
                if (isReady) {
                    refresh()
                } else {
                    setAnimating()
                }
                invalidate()
                if (speed != 0f) {
                    InertiaAnimator(
                        speed * directionX,
                        speed * directionY,
                        false,
                        dragOffsetY > maxOffsetY || dragOffsetY < minOffsetY
                    ).start()
                }
                return
            }
            if (dragOffsetY > maxOffsetY || dragOffsetY < minOffsetY) {
                if (!fixedY) {
                    cancel()
                    if (isReady) {
                        refresh()
                    } else {
                        setAnimating()
                    }
                    invalidate()
                    if (speed != 0f) {
                        InertiaAnimator(
                            speed * directionX,
                            speed * directionY,
                            dragOffsetX > maxOffsetX || dragOffsetX < minOffsetX,
                            true
                        ).start()
                    }
                    return
                }
            } else if (fixedY) {
                cancel()
                if (isReady) {
                    refresh()
                } else {
                    setAnimating()
                }
                invalidate()
                if (speed != 0f) {
                    InertiaAnimator(
                        speed * directionX,
                        speed * directionY,
                        dragOffsetX > maxOffsetX || dragOffsetX < minOffsetX,
                        false
                    ).start()
                }
                return
            }

            if (isReady) {
                refresh()
            } else {
                setAnimating()
            }
            invalidate()
        }

        override fun start() {
            if (isZero) {
                return
            }
            lastFrameTime = System.currentTimeMillis()
            if (!fixedY && !fixedX) {
                interpolator = DecelerateInterpolator()
                duration = (600f * speed.absoluteValue.toDouble().pow(0.5)).toInt().toLong()
            } else {
                duration = (60f * speed.absoluteValue.toDouble().pow(0.5)).toInt().toLong()
            }
            setCurViewAnimator(this)
            super.start()
        }
    }

    companion object {

        private var minScale: Float = 1.0f
        private var midScale: Float = 2.0f
        private var maxScale: Float = 4.0f
        private val BACKGROUND_COLOR = Color.parseColor("#FFE9E8E4")
        private val shadowColor = Color.parseColor("#43000000")
        private val frameColorDefault: Int = Color.parseColor("#FF9a9078")
        private const val loupeRadius = 120
        private const val crosshairSize = 20f
        private const val crosshairWidth = 3f
        const val MODE_FILL = 1
        const val MODE_ERASE = 2
        val LETTERS: Array<String> = arrayOf(
            " ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
            "1", "2", "3", "4", "5", "6"
        )
        val NUMBERS: Array<String> = arrayOf(
            " ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23",
            "24", "25", "26", "27", "28", "29", "30", "31", "32"
        )

        private var currentLabels: Array<String> = LETTERS

        @JvmStatic
        fun symbols(): Array<String> = currentLabels

        fun letterSymbols(): Array<String> = LETTERS

        fun numberSymbols(): Array<String> = NUMBERS

        /**
         * This replaces the array returned by symbols() for every StitchView, because it is
         * companion state.
         */
        fun setSymbols(newLabels: Array<String>) {
            currentLabels = newLabels
        }

        @JvmStatic
        fun refresh(view: StitchView) {
            view.drawVisibleArea()
        }
    }
}
