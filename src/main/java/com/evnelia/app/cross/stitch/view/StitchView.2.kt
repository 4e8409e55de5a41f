package com.evnelia.app.cross.stitch.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.bean.RecordNumData
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.StitchPoint
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.navigation.PatternRenderer2
import com.ixtafen.img_loader.recycleWith
import java.util.Stack

class StitchView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr),
    View.OnLayoutChangeListener,
    Handler.Callback {

    companion object {
        /**
         * The companion object holds this value, so every StitchView instance shares it.
         */
        private var currentLabels = LETTERS
    }

    // === 基础数据 ===
    private var rowCount = 1
    private var columnCount = 1
    private var baseScale = 3f
    private var colorCount = 0
    private var aspect = 1.0
    private lateinit var patternBitmap: Bitmap
    private var scaledBitmap: Bitmap? = null
    private var doneGrid: Array<BooleanArray>? = null
    private var filledGrid: Array<BooleanArray>? = null
    private var targetGrid: Array<BooleanArray>? = null
    private var colorGrid: Array<IntArray>? = null
    private var colorIndexGrid: Array<IntArray>? = null
    private var colorBlocks: Array<StitchPiece>? = null
    private var colorMask: Array<Array<BooleanArray>>? = null
    private var columnEdges: Array<Array<BooleanArray>>? = null
    private var pendingStitches = ArrayList<StitchRedoUndoOpt>()
    private var selectedColor = 0
    private val indexList = ArrayList<Int>()

    // === 渲染 ===
    private var gridPaint2 = Paint()
    private val strokePaint = Paint()
    private var tileBitmap: Bitmap? = null
    private var tileCanvas: Canvas? = null
    private var overlayBitmap: Bitmap? = null
    private var auxCanvas: Canvas? = null
    private var cellSize = 1
    private var animCanvas: Canvas? = null
    private var cellSize2 = 1
    private var offsetX2 = 0
    private var offsetY2 = 0

    // === 进度 ===
    private var remainCount = 0
    private var errorCount = 0
    private var lastRemain = 0

    // === 交互 ===
    private var isDrawing = false
    private var dirty = false
    private var saved = false
    private var completed = false
    private var actionMode = 0
    private var toggleState = false

    // === 背景 ===
    private var currentBackground: Bitmap? = null
    private var currentFill: Bitmap? = null
    private var listener: GameListener? = null
    private var currentRecord: RecordNumData? = null

    // === 工具 ===
    private var backStitchTemplate: Bitmap? = null
    private var xfermode: PorterDuffXfermode? = null

    // === 布局 ===
    private val baseCellSize = 46f.dp

    // Scanline flood fill over the connected cells that share the start cell's color
    private fun floodFill(startRow: Int, startCol: Int): Boolean {
        val done = doneGrid ?: return false
        val target = targetGrid ?: return false
        val colors = colorGrid ?: return false
        val blocks = colorBlocks ?: return false

        if (startRow < 0 || startCol < 0 || startRow >= rowCount || startCol >= columnCount) return false
        // A cell is eligible only if it is targeted, not yet done, and has a non-zero colour
        // index. Index 0 has no colour block to fill.
        if (!target[startRow][startCol] || done[startRow][startCol] || colors[startRow][startCol] == 0) return false

        val stack = Stack<StitchPoint>()
        stack.push(StitchPoint(startRow, startCol))
        val colorIdx = colors[startRow][startCol]
        val targetColorKey = colorIdx
        val block = blocks[targetColorKey]
        var modified = false

        val visited = Array(rowCount) { BooleanArray(columnCount) }
        val blockMap = block.map
        // The mask is a per-row copy of the block's map, so the fill only spreads through cells
        // that have the start cell's colour index.
        val mask = Array(rowCount) { BooleanArray(0) }
        for (r in 0 until rowCount) {
            val row = BooleanArray(columnCount)
            System.arraycopy(blockMap[r], 0, row, 0, getColumns())
            mask[r] = row
        }

        val startStitch = toggleCell(startRow, startCol, targetColorKey)
        if (startStitch != null) {
            pendingStitches.add(StitchRedoUndoOpt(startRow, startCol, targetColorKey, startStitch))
            saved = false
        }

        while (!stack.isEmpty()) {
            val current = stack.pop()
            if (visited[current.row][current.column]) continue

            var top = current.row
            var bottom = current.row
            var center = current.column

            // Both scans stop one cell past the run, so top and bottom are moved back by one
            // afterwards.
            while (--top >= 0 && mask[top][center]) Unit
            while (++bottom < rowCount && mask[bottom][center]) Unit

            top++
            bottom--

            var colorKey = targetColorKey
            if (top <= bottom) {
                for (y in top..bottom) {
                    visited[y][center] = true
                    val stitch = toggleCell(y, center, colorKey)
                    if (stitch != null) {
                        pendingStitches.add(StitchRedoUndoOpt(y, center, colorKey, stitch))
                        saved = false
                        modified = true
                    }
                }
            }
            if (center < columnCount - 1) {
                if (top < bottom) {
                    for (y in top until bottom) {
                        // Seeds one cell per run in the neighbouring column: a cell whose next row
                        // down is outside the mask ends a run. For example, if rows 2 to 3 and 5
                        // to 9 are in the neighbouring column and top..bottom is 0..6, rows 3 and
                        // 6 are pushed.
                        if (mask[y][center + 1] && !visited[y][center + 1] && !mask[y + 1][center + 1]) {
                            stack.push(StitchPoint(y, center + 1))
                        }
                    }
                }
                // The bottom row of the run is always tested. It seeds a neighbouring run that
                // goes on below bottom, which the loop above stops short of.
                if (mask[bottom][center + 1] && !visited[bottom][center + 1]) {
                    stack.push(StitchPoint(bottom, center + 1))
                }
            }
            if (center > 0) {
                if (top < bottom) {
                    for (y in top until bottom) {
                        if (mask[y][center - 1] && !visited[y][center - 1] && !mask[y + 1][center - 1]) {
                            stack.push(StitchPoint(y, center - 1))
                        }
                    }
                }
                if (mask[bottom][center - 1] && !visited[bottom][center - 1]) {
                    stack.push(StitchPoint(bottom, center - 1))
                }
            }
        }

        // invalidate runs on both paths, but completion and dirty are only updated when a fill
        // changed cells.
        if (modified) {
            checkCompletion(completeFirst = true)
            dirty = true
            invalidate()
        } else {
            invalidate()
        }
        return modified
    }

    private fun initBitmaps() {
        // Integer division rounds down, so the +1 keeps the tile at least as wide as the screen.
        // For example, 1080 / 50 gives 21, plus 1 is 22, and 22 × 50 = 1100 pixels.
        cellSize = resources.displayMetrics.widthPixels / columnCount + 1
        val tileW = columnCount * cellSize
        val tileH = cellSize * rowCount

        // tileBitmap
        val bmp = Bitmap.createBitmap(tileW, tileH, Bitmap.Config.ARGB_8888)
        tileBitmap = bmp
        tileCanvas = Canvas(bmp)

        // overlayBitmap
        val overlayW = columnCount * cellSize
        val overlayH = cellSize * rowCount
        val overlay = Bitmap.createBitmap(overlayW, overlayH, Bitmap.Config.ARGB_8888)
        overlayBitmap = overlay
        auxCanvas = Canvas(overlay)

        // The background piece repeats in both directions, so one small drawable covers any grid
        // size.
        gridPaint2.shader = BitmapShader(BitmapFactory.decodeResource(resources, R.drawable.bg_piece5), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        bmp.recycleWith()
        overlay.recycleWith()
    }

    private fun drawCellBorders(row: Int, col: Int) {
        val mask = colorMask ?: return
        val columnMask = columnEdges ?: return
        val canvas = animCanvas ?: return

        val x = (offsetX2 + col * cellSize2).toFloat()
        val y = (offsetY2 + row * cellSize2).toFloat()
        val r = x + cellSize2
        val b = y + cellSize2

        // 上边
        if (!mask[row][col][0]) canvas.drawLine(x, y, r, y, strokePaint)
        // 下边
        if (!mask[row + 1][col][1]) canvas.drawLine(x, b, r, b, strokePaint)
        // 左边
        if (!columnMask[row][col][0]) canvas.drawLine(x, y, x, b, strokePaint)
        // 右边
        if (!columnMask[row][col + 1][1]) canvas.drawLine(r, y, r, b, strokePaint)
    }

    private fun refreshNeighbors(row: Int, col: Int) {
        val mask = colorMask ?: return
        val columnMask = columnEdges ?: return
        val canvas = animCanvas ?: return

        // The edge flag is read before the bounds check. This works only because the edge arrays
        // have one extra row and column.
        if (mask[row][col][0] && row > 0) {
            val r = row - 1
            drawCell(canvas, r, col, offsetX2 + col * cellSize2, offsetY2 + r * cellSize2, true)
            drawCellBorders(r, col)
        }
        if (mask[row + 1][col][1] && row < rowCount - 1) {
            val r = row + 1
            drawCell(canvas, r, col, offsetX2 + col * cellSize2, offsetY2 + r * cellSize2, true)
            drawCellBorders(r, col)
        }
        if (columnMask[row][col][0] && col > 0) {
            val c = col - 1
            drawCell(canvas, row, c, offsetX2 + c * cellSize2, offsetY2 + row * cellSize2, true)
            drawCellBorders(row, c)
        }
        if (columnMask[row][col + 1][1] && col < columnCount - 1) {
            val c = col + 1
            drawCell(canvas, row, c, offsetX2 + c * cellSize2, offsetY2 + row * cellSize2, true)
            drawCellBorders(row, c)
        }
    }

    private fun applyProgress(record: RecordNumData?) {
        val r = record ?: return
        val blocks = colorBlocks ?: return
        val done = doneGrid ?: return
        val target = targetGrid ?: return
        val filled = filledGrid ?: return

        // 自动保存（进度变化大时）
        if (Math.abs(lastRemain - remainCount) + Math.abs(colorCount - errorCount) > 100) {
            listener?.onAutoSave()
            lastRemain = remainCount
            colorCount = errorCount
        }

        if (r.totalError != errorCount) listener?.onUpdateError(errorCount)

        var total = 0
        var colorFinished = false

        // Block 0 is skipped, so colorRemains is offset by one: block i reads colorRemains[i - 1].
        for (i in 1 until blocks.size) {
            val color = blocks[i]
            val map = color.map
            val oldRemain = color.remainNum
            val newRemain = r.colorRemains[i - 1]
            total += oldRemain

            // The map is recounted only when a colour moves between finished (0) and unfinished.
            // Other changes are taken as reported.
            if (oldRemain != newRemain && (oldRemain == 0 || newRemain == 0)) {
                var count = 0
                for (y in 0 until rowCount) {
                    for (x in 0 until columnCount) {
                        // A cell counts as remaining if it is targeted and either not done or
                        // marked filled. The same rule is used in checkCompletion and
                        // recountRemaining.
                        if (map[y][x] && target[y][x] && (!done[y][x] || filled[y][x])) count++
                    }
                }
                if (count != oldRemain) {
                    color.remainNum = count
                    total += count - oldRemain
                    colorFinished = true
                }
                listener?.onColorFinishStateChange(i)
            }
        }

        if (total != remainCount || colorFinished) updateStitchCounts()
        if (r.totalRemain != remainCount) listener?.onProgressChange(remainCount)

        // Remaining counts are reported only within the last 100 stitches, or when the total first
        // drops to 100 or below.
        if (((remainCount <= 100 && r.totalRemain != remainCount) || (remainCount > 100 && r.totalRemain <= 100))) {
            listener?.onUpdateRemain(remainCount)
            if (remainCount == 0) {
                checkCompletion(completeFirst = true)
            } else if (remainCount % 10 == 0) {
                // Every tenth stitch near the end, the counts are checked against a full grid
                // scan.
                if (!recountRemaining()) listener?.onUpdateRemain(remainCount)
            }
        }

        // dirty is set by a successful fill. The pending prop use is reported once here, then the
        // flag is reset.
        if (dirty) {
            dirty = false
            isDrawing = false
            listener?.useProp(actionMode)
        }
        // The record is cleared so each progress record is applied only once.
        currentRecord = null
    }

    private fun checkCompletion(completeFirst: Boolean = true) {
        val done = doneGrid ?: return
        val target = targetGrid ?: return
        val filled = filledGrid ?: return
        val blocks = colorBlocks ?: return
        val colors = colorGrid ?: return
        var allDone = true
        for (y in 0 until rowCount) {
            for (x in 0 until columnCount) {
                if (target[y][x] && (!done[y][x] || filled[y][x])) {
                    blocks[colors[y][x]].incrementRemainNum()
                    allDone = false
                }
            }
        }
        // completeFirst decides whether onFinish fires. completed is set either way.
        if (allDone) {
            completed = true
            if (completeFirst) listener?.onFinish()
        } else if (selectedColor != 0 && blocks[selectedColor].remainNum == 0) {
            listener?.onColorFinishStateChange(selectedColor)
        }
    }

    /**
     * Returns true when the counts already match, or when the grids are not ready. It returns
     * false after it has rebuilt the per-colour and total counts.
     */
    private fun recountRemaining(): Boolean {
        val done = doneGrid ?: return true
        val target = targetGrid ?: return true
        val filled = filledGrid ?: return true
        val blocks = colorBlocks ?: return true
        val colors = colorGrid ?: return true

        var actual = 0
        for (i in 0 until rowCount) {
            for (j in 0 until columnCount) {
                if (target[i][j] && (!done[i][j] || filled[i][j])) actual++
            }
        }

        if (actual == remainCount) return true

        for (color in blocks) {
            // Colours flagged isClear keep their stored count, and all others are rebuilt from
            // zero.
            if (!color.isClear) color.remainNum = 0
        }
        for (y in 0 until rowCount) {
            for (x in 0 until columnCount) {
                if (target[y][x] && (!done[y][x] || filled[y][x])) {
                    blocks[colors[y][x]].incrementRemainNum()
                }
            }
        }
        remainCount = actual
        return false
    }

    private fun drawTiles(canvas: Canvas, startRow: Int, startCol: Int, endRow: Int, endCol: Int, offsetX: Int, offsetY: Int, cellSize: Int) {
        var y = offsetY + startRow * cellSize
        // Both ranges are inclusive, and x goes back to the left edge on each row.
        for (i in startRow..endRow) {
            var x = offsetX + startCol * cellSize
            for (j in startCol..endCol) {
                drawCell(canvas, i, j, x, y, true)
                x += cellSize
            }
            y += cellSize
        }
    }

    private fun drawGridLines(canvas: Canvas, startRow: Int, startCol: Int, endRow: Int, endCol: Int, offsetX: Int, offsetY: Int, cellSize: Float) {
        val mask = colorMask ?: return
        val columnMask = columnEdges ?: return

        // 横向线
        for (y in startRow..endRow + 1) {
            // An edge is hidden only when both of its flags are true. Runs of visible edges along
            // a line are merged into one drawLine call.
            var visible = mask[y][startCol][0] and mask[y][startCol][1]
            var startX = startCol * cellSize + offsetX
            val startY = y * cellSize + offsetY
            for (x in startCol + 1..endCol) {
                if (visible != (mask[y][x][0] and mask[y][x][1])) {
                    val endX = x * cellSize + offsetX
                    if (!visible) canvas.drawLine(startX, startY, endX, startY, strokePaint)
                    visible = !visible
                    startX = endX
                }
            }
            // Closes a visible run that reaches the end of the range at column endCol + 1.
            if (!visible) canvas.drawLine(startX, startY, (endCol + 1) * cellSize + offsetX, startY, strokePaint)
        }

        // 纵向线
        for (x in startCol..endCol + 1) {
            var visible = columnMask[startRow][x][0] and columnMask[startRow][x][1]
            var startY = startRow * cellSize + offsetY
            val startX = x * cellSize + offsetX
            for (y in startRow + 1..endRow) {
                if (visible != (columnMask[y][x][0] and columnMask[y][x][1])) {
                    val endY = y * cellSize + offsetY
                    if (!visible) canvas.drawLine(startX, startY, startX, endY, strokePaint)
                    visible = !visible
                    startY = endY
                }
            }
            if (!visible) canvas.drawLine(startX, startY, startX, (endRow + 1) * cellSize + offsetY, strokePaint)
        }
    }

    private fun drawColorPiece(row: Int, col: Int, cols: Array<IntArray>, blocks: Array<StitchPiece>, block: StitchPiece = blocks[cols[row][col]]) {
        // The tinted cell bitmap is cached on the block, so each colour is tinted once. The scaled
        // pattern is shared by all colours.
        var bitmap = block.protectBitmap
        if (bitmap == null) {
            var scaled = scaledBitmap
            if (scaled == null) {
                scaled = Bitmap.createScaledBitmap(patternBitmap, cellSize, cellSize, true)
                scaledBitmap = scaled
            }
            bitmap = PatternRenderer2.tintBitmap(scaled, block.color).also { block.protectBitmap = it }
        }
        // Draws in tile coordinates without the view offsets, at cellSize per cell.
        tileCanvas?.drawBitmap(bitmap, (col * cellSize).toFloat(), (row * cellSize).toFloat(), null)
    }


}
