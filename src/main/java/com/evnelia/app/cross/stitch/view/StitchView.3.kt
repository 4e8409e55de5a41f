package com.evnelia.app.cross.stitch.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Handler
import android.view.View
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.navigation.PatternRenderer2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

class StitchView(c: Context?) : View(c), View.OnLayoutChangeListener, Handler.Callback {
    /**
     * While false, the next drawVisibleArea redraws everything and rechecks the cell size.
     */
    private var pendingRedraw = false
    private var isAnimating2 = false
    private var offsetX = 0f
    private var offsetY = 0f
    private var cachedOffsetX = 0
    private var cachedOffsetY = 0
    private val blankBitmap: Bitmap
    private val blankOutlineBitmap: Bitmap
    private var afterZoom = false
    private var currentBackground: Bitmap
    private var currentFill: Bitmap
    private var borderBitmap2: Bitmap
    private var blankTile: Bitmap
    private var backStitchScaled: Bitmap
    private var backStitchTemplate: Bitmap
    private var mainCanvas: Canvas? = null
    private var backCanvas: Canvas? = null
    private var cacheBitmap: Bitmap? = null
    private var backBitmap: Bitmap? = null
    private var cacheBitmap2: Bitmap? = null
    private var gridBitmap: Bitmap? = null
    private var gridCanvas: Canvas? = null
    /**
     * These hold the bounds of the last drawVisibleArea pass: MinX is the first row, MinY the
     * first column, and MaxX and MaxY the last row and column less one.
     */
    private var cachedTileMinX = 0
    private var cachedTileMinY = 0
    private var cachedTileMaxX = 0
    private var cachedTileMaxY = 0
    private var cachedTileOffsetX = 0
    private var cachedTileOffsetY = 0
    /**
     * These hold the row and column bounds of the last redrawGrid pass in the same order, with the
     * last row and column not reduced.
     */
    private var cachedMinX = 0
    private var cachedMinY = 0
    private var cachedMaxX = 0
    private var cachedMaxY = 0
    private var tileCanvas: Canvas? = null
    private var tileBitmap: Bitmap? = null
    private var overlayBitmap: Bitmap? = null
    private var previewBitmap: Bitmap? = null
    private var animCanvas: Canvas? = null
    private var colorBlocks: Array<StitchPiece>? = null
    private var canvasWidth = 0
    private var canvasHeight = 0
    private var patternBitmap: Bitmap
    private var viewWidth = 0
    private var viewHeight = 0
    private var bufferWidth = 0
    private var bufferHeight = 0
    private var colorGrid: Array<IntArray>? = null
    private var doneGrid: Array<BooleanArray>? = null
    private var targetGrid: Array<BooleanArray>? = null
    private var filledGrid: Array<BooleanArray>? = null
    private var colorIndexGrid: Array<IntArray>? = null
    private var cellFlags: Array<Array<BooleanArray>>? = null
    private var remainCount = 0
    private var errorCount = 0
    private var columnCount = 0
    private var rowCount = 0
    private var cellSize2 = 0
    private var baseCellSize2 = 0
    private var zoomScale = 0f
    private var minZoom = 0f
    private var maxZoom = 0f
    private var minZoomFactor = 0.7f
    private var maxZoomFactor = 2.0f
    private val density: Float
    private lateinit var fillPaint: Paint
    private lateinit var gridPaint2: Paint
    private var offsetX2 = 0
    private var offsetY2 = 0
    private val baseBitmap: Bitmap
    private var aspect = 0.0
    private val selectedIndices: ArrayList<Int>
    private var isDrawing = false
    private var dirty2 = false
    private var isFinished = false
    private var autoSelectOnScroll = false
    private var cachedBitmap: Bitmap? = null
    private var bitmapSize = 0
    private var brushSize = 0
    private var colorCount2 = 0
    private var selectedColor = 0
    private var touchRow = 0
    private var touchColumn = 0
    private var listener: GameListener? = null
    private var topInset = 0
    private var bottomInset = 0
    private var currentZoom = 0f
    private var maxOffsetX = 0f
    private var minOffsetX = 0f
    private var centerXTarget = 0f
    private var maxVelocity = 0f
    private var maxCenterX = 0f
    private var longPressDistance = 0f
    private var minYBound = 0f
    private var minYBoundLimit = 0f
    private val pinchCurvePower: Float
    private val overzoomPower: Float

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
                // A cell counts as remaining when it is in the target and is either not yet done
                // or marked filled. counts is indexed by colour value, which must be below the
                // number of pieces.
                if (target[y][x] && (!done[y][x] || filled[y][x])) {
                    counts[color[y][x]]++
                    total++
                }
            }
        }
        remainCount = total
        // Piece 0 gets no per-colour count, although its cells still add to remainCount.
        for (i in 1..<pieces.size) {
            pieces[i].remainNum = counts[i]
        }
    }

    private fun drawVisibleArea() {
        val pieces = colorBlocks ?: return
        val anim = animCanvas ?: return
        val mainCanvas = previewBitmap ?: return
        val canvas = gridCanvas ?: return
        val grid = gridBitmap ?: return
        if (!pendingRedraw) {
            // The cell size and the scaled tiles are only rechecked on a full redraw, so a zoom
            // change must clear pendingRedraw or tiles of the old size are reused. Example: base
            // 20 at zoom 1.5 gives 30 px cells.
            cellSize2 = (baseCellSize2 * zoomScale).roundToInt()
            if (currentBackground.width != cellSize2) {
                // Per-colour tiles were rendered at the old size, so they are released here and
                // drawCell rebuilds them lazily.
                for (p in pieces) p.releaseOverlays()
                currentBackground = Bitmap.createScaledBitmap(patternBitmap, cellSize2, cellSize2, true)
                currentFill = Bitmap.createScaledBitmap(blankBitmap, cellSize2, cellSize2, true)
                // Clearing the cached overlay makes drawCell rescale it to the new bitmapSize.
                cachedBitmap = null
                bitmapSize = cellSize2
            }
            // minZoom and maxZoom are compared with the cell size in pixels, not with zoomScale.
            listener?.onZoomStateChange((cellSize2 < maxZoom), (cellSize2 > minZoom))
        }
        val cx = viewWidth / 2f
        // This is the vertical midpoint of the part of the view between the insets: a height of
        // 1000 with insets 100 and 200 gives 450.
        val cy = (viewHeight + topInset - bottomInset) / 2f
        val zoom = zoomScale
        val baseCell = baseCellSize2
        val cell = cellSize2
        // With cell equal to baseCell * zoom, the cx terms cancel and offsetX2 is offsetX *
        // zoomScale, so cx only matters through the rounding of cell. Example: offsetX 100,
        // zoomScale 1.5, baseCell 20 and cell 30 give 150.
        offsetX2 = ((offsetX - cx / zoom) / baseCell * cell + cx).toInt()
        offsetY2 = ((offsetY - cy / zoom) / baseCell * cell + cy).toInt()
        val startY = min(max(-offsetY2 / cell, 0), rowCount - 1)
        val endY = min(max((canvasHeight - offsetY2 - 1) / cell, 0), rowCount - 1)
        val startX = min(max(-offsetX2 / cell, 0), columnCount - 1)
        val endX = min(max((canvasWidth - offsetX2 - 1) / cell, 0), columnCount - 1)
        if (pendingRedraw) {
            // The two buffers swap roles here. The previous frame, held in mainCanvas, is copied
            // onto the other buffer shifted by the scroll delta, and only the strips it no longer
            // covers are drawn cell by cell.
            val temp = canvas
            animCanvas = temp
            previewBitmap = grid
            gridBitmap = mainCanvas
            gridCanvas = anim
            val dx = offsetX2 - cachedTileOffsetX
            val dy = offsetY2 - cachedTileOffsetY
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            canvas.drawBitmap(mainCanvas, dx.toFloat(), dy.toFloat(), null as Paint?)
            // The four strips are the rows above, the columns left of, the rows below and the
            // columns right of the area drawn last time. A strip that overlaps the copied image is
            // simply drawn over it.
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
        cachedTileMinX = startY
        cachedTileMinY = startX
        // The last row and column are stored one lower, so the next incremental pass draws the
        // previous bottom row and right column again.
        cachedTileMaxX = max(endY - 1, 0)
        cachedTileMaxY = max(endX - 1, 0)
        cachedTileOffsetX = offsetX2
        cachedTileOffsetY = offsetY2
        // From here on, calls scroll incrementally until pendingRedraw is cleared again.
        pendingRedraw = true
        // This runs once per zoom, after the visible cells have been drawn.
        if (afterZoom && autoSelectOnScroll) {
            selectMostUsedColor()
            afterZoom = false
        }
    }

    private val statisticsData: RecordNumData?
        get() {
            val pieces = colorBlocks ?: return null
            // counts[i] holds the remaining number of piece i + 1, since piece 0 has no entry.
            val counts = IntArray(pieces.size - 1)
            for (i in counts.indices) {
                counts[i] = pieces[i + 1].remainNum
            }
            return RecordNumData(remainCount, errorCount, counts)
        }

    /**
     * Nothing happens until mainCanvas exists, or while autoSelectOnScroll is off. The default
     * oldCell is midScale.
     */
    private fun redrawGrid(forceRedraw: Boolean = false, oldCell: Float = midScale) {
        if (mainCanvas == null) return
        if (autoSelectOnScroll) {
            val oldBase = baseCellSize2
            if (isAnimating2) {
                val cellSize = zoomScale * oldBase
                // The rendered cell size is kept while the base size is requantised. zoomScale 1.5
                // on base 20 is 30 px, and with oldCell 2 the base becomes 15 and zoomScale 2,
                // still 30 px. The base never drops below 1.
                val newBase = max((cellSize / oldCell).roundToInt(), 1)
                baseCellSize2 = newBase
                zoomScale = cellSize / newBase
                rescaleCells(newBase)
                // The offsets scale with the base, so the same cell stays under the origin.
                offsetX = offsetX * baseCellSize2 / oldBase
                offsetY = offsetY * baseCellSize2 / oldBase
                updateBounds()
                refreshOffsets()
            }
            val originX = offsetX.roundToInt()
            val originY = offsetY.roundToInt()
            val baseCell = baseCellSize2
            val startX = min(max(-originX / baseCell, 0), columnCount - 1)
            // This buffer works at the base cell size against bufferWidth and bufferHeight, not at
            // the zoomed size that drawVisibleArea uses.
            val endX = min(max((bufferWidth - originX - 1) / baseCell, 0), columnCount - 1)
            val startY = min(max(-originY / baseCell, 0), rowCount - 1)
            val endY = min(max((bufferHeight - originY - 1) / baseCell, 0), rowCount - 1)
            if (isAnimating2 || forceRedraw || pendingRedraw) {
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
                // The front and back buffers swap before anything is drawn. If the cache bitmap is
                // missing, the method returns with the swap already done.
                val cacheBmp = cacheBitmap
                val backCanvasTemp = mainCanvas ?: return
                val bufCanvas = backCanvas ?: return
                mainCanvas = bufCanvas
                cacheBitmap = backBitmap
                backBitmap = cacheBmp
                backCanvas = backCanvasTemp
                if (cacheBmp == null) return
                bufCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
                bufCanvas.drawBitmap(
                    cacheBmp,
                    (offsetX - cachedOffsetX).toFloat(),
                    (offsetY - cachedOffsetY).toFloat(),
                    null as Paint?
                )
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
            // The requantisation above therefore runs once each time isAnimating2 is set.
            isAnimating2 = false
        }
    }

    private fun zoomToFit(): Boolean {
        val cell = baseCellSize2 * zoomScale
        val zoom = max(min(maxZoom, cell), minZoom)
        val halfW = viewWidth / 2
        val halfH = (viewHeight + topInset - bottomInset) / 2
        val scale = baseCellSize2
        return animateTo(
            halfW / zoom + (offsetX / scale - halfW / cell),
            offsetY / scale - halfH / cell + halfH / zoom,
            zoom
        )
    }

    private fun drawCell(canvas: Canvas, row: Int, col: Int, x: Int, y: Int, faded: Boolean) {
        val cg = colorGrid ?: return
        val cb = colorBlocks ?: return
        val dg = doneGrid ?: return
        val fg = filledGrid ?: return
        val ci = colorIndexGrid ?: return
        // The tile depends on the done, faded and filled state. Filled done cells take their
        // colour from colorIndexGrid rather than colorGrid, and are skipped unless
        // autoSelectOnScroll is set.
        val piece = cb[cg[row][col]]
        val bmp: Bitmap
        if (dg[row][col]) {
            if (faded && fg[row][col]) {
                if (autoSelectOnScroll) {
                    val p = cb[ci[row][col]]
                    bmp = p.lightBitmap ?: run {
                        // Light and mark tiles are a tint of the cell background with baseBitmap
                        // drawn over it. They are sized bitmapSize for faded cells and brushSize
                        // otherwise.
                        val b = PatternRenderer2.tintBitmap(currentBackground, p.color)
                    var sb = cachedBitmap
                    if (sb == null) {
                        sb = Bitmap.createScaledBitmap(baseBitmap, bitmapSize, bitmapSize, true)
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
                        bmp = p.markBitmap ?: run {
                            val b = PatternRenderer2.tintBitmap(backStitchTemplate, p.color)
                            var sb = cacheBitmap2
                            if (sb == null) {
                                sb = Bitmap.createScaledBitmap(baseBitmap, brushSize, brushSize, true)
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
            // Cells not yet done are drawn only when autoSelectOnScroll is set.
            if (autoSelectOnScroll) {
                val size = if (faded) bitmapSize else brushSize
                val bg = if (faded) currentFill else backStitchScaled
                var tile: Bitmap? = null
                if (piece.isErrorCell) {
                    tile = if (faded) borderBitmap2 else blankTile
                    // A single field serves every error piece, so the outline tile is rescaled
                    // whenever the requested size changes.
                    if (tile.width != size) tile = if (faded) {
                        borderBitmap2 = Bitmap.createScaledBitmap(blankOutlineBitmap, size, size, true)
                        borderBitmap2
                    } else {
                        blankTile = Bitmap.createScaledBitmap(blankOutlineBitmap, size, size, true)
                        blankTile
                    }
                }
                else if (piece.isErrorCell && faded) {
                    tile = borderBitmap2
                    if (tile.width != size) tile = null
                }
                else if (!piece.isErrorCell) {
                    tile = if (piece.isSelected && faded) piece.selectedBitmap
                    else if (piece.isSelected) piece.doneBitmap
                    else if (faded) piece.grayBitmap
                    else piece.hintBitmap
                } else {
                    tile = blankTile
                    if (tile.width != size) tile = null
                }
                // Label tiles are built once per piece and per selected and faded state, then
                // cached on the piece.
                if (tile == null) {
                    val bmp2 = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                    val c = Canvas(bmp2)
                    c.drawBitmap(bg, 0f, 0f, null as Paint?)
                // Selected colours get a translucent black wash under the label.
                if (piece.isSelected) c.drawColor(shadowColor)
                val paint = Paint()
                paint.color = Color.BLACK
                paint.textSize = size * 0.5f
                paint.textAlign = Paint.Align.CENTER
                // The label is looked up by colour index in a 33-entry table, so indices above 32
                // are out of range, and index 0 draws a blank. The text is half the cell high,
                // with its baseline at 70% of the cell.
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

    private fun resetPosition() {
        // Both calls run as later steps, so they reuse the targets and thresholds of the last
        // first step.
        applyZoomAnimation(false, false)
        applyZoomStep(false, false)
    }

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
        // Both ranges are inclusive, and every cell is drawn unfaded.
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
     * This maps currentZoom onto offsetX with a rubber band. Inside minOffsetX to maxOffsetX the
     * value is copied through and true is returned. Beyond a bound the overshoot is damped by a
     * power curve: for a power of 0.5, an overshoot of 16 moves the plain curve by 4 and the pinch
     * curve by 3.2. Past the threshold the offset sticks at half a buffer width beyond the bound,
     * currentZoom is clamped and false is returned.
     */
    private fun applyZoomAnimation(zoomIn: Boolean, firstStep: Boolean): Boolean {
        val zoom = currentZoom
        if (zoom > maxOffsetX) {
            val base = maxOffsetX
            if (zoomIn) {
                val target: Float
                val threshold: Float
                // Target and threshold are computed only on the first step and kept in fields, so
                // later steps reuse them. The two curves keep separate thresholds but share the
                // target field.
                if (firstStep) {
                    // bufferWidth / 2 is integer division, so an odd width loses half a pixel.
                    target = base + bufferWidth / 2
                    threshold =
                        base + (target - base).pow(1 / pinchCurvePower) * 1.25f
                    maxCenterX = threshold
                    centerXTarget = target
                } else {
                    target = centerXTarget
                    threshold = maxCenterX
                }
                if (zoom > threshold) {
                    offsetX = target
                    currentZoom = threshold
                    return false
                }
                offsetX = (base + (zoom - base).pow(pinchCurvePower) * 0.8f)
            } else {
                val target: Float
                val threshold: Float
                if (firstStep) {
                    target = base + bufferWidth / 2
                    threshold = base + (target - base).pow(1 / overzoomPower)
                    longPressDistance = threshold
                    centerXTarget = target
                } else {
                    target = centerXTarget
                    threshold = longPressDistance
                }
                if (zoom > threshold) {
                    offsetX = target
                    currentZoom = threshold
                    return false
                }
                offsetX = (base + (zoom - base).pow(overzoomPower))
            }
        } else {
            // This mirrors the upper bound, with the overshoot measured downward from minOffsetX.
            val base = minOffsetX
            if (zoom < base) {
                if (zoomIn) {
                    val target: Float
                    val threshold: Float
                    if (firstStep) {
                        target = base - bufferWidth / 2
                        threshold =
                            base - (base - target).pow(1 / pinchCurvePower) * 1.25f
                        minYBound = threshold
                        maxVelocity = target
                    } else {
                        target = maxVelocity
                        threshold = minYBound
                    }
                    if (zoom < threshold) {
                        offsetX = target
                        currentZoom = threshold
                        return false
                    }
                    offsetX = (base - (base - zoom).pow(pinchCurvePower) * 0.8f)
                } else {
                    val target: Float
                    val threshold: Float
                    if (firstStep) {
                        target = base - bufferWidth / 2
                        threshold =
                            base - (base - target).pow(1 / overzoomPower)
                        minYBoundLimit = threshold
                        maxVelocity = target
                    } else {
                        target = maxVelocity
                        threshold = minYBoundLimit
                    }
                    if (zoom < threshold) {
                        offsetX = target
                        currentZoom = threshold
                        return false
                    }
                    offsetX = (base - ((base - zoom).pow(overzoomPower)))
                }
            } else {
                offsetX = zoom
            }
        }
        return true
    }

    companion object {
        private val LETTERS = arrayOf(
            " ",
            "A",
            "B",
            "C",
            "D",
            "E",
            "F",
            "G",
            "H",
            "I",
            "J",
            "K",
            "L",
            "M",
            "N",
            "O",
            "P",
            "Q",
            "R",
            "S",
            "T",
            "U",
            "V",
            "W",
            "X",
            "Y",
            "Z",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6"
        )
        private val NUMBERS = arrayOf(
            " ",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9",
            "10",
            "11",
            "12",
            "13",
            "14",
            "15",
            "16",
            "17",
            "18",
            "19",
            "20",
            "21",
            "22",
            "23",
            "24",
            "25",
            "26",
            "27",
            "28",
            "29",
            "30",
            "31",
            "32"
        )
        private val shadowColor = Color.parseColor("#43000000")
        /**
         * This is the divisor redrawGrid uses when requantising the base cell size.
         */
        private var midScale = 2f
        private var currentLabels = LETTERS
    }
}
