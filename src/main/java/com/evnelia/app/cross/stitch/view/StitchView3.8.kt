/*
 * A zoomable, pannable pattern view that sizes its zoom limits from the heap, builds a magnifier
 * bitmap and mask, loads the pattern, blank and warning bitmaps, and keeps undo and redo history
 * as lists of StitchRedoUndoOpt. Panning momentum is handled by FlingAnimator, which moves the
 * outer offsetX and offsetY on each frame. It calls moveAxisX and moveAxisY to apply the move,
 * then redrawView or settleAxis to repaint. When an axis crosses its bounds, the running animator
 * cancels itself and starts a replacement with that axis locked or unlocked.
 */
package com.evnelia.app.cross.stitch.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Vibrator
import android.util.AttributeSet
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.bean.StitchRedoUndoOpt
import com.evnelia.app.cross.stitch.helper.StitchHelper
import com.evnelia.app.cross.stitch.kotlin.ScreenUtils
import com.ixtafen.sp_state_notifier.flag.b_2
import java.util.ArrayDeque
import java.util.Stack
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

class StitchView3 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), View.OnLayoutChangeListener, Handler.Callback {

    /**
     * These zoom levels live in the companion, so every instance shares them and each new view
     * overwrites them in the init block below.
     */
    companion object {
        private var ZOOM_MIN: Float = 1f
        private var ZOOM_MID: Float = 2f
        private var ZOOM_MAX: Float = 4f
        private val BACKGROUND_COLOR: Int = Color.parseColor("#FFE9E8E4")
        private val LINE_COLOR: Int = Color.parseColor("#FF9a9078")
    }

    private var isPlacing = false
    private var isLoaded = false
    private var isAnimating = false
    private var swapAlpha = 0f
    private var lockBrightness = false
    private var lineWidth = 0
    private var flingScale = 2f
    private val baseScale: Float = 2f

    // Use lower zoom levels when half of the heap cannot hold five screen-sized bitmaps
    init {
        val displayMetrics = resources.displayMetrics
        val memoryClass = Runtime.getRuntime().maxMemory() / 2
        // Four bytes per ARGB_8888 pixel, times five screens: on a 1080x2340 display that is
        // 50,544,000 bytes, so a 96 MB heap (half is 50,331,648) switches to the 2/4/8 levels.
        val bitmapSize = displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * 5
        if (memoryClass < bitmapSize) {
            ZOOM_MIN = 2f
            ZOOM_MID = 4f
            ZOOM_MAX = 8f
        } else {
            ZOOM_MIN = 1f
            ZOOM_MID = 2f
            ZOOM_MAX = 4f
        }
    }

    private var mode = 1
    private var brushSize = 1
    private var labelCols = 1
    private var canDrawLabel = true
    private var touchEnabled = true
    private val stateNotifier = b_2()

    /**
     * Square magnifier image whose side is 210 times ScreenUtils.getScale(), truncated to whole
     * pixels.
     */
    private var magnifierBitmap: Bitmap = resources.displayMetrics.run {
        val size = (ScreenUtils.getScale() * 210).toInt()
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    }
    /**
     * Drawing through this canvas writes into magnifierBitmap, not onto the screen.
     */
    private var canvas = Canvas(magnifierBitmap)
    private var drawPaint = Paint()
    private var srcInXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    private var maskBitmap = run {
        val maskSource = BitmapFactory.decodeResource(resources, R.drawable.img_view_mask)
        // Integer arithmetic scales the mask to 612/360 of the magnifier side, so a 420 px
        // magnifier gets a 714 px mask.
        val maskSize = magnifierBitmap.width * 612 / 360
        Bitmap.createScaledBitmap(maskSource, maskSize, maskSize, true)
    }
    /**
     * Negative three eighths of the magnifier side, for example -157.5 for a 420 px magnifier.
     */
    private val magnifierOffset: Float = -magnifierBitmap.width * 3 / 8f

    private var alphaTarget = 1.0f

    private var tempMatrix = Matrix()
    private var alphaFlag = 1
    private var cellPaint = Paint()
    private var gridPaint = Paint()

    private val blankBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_blank5)
    private val blankOutlineBitmap: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.ic_blank_outline5)

    private var patternBitmap: Bitmap = StitchHelper.createPattern(
        BitmapFactory.decodeResource(resources, StitchHelper.getRes()),
        blankOutlineBitmap
    )
    private var bitmapA = patternBitmap
    private var bitmapB = patternBitmap
    private var outlineBitmapA = blankOutlineBitmap
    private var outlineBitmapB = blankOutlineBitmap
    private var blankBitmapA = blankBitmap
    private var blankBitmapB = blankBitmap

    private var cellCountX = 1
    private var cellCountY = 1
    private var cellDisplaySize = 1
    private var cellHeight = 1
    private var cellWidth = 1

    private var fitScale = 1f
    private var minScale = 1f
    private var fitMaxScale = 1f
    private var maxScale = 1f
    private var dpSize = 1
    private var lineScale = 1.5f
    private var edgeMargin = 2
    private var gridStep = 1

    private val drawMatrix = Matrix()
    private val bitmapPaint = Paint()
    private val borderPaint = Paint()
    private var density = resources.displayMetrics.density
    private val backgroundPaint = Paint()
    private var alphaA = 255
    private var alphaB = 255
    /**
     * Clearing flag bits 1 and 3 removes anti-aliasing and bitmap filtering from paints while this
     * filter is applied, and sets no flags.
     */
    private val drawFilter = PaintFlagsDrawFilter(3, 0)
    private val clearXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    private val cellRect = Rect()
    private val cellMatrix = Matrix()
    private val srcRect = Rect()
    private val cellPaint2 = Paint().apply {
        style = Paint.Style.FILL
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
    }
    private var touchMode = 1
    /**
     * Reads ZOOM_MID after the memory check above has run, so it picks up the level chosen for
     * this device.
     */
    private var baseScale2 = ZOOM_MID
    private var needInit = true

    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    /**
     * Messages go to this view's handleMessage on the looper of the thread that constructs the
     * view.
     */
    private val messageHandler = Handler(this)
    private val flingFriction = 0.66f
    private val flingDecay = 0.8f
    /**
     * 80 dp converted to pixels.
     */
    private var dpSizeF = resources.displayMetrics.density * 80

    /**
     * The 10 is only an initial capacity, so the deque grows beyond it; each entry is one list of
     * operations undone or redone together.
     */
    private var undoStack = ArrayDeque<ArrayList<StitchRedoUndoOpt>>(10)
    private var redoStack = Stack<ArrayList<StitchRedoUndoOpt>>()

    private var currentStroke = ArrayList<StitchRedoUndoOpt>()
    private val changedTiles = ArrayList<Int>(16)
    private val historyB = ArrayList<Int>(16)
    private val colorHistory = ArrayList<Int>(16)

    /**
     * Kotlin runs initializers in declaration order, so initPaints and initData see the fields
     * above already set, while touchSlopSquare and warningBitmap below are not yet assigned.
     */
    init {
        initPaints()
        initData()
    }

    /**
     * Squared so that drag distances can be compared as squared sums without taking a square root.
     */
    private var touchSlopSquare = ViewConfiguration.get(context).scaledTouchSlop.let { it * it }

    private val warningBitmap: Bitmap

    // Pattern-sized bitmap with the warning icon drawn inset by 10% on each side
    init {
        val patternSize = patternBitmap.width
        warningBitmap = Bitmap.createBitmap(patternSize, patternSize, Bitmap.Config.ARGB_8888)
        val patternCanvas = Canvas(warningBitmap)
        val warningIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_blank_warning)
        val iconRect = Rect(0, 0, warningIcon.width, warningIcon.height)
        val dstRect = RectF(
            warningBitmap.width * 0.1f,
            warningBitmap.height * 0.1f,
            warningBitmap.width * 0.9f,
            warningBitmap.height * 0.9f
        )
        val iconPaint = Paint()
        iconPaint.isFilterBitmap = true
        patternCanvas.drawBitmap(warningIcon, iconRect, dstRect, iconPaint)
        // Registered last, after all bitmaps exist, so layout callbacks never see a half-built
        // view.
        addOnLayoutChangeListener(this)
    }

    // ===================== 惯性滑动 =====================
    private inner class FlingAnimator(
        private val velocityX: Float,
        private val velocityY: Float,
        private val lockX: Boolean,
        private val lockY: Boolean
    ) : ValueAnimator(), ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
        /**
         * Set in start() so that the first frame measures time from launch.
         */
        private var lastTime: Long = 0
        /**
         * Overall speed is the length of the velocity vector, in offset units per millisecond,
         * since updates multiply it by elapsed milliseconds.
         */
        private var speed = sqrt((velocityX * velocityX + velocityY * velocityY).toDouble()).toFloat()
        private val isStopped: Boolean
        private val dirX: Float
        private val dirY: Float
        private var isCancelled = false

        init {
            // A zero vector has no direction, so a placeholder direction is stored and no values
            // or listeners are attached; start() then returns without running.
            isStopped = speed == 0f
            if (isStopped) {
                dirX = 1f
                dirY = dirX
            } else {
                dirX = velocityX / speed
                dirY = velocityY / speed
                isCancelled = false
                // The animated value is the current speed, falling from the initial magnitude to
                // zero.
                super.setFloatValues(speed, 0f)
                super.addUpdateListener(this)
                super.addListener(this)
            }
        }

        /**
         * Marks a hand-off to a replacement animator so that onAnimationEnd clears locks and fling
         * state but skips settling and dispatchSmartDiff.
         */
        override fun cancel() {
            isCancelled = true
            super.cancel()
        }

        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            resetFlingX()
            resetFlingY()
            clearLockX()
            clearLockY()
            // Only a natural end, or a stop through super.cancel(), settles out-of-bounds content
            // and dispatches the result.
            if (!isCancelled) {
                if (isOutOfBoundsY || isOutOfBoundsX) {
                    settleAxis()
                } else {
                    redrawView()
                    invalidate()
                }
                dispatchSmartDiff()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationUpdate(animation: ValueAnimator) {
            val nSpeed = animation.animatedValue as Float

            val nNow = System.currentTimeMillis()
            val deltaTime = (nNow - lastTime).toInt()
            // Trapezoid rule over the frame: with speed falling from 2 to 1.6 across 16 ms, the
            // distance is (2 + 1.6) / 2 * 16 = 28.8.
            val dis = ((nSpeed + speed) / 2 * deltaTime)
            lastTime = nNow
            speed = nSpeed

            // A locked axis moves at its constant starting velocity instead of the decaying speed
            // along the direction vector.
            if (this.lockX) {
                offsetX += velocityX * deltaTime
            } else {
                offsetX += dirX * dis
            }
            if (this.lockY) {
                offsetY += velocityY * deltaTime
            } else {
                offsetY += dirY * dis
            }
            val changeX = moveAxisX(flag = true)
            val changeY = moveAxisY(flag = true)

            // Neither axis moved, so the fling stops through super.cancel(). Because isCancelled
            // stays false, onAnimationEnd still settles and dispatches.
            if (!(changeX || changeY)) {
                if (isOutOfBoundsX) {
                    redrawView()
                } else {
                    settleAxis()
                }
                invalidate()
                isCancelled = false
                super.cancel()
                return
            }

            // The X offset is inside the range [minY, dragX]. If X was locked, it has come back in
            // bounds and is released.
            if (!(offsetX > dragX || offsetX < minY)) {
                if (this.lockX) {
                    this.cancel()
                    if (isOutOfBoundsX) {
                        redrawView()
                    } else {
                        settleAxis()
                    }
                    invalidate()
                    if (speed != 0f) {
                        // The replacement keeps the current speed and direction. cancel() runs
                        // first so that this animator's onAnimationEnd clears the locks before the
                        // new start() sets them again.
                        FlingAnimator(
                            speed * dirX,
                            speed * dirY,
                            false,
                            offsetY > dragY || offsetY < maxY
                        )
                            .start()
                    }
                    return
                }
            } else if (!this.lockX) {
                this.cancel()
                if (isOutOfBoundsX) {
                    redrawView()
                } else {
                    settleAxis()
                }
                invalidate()
                if (speed != 0f) {
                    FlingAnimator(
                        speed * dirX,
                        speed * dirY,
                        true,
                        offsetY > dragY || offsetY < maxY
                    )
                        .start()
                }
                return
            }

            // Same hand-off rules as for X, applied to offsetY and the range [maxY, dragY].
            if (!(offsetY > dragY || offsetY < maxY)) {
                if (this.lockY) {
                    this.cancel()
                    if (isOutOfBoundsX) {
                        redrawView()
                    } else {
                        settleAxis()
                    }
                    invalidate()
                    if (speed != 0f) {
                        FlingAnimator(
                            speed * dirX,
                            speed * dirY,
                            offsetX > dragX || offsetX < minY,
                            false
                        )
                            .start()
                    }
                    return
                }
            } else if (!this.lockY) {
                this.cancel()
                if (isOutOfBoundsX) {
                    redrawView()
                } else {
                    settleAxis()
                }
                invalidate()
                if (speed != 0f) {
                    FlingAnimator(
                        speed * dirX,
                        speed * dirY,
                        offsetX > dragX || offsetX < minY,
                        true
                    )
                        .start()
                }
                return
            }

            // No bounds change happened this frame: repaint according to whether X is out of
            // bounds, and keep animating.
            if (isOutOfBoundsX) {
                redrawView()
            } else {
                settleAxis()
            }
            invalidate()
        }

        override fun start() {
            // A zero-speed fling never starts, so it also never calls setFlingAnimator or sets any
            // axis lock.
            if (isStopped) {
                return
            }
            this.lastTime = System.currentTimeMillis()
            if (this.lockX) {
                setAxisLockX(true)
            }
            if (this.lockY) {
                setAxisLockY(true)
            }
            if (this.lockX || this.lockY) {
                // Duration grows with the square root of speed: a speed of 4 gives 120 ms when an
                // axis is locked, or 1200 ms with deceleration when free.
                duration = (abs(speed).toDouble().pow(0.5) * 60f).toInt().toLong()
            } else {
                interpolator = DecelerateInterpolator()
                duration = (abs(speed).toDouble().pow(0.5) * 600f).toInt().toLong()
            }
            // Registers this animator with the outer view before starting it, so a later
            // interaction can reach and cancel it.
            setFlingAnimator(this)
            super.start()
        }
    }
}
