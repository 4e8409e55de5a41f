/*
 * Renders and edits a pannable, zoomable grid of colour-coded cells kept as several parallel
 * per-cell arrays and small bitmaps. fillCell applies a colour code or an erase to one cell. It
 * updates the remaining and wrong counters, the cell's pixels and the shared edge flags, then
 * redraws that cell into the base buffer and, when cacheValid is set, into the cache buffer.
 * Viewport moves go through scrollTo, which clamps the target and either applies it at once or
 * hands it to animateTo. The animator that animateTo starts calls applyZoomFrame on each frame to
 * interpolate zoom2 and the offsets and to change cellSize when zoom2 leaves zoomMin..zoomMax. The
 * on-screen cell size is computed as cellSize * zoom2, so code that changes cellSize also rescales
 * zoom2 and the offsets.
 */
package com.evnelia.app.cross.stitch.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Handler
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.ixtafen.img_loader.copyBitmap
import com.ixtafen.sp_state_notifier.flag.IntFlagSet
import java.util.ArrayDeque
import java.util.Stack
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

class StitchView3 : View, View.OnLayoutChangeListener, Handler.Callback {

    companion object {
        private val BACKGROUND_COLOR = Color.parseColor("#FFE9E8E4")
        private val SHADOW_COLOR = Color.parseColor("#43000000")
        private val LINE_COLOR = Color.parseColor("#FF9a9078")

        /**
         * Bounds for zoom2, the factor applied on top of cellSize. applyZoomFrame swaps cellSize
         * once zoom2 leaves zoomMin..zoomMax, and zoomMid is the factor that animateTo and
         * scrollTo aim for when they pick a new cellSize.
         */
        private var zoomMin = 1F
        private var zoomMid = 2F
        private var zoomMax = 4F

        /**
         * Runs once per frame of the animator that animateTo builds. The argument names do not
         * match the values animateTo passes, so read the call site together with this body.
         * useFastPath is true only when the target scale equals the starting scale, which means a
         * pure pan.
         */
        private fun applyZoomFrame(
            thumbCallback: ((Float) -> Unit)?,
            startAlpha: Float,
            startCellSize: Float,
            view: StitchView3,
            startZoom: Float,
            startVx: Float,
            startPx: Float,
            startPvx: Float,
            startVy: Float,
            startPy: Float,
            startPvy: Float,
            targetCellSize: Float,
            switchSize: Int,
            useFastPath: Boolean,
            hadScroll: Boolean,
            anim: ValueAnimator
        ) {
            // The animator runs from 1 down to 0, so the thumb callback receives progress counting
            // up from 0 to 1.
            val progress = anim.animatedValue as Float
            thumbCallback?.invoke(1F - progress)

            // This interpolates the displayed cell size from its start value to dst. For example,
            // with a start of 20, a dst of 40 and progress 0.5, targetCell is 30, and with
            // cellSize 20 that makes zoom2 1.5.
            val targetCell = startAlpha - startCellSize * progress
            val cellSize = view.cellSize
            val newCellSize = targetCell / cellSize
            view.zoom2 = newCellSize
            // The offsets blend from the start position toward the target in cellSize units. The
            // pivot part is divided by the current zoom2, so the pivot point stays under the same
            // screen spot while the scale changes.
            view.offsetX2 =
                (startZoom - startVx * progress) * cellSize + (startPx - startPvx * progress) / newCellSize
            view.offsetY2 =
                (startVy - startPy * progress) * cellSize + (startPvy - progress * targetCellSize) / newCellSize
            val justInitialized = view.isInitialized() != (targetCell > view.edgeMargin)

            val zoom = view.zoom2
            // When zoom2 goes out of range, or when the initialised state disagrees with whether
            // targetCell exceeds edgeMargin, a different cellSize is tried. It is accepted only if
            // the rescaled zoom2 lands strictly inside zoomMin..zoomMax.
            if (zoom < zoomMin || zoom > zoomMax || justInitialized) {
                val lastCellSize = view.cellSize.toFloat()
                // This keeps the displayed size unchanged. For example, zoom2 4.5 with cellSize 10
                // and switchSize 20 gives 2.25, which is in range, so the swap happens.
                val previewFinalCellSize = zoom * lastCellSize / switchSize
                if (previewFinalCellSize > zoomMin && previewFinalCellSize < zoomMax) {
                    view.cellSize = switchSize
                    view.zoom2 = previewFinalCellSize
                    // Offsets are stored in cellSize pixels, so they scale by the same ratio.
                    // Without this the grid would jump on the frame where the swap happens.
                    view.offsetX2 = view.offsetX2 * switchSize / lastCellSize
                    view.offsetY2 = view.offsetY2 * switchSize / lastCellSize

                    view.setCellSize(switchSize)
                    view.updateStrokeWidth()
                    if (useFastPath && view.cacheValid) {
                        view.rebuildFrontBuffer()
                    } else {
                        view.animateReset(true)
                        view.cacheValid = false
                    }
                    view.invalidate()
                    return
                }
                // If no in-range swap exists, the frame still draws at the out-of-range zoom2 and
                // only this flag records the overshoot.
                view.zoomLimitReached = true
            }

            if (!useFastPath) view.updateStrokeWidth()
            // The cached front buffer is reused only for a pure pan with a valid cache. Any scale
            // change resets and marks the cache stale, so later fillCell calls skip drawing into
            // it.
            if (useFastPath && view.cacheValid) {
                view.rebuildFrontBuffer()
                if (hadScroll) view.animateReset()
            } else {
                view.animateReset()
                view.cacheValid = false
            }
            view.invalidate()
        }
    }

    /**
     * This is the size of one cell in base-bitmap pixels. The offsets are multiples of it, and a
     * cell's left edge in the base buffer is col * cellSize + round(offsetX2).
     */
    private var cellSize = 0
    private var viewWidth = 0
    private var viewHeight = 0
    private var bitmapWidth = 0
    private var bitmapHeight = 0
    private var bitmapRight = 0
    private var bitmapBottom = 0

    /**
     * This is the number of pixels per cell in the bitmaps behind gridCanvas and borderCanvas.
     * fillCell sets clipRect to the alphaFlag-sized square at the cell, so column 3 with alphaFlag
     * 4 spans x 12 to 16.
     */
    private var alphaFlag = 0
    private val clipRect = Rect()
    private var maskBitmap: Bitmap? = null
    private var markBitmap2: Bitmap? = null
    private var gridBitmap: Bitmap? = null
    private var gridCanvas: Canvas? = null

    private var cachedState: RecordNumData? = null

    private var baseBitmap: Bitmap? = null
    private var cellColorIds: Array<IntArray>? = null
    private var blocks: Array<StitchPiece>? = null
    /**
     * These hold per-cell edge flags. fillCell writes index 1 of a cell and index 0 of the cell
     * below in colorGrids, and index 1 of a cell and index 0 of the cell to its right in
     * borderFlags. For that reason colorGrids needs one more row than the grid, and each
     * borderFlags row needs one more column.
     */
    private var colorGrids: Array<Array<BooleanArray>>? = null
    private var borderFlags: Array<Array<BooleanArray>>? = null
    private var baseCanvas: Canvas? = null
    private val borderPaint = Paint()
    private var gridPaint = Paint()
    private var borderCanvas: Canvas? = null
    private var bufferBitmapB: Bitmap? = null
    private var bufferCanvasB: Canvas? = null
    var listener: GameListener? = null

    /**
     * These are pan offsets in base-bitmap pixels. Dividing by cellSize gives grid units, which
     * scrollTo compares against its clamped target.
     */
    private var offsetX2 = 0F
    private var offsetY2 = 0F

    private var zoom2 = 0F

    private var pendingCellCheck: Boolean = false

    private var cellHeight: Int = 0
    private var cellGap: Int = 0
    private var cellDisplaySize = 0

    private var columns = 0
    private var rows = 0
    private var density = 0F

    var markGrid: Array<IntArray>? = null
        private set
    /**
     * filledGrid marks any painted cell. doneGrid is set only for a wrong fill, whose code is then
     * kept in markGrid, and a correct fill clears it.
     */
    var filledGrid: Array<BooleanArray>? = null
    private var doneGrid: Array<BooleanArray>? = null
    private var changeLog: ArrayList<Int>? = null
    var defaultMask: Array<BooleanArray>? = null

    private var bottomBarHeight = 0
    private var flingDistance = 0

    private var cacheBitmap: Bitmap? = null
    private var backBitmap: Bitmap? = null
    private var cacheCanvas: Canvas? = null
    private var backCanvas: Canvas? = null
    private var patternCanvas: Canvas? = null

    /**
     * These counters are changed only by fillCell. errorCount counts wrong fills, and remainCount
     * goes down on a correct fill and up when one is erased.
     */
    private var errorCount = 0
    private var remainCount = 0

    private var cacheValid = false
    private var inMysteryMode: Boolean = false
    private var initialized: Boolean = false
    private var zoomLimitReached = false
    var hasPendingFling: Boolean = false
    private var isAnimating: Boolean = false
    /**
     * Each entry is one finished stroke. currentStroke gathers operations until saveUndoState
     * moves it onto undoStack.
     */
    private var undoStack: ArrayDeque<ArrayList<StitchRedoUndoOpt>> = ArrayDeque()
    private var redoStack: Stack<ArrayList<StitchRedoUndoOpt>> = Stack()
    private var currentStroke: ArrayList<StitchRedoUndoOpt> = ArrayList()
    private var autoFillEnabled: Boolean = false
    private var onlyClickFill: Boolean = false
    private var isLocked = false
    private var changed = false

    var singlePointMode: Boolean = false

    private fun saveUndoState() {
        // An empty stroke produces no undo step and sends no onFillEnd.
        if (currentStroke.isEmpty()) return
        // 撤销栈最多保留 10 步，被丢弃那一步涉及的格子记入 changeLog
        val stack =
            if (undoStack.size >= 10) {
                // add appends at the tail and pop takes from the head, so the oldest step is the
                // one dropped.
                val p = undoStack.pop()
                p.forEach {
                    changeLog?.add(it.row * rows + it.column)
                }
                // The dropped list is cleared and reused as the next currentStroke, so no new list
                // is allocated once the stack is full.
                p.clear()
                p
            } else {
                ArrayList<StitchRedoUndoOpt>()
            }
        undoStack.add(currentStroke)
        currentStroke = stack
        // Any new step makes redo history invalid.
        if (redoStack.isNotEmpty()) redoStack.clear()
        listener?.onFillEnd()
    }

    private var title = 0
    var maxScale: Float = 0F
    private var dpSize4 = 0F

    private var offsetX = 0F
    private var offsetY = 0F
    private var dragX = 0f
    private var dragY = 0f

    private var dragFriction = 0.7f
    private lateinit var image2: Bitmap
    private var alphaTarget = 0F
    private var animAlpha = 0F
    private val baseScale4: Float
    private var myRadius = 0
    private var flingScale: Float = 2f
    private var baseScale = 0F
    private var maxFlingVelocity = 0
    private var fitMaxScale = 0F
    private var edgeMargin = 0
    private var minFlingVelocity = 0
    private var curViewAnimator: ValueAnimator? = null
    private val bitmapPaint = Paint()
    private val backgroundPaint = Paint()
    private var cellPaint = Paint()
    private var drawPaint = Paint()
    private val clearXfermode: PorterDuffXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    private var fitScale = 0F
    private var labelCols = 0
    private val stateNotifier: IntFlagSet
    private var imageSize2 = 0F
    private val afterScale: Float
    private var baseScale3 = 0F
    private var viewTouchY = 0f
    private var panAnimator: ValueAnimator? = null

    // code 为 0 表示擦除；返回被改动格子原先的颜色编号，未改动时返回 null
    private fun fillCell(row: Int, col: Int, code: Int, checkOnly: Boolean = false): Int? {
        // Cells outside defaultMask, or any missing grid, make the call a no-op that returns null
        // before any counter changes.
        if (defaultMask?.get(row)?.get(col) != true) return null
        val ids = cellColorIds ?: return null
        val filled = filledGrid ?: return null
        val done = doneGrid ?: return null
        val marks = markGrid ?: return null
        val blk = blocks ?: return null
        val colorG = colorGrids ?: return null
        val borderG = borderFlags ?: return null
        val isClear = code == 0
        // result starts at 0 and the correct-fill branch never sets it, so a correct fill returns
        // 0 rather than null.
        var result: Int = 0

        if (filled[row][col]) {
            if (isClear) {
                // 擦除已填格子
                if (done[row][col]) {
                    // Erasing a wrong fill returns the wrong code and only lowers errorCount,
                    // because the pixels were never changed for it.
                    result = marks[row][col]
                    errorCount--
                } else {
                    // Erasing a correct fill restores the counters, the gray mask pixel (skipped
                    // during isAnimating), the transparent mark pixel and the background pixel. It
                    // returns the cell's true colour id.
                    remainCount++
                    blk[ids[row][col]].incrementRemainNum()
                    if (!isAnimating) maskBitmap?.setPixel(col, row, blk[ids[row][col]].grayColor)
                    markBitmap2?.setPixel(col, row, Color.TRANSPARENT)
                    clipRect.set(
                        col * alphaFlag,
                        row * alphaFlag,
                        (col + 1) * alphaFlag,
                        (row + 1) * alphaFlag
                    )
                    // cellPaint uses the CLEAR xfermode, so this punches the cell transparent in
                    // gridCanvas before borderCanvas redraws it with gridPaint.
                    gridCanvas?.drawRect(clipRect, cellPaint)
                    borderCanvas?.drawRect(clipRect, gridPaint)
                    gridBitmap?.setPixel(col, row, BACKGROUND_COLOR)
                    result = ids[row][col]
                    autoFillEnabled = true
                }
                // Clearing both sides of the shared edges tells neighbouring cells that this one
                // is empty again.
                colorG[row][col][1] = false
                colorG[row + 1][col][0] = false
                borderG[row][col][1] = false
                borderG[row][col + 1][0] = false
                filled[row][col] = false
            } else if (checkOnly && done[row][col]) {
                result = marks[row][col]
                errorCount--
                colorG[row][col][1] = false
                colorG[row + 1][col][0] = false
                borderG[row][col][1] = false
                borderG[row][col + 1][0] = false
                filled[row][col] = false
                pendingCellCheck = true
            } else {
                // A filled cell is never overwritten by another colour, and unfilled cells cannot
                // be erased.
                return null
            }
        } else if (isClear) {
            return null
        } else {
            if (code == ids[row][col]) {                       // ----- 正确填充 -----
                remainCount--
                blk[ids[row][col]].decrementRemainNum()
                done[row][col] = false
                // A correct fill clears the gray mask pixel and stores the block colour in
                // markBitmap2, so each bitmap works as a one-pixel-per-cell image.
                if (!isAnimating) maskBitmap?.setPixel(col, row, Color.TRANSPARENT)
                markBitmap2?.setPixel(col, row, blk[code].color)
                drawCellBitmap(row, col, ids, blk)
                clipRect.set(
                    col * alphaFlag,
                    row * alphaFlag,
                    (col + 1) * alphaFlag,
                    (row + 1) * alphaFlag
                )
                // Clearing the cell's square in borderCanvas removes its outline once it is
                // correctly filled.
                borderCanvas?.drawRect(clipRect, cellPaint)
                gridBitmap?.setPixel(col, row, Color.TRANSPARENT)
            } else {                                            // ----- 错误填充 -----
                // Protected codes, cells whose id is 0 and onlyClickFill mode all refuse wrong
                // fills, with no state changed.
                if (blk[code].isProtect || ids[row][col] == 0 || onlyClickFill) return null
                errorCount++
                done[row][col] = true
                marks[row][col] = code
                autoFillEnabled = true
            }
            // Both correct and wrong fills mark the cell filled and set the shared edge flags.
            filled[row][col] = true
            colorG[row][col][1] = true
            colorG[row + 1][col][0] = true
            borderG[row][col][1] = true
            borderG[row][col + 1][0] = true
        }

        baseCanvas?.let {
            // The base buffer uses the current pan offset, rounded to whole pixels.
            drawCell(
                it,
                row,
                col,
                (col * cellSize + offsetX2.roundToInt()),
                (row * cellSize + offsetY2.roundToInt()),
                false
            )
        }
        // The cache buffer has a fixed layout with cellHeight and cellGap as its x and y origin.
        // It is touched only while cacheValid is set, and neighbouring edges and borders are
        // redrawn there as well.
        if (cacheCanvas != null && cacheValid) {
            drawCell(
                cacheCanvas!!,
                row,
                col,
                cellHeight + cellDisplaySize * col,
                cellGap + cellDisplaySize * row,
                true
            )
            drawConnectedEdges(row, col)
            drawCellBorders(row, col)
        }

        return result
    }

    private fun initFlingVelocity() {
        // These are fling thresholds already scaled for screen density.
        val vc = ViewConfiguration.get(context)
        minFlingVelocity = vc.scaledMinimumFlingVelocity
        maxFlingVelocity = vc.scaledMaximumFlingVelocity
    }

    private fun initPaints() {
        // Bitmap filtering is off, so the one-pixel-per-cell bitmaps scale up as sharp squares.
        bitmapPaint.isFilterBitmap = false
        borderPaint.color = LINE_COLOR
        borderPaint.strokeWidth = density
        backgroundPaint.isFilterBitmap = false
        backgroundPaint.isAntiAlias = false
        cellPaint.isFilterBitmap = false
        cellPaint.isAntiAlias = false
        cellPaint.style = Paint.Style.FILL
        cellPaint.xfermode = clearXfermode
        drawPaint.style = Paint.Style.FILL
        drawPaint.color = Color.BLACK
    }

    private fun updateSize(w: Int, h: Int) {
        setViewWidth(w)
        setViewHeight(h)
        // zoomMin is 1, so the four buffers match the view size.
        bitmapWidth = (w / zoomMin).toInt()
        bitmapHeight = (h / zoomMin).toInt()
        baseBitmap = Bitmap.createBitmap(
            bitmapWidth,
            bitmapHeight,
            Bitmap.Config.ARGB_8888
        ).also {
            baseCanvas = Canvas(it)
            // Inside also, the field has not yet been assigned, so copyBitmap receives the new
            // bitmap and the one the field held before.
            copyBitmap(it, baseBitmap)
        }

        bufferBitmapB = Bitmap.createBitmap(
            bitmapWidth,
            bitmapHeight,
            Bitmap.Config.ARGB_8888
        ).also {
            bufferCanvasB = Canvas(it)
            copyBitmap(it, bufferBitmapB)
        }

        // The cache and back buffers have the same size as the base buffers.
        cacheBitmap = Bitmap.createBitmap(
            bitmapWidth,
            bitmapHeight,
            Bitmap.Config.ARGB_8888
        ).also {
            cacheCanvas = Canvas(it)
            copyBitmap(it, cacheBitmap)
        }

        backBitmap = Bitmap.createBitmap(
            bitmapWidth,
            bitmapHeight,
            Bitmap.Config.ARGB_8888
        ).also {
            backCanvas = Canvas(it)
            copyBitmap(it, backBitmap)
        }
        val dwc = viewWidth * columns
        val dhr = viewHeight * rows
        // This is the whole-pixel cell size that fits the grid. For a 1080 by 1920 view with 50
        // columns and 40 rows, 54000 < 76800, so fitScale is 1080 / 40 = 27.
        fitScale = ((if (dwc < dhr) viewWidth.toFloat() / rows else (viewHeight - bottomBarHeight - flingDistance).toFloat() / columns)).toInt()
            .toFloat()
        imageSize2 = patternBitmap.width * afterScale
        baseScale3 = fitScale * dragFriction
        fitMaxScale = imageSize2 * flingScale
        myRadius = (34 * resources.displayMetrics.density).roundToInt()
        labelCols = (24 * resources.displayMetrics.density).roundToInt()
        edgeMargin = (15 * resources.displayMetrics.density).roundToInt()
        val density2 = resources.displayMetrics.density * 2F
        // edgeMargin is at least 15dp and at least fitScale plus 2dp. labelCols is then at least
        // edgeMargin plus 2dp.
        if (edgeMargin < (fitScale + density2)) {
            edgeMargin = (fitScale + density2).roundToInt()
        }
        if (labelCols.toFloat() < edgeMargin + density2) labelCols =
            (edgeMargin + density2).roundToInt()
        // The 0.34 power compresses the ratio between the scaled image width and edgeMargin into
        // maxScale.
        maxScale = (imageSize2 / edgeMargin).pow(0.34F)
    }

    // 平移缩放，平移到指定位置，设置缩放
    private fun animateTo(
        ox: Float,
        oy: Float,
        dst: Float,
        tx: Float = viewWidth / 2f,
        ty: Float = (viewHeight + bottomBarHeight - flingDistance) / 2F,
        pvx: Float = viewWidth / 2F,
        pvy: Float = (viewHeight + bottomBarHeight - flingDistance) / 2F,
        duration: Long? = null,
        needLoad: Boolean = false,
        thumbCallback: ((Float) -> Unit)? = null
    ) {
        // zoom is the current displayed cell size. px and py are the target offsets in grid units
        // with the pivot's share at the target scale removed.
        val zoom = zoom2 * cellSize
        val px = (ox - pvx / dst)
        val py = (oy - pvy / dst)

        val dx = pvx - tx
        val dy = pvy - ty
        val vx = px - (offsetX2 / cellSize - tx / zoom)
        val vy = py - (offsetY2 / cellSize - ty / zoom)
        // This is the cellSize that puts zoom2 near zoomMid at the end. For example, dst 60 gives
        // 30 with zoom2 2.
        val dstCell = (dst / zoomMid).roundToInt()

        // This is true only when the scale does not change, and it selects the fast cached-buffer
        // path in applyZoomFrame.
        val needReBack = dst - zoom == 0f

        // panAnimator keeps this animator so scrollTo can cancel it before starting another move.
        val anim = ValueAnimator.ofFloat(1F, 0F)
        panAnimator = anim
        anim.addUpdateListener { animation ->
            applyZoomFrame(
                thumbCallback,
                dst,
                dst - zoom,
                this,
                px,
                vx,
                pvx,
                dx,
                py,
                vy,
                pvy,
                dy,
                dstCell,
                needReBack,
                needLoad,
                animation
            )
        }
        panAnimator?.addListener(object : AnimatorEndListener() {
            private var mCanceled: Boolean = false
            override fun onAnimationCancel(animation: Animator) {
                mCanceled = true
            }

            // Clamping and buffer bounds are settled even on cancel, but a cancelled run skips the
            // snap check and the rebuild.
            override fun onAnimationEnd(animation: Animator) {
                this@StitchView3.clampViewport()
                this@StitchView3.finishAnimation()
                this@StitchView3.updateBitmapBounds()
                if (mCanceled) return
                val endZoomScale = zoom2 * cellSize
                // This divides the final displayed scale by the number of whole default scales it
                // holds. For example, 50 with a default of 20 gives 50 / 2 = 25, and a mismatch
                // with zoom2 triggers a reclamp and reset.
                val defaultMaxLength = endZoomScale / (endZoomScale / getDefaultScale()).toInt()
                if (defaultMaxLength != zoom2) {
                    this@StitchView3.clampViewport()
                    this@StitchView3.updateBitmapBounds()
                    this@StitchView3.setResetPending(true)
                    this@StitchView3.animateReset()
                }
                this@StitchView3.rebuildFrontBuffer()
                this@StitchView3.invalidate()
                this@StitchView3.dispatchSmartDiff()
            }
        })

        val zoomIn = dst / zoom
        val zoomOut = zoom / dst
        // The zoom term is zero when dst equals zoom and grows in either direction. Doubling with
        // no pan gives 2.25 * 90000 = 202500.
        val pr =
            (vx * vx + vy * vy) * dstCell * zoom + (dx * dx + dy * dy) / 400 + (zoomIn * zoomIn + zoomOut * zoomOut - 2) * 90000
        panAnimator?.interpolator = DecelerateInterpolator()
        // An explicit duration wins. Otherwise pr^0.4 is truncated and multiplied by 4 ms, so
        // 202500 gives about 132 * 4 = 528 ms.
        panAnimator?.duration = duration ?: (pr.toDouble().pow(0.4).toLong() * 4L)
        panAnimator?.start()
    }

    private fun animateAlpha(isShow: Boolean) {
        // Listeners are removed before cancelling, so a running hide animation cannot hide the
        // thumb after a show has started.
        if (curViewAnimator?.isRunning == true) {
            curViewAnimator?.removeAllListeners()
            curViewAnimator?.cancel()
        }
        curViewAnimator = ValueAnimator.ofFloat(
            animAlpha,
            if (isShow) baseScale4 else 0f
        ).apply {
            addUpdateListener { animation: ValueAnimator -> onAlphaUpdate(this@StitchView3, animation) }
            // Only the hide animation hides the thumb, once alpha reaches 0 after 100 ms.
            if (!isShow) addListener(object : AnimatorEndListener() {
                override fun onAnimationEnd(animation: Animator) {
                    setThumbVisible(false)
                }
            })
            this.duration = 100L
            start()
        }
    }

    private fun onAlphaUpdate(slf: StitchView3, animation: ValueAnimator) {
        // alphaTarget is computed from animAlpha after it takes the new frame value. It maps
        // 0..baseScale4 onto 0.2..1.0.
        slf.animAlpha = animation.animatedValue as Float
        // For example, animAlpha at half of baseScale4 gives 0.6.
        slf.alphaTarget = slf.animAlpha / slf.baseScale4 * 0.8F + 0.2F
        slf.invalidate()
    }

    private fun scrollTo(
        ox: Float,
        oy: Float,
        dst: Float,
        needLoad: Boolean,
        tx: Float,
        ty: Float,
        pvx: Float,
        pvy: Float,
        duration: Long? = null
    ): Boolean {
        // This is the side margin when the grid is scaled to dst. An overflow larger than dpSize4
        // uses dpSize4, and a smaller overflow uses its absolute value.
        val xScale =
            ((viewWidth.toFloat() - dst * rows) / 2F).let { s -> if (s < -dpSize4) dpSize4 else if (s < 0) -s else s }
        val yScale = ((viewHeight - dst * columns) / 2F).let { s ->
            if (s < -dpSize4) dpSize4 else if (s < 0) -s else s
        }
        var minX = xScale / dst
        var minY = yScale / dst
        var maxX = (viewWidth - xScale) / dst - rows
        var maxY = (viewHeight - yScale) / dst - columns
        // When the grid is narrower than the view, the two limits cross, and both are set to their
        // midpoint so the grid is centred.
        if (maxX > minX) {
            minX = (maxX + minX) / 2
            maxX = minX
        }
        if (maxY > minY) {
            minY = (maxY + minY) / 2
            maxY = minY
        }
        // The offset is kept between maxX and minX. With viewWidth 1000, dst 10, 200 rows and
        // dpSize4 16, ox ends up in -101.6..1.6 grid units.
        val realO = Math.min(minX, Math.max(ox, maxX))
        val realV = Math.min(minY, Math.max(oy, maxY))
        computeBounds()
        if (panAnimator?.isRunning == true) {
            panAnimator?.cancel()
        }
        // Changes below 0.001 in either offset or the scale count as no move, and the call returns
        // false.
        if (abs(realO - offsetX2 / cellSize) > 0.001F || abs(realV - offsetY2 / cellSize) > 0.001F || abs(
                dst - cellSize * zoom2
            ) > 0.001F
        ) {
            if (needLoad) {
                animateTo(realO, realV, dst, tx, ty, pvx, pvy, duration)
            } else {
                // Applied at once, cellSize is picked so that zoom2 lands near zoomMid. For
                // example, dst 45 gives cellSize 23 and zoom2 about 1.957, and cellSize is never
                // below 1.
                cellSize = (dst / zoomMid).roundToInt().coerceAtLeast(1)
                zoom2 = dst / cellSize
                offsetX2 = realO * cellSize
                offsetY2 = realV * cellSize

                computeBounds()
                settleBoth()
                updateStrokeWidth()
                animateReset(true)

                if (!cacheValid) {
                    rebuildFrontBuffer()
                    invalidate()
                }
                dispatchSmartDiff()
            }
            // true means a move was started or applied, even though the animated case finishes
            // later.
            return true
        }
        return false
    }

}
