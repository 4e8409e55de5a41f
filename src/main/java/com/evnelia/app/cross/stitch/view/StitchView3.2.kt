/*
 * Renders a cross-stitch grid at a small and a large cell size, and turns finger drags into stitch
 * edits. drawCell picks the tile for a cell from whether it is filled, whether it is marked done,
 * and which size is drawn; it builds that tile on first use and caches it on the cell's
 * StitchPiece. redrawScaled keeps the small picture in a pair of swapped buffers, and
 * rebuildFrontBuffer does the same for the large picture. On later passes each copies its last
 * frame, shifted by the pan delta, and repaints only the edge bands. trackStitchStroke maps touch
 * points to cells, fills straight runs between far-apart samples and records every changed cell in
 * currentStroke.
 */
package com.evnelia.app.cross.stitch.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Handler
import android.view.View
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.navigation.PatternRenderer2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt

class StitchView3 : View, View.OnLayoutChangeListener, Handler.Callback {

    companion object {

        /**
         * Default divisor that redrawScaled applies to the on-screen cell span when it recomputes
         * cellSize.
         */
        private var zoomMid = 2f
        /**
         * Label glyphs indexed directly by a cell's color id when drawCell builds a blank tile, so
         * id 0 draws a space, id 1 draws 'A' and id 27 draws '1'.
         */
        private val LABEL_CHARS = charArrayOf(
            ' ', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
            'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '1', '2', '3',
            '4', '5', '6'
        )
        /**
         * Translucent black wash laid over a blank tile's base when its piece is selected.
         */
        private val SHADOW_COLOR = Color.parseColor("#43000000")
    }

    //是否保存
    private var saved = false
    private var brushMode = 0
    /**
     * blankBitmapA and blankBitmapB are the unlabelled bases for blank tiles in the small and
     * large sizes; drawCell paints the label on top of the one matching the size it draws.
     */
    private var blankBitmapA: Bitmap
    private var blankBitmapB: Bitmap
    private var patternBitmap: Bitmap
    private val patternBitmap2: Bitmap
    private val blankBitmap: Bitmap
    private val blankOutlineBitmap: Bitmap
    /**
     * bitmapA and bitmapB are the pattern tiles that drawCell tints for filled cells in the small
     * and large sizes. rebuildFrontBuffer rescales bitmapB from patternBitmap whenever the large
     * cell size changes.
     */
    private var bitmapA: Bitmap
    private var bitmapB: Bitmap
    /**
     * patternBitmap2 scaled to cellCountX, laid over the tinted large tiles of done cells. It is
     * built on first use and reset to null when the large size changes.
     */
    private var scaledSymbolLarge: Bitmap? = null
    /**
     * Outline tiles for blank cells of clear pieces, large and small; drawCell replaces either one
     * when its width no longer equals the target size.
     */
    private var largeBlankCache: Bitmap
    private var displayBitmap: Bitmap
    /**
     * patternBitmap2 scaled to cellCountY, laid over the tinted small tiles of done cells and
     * built on first use.
     */
    private var previewBitmap: Bitmap? = null
    /**
     * patternBitmap scaled to gridCellSize, built once in drawPatternCell and shared by every
     * piece before tinting.
     */
    private var cellBitmap: Bitmap? = null
    private var gridCanvas: Canvas? = null
    private var gridCellSize = 0
    private var cellSize = 0
    /**
     * Ratio of the large cell size to cellSize; when redrawScaled changes cellSize it keeps
     * baseScale2 * cellSize unchanged.
     */
    private var baseScale2 = 0f
    private var fitScale = 0f
    private var imageWidth = 0f
    private var zoomScale = 0f
    /**
     * Set when cellSize must be recomputed. redrawScaled does the recompute, forces a full redraw
     * on that pass and then clears the flag.
     */
    private var scaleDirty = false
    /**
     * Pixel position of the grid origin in the small-size space: trackStitchStroke subtracts it
     * from touch points, and redrawScaled rounds it to place cells.
     */
    private var offsetX2 = 0f
    private var offsetY2 = 0f
    /**
     * In every clamp below, columns bounds the index taken from the vertical axis and rows bounds
     * the index taken from the horizontal axis.
     */
    private var columns = 0
    private var rows = 0
    private var fillListener: GameListener? = null
    private var viewWidth = 0
    private var viewHeight = 0
    private var bottomBarHeight = 0
    private var flingDistance = 0
    private var cellDisplaySize = 0
    private var cellHeight = 0
    private var cellGap = 0
    /**
     * cacheBitmap/cacheCanvas hold the current large frame and backBitmap/backCanvas hold the
     * spare; rebuildFrontBuffer swaps the two pairs on each incremental pass.
     */
    private var cacheBitmap: Bitmap? = null
    private var cacheCanvas: Canvas? = null
    /**
     * While false, rebuildFrontBuffer refreshes the large size and paints every visible cell
     * instead of shifting the last frame.
     */
    private var cacheValid = false
    /**
     * Grid origin of the last large frame, so that the next pass can shift that frame by the
     * difference.
     */
    private var lastOffsetX = 0
    private var lastOffsetY = 0
    /**
     * Visible range of the last large frame: the two start indices as drawn and the two end
     * indices minus one, so that the last bands are repainted on the next pass.
     */
    private var gridStartRow = 0
    private var gridStartCol = 0
    private var endRow = 0
    private var borderStartX = 0
    private var initialized = false
    private var drawCanvas: Canvas? = null
    private var drawPaint: Paint? = null
    private var backCanvas: Canvas? = null
    private var backBitmap: Bitmap? = null
    private var baseCanvas: Canvas? = null
    private var baseBitmap: Bitmap? = null
    private val cellRect: Rect = Rect()
    private val cellPaint2: Paint = Paint()
    private var isThumbVisible = false
    /**
     * Undo records for the cells changed by the drag in progress.
     */
    private var currentStroke: ArrayList<StitchRedoUndoOpt> = ArrayList()
    /**
     * Cell reached by the last drag sample: lastCellCol holds its row and hoverColF its column.
     * trackStitchStroke measures steps from this cell.
     */
    private var hoverColF = 0
    private var lastCellCol = 0
    /**
     * Built by buildPattern just before the first cell change, at any point while it is null.
     */
    private var cachedState: RecordNumData? = null
    /**
     * Large and small tile sizes in pixels, used by drawCell for blank and overlay tiles;
     * cellCountX follows cellDisplaySize.
     */
    private var cellCountX = 0
    private var cellCountY = 0
    /**
     * Pixel extents that bound the visible range: bitmapBottom and bitmapRight for the large
     * frame, bitmapWidth and bitmapHeight2 for the small one.
     */
    private var bitmapBottom = 0
    private var bitmapRight = 0
    private var bitmapWidth = 0
    private var bitmapHeight2 = 0
    /**
     * Visible index range and rounded offsets of the last small frame; redrawScaled compares
     * against them to decide which edge bands to repaint.
     */
    private var bufMinCol = 0
    private var bufMinRow = 0
    private var bufMaxCol = 0
    private var bufMaxRow = 0
    private var bufOffsetX = 0
    private var bufOffsetY = 0
    /**
     * Last touch point handled by trackStitchStroke (brushSizeF is x and anchorSizeF is y); the
     * direction of a long move is measured from it.
     */
    private var anchorSizeF = 0f
    private var brushSizeF = 0f
    /**
     * Spare small buffer, swapped with baseBitmap/baseCanvas on each incremental pass.
     */
    private var bufferBitmapB: Bitmap? = null
    private var bufferCanvasB: Canvas? = null
    private var errorVisible = false
    private var onlyClickFill = false

    private var blocks: Array<StitchPiece>? = null
    private var cellColorIds: Array<IntArray>? = null
    private var cellIndexMap: Array<IntArray>? = null
    private var filledGrid: Array<BooleanArray>? = null
    private var doneGrid: Array<BooleanArray>? = null
    private var markGrid: Array<IntArray>? = null
    private var colorGrids: Array<Array<BooleanArray>>? = null
    private var borderFlags: Array<Array<BooleanArray>>? = null
    private var gridRows = 0
    private var gridColumns = 0
    private var remainCount = 0
    private var baseScale = 0f
    private var maxFlingF = 0f
    private var touchDownY = 0f

    // Draws the tinted pattern tile of one cell into the grid canvas.
    private fun drawPatternCell(
        row: Int,
        col: Int,
        cellIds: Array<IntArray>,
        pieces: Array<StitchPiece>,
        piece: StitchPiece = pieces[cellIds[row][col]]
    ) {
        // The tinted tile is built once per piece and kept in gridBitmap, so later cells that use
        // the same piece only draw it.
        var bitmap = piece.gridBitmap
        if (bitmap == null) {
            // Once set, cellBitmap is reused as is, so every piece is tinted from the same scaled
            // copy.
            val scaled = cellBitmap ?: Bitmap.createScaledBitmap(
                patternBitmap,
                gridCellSize, gridCellSize, true
            ).also { cellBitmap = it }
            bitmap = PatternRenderer2.tintBitmap(scaled, piece.color)
            piece.gridBitmap = bitmap
        }
        // Cells sit on an even grid: row 2, col 3 with gridCellSize 16 lands at x 48, y 32.
        gridCanvas?.drawBitmap(
            bitmap,
            (col * gridCellSize).toFloat(),
            (row * gridCellSize).toFloat(),
            null
        )
    }

    /**
     * Paints a block of small-size cells row by row, stepping the pixel position by cellSize. The
     * first cell lands at cellStartX + startCol * cellSize, so origin 10, startCol 2 and cellSize
     * 20 give x 50. The bounds are inclusive, and the caller clamps them to the grid.
     */
    private fun drawCellRange(
        canvas: Canvas,
        startRow: Int,
        startCol: Int,
        endRow: Int,
        endCol: Int,
        cellStartX: Int,
        cellStartY: Int,
        cellSize: Int
    ) {
        var y = cellStartY + startRow * cellSize
        for (row in startRow..endRow) {
            var x = cellStartX + startCol * cellSize
            for (col in startCol..endCol) {
                // The row goes in as drawCell's first index, and false selects the small tiles.
                drawCell(canvas, row, col, x, y, false)
                x += cellSize
            }
            y += cellSize
        }
    }

    /**
     * Redraws the large frame. The first pass, or any pass while cacheValid is false, refreshes
     * the scaled tiles and paints every visible cell. Later passes shift the previous frame and
     * repaint only its edge bands. Nothing happens until blocks and both buffer pairs exist.
     */
    private fun rebuildFrontBuffer() {
        val blocks = blocks ?: return
        val cacheCanvas = cacheCanvas
        val cacheBitmap = cacheBitmap
        val backCanvas = backCanvas
        val backBitmap = backBitmap
        if (cacheCanvas == null || cacheBitmap == null || backCanvas == null || backBitmap == null) return
        if (!cacheValid) {
            // Large cell size in pixels: cellSize 10 with baseScale2 2.5 gives 25.
            cellDisplaySize = (cellSize * baseScale2).roundToInt()
            // The pieces hold tiles built at the old size, so they are told to release their
            // overlays, and the shared scaled bitmaps are rebuilt or dropped.
            if (bitmapB.width != cellDisplaySize) {
                blocks.forEach { it.releaseOverlays() }
                bitmapB =
                    Bitmap.createScaledBitmap(patternBitmap, cellDisplaySize, cellDisplaySize, true)
                blankBitmapB =
                    Bitmap.createScaledBitmap(blankBitmap, cellDisplaySize, cellDisplaySize, true)
                scaledSymbolLarge = null
                cellCountX = cellDisplaySize
            }
            // Reports two flags to the listener: whether cellDisplaySize is below imageWidth, and
            // whether it is above fitScale.
            fillListener?.onZoomStateChange((cellDisplaySize < imageWidth), (cellDisplaySize > fitScale))
        }
        val centerX = viewWidth / 2f
        // The vertical center is taken over viewHeight plus bottomBarHeight minus flingDistance.
        val centerY = (viewHeight + bottomBarHeight - flingDistance) / 2f
        // Screen origin of the grid: the small-space offset taken relative to the center,
        // converted from cellSize to cellDisplaySize units and moved back by the center. For
        // example, offsetX2 100, centerX 200, baseScale2 2, cellSize 10 and cellDisplaySize 20
        // give (100 - 100) / 10 * 20 + 200 = 200.
        cellHeight = ((offsetX2 - centerX / baseScale2) / cellSize * cellDisplaySize + centerX).toInt()
        cellGap = ((offsetY2 - centerY / baseScale2) / cellSize * cellDisplaySize + centerY).toInt()
        // With cellGap -50 and size 20 the first visible index is 2, since integer division
        // truncates; a positive origin gives a negative value, which the clamp raises to 0.
        val minCol: Int = -cellGap / cellDisplaySize
        val startCol = minOf(maxOf(minCol,0), columns -1)
        // One extra band is added and then clamped: bitmapBottom 400, cellGap -50 and size 20 give
        // (400 + 50 - 1) / 20 = 22, so endCol is 23 unless columns - 1 is smaller.
        val maxCol: Int = (bitmapBottom - cellGap-1) / cellDisplaySize
        val endCol = minOf(maxOf(maxCol + 1,0), columns -1)
        // The same limits along the horizontal axis, bounded by rows and bitmapRight.
        val minRow: Int = -cellHeight / cellDisplaySize
        val startRow = minOf(maxOf(minRow,0), rows -1)
        val maxRow: Int = (bitmapRight - cellHeight-1) / cellDisplaySize
        val endRow = minOf(maxOf(maxRow + 1,0), rows -1)
        // Swap the pairs: the old front becomes the spare, and the old spare is cleared and
        // becomes the front. It then receives the old front, shifted by how far the origin moved.
        if (cacheValid) {
            this.cacheCanvas = backCanvas
            this.cacheBitmap = backBitmap
            this.backBitmap = cacheBitmap
            this.backCanvas = cacheCanvas
            backCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
            backCanvas.drawBitmap(
                cacheBitmap,
                (cellHeight - lastOffsetX).toFloat(),
                (cellGap - lastOffsetY).toFloat(),
                null
            )
            // Each of the four checks repaints one edge band where the new range reaches past the
            // stored one, adding borders once the view is initialized. Because the start checks
            // include equality and the stored ends are one less, edge bands are repainted even
            // when the range is unchanged.
            if (gridStartRow >= startCol) {
                drawCells(
                    backCanvas,
                    startCol,
                    startRow,
                    gridStartRow,
                    endRow,
                    cellHeight,
                    cellGap,
                    cellDisplaySize
                )
                if (initialized) {
                    drawBorders(
                        backCanvas,
                        startCol,
                        startRow,
                        gridStartRow,
                        endRow,
                        cellHeight,
                        cellGap,
                        cellDisplaySize.toFloat()
                    )
                }
            }
            if (gridStartCol >= startRow) {
                drawCells(
                    backCanvas,
                    startCol,
                    startRow,
                    endCol,
                    gridStartCol,
                    cellHeight,
                    cellGap,
                    cellDisplaySize
                )
                if (initialized) {
                    drawBorders(
                        backCanvas,
                        startCol,
                        startRow,
                        endCol,
                        gridStartCol,
                        cellHeight,
                        cellGap,
                        cellDisplaySize.toFloat()
                    )
                }
            }
            if (this.endRow <= endCol) {
                drawCells(
                    backCanvas,
                    this.endRow,
                    startRow,
                    endCol,
                    endRow,
                    cellHeight,
                    cellGap,
                    cellDisplaySize
                )
                if (initialized) {
                    drawBorders(
                        backCanvas,
                        this.endRow,
                        startRow,
                        endCol,
                        endRow,
                        cellHeight,
                        cellGap,
                        cellDisplaySize.toFloat()
                    )
                }
            }
            if (borderStartX < endRow) {
                drawCells(
                    backCanvas,
                    startCol,
                    borderStartX,
                    endCol,
                    endRow,
                    cellHeight,
                    cellGap,
                    cellDisplaySize
                )
                if (initialized) {
                    drawBorders(
                        backCanvas,
                        startCol,
                        borderStartX,
                        endCol,
                        endRow,
                        cellHeight,
                        cellGap,
                        cellDisplaySize.toFloat()
                    )
                }
            }
        } else {
            // Full pass: clear the front buffer and paint every visible cell.
            cacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
            drawCells(
                cacheCanvas,
                startCol,
                startRow,
                endCol,
                endRow,
                cellHeight,
                cellGap,
                cellDisplaySize
            )
            if (initialized) {
                drawBorders(
                    cacheCanvas,
                    startCol,
                    startRow,
                    endCol,
                    endRow,
                    cellHeight,
                    cellGap,
                    cellDisplaySize.toFloat()
                )
            }
        }
        // Keep the range for the next pass, with the ends reduced by one so that the last bands
        // are repainted.
        gridStartRow = startCol
        gridStartCol = startRow
        this.endRow = endCol - 1
        borderStartX = endRow - 1
        lastOffsetX = cellHeight
        lastOffsetY = cellGap
        cacheValid = true
    }

    /**
     * Redraws the small frame into baseCanvas. If scaleDirty is set, it first recomputes cellSize
     * so that the on-screen span is kept. It then either shifts the last frame and fills the
     * exposed bands, or clears the frame and repaints the whole visible range.
     */
    private fun redrawScaled(invertColors: Boolean = false, scaleFactor: Float = zoomMid) {
        if (baseCanvas == null || !initialized) return
        if (scaleDirty) {
            // Example: cellSize 10, baseScale2 3 and scaleFactor 2 give span 30, a new cellSize of
            // 15 and a baseScale2 of 2, so the product stays 30. The unit never drops below 1.
            val oldSize = cellSize.toFloat()
            val span = baseScale2 * oldSize
            val newUnit = maxOf((span / scaleFactor).roundToInt(), 1)
            cellSize = newUnit
            baseScale2 = span / newUnit
            setCellSize(newUnit)
            // Offsets scale with the cell size, so 100 becomes 150 in that example, and the cell
            // at the frame's top-left edge stays the same.
            offsetX2 = offsetX2 * cellSize / oldSize
            offsetY2 = offsetY2 * cellSize / oldSize
            // computeBounds and settleBoth run on the new sizes before the visible range is taken
            // below.
            computeBounds()
            settleBoth()
        }
        val shiftX = offsetX2.roundToInt()
        val shiftY = offsetY2.roundToInt()
        // Visible small range: the index from shiftY is bounded by columns and the one from shiftX
        // by rows, both clamped into the grid. For example, shiftY -45 with cellSize 15 gives a
        // first index of 3.
        val startRow = minOf(maxOf(-shiftY / cellSize, 0), columns - 1)
        val endRow = minOf(
            maxOf(
                (bitmapHeight2 - shiftY - 1) / cellSize,
                0
            ), columns - 1
        )
        val startCol = minOf(maxOf(-shiftX / cellSize, 0), rows - 1)
        val endCol = minOf(maxOf((bitmapWidth - shiftX - 1) / cellSize, 0), rows - 1)
        // The shortcut is taken only when no rescale happened on this pass, invertColors is false
        // and cacheValid is false.
        val incremental = !scaleDirty && !invertColors && !cacheValid
        // Swap baseBitmap/baseCanvas with the spare pair, then draw the old frame into the new
        // one, shifted by the change in the rounded offsets.
        if (incremental) {
            val oldBitmap = baseBitmap
            val oldCanvas = baseCanvas ?: return
            val newCanvas = bufferCanvasB ?: return
            baseCanvas = newCanvas
            baseBitmap = bufferBitmapB
            bufferBitmapB = oldBitmap
            bufferCanvasB = oldCanvas
            val oldSnapshot = oldBitmap ?: return
            newCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
            newCanvas.drawBitmap(
                oldSnapshot,
                (shiftX - bufOffsetX).toFloat(),
                (shiftY - bufOffsetY).toFloat(),
                null
            )
            // The four checks below repaint the top, left, bottom and right bands wherever the new
            // range reaches to or past the stored one. Equal bounds still repaint the edge band,
            // which may have been only partly visible in the old frame.
            if (bufMinCol >= startRow) {
                drawCellRange(
                    newCanvas,
                    startRow,
                    startCol,
                    bufMinCol,
                    endCol,
                    shiftX,
                    shiftY,
                    cellSize
                )
            }
            if (bufMinRow >= startCol) {
                drawCellRange(
                    newCanvas,
                    startRow,
                    startCol,
                    endRow,
                    bufMinRow,
                    shiftX,
                    shiftY,
                    cellSize
                )
            }
            if (bufMaxCol <= endRow) {
                drawCellRange(
                    newCanvas,
                    bufMaxCol,
                    startCol,
                    endRow,
                    endCol,
                    shiftX,
                    shiftY,
                    cellSize
                )
            }
            if (bufMaxRow <= endCol) {
                drawCellRange(
                    newCanvas,
                    startRow,
                    bufMaxRow,
                    endRow,
                    endCol,
                    shiftX,
                    shiftY,
                    cellSize
                )
            }
        } else {
            // Full redraw: clear the buffer and paint the whole visible range.
            val dst = baseCanvas ?: return
            dst.drawColor(0, PorterDuff.Mode.CLEAR)
            drawCellRange(dst, startRow, startCol, endRow, endCol, shiftX, shiftY, cellSize)
        }
        // Remember the range and offsets for the next incremental pass.
        bufMinCol = startRow
        bufMinRow = startCol
        bufMaxCol = endRow
        bufMaxRow = endCol
        bufOffsetX = shiftX
        bufOffsetY = shiftY
        scaleDirty = false
    }

    /**
     * Draws one cell at (cellX, cellY) in the small or large size, as useBufferB selects. It takes
     * the tile for the cell's state, building and storing it on the piece on first use. It then
     * fills a rect of the tile's size with the piece color and draws the tile on top, so
     * transparent parts show that color. It returns early if any grid is unset, and for blank or
     * done cells before the view is initialized.
     */
    private fun drawCell(
        canvas: Canvas,
        col: Int,
        row: Int,
        cellX: Int,
        cellY: Int,
        useBufferB: Boolean
    ) {
        val cellIds = cellColorIds ?: return
        val cellPieces = blocks ?: return
        val filled = filledGrid ?: return
        val done = doneGrid ?: return
        val marks = markGrid ?: return
        val indexMap = cellIndexMap ?: return

        // The same color id indexes both the piece array and LABEL_CHARS.
        val colorId = cellIds[col][row]
        val piece = cellPieces[colorId]
        var targetSize: Int
        var baseBlank: Bitmap
        var cellBmp: Bitmap?
        if (filled[col][row]) {
            // Cell has a stitch.
            if (useBufferB && done[col][row]) {

                if (!initialized) return
                // Use the tinted over-mark bitmap when available.
                val mark = cellPieces[marks[col][row]]
                val markBmp = mark.lightBitmap
                if (markBmp == null) {
                    // Tint the large tile with the mark color and lay the scaled symbol over it;
                    // the result is kept as the mark piece's lightBitmap.
                    val tinted = PatternRenderer2.tintBitmap(bitmapB, mark.color)
                    val preview = scaledSymbolLarge ?: Bitmap.createScaledBitmap(
                        patternBitmap2,
                        cellCountX, cellCountX, true
                    ).also { scaledSymbolLarge = it }
                    Canvas(tinted).drawBitmap(preview, 0f, 0f, null)
                    mark.lightBitmap = tinted
                    cellBmp = tinted
                } else {
                    cellBmp = markBmp
                }
            } else if (useBufferB) {
                // Large view: use the faded overlay bitmap.
                val fade = piece.fadeBitmap
                if (fade == null) {
                    // Build the faded overlay once.
                    val u = PatternRenderer2.tintBitmap(bitmapB, piece.color)
                    piece.fadeBitmap = u
                    cellBmp = u
                } else {
                    cellBmp = fade
                }
            } else if (done[col][row]) {
                if (!initialized) return
                // Small view: use the tinted pattern block.
                val mark = cellPieces[marks[col][row]]
                val markBmp = mark.markBitmap
                if (markBmp == null) {
                    // The same build in the small size, overlaid with previewBitmap and kept as
                    // markBitmap.
                    val tinted = PatternRenderer2.tintBitmap(bitmapA, mark.color)
                    val u = previewBitmap ?: Bitmap.createScaledBitmap(
                        patternBitmap2,
                        cellCountY, cellCountY, true
                    ).also { previewBitmap = it }
                    val preview = u
                    Canvas(tinted).drawBitmap(preview, 0f, 0f, null)
                    mark.markBitmap = tinted
                    cellBmp = tinted
                } else {
                    cellBmp = markBmp
                }
            } else {
                val overlay = piece.sourceBitmap
                if (overlay == null) {
                    // Build the tinted overlay once.
                    val u = PatternRenderer2.tintBitmap(bitmapA, piece.color)
                    piece.sourceBitmap = u
                    cellBmp = u
                } else {
                    cellBmp = overlay
                }
            }
        } else {
            // Empty cell: return if the view is not ready.
            if (!initialized) return

            // Blank tiles take the view's cell size and the matching blank base.
            if (!useBufferB) {
                targetSize = cellCountY
                baseBlank = blankBitmapA
            } else {
                targetSize = cellCountX
                baseBlank = blankBitmapB
            }
            cellBmp = null
            // Clear pieces use an unlabelled outline tile, rescaled from blankOutlineBitmap and
            // cached whenever the cached tile's width differs from the target size.
            if (piece.clear) {
                var outlineBlank: Bitmap
                if (useBufferB) {
                    outlineBlank = largeBlankCache
                } else {
                    outlineBlank = displayBitmap
                }
                if (outlineBlank.width != targetSize) {
                    if (useBufferB) {
                        val u = Bitmap.createScaledBitmap(
                            blankOutlineBitmap,
                            targetSize, targetSize, true
                        )
                        cellBmp = u
                        largeBlankCache = u
                    } else {
                        val u = Bitmap.createScaledBitmap(
                            blankOutlineBitmap,
                            targetSize, targetSize, true
                        )
                        cellBmp = u
                        displayBitmap = u
                    }
                } else {
                    cellBmp = outlineBlank
                }
            } else if (piece.clear && useBufferB) {
                val outlineBlank = largeBlankCache
                if (outlineBlank.width != targetSize) {
                    cellBmp = null
                } else {
                    cellBmp = outlineBlank
                }
            } else if (!piece.clear) {
                // Other pieces use one of four labelled tiles cached on the piece: selected or
                // not, large or small.
                if (piece.isSelected && useBufferB) {
                    cellBmp = piece.selectedBitmap
                } else if (piece.isSelected) {
                    cellBmp = piece.doneBitmap
                } else if (useBufferB) {
                    cellBmp = piece.grayBitmap
                } else {
                    cellBmp = piece.hintBitmap
                }
            } else {
                val u = displayBitmap
                if (u.width != targetSize) {
                    cellBmp = null
                } else {
                    cellBmp = u
                }
            }


            // Build the labelled tile: the blank base, a shadow if the piece is selected, then the
            // label character in black at half the tile size, centered horizontally with its
            // baseline at 70% of the height. For a 40 px tile the text is 20 px and the baseline
            // sits at y 28.
            if (cellBmp == null) {
                // Build the labeled blank cell once.
                val combined =
                    Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888)
                val blankCanvas = Canvas(combined)
                blankCanvas.drawBitmap(baseBlank, 0f, 0f, null)

                if (piece.isSelected) {
                    blankCanvas.drawColor(SHADOW_COLOR)
                }

                val textPaint = Paint()
                textPaint.setColor(Color.BLACK)
                textPaint.textSize = 0.5f * targetSize
                textPaint.textAlign = Paint.Align.CENTER
                blankCanvas.drawText(
                    LABEL_CHARS,
                    colorId,
                    1,
                    targetSize / 2f,
                    targetSize * 0.7f,
                    textPaint
                )

                cellBmp = combined
                // Store the tile in the slot the lookup above reads, so that the next draw reuses
                // it.
                if (useBufferB) {
                    if (piece.isSelected) {
                        piece.selectedBitmap = combined
                    } else {
                        piece.grayBitmap = combined
                    }
                } else if (piece.isSelected) {
                    piece.doneBitmap = combined
                } else {
                    piece.hintBitmap = combined
                }
            }
        }
        val paintCell = cellPaint2
        paintCell.color = piece.color
        // The backing rect takes the tile's own size, not a size passed in.
        cellRect.set(cellX, cellY, cellX + cellBmp.width, cellY + cellBmp.height)
        canvas.drawRect(cellRect, paintCell)
        canvas.drawBitmap(cellBmp, cellX.toFloat(), cellY.toFloat(), null)
    }

    /**
     * Handles one drag sample in small-space pixels. It converts the point to a cell, and when the
     * finger jumped more than one cell it fills a straight run from the last cell in one of four
     * directions. Each cell for which pickColorAt returns a value is added to currentStroke and
     * clears saved.
     */
    private fun trackStitchStroke(xF: Float, yF: Float) {
        // The row comes from y and the column from x, both clamped, so a touch outside the grid
        // still hits an edge cell.
        val row = ((yF - offsetY2) / cellSize).toInt().coerceAtMost(columns - 1).coerceAtLeast(0)
        val col = ((xF - offsetX2) / cellSize).toInt().coerceAtMost(rows - 1).coerceAtLeast(0)
        val rowStep = abs(row - lastCellCol)
        val colStep = abs(col - hoverColF)
        val rowPath: IntArray
        val colPath: IntArray
        // A move of at most one cell each way: staying in the same cell only updates the last
        // touch point and redraws if the thumb is shown, while an adjacent move targets the new
        // cell alone.
        if (rowStep <= 1 && colStep <= 1) {
            if (rowStep + colStep == 0) {
                brushSizeF = xF
                anchorSizeF = yF
                lastCellCol = row
                hoverColF = col
                if (isThumbVisible) invalidate()
                return
            } else {
                rowPath = intArrayOf(row)
                colPath = intArrayOf(col)
            }
        } else {
            // Direction from the last touch point in degrees, flipped so that 0 is right, 90 up,
            // 180 left and 270 down, since screen y grows downward. A move straight down gives
            // atan2 90, which normalizes to 270.
            val angle = atan2((yF - anchorSizeF).toDouble(), (xF - brushSizeF).toDouble()) * 180 / PI
            val normalizedAngle = 360 - (if (angle < 0.0) angle + 360.0 else angle)
            // Within 22.5 degrees of a main direction, the run stays on the last row or column and
            // covers as many cells as the step on the moving axis. From row 5, col 5, a rightward
            // move to col 9 fills cols 6 to 9 on row 5. Diagonal moves and exact sector boundaries
            // fall through to the single target cell.
            if (normalizedAngle < 22.5 || normalizedAngle > 337.5) {
                rowPath = IntArray(colStep)
                colPath = IntArray(colStep)
                repeat(colStep) { rowPath[it] = lastCellCol; colPath[it] = hoverColF + it + 1 }
            } else if (normalizedAngle > 67.5 && normalizedAngle < 112.5) {
                rowPath = IntArray(rowStep)
                colPath = IntArray(rowStep)
                repeat(rowStep) { rowPath[it] = lastCellCol - it - 1; colPath[it] = hoverColF }
            } else if (normalizedAngle > 157.5 && normalizedAngle < 202.5) {
                rowPath = IntArray(colStep)
                colPath = IntArray(colStep)
                repeat(colStep) { rowPath[it] = lastCellCol; colPath[it] = hoverColF - 1 - it }
            } else if (normalizedAngle > 247.5 && normalizedAngle < 292.5) {
                rowPath = IntArray(rowStep)
                colPath = IntArray(rowStep)
                repeat(rowStep) { rowPath[it] = lastCellCol + it + 1; colPath[it] = hoverColF }
            } else {
                rowPath = intArrayOf(row)
                colPath = intArrayOf(col)
            }
        }
        // The new point becomes the anchor even when a run was built, so the next sample measures
        // from here.
        brushSizeF = xF
        anchorSizeF = yF
        lastCellCol = row
        hoverColF = col
        // A run is empty when the step on its axis is zero, for example a near-horizontal move
        // whose column did not change; then only the thumb redraw applies.
        if (rowPath.isNotEmpty() && colPath.isNotEmpty()) {
            if (cachedState == null) cachedState = buildPattern()
            if (brushMode == 0) {
                for (i in rowPath.indices) {
                    // Each cell is checked against the grid before pickColorAt is called, and a
                    // non-null result is recorded with the row, column, brush mode and that
                    // result.
                    if (rowPath[i] in 0 until columns && colPath[i] in 0 until rows) {
                        pickColorAt(rowPath[i], colPath[i], brushMode)?.let {
                            currentStroke.add(StitchRedoUndoOpt(rowPath[i], colPath[i], brushMode, it))
                            saved = false
                        }
                    }
                }
            } else {
                for (i in rowPath.indices) {
                    if (rowPath[i] in 0 until columns && colPath[i] in 0 until rows) {
                        pickColorAt(rowPath[i], colPath[i], brushMode)?.let {
                            currentStroke.add(StitchRedoUndoOpt(rowPath[i], colPath[i], brushMode, it))
                            saved = false
                        }
                    }
                }
            }
            invalidate()
        } else if (isThumbVisible) {
            invalidate()
        }
    }
}
