package com.evnelia.app.cross.stitch.view

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Handler
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.evnelia.app.cross.stitch.ad.BitmapListener
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import kotlin.math.roundToInt

// The drawing pass and the layout-change handling, which redraw the grid, the preview loupe and the tile cache
// for the current zoom and offsets.
// Used here, declared in other parts:
//   private fun drawGridLines(canvas: Canvas, minRow: Int, minCol: Int, maxRow: Int, maxCol: Int, offX: Int, offY: Int, scale: Float)
//   private fun drawVisibleArea()
//   private fun zoomToFit(): Boolean
//   private fun adjustScale(animate: Boolean = false, target: Float = 0f)
//   private fun refreshOffsets()
//   private fun rescaleCells(size: Int)
//   private fun setupBitmaps(width: Int, height: Int)
//   private fun updateZoomLimits()
//   private fun updateStrokeForZoom(): Boolean
//   fun animateToScale(animate: Boolean)
class StitchView(context: Context) : View(context), Handler.Callback, View.OnLayoutChangeListener {

    companion object {
        private const val loupeRadius = 120
        private const val crosshairSize = 20f
        private const val crosshairWidth = 3f
        /**
         * This lives in the companion object, so every StitchView shares it.
         */
        private var midScale = 2.00f
    }

    private var pendingRedraw: Boolean = false
    private var dataSource: BitmapListener? = null
    private var colorBitmap: Bitmap? = null
    private var overlayBitmap: Bitmap? = null
    private var gridBitmap: Bitmap? = null
    private var gridBitmap2: Bitmap? = null
    private var tileBitmap: Bitmap? = null
    private var backBitmap: Bitmap? = null
    private var blankTile: Bitmap? = null
    private var backStitchScaled: Bitmap? = null
    private var previewBitmap: Bitmap? = null
    private var animCanvas: Canvas? = null
    private var mysteryMode: Boolean = false
    private var scaleFactor: Float = 0f

    private val blankOutlineBitmap: Bitmap? = null

    private var canvas: Canvas = Canvas()

    private var loupeBitmap: Bitmap? = null
    private var borderBitmap: Bitmap? = null

    private var offsetX: Float = 0f
    private var offsetY: Float = 0f
    private var loupePaint: Paint = Paint()
    private var xfermode: PorterDuffXfermode? = null

    private var viewTouchX: Float = 0f
    private var viewTouchY: Float = 0f

    private var ready: Boolean = false
    private var columnCount: Int = 0
    private var rowCount: Int = 0
    private var viewWidth: Int = 0
    private var bitmapSize: Int = 0
    private var brushSize: Int = 0
    private var viewHeight: Int = 0
    private var cellSize: Int = 0
    private var cellSize2: Int = 0
    private var offsetX2: Int = 0
    private var offsetY2: Int = 0
    private var aspect: Double = 0.0
    private var zoomScale: Float = 0f

    private var errorCount: Int = 0
    private var colorCount: Int = 0

    private var hintEnabled: Boolean = false

    private var drawMatrix: Matrix = Matrix()
    private var autoSelectOnScroll: Boolean = false

    private var dirty2: Boolean = false

    private var highlightIndexes: ArrayList<Int>? = null

    private val drawMatrix2: Matrix = Matrix()
    private val gridPaint: Paint = Paint()
    private val cursorPaint: Paint = Paint()
    private var gridAlpha: Int = 0
    private var alphaB: Int = 0
    private var baseCellSize2: Int = 0
    private val drawFilter: PaintFlagsDrawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private var isAnimating: Boolean = false

    private var isZooming: Boolean = false

    // -- Zoom state --
    private var inTapHold: Boolean = false
    private var tutorialViewOpen: Boolean = false
    private var minZoom3: Float = 0f
    private var maxCellPx: Int = 0
    private var animMode: Int = 0
    private var cachedTileMinX: Int = 0
    private var cachedTileMaxX: Int = 0
    private var cachedTileMinY: Int = 0
    private var cachedTileMaxY: Int = 0

    private var cacheBitmap: Bitmap? = null
    private var animating: Boolean = false

    private var baseScale = 0f

    override fun onDraw(canvas: Canvas) {
        val preview = previewBitmap ?: return
        if (!ready) return

        // This is the on-screen cell size. With baseCellSize2 = 20 and zoomScale = 2 it is 40 px.
        val cellPx = zoomScale * baseCellSize2

        val startPixelX = (offsetX * zoomScale).toInt()
        val startPixelY = (offsetY * zoomScale).toInt()
        val minCol: Int
        val maxCol: Int
        val minRow: Int
        val maxRow: Int

        if (!pendingRedraw) {
            // startPixelY is negative once scrolled down. With startPixelY = -400 and cellPx = 40
            // the first visible row is 10, clamped to [0, rowCount-1].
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
            minRow = cachedTileMinY
            minCol = cachedTileMinX
            // The cached maxima are extended by one row and one column.
            maxRow = cachedTileMaxY + 1
            maxCol = cachedTileMaxX + 1
        }

        if (pendingRedraw) {
            canvas.drawBitmap(preview, 0f, 0f, null)
        } else if (autoSelectOnScroll) {
            gridPaint.isFilterBitmap = true
            gridPaint.alpha = 255
            drawMatrix2.setScale(zoomScale, zoomScale)
            canvas.drawBitmap(cacheBitmap!!, drawMatrix2, gridPaint)
        } else {
            // The tile holds cellSize pixels per cell. With cellSize 10 and cellPx 40 it is scaled
            // 4x.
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
            val threshold = (minZoom3 + maxCellPx) / 2f
            // Grid alpha stays 0 until cells reach the midpoint of minZoom3 and maxCellPx, then
            // ramps up linearly. With 10 and 50 the midpoint is 30, so cellPx 40 gives (10/20)*255
            // ≈ 128.
            if (cellPx < threshold) 0 else (((cellPx - threshold) / (maxCellPx - threshold)) * 255).roundToInt()
        }

        // loupeRadius is in dp; this converts it to a count of cells at the current zoom.
        val marginCells = loupeRadius * resources.displayMetrics.density / cellPx
        val gapRight = rowCount - marginCells - (viewHeight - startPixelY - 1) / cellPx
        val gapLeft = columnCount - marginCells - (viewWidth - startPixelX - 1) / cellPx
        // If neither gap is positive, half alpha is used. If both gaps are within half the loupe
        // margin, alpha scales with the larger gap. With marginCells 6 and gaps 2 and -1, alpha is
        // (2/6+0.5)*pixels ≈ 0.83*pixels.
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
            // While a redraw is pending, the saved pixel size and offsets are used instead of
            // values derived from zoomScale.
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
                // backStitchScaled holds cellSize pixels per cell. The per-cell matrix is restored
                // afterwards for colorBitmap.
                val backScale = hintSize / cellSize
                drawMatrix2.setScale(backScale, backScale)
                drawMatrix2.postTranslate(hintX, hintY)
                cursorPaint.alpha = alphaB
                backStitchScaled?.let { canvas.drawBitmap(it, drawMatrix2, cursorPaint) }
                drawMatrix2.setScale(hintSize, hintSize)
                drawMatrix2.postTranslate(hintX, hintY)
            }

            if (!mysteryMode) {
                cursorPaint.alpha = gridAlpha / 5
                colorBitmap?.let { canvas.drawBitmap(it, drawMatrix2, cursorPaint) }
            }
        }

        // Draw the magnifier loupe with its crosshair
        if (pendingRedraw && (tutorialViewOpen || (inTapHold && isZooming && isAnimating))) {
            val borderHalf = borderBitmap!!.width / 2f
            val centerX = viewTouchX
            val centerY = viewTouchY + baseScale
            val touchOffset = -baseScale
            val scaled = scaleFactor != 1.0f
            val loupeHalf = loupeBitmap!!.width / 2f

            if (scaled) {
                drawMatrix.setTranslate(centerX - loupeHalf, centerY - loupeHalf)
                // Scaling about the centre makes the loupe grow around its position.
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
            // The preview is offset by baseScale so the centre of the circle shows the preview
            // pixel under the touch point, while the loupe itself sits baseScale lower. The
            // drawing goes onto the member canvas, not the onDraw canvas.
            this.canvas.drawBitmap(preview, -cropX, -cropY - touchOffset, loupePaint)
            // Cleared so the crosshair below is drawn with plain compositing using the same paint.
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
            // Resets the stroke width so the next use of loupePaint does not keep the crosshair
            // width.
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
        // A previous state needs both a non-empty old layout and a stored view size.
        val hasPreviousState = oldWidth != 0 && oldHeight != 0 && viewWidth != 0 && viewHeight != 0

        if (!hasPreviousState) {
            // First time — just set up at target size
            if (newWidth == 0 || newHeight == 0) return
            setupBitmaps(newWidth, newHeight)
            // A saved cell size of 0 or 1 means there is no zoom to restore.
            if (cellSize2 == 0 || cellSize2 == 1) {
                animateToScale(false)
            } else {
                baseCellSize2 = maxOf((cellSize2 / midScale).roundToInt(), 1)
                zoomScale = cellSize2.toFloat() / baseCellSize2
                rescaleCells(baseCellSize2)
                offsetX = offsetX2.toFloat() / zoomScale
                offsetY = offsetY2 / zoomScale
                updateZoomLimits()
                refreshOffsets()
                updateStrokeForZoom()
                animating = true
                pendingRedraw = false
                drawVisibleArea()
            }
            return
        }

        if (oldWidth == newWidth && oldHeight == newHeight) {
            // Only the position changed, so the view slides from its old top back to 0 without
            // rebuilding bitmaps.
            if (top == oldTop) return
            val animator = ObjectAnimator.ofFloat(v, "translationY", (oldTop - top).toFloat(), 0f)
            animator.interpolator = DecelerateInterpolator(2f)
            animator.start()
            return
        }

        if (newWidth == 0 || newHeight == 0) return

        // The old caches are recycled before setupBitmaps allocates new ones for the new size.
        cacheBitmap?.let { if (!it.isRecycled) it.recycle() }
        backBitmap?.let { if (!it.isRecycled) it.recycle() }
        gridBitmap?.let { if (!it.isRecycled) it.recycle() }

        // The old preview is kept until it is painted into animCanvas at its shifted position,
        // then recycled.
        val oldPreview = previewBitmap
        setupBitmaps(newWidth, newHeight)
        animating = true

        // A positive dx or dy means the view moved left or up. The offsets shift by the same
        // amount so the content stays at the same screen position.
        val dx = oldLeft - left
        val dy = oldTop - top
        if (oldPreview != null) {
            animCanvas?.drawBitmap(oldPreview, dx.toFloat(), dy.toFloat(), null)
            if (!oldPreview.isRecycled) oldPreview.recycle()
        }
        offsetX2 += dx
        offsetY2 += dy
        // The pixel shift is converted to base-cell units and truncated toward zero. With dx = -30
        // and zoomScale 4, -7.5 becomes -7, so the fractional part is dropped.
        offsetX += (dx / zoomScale).toInt()
        offsetY += (dy / zoomScale).toInt()

        updateZoomLimits()
        refreshOffsets()
        updateStrokeForZoom()

        // adjustScale and drawVisibleArea run here only when zoomToFit returns false.
        if (!zoomToFit()) {
            adjustScale()
            drawVisibleArea()
        }
    }

}
