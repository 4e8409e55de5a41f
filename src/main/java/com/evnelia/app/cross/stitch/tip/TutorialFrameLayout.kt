/*
 * Runs a scripted eight-step tutorial as an overlay above the stitch view, covering a pinch or
 * quick tap, tap-filling cells, dragging the canvas, picking a color ball, tap-filling along a
 * previewed path, pressing the mistake button, clearing visible errors, and a closing message.
 * Each step starts from a handler message that sets tutorialStep, points the mask highlight, tip
 * image and message at a target, and fades the overlay in. While insertAtIndex is set, this layout
 * intercepts every touch and forwards gestures that began inside the highlight to its first child.
 * After each lift it posts a check message, whose handler either keeps waiting or fades out and
 * schedules the next step. Hint animations replay on timers until their step ends, and initViews
 * must run before startTutorial.
 */
package com.evnelia.app.cross.stitch.tip

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener
import com.evnelia.app.cross.stitch.ad.TutorialListener
import com.evnelia.app.cross.stitch.view.ColorBallView
import com.evnelia.app.cross.stitch.view.ColorRecyclerView
import com.evnelia.app.cross.stitch.view.StitchView
import kotlin.math.sqrt

/**
 * Implements Handler.Callback so every step start, check and hint replay arrives in handleMessage,
 * and AnimatorUpdateListener so one onAnimationUpdate serves every fadeMask animator.
 */
class TutorialFrameLayout : FrameLayout, Handler.Callback, ValueAnimator.AnimatorUpdateListener {
    private var maskView: TipMaskView? = null
    private var tipImage: ImageView? = null
    private var messageView: TextView? = null
    private var handler: Handler? = null
    private var stitchView: StitchView? = null
    /**
     * Pixel offsets subtracted from a target point when placing the tip image (tipOffsetY here,
     * tipOffsetX below).
     */
    private var tipOffsetY = 0
    private var tipOffsetX = 0
    private var rectMarginTop = 0
    private var rectMarginX = 0
    private var textMargin = 0
    private var skipView: TextView? = null
    /**
     * Current step from 1 to 8; onTouchEvent branches on it, and each hint loop returns without
     * rescheduling once the step has moved past its own.
     */
    private var tutorialStep = 0
    /**
     * True only while the current step accepts input; onTouchEvent drops touches when it is false,
     * which covers the gaps between one step finishing and the next starting.
     */
    private var stepActive = false
    /**
     * Set while a gesture in steps 2–7 is being forwarded and cleared on its lift; preview
     * updates, TMSG_SELECT_TIP and TMSG_MOVE_PREVIEW skip their work while it is set.
     */
    private var dispatchingTouch = false
    /**
     * Chooses how fadeMask animates: false keeps the mask opaque and fades its highlight alpha,
     * true fades the whole mask's alpha. Nothing in this class sets it back to false once a step
     * has set it.
     */
    private var maskFadeMode = false
    /**
     * Top of the stitch view's parent within this layout; it is added to stitch-view pixel
     * positions to convert them into this layout's coordinates.
     */
    private var stitchViewTop = 0
    /**
     * Height of the message box in pixels, used to place the message so that its bottom sits
     * textMargin above a target.
     */
    private var tipHeight = 0
    /**
     * Level passed to startTutorial; only 1 and 2 have targets, and the step methods return early
     * for any other value.
     */
    private var mode = 1
    var listener: TutorialListener? = null
    private var touchDownTime = 0L
    /**
     * Pixel center of step 1's cell target; when the pinch step completes, the stitch view is
     * animated to this point.
     */
    private var centerX = 0f
    private var centerY = 0f
    /**
     * Finger spread recorded when a two-finger pinch began inside the highlight; 0.0 means no
     * spread has been recorded yet.
     */
    private var pinchStartDistance = 0.0
    private var pathAnimatorSet: AnimatorSet? = null
    /**
     * Stitch view offset captured at the start of step 3 and compared against the current offset
     * to measure how far the canvas was dragged.
     */
    private var dragStartOffset: Pair<Float, Float>? = null
    private var dragAnimator: Animator? = null
    private var pathAnimator: Animator? = null
    private var errorAnimatorSet: AnimatorSet? = null
    /**
     * Latched on ACTION_DOWN so a whole gesture is forwarded or dropped as one unit, even if later
     * moves leave the highlight; actionDownInSkip latches the skip button the same way.
     */
    var actionDownInHighlight = false
    var actionDownInSkip = false
    /**
     * While true, touches are intercepted here and addView inserts at index 2; initViews sets it
     * and TMSG_UNLOCK_INSERT clears it after the closing fade.
     */
    private var insertAtIndex = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Sends plain addView calls to index 2 during the tutorial instead of the end of the child
     * list; the mask, tip, message and skip views are appended through super.addView.
     */
    override fun addView(child: View?) {
        if (insertAtIndex) {
            super.addView(child, 2)
        } else {
            super.addView(child)
        }
    }

    /**
     * Builds the overlay views; startTutorial depends on the stitchView and handler set here.
     * insertAtIndex is set first, so touches are intercepted and dropped until a step becomes
     * active.
     */
    fun initViews() {
        insertAtIndex = true
        val maskView = TipMaskView(context)
        this.maskView = maskView
        // -1 is MATCH_PARENT, so the mask covers the whole layout.
        val lp = FrameLayout.LayoutParams(-1, -1)
        maskView.layoutParams = lp

        val message = TextView(context)
        messageView = message
        message.setTextColor(Color.parseColor("#FF1A1A1A"))
        message.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimensionPixelSize(R.dimen.dimen_14sp).toFloat()
        )
        message.setBackgroundResource(R.drawable.round_4_rect_tip_white_bg)
        message.gravity = Gravity.CENTER
        message.minWidth = resources.getDimensionPixelSize(R.dimen.dimen_220dp)
        val hp = resources.getDimensionPixelSize(R.dimen.dimen_12dp)
        message.setPadding(hp, 0, hp, 0)
        val textHeight = resources.getDimensionPixelSize(R.dimen.dimen_51dp)
        tipHeight = textHeight
        // Width wraps the text, but the height is fixed to tipHeight so that the positioning math
        // can rely on it.
        val lp2 = FrameLayout.LayoutParams(-2, textHeight)
        lp2.gravity = Gravity.CENTER_HORIZONTAL
        message.layoutParams = lp2

        val tipImage = ImageView(context)
        this.tipImage = tipImage
        val lp3 = FrameLayout.LayoutParams(-2, -2)
        tipImage.layoutParams = lp3
        // Tip and message stay hidden until startTutorial shows them.
        tipImage.visibility = View.INVISIBLE
        message.visibility = View.INVISIBLE

        // Appended in this order after the existing children, so the mask draws above earlier
        // children and below the tip and message.
        super.addView(maskView)
        super.addView(tipImage)
        super.addView(message)

        tipOffsetY = resources.getDimensionPixelSize(R.dimen.dimen_14dp)
        tipOffsetX = resources.getDimensionPixelSize(R.dimen.dimen_51dp)
        rectMarginTop = resources.getDimensionPixelSize(R.dimen.dimen_50dp)
        // With rectMarginX at 0, positionTipBesideRect places the arrow flush against the side of
        // the highlight.
        rectMarginX = 0
        textMargin = resources.getDimensionPixelSize(R.dimen.dimen_10dp)

        // Back and mistake stay disabled during the tutorial; startMistakeStep re-enables mistake,
        // and the end listener in fadeOutTutorial re-enables back.
        findViewById<View>(R.id.back).isEnabled = false
        findViewById<View>(R.id.mistake).isEnabled = false
        stitchView = findViewById(R.id.cross_stitch)
        stitchView?.animateToScale(false)

        // Created on the calling thread's looper with this layout as its callback, so every step
        // message returns to handleMessage.
        this.handler = Handler(this)
    }

    /**
     * Starts step 1 for level 1 or 2. Any other level returns after setting mode, stitchViewTop
     * and tutorialStep, without showing anything.
     */
    fun startTutorial(level: Int) {
        mode = level
        val cross = stitchView ?: return
        // Read only here; every later conversion from stitch-view pixels reuses this value.
        stitchViewTop = (cross.parent as View).top
        tutorialStep = 1
        val tempRect = when (level) {
            1 -> Rect(11, 13, 26, 32)
            2 -> Rect(37, 19, 54, 38)
            else -> return
        }
        // Cell coordinates are converted to stitch-view pixels by the stitch view.
        val cellRect = cross.cellRectToPixels(tempRect)
        centerX = cellRect.exactCenterX()
        centerY = cellRect.exactCenterY()

        // Builds a square of side twice the target's pixel width, centered on the target and
        // shifted by stitchViewTop. For example, width 150, center (400, 600) and stitchViewTop
        // 200 give left 250, right 550, top 650 and bottom 950.
        val maxHalf = cellRect.width()
        val newHalf = maxHalf
        cellRect.left = centerX.toInt() - newHalf
        cellRect.right = centerX.toInt() + newHalf
        cellRect.top = centerY.toInt() - newHalf + stitchViewTop
        cellRect.bottom = centerY.toInt() + newHalf + stitchViewTop
        // reset drops any earlier highlight; circle mode is switched off again in TMSG_PINCH_DONE.
        maskView?.let {
            it.reset()
            it.addHighlight(cellRect)
            it.setCircleMode(true)
        }
        messageView?.let {
            it.setText(R.string.tutorial_msg_1)
            it.visibility = View.VISIBLE
        }
        tipImage?.let {
            it.setImageResource(R.drawable.pinch)
            it.visibility = View.VISIBLE
            (it.drawable as AnimationDrawable).start()
        }
        // Fades in the mask, the pinch animation and the message; the layout then waits for
        // handlePinchTouch.
        fadeMask(true)
        alignTipToCenter()
        stepActive = true

        // The skip button carries a white-tinted icon on its right side.
        val icon = resources.getDrawable(R.drawable.ic_skip)
        icon.setBounds(0, 0, icon.minimumWidth, icon.minimumHeight)
        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val padding = resources.getDimensionPixelSize(R.dimen.dimen_24dp)
        val skipParam = FrameLayout.LayoutParams(
            -2,
            resources.getDimensionPixelSize(R.dimen.dimen_36dp)
        )
        // Pinned to the top-right corner; isTouchInView later tests touches against its laid-out
        // left and top.
        skipParam.gravity = Gravity.TOP or Gravity.RIGHT
        skipParam.rightMargin = resources.getDimensionPixelSize(R.dimen.dimen_12dp)
        skipParam.topMargin = resources.getDimensionPixelSize(R.dimen.dimen_30dp)
        val skip = TextView(context)
        skip.setText(R.string.tip_skip)
        skip.setBackgroundResource(R.drawable.ripple_skip_bg)
        skip.compoundDrawablePadding = skip.resources.getDimensionPixelSize(R.dimen.dimen_8dp)
        skip.setCompoundDrawables(null, null, icon, null)
        skip.gravity = Gravity.CENTER
        skip.setPadding(padding, 0, padding, 0)
        skip.setTextColor(Color.WHITE)
        skip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        skip.layoutParams = skipParam
        skipView = skip
        // Appended through super.addView, so it goes to the end of the child list and draws above
        // the overlay.
        super.addView(skip)
        // Clicks reach the button only through the events that onTouchEvent forwards to it,
        // because this layout intercepts all touches while the tutorial runs.
        skip.setOnClickListener { view -> this@TutorialFrameLayout.onSkipClicked(view) }
    }

    /**
     * Does no teardown of its own; it only notifies listener, if one is set.
     */
    private fun onSkipClicked(view: View) {
        listener?.onTutorialSkip()
    }

    // The demo loops reschedule themselves, so they are dropped once the tutorial's screen goes.
    override fun onDetachedFromWindow() {
        handler?.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    /**
     * Step-start codes set up a step, DELAY codes check whether the current step's goal is met,
     * and the rest drive transitions and hint timing. It always returns true to mark the message
     * handled.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            TMSG_STEP_CLICK_FILL -> startClickFillStep()
            TMSG_STEP_MOVING -> startMoveStep()
            // Step 4 highlights this level's color ball and points the arrow at it.
            TMSG_STEP_SELECTOR -> {
                tutorialStep = 4
                val parent = findViewById<View>(R.id.recycler_view) as ColorRecyclerView
                // Falls back to the first child when no attached ColorBallView has the wanted
                // position code; the search covers only children that are currently attached.
                var target: View = parent.getChildAt(0)
                val ballPosition = when (mode) {
                    1 -> 1
                    2 -> 5
                    else -> return true
                }
                val count = parent.childCount
                if (count > 0) {
                    var i = 0
                    while (true) {
                        val child = parent.getChildAt(i)
                        if (child is ColorBallView && child.position.code == ballPosition) {
                            target = child
                            break
                        }
                        i++
                        if (i >= count) {
                            break
                        }
                    }
                }
                highlightView(target)
                // Translations are cleared because earlier steps left the tip wherever their hint
                // ended; positionTipBesideRect sets them again.
                tipImage?.let {
                    it.translationX = 0f
                    it.translationY = 0f
                    it.visibility = View.VISIBLE
                    it.setImageResource(R.drawable.ic_tutoria_arrow)
                }
                messageView?.setText(R.string.tutorial_msg_4)
                positionTipBesideRect()
            }
            TMSG_STEP_TOUCH -> startTapStep()
            TMSG_STEP_MISTAKE -> startMistakeStep()
            TMSG_STEP_ERROR -> startErrorRowsStep()
            TMSG_STEP_COMPLETED -> showEndMessage()
            TMSG_DELAY_FILL -> checkFillCompleted()
            TMSG_DELAY_MOVING -> checkDragCompleted()
            TMSG_DELAY_SELECTOR -> checkBallSelected()
            TMSG_DELAY_TOUCH -> checkTapCompleted()
            TMSG_DELAY_MISTAKE -> checkErrorVisible()
            TMSG_DELAY_ERROR -> checkErrorsFixed()
            TMSG_UNLOCK_INSERT -> insertAtIndex = false
            // The pinch step is done: the mask becomes a rectangle covering the whole layout, the
            // pinch animation stops, and step 2 starts 500ms later.
            TMSG_PINCH_DONE -> {
                val highlight = Rect(0, 0, width, height)
                maskView?.let {
                    it.setCircleMode(false)
                    it.reset()
                    it.addHighlight(highlight)
                }
                tipImage?.let {
                    (it.drawable as? AnimationDrawable)?.stop()
                }
                handler?.sendEmptyMessageDelayed(TMSG_STEP_CLICK_FILL, 500)
            }
            // Arrives 600ms after checkDragCompleted starts an 800ms scroll; it fades the mask out
            // and starts the selector step 300ms later.
            TMSG_SCROLL_DONE -> {
                fadeMask(false)
                handler?.sendEmptyMessageDelayed(TMSG_STEP_SELECTOR, 300)
            }
            TMSG_REPLAY_CLICK_HINT -> playClickHint()
            TMSG_ANIM_DRAG_TIP -> startDragHint()
            TMSG_ANIM_PREVIEW_TIP -> startPathHint()
            // Skipped while a finger is down, so the preview doesn't change the tip during an
            // active gesture.
            TMSG_SELECT_TIP -> if (!dispatchingTouch) tipImage?.isSelected = true
            // Opens the stitch view's tutorial view at the path's first point, which the message
            // bundle carries in stitch-view pixels.
            TMSG_MOVE_PREVIEW -> {
                if (!dispatchingTouch) {
                    val posX = msg.data.getFloat("x")
                    val posY = msg.data.getFloat("y")
                    stitchView?.let {
                        it.setTutorialViewOpen(true)
                        it.viewTouchX = posX
                        it.viewTouchY = posY
                        it.invalidate()
                    }
                }
            }
            // pathAnimator is null once a touch in step 5 has cancelled the preview, and then
            // nothing starts.
            TMSG_START_PREVIEW_TIP -> pathAnimator?.start()
            TMSG_START_ERROR_TIP -> startErrorRowArrows()
        }
        return true
    }

    /**
     * While insertAtIndex is false, this is plain FrameLayout handling. Otherwise every event is
     * consumed: skip touches go to the skip button, step 1 is handled here, steps 2–7 pass
     * gestures that began inside the highlight to child 0 and post the step's check on lift, and
     * step 8 ends the tutorial on lift.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!insertAtIndex) {
            return super.onTouchEvent(event)
        }
        // Skip takes priority, and coordinates are shifted into the button's own space. For
        // example, a touch at (1000, 60) on a button at left 900, top 30 arrives as (100, 30).
        if (isSkipTouch(event)) {
            skipView?.let { skip ->
                skip.dispatchTouchEvent(
                    MotionEvent.obtain(
                        event.downTime,
                        event.eventTime,
                        event.action,
                        event.x - skip.left,
                        event.y - skip.top,
                        event.metaState
                    )
                )
            }
            return true
        }
        // Touches are swallowed without effect between steps.
        if (stepActive) {
            when (tutorialStep) {
                1 -> handlePinchTouch(event)
                2, 3, 4, 5, 6, 7 -> {
                    dispatchingTouch = true
                    if (isHighlightTouch(event)) {
                        // The first touch inside the highlight in step 5 ends the path preview for
                        // good. It cancels the animators, drops pathAnimator so that a pending
                        // TMSG_START_PREVIEW_TIP finds nothing, hides the tip, and removes the
                        // queued preview messages.
                        if (tutorialStep == 5 && event.action == MotionEvent.ACTION_DOWN) {
                            pathAnimator?.let { animator ->
                                if (animator.isRunning) {
                                    animator.cancel()
                                }
                                pathAnimator = null
                                stitchView?.curViewAnimator?.let { anim ->
                                    if (anim.isRunning) {
                                        anim.cancel()
                                    }
                                }
                            }
                            tipImage?.let {
                                if (it.visibility == View.VISIBLE) {
                                    it.visibility = View.INVISIBLE
                                }
                            }
                            handler?.removeMessages(TMSG_ANIM_PREVIEW_TIP)
                            handler?.removeMessages(TMSG_SELECT_TIP)
                            handler?.removeMessages(TMSG_MOVE_PREVIEW)
                            handler?.removeMessages(TMSG_START_PREVIEW_TIP)
                        }
                        val isUp = event.action == MotionEvent.ACTION_UP
                        // The event goes to the first child unchanged, in this layout's
                        // coordinates.
                        getChildAt(0).dispatchTouchEvent(event)
                        // The check runs on each lift rather than on every move, so a step
                        // advances only after the finger is up.
                        if (isUp) {
                            dispatchingTouch = false
                            val delay = when (tutorialStep) {
                                2 -> TMSG_DELAY_FILL
                                3 -> TMSG_DELAY_MOVING
                                4 -> TMSG_DELAY_SELECTOR
                                5 -> TMSG_DELAY_TOUCH
                                6 -> TMSG_DELAY_MISTAKE
                                7 -> TMSG_DELAY_ERROR
                                else -> return true
                            }
                            handler?.sendEmptyMessage(delay)
                        }
                    }
                }
                // In the closing step, any lift anywhere ends the tutorial.
                8 -> if (event.action == MotionEvent.ACTION_UP) {
                    fadeOutTutorial()
                }
            }
        }
        return true
    }

    /**
     * Step 7 highlights each visible error row or column rect, limits touches to their bounding
     * box, restricts the stitch view to click-fill, and starts the arrow tour over the error
     * pieces.
     */
    private fun startErrorRowsStep() {
        val cross = stitchView ?: return
        cross.onlyClickFill = true
        tutorialStep = 7
        stepActive = true
        val errorRects = cross.visibleErrorRowColumnRects
        val highlights = HashSet<Rect>()
        // Starts inverted so that the first rect sets all four edges; after the loop it is the
        // union of all rects, and with no rects it keeps these start values.
        val bounds = Rect(Int.MAX_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MIN_VALUE)
        for (rect in errorRects) {
            val area = cross.cellRectToPixels(rect)
            area.top += stitchViewTop
            area.bottom += stitchViewTop
            bounds.left = area.left.coerceAtMost(bounds.left)
            bounds.top = area.top.coerceAtMost(bounds.top)
            bounds.right = area.right.coerceAtLeast(bounds.right)
            bounds.bottom = area.bottom.coerceAtLeast(bounds.bottom)
            highlights.add(area)
        }
        maskView?.setHighlights(highlights)
        maskView?.setTouchableRect(bounds)
        // maskFadeMode is already true from earlier steps, so fadeMask animates this alpha up from
        // 0.
        maskView?.alpha = 0f
        tipImage?.let { tip ->
            tip.setImageResource(R.drawable.click)
            (tip.drawable as? AnimationDrawable)?.start()
        }
        messageView?.setText(R.string.tutorial_msg_7)
        // Places the message so its bottom is textMargin above the control view's top. For
        // example, control top 1200, stitchViewTop 200, textMargin 30 and tipHeight 150 give 1220.
        messageView?.translationY = (findViewById<View>(R.id.control_view).top + stitchViewTop - textMargin - tipHeight).toFloat()
        fadeMask(true)
        stepActive = true
        startErrorRowArrows()
    }

    /**
     * Moves the tip over the visible error pieces in alternating row order with a tap at each one,
     * and reschedules itself every 10s while step 7 lasts.
     */
    private fun startErrorRowArrows() {
        if (tutorialStep != 7) return
        val tipImage = tipImage ?: return
        val cross = stitchView ?: return
        tipImage.setImageResource(R.drawable.click_selector)
        // Sorts by row, then by column in a direction that alternates by row: key = row<<16 -
        // s*column, where s is -1 for even rows (columns ascending) and +1 for odd rows (columns
        // descending). For example, (2,5) keys to 131077 and (3,5) keys to 196603.
        val comparator: Comparator<Pair<Int, Int>>
        when (mode) {
            1 -> comparator = Comparator<Pair<Int, Int>> { p1, p2 ->
                p1.first.shl(16) - (p1.first % 2 * 2 - 1) * p1.second - (p2.first.shl(16) - (p2.first % 2 * 2 - 1) * p2.second)
            }
            2 -> comparator = Comparator<Pair<Int, Int>> { p1, p2 ->
                p1.first.shl(16) - (p1.first % 2 * 2 - 1) * p1.second - (p2.first.shl(16) - (p2.first % 2 * 2 - 1) * p2.second)
            }
            else -> return
        }
        val points = cross.visibleErrorPiecePositions
        if (points.isEmpty()) return
        points.sortWith(comparator)
        val animeSet = AnimatorSet()
        errorAnimatorSet = animeSet
        val start = points.first()
        // Tip position is the cell center in stitch-view pixels, plus stitchViewTop, minus the tip
        // offsets.
        var startX = cross.columnCenterX(start.second) - tipOffsetX
        var startY = cross.rowCenterY(start.first) + stitchViewTop - tipOffsetY
        tipImage.isSelected = false
        tipImage.translationY = startY
        tipImage.translationX = startX
        tipImage.visibility = View.VISIBLE
        // The tip blinks at the first point, selected from 200ms to 360ms, and the first move
        // starts at 460ms.
        handler?.postDelayed({ selectErrorTip(tipImage) }, 200)
        handler?.postDelayed({ deselectErrorTip(tipImage) }, 360)
        var delay = 460L
        val size = points.size
        // For each later point there is a 200ms move starting at delay, a blink from delay+300 to
        // delay+460, and the next move at delay+560. With 3 points, moves start at 460 and 1020,
        // blinks run 760–920 and 1320–1480, and the tip hides at 1580.
        for (i in 1 until size) {
            val point = points[i]
            val endX = cross.columnCenterX(point.second) - tipOffsetX
            val endY = cross.rowCenterY(point.first) + stitchViewTop - tipOffsetY
            val deltaX = endX - startX
            val deltaY = endY - startY
            val animator = ValueAnimator.ofFloat(0f, 1f)
            // Copied into vals because startX and startY are reassigned for the next segment
            // before this animator runs.
            val nextX = startX
            val nextY = startY
            animator.addUpdateListener { animation -> this@TutorialFrameLayout.moveErrorTipAlongPath(tipImage, nextX, deltaX, nextY, deltaY, animation) }
            animator.duration = 200
            animeSet.play(animator).after(delay)
            delay += 300
            handler?.postDelayed({ this@TutorialFrameLayout.selectErrorTipLater(tipImage) }, delay)
            delay += 160
            handler?.postDelayed({ this@TutorialFrameLayout.deselectErrorTipLater(tipImage) }, delay)
            delay += 100
            startX = endX
            startY = endY
        }
        handler?.postDelayed({ hideErrorTip(tipImage) }, delay)
        animeSet.start()
        // Replays the tour after 10s; checkErrorsFixed removes this message.
        handler?.sendEmptyMessageDelayed(TMSG_START_ERROR_TIP, 10000)
    }

    private fun selectErrorTip(tipImage: ImageView) {
        tipImage.isSelected = true
    }

    private fun deselectErrorTip(tipImage: ImageView) {
        tipImage.isSelected = false
    }

    /**
     * Linear interpolation between the segment's ends by the animator's 0–1 value.
     */
    private fun moveErrorTipAlongPath(tipImage: ImageView, startX: Float, deltaX: Float, startY: Float, deltaY: Float, progress: ValueAnimator) {
        val value = progress.animatedValue as Float
        tipImage.translationX = startX + deltaX * value
        tipImage.translationY = startY + deltaY * value
    }

    private fun selectErrorTipLater(tipImage: ImageView) {
        tipImage.isSelected = true
    }

    private fun deselectErrorTipLater(tipImage: ImageView) {
        tipImage.isSelected = false
    }

    private fun hideErrorTip(tipImage: ImageView) {
        tipImage.visibility = View.INVISIBLE
    }

    /**
     * Runs after each lift in step 7 and does nothing until no visible error pieces remain. It
     * then stops the arrow tour and its replay, lifts the click-fill restriction and ends the
     * step.
     */
    private fun checkErrorsFixed() {
        if (stitchView?.visibleErrorPiecePositions?.isEmpty() != true) {
            return
        }
        stepActive = false
        fadeMask(false)
        stitchView?.onlyClickFill = false
        errorAnimatorSet?.let { animator ->
            if (animator.isRunning) {
                animator.cancel()
            }
        }
        handler?.removeMessages(TMSG_START_ERROR_TIP)
        // The final message is shown unless the listener reports it handled the finish itself
        if (listener?.onTutorialFinish() != false) {
            // A null listener also makes the result differ from false, so the end message is shown
            // in that case too.
            handler?.sendEmptyMessageDelayed(TMSG_STEP_COMPLETED, 300)
        }
    }

    /**
     * Step 8 clears every highlight so that the mask covers everything, hides the tip and centers
     * the message; the next lift calls fadeOutTutorial.
     */
    private fun showEndMessage() {
        tutorialStep = 8
        maskView?.reset()
        messageView?.setText(R.string.tutorial_msg_8)
        tipImage?.visibility = View.INVISIBLE
        // Centers the message vertically; for example, height 1800 and tipHeight 150 give 825.
        messageView?.translationY = (height - tipHeight) / 2.0f
        fadeMask(true)
        stepActive = true
    }

    /**
     * Ends the tutorial: mask, message and skip fade over the animator's default 300ms, then the
     * mask and message are hidden, skip is removed and back is re-enabled.
     */
    private fun fadeOutTutorial() {
        // Posted before the fade starts; after 300ms insertAtIndex is cleared, so touches and
        // addView go back to normal FrameLayout behavior.
        handler?.sendEmptyMessageDelayed(TMSG_UNLOCK_INSERT, 300)
        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.addUpdateListener { animation -> this@TutorialFrameLayout.updateFadeAlpha(animation) }
        animator.addListener(object : AnimatorEndListener() {
            override fun onAnimationEnd(animation: Animator) {
                maskView?.visibility = View.GONE
                messageView?.visibility = View.GONE
                skipView?.let { skip ->
                    removeView(skip)
                    skipView = null
                    findViewById<View>(R.id.back).isEnabled = true
                }
            }
        })
        animator.start()
    }

    private fun updateFadeAlpha(animation: ValueAnimator) {
        val alpha = animation.animatedValue as Float
        maskView?.alpha = alpha
        messageView?.alpha = alpha
        skipView?.alpha = alpha
    }

    /**
     * Runs after each lift in step 5. It advances when the level's target cell rect is on screen
     * and no unfilled cells of its item type remain; if the user panned the target off screen it
     * scrolls back; otherwise it queues a preview replay in 5s.
     */
    private fun checkTapCompleted() {
        val cross = stitchView ?: return
        val highlightRect: Rect
        val itemType: Int
        when (mode) {
            1 -> {
                highlightRect = Rect(28, 33, 31, 39)
                itemType = 2
            }
            2 -> {
                highlightRect = Rect(51, 39, 57, 41)
                itemType = 6
            }
            else -> return
        }
        val inViewport = cross.isRectVisible(highlightRect)
        if (inViewport && cross.collectUnfilledPoints(itemType).isEmpty()) {
            stepActive = false
            fadeMask(false)
            cross.onlyClickFill = false
            handler?.sendEmptyMessageDelayed(TMSG_STEP_MISTAKE, 300)
            return
        }
        // moved is reset so that only a fresh pan triggers another scroll back; this branch
        // schedules no replay.
        if (stitchView?.moved == true && !inViewport) {
            stitchView?.moved = false
            cross.scrollToCell(highlightRect.centerY(), highlightRect.centerX(), duration = 800L)
            return
        }
        handler?.sendEmptyMessageDelayed(TMSG_ANIM_PREVIEW_TIP, 5000)
    }

    /**
     * Step 6 hides errors, highlights the mistake button's area and limits touches to it, then
     * enables the button so the tap forwarded to child 0 can press it.
     */
    private fun startMistakeStep() {
        stitchView?.setTutorialViewOpen(false)
        tutorialStep = 6
        stitchView?.errorVisible = false
        val start = findViewById<View>(R.id.mistake)
        val sidePadding = start.top
        val margin = start.left
        // The rect starts at the layout's left edge at stitchViewTop and is sized as the button
        // plus its left and top offsets on both sides. For example, left 30, top 20 and size
        // 100×100 give (0, T, 160, T+140).
        val highlight = Rect(0, stitchViewTop, start.width + margin * 2, stitchViewTop + start.height + sidePadding * 2)
        maskView?.let {
            it.reset()
            it.addHighlight(highlight)
            it.setTouchableRect(highlight)
        }
        tipImage?.let {
            it.translationX = (highlight.centerX() - tipOffsetX).toFloat()
            it.translationY = (highlight.centerY() - tipOffsetY).toFloat()
            it.setImageResource(R.drawable.click)
            it.visibility = View.VISIBLE
            (it.drawable as AnimationDrawable).start()
        }
        messageView?.translationY = (findViewById<View>(R.id.control_view).top + stitchViewTop - textMargin - tipHeight).toFloat()
        messageView?.setText(R.string.tutorial_msg_6)
        fadeMask(true)
        stepActive = true
        start.isEnabled = true
    }

    /**
     * Step 5 limits the stitch view to single-pointer operations, highlights all of it, switches
     * fades to whole-mask alpha and starts the path preview.
     */
    private fun startTapStep() {
        val cross = stitchView ?: return
        cross.onlyAllowSinglePointOpt = true
        maskFadeMode = true
        tutorialStep = 5
        val highlight = Rect(0, stitchViewTop, cross.width, stitchViewTop + cross.height)
        maskView?.reset()
        maskView?.addHighlight(highlight)
        maskView?.setTouchableRect(highlight)
        tipImage?.let {
            (it.drawable as? AnimationDrawable)?.stop()
        }
        tipImage?.let {
            it.setImageResource(R.drawable.click)
            (it.drawable as? AnimationDrawable)?.start()
        }
        messageView?.setText(R.string.tutorial_msg_5)
        positionMessageBelowRect()
        fadeMask(true)
        stepActive = true
        startPathHint()
    }

    /**
     * Previews tapping along unfilled cells of the level's item type. It places the tip at the
     * first cell, opens the stitch view's tutorial view there at 800ms, animates along up to 12
     * points from 1000ms, and repeats every 6s while step 5 lasts.
     */
    private fun startPathHint() {
        if (tutorialStep != 5) return
        val tipImage = tipImage ?: return
        val cross = stitchView ?: return
        tipImage.setImageResource(R.drawable.click_selector)
        val comparator: Comparator<Pair<Int, Int>>
        val desiredType: Int
        when (mode) {
            1 -> {
                // Same row-major order as the error tour but with the column direction reversed:
                // even rows descending, odd rows ascending. For example, (2,5) keys to 131067 and
                // (3,5) keys to 196613.
                comparator = Comparator<Pair<Int, Int>> { p1, p2 ->
                    p1.first.shl(16) + (p1.first % 2 * 2 - 1) * p1.second - (p2.first.shl(16) + (p2.first % 2 * 2 - 1) * p2.second)
                }
                desiredType = 2
            }
            2 -> {
                comparator = Comparator<Pair<Int, Int>> { p1, p2 ->
                    p1.first.shl(16) + (p1.first % 2 * 2 - 1) * p1.second - (p2.first.shl(16) + (p2.first % 2 * 2 - 1) * p2.second)
                }
                desiredType = 6
            }
            else -> return
        }
        val points = cross.collectUnfilledPoints(desiredType)
        if (points.isEmpty()) return
        // Converts stitch-view pixels to tip position; the stitch view's own touch point stays in
        // stitch-view pixels.
        val offsetX = -tipOffsetX
        val offsetY = stitchViewTop - tipOffsetY
        points.sortWith(comparator)
        val first = points.first()
        var startX = cross.columnCenterX(first.second)
        var startY = cross.rowCenterY(first.first)
        tipImage.isSelected = false
        tipImage.translationY = offsetY + startY
        tipImage.translationX = offsetX + startX
        tipImage.visibility = View.VISIBLE
        tipImage.alpha = 1f
        handler?.sendEmptyMessageDelayed(TMSG_SELECT_TIP, 200)
        val message = Message()
        message.what = TMSG_MOVE_PREVIEW
        val bundle = Bundle()
        bundle.putFloat("x", startX)
        bundle.putFloat("y", startY)
        message.data = bundle
        handler?.sendMessageDelayed(message, 800)
        // Each entry: start x, start y, delta x, delta y, segment length, accumulated length
        val paths = ArrayList<FloatArray>()
        var totalLength = 0f
        for (i in 1 until points.size) {
            // Stops at index 11, so at most 12 points, or 11 segments, are previewed.
            if (i >= 12) break
            val pos = points[i]
            val endX = cross.columnCenterX(pos.second)
            val endY = cross.rowCenterY(pos.first)
            val deltaX = endX - startX
            val deltaY = endY - startY
            val length = sqrt(deltaX * deltaX + deltaY * deltaY)
            totalLength += length
            paths.add(floatArrayOf(startX, startY, deltaX, deltaY, length, totalLength))
            startX = endX
            startY = endY
        }
        // The animated value is the distance travelled along the path, in pixels.
        val animator = ValueAnimator.ofFloat(0f, totalLength)
        pathAnimator = animator
        animator.addUpdateListener { anim -> updatePathTip(this, paths, cross, tipImage, offsetX, offsetY, anim) }
        // 160ms per point, capped at 12 points: 5 points run 800ms and 20 points run 1920ms.
        animator.duration = TUTORIAL_PREVIEW_TIME * minOf(points.size, 12)
        handler?.sendEmptyMessageDelayed(TMSG_START_PREVIEW_TIP, 1000)
        // Cancelling also triggers onAnimationEnd, so a touch that stops the preview also hides
        // the tip and closes the tutorial view.
        animator.addListener(ResetViewOnEndListener(tipImage, cross))
        handler?.sendEmptyMessageDelayed(TMSG_ANIM_PREVIEW_TIP, 6000)
    }

    /**
     * Maps travelled distance to a point by finding the first segment whose accumulated length
     * exceeds the value and interpolating within it. With lengths 30 and 40 (accumulated 30 and
     * 70), a value of 50 picks the second segment, remain = 50+40-70 = 20, and the fraction is
     * 0.5.
     */
    private fun updatePathTip(
        layout: TutorialFrameLayout,
        paths: ArrayList<FloatArray>,
        cross: StitchView,
        next: ImageView,
        offsetX: Int,
        offsetY: Int,
        progress: ValueAnimator
    ) {
        if (layout.dispatchingTouch) {
            return
        }
        val value = progress.animatedValue as Float
        for (path in paths) {
            // At exactly the total length no segment matches, and the last position stays.
            if (value < path[5]) {
                val remain = value + path[4] - path[5]
                val fraction = remain / path[4]
                cross.viewTouchX = path[0] + path[2] * fraction
                cross.viewTouchY = path[1] + path[3] * fraction
                // The tip follows the touch point, shifted by the same offsets used when the
                // preview was placed.
                next.translationX = cross.viewTouchX + offsetX
                next.translationY = cross.viewTouchY + offsetY
                cross.invalidate()
                return
            }
        }
    }

    /**
     * Step 2 hint: sorts the unfilled cells of the level's item type, places the tip on the first
     * and taps through the rest with the same timing as startErrorRowArrows. The set starts, and
     * the 10s replay is queued, only while tutorialStep is 2.
     */
    private fun playClickHint() {
        val tipImage = tipImage ?: return
        val cross = stitchView ?: return
        tipImage.setImageResource(R.drawable.click_selector)
        val comparator: Comparator<Pair<Int, Int>>
        val desiredType: Int
        when (mode) {
            1 -> {
                // Level 1 sorts rows ascending and columns descending (key row<<16 - column);
                // level 2 sorts both ascending (key row<<16 + column).
                comparator = Comparator<Pair<Int, Int>> { p1, p2 ->
                    p1.first.shl(16) - p1.second - (p2.first.shl(16) - p2.second)
                }
                desiredType = 1
            }
            2 -> {
                comparator = Comparator<Pair<Int, Int>> { p1, p2 ->
                    p1.first.shl(16) + p1.second - (p2.first.shl(16) + p2.second)
                }
                desiredType = 16
            }
            else -> return
        }
        val points = cross.collectUnfilledPoints(desiredType)
        if (points.isEmpty()) return
        points.sortWith(comparator)
        val animeSet = AnimatorSet()
        pathAnimatorSet = animeSet
        val first = points.first()
        var startX = cross.columnCenterX(first.second) - tipOffsetX
        var startY = cross.rowCenterY(first.first) + stitchViewTop - tipOffsetY
        tipImage.isSelected = false
        tipImage.translationY = startY
        tipImage.translationX = startX
        tipImage.visibility = View.VISIBLE
        handler?.postDelayed({ selectTipImage(tipImage) }, 200)
        handler?.postDelayed({ deselectTipImage(tipImage) }, 360)
        var delay = 460L
        val size = points.size
        for (i in 1 until size) {
            val pos = points[i]
            val endX = cross.columnCenterX(pos.second) - tipOffsetX
            val endY = cross.rowCenterY(pos.first) + stitchViewTop - tipOffsetY
            val deltaX = endX - startX
            val deltaY = endY - startY
            val animator = ValueAnimator.ofFloat(0f, 1f)
            val nextX = startX
            val nextY = startY
            animator.addUpdateListener { anim -> this@TutorialFrameLayout.moveTipAlongPath(tipImage, nextX, deltaX, nextY, deltaY, anim) }
            animator.duration = 200
            animeSet.play(animator).after(delay)
            delay += 300
            handler?.postDelayed({ this@TutorialFrameLayout.selectTipImageLater(tipImage) }, delay)
            delay += 160
            handler?.postDelayed({ this@TutorialFrameLayout.deselectTipImageLater(tipImage) }, delay)
            delay += 100
            startX = endX
            startY = endY
        }
        messageView?.visibility = View.VISIBLE
        handler?.postDelayed({ hideTipImage(tipImage) }, delay)
        if (tutorialStep != 2) return
        animeSet.start()
        handler?.sendEmptyMessageDelayed(TMSG_REPLAY_CLICK_HINT, 10000)
    }

    private fun selectTipImage(tipImage: ImageView) {
        tipImage.isSelected = true
    }

    private fun deselectTipImage(tipImage: ImageView) {
        tipImage.isSelected = false
    }

    private fun moveTipAlongPath(tipImage: ImageView, startX: Float, deltaX: Float, startY: Float, deltaY: Float, progress: ValueAnimator) {
        val value = progress.animatedValue as Float
        tipImage.translationX = startX + deltaX * value
        tipImage.translationY = startY + deltaY * value
    }

    private fun hideTipImage(tipImage: ImageView) {
        tipImage.visibility = View.INVISIBLE
    }

    private fun selectTipImageLater(tipImage: ImageView) {
        tipImage.isSelected = true
    }

    private fun deselectTipImageLater(tipImage: ImageView) {
        tipImage.isSelected = false
    }

    /**
     * Step 3 restricts the stitch view to moving, highlights all of it, records its current offset
     * and starts the drag hint.
     */
    private fun startMoveStep() {
        val cross = stitchView ?: return
        tutorialStep = 3
        cross.onlyMove = true
        val highlight = Rect(0, stitchViewTop, cross.width, stitchViewTop + cross.height)
        maskView?.reset()
        maskView?.addHighlight(highlight)
        fadeMask(true)
        stepActive = true
        tipImage?.setImageResource(R.drawable.ic_tutorial_move)
        tipImage?.visibility = View.VISIBLE
        messageView?.setText(R.string.tutorial_msg_3)
        positionMessageBelowRect()
        dragStartOffset = cross.actualOffset
        startDragHint()
    }

    /**
     * Slides the move icon, centered, from 5/6 to 1/6 of the stitch view's width over 1s after a
     * 200ms delay, hides it at the end, and repeats every 5s while step 3 lasts. For example,
     * width 1080 and icon width 120 slide from 840 to 120.
     */
    private fun startDragHint() {
        val cross = stitchView ?: return
        val tipImage = tipImage ?: return
        if (tutorialStep != 3) return
        tipImage.setImageResource(R.drawable.ic_tutorial_move)
        // measure(0, 0) passes UNSPECIFIED specs, which gives the icon's natural width before
        // layout.
        tipImage.measure(0, 0)
        tipImage.alpha = 1f
        tipImage.visibility = View.VISIBLE
        tipImage.translationX = (cross.width * 5 / 6 - tipImage.measuredWidth / 2f)
        tipImage.translationY = (cross.height / 2f + stitchViewTop)
        val animator = ValueAnimator.ofFloat(
            (cross.width * 5 / 6f - tipImage.measuredWidth / 2f),
            (cross.width / 6f - tipImage.measuredWidth / 2f)
        )
        dragAnimator = animator
        animator.addUpdateListener { anim ->
            tipImage.visibility = View.VISIBLE
            tipImage.translationX = anim.animatedValue as Float
        }
        animator.duration = 1000
        animator.addListener(HideViewOnEndListener(tipImage))
        animator.startDelay = 200
        animator.start()
        handler?.sendEmptyMessageDelayed(TMSG_ANIM_DRAG_TIP, 5000)
    }

    /**
     * Runs after each lift in step 3. The step ends only once the offset has moved more than five
     * touch slops from its start (beyond 120px with a 24px slop), then stops the drag hint and
     * continues to the selector step.
     */
    private fun checkDragCompleted() {
        val cross = stitchView ?: return
        val origin = dragStartOffset ?: return
        val current = cross.actualOffset
        val diffX = origin.first - current.first
        val diffY = origin.second - current.second
        val distance = sqrt(diffX * diffX + diffY * diffY)
        if (distance > ViewConfiguration.get(context).scaledTouchSlop * 5) {
            tipImage?.visibility = View.INVISIBLE
            val highlight: Rect
            when (mode) {
                1 -> highlight = Rect(28, 33, 31, 39)
                2 -> highlight = Rect(51, 39, 57, 41)
                else -> return
            }
            val inViewport = cross.isRectVisible(highlight)
            stepActive = false
            cross.onlyMove = false
            dragAnimator?.let { animator ->
                if (animator.isRunning) {
                    animator.cancel()
                }
            }
            handler?.removeMessages(TMSG_ANIM_DRAG_TIP)
            // A visible target goes straight to the selector; otherwise the view scrolls first and
            // TMSG_SCROLL_DONE continues.
            if (inViewport) {
                fadeMask(false)
                handler?.sendEmptyMessageDelayed(TMSG_STEP_SELECTOR, 300)
            } else {
                handler?.postDelayed({ scrollStitchViewToRect(cross, highlight, this) }, 300)
            }
        }
    }

    /**
     * Runs after each lift in step 4 and advances when the stitch view's selected position equals
     * 2 on level 1 or 6 on level 2.
     */
    private fun checkBallSelected() {
        val targetIndex: Int
        when (mode) {
            1 -> targetIndex = 2
            2 -> targetIndex = 6
            else -> return
        }
        if (stitchView?.curSelectedPos == targetIndex) {
            stepActive = false
            fadeMask(false)
            handler?.sendEmptyMessageDelayed(TMSG_STEP_TOUCH, 300)
        }
    }

    /**
     * Scrolls over 800ms and posts TMSG_SCROLL_DONE after 600ms.
     */
    private fun scrollStitchViewToRect(cross: StitchView, rect: Rect, layout: TutorialFrameLayout) {
        cross.scrollToCell(rect.centerY(), rect.centerX(), duration = 800L)
        layout.handler?.sendEmptyMessageDelayed(TMSG_SCROLL_DONE, 600)
    }

    /**
     * Runs after each lift in step 2. When no unfilled cells of the level's item type remain, it
     * stops the tap hint and its replay, lifts the click-fill restriction and starts step 3 after
     * 300ms.
     */
    private fun checkFillCompleted() {
        val level: Int
        when (mode) {
            1 -> level = 1
            2 -> level = 16
            else -> return
        }
        val cross = stitchView ?: return
        val points = cross.collectUnfilledPoints(level)
        if (points.isEmpty()) {
            stepActive = false
            fadeMask(false)
            cross.onlyClickFill = false
            pathAnimatorSet?.let { animator ->
                if (animator.isRunning) {
                    animator.cancel()
                }
            }
            handler?.removeMessages(TMSG_REPLAY_CLICK_HINT)
            handler?.sendEmptyMessageDelayed(TMSG_STEP_MOVING, 300)
        }
    }

    /**
     * Runs after each lift in step 6 and continues only once the stitch view reports errorVisible,
     * which startMistakeStep cleared. It then fades the whole mask out and starts step 7 after
     * 800ms.
     */
    private fun checkErrorVisible() {
        val cross = stitchView ?: return
        if (!cross.errorVisible) {
            return
        }
        tipImage?.let {
            it.visibility = View.INVISIBLE
            (it.drawable as AnimationDrawable).stop()
        }
        maskFadeMode = true
        fadeMask(false)
        stepActive = false
        handler?.sendEmptyMessageDelayed(TMSG_STEP_ERROR, 800)
    }

    /**
     * Step 2 limits the stitch view to click-fill and adds the stitch view's area to the highlight
     * set that TMSG_PINCH_DONE left, limiting touches to that area.
     */
    private fun startClickFillStep() {
        val cross = stitchView ?: return
        cross.onlyClickFill = true
        tutorialStep = 2
        val highlight = Rect(0, stitchViewTop, cross.width, stitchViewTop + cross.height)
        maskView?.addHighlight(highlight)
        maskView?.setTouchableRect(highlight)
        // Both pinch completion paths set maskFadeMode, so fadeMask animates this alpha up from 0.
        maskView?.alpha = 0f
        tipImage?.let {
            it.setImageResource(R.drawable.click)
            (it.drawable as? AnimationDrawable)?.start()
        }
        messageView?.setText(R.string.tutorial_msg_2)
        fadeMask(true)
        stepActive = true
        playClickHint()
    }

    /**
     * Places the arrow beside the mask's boundary rect on the side facing the layout's center,
     * rectMarginTop above its top, with the message above the arrow.
     */
    private fun positionTipBesideRect() {
        val highlight = maskView?.boundaryRect ?: return
        val tipImage = tipImage ?: return
        val messageView = messageView ?: return
        tipImage.measure(0, 0)
        val imageWidth = tipImage.measuredWidth
        if (highlight.centerX() < width / 2) {
            tipImage.translationX = (highlight.right - rectMarginX).toFloat()
            tipImage.translationY = (highlight.top - rectMarginTop).toFloat()
        } else {
            // Mirror the arrow horizontally so it points at the highlight from the other side
            val bitmap = (tipImage.drawable as BitmapDrawable).bitmap
            val flipped = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            // The matrix maps x to width - x and leaves y unchanged, mirroring the image
            // horizontally within the bitmap's bounds.
            val matrixArray = floatArrayOf(-1f, 0f, bitmap.width.toFloat(), 0f, 1f, 0f, 0f, 0f, 1f)
            val m = Matrix()
            m.setValues(matrixArray)
            val canvas = Canvas(flipped)
            canvas.drawBitmap(bitmap, m, null)
            tipImage.setImageBitmap(flipped)
            // The arrow's right edge meets the highlight's left edge plus rectMarginX.
            tipImage.translationX = (highlight.left + rectMarginX - imageWidth).toFloat()
            tipImage.translationY = (highlight.top - rectMarginTop).toFloat()
        }
        // For example, an arrow at 900 with textMargin 30 and tipHeight 150 puts the message at
        // 720.
        messageView.translationY = tipImage.translationY - textMargin - tipHeight
    }

    /**
     * Puts the pinch animation at the mask's center, shifted left by 24dp and up by 40dp, and
     * places the message above the control view.
     */
    private fun alignTipToCenter() {
        val center = maskView?.center ?: return
        val tipImage = tipImage ?: return
        tipImage.translationX = (center.x - tipImage.resources.getDimensionPixelSize(R.dimen.dimen_24dp)).toFloat()
        tipImage.translationY = (center.y - tipImage.resources.getDimensionPixelSize(R.dimen.dimen_40dp)).toFloat()
        messageView?.translationY = (findViewById<View>(R.id.control_view).top + stitchViewTop - textMargin - tipHeight).toFloat()
    }

    private fun positionMessageBelowRect() {
        val highlight = maskView?.boundaryRect ?: return
        val messageView = messageView ?: return
        // The message top sits textMargin below the highlight's bottom.
        messageView.translationY = ((highlight.bottom + textMargin).toFloat())
    }

    /**
     * Converts the target's position to this layout's coordinates by summing left and top along
     * the parent chain, then highlights that rect and fades in. The target must be a descendant of
     * this layout.
     */
    private fun highlightView(target: View) {
        var left = target.left
        var top = target.top
        var node: View = target.parent as View
        while (node !== this) {
            left += node.left
            top += node.top
            node = node.parent as View
        }
        val highlight = Rect(left, top, target.width + left, target.height + top)
        maskView?.let {
            it.reset()
            it.addHighlight(highlight)
            it.invalidate()
        }
        fadeMask(true)
        stepActive = true
    }

    /**
     * Shows by animating the value from 1 to 0 and hides by animating it from 0 to 1, through
     * onAnimationUpdate. The starting state is applied immediately rather than waiting for the
     * first update.
     */
    private fun fadeMask(shouldShow: Boolean) {
        val start = if (shouldShow) 1f else 0f
        val end = 1f - start
        val animator = ValueAnimator.ofFloat(start, end)
        if (maskFadeMode) {
            maskView?.alpha = 1f - start
            maskView?.invalidate()
        } else {
            maskView?.alpha = 1f
            maskView?.setHighlightAlpha(start)
        }
        animator.duration = FADE_DURATION_MS
        animator.addUpdateListener(this)
        animator.start()
    }

    /**
     * Step 1 completes on a pinch whose spread more than doubles, provided the fingers' midpoint
     * was inside the highlight when measuring began, or on a lift inside the highlight within
     * 200ms of a down that also landed there. For example, a 100px starting spread completes once
     * it exceeds 200px.
     */
    private fun handlePinchTouch(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pinchStartDistance = 0.0
                if (maskView != null && maskView!!.isInsideHighlight(event.x, event.y)) {
                    touchDownTime = SystemClock.uptimeMillis()
                }
            }
            // Only ACTION_MOVE with two or more pointers counts; the first such move with its
            // midpoint inside the highlight records the starting spread.
            MotionEvent.ACTION_MOVE -> if (event.pointerCount > 1) {
                val dx = event.getX(0) - event.getX(1)
                val dy = event.getY(0) - event.getY(1)
                val distance = sqrt((dx * dx + dy * dy).toDouble())
                if (pinchStartDistance == 0.0) {
                    val midX = (event.getX(0) + event.getX(1)) / 2f
                    val midY = (event.getY(0) + event.getY(1)) / 2f
                    if (maskView != null && maskView!!.isInsideHighlight(midX, midY)) {
                        pinchStartDistance = distance
                    }
                } else {
                    if (distance > 2 * pinchStartDistance) {
                        // Completion stops input, switches to whole-mask fades, fades out, moves
                        // the stitch view to the target's center and posts TMSG_PINCH_DONE after
                        // 200ms.
                        stepActive = false
                        maskFadeMode = true
                        fadeMask(false)
                        stitchView?.animateToPosition(centerX, centerY)
                        handler?.sendEmptyMessageDelayed(TMSG_PINCH_DONE, 200)
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                // touchDownTime keeps its previous value when this gesture's down landed outside
                // the highlight.
                if (maskView != null && maskView!!.isInsideHighlight(event.x, event.y) && touchDownTime >= SystemClock.uptimeMillis() - 200) {
                    stepActive = false
                    maskFadeMode = true
                    fadeMask(false)
                    stitchView?.animateToPosition(centerX, centerY)
                    handler?.sendEmptyMessageDelayed(TMSG_PINCH_DONE, 200)
                }
            }
        }
    }

    /**
     * Decided on ACTION_DOWN and reused for the rest of the gesture.
     */
    private fun isHighlightTouch(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            actionDownInHighlight = maskView != null && maskView!!.isInsideHighlight(event.x, event.y)
        }
        return actionDownInHighlight
    }

    /**
     * Edges are inclusive. It compares the event's layout coordinates with the target's left and
     * top, so the target must be a direct child.
     */
    private fun isTouchInView(target: View, event: MotionEvent): Boolean {
        val left = target.left
        val top = target.top
        return !(event.x < left) &&
            !(event.x > (left + target.width)) &&
            !(event.y < top) &&
            !(event.y > (top + target.height))
    }

    /**
     * Shared by every fadeMask animator. The value runs 1→0 on show and 0→1 on hide; a visible tip
     * or message gets alpha 1 - value, and the mask either fades as a whole or fades its highlight
     * alpha. For example, a value of 0.25 gives the tip alpha 0.75.
     */
    override fun onAnimationUpdate(animation: ValueAnimator?) {
        val value = animation?.animatedValue as? Float ?: return
        if (maskFadeMode) {
            maskView?.alpha = 1f - value
        } else {
            maskView?.alpha = 1f
            maskView?.setHighlightAlpha(value)
        }
        tipImage?.let {
            if (it.visibility == View.VISIBLE) {
                it.alpha = 1f - value
            }
        }
        messageView?.let {
            if (it.visibility == View.VISIBLE) {
                it.alpha = 1f - value
            }
        }
    }

    /**
     * While the tutorial runs, children never receive touches directly; onTouchEvent decides what
     * they get.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (insertAtIndex) true else super.onInterceptTouchEvent(ev)
    }

    private fun isSkipTouch(event: MotionEvent): Boolean {
        // Returns false once fadeOutTutorial has removed the skip button.
        val skip = skipView ?: return false
        if (event.action == MotionEvent.ACTION_DOWN) {
            actionDownInSkip = isTouchInView(skip, event)
        }
        return actionDownInSkip
    }

    /**
     * Ends the path preview by hiding the tip and closing the stitch view's tutorial view.
     */
    private class ResetViewOnEndListener(private val target: ImageView, private val cross: StitchView) : AnimatorEndListener() {
        override fun onAnimationEnd(animation: Animator) {
            target.visibility = View.INVISIBLE
            cross.setTutorialViewOpen(false)
            cross.invalidate()
        }
    }

    private class HideViewOnEndListener(private val target: ImageView) : AnimatorEndListener() {
        override fun onAnimationEnd(animation: Animator) {
            target.visibility = View.INVISIBLE
        }
    }

    companion object {
        /**
         * Posted after each lift in steps 2–7 to test whether that step's goal is met.
         */
        private const val TMSG_DELAY_FILL = 11
        private const val TMSG_DELAY_MOVING = 12
        private const val TMSG_DELAY_SELECTOR = 13
        private const val TMSG_DELAY_TOUCH = 14
        private const val TMSG_DELAY_MISTAKE = 15
        private const val TMSG_DELAY_ERROR = 16
        /**
         * Each code starts the step numbered one higher; for example, TMSG_STEP_CLICK_FILL sets
         * tutorialStep to 2.
         */
        private const val TMSG_STEP_CLICK_FILL = 1
        private const val TMSG_STEP_MOVING = 2
        private const val TMSG_STEP_SELECTOR = 3
        private const val TMSG_STEP_TOUCH = 4
        private const val TMSG_STEP_MISTAKE = 5
        private const val TMSG_STEP_ERROR = 6
        private const val TMSG_STEP_COMPLETED = 7
        /**
         * Transition and hint-timing messages that aren't tied to a single step check.
         */
        private const val TMSG_UNLOCK_INSERT = 21
        private const val TMSG_PINCH_DONE = 22
        private const val TMSG_SCROLL_DONE = 23
        private const val TMSG_REPLAY_CLICK_HINT = 26
        private const val TMSG_ANIM_DRAG_TIP = 27
        private const val TMSG_ANIM_PREVIEW_TIP = 28
        private const val TMSG_SELECT_TIP = 29
        private const val TMSG_MOVE_PREVIEW = 30
        private const val TMSG_START_PREVIEW_TIP = 31
        private const val TMSG_START_ERROR_TIP = 32
        private const val FADE_DURATION_MS: Long = 200
        /**
         * Preview milliseconds per point, multiplied by at most 12 points.
         */
        private const val TUTORIAL_PREVIEW_TIME = 160L
        private val modes = arrayOf(1, 2)
    }
}
