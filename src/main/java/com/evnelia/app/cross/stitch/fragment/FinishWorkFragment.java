/*
 * Plays the finish animation on a completed work, then fades in three views. One of these views
 * can spend a spin item to open the turntable. Opening the screen grants one spin item in
 * initData, and the spin button consumes one on click. Back presses are handled differently until
 * the animation ends.
 */
package com.evnelia.app.cross.stitch.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.TurntableActivity;
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener;
import com.evnelia.app.cross.stitch.kotlin.ConsumeLocation;
import com.evnelia.app.cross.stitch.kotlin.GainLocation;
import com.evnelia.app.cross.stitch.kotlin.Item;

public class FinishWorkFragment extends BaseFragment implements View.OnClickListener{
    private View[] views;

    private boolean finishAnimator = false;
    private void showViews() {
        // Animates alpha from 0 to 1 on all three views together. The start listener makes them
        // visible at zero alpha first, so they fade in rather than pop in.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            for (View view : views) {
                view.setAlpha(value);
            }
        });
        valueAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (View view : views) {
                    view.setVisibility(View.VISIBLE);
                    view.setAlpha(0f);
                }
            }
        });
        valueAnimator.start();
    }

    @Override
    public void initData(View view) {
        Item.SPIN.gain(GainLocation.FINISH_GET, 1);
        // The views are picked by position: children 1 to 3 of the root's first child. Reordering
        // the layout changes which views fade in.
        views = new View[3];
        ViewGroup root = (ViewGroup) ((ViewGroup) view).getChildAt(0);
        views[0] = root.getChildAt(1);
        views[1] = root.getChildAt(2);
        views[2] = root.getChildAt(3);

        LottieAnimationView lottieAnimationView = view.findViewById(R.id.animator_view);

        lottieAnimationView.addAnimatorListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag is set here so that onBackPressed's result flips only after the
                // animation has finished.
                finishAnimator = true;
                showViews();
            }
        });

        view.findViewById(R.id.spin).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.finish_msg)).setText(String.format(getString(R.string.finish_msg_2), 1));
    }

    @Override
    public View initView() {
        return mInflater.inflate(R.layout.fragment_finish, null);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true until the animation has ended, and false afterward.
        return !finishAnimator;
    }

    @Override
    public void onClick(View v) {
        // Navigates only if a spin item was actually consumed. When none is left, the click does
        // nothing.
        if (Item.SPIN.consume(ConsumeLocation.DEFAULT, 1)) {
            ((TurntableActivity)getActivity()).gotoTurntable();
        }
    }
}
