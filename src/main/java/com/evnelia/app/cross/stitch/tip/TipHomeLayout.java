/*
 * A FrameLayout overlay that runs a tutorial over its own children. setShowingTips(true) builds a
 * mask, a hand icon, a tip text and a skip button, and starts capturing touches. startTutorial
 * then waits until the first item of free_recycler_view exists, cuts a circular highlight over it
 * and places the hint views below it. While tips are active this layout consumes every touch. A
 * gesture that starts on the skip view is forwarded to it, and a press and release inside the
 * highlight hides the tips and calls the listener's finish and goto callbacks.
 * setShowingTips(true) must run before startTutorial, layoutTipViews or hideTips, because those
 * use the views it creates.
 */
package com.evnelia.app.cross.stitch.tip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.umeng.analytics.MobclickAgent;

public class TipHomeLayout extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {

    private ImageView tipHand;
    private TextView tipText;
    private TextView skipView;

    private TipMaskView maskView;

    /**
     * True while the overlay is up. It makes onInterceptTouchEvent take every touch from the
     * children, and hideTips clears it.
     */
    private boolean tipsActive;

    /**
     * startTutorial sets this to 1, the only value onTouchEvent acts on.
     */
    private int highlightMode;

    public TutorialListener listener;
    /**
     * Set on each ACTION_DOWN to whether the press landed on the skip view; it then routes the
     * rest of that gesture.
     */
    public boolean touchInside;

    /**
     * True only while the current gesture began inside the highlight and has not moved out of it.
     */
    boolean pressedInside;
    private boolean hasHighlight;
    /**
     * Chooses in onAnimationUpdate between fading the whole mask (true) and only changing the
     * highlight's alpha (false).
     */
    boolean useAlphaFade = false;


    /**
     * On a highlight tap, onFinishTutorial is called and then onGotoTutorial; onSkipTutorial is
     * called only from the skip button.
     */
    public interface TutorialListener {
        void onFinishTutorial();

        void onGotoTutorial();

        void onSkipTutorial();
    }

    public TipHomeLayout(Context context) {
        this(context, null);
    }

    public TipHomeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipHomeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns true for every event of a gesture whose down landed on the skip view, even after the
     * finger leaves it. This lets the skip view receive the whole sequence through its up event.
     */
    private boolean isTouchOnSkip(MotionEvent event) {
        if (skipView != null) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (isPointInView(skipView, event))
                    touchInside = true;
                else
                    touchInside = false;
            }

            if (touchInside) {
                return true;
            }
        }

        return false;
    }

    /**
     * A tap counts only if the down and the up are inside the highlight and no move left it. For
     * example, down inside, move out, move back in, up inside leaves pressedInside false, so
     * nothing happens.
     */
    private void handleHighlightTouch(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if (maskView.isInsideHighlight(event.getX(), event.getY())) {
                    pressedInside = true;
                } else {
                    pressedInside = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!maskView.isInsideHighlight(event.getX(), event.getY()) && pressedInside) {
                    pressedInside = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (maskView.isInsideHighlight(event.getX(), event.getY()) && pressedInside) {
                    // The overlay is removed before the callbacks run.
                    hideTips();
                    if (listener != null) {
                        listener.onFinishTutorial();
                        listener.onGotoTutorial();
                    }
                }
                break;
        }
    }

    private void onSkipClicked(View v) {
        MobclickAgent.onEvent(getContext(), "tip_skip");
        hideTips();
        if (listener != null) {
            listener.onSkipTutorial();
        }
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, which gives content sizes before any layout pass.
     * The hand and text are placed by translation, while the skip view is placed by margins.
     * Margins change its getLeft/getTop, which isPointInView and the coordinate shift in
     * onTouchEvent rely on.
     */
    private void layoutTipViews() {
        int tipTextMarginTop = getResources().getDimensionPixelSize(R.dimen.dimen_10dp);
        int tipHandXOffset = getResources().getDimensionPixelSize(R.dimen.dimen_51dp);
        Rect boundaryRect = maskView.getBoundaryRect();

        tipHand.measure(0, 0);
        tipText.measure(0, 0);
        skipView.measure(0, 0);

        tipHand.setTranslationX(boundaryRect.centerX() - tipHandXOffset);
        // Centres the hand vertically on the highlight's bottom edge. For example, a bottom of 800
        // and a hand 120 high give a translation of 740.
        tipHand.setTranslationY(boundaryRect.bottom - tipHand.getMeasuredHeight() / 2);

        tipText.setTranslationX(tipHand.getTranslationX() + getResources().getDimensionPixelSize(R.dimen.dimen_24dp));
        tipText.setTranslationY(tipHand.getTranslationY() + tipHand.getMeasuredHeight() + tipTextMarginTop);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) skipView.getLayoutParams();
        if (params != null) {
            // Lines up the skip view's right edge with the text's right edge, 20dp below the text.
            params.leftMargin = (int) tipText.getTranslationX() + tipText.getMeasuredWidth() - skipView.getMeasuredWidth();
            params.topMargin = (int) tipText.getTranslationY() + tipText.getMeasuredHeight() + getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
            skipView.requestLayout();
        }
    }

    public void hideTips() {
        tipsActive = false;
        // A running frame animation is stopped before the hand is detached. The fields keep their
        // views after removal.
        Drawable drawable = tipHand.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable)drawable).stop();
        }
        removeView(tipHand);
        removeView(tipText);
        removeView(maskView);
        removeView(skipView);
    }

    /**
     * Tests in this layout's coordinates against the view's layout bounds, with edges included.
     * Translation is ignored, so the test fits only children placed by layout, such as the skip
     * view.
     */
    public boolean isPointInView(View view, MotionEvent ev) {
        int x = view.getLeft();
        int y = view.getTop();
        if (ev.getX() < x || ev.getX() > (x + view.getWidth()) || ev.getY() < y || ev.getY() > (y + view.getHeight())) {
            return false;
        }
        return true;
    }

    /**
     * Runs for 200 ms. fadeIn=true animates 1 to 0, which takes the highlight alpha from maskAlpha
     * down to fully clear and brings the hint views from transparent to opaque; false runs the
     * reverse.
     */
    public void animateHighlight(boolean fadeIn) {
        ValueAnimator animator = ValueAnimator.ofFloat(fadeIn ? 1.0f : 0.0f, fadeIn ? 0.0f : 1.0f);
        animator.setDuration(200);
        animator.addUpdateListener(this);
        animator.start();
    }

    public void startTutorial() {
        View targetView = null;
        RecyclerView freeRecyclerView = findViewById(R.id.free_recycler_view);
        if (freeRecyclerView != null) {
            // The first child held by the list's layout manager is the item to highlight.
            targetView = freeRecyclerView.getLayoutManager().getChildAt(0);
        }
        if (targetView == null) {
            // Retries every 200 ms, with no limit, until the list has laid out a child.
            postDelayed(this::startTutorial, 200);
            return;
        }

        highlightMode = 1;
        maskView.setCircleMode(true);

        int x = targetView.getLeft();
        int y = targetView.getTop();

        // Adds each ancestor's left/top until reaching this layout, which turns the item's
        // position into this layout's coordinates.
        View tempView = (View) targetView.getParent();
        while (tempView != this) {
            x += tempView.getLeft();
            y += tempView.getTop();
            tempView = (View) tempView.getParent();
        }

        // The radius is 45% of the shorter side. For example, a 200x160 item gives 160*9/20 = 72,
        // a 144x144 square centred on the item.
        int radius = Math.min(targetView.getHeight(), targetView.getWidth()) * 9 / 20;
        y += targetView.getHeight() / 2;
        x += targetView.getWidth() / 2;

        Rect rect = new Rect(x - radius, y - radius, x + radius, y + radius);

        // addHighlight builds on the mask's measured width and height, so the mask must have been
        // measured before this point.
        maskView.reset();
        maskView.addHighlight(rect);
        maskView.invalidate();
        animateHighlight(true);
        hasHighlight = true;


        tipText.setText(R.string.tip_home_msg);
        tipText.setVisibility(VISIBLE);
        tipHand.setVisibility(VISIBLE);

        tipHand.setImageResource(R.drawable.click);
        ((AnimationDrawable) tipHand.getDrawable()).start();
        layoutTipViews();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        if (useAlphaFade) {
            maskView.setAlpha(1.0f - value);
        } else {
            maskView.setHighlightAlpha(value);
        }

        if (tipHand.getVisibility() == VISIBLE) {
            tipHand.setAlpha(1.0f - value);
        }

        if (tipText.getVisibility() == VISIBLE) {
            tipText.setAlpha(1.0f - value);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While active, children never receive touches, and all events go to onTouchEvent below.
        return tipsActive || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!tipsActive) {
            return super.onTouchEvent(event);
        }
        if (isTouchOnSkip(event)) {
            // The copied event's coordinates are shifted into the skip view's own space by
            // subtracting its left and top, because dispatchTouchEvent expects view-local
            // coordinates. This lets its click listener fire.
            skipView.dispatchTouchEvent(MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getX() - skipView.getLeft(), event.getY() - skipView.getTop(), event.getMetaState()));
            return true;
        }
        if (hasHighlight) {
            // Events outside mode 1 are still consumed by the return below.
            if (highlightMode == 1) {
                handleHighlightTouch(event);
            }
        }
        return true;
    }

    public void setTutorialListener(TutorialListener listener) {
        this.listener = listener;
    }

    /**
     * With true, each call creates new overlay views and adds them as mask, hand, text and then
     * skip, so the skip view draws on top and the mask beneath. With false, only the flag is
     * cleared and the views stay attached.
     */
    public void setShowingTips(boolean showingTips) {
        this.tipsActive = showingTips;
        if (showingTips) {
            // create mask view
            maskView = new TipMaskView(getContext());
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT for these layout params.
            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(-1, -1);
            maskView.setLayoutParams(lParams);

            // create tip text view
            tipText = new TextView(getContext());
            tipText.setTextColor(Color.WHITE);
            tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_14sp));
            lParams = new FrameLayout.LayoutParams(-2, -2);
            tipText.setLayoutParams(lParams);

            // create tip hand
            tipHand = new ImageView(getContext());
            lParams = new FrameLayout.LayoutParams(-2, -2);
            tipHand.setLayoutParams(lParams);

            // Both stay hidden until startTutorial fills in the text and positions them.
            tipHand.setVisibility(INVISIBLE);
            tipText.setVisibility(INVISIBLE);

            super.addView(maskView);
            super.addView(tipHand);
            super.addView(tipText);

            // create skip text view
            skipView = new TextView(getContext());
            skipView.setText(R.string.tip_skip);
            skipView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dimen_8dp));
            Drawable rightDrawable = getResources().getDrawable(R.drawable.ic_skip);
            // setCompoundDrawables uses the drawable's existing bounds, unlike the
            // WithIntrinsicBounds variant, so bounds must be set first.
            rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
            rightDrawable.setColorFilter(0xfffa337f, PorterDuff.Mode.SRC_IN);
            skipView.setCompoundDrawables(null, null, rightDrawable, null);
            skipView.setGravity(Gravity.CENTER);
            // setFlags replaces all paint flags with underline, which is why anti-aliasing is
            // turned back on on the next line.
            skipView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            skipView.getPaint().setAntiAlias(true);
            skipView.setTextColor(0xfffa337f);
            skipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_14sp));
            int padding = getResources().getDimensionPixelSize(R.dimen.dimen_4dp);
            skipView.setPadding(padding * 2, padding, padding * 2, padding);


            // The fixed 70dp height gives the skip view a taller touch area than its text.
            FrameLayout.LayoutParams lParams2 = new FrameLayout.LayoutParams(-2, getResources().getDimensionPixelSize(R.dimen.dimen_70dp));
            skipView.setLayoutParams(lParams2);
            super.addView(skipView);
            skipView.setClickable(true);
            skipView.setOnClickListener(this::onSkipClicked);
        }
    }


}
