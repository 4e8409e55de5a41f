/*
 * Image helpers for a grid-style preview: per-pixel blending of two textures, proportional
 * scaling, grayscale conversion, colour-matrix tinting, and a bounding-box search over a boolean
 * mask. buildPreviewBitmap ties most of them together. It can crop the source to the pixels that
 * match a colour in resBitmap, then enlarges every source pixel into a square cell sized from the
 * screen width. Depending on the record's flags, it paints a tiled background, tinted per-cell
 * textures and a grayscale overlay. Because this is an object, scaledBackground and drawableIndex
 * are process-wide state shared by every caller.
 */
package com.evnelia.app.cross.stitch.navigation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import androidx.core.graphics.get
import androidx.core.graphics.scale
import androidx.core.graphics.set
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.model.WorkRecord
import com.evnelia.app.cross.stitch.util.ViewUtil
import kotlin.math.max

/**
 * Singleton holder, so the two mutable fields below persist across calls.
 */
object PatternRenderer2 {
    /**
     * Written only by scaleToPreview; blendPatterns shadows this name with a local and never
     * touches the field.
     */
    private var scaledBackground: Bitmap? = null
    private val drawables = arrayOf(
        R.drawable.pattern3
    )
    /**
     * Read by nextDrawable, which resets it to 0 whenever it is at or past the end of drawables.
     */
    private var drawableIndex = 0

    /**
     * Builds each output pixel from two pattern channels and two background channels: alpha comes
     * from the pattern's green, blue from the pattern's blue scaled by that alpha, and red and
     * green split the background's red according to how far its red exceeds its green.
     */
    fun blendPatterns(pattern: Bitmap, background: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(pattern.width, pattern.height, Bitmap.Config.ARGB_8888)
        // Only the widths are compared, but when they differ the background is resized to both of
        // the pattern's dimensions.
        val scaledBackground = if (pattern.width != background.width) {
            background.scale(pattern.width, pattern.height)
        } else {
            background
        }
        val threshold = 0x40  // 阈值，控制颜色融合范围
        for (x in 0 until pattern.width) {
            for (y in 0 until pattern.height) {
                // The pattern's green channel doubles as output alpha; red below shrinks as that
                // alpha grows.
                val alpha = Color.green(pattern.getPixel(x, y))
                val blue = Color.blue(pattern.getPixel(x, y))
                val patternRed = Color.red(scaledBackground.getPixel(x, y))
                val patternGreen = Color.green(scaledBackground.getPixel(x, y))
                val green = max((patternRed - patternGreen), 0)
                val red = 255 - alpha
                val red2 = patternRed * red / 255
                // Worked pixel: pattern green 200 and blue 100, background red 180 and green 150
                // give green=30, red=55 and red2=38, so argb(200, 25, 13, 78).
                result.setPixel(
                    x, y,
                    Color.argb(
                        alpha,
                        (green / threshold.toFloat() * red).toInt(),
                        red2 - (green / threshold.toFloat() * red).toInt(),
                        blue * alpha / 255
                    )
                )
            }
        }
        return result
    }

    /**
     * Shrinks the bitmap by the factor 116/500 and stores a background of the same size in the
     * scaledBackground field as a side effect.
     */
    fun scaleToPreview(bitmap: Bitmap, blendBg: Bitmap): Bitmap {
        val lineCount = 500//图纸格子
        val lineCount2 = 116//缩放格子
        // Integer math truncates: a 1000x800 bitmap becomes 232x185.
        val w = bitmap.width * lineCount2 / lineCount
        val h = bitmap.height * lineCount2 / lineCount
        val result = bitmap.scale(w, h)
        scaledBackground = if (w != blendBg.width) {
            blendBg.scale(w, h)
        } else {
            blendBg
        }
        return result
    }

    /**
     * 将原图转为灰度图像
     */
    fun toGrayscale(original: Bitmap): Bitmap {
        val width = original.width
        val height = original.height
        val grayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Maps each distinct source colour to its gray value, so toGrayColor runs once per colour
        // rather than once per pixel.
        val colorCache = HashMap<Int, Int>()

        // Here x walks rows and y walks columns, which is why the KTX get/set calls pass (y, x).
        for (x in 0..<height) {
            for (y in 0..<width) {
                val pixel = original[y, x]
                // Pixels equal to 0 are skipped and stay transparent in the freshly allocated
                // output; every other pixel, even a semi-transparent one, becomes opaque gray.
                if (pixel != 0) {
                    if (colorCache.containsKey(pixel)) {
                        grayscale[y, x] = colorCache[pixel]!!
                    } else {
                        val grayArgb = toGrayColor(pixel)
                        grayscale[y, x] = grayArgb
                        colorCache[pixel] = grayArgb
                    }
                }
            }
        }
        return grayscale
    }

    /**
     * Weighted luma in percent, with +50 for rounding to nearest: (200, 100, 50) gives (6000 +
     * 5900 + 550 + 50) / 100 = 125.
     */
    fun toGrayColor(pixel: Int): Int {
        val gray = (Color.red(pixel) * 30 +
                Color.green(pixel) * 59 +
                Color.blue(pixel) * 11 + 50) / 100
        return Color.argb(255, gray, gray, gray)
    }

    /**
     * Returns the resource at drawableIndex and never advances it.
     */
    fun nextDrawable(): Int {
        if (drawableIndex >= drawables.size) {
            drawableIndex = 0
        }
        return drawables[drawableIndex]
    }

    // 用颜色矩阵给位图着色
    fun tintBitmap(bitmap: Bitmap, tintColor: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height

        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Row-major 4x5 matrix: each colour row adds (tint channel − 50)/255 times the source
        // alpha, so an opaque dark pixel (20, 20, 20) with tint red 150 gets red 60 + 100 = 160.
        // The last row yields alpha 255 for every pixel.
        val matrix = ColorMatrix().apply {
            set(
                floatArrayOf(
                    1f, 1f, 1f,
                    (Color.red(tintColor) - 50) / 255f, 0f,
                    0.7490196f, 1f, 1f,
                    (Color.green(tintColor) - 50) / 255f, 0f,
                    0f, 1f, 1f,
                    (Color.blue(tintColor) - 50) / 255f, 0f,
                    0f, 0f, 0f, 0f, 255f
                )
            )
        }
        val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) }
        Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }

    // 找到 x, y, x1, y1 的边界值
    fun findBoundingRect(matrix: Array<BooleanArray>): Rect {
        // matrix is indexed [row][column] and must have at least one row; matrix[0] sets the
        // column count for all rows.
        val rows = matrix.size
        val cols = matrix[0].size
        val lastRow = rows - 1
        val lastCol = cols - 1
        // Despite the names, minx and maxx hold row indices, and miny and maxy hold column
        // indices.
        var minx = 0
        var miny = 0
        var maxx = 0
        var maxy = 0
        // 按行找到第一个为 true 的格子
        var found = false
        first@ for (i in 0 until rows) {
            for (j in 0 until cols) {
                if (matrix[i][j]) {
                    minx = i
                    miny = j
                    maxx = i
                    maxy = j
                    found = true
                    break@first
                }
            }
        }
        // With no true cell, the result collapses to the single bottom-right cell.
        if (!found) {
            minx = lastRow
            miny = lastCol
            maxx = lastRow
            maxy = lastCol
        }
        // 从最后一行往上找到最后一个含 true 的行
        last@ for (i in lastRow downTo minx) {
            // Scanning right-to-left in the lowest row that has a true cell finds that row's
            // rightmost true cell, which can widen the columns in either direction.
            for (j in lastCol downTo 0) {
                if (matrix[i][j]) {
                    if (j < miny) {
                        miny = j
                    }
                    if (j > maxy) {
                        maxy = j
                    }
                    maxx = i
                    break@last
                }
            }
        }
        // 左边界
        left@ for (j in 0 until miny) {
            // Only columns left of the current left edge are searched, restricted to rows between
            // the top and bottom found so far.
            for (i in minx..maxx) {
                if (matrix[i][j]) {
                    miny = j
                    break@left
                }
            }
        }
        // 右边界
        right@ for (j in lastCol downTo maxy + 1) {
            // Mirrors the left search for columns right of the current right edge.
            for (i in minx..maxx) {
                if (matrix[i][j]) {
                    maxy = j
                    break@right
                }
            }
        }
        // Bounds are inclusive. For trues at (row 1, col 3) and (row 2, col 1), the result is
        // Rect(1, 1, 3, 2), which callers widen by +1 to a size of 3x2.
        return Rect(miny, minx, maxy, maxx)
    }

    /**
     * Returns an image cropWidth*scale by cropHeight*scale, where each source pixel becomes a
     * scale-by-scale square.
     */
    fun buildPreviewBitmap(context: Context, record: WorkRecord, srcBitmap: Bitmap, resBitmap: Bitmap?, color: Int): Bitmap {
        var croppedBitmap = srcBitmap
        var offsetX = 0
        var offsetY = 0
        // 根据传入的 srcBitmap 计算按照 resBitmap 的 color 抠出来的图像
        val (cropWidth, cropHeight) = if (resBitmap != null && color != Color.WHITE) {
            // resBitmap acts as a colour mask: the bounding box of its pixels equal to color
            // decides the crop, and srcBitmap is read at the same coordinates.
            val resWidth = resBitmap.width
            val resHeight = resBitmap.height
            val matrix = Array(resHeight) { BooleanArray(resWidth) }
            for (y in 0..<resHeight) {
                for (x in 0..<resWidth) {
                    matrix[y][x] = resBitmap.getPixel(x, y) == color
                }
            }
            val boundingRect = findBoundingRect(matrix)
            val width = boundingRect.right - boundingRect.left + 1
            val height = boundingRect.bottom - boundingRect.top + 1
            val paddingPercent = 0.08 // 8%
            // Truncated 8% of the longer side: a 50x30 box gets padding 4 and a 58x38 crop.
            val padding = (max(width, height) * paddingPercent).toInt()
            val newWidth = width + padding * 2
            val newHeight = height + padding * 2
            // These offsets can go negative; they map crop coordinates back into resBitmap in the
            // FLAG_BIT_16 branch.
            offsetX = boundingRect.left - padding
            offsetY = boundingRect.top - padding
            croppedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)

            for (y in boundingRect.top..boundingRect.bottom) {
                for (x in boundingRect.left..boundingRect.right) {
                    if (matrix[y][x]) {
                        // Only masked pixels are copied, shifted so the box starts at (padding,
                        // padding); all other crop pixels stay 0.
                        croppedBitmap[padding - boundingRect.left + x, padding - boundingRect.top + y] =
                            srcBitmap.getPixel(x, y)
                    }
                }
            }
            newWidth to newHeight
        } else {
            val (w, h) = srcBitmap.run { width to height }
            w to h
        }

        // 按屏幕宽度计算放大倍数
        val scale = if (ViewUtil.isTablet(context)) {
            // Integer division plus 1 keeps scale at least 1. On a 1080-pixel-wide phone with
            // cropWidth 58, 540/58 = 9 gives scale 10.
            context.resources.displayMetrics.widthPixels / 3 / cropWidth + 1
        } else {
            context.resources.displayMetrics.widthPixels / 2 / cropWidth + 1
        }
        val scaledBitmap = Bitmap.createBitmap(cropWidth * scale, cropHeight * scale, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(scaledBitmap)
        val factor = scale.toFloat()
        val paint = Paint().apply {
            style = Paint.Style.FILL
        }
        val grayBitmap = toGrayscale(croppedBitmap)
        val matrix = Matrix().apply {
            setScale(factor, factor)
        }
        // Layering depends on the record's flags: tinted cell textures plus a faint gray overlay,
        // or a tiled background under a full gray image, or the gray image alone.
        if (record.hasAllFlags(WorkRecord.FLAG_BIT_16) && resBitmap != null) {
            // 先单独画mask颜色
            val previewBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.pattern3).scale(scale, scale)
            // Both resources are resized to exactly one cell (scale x scale) before blending, so
            // one tinted copy fills one cell.
            val previewBlendBg = BitmapFactory.decodeResource(context.resources, R.drawable.ic_blank_outline5).scale(scale, scale)
            val compareBitmap = blendPatterns(previewBitmap, previewBlendBg)
            val bgColorBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.bg_piece5)
            val bgColorShader = BitmapShader(bgColorBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            paint.shader = bgColorShader
            canvas.drawRect(0f, 0f, scaledBitmap.width.toFloat(), scaledBitmap.height.toFloat(), paint)
            // Tinting allocates a new bitmap, so results are reused per distinct pixel colour.
            val colorCache = HashMap<Int, Bitmap>(32)
            for (y in 0..<cropHeight) {
                for (x in 0..<cropWidth) {
                    val mx = x + offsetX
                    val my = y + offsetY
                    // Cells outside resBitmap, or whose mask pixel differs from color, get a
                    // tinted texture; matching cells keep only the tiled background.
                    if (mx !in 0..<resBitmap.width || my !in 0..<resBitmap.height || resBitmap.getPixel(mx, my) != color) {
                        val pixel = croppedBitmap[x, y]
                        val pixelCompare = colorCache[pixel] ?: tintBitmap(compareBitmap, pixel).also { colorCache[pixel] = it }
                        canvas.drawBitmap(pixelCompare, (x * scale).toFloat(), (y * scale).toFloat(), null as Paint?)
                    }
                }
            }
            // 把灰度影像单画
            paint.apply {
                isFilterBitmap = false
                // An alpha of 51 out of 255 draws the gray image at about 20% opacity over the
                // tinted cells, and turning filtering off keeps cell edges hard.
                alpha = 51
            }
            canvas.drawBitmap(grayBitmap, matrix, paint)
        } else if (record.hasAllFlags(WorkRecord.FLAG_BIT_8)) {
            // 先画背景
            paint.shader = BitmapShader(BitmapFactory.decodeResource(context.resources, R.drawable.bg_piece5), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            canvas.drawRect(0f, 0f, scaledBitmap.width.toFloat(), scaledBitmap.height.toFloat(), paint)
            // The shader is cleared so the paint used for the gray image carries only the
            // filtering setting.
            paint.shader = null

            // 画灰度影像
            paint.apply {
                isFilterBitmap = false
            }
            canvas.drawBitmap(grayBitmap, matrix, paint)
        } else {
            // 画灰度影像
            paint.apply {
                isFilterBitmap = false
            }
            // With neither flag set, only the gray image is drawn, on a transparent canvas.
            canvas.drawBitmap(grayBitmap, matrix, paint)
        }
        return scaledBitmap
    }
}
