/*
 * A full-screen, dimmed dialog that shows a spin reward. The nested helper inflates the reward
 * layout into the dialog and starts its Lottie animation when the dialog appears. It also keeps
 * the dialog open until that animation ends. The intended call order is: construct the helper
 * (which builds the dialog), call bindReward with the item, then call showDialog. Once the
 * animation ends, the back key, a touch outside, or lifting a finger on the content closes the
 * dialog.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener;
import com.evnelia.app.cross.stitch.bean.SpinItem;
import com.evnelia.app.cross.stitch.bean.TurnTableItem;

public class RewardDialog extends Dialog {


    public RewardDialog(Context context) {
        super(context, R.style.Dialog);
    }

    private void enableFullscreen() {
        // window full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    /**************************************************************************************************
     *************************************  overrrides ***********************************************
     **************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableFullscreen();
        // The fullscreen window flag is set before the superclass creation step runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Plain assignment replaces the window's whole flag set with dim-behind only, rather than
        // adding to it; a dimAmount of 0.7 darkens whatever lies behind the dialog by 70%.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);

        super.show();
    }

    /**
     * Builds one RewardDialog per instance and owns its views, so bindReward and showDialog act on
     * the dialog created in the constructor.
     */
    public static class RewardDialogHelper {

        /**
         * Stays false from setupDialog until Lottie reports the animation's end; it gates both
         * back-key and touch dismissal.
         */
        private boolean animationFinished;
        private Context context;

        private TextView rewardText;
        private LottieAnimationView animationView;
        private Dialog dialog;

        public RewardDialogHelper(Context context) {
            this.context = context;
            setupDialog();
        }

        private void playAnimation(DialogInterface dialogInterface) {
            animationView.playAnimation();
        }

        /**
         * Returning true consumes the back key, so back does nothing while the animation runs;
         * once it has finished this returns false and the dialog's normal back handling cancels
         * it.
         */
        private boolean isBackKeyBlocked(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK && !animationFinished;
        }

        /**
         * Always returns true, so touches on the content are consumed either way; the dialog
         * closes only on a finger-up that comes after the animation.
         */
        private boolean handleTouchDismiss(View v, MotionEvent event) {
            if (animationFinished && event.getAction() == MotionEvent.ACTION_UP) {
                dialog.dismiss();
            }
            return true;
        }


        public void setupDialog() {

            // Reset so that a fresh dialog starts locked even if this helper was set up before.
            animationFinished = false;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new RewardDialog(context);

            View dialogView = inflater.inflate(R.layout.dialog_reward, null);
            rewardText = dialogView.findViewById(com.creative.cross.stitch.relaxing.game.cn.R.id.text);
            animationView = dialogView.findViewById(R.id.animation_view);
            animationView.addAnimatorListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Outside-touch cancelling is switched on only here, undoing the false set
                    // further down during setup.
                    dialog.setCanceledOnTouchOutside(true);
                    animationFinished = true;
                }
            });

            // Playback starts when the window is shown, not when the views are built, so the
            // animation is never missed while hidden.
            dialog.setOnShowListener(this::playAnimation);

            dialog.addContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(this::isBackKeyBlocked);

            // Makes the root view accept touch events so the listener below sees the full down/up
            // sequence.
            dialogView.setClickable(true);
            dialogView.setOnTouchListener(this::handleTouchDismiss);
        }


        /**
         * Call this before showDialog, because showing starts whatever animation is loaded at that
         * moment. The reward string resource is formatted with the item's count, for example a
         * placeholder filled with 3. The Lottie file and its image folder both come from the
         * item's unit.
         */
        public void bindReward(SpinItem item) {
            TurnTableItem turnTableItem = item.getUnit();
            rewardText.setTextColor(context.getResources().getColor(turnTableItem.getRewardTextColor()));
            rewardText.setText(context.getString(turnTableItem.getRewardText(), item.getCount()));
            animationView.setAnimation(turnTableItem.getLottieFile());
            animationView.setImageAssetsFolder(turnTableItem.getLottieFolder());
        }

        public Dialog showDialog() {

            dialog.show();
            return dialog;
        }

    }

}
