package com.evnelia.app.cross.stitch.view

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuffXfermode
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.ixtafen.img_loader.f
import com.ixtafen.sp_state_notifier.flag.b
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Stack
import kotlin.math.pow
import kotlin.math.roundToInt

class StitchView : View, View.OnLayoutChangeListener, Handler.Callback {

    companion object {
        private var minZoomDefault = 1.0f
        private var midZoomDefault = 2.0f
        private var maxZoomDefault = 4.0f
        private val backgroundColorDefault: Int = Color.parseColor("#FFE9E8E4")
        private val frameColorDefault: Int = Color.parseColor("#FF9a9078")
        /**
         * Index 0 is a blank. letters and numbers both hold 33 entries, so switching labels keeps
         * each index's meaning.
         */
        val letters: Array<String> =
            arrayOf(
                " ", "A", "B", "C", "D", "E", "F",
                "G", "H", "I", "J", "K", "L", "M",
                "N", "O", "P", "Q", "R", "S", "T",
                "U", "V", "W", "X", "Y", "Z", "1",
                "2", "3", "4", "5", "6"
            )
        val numbers: Array<String> =
            arrayOf(
                " ", "1", "2", "3", "4", "5", "6", "7",
                "8", "9", "10", "11", "12", "13", "14", "15",
                "16", "17", "18", "19", "20", "21", "22", "23",
                "24", "25", "26", "27", "28", "29", "30", "31",
                "32"
            )

        // Symbols currently drawn on the stitches, either letters or numbers
        var labels: Array<String> = letters
    }

    private var gridBitmap: Bitmap? = null
    private var offsetX = 0f
    private var gridCanvas: Canvas? = null
    private var offsetY = 0f
    private var maxOffsetX = 0f
    private var maxOffsetY = 0f
    private var minOffsetX = 0f
    private var minOffsetY = 0f
    private var minFlingVelocity = 0
    private var maxFlingVelocity = 0
    private var colorBlocks: Array<StitchPiece>? = null
    private var zoomAnimator: ValueAnimator? = null
    private var overScrollMaxY = 0f
    private var overScrollMinY = 0f
    private var backBitmapNew: Bitmap? = null
    private var overScrollMaxX = 0f
    private var mainCanvas: Canvas? = null
    private var overScrollMinX = 0f
    private var dampedMaxY = 0f
    private var dampedMaxYAlt = 0f
    private var actionMode = 0
    private var dampedMinY = 0f
    private var borderBitmap2: Bitmap? = null
    private var dampedMinYAlt = 0f
    private var dampedMaxX = 0f
    private var dampedMaxXAlt = 0f
    private var dampedMinX = 0f
    private var overlayBitmap: Bitmap? = null
    private var dampedMinXAlt = 0f
    private var backCanvasNew: Canvas? = null
    private var mysteryMode = false
    private var topInset = 0
    private var bottomInset = 0
    private var clearMode = false
    private var aspect = 0.0
    private var downX = 0f
    private var downY = 0f
    private var scaledCellBitmap: Bitmap? = null
    private var selectedColor = 0
    private var clearCache = false
    private var cellBitmap: Bitmap? = null
    private var listener: GameListener? = null
    private var downOffsetX = 0f
    private var committedIndices: ArrayList<Int>? = null
    private var downOffsetY = 0f
    private var dataReady = false
    private var dragging = false
    private var bufferWidth = 0
    private var bufferHeight = 0
    private var viewWidth = 0
    private var viewHeight = 0
    private var canvasWidth = 0
    private var canvasHeight = 0
    private var autoSelectOnScroll = false
    private var previewBitmap: Bitmap? = null
    private var hintEnabled = false
    private var dragOffsetX = 0f
    private var animCanvas: Canvas? = null
    private var dragOffsetY = 0f
    private var minZoom = 0.7f
    private var maxZoom = 2.0f
    private val cellScale: Float
    private var rowCount = 0
    private var columnCount = 0
    private var pendingRedraw = false
    private var isDrawing = false
    private val stateNotifier: b
    private var borderBitmap: Bitmap
    private var loupePaint: Paint
    private var minCellSize = 0
    private var fillPaint: Paint
    private var textPaint: Paint? = null
    private val blankBitmap: Bitmap
    private val blankTile: Bitmap
    private var patternBitmap: Bitmap
    private var backStitchScaled: Bitmap
    private var cachedBitmap: Bitmap? = null
    private var currentBackground: Bitmap? = null
    private var fadeBitmap: Bitmap? = null
    private var currentFill: Bitmap
    private var cacheBitmap: Bitmap? = null
    private var colorCount = 0
    private var brushSize = 0
    private var letterCount = 0
    private var numberCount = 0
    private var fitCellSize = 0f
    private var patternCellSize = 0f
    private var minScaledCellSize = 0f
    private var maxScaledCellSize = 0f
    private var largeCellSize = 0
    private var detailZoomFactor = 0f
    private var minDetailCellSize = 0
    private var fullDetailCellSize = 0
    private val gridPaint: Paint
    private val strokePaint: Paint
    private var gridStrokeWidth = 0f
    private val cursorPaint: Paint
    private var gridAlpha = 0
    private var alphaB = 0
    private val xferMode: PorterDuffXfermode
    private var cellSize = 0
    private var zoomScale = 0f
    private val vibrator: Vibrator
    private val zoomInExponent: Float
    private val zoomOutExponent: Float
    private var edgeMargin = 0f
    private var undoQueue: ArrayDeque<ArrayList<StitchRedoUndoOpt>>
    private var redoStack: Stack<ArrayList<StitchRedoUndoOpt>>
    private var pendingStitches: ArrayList<StitchRedoUndoOpt>

    // Offsets past a bound are damped; strong uses the first exponent with a 1.25 factor
    private fun updateDragOffsetY(strong: Boolean) {
        val offset = offsetY
        val maxY = maxOffsetY
        val minY = minOffsetY
        if (offset > maxY) {
            // The overshoot is shrunk by a root. With an exponent of 2, an overshoot of 100 would
            // show as 10 past the bound, or 12.5 with the strong factor.
            dragOffsetY = (if (strong) (offset - maxY).pow(1 / zoomInExponent) * 1.25f else (offset - maxY).pow(1 / zoomOutExponent)) + maxY
        } else if (offset < minY) {
            dragOffsetY = minY - (if (strong) (minY - offset).pow(1 / zoomInExponent) * 1.25f else (minY - offset).pow(1 / zoomOutExponent))
        } else {
            dragOffsetY = offset
        }
    }

    private fun updateOffsetBounds() {
        val margin = edgeMargin
        val scale = zoomScale
        val maxX = margin / scale
        maxOffsetX = maxX
        // Offsets are in content units, not screen pixels, so the view size and margin are divided
        // by the scale.
        val minX = (viewWidth - margin) / scale - columnCount * cellSize
        minOffsetX = minX
        val maxY = margin / scale
        maxOffsetY = maxY
        val minY = (viewHeight - margin) / scale - rowCount * cellSize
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

    private fun resizeMoveBitmaps(moveSize: Int) {
        // Returns without changing anything until color blocks exist. Piece caches are reset so
        // they are rebuilt at the new brush size.
        val pieces = colorBlocks ?: return
        for (piece in pieces) {
            piece.resetCache()
        }
        scaledCellBitmap = null
        brushSize = moveSize
        backStitchScaled = Bitmap.createScaledBitmap(patternBitmap, moveSize, moveSize, true)
        currentFill = Bitmap.createScaledBitmap(blankBitmap, moveSize, moveSize, true)
    }

    private fun dragTo(event: MotionEvent) {
        dragging = true
        // Screen movement since the down event is divided by the scale to get content units, then
        // added to the offset at touch-down.
        dragOffsetX = (event.x - downX) / zoomScale + downOffsetX
        dragOffsetY = (event.y - downY) / zoomScale + downOffsetY
        // Clamping may damp the offset past the bounds instead of stopping it.
        clampOffsetX(false, true)
        clampOffsetY(false, true)
        updateVisibleArea()
        invalidate()
    }

    // Keeps at most 10 undo steps; the stitches of a dropped step are recorded as committed
    private fun commitPendingStitches() {
        if (pendingStitches.isNotEmpty()) {
            val newList: ArrayList<StitchRedoUndoOpt>
            // pop() removes the oldest step from the head. Its list is cleared and reused as the
            // next pending buffer, so the queue never holds more than 10 steps.
            if (undoQueue.size >= 10) {
                newList = undoQueue.pop()
                for (i in 0 until newList.size) {
                    val opt = newList[i]
                    // Flattened cell index, row-major: row 2, column 5 in a 30-column grid gives
                    // 65.
                    committedIndices?.add(opt.row * columnCount + opt.column)
                }
                newList.clear()
            } else {
                newList = ArrayList()
            }
            undoQueue.add(pendingStitches)
            pendingStitches = newList
            // Any new edit makes the redo history invalid, so it is discarded.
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

    private fun initPaints() {
        // Bitmap filtering is off so scaled cells stay pixel-sharp.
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
        loupePaint.color = -16777216
    }

    // Limits for scrolling past the bounds by half a buffer, plus their damped positions
    private fun updateOverScrollLimits() {
        // These use the same damping formulas as updateDragOffsetY, so the damped values are the
        // furthest positions a drag can show. bufferWidth / 2 is integer division.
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

    private fun initBuffers(width: Int, height: Int) {
        // Must run before the bitmaps are created, because canvasWidth and canvasHeight are set
        // here.
        setViewWidth(width)
        setViewHeight(height)
        val scale = minZoomDefault
        // With minZoomDefault at 1.0 the buffers match the view size. A smaller default would
        // enlarge them.
        bufferWidth = (width / scale).toInt()
        bufferHeight = (height / scale).toInt()
        backBitmapNew = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888).also {
            mainCanvas = Canvas(it)
            f(it, backBitmapNew)
        }
        overlayBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888).also {
            backCanvasNew = Canvas(it)
            f(it, overlayBitmap)
        }
        // Sized from canvasWidth and canvasHeight, which include the extra border height, unlike
        // the back and overlay buffers.
        previewBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888).also {
            animCanvas = Canvas(it)
            f(it, previewBitmap)
        }
        gridBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888).also {
            gridCanvas = Canvas(it)
            f(it, gridBitmap)
        }
        // Compares viewWidth / columnCount with viewHeight / rowCount by cross-multiplying, so no
        // division is needed. For example, 1080x1920 with 40 columns and 60 rows gives 64800 <
        // 76800, so the width limits the fit: 1080 / 40 = 27.
        val fitSize = if (viewWidth * rowCount < viewHeight * columnCount) {
            viewWidth.toFloat() / columnCount
        } else {
            (viewHeight - topInset - bottomInset).toFloat() / rowCount
        }
        // Truncated to whole pixels so cells land on pixel boundaries.
        fitCellSize = fitSize.toInt().toFloat()
        patternCellSize = patternBitmap.width * cellScale
        minScaledCellSize = fitCellSize * minZoom
        maxScaledCellSize = patternCellSize * maxZoom
        largeCellSize = (34 * resources.displayMetrics.density).roundToInt()
        fullDetailCellSize = (24 * resources.displayMetrics.density).roundToInt()
        minDetailCellSize = (15 * resources.displayMetrics.density).roundToInt()
        val padding = resources.displayMetrics.density * 2.0f
        // Keeps the thresholds ordered, each at least 2dp above the last: fit < minDetailCellSize
        // < fullDetailCellSize. This keeps the fade ranges in updateGridStyle non-empty.
        if (minDetailCellSize < fitCellSize + padding) {
            minDetailCellSize = (fitCellSize + padding).roundToInt()
        }
        if (fullDetailCellSize < minDetailCellSize + padding) {
            fullDetailCellSize = (minDetailCellSize + padding).roundToInt()
        }
        // An exponent of 0.34 is roughly a cube root of the ratio between the pattern cell size
        // and the smallest detail size.
        detailZoomFactor = (patternCellSize / minDetailCellSize).pow(0.34f)
    }

    // Fades grid and symbols by the displayed cell size; notifies when the detail state flips
    private fun updateGridStyle(): Boolean {
        val cellPx = cellSize * zoomScale
        val wasDetail = autoSelectOnScroll
        val fullSize = fullDetailCellSize
        // Three bands: at or above fullSize the full grid is shown, between minSize and fullSize
        // it fades, and below minSize it is in the non-detail state.
        if (cellPx >= fullSize) {
            strokePaint.strokeWidth = gridStrokeWidth
            autoSelectOnScroll = true
            hintEnabled = false
        } else {
            hintEnabled = true
            val minSize = minDetailCellSize
            if (cellPx >= minSize) {
                autoSelectOnScroll = true
                // progress runs from 0 to 1 across the fade band. With minSize 40, fullSize 60 and
                // cellPx 50, progress is 0.5, gridAlpha is 102 and the stroke is half of
                // gridStrokeWidth, rounded. The stroke never drops below 1px.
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
                alphaB = ((minSize - cellPx) / (minSize - minCellSize) * 255).toInt()
            }
        }
        val isDetail = autoSelectOnScroll
        if (isDetail != wasDetail) {
            // Receives true when the view leaves the detail state and false when it enters it.
            listener?.onZoomStateChange(!isDetail)
        }
        // Always returns false.
        return false
    }

    private fun performVibration() {
        // The setting is read on every call, so changes apply immediately.
        if (!(AppSettings.vibrationState.b() as Boolean)) return
        val sdk = Build.VERSION.SDK_INT
        // From API 26 a one-shot effect is used. An amplitude of -1 means the device default.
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
        val cellPx = zoomScale * cellSize
        val screenCenterX = viewWidth / 2.0f
        // The vertical center of the area left between the top and bottom insets.
        val screenCenterY = (viewHeight + topInset - bottomInset) / 2.0f
        // The row under the screen center, measured in cells and clamped to 0..rowCount.
        val centerRow = Math.max(0.0f, Math.min(rowCount.toFloat(), screenCenterY / cellPx - offsetY / cellSize))
        animateFrame(
            screenCenterX / scale + -Math.max(0.0f, Math.min(columnCount.toFloat(), screenCenterX / cellPx - offsetX / cellSize)),
            -centerRow + screenCenterY / scale,
            scale,
            pivotX = screenCenterX,
            pivotY = screenCenterY,
            duration = 400L
        )
    }

    private fun refreshErrorCount() {
        requestLayout()
        listener?.onUpdateError(getErrorCount())
    }

    private fun selectInitialColor() {
        if (AppSettings.autoSelectColor) {
            selectColor(0)
        } else {
            selectColor(-1)
        }
    }

    private fun refreshProgress() {
        requestLayout()
        listener?.onUpdateError(getErrorCount())
        val remaining = getRemainCount()
        // The remaining count is reported only while between 1 and 99. Progress is reported on
        // every call.
        if (remaining in 1..99) {
            listener?.onUpdateRemain(getRemainCount())
        }
        listener?.onProgressChange(getRemainCount())
    }

    private fun setViewHeight(height: Int) {
        viewHeight = height
        // The canvas height reserves one third of the border bitmap's height below the view. The
        // width gets no such extra.
        canvasHeight = height + borderBitmap.height / 3
    }

    private fun setViewWidth(width: Int) {
        viewWidth = width
        canvasWidth = width
    }
}
