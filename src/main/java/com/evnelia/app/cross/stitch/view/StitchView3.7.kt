/*
 * Turns touch input into panning, pinch zoom, flings and cell fills on a scaled grid, and marks
 * which tiles have open cells in view. A gesture starts on ACTION_DOWN, which saves the touch
 * point, the offsets and the scale as a baseline and maps the point to a grid cell. Move events
 * then take one of three paths: two-finger zoom around the midpoint, one-finger panning, or stroke
 * tracking. ACTION_UP either starts a fling from the velocity tracker or finishes the fill,
 * commits the cached state, saves undo and redraws. The offsets, baseScale2, currentStroke,
 * cachedState and the handler's message 0 are shared across these steps.
 */
package com.evnelia.app.cross.stitch.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import com.evnelia.app.cross.stitch.ad.BitmapListener
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.ixtafen.sp_state_notifier.flag.IntFlagSet
import kotlin.math.abs
import kotlin.math.sqrt

// This excerpt covers the touch side of a custom cross-stitch canvas: drag, pinch zoom,
// fling, tap and stroke filling, and refreshing which blocks are visible in smart mode.
// Final fields without an initializer here are assigned in the init part of the class.
// Members used here, declared in other parts:
//   fun commitCachedState(state: RecordNumData?)
//   fun vibrateTap()
//   fun animateToOffset(x: Float, y: Float, ...) with two optional Int parameters
//   fun rebuildFrontBuffer()
//   fun redrawScaled(force: Boolean, level: Float), both parameters optional
//   fun trackStitchStroke(x: Float, y: Float)
//   fun fillCell(row: Int, col: Int, pos: Int, record: Boolean): Int?, last parameter optional
//   fun saveUndoState()
//   fun animateAlpha(z: Boolean)
//   fun dispatchSmartDiff()
//   fun buildCachedState(): RecordNumData
//   fun hasPendingScroll(): Boolean
//   fun clampBoth()
//   fun clampX(a: Boolean, b: Boolean): Boolean
//   fun clampY(a: Boolean, b: Boolean): Boolean
//   fun settleBoth()
//   fun computeBounds()
//   fun onTouchDrag(event: MotionEvent)
//   fun checkNearbyCells(row: Int, col: Int): Boolean
//   fun computeZoomLimits()
//   fun updateStrokeWidth(): Boolean
//   inner class FlingAnimator(velocityX: Float, velocityY: Float, lockX: Boolean, lockY: Boolean) : ValueAnimator
class StitchView3 @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), View.OnLayoutChangeListener, Handler.Callback {
    private var fillListener: GameListener? = null
    private var thumListener: BitmapListener? = null
    private var moved = false
    private var cellSize = 0
    private var cellDisplaySize: Int = 0
    /**
     * Holds offsetX as it was at the gesture's baseline; each pan or pinch step measures from it.
     */
    private var flingVelocityF = 0f
    /**
     * Holds offsetY as it was at the gesture's baseline, in step with flingVelocityF.
     */
    private var cellSize2 = 0f
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private val baseScale: Float
    /**
     * Current zoom factor: screen pixels are content units times this value, so one cell spans
     * baseScale2 * cellSize pixels.
     */
    private var baseScale2: Float = 0f
    /**
     * Smallest allowed on-screen cell size in pixels; the pinch branch clamps to it.
     */
    private var baseScale3: Float = 0f
    private var baseScale4: Float = 0f
    private var isEnabled = false
    /**
     * Becomes true once a second finger joins the gesture, so later moves pan from a fresh
     * baseline and ACTION_UP skips the fling.
     */
    private var isFlinging = false
    /**
     * True while a single finger drives the gesture; the first pinch event sets it to false, and
     * the first one-finger move after a pinch sets it back to true.
     */
    private var isLongPress = false
    /**
     * Largest allowed on-screen cell size in pixels, the upper pinch clamp.
     */
    private var fitMaxScale: Float = 0f
    private var singlePointMode: Boolean = false
    private var isThumbVisible = false
    private var inMysteryMode = false
    private var errorVisible = false
    private var isSelectionLocked = false
    private var dragMode = false
    private var onlyMove = false
    private var onlyClickFill = false
    private var autoFillEnabled = false
    private var initialized = false
    private var lastCellCol = 0
    private var hoverColF = 0
    private var isAnimating = false
    private var saved: Boolean = false
    private var errorCount: Int = 0
    private var blocks: Array<StitchPiece>? = null
    /**
     * Touch-down y divided by the scale, which puts it in content units.
     */
    private var anchorSizeF: Float = 0f
    /**
     * Touch-down x divided by the scale, which puts it in content units.
     */
    private var brushSizeF: Float = 0f
    private var viewTouchX: Float = 0f
    private var viewTouchY: Float = 0f
    private var minFlingF: Float = 0f
    private var touchDownY: Float = 0f
    private var alphaTarget: Float = 0f
    private var isAnchored: Boolean = false
    private var markBitmap: Bitmap? = null
    private var markBitmap2: Bitmap? = null
    private var hintSizeF = 0f
    private var lastFrameTime = 0L
    private var handlerPending = false
    /**
     * True while the 200 ms message 0 is queued; ACTION_UP reads it to tell a quick tap from a
     * hold.
     */
    private var longPressPending = false
    private val stateNotifier: IntFlagSet
    private var pendingCellCheck = false
    /**
     * Cells changed in the current gesture, each with the value fillCell returned, so a pinch or a
     * pending check can revert them through fillCell.
     */
    private var currentStroke = ArrayList<StitchRedoUndoOpt>()
    private var panAnimator: ValueAnimator? = null
    private var curViewAnimator: ValueAnimator? = null
    private var velocityTracker: VelocityTracker? = null
    private var mMinimumFlingVelocity = 0
    private var mMaximumFlingVelocity = 0
    private var filledGrid: Array<BooleanArray>? = null
    private var defaultMask: Array<BooleanArray>? = null
    private var doneGrid: Array<BooleanArray>? = null
    /**
     * One boolean grid per tile, indexed like filledGrid; updateSmartVisible scans it.
     */
    private var blockGrids: Array<Array<BooleanArray>>? = null
    private var gridStartRow = 0
    private var gridStartCol = 0
    private var endRow = 0
    private var borderStartX = 0
    private var stitchCount = 0
    private var doneCount = 0
    private var cacheValid = false
    /**
     * Finger distance at the pinch baseline; each new distance is divided by it to get the zoom
     * ratio.
     */
    private var pinchStartDistance = 0.0
    private var deselected = false
    private var pinchBaseCell = 0
    private var maxFlingF = 0f
    /**
     * Built at most once per gesture, when first needed, and passed to commitCachedState when the
     * gesture ends or is cancelled.
     */
    private var cachedState: RecordNumData? = null
    private var bitmapWidth = 0
    private var bitmapHeight = 0
    private var lineBitmap: Bitmap? = null
    private var overlayBitmap: Bitmap? = null
    private var offsetX = 0f
    private var offsetY = 0f
    private var offsetX2 = 0f
    private var offsetY2 = 0f
    private var dragX = 0f
    private var dragY = 0f
    private var minOffsetX = 0f
    private var minOffsetY = 0f
    private var brushMode = 0
    private var columns = 0
    private var rows = 0
    private var layerCanvas: Canvas? = null
    private var clearXfermode: PorterDuffXfermode? = null
    private var layerBitmap: Bitmap? = null
    private val lineWidth: Float
    private var drawMatrix: Matrix? = null
    private var cellGap = 0
    private var cellHeight = 0
    private var edgeMargin = 0
    private val dirtyRect: Rect
    private val handler: Handler
    private val changedTiles: ArrayList<Int>
    /**
     * Indices of the tiles that updateSmartVisible found visible; changedTiles receives a copy.
     */
    private val historyB: ArrayList<Int>
    /**
     * Compared with a squared distance, so it is a squared slop in pixels²: a move counts as a
     * drag once dx²+dy² reaches it.
     */
    private var moveCount = 0

    fun setThumListener(listener: BitmapListener) {
        thumListener = listener
    }

    fun setVisibleLine(value: Boolean) {
        initialized = value
    }


    fun setSinglePointMode(value: Boolean) {
        singlePointMode = value
    }

    fun setMysteryMode(value: Boolean) {
        inMysteryMode = value
    }

    fun setStitchListener(listener: GameListener) {
        fillListener = listener
    }

    fun setOnlyClickFill(value: Boolean) {
        // The helper forces singlePointMode to true when value is true, and the next line then
        // overrides it: true leaves singlePointMode false with pinch locked, false leaves it true
        // with pinch unlocked.
        setOnlyAllowSinglePointOpt(value)
        singlePointMode = !value
        onlyClickFill = value
    }

    fun setOnlyAllowSinglePointOpt(value: Boolean) {
        // Only true forces single-point mode on; false leaves singlePointMode as it was and just
        // unlocks pinch zoom.
        if (value) singlePointMode = value
        isSelectionLocked = value
    }

    fun setOnlyMove(value: Boolean) {
        // Locks pinch zoom; onlyMove also blocks filling on ACTION_DOWN and stitching in the move
        // branch.
        setOnlyAllowSinglePointOpt(value)
        onlyMove = value
    }


    fun setMoved(value: Boolean) {
        moved = value
    }

    fun setTutorialViewOpen(value: Boolean) {
        isAnchored = value
        animateAlpha(value)
    }

    fun setErrorVisible(value: Boolean) {
        errorVisible = value
    }

    fun setSaved(value: Boolean) {
        saved = value
    }

    fun setViewTouchX(value: Float) {
        viewTouchX = value
    }

    fun setViewTouchY(value: Float) {
        viewTouchY = value
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val anim = panAnimator
        // Grabbing the view stops any running pan animation, unless the lens is showing.
        if (anim != null && anim.isRunning && !isThumbVisible) panAnimator?.cancel()
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        if (event == null) return true

        // Only the raw codes 0, 1, 2 and 3 are handled. Pointer down or up events fall
        // through and are consumed with no state change. A second finger is detected in the move
        // branch through pointerCount.
        when (event.action) {
            // ACTION_DOWN=0
            // ACTION_UP=1
            // ACTION_MOVE=2
            // ACTION_CANCEL=3
            3 -> {
                longPressPending = false
                // Drops the queued 200 ms message so the hold action cannot fire after the gesture
                // is gone.
                handler.removeMessages(0)
                commitCachedState(cachedState)
                velocityTracker?.clear()
                velocityTracker?.recycle()
                velocityTracker = null
            }

            0 -> {
                // The field is cleared before cancel runs, so nothing acting on the cancel sees a
                // stale animator.
                curViewAnimator?.let { anim ->
                    setCurViewAnimator(null)
                    if (anim.isRunning) anim.cancel()
                }
                fillListener?.onTouched()
                velocityTracker?.addMovement(event)
                computeBounds()
                computeZoomLimits()
                settleBoth()
                minFlingF = event.x
                touchDownY = event.y
                // Saves the start offsets; pans set offset = start + finger delta / scale.
                flingVelocityF = offsetX
                cellSize2 = offsetY
                isLongPress = true
                isFlinging = false
                handlerPending = false
                dragMode = false
                brushSizeF = minFlingF / baseScale2
                anchorSizeF = touchDownY / baseScale2
                // Maps y to a row index, with -1 above the grid. The explicit check matters
                // because toInt truncates toward zero, so -0.5 would become 0. Example: y 300,
                // scale 2, offsetY2 20, cellSize 10 gives (150-20)/10 = 13.
                lastCellCol = if (anchorSizeF < offsetY2) -1 else ((anchorSizeF - offsetY2) / cellSize).toInt()
                hoverColF = if (brushSizeF < offsetX2) -1 else ((brushSizeF - offsetX2) / cellSize).toInt()
                lastFrameTime = System.currentTimeMillis()
                // On-screen cell size at touch-down; ACTION_UP compares it with the current size
                // to see whether the zoom changed.
                hintSizeF = baseScale2 * cellSize

                // Rows are checked against columns and column indices against rows, as stored.
                if (lastCellCol < 0 || hoverColF < 0 || lastCellCol >= columns || hoverColF >= rows) {
                    // out of bounds
                } else if (inMysteryMode) {
                    if (singlePointMode) {
                        longPressPending = true
                        // Single-point mode waits 200 ms before acting, so the move and up
                        // branches can cancel a hold that turns into a drag or a tap.
                        handler.sendEmptyMessageDelayed(0, 200)
                    } else {
                        // The elvis-run builds the cached state only when none exists yet for this
                        // gesture.
                        cachedState ?: run { cachedState = buildCachedState() }
                        checkNearbyCells(lastCellCol, hoverColF)
                    }
                } else if (initialized && !deselected && !onlyMove) {
                    if (singlePointMode) {
                        viewTouchX = minFlingF
                        viewTouchY = touchDownY
                        longPressPending = true
                        handler.sendEmptyMessageDelayed(0, 200)
                    } else {
                        cachedState ?: run { cachedState = buildCachedState() }
                        val bm = brushMode
                        // Stroke mode fills the touched cell at once; a null result means no
                        // change and records nothing.
                        val br = fillCell(lastCellCol, hoverColF, bm)
                        br?.let {
                            currentStroke.add(StitchRedoUndoOpt(lastCellCol, hoverColF, bm, it))
                            saved = false
                        }
                    }
                }
            }

            1 -> {
                fillListener?.onTouched()
                // A one-finger drag that never became a pinch may end in a fling.
                if (dragMode && !isFlinging && velocityTracker != null) {
                    if (initialized && singlePointMode) {
                        fillListener?.onSinglePointMoveUp()
                    }
                    // Mutates the event's action to MOVE before it is added as the last velocity
                    // sample.
                    event.action = MotionEvent.ACTION_MOVE
                    velocityTracker?.addMovement(event)
                    val vt = velocityTracker ?: return true
                    val pid = event.getPointerId(0)
                    // Velocity is computed in pixels per second and capped at the maximum fling
                    // velocity.
                    vt.computeCurrentVelocity(
                        1000,
                        mMaximumFlingVelocity.toFloat()
                    )
                    val vy = vt.getYVelocity(pid)
                    val vx = vt.getXVelocity(pid)
                    // Dividing by 1000 and by the scale turns pixels per second into content units
                    // per millisecond. An axis whose offset already lies outside its allowed range
                    // is passed as locked.
                    if (initialized && (abs(vx) > mMinimumFlingVelocity || abs(vy) > mMinimumFlingVelocity)) {
                        FlingAnimator(
                            vx / 1000f / baseScale2,
                            vy / 1000f / baseScale2,
                            offsetX < minOffsetX || offsetX > dragX,
                            offsetY > dragY || offsetY < minOffsetY
                        ).start()
                        velocityTracker?.clear()
                        velocityTracker?.recycle()
                        velocityTracker = null
                        saveUndoState()
                        fillListener?.onUpdateError(errorCount)
                        // Starting a fling returns before commitCachedState and the redraw below,
                        // which therefore run only when no fling starts.
                        return true
                    }
                } else if (!handlerPending && ((initialized && !deselected) || inMysteryMode)) {
                    val row = lastCellCol
                    val col = hoverColF
                    val filled = filledGrid ?: return true
                    val mask = defaultMask ?: return true
                    val done = doneGrid ?: return true
                    if (col < 0 || row < 0 || row >= columns || col >= rows) {
                        if (longPressPending) handler.removeMessages(0)
                    } else if (inMysteryMode) {
                        // A pending message means the finger lifted within 200 ms, which counts as
                        // a tap and checks the nearby cells instead.
                        if (longPressPending) {
                            handler.removeMessages(0)
                            cachedState ?: run { cachedState = buildCachedState() }
                            checkNearbyCells(lastCellCol, hoverColF)
                        }
                    } else {
                        if (longPressPending) {
                            handler.removeMessages(0)
                            cachedState ?: run { cachedState = buildCachedState() }
                            val bm = brushMode
                            val br = fillCell(row, col, bm, true)
                            br?.let {
                                // filled is read after fillCell has run; a nonzero brush on a cell
                                // that is still unfilled records position 0.
                                val pos = if (!filled[row][col] && bm != 0) 0 else bm
                                currentStroke.add(StitchRedoUndoOpt(row, col, pos, it))
                                saved = false
                            }
                        } else if (mask[row][col] && filled[row][col] && done[row][col] && currentStroke.isEmpty()) {
                            val bm = brushMode
                            if (bm != 0) {
                                val br = fillCell(row, col, bm, true)
                                br?.let {
                                    currentStroke.add(StitchRedoUndoOpt(row, col, 0, it))
                                    saved = false
                                }
                            }
                        }
                    }
                }
                // Saved before commitCachedState and the other calls below run.
                val wasMystery = inMysteryMode
                commitCachedState(cachedState)
                saveUndoState()
                fillListener?.onUpdateError(errorCount)
                longPressPending = false
                velocityTracker?.clear()
                velocityTracker?.recycle()
                velocityTracker = null
                val cellPx = baseScale2 * cellSize
                val dx = event.x - minFlingF
                val dy = event.y - touchDownY
                // A short tap (squared move below moveCount, under 250 ms) with initialized false
                // may animate the view to the tap point.
                if (dx * dx + dy * dy < moveCount && System.currentTimeMillis() - lastFrameTime < 250L && !initialized) {
                    // The cell size must stay within half to double its touch-down size, with no
                    // pinch. Example: 20 px at down and 30 px now gives 20 < 60 and 40 > 30, so
                    // the animation runs.
                    if (hintSizeF < cellPx * 2 && hintSizeF * 2 > cellPx && isLongPress && !isFlinging) {
                        if (!wasMystery) animateToOffset(event.x, event.y)
                        return true
                    }
                }
                if (isThumbVisible) {
                    animateAlpha(false)
                    return true
                }
                if (hasPendingScroll()) return true
                if (!isLongPress) {
                    // After a pinch, the view redraws at the new scale unless the scale is exactly
                    // zoomMid.
                    if (baseScale2 != zoomMid) {
                        isEnabled = true
                        redrawScaled()
                    }
                    rebuildFrontBuffer()
                    invalidate()
                    dispatchSmartDiff()
                    return true
                }
                if (dragMode) {
                    isEnabled = true
                    redrawScaled()
                }
                rebuildFrontBuffer()
                invalidate()
                dispatchSmartDiff()
                return true
            }

            2 -> {
                velocityTracker?.addMovement(event)
                if (event.pointerCount > 1 && !isSelectionLocked) {
                    longPressPending = false
                    handler.removeMessages(0)
                    isThumbVisible = false
                    // When a pinch starts, a short stroke (under four cells, no drag yet) is
                    // undone by refilling each cell with its stored oldPos, so the first finger's
                    // touch leaves no marks.
                    if (!dragMode && autoFillEnabled && currentStroke.size < 4) {
                        for (s in currentStroke) {
                            cachedState ?: run { cachedState = buildCachedState() }
                            fillCell(s.row, s.column, s.oldPos)
                        }
                        currentStroke.clear()
                    }
                    val pdx = event.getX(0) - event.getX(1)
                    val pdy = event.getY(0) - event.getY(1)
                    val pDist = sqrt((pdx * pdx + pdy * pdy).toDouble())
                    val cx = (event.getX(0) + event.getX(1)) / 2.0f
                    val cy = (event.getY(0) + event.getY(1)) / 2.0f
                    // The first two-finger event only records the baseline distance, midpoint,
                    // scale and offsets; zooming starts with the next event.
                    if (isLongPress) {
                        pinchStartDistance = pDist
                        minFlingF = cx
                        touchDownY = cy
                        pinchBaseCell = cellSize
                        maxFlingF = baseScale2
                        flingVelocityF = offsetX
                        cellSize2 = offsetY
                        isLongPress = false
                        isFlinging = true
                        cacheValid = false
                        handler.removeMessages(0)
                        longPressPending = false
                        redrawScaled()
                        invalidate()
                        return true
                    }
                    // Zoom gain: newScale = prevScale * (1 + threshold * (ratio - 1)). Example:
                    // threshold 1.5 and fingers 20% further apart gives 1 + 0.3, so scale 2
                    // becomes 2.6; with threshold 1.0 the zoom follows the ratio exactly.
                    val threshold = if (initialized) 1.0f else 1.5f
                    val prevScale = maxFlingF
                    val newScale = (prevScale * ((pDist / pinchStartDistance) * threshold - threshold + 1)).toFloat()
                    baseScale2 = newScale
                    val cellPx = newScale * cellSize
                    var scaleChanged = false

                    // Clamps the on-screen cell size to the range from baseScale3 to fitMaxScale,
                    // and marks the scale as changed so the baseline is reset.
                    if (cellPx < baseScale3) {
                        baseScale2 = baseScale3 / cellSize
                        scaleChanged = true
                    } else {
                        val maxF = fitMaxScale
                        if (cellPx > maxF) {
                            baseScale2 = maxF / cellSize
                            scaleChanged = true
                        }
                    }

                    val cs = baseScale2
                    // Keeps the content point under the starting midpoint under the current
                    // midpoint, rescaled if cellSize changed. Example: prevScale 2, start x 200,
                    // start offset 30 gives content 70; at new scale 2.5 and midpoint 210, offsetX
                    // = 84 - 70 = 14.
                    offsetX = cx / cs - (minFlingF / prevScale - flingVelocityF) * cellSize / pinchBaseCell
                    offsetY = cy / cs - (touchDownY / prevScale - cellSize2) * cellSize / pinchBaseCell
                    computeBounds()
                    clampX(false, true)
                    clampY(false, true)

                    var dimLevel = zoomMid
                    // Outside the zoomMin to zoomMax range, or when the cell-size-above-edgeMargin
                    // test disagrees with initialized, the redraw level is pulled three quarters
                    // toward the far end: below zoomMid it gives (2+12)/4 = 3.5, otherwise (2+3)/4
                    // = 1.25.
                    val atBoundary = baseScale2 < zoomMin || baseScale2 > zoomMax
                    val crossedThreshold = initialized != (cellSize * baseScale2 > edgeMargin)
                    if (atBoundary || crossedThreshold) {
                        isEnabled = true
                        dimLevel = if (baseScale2 < dimLevel) (dimLevel + zoomMax * 3) / 4 else (dimLevel + zoomMin * 3) / 4
                        scaleChanged = true
                    }

                    updateStrokeWidth()
                    redrawScaled(level = dimLevel)
                    cacheValid = false
                    invalidate()
                    // Resetting the baseline after a clamp or level change makes the next ratio
                    // start from the current distance, so reversing the pinch takes effect at once
                    // without a jump.
                    if (scaleChanged) {
                        pinchStartDistance = pDist
                        minFlingF = cx
                        touchDownY = cy
                        pinchBaseCell = cellSize
                        maxFlingF = baseScale2
                        flingVelocityF = offsetX
                        cellSize2 = offsetY
                    }
                } else if (isFlinging) {
                    // One finger left after a pinch pans from the baseline; the first such move
                    // only resets the tracker and baseline, so the lifted finger's position does
                    // not cause a jump.
                    if (isLongPress) {
                        offsetX = flingVelocityF + (event.x - minFlingF) / baseScale2
                        offsetY = cellSize2 + (event.y - touchDownY) / baseScale2
                        clampBoth()
                        redrawScaled()
                        cacheValid = false
                        invalidate()
                    } else {
                        velocityTracker?.recycle()
                        velocityTracker = VelocityTracker.obtain()
                        velocityTracker?.addMovement(event)
                        minFlingF = event.x
                        touchDownY = event.y
                        flingVelocityF = offsetX
                        cellSize2 = offsetY
                        isLongPress = true
                        computeBounds()
                        computeZoomLimits()
                    }
                } else {
                    if (!dragMode && ((initialized && !deselected) || inMysteryMode)) {
                        if (!onlyMove) {
                            // Given the outer test, the !initialized and deselected cases here
                            // occur only in mystery mode; this path decides between a drag and a
                            // hold, without filling.
                            if ((!handlerPending && singlePointMode) || !initialized || deselected) {
                                if (!handlerPending) {
                                    val dx = event.x - minFlingF
                                    val dy = event.y - touchDownY
                                    // Moving past the squared slop cancels the hold and starts a
                                    // drag; staying inside it for over 250 ms counts as a hold
                                    // once, which shows the lens if enabled and vibrates, outside
                                    // mystery mode.
                                    if (moveCount <= dx * dx + dy * dy) {
                                        longPressPending = false
                                        handler.removeMessages(0)
                                        dragMode = true
                                        onTouchDrag(event)
                                    } else {
                                        if (System.currentTimeMillis() - lastFrameTime > 250L) {
                                            handlerPending = true
                                            if (!inMysteryMode) {
                                                if (AppSettings.lensSwitch.value()) {
                                                    isThumbVisible = true
                                                    animateAlpha(true)
                                                }
                                                vibrateTap()
                                            }
                                        }
                                    }
                                }
                                return true
                            }
                            // stitching mode
                            if (pendingCellCheck && currentStroke.isNotEmpty()) {
                                try {
                                    val pending = currentStroke[0]
                                    val filled = filledGrid
                                    val mask = defaultMask
                                    if (mask != null && mask[pending.row][pending.column] && filled != null && !filled[pending.row][pending.column] && pending.pos == 0 && brushMode != 0) {
                                        fillCell(pending.row, pending.column, pending.oldPos)
                                        currentStroke.removeAt(0)
                                    }
                                } catch (_: Exception) {}
                                pendingCellCheck = false
                            }
                            viewTouchX = event.x
                            viewTouchY = event.y
                            // Stroke points are passed in content units, i.e. screen pixels
                            // divided by the scale.
                            trackStitchStroke(event.x / baseScale2, event.y / baseScale2)
                            return true
                        }
                    }
                    // All other one-finger moves pan; a non-single-pointer state here only resets
                    // the baseline.
                    dragMode = true
                    if (isLongPress) {
                        onTouchDrag(event)
                    } else {
                        minFlingF = event.x
                        touchDownY = event.y
                        flingVelocityF = offsetX
                        cellSize2 = offsetY
                        computeBounds()
                        computeZoomLimits()
                    }
                }
            }
        }
        return true
    }

    fun updateSmartVisible() {
        // Returns early, with historyB and changedTiles unchanged, if any of the four arrays is
        // null.
        val tiles = blocks ?: return
        val filled = filledGrid ?: return
        val mask = defaultMask ?: return
        val done = doneGrid ?: return
        historyB.clear()
        val s = AppSettings
        if (initialized && s.smartMode.value() && !s.lockSmartMode.value()) {
            // An edge row or column is dropped when more than half a cell of it is cut off.
            // Example: cellDisplaySize 40 and cellGap -25 give 25 % 40 = 25 > 20, so the scan
            // starts at gridStartRow + 1.
            val offset = cellDisplaySize / 2
            val startI = if (-cellGap % cellDisplaySize > offset) gridStartRow + 1 else gridStartRow
            val endI = if ((viewHeight - cellGap) % cellDisplaySize > offset) endRow else endRow - 1
            val startJ = if (-cellHeight % cellDisplaySize > offset) gridStartCol + 1 else gridStartCol
            val endJ = if ((viewWidth - cellHeight) % cellDisplaySize > offset) borderStartX else borderStartX - 1
            // Tile 0 is never reset here. A tile stays visible if any cell in the range is in its
            // map and the mask, and is either unfilled or done; the scan stops at the first such
            // cell.
            for (i in 1 until tiles.size) {
                val tile = tiles[i]
                tile.isSmartVisible = false
                val grid = tile.map
                outer@ for (row in startI..endI) {
                    for (col in startJ..endJ) {
                        if (grid[row][col] && mask[row][col] && (!filled[row][col] || done[row][col])) {
                            tile.isSmartVisible = true
                            break@outer
                        }
                    }
                }
            }
            // This loop also checks index 0, so tile 0 is listed only if its flag is already true.
            for (i in tiles.indices) {
                if (tiles[i].isSmartVisible) historyB.add(i)
            }
        } else {
            // Outside active smart mode, every tile from index 1 is visible and listed.
            for (i in 1 until tiles.size) {
                tiles[i].isSmartVisible = true
                historyB.add(i)
            }
        }
        changedTiles.clear()
        changedTiles.addAll(historyB)
    }

    fun setCurViewAnimator(value: ValueAnimator?) {
        curViewAnimator = value
    }
    companion object {
        private val LABEL_CHARS = charArrayOf(
            ' ',
            'A',
            'B',
            'C',
            'D',
            'E',
            'F',
            'G',
            'H',
            'I',
            'J',
            'K',
            'L',
            'M',
            'N',
            'O',
            'P',
            'Q',
            'R',
            'S',
            'T',
            'U',
            'V',
            'W',
            'X',
            'Y',
            'Z',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6'
        )
        /**
         * Scale thresholds shared by all instances: the pinch branch pulls its redraw level toward
         * them, and ACTION_UP compares the final scale with zoomMid.
         */
        private var zoomMin = 1.0f
        private var zoomMid= 2.0f
        private var zoomMax = 4.0f
    }
}
