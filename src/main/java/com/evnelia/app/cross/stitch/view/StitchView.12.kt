package com.evnelia.app.cross.stitch.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Vibrator
import android.util.AttributeSet
import android.view.View
import android.view.ViewConfiguration
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.ad.BitmapListener
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.evnelia.app.cross.stitch.navigation.PatternRenderer2
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Stack

/**
 * Drawing view for a stitch grid. Besides drawing, it listens to its own layout changes and
 * handles messages posted to its own Handler.
 */
class StitchView : View, View.OnLayoutChangeListener, Handler.Callback {

    private val currentIndices = ArrayList<Int>(16)

    private val columnHighlights = ArrayList<Int>(16)

    private val selectedIndices = ArrayList<Int>(16)
    private var colorCount = 0
    private var remainCount = 0
    private var touchSlopSquared = 0
    private var existsError = false
    private var savedTotal = 0
    private var simpleOptMode = false
    private var singlePointMode = false
    private var tutorialViewOpen = false

    private var viewTouchX = 0f
    private var viewTouchY = 0f
    private var autoSelectOnScroll = false


    // 监听器
    private var listener: GameListener? = null
    private var dataSource: BitmapListener? = null
    private val stateNotifier = com.ixtafen.sp_state_notifier.c.b_2()

    private var offsetX = 0f
    private var offsetY = 0f
    private var isCompletedArray: Array<BooleanArray>? = null
    private var opArray2: Array<BooleanArray>? = null
    private var opArray: Array<BooleanArray>? = null
    private var colorBlocks: Array<StitchPiece>? = null
    private var errorCount = 0
    private var totalCount = 0
    private var topInset = 0
    private var bottomInset = 0
    private var cacheBitmap: Bitmap? = null
    private var clickCount = 0
    private var layoutReady = false
    private var hasError = false
    private var viewWidth = 0
    private var viewHeight = 0
    private var layerBitmap: Bitmap? = null
    private var backLayerBitmap: Bitmap? = null
    private var frontLayerBitmap: Bitmap? = null
    private var overlayBitmap: Bitmap? = null

    private val strokeScale: Float
    private var brushSize: Int
    private var rowCount: Int
    private var columnCount: Int
    private var firstDraw: Boolean
    private var cursorBitmap: Bitmap
    private var canvas: Canvas
    private var cursorPaint: Paint
    private var xfermode: PorterDuffXfermode
    private var cursorBitmap2: Bitmap
    private val yOffset: Float
    private var fillOffsetX: Float
    private var borderMatrix: Matrix
    private var cursorState: Int
    private var backStitchPaint: Paint
    private var blendPaint: Paint
    private val iconBlank: Bitmap
    private val iconOutline: Bitmap
    private var tileFullBitmap: Bitmap
    private var stitchGridBitmap: Bitmap
    private var patternBitmapCurrent: Bitmap
    private var maskScaledBitmap: Bitmap
    private var iconOutlineScaled: Bitmap
    private var iconBlankScaled: Bitmap
    private var cursorIcon: Bitmap
    private var patternWidth: Int
    private var patternHeight: Int
    private var gridWidth: Int
    private var gridHeight: Int
    private var cellSize: Int
    private var minZoom: Float
    private var maxZoom: Float
    private var scaleThreshold: Float
    private var fillOffsetY: Float
    private var zoomStage: Int
    private var zoomFactor: Float
    private var scaleStep: Int
    private var lineWidth: Int
    private val animProgress: Matrix
    private val columnPaint: Paint
    private val dotPaint: Paint
    private var density: Float
    private val eraserPaint: Paint
    private var zoomDuration: Int
    private var labelColor: Int
    private val drawFilter: PaintFlagsDrawFilter
    private val xMode: PorterDuffXfermode
    private val sourceRect: Rect
    private var baseCellSize: Int
    private var zoomLevel: Float
    private var animEnabled: Boolean
    private val vibrator: Vibrator
    private val viewHandler: Handler
    private val minFlingVelocity: Float
    private val scaleExponent: Float
    private var scaleMargin: Float
    private var undoStack: ArrayDeque<ArrayList<StitchRedoUndoOpt>>
    private var redoStack: Stack<ArrayList<StitchRedoUndoOpt>>
    private var opList: ArrayList<StitchRedoUndoOpt>
    private var recordOps: Boolean
    private val defaultBitmap: Bitmap

    /**
     * Both constructors set up the same state line for line, so a change to one must be made in
     * the other too.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.strokeScale = 2f
        // The budget is four bytes per ARGB_8888 pixel times five screen-sized bitmaps, checked
        // against half the heap. For example, 1080x2340 gives 50,544,000 bytes, so a heap limit
        // below about 101 MB picks the 2/4/8 scales.
        val scale = resources.displayMetrics
        // Use larger scales when memory is short
        if (Runtime.getRuntime().maxMemory() / 2 < scale.widthPixels * scale.heightPixels * 4 * 5) {
            // These scales live in the companion object, so every StitchView shares them and the
            // most recently constructed view decides their values.
            minScale = 2f
            midScale = 4f
            maxScale = 8f
        } else {
            minScale = 1f
            midScale = 2f
            maxScale = 4f
        }
        this.brushSize = 1
        this.rowCount = 1
        this.columnCount = 1
        this.firstDraw = true
        this.existsError = AppSettings.getExistsErrorOpt().b() as Boolean
        this.simpleOptMode = AppSettings.getSimpleOptMode().b() as Boolean
        this.singlePointMode = true
        this.cursorBitmap = resources.displayMetrics.run {
            // The side grows with density, so a density of 3 gives a 630 px square.
            val size = (AppSettings.density * 210).toInt()
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        }
        this.canvas = Canvas(cursorBitmap)
        this.cursorPaint = Paint()
        this.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val transparent =
            BitmapFactory.decodeResource(resources, R.drawable.img_view_mask)

        // This multiplies before the integer division, so 630 px gives 630 * 612 / 360 = 1071.
        val size = cursorBitmap.width * 612 / 360
        cursorBitmap2 = Bitmap.createScaledBitmap(transparent, size, size, true)
        // This is negative three eighths of the cursor width, so a 630 px cursor gives -236.25.
        this.yOffset = (-cursorBitmap.width.toFloat() * 3f) / 8f
        this.fillOffsetX = 1f
        this.borderMatrix = Matrix()
        this.cursorState = 1
        this.backStitchPaint = Paint()
        this.blendPaint = Paint()
        this.iconBlank =
            BitmapFactory.decodeResource(resources, R.drawable.ic_blank5)
        this.iconOutline =
            BitmapFactory.decodeResource(resources, R.drawable.ic_blank_outline5)
        this.tileFullBitmap =
            PatternRenderer2.blendPatterns(
                BitmapFactory.decodeResource(resources, R.drawable.pattern3),
                iconOutline
            )
        this.stitchGridBitmap = tileFullBitmap
        this.patternBitmapCurrent = tileFullBitmap
        this.maskScaledBitmap = iconOutline
        this.iconOutlineScaled = iconOutline
        this.iconBlankScaled = iconBlank
        this.cursorIcon = iconBlank
        this.patternWidth = 1
        this.patternHeight = 1
        this.gridWidth = 1
        this.gridHeight = 1
        this.cellSize = 1
        this.minZoom = 1f
        this.maxZoom = 1f
        this.scaleThreshold = 1f
        this.fillOffsetY = 1f
        this.zoomStage = 1
        this.zoomFactor = 1.5f
        this.scaleStep = 2
        this.lineWidth = 1
        this.animProgress = Matrix()
        this.columnPaint = Paint()
        this.dotPaint = Paint()
        this.density = resources.displayMetrics.density
        this.eraserPaint = Paint()
        this.zoomDuration = 255
        this.labelColor = 255
        // The value 3 sets ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG and clears nothing.
        this.drawFilter = PaintFlagsDrawFilter(3, 0)
        this.xMode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        this.sourceRect = Rect()
        this.baseCellSize = 1
        // This must come after the memory branch above, because midScale is only final once that
        // branch has run.
        this.zoomLevel = midScale
        this.animEnabled = true
        this.vibrator =
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Messages are delivered to handleMessage on the looper of the constructing thread.
        this.viewHandler = Handler(this)
        this.minFlingVelocity = 0.66f
        this.scaleExponent = 0.8f
        this.scaleMargin = resources.displayMetrics.density * 80f
        // The 10 here is only the starting capacity, not a limit on how many undo steps are kept.
        this.undoStack = ArrayDeque(10)
        this.redoStack = Stack()
        this.opList = ArrayList()
        this.recordOps = true
        loadViewConfiguration()
        initPaints()
        val viewConfig = ViewConfiguration.get(context)
        // The slop is stored squared so that drag distances can be compared without a square root.
        this.touchSlopSquared = viewConfig.scaledTouchSlop * viewConfig.scaledTouchSlop


        addOnLayoutChangeListener(this)
        defaultBitmap =
            Bitmap.createBitmap(tileFullBitmap.width, tileFullBitmap.width, Bitmap.Config.ARGB_8888)
        val canvas =
            Canvas(defaultBitmap as Bitmap)
        val bitmap_blank_warning = BitmapFactory.decodeResource(
            resources,
            R.drawable.ic_blank_warning
        )
        // The warning icon fills the middle 80% with a 10% margin on each side, so a 100 px square
        // gets the rect 10..90.
        canvas.drawBitmap(
            bitmap_blank_warning,
            Rect(0, 0, bitmap_blank_warning.width, bitmap_blank_warning.height),
            RectF(
                (defaultBitmap as Bitmap).width.toFloat() * 0.1f,
                (defaultBitmap as Bitmap).height.toFloat() * 0.1f,
                (defaultBitmap as Bitmap).width.toFloat() * 0.9f,
                (defaultBitmap as Bitmap).height.toFloat() * 0.9f
            ),
            Paint().apply {
                isFilterBitmap = true
            }
        )
    }

    /**
     * This mirrors the two-argument constructor, so keep the two in step.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.strokeScale = 2f
        val scale = resources.displayMetrics
        // Use larger scales when memory is short
        if (Runtime.getRuntime().maxMemory() / 2 < scale.widthPixels * scale.heightPixels * 4 * 5) {
            minScale = 2f
            midScale = 4f
            maxScale = 8f
        } else {
            minScale = 1f
            midScale = 2f
            maxScale = 4f
        }
        this.brushSize = 1
        this.rowCount = 1
        this.columnCount = 1
        this.firstDraw = true
        this.existsError = AppSettings.getExistsErrorOpt().b() as Boolean
        this.simpleOptMode = AppSettings.getSimpleOptMode().b() as Boolean
        this.singlePointMode = true
        this.cursorBitmap = resources.displayMetrics.run {
            val size = (AppSettings.density * 210).toInt()
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        }
        this.canvas = Canvas(cursorBitmap)
        this.cursorPaint = Paint()
        this.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val transparent =
            BitmapFactory.decodeResource(resources, R.drawable.img_view_mask)

        val size = cursorBitmap.width * 612 / 360
        cursorBitmap2 = Bitmap.createScaledBitmap(transparent, size, size, true)
        this.yOffset = (-cursorBitmap.width.toFloat() * 3f) / 8f
        this.fillOffsetX = 1f
        this.borderMatrix = Matrix()
        this.cursorState = 1
        this.backStitchPaint = Paint()
        this.blendPaint = Paint()
        this.iconBlank =
            BitmapFactory.decodeResource(resources, R.drawable.ic_blank5)
        this.iconOutline =
            BitmapFactory.decodeResource(resources, R.drawable.ic_blank_outline5)
        this.tileFullBitmap =
            PatternRenderer2.blendPatterns(
                BitmapFactory.decodeResource(resources, R.drawable.pattern3),
                iconOutline
            )
        this.stitchGridBitmap = tileFullBitmap
        this.patternBitmapCurrent = tileFullBitmap
        this.maskScaledBitmap = iconOutline
        this.iconOutlineScaled = iconOutline
        this.iconBlankScaled = iconBlank
        this.cursorIcon = iconBlank
        this.patternWidth = 1
        this.patternHeight = 1
        this.gridWidth = 1
        this.gridHeight = 1
        this.cellSize = 1
        this.minZoom = 1f
        this.maxZoom = 1f
        this.scaleThreshold = 1f
        this.fillOffsetY = 1f
        this.zoomStage = 1
        this.zoomFactor = 1.5f
        this.scaleStep = 2
        this.lineWidth = 1
        this.animProgress = Matrix()
        this.columnPaint = Paint()
        this.dotPaint = Paint()
        this.density = resources.displayMetrics.density
        this.eraserPaint = Paint()
        this.zoomDuration = 255
        this.labelColor = 255
        this.drawFilter = PaintFlagsDrawFilter(3, 0)
        this.xMode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        this.sourceRect = Rect()
        this.baseCellSize = 1
        // This must follow the memory branch, because midScale is only set inside it.
        this.zoomLevel = midScale
        this.animEnabled = true
        this.vibrator =
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        this.viewHandler = Handler(this)
        this.minFlingVelocity = 0.66f
        this.scaleExponent = 0.8f
        this.scaleMargin = resources.displayMetrics.density * 80f
        this.undoStack = ArrayDeque(10)
        this.redoStack = Stack()
        this.opList = ArrayList()
        this.recordOps = true
        loadViewConfiguration()
        initPaints()
        val viewConfig = ViewConfiguration.get(context)
        this.touchSlopSquared = viewConfig.scaledTouchSlop * viewConfig.scaledTouchSlop


        addOnLayoutChangeListener(this)
        defaultBitmap =
            Bitmap.createBitmap(tileFullBitmap.width, tileFullBitmap.width, Bitmap.Config.ARGB_8888)
        val canvas =
            Canvas(defaultBitmap as Bitmap)
        val bitmap_blank_warning = BitmapFactory.decodeResource(
            resources,
            R.drawable.ic_blank_warning
        )
        canvas.drawBitmap(
            bitmap_blank_warning,
            Rect(0, 0, bitmap_blank_warning.width, bitmap_blank_warning.height),
            RectF(
                (defaultBitmap as Bitmap).width.toFloat() * 0.1f,
                (defaultBitmap as Bitmap).height.toFloat() * 0.1f,
                (defaultBitmap as Bitmap).width.toFloat() * 0.9f,
                (defaultBitmap as Bitmap).height.toFloat() * 0.9f
            ),
            Paint().apply {
                isFilterBitmap = true
            }
        )
    }

    fun setThumListener(listener: BitmapListener) {
        this.dataSource = listener
    }

    fun setTutorialViewOpen(b: Boolean) {
        tutorialViewOpen = b
    }

    fun setViewTouchX(x: Float) {
        this.viewTouchX = x
    }

    fun setViewTouchY(x: Float) {
        this.viewTouchY = x
    }

    fun setVisibleLine(b: Boolean) {
        autoSelectOnScroll = b
    }

    fun animateToScale(animate: Boolean) {
        // This pans to offset zero at minZoom over 200 ms.
        applyPanZoom(0f, 0f, minZoom, animate, duration = 200L)
    }

    fun checkFinished(): Boolean {
        // A true result marks hasError and stops here, so the error counters are left as they are.
        if (findNearestCell(b = true)) {
            hasError = true
            return true
        }
        // The counters are reset and onUpdateError(0) is sent only when an error count was
        // pending, so repeated calls send no duplicate callbacks.
        if (errorCount != 0) {
            errorCount = 0
            colorCount = 0
            listener?.let { it.onUpdateError(0) }
        }
        return false
    }

    fun updatePiece(piece: StitchPiece): Boolean {
        // When findNearestCell reports a hit, counts and callbacks are skipped.
        if (findNearestCell(piece)) {
            return true
        }
        // A piece already at zero remaining is never recounted, and no callback fires for it.
        if (piece.remainNum != 0) {
            // If any grid array is missing, the method returns false before touching remainNum.
            val isCompletedArray = isCompletedArray ?: return false
            val zArr2 = opArray2 ?: return false
            val zArr3 = opArray ?: return false
            var i = 0
            if (rowCount > 0) {
                var i2 = 0
                var i3 = 0
                do {
                    if (columnCount > 0) {
                        var i4 = 0
                        do {
                            // A cell counts when it is in the piece and set in opArray2, and it is
                            // either not completed or set in opArray.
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
            piece.setRemainNum(i)
            // onColorFinishStateChange fires on the recount that reaches zero. Later calls skip
            // the piece because of the check above.
            if (i == 0) {
                listener?.let { it.onColorFinishStateChange(piece.index) }
            }
            // If colorBlocks is null, this piece's count and finish callback have already been
            // applied, but the totals stay stale.
            val colorBlocks2 = colorBlocks ?: return false
            var intValue = 0
            for (colorBlock in colorBlocks2) {
                intValue += colorBlock.remainNum
            }
            this.remainCount = intValue
            this.savedTotal = this.totalCount
            // Both the remain callback and the progress callback receive the same summed value.
            listener?.let { it.onUpdateRemain(intValue) }
            listener?.let { it.onProgressChange(intValue) }
        }
        return false
    }

    fun scrollToCell(row: Int, column: Int, zoom: Float, duration: Long?) {
        // This targets the cell centre, so column 4 maps to x 4.5 in cell units.
        val x = column.toFloat() + 0.5f
        val x2 = row.toFloat() + 0.5f
        // Offsets are in cell units. Centring column 4 in a 1080 px view at zoom 30 gives -4.5 +
        // 1080 / 2 / 30 = 13.5. The vertical centre uses the height adjusted by topInset minus
        // bottomInset.
        applyPanZoom(
            -x + this.viewWidth.toFloat() / 2.0f / zoom,
            -x2 + (this.viewHeight + this.topInset - this.bottomInset).toFloat() / 2.0f / zoom,
            zoom,
            pivotX = (this.offsetX + (x * this.baseCellSize.toFloat())) * this.zoomLevel,
            pivotY = (this.offsetY + (x2 * this.baseCellSize.toFloat())) * this.zoomLevel,
            duration = duration
        )
    }

    companion object StitchViewMode {

        // Zoom scales; doubled on devices with little memory
        private const val DEFAULT_MIN_SCALE: Float = 1f
        private const val DEFAULT_MID_SCALE: Float = 2f
        private const val DEFAULT_MAX_SCALE: Float = 4f
        /**
         * These are mutable and shared across instances, and each constructor overwrites them.
         */
        private var minScale = DEFAULT_MIN_SCALE
        private var midScale = DEFAULT_MID_SCALE
        private var maxScale = DEFAULT_MAX_SCALE

        /**
         * Index 0 is a blank space, followed by the 26 letters and then 1 to 6, for 33 entries in
         * all.
         */
        private val cellLabels: Array<String> = arrayOf(
            " ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
            "Z", "1", "2", "3", "4", "5", "6"
        )

        fun letters(): Array<String> = currentLabels

        fun numbers(): Array<String> = letterLabels

        fun symbols(): Array<String> = numberLabels

        /**
         * This replaces the array returned by letters() for every StitchView, because it is
         * companion state.
         */
        fun labels(newLabels: Array<String>) {
            currentLabels = newLabels
        }
    }
}
