/*
 * Draws a pattern of cells (mRows by mColumns) with a grid, marks and an optional magnifier lens,
 * and keeps that drawing in place when the view is resized or moved. onDraw paints one base image:
 * the snapshot bitmap at screen pixels, the preview bitmap scaled by _baseScale2, or the thumbnail
 * scaled per cell. It then works out the visible cell range and a fade alpha, reports both to
 * thumListener, and layers the grid, thumb grid and mark bitmaps on top. onLayoutChange keeps the
 * shared pan and scale state consistent across size changes: offsetX2 and offsetY2 are in base
 * units and become screen pixels when multiplied by _baseScale2, while the snapshot offsets are
 * already in screen pixels.
 */
package com.evnelia.app.cross.stitch.view

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Handler
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.evnelia.app.cross.stitch.ad.BitmapListener
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class StitchView3(context: Context) : View(context),View.OnLayoutChangeListener,
    Handler.Callback {


    companion object {
        /**
         * Lives in the companion object, so every instance shares it. It divides snapshotCellSize
         * when CELL_SIZE is rebuilt after the first layout: a 30 px snapshot cell with zoomMid 2
         * gives CELL_SIZE 15 and _baseScale2 2.
         */
        private var zoomMid = 2f
    }

    private var mColumns = 0
    private var mRows = 0
    /**
     * Pan offset in base units; onDraw multiplies it by _baseScale2 to get the screen translation.
     */
    private var offsetX2 = 0f
    private var offsetY2 = 0f


    private var cellSize2= 0f
    private  var CACHE_TABLE_COLORS: Array<Array<BooleanArray>>?=null
    private  var CACHE_TABLE_BEADS: Array<BooleanArray>?=null

    private var CACHE =false
    private var CACHE_MARK=false
    /**
     * Cell size in base units; the on-screen cell size is CELL_SIZE * _baseScale2.
     */
    private var CELL_SIZE: Int = 0
    private var CELL_GAP = 0
    private var _baseScale2=0f
    /**
     * Divides the cell scale when thumbBitmap and thumbGridBitmap are drawn, so ALPHA of their
     * pixels span one cell.
     */
    private var ALPHA=0

    private var mMinViewEdge = 0
    private var clusterScale = 0f

    private var isReady = false
    /**
     * When set, displayBitmap is drawn unscaled, and the snapshot fields supply the cell range and
     * the grid placement.
     */
    private var useSnapshot = false
    private var previewMode = false
    private var showGrid = false
    private var hideMarks = false
    private var needRedraw = false

    // Magnifier visibility conditions
    private var forceMagnifier = false
    private var isTouching = false
    private var magnifierEnabled = false
    private var isPainting = false

    private var viewWidth = 0
    private var viewHeight = 0

    // Cell size and offset of the snapshot bitmap
    private var snapshotCellSize = 0
    private var snapshotOffsetX = 0
    private var snapshotOffsetY = 0

    // Visible cell range of the snapshot bitmap
    private var snapshotTop = 0
    private var snapshotLeft = 0
    private var snapshotBottom = 0
    private var snapshotRight = 0

    /**
     * The midpoint of these two sizes is where the fade-in of the reported alpha starts.
     */
    private var minCellSize = 0f
    private var maxCellSize = 0

    private var gridAlpha = 0
    private var thumbGridAlpha = 0

    private var displayBitmap: Bitmap? = null
    private var displayCanvas: Canvas? = null
    private var previewBitmap: Bitmap? = null
    private var thumbBitmap: Bitmap? = null
    private var thumbGridBitmap: Bitmap? = null
    private var bufferBitmap: Bitmap? = null
    private var markBitmap: Bitmap? = null
    private var gridBitmap: Bitmap? = null
    private var CACHE_BITMAP: Bitmap? = null

    /**
     * Read only in the magnifier branch of onDraw, so they must be initialised before that branch
     * can run.
     */
    private lateinit var magnifierBitmap: Bitmap
    private lateinit var magnifierCanvas: Canvas
    private lateinit var magnifierPaint: Paint
    private lateinit var magnifierFrame: Bitmap
    private lateinit var magnifierMatrix: Matrix
    /**
     * A value of 1 draws the frame and lens directly; any other value scales them around the lens
     * centre.
     */
    private var magnifierScale = 0f
    private var magnifierOffset = 0f
    private var touchX = 0f
    private var touchY = 0f

    private val drawMatrix = Matrix()
    private val backgroundPaint: Paint =Paint()
    private val gridPaint = Paint()
    private val paintFlagsDrawFilter: PaintFlagsDrawFilter =PaintFlagsDrawFilter(0,0)

    /**
     * SRC_IN keeps the source pixels only where the destination is already opaque, which is how
     * the lens is cut to a circle.
     */
    private val ImageAlphaSrcIn: PorterDuffXfermode by lazy { PorterDuffXfermode(PorterDuff.Mode.SRC_IN)}

    private var thumListener: BitmapListener?=null

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until displayBitmap exists and isReady is set.
        val displayBitmap = this.displayBitmap ?: return
        if (!isReady) return
        var alpha = 255
        if (useSnapshot) {
            canvas.drawBitmap(displayBitmap, 0f, 0f, null)
        } else if (previewMode) {
            backgroundPaint.isFilterBitmap = true
            backgroundPaint.alpha = 255
            drawMatrix.setScale(_baseScale2, _baseScale2)
            canvas.drawBitmap(previewBitmap!!, drawMatrix, backgroundPaint)
        } else {
            // With _baseScale2 2, CELL_SIZE 15 and ALPHA 3 the scale is 10, so 3 thumbnail pixels
            // cover one 30 px cell.
            val scale = _baseScale2 * CELL_SIZE / ALPHA
            drawMatrix.setScale(scale, scale)
            drawMatrix.postTranslate(offsetX2 * _baseScale2, offsetY2 * _baseScale2)
            val bmp = thumbBitmap
            if (bmp != null) {
                canvas.drawBitmap(bmp, drawMatrix, null)
            }
        }
        val cellSize = _baseScale2 * CELL_SIZE
        val transX = (offsetX2 * _baseScale2).toInt()
        val transY = (offsetY2 * _baseScale2).toInt()
        val top: Int
        val bottom: Int
        val left: Int
        val right: Int
        if (!useSnapshot) {
            // Visible cell range clamped to the pattern
            top = min(max((-transY / cellSize).toInt(), 0), mRows - 1)
            bottom = min(max(((viewHeight - transY - 1) / cellSize).toInt(), 0), mRows - 1)
            left = min(max((-transX / cellSize).toInt(), 0), mColumns - 1)
            right = min(max(((viewWidth - transX - 1) / cellSize).toInt(), 0), mColumns - 1)
            if (previewMode) {
                drawBorders(canvas, top, left, bottom, right, transX, transY, cellSize)
            }
        } else {
            top = snapshotTop
            left = snapshotLeft
            // The snapshot range is widened by one row and one column before it is reported.
            bottom = snapshotBottom + 1
            right = snapshotRight + 1
        }
        if (!previewMode) {
            // Fade in between the midpoint of the two sizes and the full size
            val fadeStart = (minCellSize + maxCellSize) / 2f
            alpha = if (cellSize < fadeStart) {
                0
            } else {
                ((cellSize - fadeStart) / (maxCellSize - fadeStart) * 255).roundToInt()
            }
        }
        // 120 dp is turned into cells, and restRows and restColumns are the pattern rows and
        // columns left past the visible edge, less that margin.
        val margin = 120 * resources.displayMetrics.density / cellSize
        val restRows = mRows - margin - (viewHeight - transY - 1) / cellSize
        val restColumns = mColumns - margin - (viewWidth - transX - 1) / cellSize
        if (restRows <= 0f && restColumns <= 0f) {
            alpha /= 2
        } else {
            val half = margin / 2f
            // Near the far corner the alpha is scaled down: with margin 8 and the larger remainder
            // 3, it becomes (3 / 8 + 0.5) = 0.875 times the alpha.
            if (restRows <= half && restColumns <= half) {
                alpha = ((max(restRows, restColumns) / margin + 0.5f) * alpha).roundToInt()
            }
        }
        // Called on every draw, even when the range and alpha have not changed.
        thumListener?.onVisibleAreaChanged(top, bottom, left, right, alpha)
        canvas.drawFilter = paintFlagsDrawFilter
        if (showGrid) {
            val scale: Float
            val gridX: Float
            val gridY: Float
            if (useSnapshot) {
                // In snapshot mode the grid uses the snapshot's integer cell size and offset, so
                // it lines up with the frozen image.
                scale = snapshotCellSize.toFloat()
                gridX = snapshotOffsetX.toFloat()
                gridY = snapshotOffsetY.toFloat()
            } else {
                scale = CELL_SIZE * _baseScale2
                gridX = offsetX2 * _baseScale2
                gridY = _baseScale2 * offsetY2
            }
            // The scale equals the cell size, so each gridBitmap pixel maps onto one cell.
            drawMatrix.setScale(scale, scale)
            drawMatrix.postTranslate(gridX, gridY)
            gridPaint.alpha = gridAlpha
            val grid = gridBitmap
            if (grid != null) {
                canvas.drawBitmap(grid, drawMatrix, gridPaint)
            }
            if (!previewMode) {
                // Uses the same per-cell division as thumbBitmap, so the thumb grid lines up with
                // the thumbnail.
                drawMatrix.setScale(scale / ALPHA, scale / ALPHA)
                drawMatrix.postTranslate(gridX, gridY)
                gridPaint.alpha = thumbGridAlpha
                val thumbGrid = thumbGridBitmap
                if (thumbGrid != null) {
                    canvas.drawBitmap(thumbGrid, drawMatrix, gridPaint)
                }
                // The cell scale is restored because markBitmap below reuses drawMatrix; without
                // this the marks would be drawn at thumbnail scale.
                drawMatrix.setScale(scale, scale)
                drawMatrix.postTranslate(gridX, gridY)
            }
            if (!hideMarks) {
                // Marks are drawn at a fifth of the grid alpha, so 200 becomes 40.
                gridPaint.alpha = gridAlpha / 5
                val mark = markBitmap
                if (mark != null) {
                    canvas.drawBitmap(mark, drawMatrix, gridPaint)
                }
            }
        }
        // The lens samples displayBitmap, which holds the screen image only in snapshot mode;
        // forceMagnifier alone is enough to show it.
        if (useSnapshot && (forceMagnifier || isTouching && magnifierEnabled && isPainting)) {
            val radius = magnifierBitmap.width / 2f
            val centerX = touchX
            // The lens centre sits magnifierOffset below the finger. The bitmap is shifted back by
            // the same amount, so the lens centre shows the pixel at touchY.
            val centerY = touchY + magnifierOffset
            val shiftY = -magnifierOffset
            val scaled = magnifierScale != 1f
            val frameRadius = magnifierFrame.width / 2f
            if (scaled) {
                magnifierMatrix.setTranslate(centerX - frameRadius, centerY - frameRadius)
                // Scaling about the lens centre keeps the frame centred on it at any
                // magnifierScale.
                magnifierMatrix.postScale(magnifierScale, magnifierScale, centerX, centerY)
                canvas.drawBitmap(magnifierFrame, magnifierMatrix, null)
            } else {
                canvas.drawBitmap(magnifierFrame, centerX - frameRadius, centerY - frameRadius, null)
            }
            val lensLeft = centerX - radius
            val lensTop = centerY - radius
            // Clip the displayed image into a circle
            magnifierCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
            magnifierCanvas.drawCircle(radius, radius, radius, magnifierPaint)
            magnifierPaint.isAntiAlias = true
            magnifierPaint.xfermode = ImageAlphaSrcIn
            magnifierCanvas.drawBitmap(displayBitmap, -lensLeft, -lensTop - shiftY, magnifierPaint)
            // The xfermode is reset so the cross hair and the next frame's circle draw normally.
            magnifierPaint.xfermode = null
            if (scaled) {
                magnifierMatrix.setTranslate(lensLeft, lensTop)
                magnifierMatrix.postScale(magnifierScale, magnifierScale, centerX, centerY)
                canvas.drawBitmap(magnifierBitmap, magnifierMatrix, null)
            } else {
                canvas.drawBitmap(magnifierBitmap, lensLeft, lensTop, null)
            }
            val density = AppSettings.density
            magnifierPaint.strokeCap = Paint.Cap.ROUND
            val crossSize: Float
            if (scaled) {
                // The cross hair grows with the lens: density 2 and scale 1.5 give a 9 px stroke
                // and 60 px arms.
                magnifierPaint.strokeWidth = 3 * density * magnifierScale
                crossSize = 20 * density * magnifierScale
            } else {
                magnifierPaint.strokeWidth = 3 * density
                crossSize = 20 * density
            }
            // Cross hair at the touch point
            canvas.drawLines(
                floatArrayOf(
                    centerX - crossSize, centerY, centerX + crossSize, centerY,
                    centerX, centerY - crossSize, centerX, centerY + crossSize
                ),
                magnifierPaint
            )
            // The stroke width is restored before magnifierPaint is reused for the next lens
            // circle.
            magnifierPaint.strokeWidth = 0f
        }
    }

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
        if (!isReady) return
        val oldWidth = oldRight - oldLeft
        val oldHeight = oldBottom - oldTop
        val newWidth = right - left
        val newHeight = bottom - top
        // When both the old bounds and the stored size are non-zero this is a move or a resize;
        // otherwise the first real size arrives in the last branch.
        if (oldWidth != 0 && oldHeight != 0 && viewWidth != 0 && viewHeight != 0) {
            if (oldWidth == newWidth && oldHeight == newHeight) {
                // A change of the same size that leaves the top unchanged (a horizontal move) is
                // ignored.
                if (top == oldTop) return
                // Only moved: slide from the old position
                val animator = ObjectAnimator.ofFloat(v, "translationY", (oldTop - top).toFloat(), 0f)
                animator.interpolator = DecelerateInterpolator(2f)
                animator.start()
            } else {
                if (newWidth == 0 || newHeight == 0) return
                // The previous size's bitmaps are recycled before updateSize is called.
                if (previewBitmap?.isRecycled == false) {
                    previewBitmap?.recycle()
                }
                if (bufferBitmap?.isRecycled == false) {
                    bufferBitmap?.recycle()
                }
                if (CACHE_BITMAP?.isRecycled == false) {
                    CACHE_BITMAP?.recycle()
                }
                // The old display image is copied into displayCanvas after updateSize, shifted by
                // the move, so the content stays put on screen until the redraw.
                val oldBitmap = displayBitmap
                updateSize(newWidth, newHeight)
                needRedraw = true
                val dx = oldLeft - left
                val dy = oldTop - top
                if (oldBitmap != null) {
                    displayCanvas?.drawBitmap(oldBitmap, dx.toFloat(), dy.toFloat(), null)
                    if (!oldBitmap.isRecycled) {
                        oldBitmap.recycle()
                    }
                }
                // Snapshot offsets are in screen pixels. offsetX2 and offsetY2 are in base units,
                // so the shift is divided by _baseScale2. For dx 30 and scale 2 the result is 15,
                // with any fraction kept.
                snapshotOffsetX += dx
                snapshotOffsetY += dy
                offsetX2 += dx / _baseScale2
                offsetY2 += dy / _baseScale2
                // Zoom limits, settling and stroke width are updated first; if autoFit reports
                // false, the transform is reset and the front buffer rebuilt.
                computeZoomLimits()
                settleBoth()
                updateStrokeWidth()
                if (!autoFit()) {
                    resetTransform()
                    rebuildFrontBuffer()
                }
            }
        } else if (newWidth != 0 && newHeight != 0) {
            updateSize(newWidth, newHeight)
            val cellSize = snapshotCellSize
            // A snapshot cell size of 0 or 1 falls back to animateReset(false) instead of being
            // converted.
            if (cellSize != 0 && cellSize != 1) {
                // max keeps the size at least 1: a 7 px snapshot cell gives 3.5, which rounds to
                // 4, and _baseScale2 then becomes 1.75.
                val size = max((cellSize / zoomMid).roundToInt(), 1)
                CELL_SIZE = size
                _baseScale2 = snapshotCellSize.toFloat() / size
                setCellSize(size)
                // The snapshot's pixel offsets become base units, so the first thumbnail frame
                // matches the snapshot position.
                offsetX2 = snapshotOffsetX / _baseScale2
                offsetY2 = snapshotOffsetY / _baseScale2
                computeZoomLimits()
                settleBoth()
                updateStrokeWidth()
                needRedraw = true
                // Clearing useSnapshot moves onDraw from the snapshot image to the thumbnail path.
                useSnapshot = false
                rebuildFrontBuffer()
            } else {
                animateReset(false)
            }
        }
    }
}
