package com.evnelia.app.cross.stitch.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class StitchView(context: Context) : View(context), View.OnLayoutChangeListener, Handler.Callback {

    companion object {
        /**
         * These companion values are shared by every instance.
         */
        private var minScale: Float = 1.0F // 最小缩放
        private var midScale: Float = 2.0F
        private var maxScale: Float = 4.0F // 最大缩放
    }

    private var leftBoundary: Float = 0f // 网格左边x
    private var patternCanvas: Canvas? = null
    private var topBoundary: Float = 0f // 网格顶部y
    private var maxOffsetX: Float = 0f
    private var maxOffsetY: Float = 0f
    private var patternName: String? = null
    private var minOffsetX: Float = 0f
    private var colorGrid: Array<IntArray>? = null
    private var minOffsetY: Float = 0f
    private var doneGrid: Array<BooleanArray>? = null
    private var flingAnimator: ValueAnimator? = null
    private var targetGrid: Array<BooleanArray>? = null
    private var velocityTracker: VelocityTracker? = null
    private var filledGrid: Array<BooleanArray>? = null
    private var minFlingVelocity: Int = 0
    private var maxFlingVelocity: Int = 0
    private var pieces: Array<StitchPiece>? = null
    private var zoomAnimator: ValueAnimator? = null
    private var stitchBitmap: Bitmap? = null
    private var errorCount: Int = 0
    private var colorCount: Int = 0
    private var stitchCanvas: Canvas? = null
    private var errorBitmap: Bitmap? = null
    private var actionMode: Int = 0 // 道具模式
    private var isDrawing: Boolean = false
    private var dirty: Boolean = false
    private var errorCanvas: Canvas? = null
    private var frameCached: Boolean = false
    private var touchAnchored: Boolean = false // 已记录本次手势的起点
    private var topInset: Int = 0 // 安全区顶部
    private var pinching: Boolean = false // 双指缩放过
    private var bottomInset: Int = 0 // 安全区底部
    private var isDragging: Boolean = false // 正在拖动
    private var touchHandled: Boolean = false
    private var forceDrag: Boolean = false
    private var pressPending: Boolean = false // 已发送延迟按压消息
    private var checkFirstStitch: Boolean = false
    private var autoFillOnPinch: Boolean = false
    private var mysteryMode: Boolean = false // 神秘模式
    private var startDistance = 0.0
    private var startX: Float = 0f
    private var startY: Float = 0f
    private var backgroundBitmap: Bitmap? = null
    private var startCellSize: Int = 0
    private var paintDisabled: Boolean = false
    private var previewBitmap: Bitmap? = null
    private var startScale: Float = 0f
    private var startOffsetX: Float = 0f
    private var startOffsetY: Float = 0f
    private var onlyMove: Boolean = false
    private var currentRecord: RecordNumData? = null
    private var touchRow: Int = 0
    private var onlyClickFill: Boolean = false // 只允许点击填充模式
    private var hintPending: Boolean = false
    private var touchColumn: Int = 0
    private var onlyAllowSinglePointOpt: Boolean = false
    private var hintShown: Boolean = false
    private var touchGridX: Float = 0f
    private var moved: Boolean = false
    private var touchGridY: Float = 0f
    private var errorVisible: Boolean = false
    private var lastMoveX: Float = 0f
    private var viewWidth: Int = 0
    private var lastMoveY: Float = 0f
    private var viewHeight: Int = 0
    private var inTapHold: Boolean = false
    private var touchCellSize: Float = 0f
    private var touchDownTime: Long = 0L // 本次按下时间
    private var editMode: Boolean = false
    private var patternBitmap: Bitmap? = null
    private var lensEnabled: Boolean = false
    private var offsetX: Float = 0f // 网格滚动x
    private var offsetY: Float = 0f // 网格滚动y
    private var selectedColor: Int = 0 // 选中颜色
    private var totalRows: Int = 0 // 总行数
    private var totalCols: Int = 0 // 总列数
    private var saved: Boolean = false
    private var existsError: Boolean = false // 有错误
    private var simpleOptMode: Boolean = false
    private var singlePointMode: Boolean = false
    private var gridPaint: Paint? = null
    private var textPaint: Paint? = null
    private val markBitmap: Bitmap
    private var cellBitmap: Bitmap? = null
    private var errorCellBitmap: Bitmap? = null
    private var highlightBitmap: Bitmap? = null
    private var shadowBitmap: Bitmap? = null
    private var patternWidth: Int = 0
    private var patternHeight: Int = 0
    private var thumbWidth: Int = 0
    private var thumbHeight: Int = 0
    private var minCellSize: Float = 0f
    private var maxCellSize: Float = 0f
    private var minPinchSize: Float = 0f
    private var maxPinchSize: Float = 0f
    private var animMode: Int = 0
    private var zoomStep: Float = 0f
    private var editCellSize: Int = 0
    private val drawMatrix = Matrix()
    private var baseCellSize: Int = 0
    private var scale: Float = 0f
    private var zoomAdjusting: Boolean = false
    /**
     * Runs on the main looper, with this view handling the delayed press message.
     */
    private val touchHandler: Handler = Handler(Looper.getMainLooper(), this)
    private var pendingStitches: ArrayList<StitchRedoUndoOpt> = ArrayList()
    private var smartMode: Boolean = false
    private val selectedIndices: ArrayList<Int> = ArrayList()
    private var touchSlopSquared: Int = 0 // 点击误差阈值（平方）

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Any touch stops a running fling, except while the tap-hold lens is active.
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
                // Until the grids and pieces are loaded, touches are consumed without effect.
                val done = doneGrid ?: return true
                val colors = colorGrid ?: return true
                val stitchPieces = pieces ?: return true
                zoomAnimator?.let {
                    setCurViewAnimator(null)
                    if (it.isRunning) {
                        it.cancel()
                    }
                }
                listener?.onTouched()
                velocityTracker?.addMovement(event)
                // Bounds and offsets are refreshed before the touch is mapped to a cell.
                updateBounds()
                updateZoomLimits()
                refreshOffsets()
                startX = event.x
                startY = event.y
                startOffsetX = offsetX
                startOffsetY = offsetY
                touchAnchored = true
                pinching = false
                touchHandled = false
                isDragging = false
                touchGridX = startX / scale
                touchGridY = startY / scale
                // Rows and columns are in base cell units, for example scale 2, baseCellSize 20,
                // topBoundary 40, y 200 gives (100 − 40) / 20 = row 3. The explicit −1 is needed
                // because toInt truncates toward zero and would map positions just before the
                // boundary to 0.
                touchRow = if (touchGridY < topBoundary) -1 else ((touchGridY - topBoundary) / baseCellSize).toInt()
                touchColumn = if (touchGridX < leftBoundary) -1 else ((touchGridX - leftBoundary) / baseCellSize).toInt()
                touchDownTime = System.currentTimeMillis()
                touchCellSize = scale * baseCellSize
                // Forced drag skips all painting and prop handling.
                if (forceDrag) {
                    isDragging = true
                    return true
                }
                val row = touchRow
                if (row >= 0) {
                    val column = touchColumn
                    if (column >= 0 && row < totalRows && column < totalCols) {
                        if (isDrawing) {
                            // With a prop active, pressing an already done cell never starts a
                            // press. Simple mode turns it into a drag.
                            if (actionMode != 0 && done[row][column]) {
                                if (simpleOptMode) {
                                    touchAnchored = true
                                    isDragging = true
                                }
                            } else {
                                pressPending = true
                                // pressPending always pairs with the delayed message 0. Every path
                                // that cancels the press also removes that message.
                                touchHandler.sendEmptyMessageDelayed(0, 200L)
                            }
                        } else if (editMode && !paintDisabled && !onlyMove) {
                            // Precedence is (simpleOptMode && cell not done && its piece selected)
                            // || !singlePointMode. Outside single-point mode every press paints
                            // immediately.
                            if (simpleOptMode && !done[row][column] && stitchPieces[colors[row][column]].isSelected() || !singlePointMode) {
                                // 按下即上色
                                pressPending = true
                                touchHandler.sendEmptyMessageDelayed(0, 200L)
                                if (currentRecord == null) {
                                    currentRecord = toPattern()
                                }
                                val startRow = touchRow
                                val startColumn = touchColumn
                                val brush = selectedColor
                                // A null result means nothing changed, so nothing is recorded for
                                // undo.
                                val oldBlock = toggleCell(startRow, startColumn, brush, onlyClickFill || !singlePointMode)
                                if (oldBlock != null) {
                                    pendingStitches.add(StitchRedoUndoOpt(startRow, startColumn, brush, oldBlock))
                                    saved = false
                                }
                                touchHandled = true
                                touchAnchored = true
                            } else {
                                lastMoveX = startX
                                lastMoveY = startY
                                pressPending = true
                                touchHandler.sendEmptyMessageDelayed(0, 200L)
                            }
                        }
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                // In click-only fill mode, moves are ignored entirely, so there is no pan, pinch
                // or stroke.
                if (onlyClickFill) {
                    return true
                }
                if (event.pointerCount > 1 && !onlyAllowSinglePointOpt) { // 双指缩放
                    pressPending = false
                    touchHandler.removeMessages(0)
                    inTapHold = false
                    // Undoes cells painted on press when a pinch starts. A stroke of 4 or more
                    // cells counts as deliberate and is kept. Each cell is restored to its
                    // recorded oldPos.
                    if (!isDragging && autoFillOnPinch && pendingStitches.size < 4) {
                        // 撤销按下时已填的格子
                        for (stitch in pendingStitches) {
                            if (currentRecord == null) {
                                currentRecord = toPattern()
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
                    // touchAnchored is still true from ACTION_DOWN, so the first two-finger move
                    // only records the pinch baseline and returns. No zoom is applied on that
                    // event.
                    if (touchAnchored) {
                        startDistance = distance
                        startX = midX
                        startY = midY
                        startCellSize = baseCellSize
                        startScale = scale
                        startOffsetX = offsetX
                        startOffsetY = offsetY
                        touchAnchored = false
                        pinching = true
                        frameCached = false
                        touchHandler.removeMessages(0)
                        pressPending = false
                        animateScale()
                        invalidate()
                        return true
                    }
                    val factor = if (editMode) 1.0F else 1.5F
                    val scaleAtStart = startScale
                    val ratio = distance / startDistance
                    val weight = factor.toDouble()
                    // Outside edit mode the finger ratio is amplified by 1.5 around 1. With a
                    // start scale of 1, a ratio of 2 gives 1 + 1.5 × (2 − 1) = 2.5, and a ratio of
                    // 0.5 gives 1 − 0.75 = 0.25. In edit mode the weight is 1, so scale is just
                    // startScale × ratio.
                    scale = (scaleAtStart * (ratio * weight - weight + 1)).toFloat()
                    val cellSize = baseCellSize
                    val newCellSize = scale * cellSize
                    var limited: Boolean
                    if (newCellSize < minPinchSize) {
                        scale = minPinchSize / cellSize
                        limited = true
                    } else if (newCellSize > maxPinchSize) {
                        scale = maxPinchSize / cellSize
                        limited = true
                    } else {
                        limited = false
                    }
                    val currentScale = scale
                    // Keeps the grid point under the pinch midpoint fixed. The point is recorded
                    // in grid units at the start, then rescaled by baseCellSize / startCellSize in
                    // case the base cell size differs from the one recorded when the pinch began.
                    val startGridX = (startX / scaleAtStart - startOffsetX) * cellSize
                    val previousCellSize = startCellSize
                    offsetX = midX / currentScale - startGridX / previousCellSize
                    offsetY = midY / currentScale - (startY / scaleAtStart - startOffsetY) * cellSize / previousCellSize
                    updateBounds()
                    applyZoomAnimation(false, true)
                    applyZoomStep(false, true)
                    var target = midScale
                    val lower = minScale
                    // Also triggers when editMode disagrees with whether the current cell size
                    // exceeds editCellSize.
                    if (currentScale < lower || currentScale > maxScale || editMode != (baseCellSize * currentScale > editCellSize)) {
                        zoomAdjusting = true
                        // Settle target outside the allowed range. Below midScale it becomes (mid
                        // + 3 × max) / 4, which is 3.5 with the defaults 2 and 4. Otherwise it
                        // becomes (mid + 3 × min) / 4, which is 1.25 with min 1.
                        target = (if (currentScale < target) target + maxScale * 3 else target + lower * 3) / 4
                        limited = true
                    }
                    updateStrokeForZoom()
                    animateScale(value = target)
                    frameCached = false
                    invalidate()
                    // Re-basing on the clamped state means that reversing the fingers zooms back
                    // at once. Without it, the distance pushed past the limit would have to be
                    // undone first.
                    if (limited) { // 到达极限时重置起点
                        startDistance = distance
                        startX = midX
                        startY = midY
                        startCellSize = baseCellSize
                        startScale = scale
                        startOffsetX = offsetX
                        startOffsetY = offsetY
                    }
                } else if (pinching) {
                    // One finger is left after a pinch. A fresh tracker keeps pinch motion out of
                    // the fling velocity, and this event only re-anchors the pan.
                    if (!touchAnchored) { // 缩放后剩一个手指，重新记录起点
                        velocityTracker?.recycle()
                        velocityTracker = VelocityTracker.obtain()
                        velocityTracker?.addMovement(event)
                        startX = event.x
                        startY = event.y
                        startOffsetX = offsetX
                        startOffsetY = offsetY
                        touchAnchored = true
                        updateBounds()
                        updateZoomLimits()
                        return true
                    }
                    // Pixel movement divided by scale gives grid units.
                    offsetX = (event.x - startX) / scale + startOffsetX
                    offsetY = (event.y - startY) / scale + startOffsetY
                    resetPosition()
                    animateScale()
                    frameCached = false
                    invalidate()
                } else {
                    if (!isDragging) {
                        val inEditMode = editMode
                        if ((inEditMode && !paintDisabled || isDrawing) && !onlyMove) {
                            val handled = touchHandled
                            // Precedence is (!handled && singlePointMode) || !inEditMode ||
                            // paintDisabled. In these cases a move past the slop pans instead of
                            // painting.
                            if (!handled && singlePointMode || !inEditMode || paintDisabled) {
                                if (!handled) {
                                    // Comparing squared distances avoids a sqrt. Staying inside
                                    // the slop for more than 250 ms counts as a long press.
                                    if ((event.x - startX) * (event.x - startX) + (event.y - startY) * (event.y - startY) < touchSlopSquared) {
                                        if (System.currentTimeMillis() - touchDownTime > 250L) { // 长按
                                            touchHandled = true
                                            if (!isDrawing) {
                                                if (AppSettings.lensSwitch.get() && lensEnabled) {
                                                    inTapHold = true
                                                    animateZoom(true)
                                                }
                                                vibrate()
                                                return true
                                            }
                                        }
                                        return true
                                    }
                                    pressPending = false
                                    touchHandler.removeMessages(0)
                                    isDragging = true
                                    onDragMove(event)
                                }
                                return true
                            }
                            if (!handled && AppSettings.lensSwitch.get() && lensEnabled && (event.x - startX) * (event.x - startX)
                                + (event.y - startY) * (event.y - startY) > touchSlopSquared
                            ) {
                                touchHandled = true
                                pressPending = false
                                touchHandler.removeMessages(0)
                                inTapHold = true
                                animateZoom(true)
                            }
                            // On the first drag move, the first pending stitch is reverted if it
                            // put a non-zero colour with pos 0 on an unfinished target cell.
                            // Either way the check runs only once per gesture.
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
                            lastMoveX = event.x
                            lastMoveY = event.y
                            handleDrag(event.x / scale, event.y / scale)
                            return true
                        }
                    }
                    isDragging = true
                    if (!touchAnchored) {
                        startX = event.x
                        startY = event.y
                        startOffsetX = offsetX
                        startOffsetY = offsetY
                        updateBounds()
                        updateZoomLimits()
                        return true
                    }
                    onDragMove(event)
                }
            }

            MotionEvent.ACTION_UP -> {
                listener?.onTouched()
                if (isDragging && !pinching && velocityTracker != null) {
                    pressPending = false
                    touchHandler.removeMessages(0)
                    if (editMode && singlePointMode) {
                        listener?.onSinglePointMoveUp()
                    }
                    // The up position is fed to the tracker as a move sample so the last segment
                    // counts toward the release velocity.
                    event.action = MotionEvent.ACTION_MOVE
                    velocityTracker?.addMovement(event)
                    val tracker = velocityTracker ?: return true
                    val pointerId = event.getPointerId(0)
                    // Velocity is in pixels per second, capped at maxFlingVelocity.
                    tracker.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                    // 惯性滑动
                    val velocityY = tracker.getYVelocity(pointerId)
                    val velocityX = tracker.getXVelocity(pointerId)
                    if (editMode && (abs(velocityX) > minFlingVelocity || abs(velocityY) > minFlingVelocity)) {
                        // Converted to grid units per millisecond: 3000 px/s at scale 2 becomes
                        // 1.5. The flags say whether each axis is already outside its offset
                        // range.
                        InertiaAnimator(
                            velocityX / 1000 / scale,
                            velocityY / 1000 / scale,
                            offsetX < minOffsetX || offsetX > maxOffsetX,
                            offsetY > maxOffsetY || offsetY < minOffsetY
                        ).start()
                        velocityTracker?.clear()
                        velocityTracker?.recycle()
                        velocityTracker = null
                        pushUndo()
                        listener?.onUpdateError(errorCount)
                        // A fling returns here, so applyProgress and the zoom settle below are
                        // skipped for this gesture.
                        return true
                    }
                } else if (!touchHandled && (editMode && !paintDisabled || isDrawing)) {
                    val row = touchRow
                    val column = touchColumn
                    val done = doneGrid ?: return true
                    val target = targetGrid ?: return true
                    val filled = filledGrid ?: return true
                    if (column >= 0 && row >= 0 && row < totalRows && column < totalCols) {
                        if (isDrawing) {
                            if (pressPending) {
                                if (currentRecord == null) {
                                    currentRecord = toPattern()
                                }
                                if (actionMode == 1) {
                                    floodFill(touchRow, touchColumn)
                                } else if (actionMode == 2) {
                                    collectStitchesAt(touchRow, touchColumn)
                                }
                            }
                        } else if (pressPending) {
                            if (currentRecord == null) {
                                currentRecord = toPattern()
                            }
                            val brush = selectedColor
                            val oldBlock = toggleCell(row, column, brush, true)
                            if (oldBlock != null) {
                                // Checked after toggling. The record stores 0 when the cell is
                                // still not done and a colour was used, otherwise the brush.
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
                // This cleanup runs for every release that did not fling.
                if (pressPending) {
                    touchHandler.removeMessages(0)
                }
                val wasDrawing = isDrawing
                applyProgress(currentRecord)
                pushUndo()
                listener?.onUpdateError(errorCount)
                pressPending = false
                velocityTracker?.clear()
                velocityTracker?.recycle()
                velocityTracker = null
                val cellSize = scale * baseCellSize
                // A quick tap, within the slop and under 250 ms outside edit mode, recentres on
                // the tap. It applies only if cell size stayed within a factor of 2 of its value
                // at press and no pinch happened. In drawing mode the tap still ends the gesture
                // here without moving.
                if ((event.x - startX) * (event.x - startX) + (event.y - startY) * (event.y - startY) < touchSlopSquared
                    && System.currentTimeMillis() - touchDownTime < 250L && !editMode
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
                // The settle below runs only when zoomToFit returns false.
                if (!zoomToFit()) {
                    // touchAnchored is false only when the gesture ended right after a pinch,
                    // before a single finger re-anchored.
                    if (!touchAnchored) {
                        if (hintPending && editMode) {
                            hintPending = false
                            hintShown = true
                        }
                        if (scale != midScale) {
                            zoomAdjusting = true
                            animateScale()
                        }
                        drawVisibleArea()
                        invalidate()
                        notifySmartVisibleChange()
                        return true
                    }
                    if (isDragging) {
                        zoomAdjusting = true
                        animateScale()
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
        // Example: scale 1, base 20, zoomStep 1.5 gives 30, capped at maxCellSize. Any result
        // below editCellSize is raised to editCellSize.
        val target = min(scale * baseCellSize * zoomStep, maxCellSize)
        val editSize = editCellSize
        centerOnPoint(if (target < editSize) editSize.toFloat() else target)
    }

    fun zoomOut() {
        val target = max(scale * baseCellSize / zoomStep, minCellSize)
        // A result below editCellSize drops straight to minCellSize.
        centerOnPoint(if (target < editCellSize) minCellSize else target)
    }

    // 滚动到已点击位置
    fun animateToPosition(scrollX: Float, scrollY: Float, row: Int = 0, column: Int = 0) {
        // A −1 coordinate means scroll to the given row and column instead of a tapped point.
        if (scrollX == -1f || scrollY == -1f) { // 定位到指定格子
            scrollToCell(row, column, animMode.toFloat(), 400L)
        } else {
            // 当前格子大小
            val cellSize = baseCellSize * scale
            // The tapped point is converted to rows and columns, clamped to the grid. The X value
            // is negated to become an offset.
            val maxScrollY = max(0f, min(totalRows.toFloat(), (scrollY / cellSize) - (topBoundary / baseCellSize)))
            val maxScrollX = -max(0f, min(totalCols.toFloat(), (scrollX / cellSize) - (leftBoundary / baseCellSize)))
            // animMode serves as the target cell size. The vertical centre shifts by the
            // difference between the top and bottom insets.
            val targetSize = animMode
            animateFrame(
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
        smartMode = enable
    }

    fun setErrorVisible(visible: Boolean) {
        errorVisible = visible
    }

    fun setExistsError(exits: Boolean) {
        existsError = exits
    }

    fun setMoved(moved: Boolean) {
        this.moved = moved
    }

    fun setMysteryMode(mysteryMode: Boolean) {
        this.mysteryMode = mysteryMode
    }

    fun setOnlyAllowSinglePointOpt(onlyAllowSinglePointOpt: Boolean) {
        // Enabling forces single-point mode. Disabling leaves the mode as it is.
        if (onlyAllowSinglePointOpt) {
            setSinglePointMode(true)
        }
        this.onlyAllowSinglePointOpt = onlyAllowSinglePointOpt
    }

    fun setOnlyClickFill(onlyClickFill: Boolean) {
        // Order matters: the first call turns single-point mode on, and the next call turns it off
        // when click fill is enabled. The result is single-point off with only-single-pointer on.
        setOnlyAllowSinglePointOpt(onlyClickFill)
        setSinglePointMode(!onlyClickFill)
        this.onlyClickFill = onlyClickFill
    }

    fun setOnlyMove(onlyMove: Boolean) {
        setOnlyAllowSinglePointOpt(onlyMove)
        this.onlyMove = onlyMove
    }

    fun setPropType(propType: Int) {
        actionMode = propType
        // Any non-zero prop type switches into drawing mode.
        isDrawing = propType != 0
        dirty = false
    }

    fun setSaved(saved: Boolean) {
        this.saved = saved
    }

    fun setSimpleOptMode(simpleOptMode: Boolean) {
        this.simpleOptMode = simpleOptMode
    }

    fun setSinglePointMode(singlePointMode: Boolean) {
        // simpleOptMode is recomputed only when the mode actually changes. A value from
        // setSimpleOptMode survives a repeated call with the same mode.
        if (singlePointMode != this.singlePointMode) {
            this.singlePointMode = singlePointMode
            this.simpleOptMode = AppSettings.simpleOptMode.get() && singlePointMode
        }
    }

    // region --- 监听器类封装 ---
    private var listener: GameListener? = null
    fun setStitchListener(listener: GameListener) {
        this.listener = listener
    }
    // endregion

}
