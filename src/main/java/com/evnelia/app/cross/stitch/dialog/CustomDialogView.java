/*
 * Dialog-like overlay built as a full-size FrameLayout and added to a caller-supplied parent
 * FrameLayout rather than to its own window. setView places the content card centred below the
 * status bar. show attaches the overlay and fades it in, and dismiss fades it out and detaches it.
 * Show and dismiss listeners are notified from the animator callbacks, and a press outside the
 * content card dismisses the overlay.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener;
import com.evnelia.app.cross.stitch.util.DisplayUtils;

import java.util.HashSet;
import java.util.Set;

public class CustomDialogView extends FrameLayout implements DialogInterface {
    private View contentView;
    private FrameLayout parentView;
    /**
     * Backed by HashSets, so adding the same listener twice registers it once, and the
     * notification order is not defined.
     */
    private Set<OnDismissListener> dismissListeners;
    private Set<OnShowListener> showListeners;

    public CustomDialogView(@NonNull Context context, FrameLayout frameLayout) {
        super(context, null, 0);
        parentView = frameLayout;
        initLayout();
    }

    private void initLayout() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        this.setId(R.id.custom_dialog_view);
        // Fills the full-size overlay behind the card, so the area around the card is covered
        // while the overlay is attached.
        this.setBackgroundColor(0xaa000000);
        dismissListeners = new HashSet<>();
        showListeners = new HashSet<>();
    }

    public void addOnDismissListener(OnDismissListener onDismissListener) {
        dismissListeners.add(onDismissListener);
    }

    /**
     * Left empty: cancel has no effect, and only dismiss closes the overlay.
     */
    @Override
    public void cancel() {
    }

    @Override
    public void dismiss() {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
        alphaAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Listeners run and the view is detached when the fade-out starts, not when it
                // ends. Any exception from removeView is only printed.
                for (OnDismissListener dismissListener : dismissListeners) {
                    dismissListener.onDismiss(CustomDialogView.this);
                }
                try {
                    parentView.removeView(CustomDialogView.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alphaAnimator.start();
    }

    public void addOnShowListener(OnShowListener onShowListener) {
        showListeners.add(onShowListener);
    }

    /**
     * Event coordinates are relative to this overlay, while getLeft and getTop are relative to the
     * view's parent; the two agree for contentView because it is a direct child. Edges count as
     * inside: with left 30 and width 300, x values of 30 and 330 are inside and 331 is not.
     */
    public boolean isTouchInside(View view, MotionEvent ev) {
        int viewX = view.getLeft();
        int viewY = view.getTop();

        // point is outside view bounds
        if ((ev.getX() < viewX || ev.getX() > viewX + view.getWidth()) ||
                (ev.getY() < viewY || ev.getY() > viewY + view.getHeight())) {
            return false;
        } else {
            return true;
        }
    }

    public CustomDialogView show() {
        // The overlay must not already have a parent here, because addView rejects a child that is
        // attached elsewhere.
        parentView.addView(this);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f);
        alphaAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Show listeners are notified only once the fade-in has finished.
                for (OnShowListener onShowListener : showListeners) {
                    onShowListener.onShow(CustomDialogView.this);
                }
                super.onAnimationEnd(animation);
            }
        });
        alphaAnimator.start();
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, so nothing under the overlay receives it. This needs
        // contentView to have been set through setView, and a press outside that card starts
        // dismissal.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!isTouchInside(contentView, event)) {
                dismiss();
                return true;
            }
        }
        super.onTouchEvent(event);
        return true;
    }


    public void setView(View view) {
        // Uses a fixed width from the dimen resource and the content's own height, centred, and
        // pushed down by the status bar height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dimen_300dp),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.setMargins(0, DisplayUtils.getStatusBarHeight(getContext()), 0, 0);
        view.setLayoutParams(params);
        contentView = view;
        view.setBackgroundResource(R.drawable.dialog_bg);
        this.addView(view);
    }


}
