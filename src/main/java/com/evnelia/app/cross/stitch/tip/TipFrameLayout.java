/*
 * Runs a step-by-step tutorial as an overlay on a cross-stitch screen. While tips show, it takes
 * every touch, dims the screen with a TipMaskView that has highlighted holes, and places a hint
 * text and hint image near the current target. It forwards only gestures that start inside the
 * highlight to the content underneath. Each showStepN sets `step`, highlights a target and sets
 * tipActive. On ACTION_UP, onTouchEvent posts a check message to TipHandler, which queries
 * CrossStitchView3 or the view tree and, once the action is done, fades the highlight and posts
 * the next show message after a delay. setShowingTips(true) must run first, because it creates the
 * overlay views, the handler and the crossStitchView reference that every step uses.
 */
package com.evnelia.app.cross.stitch.tip;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener;
import com.evnelia.app.cross.stitch.view.ColorBallView;
import com.evnelia.app.cross.stitch.view.ColorRecyclerView;
import com.evnelia.app.cross.stitch.view.CrossStitchView3;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Set;

public class TipFrameLayout extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Dimming overlay with highlight holes; a new one is built and added by each
     * setShowingTips(true), and every step resets or adds to its highlights.
     */
    private TipMaskView maskView;
    /**
     * Finger distance recorded when a two-finger move first has its midpoint inside the step 1
     * highlight; 0 means no start is recorded yet, and each ACTION_DOWN resets it to 0.
     */
    private double pinchStartDistance;
    /**
     * pivotX and pivotY hold the center of the step 1 rect in crossStitchView coordinates, without
     * the parent top offset; crossStitchView.zoomInAt receives them as the zoom center.
     */
    private float pivotX;
    private float pivotY;
    /**
     * Ring of the two most recent uptime stamps taken inside the step 1 highlight; index 0 is the
     * older one.
     */
    private long[] tapTimes = new long[2];
    private CrossStitchView3 crossStitchView;
    private Handler handler;
    private TextView tipText;
    private ImageView tipImage;
    /**
     * imageOffsetY and arrowOffsetX are subtracted from a target center so the hint image lands
     * over it; setShowingTips loads both from dimensions.
     */
    private int imageOffsetY;
    private int arrowOffsetX;
    /**
     * True while the current step reacts to touches; each completion check clears it, so later
     * events are swallowed until the next show method sets it again.
     */
    private boolean tipActive;
    /**
     * While true, onInterceptTouchEvent takes every event and addView inserts children at index 2.
     */
    private boolean showingTips;
    /**
     * Whether the current gesture began inside the highlight; it is decided only on ACTION_DOWN
     * and kept for the rest of the gesture.
     */
    public boolean maskTouched;
    /**
     * Current tutorial step (1 to 12); it selects the branch in onTouchEvent.
     */
    private int step;
    /**
     * Chooses what onAnimationUpdate fades: true fades the whole mask, false only its highlight.
     */
    boolean fadingOut = false;
    /**
     * topOffset and rightOffset place the arrow image relative to a highlight boundary;
     * setShowingTips sets rightOffset to 0.
     */
    private int topOffset;
    private int rightOffset;
    private TextView skipButton;
    /**
     * Pixel spacing between the hint image, the hint text and screen edges.
     */
    private int gap;
    /**
     * crossStitchView offset captured in showStep6; any later difference counts as the user
     * dragging.
     */
    private Point lastOffset;
    /**
     * Whether the current gesture began on the skip button; set only on ACTION_DOWN.
     */
    public boolean skipTouched;
    /**
     * Set once step 6 sees a drag; the move animator's updates then stop moving the image.
     */
    private boolean moveStopped = false;
    /**
     * Step 6 hint animation, kept so checkOffsetMoved and showStep7 can cancel it.
     */
    private ValueAnimator moveAnimator;
    private TipListener tipListener;

    /**
     * Callbacks to the host: onTipFinish after the final fade when a skip button was present,
     * onTipBack when the step 12 highlight is tapped, and onTipSkip from the skip button.
     */
    public interface TipListener {
        void onTipFinish();

        void onTipBack();

        void onTipSkip();
    }

    public TipFrameLayout(Context context) {
        this(context, null, 0);
    }

    public TipFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sequences the steps: messages 1 to 10 show steps 2 to 11, messages 11 to 19 check whether
     * the touched step is done, 21 ends tips, and 22, 23 and 24 are in-between transitions with
     * their own delays.
     */
    private class TipHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // After the step 1 zoom, swaps the circle for a rectangle over the whole layout,
                // then shows step 2 500 ms later.
                case 22: {
                    Rect rect = new Rect(0, 0, getWidth(), getHeight());
                    maskView.setCircleMode(false);
                    maskView.reset();
                    maskView.addHighlight(rect);
                    handler.sendEmptyMessageDelayed(1, 500);
                    break;
                }
                case 1:
                    showStep2();
                    break;
                case 11:
                    checkStep2Done();
                    break;
                case 2:
                    showStep3();
                    break;
                case 3:
                    showStep4();
                    break;
                case 12:
                    checkStep3Done();
                    break;
                case 4:
                    showStep5();
                    break;
                case 13:
                    checkStep4Done();
                    break;
                case 5:
                    showStep6();
                    break;
                case 14:
                    checkStep5Done();
                    break;
                case 15:
                    checkOffsetMoved();
                    break;
                case 6:
                    showStep7();
                    break;
                case 16:
                    checkStep7Done();
                    break;
                case 7:
                    showStep8();
                    break;
                case 17:
                    checkDialogShown();
                    break;
                case 8:
                    showStep9();
                    break;
                case 18:
                    checkStep9Done();
                    break;
                case 9:
                    showStep10();
                    break;
                case 19:
                    checkStep10Done();
                    break;
                case 10:
                    showStep11();
                    break;
                case 21:
                    setShowingTips(false);
                    break;
                // Step 6 ended outside the step area: the refocus has had 600 ms, so the highlight
                // fades and step 7 follows after the 300 ms fade time.
                case 23: {
                    animateMaskVisibility(false);
                    handler.sendEmptyMessageDelayed(6, 300);
                    break;
                }
                // After step 9, sets a full-layout highlight and moves to step 10 200 ms later.
                case 24: {
                    maskView.reset();
                    maskView.addHighlight(new Rect(0, 0, getWidth(), getHeight()));
                    handler.sendEmptyMessageDelayed(9, 200);
                    maskView.invalidate();
                    break;
                }
            }
        }
    }

    /**
     * Posted on each ACTION_UP in step 10; the step is done when no (char) 31 cells remain. It
     * also clears the fadingOut flag that step 9 set, so this fade affects only the highlight.
     */
    private void checkStep10Done() {
        if (crossStitchView.getRemainCount((char) 31) == 0) {
            tipActive = false;
            fadingOut = false;
            animateMaskVisibility(false);
            // The 300 ms delay here and in the other checks lets the 200 ms fade from
            // animateMaskVisibility finish before the next step draws.
            handler.sendEmptyMessageDelayed(10, 300);
        }
    }

    /**
     * Final fade used by step 11. It fades the mask, text and skip button from 1 to 0, and posts
     * message 21 (setShowingTips(false)) for 300 ms later, which is also ValueAnimator's default
     * duration. At the end it hides the views and, only when a skip button exists, removes it,
     * reports onTipFinish and re-enables the back button.
     */
    private void fadeOutTip() {
        handler.sendEmptyMessageDelayed(21, 300);
        ValueAnimator fadeOut = ValueAnimator.ofFloat(1f, 0f);
        fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (Float) valueAnimator.getAnimatedValue();
                maskView.setAlpha(alpha);
                tipText.setAlpha(alpha);
                if (skipButton != null) {
                    skipButton.setAlpha(alpha);
                }
            }
        });
        fadeOut.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                maskView.setVisibility(GONE);
                tipText.setVisibility(GONE);
                if (skipButton != null) {
                    removeView(skipButton);
                    skipButton = null;
                    if (tipListener != null) {
                        tipListener.onTipFinish();
                    }
                    findViewById(R.id.back).setEnabled(true);
                }
            }
        });
        fadeOut.start();
    }

    /**
     * Step 2 done once marking mode is on. fadingOut is cleared first because step 1 left it true,
     * so later fades touch only the highlight.
     */
    private void checkStep2Done() {
        fadingOut = false;
        if (crossStitchView.isMarkingMode()) {
            tipActive = false;
            animateMaskVisibility(false);
            handler.sendEmptyMessageDelayed(2, 300);
        }
    }

    /**
     * Step 3 done once the error count reaches zero; mistake-only mode is cleared before leaving
     * the step.
     */
    private void checkStep3Done() {
        if (crossStitchView.getErrorNum() == 0) {
            crossStitchView.clearMistakeOnlyMode();
            tipActive = false;
            animateMaskVisibility(false);
            handler.sendEmptyMessageDelayed(3, 300);
        }
    }

    /**
     * Step 4 done once the selected color position is 1, the ball showStep4 highlights.
     */
    private void checkStep4Done() {
        if (crossStitchView.getSelectedCharPos() == 1) {
            tipActive = false;
            animateMaskVisibility(false);
            handler.sendEmptyMessageDelayed(4, 300);
        }
    }

    /**
     * Step 5 done once no (char) 1 cells remain.
     */
    private void checkStep5Done() {
        if (crossStitchView.getRemainCount((char) 1) == 0) {
            tipActive = false;
            animateMaskVisibility(false);
            handler.sendEmptyMessageDelayed(5, 300);
        }
    }

    /**
     * Step 6 done on any change of crossStitchView's offset since showStep6. It stops the hint
     * animation and hides the image, then ends tutorial mode. If the view is not in the step area,
     * it refocuses the default spot and fades later through message 23. Both paths reach
     * showStep7.
     */
    private void checkOffsetMoved() {
        Point offset = crossStitchView.getOffset();
        if (!offset.equals(lastOffset.x, lastOffset.y)) {
            if (moveAnimator.isRunning()) {
                moveAnimator.cancel();
            }
            moveStopped = true;
            tipImage.setVisibility(INVISIBLE);
            boolean finished = crossStitchView.isInStepArea();
            tipActive = false;
            crossStitchView.endTutorialMode();
            if (!finished) {
                crossStitchView.focusOnDefault();
                handler.sendEmptyMessageDelayed(23, 600);
            } else {
                animateMaskVisibility(false);
                handler.sendEmptyMessageDelayed(6, 300);
            }
        }
    }

    /**
     * Step 7 done once position 31 is selected, the ball showStep7 highlights.
     */
    private void checkStep7Done() {
        if (crossStitchView.getSelectedCharPos() == 31) {
            tipActive = false;
            animateMaskVisibility(false);
            handler.sendEmptyMessageDelayed(7, 300);
        }
    }

    /**
     * Step 8 done when a view with the dialog id exists under this layout after the tap.
     */
    private void checkDialogShown() {
        if (findViewById(R.id.custom_dialog_view) != null) {
            tipActive = false;
            animateMaskVisibility(false);
            handler.sendEmptyMessageDelayed(8, 300);
        }
    }

    /**
     * Step 9 done once protect mode is on. fadingOut is set so the whole mask fades, and message
     * 24 waits 750 ms.
     */
    private void checkStep9Done() {
        if (crossStitchView.isProtectMode()) {
            tipActive = false;
            fadingOut = true;
            animateMaskVisibility(false);
            handler.sendEmptyMessageDelayed(24, 750);
        }
    }

    /**
     * Tests the event's coordinates, which are relative to this layout, against the view's frame
     * in its parent, so the view should be a direct child such as skipButton; points on the edges
     * count as inside.
     */
    public boolean isPointInView(View view, MotionEvent event) {
        int left = view.getLeft();
        int top = view.getTop();
        if (event.getX() < left || event.getX() > left + view.getWidth() ||
                event.getY() < top || event.getY() > top + view.getHeight()) {
            return false;
        }
        return true;
    }

    /**
     * Children added while tips show go to index 2, the child that step 9 forwards touches to. The
     * tip views and skip button are added through super.addView and bypass this.
     */
    @Override
    public void addView(View child) {
        if (showingTips) {
            super.addView(child, 2);
        } else {
            super.addView(child);
        }
    }

    /**
     * The skip decision is made on ACTION_DOWN and reused for the move and up events of the same
     * gesture; without a skip button it always returns false.
     */
    private boolean handleSkipTouch(MotionEvent event) {
        if (skipButton == null) {
            return false;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (isPointInView(skipButton, event)) {
                    skipTouched = true;
                } else {
                    skipTouched = false;
                }
            }
            return skipTouched;
        }
    }

    /**
     * Step 1 completes on a quick tap or a pinch inside the highlight. Both ACTION_DOWN and
     * ACTION_UP push a stamp, so on up, tapTimes[0] is the previous push. For example, down at
     * 1000 and up at 1150 leaves [1000, 1150], and 1000 >= 1150 - 200 passes.
     */
    private void handleStep1Touch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pinchStartDistance = 0;
            if (maskView.isInsideHighlight(event.getX(), event.getY())) {
                // Double tap
                System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (maskView.isInsideHighlight(event.getX(), event.getY())) {
                System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
                if (tapTimes[0] >= SystemClock.uptimeMillis() - 200) {
                    tipActive = false;
                    fadingOut = true;
                    animateMaskVisibility(false);
                    crossStitchView.zoomInAt(pivotX, pivotY);
                    handler.sendEmptyMessageDelayed(22, 200);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Only multi-finger moves matter here. A pinch counts when the finger distance more
            // than doubles from its recorded start, for example a start of 150 px completes past
            // 300 px.
            if (event.getPointerCount() > 1) {
                float deltaX = event.getX(0) - event.getX(1);
                float deltaY = event.getY(0) - event.getY(1);
                double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                if (pinchStartDistance == 0) {
                    float centerX = (event.getX(0) + event.getX(1)) / 2;
                    float centerY = (event.getY(0) + event.getY(1)) / 2;
                    if (maskView.isInsideHighlight(centerX, centerY)) {
                        pinchStartDistance = distance;
                    }
                } else {
                    if (distance > pinchStartDistance * 2) {
                        // Clearing tipActive stops later events of this gesture from firing the
                        // completion again. fadingOut makes the whole mask fade while the canvas
                        // zooms, and message 22 follows in 200 ms.
                        tipActive = false;
                        fadingOut = true;
                        animateMaskVisibility(false);
                        crossStitchView.zoomInAt(pivotX, pivotY);
                        handler.sendEmptyMessageDelayed(22, 200);
                    }
                }
            }
        }
    }

    /**
     * Returns whether the current gesture started inside the highlight, deciding only on
     * ACTION_DOWN.
     */
    private boolean handleMaskTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            maskTouched = maskView.isInsideHighlight(event.getX(), event.getY());
        }
        return maskTouched;
    }

    /**
     * While tips show, every event is taken from the children so onTouchEvent decides what reaches
     * them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (showingTips) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!showingTips) {
            return super.onTouchEvent(event);
        }
        // The skip button gets a copy of the event shifted into its own coordinates, and the event
        // then stops here.
        if (handleSkipTouch(event)) {
            skipButton.dispatchTouchEvent(MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                    event.getAction(), event.getX() - skipButton.getLeft(),
                    event.getY() - skipButton.getTop(), event.getMetaState()));
            return true;
        }
        // When tipActive is false, for example between a completed step and the next, every event
        // is consumed and ignored.
        if (tipActive) {
            switch (step) {
                case 1:
                    handleStep1Touch(event);
                    return true;
                // Steps 3, 5 and 10 forward only single-finger gestures that began in the
                // highlight to the first child. ACTION_UP posts that step's check message (12, 14
                // or 19).
                case 3:
                case 5:
                case 10:
                    if (!handleMaskTouch(event) || event.getPointerCount() > 1) {
                        return true;
                    }
                    getChildAt(0).dispatchTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        handler.sendEmptyMessage(step == 3 ? 12 : step == 5 ? 14 : 19);
                        return true;
                    }
                    return true;
                // Step 12: a gesture that starts and ends inside the back-button highlight reports
                // onTipBack. Any other release hides the tips.
                case 12:
                    if (handleMaskTouch(event) && event.getAction() == MotionEvent.ACTION_UP &&
                            maskView.isInsideHighlight(event.getX(), event.getY())) {
                        if (tipListener != null) {
                            tipListener.onTipBack();
                        }
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        hideTips();
                    }
                    return true;
                // Step 11: the first event of any kind starts the final fade; clearing tipActive
                // swallows the rest of the gesture.
                case 11:
                    tipActive = false;
                    fadeOutTip();
                    return true;
                // These steps forward gestures that began in the highlight without limiting the
                // finger count, so step 6 drags reach the canvas. Step 9 forwards to child 2, the
                // others to child 0, and ACTION_UP posts the check message mapped below.
                case 2:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                    if (handleMaskTouch(event)) {
                        int handlerTriggerMessage = 0;
                        switch (step) {
                            case 2:
                                handlerTriggerMessage = 11;
                                break;
                            case 4:
                                handlerTriggerMessage = 13;
                                break;
                            case 6:
                                handlerTriggerMessage = 15;
                                break;
                            case 7:
                                handlerTriggerMessage = 16;
                                break;
                            case 8:
                                handlerTriggerMessage = 17;
                                break;
                            case 9:
                                handlerTriggerMessage = 18;
                                break;
                        }
                        getChildAt(step == 9 ? 2 : 0).dispatchTouchEvent(event);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            handler.sendEmptyMessage(handlerTriggerMessage);
                        }
                    }
                    return true;
                default:
                    return true;
            }
        }
        return true;
    }

    /**
     * Places the hint image so that its offset point sits at the rect's center.
     */
    private void moveImageToRect(Rect rect) {
        tipImage.setTranslationX(rect.centerX() - arrowOffsetX);
        tipImage.setTranslationY(rect.centerY() - imageOffsetY);
        tipImage.requestLayout();
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, so the measured size is the text's natural size,
     * which the mask uses to choose a position for it.
     */
    private void positionTextAtMask() {
        tipText.measure(0, 0);
        Point p = maskView.computeTipPosition(tipText.getMeasuredWidth(), tipText.getMeasuredHeight());
        tipText.setTranslationX(p.x);
        tipText.setTranslationY(p.y);
        tipImage.setVisibility(VISIBLE);
        tipImage.requestLayout();
    }

    /**
     * Centers the text in this layout; for example, a width of 1080 and text width of 400 give x =
     * 540 - 200 = 340.
     */
    private void centerTextInView() {
        tipText.measure(0, 0);
        tipText.setTranslationX(getWidth() / 2 - tipText.getMeasuredWidth() / 2);
        tipText.setTranslationY(getHeight() / 2 - tipText.getMeasuredHeight() / 2);
    }

    /**
     * Loads and starts the click animation, then puts the image on the highlight center and the
     * text to its right. The text is vertically centered on the image, for example image y 500 and
     * height 120 with text height 40 gives text y = 500 + 60 - 20 = 540.
     */
    private void startClickAnimation() {
        tipImage.setImageResource(R.drawable.click);
        ((AnimationDrawable) tipImage.getDrawable()).start();
        Point center = maskView.getCenter();
        tipImage.measure(0, 0);
        tipText.measure(0, 0);
        tipImage.setTranslationX(center.x - arrowOffsetX);
        tipImage.setTranslationY(center.y - imageOffsetY);
        tipText.setTranslationX(tipImage.getTranslationX() + tipImage.getMeasuredWidth() + gap);
        tipText.setTranslationY(tipImage.getTranslationY() + tipImage.getMeasuredHeight() / 2 - tipText.getMeasuredHeight() / 2);
    }

    // Positions the tip image and message in the tip layout for step 1.
    private void layoutStep1Tip() {
        Point center = maskView.getCenter();
        tipImage.measure(0, 0);
        tipText.measure(0, 0);
        // Step 1 uses fixed 24dp and 40dp offsets instead of arrowOffsetX and imageOffsetY, and
        // centers the text across the layout just below the image.
        tipImage.setTranslationX(center.x - getResources().getDimensionPixelSize(R.dimen.dimen_24dp));
        tipImage.setTranslationY(center.y - getResources().getDimensionPixelSize(R.dimen.dimen_40dp));
        tipText.setTranslationX(getWidth() / 2 - tipText.getMeasuredWidth() / 2);
        tipText.setTranslationY(tipImage.getTranslationY() + tipImage.getMeasuredHeight() + gap);
    }

    /**
     * Image on the highlight center, text to the right of it and vertically centered on it.
     */
    private void layoutStepTipRight() {
        Point center = maskView.getCenter();
        tipImage.measure(0, 0);
        tipText.measure(0, 0);
        tipImage.setTranslationX(center.x - arrowOffsetX);
        tipImage.setTranslationY(center.y - imageOffsetY);
        tipText.setTranslationX(tipImage.getTranslationX() + tipImage.getMeasuredWidth() + gap);
        tipText.setTranslationY(tipImage.getTranslationY() + tipImage.getMeasuredHeight() / 2 - tipText.getMeasuredHeight() / 2);
    }

    /**
     * Only the text is measured; the image's measured size comes from an earlier measure call.
     */
    private void layoutStepTipBelow() {
        Point center = maskView.getCenter();
        tipText.measure(0, 0);
        tipImage.setTranslationX(center.x - arrowOffsetX);
        tipImage.setTranslationY(center.y - imageOffsetY);
        tipText.setTranslationX(tipImage.getTranslationX() + tipImage.getMeasuredWidth() / 2 - tipText.getMeasuredWidth() / 2);
        tipText.setTranslationY(tipImage.getTranslationY() + tipImage.getMeasuredHeight() + gap);
    }

    /**
     * The arrow sits at the boundary's right edge (rightOffset is 0), raised by topOffset, with
     * the text to its right and aligned with its top.
     */
    private void layoutStep4Tip() {
        Rect boundary = maskView.getBoundaryRect();
        tipImage.measure(0, 0);
        tipImage.setTranslationX(boundary.right - rightOffset);
        tipImage.setTranslationY(boundary.top - topOffset);
        tipText.setTranslationX(tipImage.getTranslationX() + tipImage.getMeasuredWidth() + gap);
        tipText.setTranslationY(tipImage.getTranslationY());
    }

    /**
     * Centers the text under the highlight boundary, one gap below it.
     */
    private void layoutTipBelowBoundary() {
        Rect boundary = maskView.getBoundaryRect();
        tipText.measure(0, 0);
        tipText.setTranslationX(boundary.centerX() - tipText.getMeasuredWidth() / 2);
        tipText.setTranslationY(boundary.bottom + gap);
    }

    /**
     * Text centered across the layout, one gap below the highlight boundary.
     */
    private void layoutTipBelowCenter() {
        Rect boundary = maskView.getBoundaryRect();
        tipText.measure(0, 0);
        tipText.setTranslationX(getWidth() / 2 - (tipText.getMeasuredWidth() / 2));
        tipText.setTranslationY(boundary.bottom + gap);
    }

    /**
     * Puts the arrow on the side of the highlight facing the screen center. In the left half, the
     * text goes right of the arrow if it fits, otherwise right-aligned above it. For example,
     * width 1080, text 300, gap 10, arrow x 600 and arrow width 200 give 1080 - 300 - 10 - 600 -
     * 200 = -30, so the text goes above.
     */
    private void layoutStep7Tip() {
        Rect boundary = maskView.getBoundaryRect();
        tipImage.measure(0, 0);
        tipText.measure(0, 0);
        int arrowMeasuredWidth = tipImage.getMeasuredWidth();
        if (boundary.centerX() < getWidth() / 2) {
            tipImage.setTranslationX(boundary.right - rightOffset);
            tipImage.setTranslationY(boundary.top - topOffset);
            float availableTextSpace = getWidth() - tipText.getMeasuredWidth() - gap -
                    tipImage.getTranslationX() - arrowMeasuredWidth;
            if (availableTextSpace > 0) {
                tipText.setTranslationX(tipImage.getTranslationX() + arrowMeasuredWidth + gap);
                tipText.setTranslationY(tipImage.getTranslationY());
            } else {
                tipText.setTranslationX(getWidth() - tipText.getMeasuredWidth() - gap);
                tipText.setTranslationY(tipImage.getTranslationY() - gap - tipText.getMeasuredHeight());
            }
        } else {
            // Requires a BitmapDrawable; showStep7 sets the arrow resource just before calling
            // this.
            Bitmap originalBitmap = ((BitmapDrawable) tipImage.getDrawable()).getBitmap();
            Bitmap flippedBitmap = Bitmap.createBitmap(originalBitmap.getWidth(),
                    originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // Maps x to width - x while keeping y, which mirrors the arrow horizontally onto a
            // fresh bitmap so it points the other way.
            float[] flip = new float[]{
                    -1f, 0f, originalBitmap.getWidth(),
                    0f, 1f, 0f,
                    0f, 0f, 1f
            };
            Matrix flipMatrix = new Matrix();
            flipMatrix.setValues(flip);
            Canvas canvas = new Canvas(flippedBitmap);
            canvas.drawBitmap(originalBitmap, flipMatrix, null);
            tipImage.setImageBitmap(flippedBitmap);
            // The mirrored arrow ends at the boundary's left edge. The text goes to its left if it
            // fits, otherwise at the left margin above it.
            tipImage.setTranslationX(boundary.left + rightOffset - arrowMeasuredWidth);
            tipImage.setTranslationY(boundary.top - topOffset);
            float availableTextSpace = tipImage.getTranslationX() - gap - tipText.getMeasuredWidth();
            if (availableTextSpace > 0) {
                tipText.setTranslationX(tipImage.getTranslationX() - gap - tipText.getMeasuredWidth());
                tipText.setTranslationY(tipImage.getTranslationY());
            } else {
                tipText.setTranslationX(gap);
                tipText.setTranslationY(tipImage.getTranslationY() - gap - tipText.getMeasuredHeight());
            }
        }

    }

    /**
     * Same placement as the click layout: image on the highlight center, text to the right,
     * vertically centered.
     */
    private void layoutStep8Tip() {
        Point center = maskView.getCenter();
        tipImage.measure(0, 0);
        tipText.measure(0, 0);
        tipImage.setTranslationX(center.x - arrowOffsetX);
        tipImage.setTranslationY(center.y - imageOffsetY);
        tipText.setTranslationX(tipImage.getTranslationX() + tipImage.getMeasuredWidth() + gap);
        tipText.setTranslationY(tipImage.getTranslationY() + tipImage.getMeasuredHeight() / 2 - tipText.getMeasuredHeight() / 2);
    }

    /**
     * Each movePoints entry is {x, y, time}. The animator runs the time from 0 to the last entry's
     * time over 1000 ms, through the default interpolator. For each value, the first later point
     * is found and the position is interpolated linearly from the point before it. For example,
     * (0,0,0) and (100,50,10) at time 5 give (50,25). The list must not be empty.
     */
    private void animateStep5Path() {
        tipImage.setImageResource(R.drawable.paint);
        int crossStitchParentTop = ((View) crossStitchView.getParent()).getTop();
        final List<float[]> movePoints = crossStitchView.getStep5MovePoints();
        ValueAnimator pathAnimator = ValueAnimator.ofFloat(0, movePoints.get(movePoints.size() - 1)[2]);
        pathAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float dTime = (float) valueAnimator.getAnimatedValue();
                for (int i = 1; i < movePoints.size(); i++) {
                    if (dTime < movePoints.get(i)[2]) {
                        float[] lastPoint = movePoints.get(i - 1);
                        float[] nextPoint = movePoints.get(i);
                        float dPercentage = (dTime - lastPoint[2]) / (float) (nextPoint[2] - lastPoint[2]);
                        float x = lastPoint[0] + (nextPoint[0] - lastPoint[0]) * dPercentage;
                        float y = lastPoint[1] + (nextPoint[1] - lastPoint[1]) * dPercentage;
                        tipImage.setTranslationX(x);
                        // The points are in crossStitchView coordinates, so the parent's top is
                        // added to place the image in this layout.
                        tipImage.setTranslationY(y + crossStitchParentTop);
                        break;
                    }
                }
            }
        });
        pathAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                tipImage.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                tipImage.setVisibility(INVISIBLE);
            }
        });
        pathAnimator.setDuration(1000);
        pathAnimator.start();
    }

    /**
     * Same path playback as step 5, using the step 10 points over 2000 ms.
     */
    private void animateStep10Path() {
        tipImage.setImageResource(R.drawable.paint);
        int crossStitchParentTop = ((View) crossStitchView.getParent()).getTop();
        final List<float[]> movePoints = crossStitchView.getStep10MovePoints();
        ValueAnimator pathAnimator = ValueAnimator.ofFloat(0, movePoints.get(movePoints.size() - 1)[2]);
        pathAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float dTime = (float) valueAnimator.getAnimatedValue();
                for (int i = 1; i < movePoints.size(); i++) {
                    if (dTime < movePoints.get(i)[2]) {
                        float[] lastPoint = movePoints.get(i - 1);
                        float[] nextPoint = movePoints.get(i);
                        float dPercentage = (dTime - lastPoint[2]) / (float) (nextPoint[2] - lastPoint[2]);
                        float x = lastPoint[0] + (nextPoint[0] - lastPoint[0]) * dPercentage;
                        float y = lastPoint[1] + (nextPoint[1] - lastPoint[1]) * dPercentage;
                        tipImage.setTranslationX(x);
                        tipImage.setTranslationY(y + crossStitchParentTop);
                        break;
                    }
                }
            }
        });
        pathAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                tipImage.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                tipImage.setVisibility(INVISIBLE);
            }
        });
        pathAnimator.setDuration(2000);
        pathAnimator.start();
    }

    /**
     * Step 6 drag hint: the image is centered horizontally on each point and raised 28dp. A repeat
     * count of 2 plays it three times (9 s) unless checkOffsetMoved cancels it or sets
     * moveStopped.
     */
    private void animateStep6Path() {
        tipImage.setImageResource(R.drawable.ic_tutorial_move);
        tipImage.measure(0, 0);
        final int yOffset = ((View) crossStitchView.getParent()).getTop() - getResources().getDimensionPixelSize(R.dimen.dimen_28dp);
        final int xOffset = -tipImage.getMeasuredWidth() / 2;
        final List<float[]> movePoints = crossStitchView.getStep6MovePoints();
        moveAnimator = ValueAnimator.ofFloat(0, movePoints.get(movePoints.size() - 1)[2]);
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Once a drag is detected, updates stop moving the image even if the animator
                // still runs.
                if (moveStopped) {
                    return;
                }
                float dTime = (float) valueAnimator.getAnimatedValue();
                for (int i = 1; i < movePoints.size(); i++) {
                    if (dTime < movePoints.get(i)[2]) {
                        float[] lastPoint = movePoints.get(i - 1);
                        float[] nextPoint = movePoints.get(i);
                        float dPercentage = (dTime - lastPoint[2]) / (float) (nextPoint[2] - lastPoint[2]);
                        float x = lastPoint[0] + (nextPoint[0] - lastPoint[0]) * dPercentage;
                        float y = lastPoint[1] + (nextPoint[1] - lastPoint[1]) * dPercentage;
                        tipImage.setTranslationX(x + xOffset);
                        tipImage.setTranslationY(y + yOffset);
                        break;
                    }
                }
            }
        });
        moveAnimator.setRepeatCount(2);
        moveAnimator.setDuration(3000);
        moveAnimator.start();
    }

    /**
     * Entry point of the sequence after setShowingTips(true). The highlight is a square twice the
     * rect's width on each side, centered on its middle. For example, a rect from 100 to 140 has r
     * = 40 and center 120, giving 80 to 160 horizontally. The vertical range also gets the parent
     * top offset.
     */
    public void showStep1() {
        step = 1;
        Rect markRect = crossStitchView.getStep1Rect();
        int offsetY = ((View) crossStitchView.getParent()).getTop();
        pivotX = markRect.exactCenterX();
        pivotY = markRect.exactCenterY();
        int r = markRect.width();
        markRect.left = (int) pivotX - r;
        markRect.right = (int) pivotX + r;
        markRect.top = (int) pivotY - r + offsetY;
        markRect.bottom = (int) pivotY + r + offsetY;
        maskView.reset();
        maskView.addHighlight(markRect);
        maskView.setCircleMode(true);
        tipText.setText(R.string.tip_msg_1);
        tipImage.setImageResource(R.drawable.pinch);
        tipImage.setVisibility(VISIBLE);
        tipText.setVisibility(VISIBLE);
        ((AnimationDrawable) tipImage.getDrawable()).start();
        // The highlight fades in, then the hint is laid out and touches are enabled.
        animateMaskVisibility(true);
        layoutStep1Tip();
        tipActive = true;

        // The skip button is added through super.addView so it goes last, above the mask and tip
        // views, at the top right.
        skipButton = new TextView(getContext());
        skipButton.setText(R.string.tip_skip);
        skipButton.setBackgroundResource(R.drawable.ripple_skip_bg);
        skipButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dimen_8dp));
        Drawable d = getResources().getDrawable(R.drawable.ic_skip);
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        skipButton.setCompoundDrawables(null, null, d, null);
        skipButton.setGravity(Gravity.CENTER);
        int dimens_12 = getResources().getDimensionPixelSize(R.dimen.dimen_24dp);
        skipButton.setPadding(dimens_12, 0, dimens_12, 0);
        skipButton.setTextColor(Color.WHITE);
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(R.dimen.dimen_36dp));
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dimen_12dp);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.dimen_30dp);
        skipButton.setLayoutParams(params);
        super.addView(skipButton);
        skipButton.setOnClickListener(this::onSkipClicked);
    }

    /**
     * Records a "tip_skip" analytics event before notifying the listener.
     */
    private void onSkipClicked(View view) {
        MobclickAgent.onEvent(getContext(), "tip_skip");
        if (tipListener != null) {
            tipListener.onTipSkip();
        }
    }

    /**
     * The previous animation is stopped before the drawable is replaced, and the click animation
     * then points at the unpick button.
     */
    private void showStep2() {
        step = 2;
        View unpickButton = findViewById(R.id.unpick);
        tipText.setText(R.string.tip_msg_2);
        Drawable drawable = tipImage.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        tipImage.setImageResource(R.drawable.click);
        ((AnimationDrawable) tipImage.getDrawable()).start();
        highlightView(unpickButton);
        layoutStepTipRight();
    }

    /**
     * The error cell rects from crossStitchView are shifted in place by the parent top into this
     * layout's coordinates, and each is added as a highlight. The visible rect, shifted the same
     * way, becomes the touchable rect.
     */
    private void showStep3() {
        step = 3;
        Set<Rect> errorPositions = crossStitchView.getStep3Rect();
        int offsetY = ((View) crossStitchView.getParent()).getTop();
        for (Rect rect : errorPositions) {
            rect.top += offsetY;
            rect.bottom += offsetY;
        }
        for (Rect rect : errorPositions) maskView.addHighlight(rect);
        Rect touchRect = crossStitchView.getTipVisibleRect();
        touchRect.top += offsetY;
        touchRect.bottom += offsetY;
        maskView.setTouchableRect(touchRect);
        tipText.setText(R.string.tip_msg_3);
        layoutStepTipBelow();
        animateMaskVisibility(true);
        tipActive = true;
    }

    /**
     * Looks for the visible ColorBallView whose position is 1 and falls back to the recycler's
     * second child.
     */
    public void showStep4() {
        step = 4;
        ColorRecyclerView recyclerView = (ColorRecyclerView) findViewById(R.id.recycler_view);
        View target = recyclerView.getChildAt(1);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child instanceof ColorBallView) {
                if (((ColorBallView) child).position == 1) {
                    target = child;
                    break;
                }
            }
        }
        highlightView(target);
        // Stops any running animation before switching to the static arrow image.
        Drawable drawable = tipImage.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        tipImage.setImageResource(R.drawable.ic_tutoria_arrow);
        tipText.setText(R.string.tip_msg_4);
        layoutStep4Tip();
    }

    /**
     * Step 5 highlights its target cells and touch area like step 3, then plays the paint path
     * once.
     */
    private void showStep5() {
        step = 5;
        Set<Rect> errorPositions = crossStitchView.getStep5Rects();
        int offsetY = ((View) crossStitchView.getParent()).getTop();
        for (Rect rect : errorPositions) {
            rect.top += offsetY;
            rect.bottom += offsetY;
        }
        for (Rect rect : errorPositions) maskView.addHighlight(rect);
        Rect touchRect = crossStitchView.getTipVisibleRect();
        touchRect.top += offsetY;
        touchRect.bottom += offsetY;
        maskView.setTouchableRect(touchRect);
        tipText.setText(R.string.tip_msg_5);
        layoutTipBelowBoundary();
        animateMaskVisibility(true);
        tipActive = true;
        animateStep5Path();
    }

    /**
     * Highlights the drag area and records the current offset, so checkOffsetMoved can detect the
     * user's drag.
     */
    private void showStep6() {
        step = 6;
        Rect maskRect = crossStitchView.getStep6Rect();
        int offsetY = ((View) crossStitchView.getParent()).getTop();
        maskRect.top += offsetY;
        maskRect.bottom += offsetY;
        maskView.reset();
        maskView.addHighlight(maskRect);
        animateMaskVisibility(true);
        tipActive = true;

        tipImage.setImageResource(R.drawable.ic_tutorial_move);
        tipImage.setVisibility(VISIBLE);
        tipText.setText(R.string.tip_msg_6);
        layoutTipBelowCenter();
        lastOffset = crossStitchView.getOffset();
        animateStep6Path();
    }

    /**
     * Cancels the step 6 hint if it is still running, so it stops moving the image reused here.
     */
    private void showStep7() {
        if (moveAnimator.isRunning()) {
            moveAnimator.cancel();
        }
        step = 7;
        ColorRecyclerView recyclerView = (ColorRecyclerView) findViewById(R.id.recycler_view);
        // Looks for the ColorBallView with position 31 and falls back to the first child.
        View target = recyclerView.getChildAt(0);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child instanceof ColorBallView) {
                if (((ColorBallView) child).position == 31) {
                    target = child;
                    break;
                }
            }
        }
        highlightView(target);
        // The translation is cleared first because the step 6 animation left the image wherever it
        // stopped.
        tipImage.setTranslationX(0);
        tipImage.setTranslationY(0);
        tipImage.setVisibility(VISIBLE);
        tipText.setText(R.string.tip_msg_7);
        // The arrow bitmap is set before layoutStep7Tip, which may read it as a BitmapDrawable and
        // mirror it.
        tipImage.setImageResource(R.drawable.ic_tutoria_arrow);
        layoutStep7Tip();
    }

    /**
     * Points the click animation at the protect button.
     */
    private void showStep8() {
        step = 8;
        View protectButton = findViewById(R.id.protect);
        highlightView(protectButton);
        tipText.setText(R.string.tip_msg_8);
        tipImage.setImageResource(R.drawable.click);
        ((AnimationDrawable) tipImage.getDrawable()).start();
        layoutStep8Tip();
    }

    /**
     * Highlights the dialog's first child. The touchable rect and the image target the free
     * button, whose position is summed through its parents up to this layout, so it must be a
     * descendant.
     */
    private void showStep9() {
        step = 9;
        ViewGroup confirmLayout = (ViewGroup) findViewById(R.id.custom_dialog_view);
        View yesButton = confirmLayout.getChildAt(0);
        highlightView(yesButton);

        View freeButton = findViewById(R.id.free);
        int left = freeButton.getLeft();
        int top = freeButton.getTop();
        View parent = (View) freeButton.getParent();
        while (parent != this) {
            left += parent.getLeft();
            top += parent.getTop();
            parent = (View) parent.getParent();
        }
        Rect touchRect = new Rect(left, top, left + freeButton.getWidth(), top + freeButton.getHeight());
        maskView.setTouchableRect(touchRect);
        tipText.setVisibility(INVISIBLE);
        moveImageToRect(touchRect);
    }

    /**
     * Highlights the visible canvas area, shifted by the parent top. The text is placed where the
     * mask computes, and the 2-second paint path is shown.
     */
    private void showStep10() {
        step = 10;
        Rect maskRect = crossStitchView.getTipVisibleRect();
        int offsetY = ((View) crossStitchView.getParent()).getTop();
        maskRect.top += offsetY;
        maskRect.bottom += offsetY;
        maskView.reset();
        maskView.addHighlight(maskRect);
        tipText.setText(R.string.tip_msg_10);
        tipText.setVisibility(VISIBLE);
        positionTextAtMask();
        maskView.invalidate();
        animateMaskVisibility(true);
        tipActive = true;
        animateStep10Path();
    }

    /**
     * Shows the closing message centered with no highlight and the image hidden; the next touch
     * ends the tutorial in onTouchEvent.
     */
    private void showStep11() {
        step = 11;
        maskView.reset();
        tipText.setText(R.string.tip_msg_11);
        tipImage.setVisibility(INVISIBLE);
        centerTextInView();
        animateMaskVisibility(true);
        tipActive = true;
    }

    /**
     * Separate public entry for the back-button tip. It sets showingTips directly and reuses the
     * mask, text and image from an earlier setShowingTips(true). The highlight is a circle 20dp
     * each way from the button's center, and the back button is re-enabled after setShowingTips
     * disabled it.
     */
    public void showStep12() {
        step = 12;
        tipActive = true;
        showingTips = true;
        View backButton = findViewById(R.id.back);
        int left = backButton.getLeft();
        int top = backButton.getTop();
        View parent = (View) backButton.getParent();
        while (parent != this) {
            left += parent.getLeft();
            top += parent.getTop();
            parent = (View) parent.getParent();
        }
        int centerX = left + backButton.getWidth() / 2;
        int centerY = top + backButton.getHeight() / 2;
        int dimen_20 = getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
        Rect maskRect = new Rect(centerX - dimen_20, centerY - dimen_20, centerX + dimen_20, centerY + dimen_20);
        maskView.reset();
        maskView.addHighlight(maskRect);
        maskView.setCircleMode(true);
        tipText.setText(R.string.tip_msg_12);
        startClickAnimation();
        animateMaskVisibility(true);

        findViewById(R.id.back).setEnabled(true);
        // Brings the mask, text and image from alpha 0 to 1 over the default duration, making them
        // visible when it starts.
        ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0f, 1f);
        fadeInAnimator.addUpdateListener(valueAnimator -> updateFadeAlpha(valueAnimator));
        fadeInAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                maskView.setVisibility(VISIBLE);
                tipText.setVisibility(VISIBLE);
                tipImage.setVisibility(VISIBLE);
            }
        });
        fadeInAnimator.start();
    }

    /**
     * Applies the animated value, from 0 to 1, as the alpha of all three tip views.
     */
    private void updateFadeAlpha(ValueAnimator valueAnimator) {
        float dTime = (float) valueAnimator.getAnimatedValue();
        maskView.setAlpha(dTime);
        tipText.setAlpha(dTime);
        tipImage.setAlpha(dTime);
    }

    /**
     * Hides all tip views and stops the animation on the tip image
     */
    public void hideTips() {
        setShowingTips(false);
        Drawable drawable = tipImage.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        // setShowingTips(false) only clears the flag; the views are detached here, while the
        // fields still refer to them.
        removeView(tipImage);
        removeView(tipText);
        removeView(maskView);
    }

    /**
     * Highlights a view as part of showing a user how to use the app.
     *
     * @param view the view to highlight
     */
    public void highlightView(View view) {
        int left = view.getLeft();
        int top = view.getTop();
        View parent = (View) view.getParent();
        // Sums each ancestor's left and top until it reaches this layout, converting the view's
        // frame into this layout's coordinates; the view must be a descendant.
        while (parent != this) {
            left += parent.getLeft();
            top += parent.getTop();
            parent = (View) parent.getParent();
        }
        Rect buttonRect = new Rect(left, top, left + view.getWidth(), top + view.getHeight());
        // reset replaces any earlier highlights, so only this view stays lit.
        maskView.reset();
        maskView.addHighlight(buttonRect);
        maskView.invalidate();
        animateMaskVisibility(true);
        tipActive = true;
    }

    /**
     * With true, it builds a new mask, image and text and appends them in that order through
     * super.addView, so the text draws on top. It also loads the layout offsets, disables the back
     * button, finds the canvas and creates the handler. With false, it only clears the flag.
     */
    public void setShowingTips(boolean showingTips) {
        this.showingTips = showingTips;
        if (showingTips) {
            maskView = new TipMaskView(getContext());
            FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            maskView.setLayoutParams(params);
            tipText = new TextView(getContext());
            tipText.setTextColor(0xffffffff);
            tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_14sp));
            tipText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tipImage = new ImageView(getContext());
            tipImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tipImage.setVisibility(INVISIBLE);
            tipText.setVisibility(INVISIBLE);
            super.addView(maskView);
            super.addView(tipImage);
            super.addView(tipText);
            imageOffsetY = getResources().getDimensionPixelSize(R.dimen.dimen_14dp);
            arrowOffsetX = getResources().getDimensionPixelSize(R.dimen.dimen_51dp);
            topOffset = getResources().getDimensionPixelSize(R.dimen.dimen_50dp);
            rightOffset = 0;
            gap = getResources().getDimensionPixelSize(R.dimen.dimen_10dp);

            // The back button stays disabled for the tutorial; fadeOutTip and showStep12 enable it
            // again.
            findViewById(R.id.back).setEnabled(false);

            crossStitchView = (CrossStitchView3) findViewById(R.id.cross_stitch);
            handler = new TipHandler();
        }
    }

    /**
     * visible=true animates 1 to 0 and visible=false animates 0 to 1, over 200 ms.
     * onAnimationUpdate uses the value itself for the highlight and 1 minus the value for the
     * other alphas.
     */
    public void animateMaskVisibility(boolean visible) {
        ValueAnimator animator = ValueAnimator.ofFloat(visible ? 1f : 0f, visible ? 0f : 1f);
        animator.setDuration(200);
        animator.addUpdateListener(this);
        animator.start();
    }

    /**
     * Shared by every animateMaskVisibility animator. When showing, the value goes from 1 to 0, so
     * the text and image alpha rise from 0 to 1. With fadingOut and hiding, the value goes from 0
     * to 1, so the whole mask's alpha drops from 1 to 0.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float dTime = (float) valueAnimator.getAnimatedValue();
        if (fadingOut) {
            maskView.setAlpha(1 - dTime);
        } else {
            maskView.setHighlightAlpha(dTime);
        }
        // Only views currently visible are faded; hidden ones keep their alpha.
        if (tipImage.getVisibility() == VISIBLE) {
            tipImage.setAlpha(1 - dTime);
        }
        if (tipText.getVisibility() == VISIBLE) {
            tipText.setAlpha(1 - dTime);
        }
    }

    public void setTipListener(TipListener tipListener) {
        this.tipListener = tipListener;
    }
}
