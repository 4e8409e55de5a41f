package com.evnelia.app.cross.stitch.view

import android.animation.Animator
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
import android.os.Handler
import android.os.Vibrator
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener
import com.evnelia.app.cross.stitch.ad.BitmapListener
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.evnelia.app.cross.stitch.navigation.PatternRenderer2
import java.util.ArrayDeque
import java.util.Stack
import kotlin.math.roundToInt

class StitchView(context: Context) : View(context), View.OnLayoutChangeListener, Handler.Callback {

    private var stitchLayerBitmap: Bitmap? = null
    private var offsetX: Float = 0.0f
    private var stitchLayerCanvas: Canvas? = null
    private var offsetY: Float = 0.0f
    private var startOffsetX: Float = 0.0f
    private var patternName: String? = null
    private var startOffsetY: Float = 0.0f
    private var patternPath: String? = null
    private var startScale: Float = 0.0f
    private var colorMatrix: Array<IntArray>? = null
    private var startSpan: Float = 0.0f
    private var areaFlags: Array<BooleanArray>? = null
    private var panZoomAnimator: ValueAnimator? = null
    private var visibleFlags: Array<BooleanArray>? = null
    private var velocityTracker: VelocityTracker? = null
    private var markerFlags: Array<BooleanArray>? = null
    private var zoomOffset: Float = 0.0f
    private var minFlingVelocity: Int = 0
    private var stitchedColors: Array<IntArray>? = null
    private var visibleLeft: Int = 0
    private var maxFlingVelocity: Int = 0
    private var pieces: Array<StitchPiece>? = null
    private var zoomAnimator: ValueAnimator? = null
    private var visibleTop: Int = 0
    private var animFromOffsetX: Float = 0.0f
    private var pieceMasks: Array<Array<BooleanArray>>? = null
    private var visibleRight: Int = 0
    private var animFromOffsetY: Float = 0.0f
    private var pieceDoneMasks: Array<Array<BooleanArray>>? = null
    private var gridBitmap: Bitmap? = null
    private var visibleBottom: Int = 0
    private var animFromScale: Float = 0.0f
    private var selectedColor: Int = 0
    private var gridCanvas: Canvas? = null
    private var drawLeft: Int = 0
    private var animToOffsetX: Float = 0.0f
    private var colorCount: Int = 0
    private var drawTop: Int = 0
    private var animToOffsetY: Float = 0.0f
    private var totalStitches: Int = 0
    private var previewBitmap: Bitmap? = null
    private var drawRight: Int = 0
    private var animToScale: Float = 0.0f
    private var doneStitches: Int = 0
    private var previewCanvas: Canvas? = null
    private var drawBottom: Int = 0
    private var animFromPivotX: Float = 0.0f
    private var errorStitches: Int = 0
    private var overlayBitmap: Bitmap? = null
    private var cacheLeft: Int = 0
    private var animFromPivotY: Float = 0.0f
    private var overlayCanvas: Canvas? = null
    private var cacheTop: Int = 0
    private var animToPivotX: Float = 0.0f
    private var pieceCount: Int = 0
    private var cacheRight: Int = 0
    private var animToPivotY: Float = 0.0f
    private var initialized: Boolean = false
    private var cacheBottom: Int = 0
    private var animFocusX: Float = 0.0f
    private var needsRedraw: Boolean = false
    private var thumbnailBitmap: Bitmap? = null
    private var animFocusY: Float = 0.0f
    private var thumbnailCanvas: Canvas? = null
    private var deferRedraw: Boolean = false
    private var touching: Boolean = false
    private var topInset: Int = 0
    private var scaling = false
    private var bottomInset: Int = 0
    private var panning: Boolean = false
    private var loaded = false
    private var flinging: Boolean = false
    private var completed = false
    private var stitching = false
    private var colorPatternBitmap: Bitmap? = null
    private var erasing = false
    private var autoStitching: Boolean = false
    private var editable = false
    private var pinchStartDistance: Double = 0.0
    private var pinchFocusX: Float = 0.0f
    private var pinchFocusY: Float = 0.0f
    private var selectedBitmap: Bitmap? = null
    private var activePointerId = 0
    private var paused = false
    private var highlightBitmap: Bitmap? = null
    private var touchDownX: Float = 0.0f
    private var gameListener: GameListener? = null
    private var touchDownY: Float = 0.0f
    private var bitmapListener: BitmapListener? = null
    private var colorOrder: ArrayList<Int>? = null
    private var touchStartScale: Float = 0.0f
    private var finished: Boolean = false
    private var recordData: RecordNumData? = null
    private var touchRow = 0
    private var locked: Boolean = false
    private var showNumbers = false
    private var touchColumn = 0
    private var hintShown: Boolean = false
    private var inStitchMode = false
    private var lastTouchX: Float = 0.0f
    private var eraseMode: Boolean = false
    private var lastRow: Int = 0
    private var scrollOffsetX: Float = 0.0f
    private var autoMode: Boolean = false
    private var lastColumn: Int = 0
    private var scrollOffsetY: Float = 0.0f
    private var guideShown: Boolean = false
    private var viewWidth: Int = 0
    private var lastTouchY: Float = 0.0f
    private var viewHeight: Int = 0
    private var inZoomMode: Boolean = false
    private var contentWidth: Int = 0
    private var moveDistance: Float = 0.0f
    private var contentHeight: Int = 0
    private var sourceBitmap: Bitmap? = null
    private var touchDownTime: Long = 0
    private var lineBitmap: Bitmap? = null
    private var symbolBitmap: Bitmap? = null
    private var longPressed = false
    private var backgroundBitmap: Bitmap? = null
    private var multiTouch: Boolean = false
    private var flingVelocityX: Float = 0.0f
    private var backgroundCanvas: Canvas? = null
    private var flingVelocityY: Float = 0.0f
    private var minScaleRatio = 0.7f
    private var maxScaleRatio = 2.0f
    private val doubleTapScale: Float
    private var sizeMultiplier: Int
    private var gridHeight: Int
    private var gridWidth: Int
    private var noStitchAdded: Boolean
    private var optionEnabled: Boolean
    private var extraOptionEnabled: Boolean
    private var drawGrid: Boolean
    private val stateFlags: com.ixtafen.sp_state_notifier.c.b
    private var zoomBitmap: Bitmap
    private var zoomCanvas: Canvas
    private var zoomPaint: Paint
    private var zoomXfermode: PorterDuffXfermode
    private var zoomMask: Bitmap
    private val zoomHiddenOffset: Float
    private var zoomScale: Float
    private var zoomMatrix: Matrix
    private var zoomLevel: Int
    private var maskPaint: Paint
    private var shadowPaint: Paint
    private val blankBitmap: Bitmap
    private val blankOutlineBitmap: Bitmap
    private var patternBitmap: Bitmap
    private var patternLevelBitmap: Bitmap
    private var patternDrawBitmap: Bitmap
    private var outlineLevelBitmap: Bitmap
    private var outlineDrawBitmap: Bitmap
    private var blankLevelBitmap: Bitmap
    private var blankDrawBitmap: Bitmap
    private var cellSize: Int
    private var patternSize: Int
    private var outlineSize: Int
    private var blankSize: Int
    private var symbolSize: Int
    private var cellScale: Float
    private var patternScale: Float
    private var outlineScale: Float
    private var blankScale: Float
    private var lineWidth: Int
    private var strokeWidth: Float
    private var gridStep: Int
    private var thinLineWidth: Int
    private val drawMatrix: Matrix
    private val bitmapPaint: Paint
    private val textPaint: Paint
    private var density: Float
    private val linePaint: Paint
    private var patternAlpha: Int
    private var outlineAlpha: Int
    private val antiAliasFilter: PaintFlagsDrawFilter
    private val clearXfermode: PorterDuffXfermode
    private val tempRect: Rect
    private var scaleFactor: Int
    private var renderScale: Float
    private var visible: Boolean
    private val vibrator: Vibrator
    private val messageHandler: Handler
    private val minZoomRatio: Float
    private val zoomThresholdRatio: Float
    private var maxOverscroll: Float
    private var undoStack: ArrayDeque<ArrayList<StitchRedoUndoOpt>>
    private var redoStack: Stack<ArrayList<StitchRedoUndoOpt>>
    private var currentStroke: ArrayList<StitchRedoUndoOpt>
    private var recordHistory: Boolean
    private val changedRows: ArrayList<Int>
    private val changedColumns: ArrayList<Int>
    private val changedColors: ArrayList<Int>
    private var touchSlopSquare: Int
    private val warningBitmap: Bitmap

    init {
        doubleTapScale = 2.0f
        // The scale steps below live in the companion object, so this check sets them for every
        // StitchView, and renderScale further down must read midScale only after they are
        // assigned.
        val displayMetrics = resources.displayMetrics
        // Use coarser scale steps when memory is tight
        if (Runtime.getRuntime().maxMemory() / 2 < displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * 5) {
            minScale = 2.0f
            midScale = 4.0f
            maxScale = 8.0f
        } else {
            minScale = 1.0f
            midScale = 2.0f
            maxScale = 4.0f
        }
        sizeMultiplier = 1
        gridHeight = 1
        gridWidth = 1
        noStitchAdded = true
        optionEnabled = AppSettings.optionPref().b() as Boolean
        extraOptionEnabled = AppSettings.extraOptionPref().b() as Boolean
        drawGrid = true
        stateFlags = com.ixtafen.sp_state_notifier.c.b()
        zoomBitmap = resources.displayMetrics.let {
            val size = (AppSettings.uiScale() * 210).toInt()
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        }
        zoomCanvas = Canvas(zoomBitmap)
        zoomPaint = Paint()
        zoomXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val maskSource = BitmapFactory.decodeResource(resources, R.drawable.img_view_mask)
        // Integer arithmetic keeps the mask at 612/360 of the zoom bitmap; a 210 px bitmap gives a
        // 357 px mask.
        val maskSize = zoomBitmap.width * 612 / 360
        zoomMask = Bitmap.createScaledBitmap(maskSource, maskSize, maskSize, true)
        // Three eighths of the zoom bitmap width, negative; 210 px gives -78.75.
        zoomHiddenOffset = -zoomBitmap.width * 3 / 8.0f
        zoomScale = 1.0f
        zoomMatrix = Matrix()
        zoomLevel = 1
        maskPaint = Paint()
        shadowPaint = Paint()
        blankBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_blank5)
        blankOutlineBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_blank_outline5)
        patternBitmap = PatternRenderer2.applyPattern(
            BitmapFactory.decodeResource(resources, R.drawable.pattern3),
            blankOutlineBitmap
        )
        patternLevelBitmap = patternBitmap
        patternDrawBitmap = patternBitmap
        outlineLevelBitmap = blankOutlineBitmap
        outlineDrawBitmap = blankOutlineBitmap
        blankLevelBitmap = blankBitmap
        blankDrawBitmap = blankBitmap
        cellSize = 1
        patternSize = 1
        outlineSize = 1
        blankSize = 1
        symbolSize = 1
        cellScale = 1.0f
        patternScale = 1.0f
        outlineScale = 1.0f
        blankScale = 1.0f
        lineWidth = 1
        strokeWidth = 1.5f
        gridStep = 2
        thinLineWidth = 1
        drawMatrix = Matrix()
        bitmapPaint = Paint()
        textPaint = Paint()
        density = resources.displayMetrics.density
        linePaint = Paint()
        patternAlpha = 255
        outlineAlpha = 255
        // Clears flags 1 and 2 (ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG) and sets none.
        antiAliasFilter = PaintFlagsDrawFilter(3, 0)
        clearXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        tempRect = Rect()
        scaleFactor = 1
        renderScale = midScale
        visible = true
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        messageHandler = Handler(this)
        minZoomRatio = 0.66f
        zoomThresholdRatio = 0.8f
        // 80 dp in pixels; applyPanZoom uses it as the padding once content is wider or taller
        // than the view by more than twice this.
        maxOverscroll = resources.displayMetrics.density * 80
        // 10 is only the starting capacity; ArrayDeque grows past it.
        undoStack = ArrayDeque(10)
        redoStack = Stack()
        currentStroke = ArrayList()
        recordHistory = true
        changedRows = ArrayList(16)
        changedColumns = ArrayList(16)
        changedColors = ArrayList(16)
        initPaints()
        // Runs before warningBitmap is built, because the warning size is read from patternBitmap
        // after this call.
        initPatternBitmaps()
        val scaledTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
        // Kept squared so drag distance can be compared without a square root.
        touchSlopSquare = scaledTouchSlop * scaledTouchSlop
        val warningSize = patternBitmap.width
        warningBitmap = Bitmap.createBitmap(warningSize, warningSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(warningBitmap)
        val warningSource = BitmapFactory.decodeResource(resources, R.drawable.ic_blank_warning)
        val rect = Rect(0, 0, warningSource.width, warningSource.height)
        // The warning icon fills the middle 80% of a square the size of patternBitmap, e.g. 10..90
        // for a 100 px cell.
        val rectF = RectF(
            warningBitmap.width * 0.1f,
            warningBitmap.height * 0.1f,
            warningBitmap.width * 0.9f,
            warningBitmap.height * 0.9f
        )
        val paint = Paint()
        paint.isFilterBitmap = true
        canvas.drawBitmap(warningSource, rect, rectF, paint)
        // Registered last, so a layout callback never sees fields that are not yet set.
        addOnLayoutChangeListener(this)
    }


    /**
     * show moves zoomOffset toward zoomHiddenOffset and hide moves it back to 0, each over 100 ms
     * from wherever the last animation stopped.
     */
    private fun animateZoom(show: Boolean) {
        val valueAnimatorOfFloat: ValueAnimator
        val valueAnimator = this.zoomAnimator
        if (valueAnimator != null && valueAnimator.isRunning) {
            // A running animation is cancelled first so two animators never write zoomOffset at
            // once.
            valueAnimator.cancel()
        }
        if (show) {
            valueAnimatorOfFloat = ValueAnimator.ofFloat(*floatArrayOf(this.zoomOffset, zoomHiddenOffset))
        } else {
            valueAnimatorOfFloat = ValueAnimator.ofFloat(*floatArrayOf(this.zoomOffset, 0.0f))
        }
        valueAnimatorOfFloat.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                // Maps offset 0..zoomHiddenOffset to scale 0.2..1.0, computed from the offset
                // before this frame's value is stored.
                zoomScale = zoomOffset / zoomHiddenOffset * 0.8f + 0.2f
                zoomOffset = valueAnimator.animatedValue as Float
                invalidate()
            }
        })

        if (!show) {
            // inZoomMode is cleared only when a hide animation ends; showing does not set it here.
            valueAnimatorOfFloat.addListener(object : AnimatorEndListener() {
                override fun onAnimationEnd(animator: Animator) {
                    inZoomMode = false
                }
            })
        }
        valueAnimatorOfFloat.setDuration(100L)
        valueAnimatorOfFloat.start()
        this.zoomAnimator = valueAnimatorOfFloat
    }


    /**
     * Clamps the requested offsets (grid units) to the allowed range and applies them with the
     * scale; returns false when offsets and scale already match within 0.001.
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
        val cellWidthAtScale = gridWidth
        // gridWidth times scale is the on-screen content width. View 1000, gridWidth 200, scale 4
        // gives padding 100 on each side.
        var paddingX = (width - cellWidthAtScale * scale) / 2.0f
        val minPadding = maxOverscroll
        // Content wider than the view by more than 2 * maxOverscroll gets a fixed maxOverscroll
        // padding; a smaller overflow is padded by its own half-excess.
        if (paddingX < -minPadding) {
            paddingX = minPadding
        } else if (paddingX < 0.0f) {
            paddingX = -paddingX
        }
        val totalHeight = this.viewHeight
        val cellHeightAtScale = gridHeight
        var paddingY = (totalHeight - cellHeightAtScale * scale) / 2.0f
        if (paddingY < -minPadding) {
            paddingY = minPadding
        } else if (paddingY < 0.0f) {
            paddingY = -paddingY
        }
        // Limits are in grid units. With view 1000, gridWidth 300, scale 4 and padding 100,
        // maxOffsetX is 25 and overflowX is -75.
        var maxOffsetX = paddingX / scale
        var maxOffsetY = paddingY / scale
        var overflowX = (width - paddingX) / scale - cellWidthAtScale
        var overflowY = (totalHeight - paddingY) / scale - cellHeightAtScale
        // When the lower bound exceeds the upper one, both collapse to their midpoint, which pins
        // the content centred on that axis.
        if (overflowX > maxOffsetX) {
            maxOffsetX = (overflowX + maxOffsetX) / 2
            overflowX = maxOffsetX
        }
        if (overflowY > maxOffsetY) {
            maxOffsetY = (overflowY + maxOffsetY) / 2
            overflowY = maxOffsetY
        }
        // Upper bound wins when the range collapses, so the result never exceeds maxOffsetX.
        val targetOffsetX = Math.min(maxOffsetX, Math.max(minOffsetX, overflowX))
        val targetOffsetY = Math.min(maxOffsetY, Math.max(minOffsetY, overflowY))
        updateBounds()
        if (panZoomAnimator != null && panZoomAnimator!!.isRunning) {
            panZoomAnimator?.cancel()
        }
        val currentOffsetX = offsetX
        val currentOffsetY = offsetY
        // offsetX/offsetY are stored multiplied by scaleFactor, and the full scale is scaleFactor
        // * renderScale, so both are divided back out before comparing.
        if (Math.abs(targetOffsetX - currentOffsetX / scaleFactor) > 0.001f || Math.abs(targetOffsetY - currentOffsetY / scaleFactor) > 0.001f || Math.abs(
                scale - scaleFactor * renderScale
            ) > 0.001f
        ) {
            if (animate) {
                applyZoomAnimation(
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
                // gives step 3 (2.5 rounds up) and renderScale 1.667; scale 0.7 rounds to 0 and is
                // raised to step 1 with renderScale 0.7.
                val newStep = Math.max((scale / midScale).roundToInt(), 1)
                scaleFactor = newStep
                renderScale = scale / newStep.toFloat()
                // Offsets are stored in step units, so they are multiplied by the new step.
                offsetX = targetOffsetX * newStep
                offsetY = targetOffsetY * newStep
                updateBounds()
                refreshOffsets()
                updateStrokeForZoom()
                updateOffsetY(true)
                // deferRedraw skips only the redraw; notifySmartVisibleChange still runs.
                if (!deferRedraw) {
                    drawVisibleArea()
                    invalidate()
                }
                notifySmartVisibleChange()
            }
            return true
        } else {
            return false
        }
    }


    // Collects fillable stitches within a radius of 7 cells, alternating the scan direction per line
    private fun collectStitchesAt(centerX: Int, centerY: Int): Boolean {
        // All four grids are indexed [column][row]; if any is null nothing is collected and no
        // state changes.
        val areaFlags = areaFlags ?: return false
        val visibleFlags = visibleFlags ?: return false
        val markerFlags = markerFlags ?: return false
        val colorMatrix = colorMatrix ?: return false
        // The 13x13 box around the centre is trimmed by distance < 7; a corner at (6,6) is 8.49
        // away and skipped, while (6,3) at 6.71 is kept.
        val radius = 6
        val minRow = Math.max(0, centerY - radius)
        val maxRow = Math.min(gridWidth - 1, centerY + radius)
        val minColumn = Math.max(0, centerX - radius)
        val maxColumn = Math.min(gridHeight - 1, centerX + radius)
        var collected = false
        var column = minColumn
        while (column <= maxColumn) {
            // Even columns walk rows downward and odd columns upward, so stitches enter
            // currentStroke in a snake order.
            if (column % 2 == 0) {
                var row = minRow
                while (row <= maxRow) {
                    val distance = Math.sqrt(
                        Math.pow((row - centerY).toDouble(), 2.0) +
                            Math.pow((column - centerX).toDouble(), 2.0)
                    )
                    if (distance < 7) {
                        if (visibleFlags[column][row]) {
                            // A cell qualifies when it is visible and either outside areaFlags or
                            // marked in markerFlags, and matchColorIndex returns a non-null index.
                            if (!areaFlags[column][row] || markerFlags[column][row]) {
                                val colorIndex = matchColorIndex(
                                    column,
                                    row,
                                    colorMatrix[column][row]
                                )
                                if (colorIndex != null) {
                                    currentStroke.add(
                                        StitchRedoUndoOpt(
                                            column,
                                            row,
                                            colorMatrix[column][row],
                                            colorIndex
                                        )
                                    )
                                    noStitchAdded = false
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
                                val colorIndex = matchColorIndex(
                                    column,
                                    row,
                                    colorMatrix[column][row]
                                )
                                if (colorIndex != null) {
                                    currentStroke.add(
                                        StitchRedoUndoOpt(
                                            column,
                                            row,
                                            colorMatrix[column][row],
                                            colorIndex
                                        )
                                    )
                                    noStitchAdded = false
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
        // Redraw is requested only when at least one stitch was added.
        if (collected) {
            needsRedraw = true
            invalidate()
        }
        return collected
    }


    companion object {

        /**
         * Shared by all instances; StitchView's init overwrites them from its memory check.
         */
        private var minScale: Float = 1.0f
        private var midScale: Float = 2.0f
        private var maxScale: Float = 4.0f
        private val backgroundColor: Int = Color.parseColor("#FFE9E8E4")
        private val shadowColor: Int = Color.parseColor("#43000000")
        private val frameColor: Int = Color.parseColor("#FF9a9078")
        /**
         * Index 0 is a blank so colour index n maps straight to label n; LETTERS and NUMBERS both
         * hold 33 entries, so switching currentLabels keeps indices valid.
         */
        val LETTERS: Array<String> = arrayOf(
            " ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
            "1", "2", "3", "4", "5", "6"
        )
        val NUMBERS: Array<String> = arrayOf(
            " ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23",
            "24", "25", "26", "27", "28", "29", "30", "31", "32"
        )

        /**
         * Shared by all instances; reassigning it changes the labels every view uses.
         */
        var currentLabels: Array<String> = LETTERS

    }

}
