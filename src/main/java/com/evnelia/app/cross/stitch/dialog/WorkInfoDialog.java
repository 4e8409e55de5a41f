/*
 * Builds the progress info popup for a piece of work: elapsed time, percent done, up to three
 * colours to pick, and a row of up to four progress gifts with at most one claimable reward.
 * Callers fill it with setUseTime, setProgress, one of the setColors versions and setData, then
 * call show. show keeps the created AlertDialog so that onClick can close it after reporting a
 * code to the DialogListener. If the reward's video is not loaded yet, the dialog listens for ad
 * loads and enables the receive button through WorkInfoAdCallback. onDismiss forwards to the
 * caller's listener and stops listening.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.bean.StitchPiece;
import com.evnelia.app.cross.stitch.kotlin.GainLocation;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.kotlin.RewardVideo;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.util.FormatUtil;
import com.evnelia.app.cross.stitch.view.ColorBallView;
import com.evnelia.app.cross.stitch.widget.SimpleProgressBar;
import com.ixtafen.abstractadlib.AdEventCallback;
import com.ixtafen.abstractadlib.AdManager;
import com.ixtafen.util.ThreadHelper;

import java.util.ArrayList;

import kotlin.Unit;

public class WorkInfoDialog extends AlertDialog.Builder
        implements View.OnClickListener, AdEventCallback, DialogInterface.OnDismissListener {
    private static final String TAG = "WorkInfoDialog";
    /**
     * Set only by show. onClick dismisses through it, so clicks are expected only after show.
     */
    private AlertDialog mDialog;
    private TextView useTimeText;
    private SimpleProgressBar mProgressBar;
    private TextView mProgressText;
    private DialogListener mListener;
    /**
     * Holds the caller's dismiss listener, because the overridden setOnDismissListener stores it
     * here instead of giving it to the builder.
     */
    private DialogInterface.OnDismissListener mDismissListener;
    /**
     * Amount for the next claimable gift, set by setData: 0 means a turntable spin and null means
     * no claimable gift. preGain uses it to pick the item.
     */
    private Integer reward = null;
    private View rootView;
    private View dividerView;
    private View searchTitleView;
    private View colorsLinear;

    public WorkInfoDialog(@NonNull Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        View view = inflater.inflate(R.layout.dialog_info, null);
        rootView = view;
        useTimeText = view.findViewById(R.id.use_time);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mProgressText = view.findViewById(R.id.progress_text);
        dividerView = view.findViewById(R.id.divider);
        searchTitleView = view.findViewById(R.id.search_title);
        colorsLinear = view.findViewById(R.id.colors_linear);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        setView(view);
        // This goes through super so the builder's own listener slot holds this object. The
        // overridden setter would only store it in mDismissListener.
        super.setOnDismissListener(this);
    }

    public void setListener(DialogListener dialogListener) {
        mListener = dialogListener;
    }

    public void setUseTime(long duration) {
        useTimeText.setText(FormatUtil.formatDuration(duration));
    }

    public void setProgress(int progress) {
        // For example, 42 shows "42%" and fills the bar to 42.
        mProgressText.setText(progress + "%");
        mProgressBar.setProgress(progress);
    }

    /**
     * Each row is an Integer colour, a Character for ColorBallView and a count shown after "x". A
     * null or empty array hides the colour section together with its title and divider.
     */
    public void setColors(Object[][] colors) {
        if (colors != null && colors.length != 0) {
            int[][] balls = {
                    {R.id.ball_view_1, R.id.remain_1, R.id.weight_1},
                    {R.id.ball_view_2, R.id.remain_2, R.id.weight_2},
                    {R.id.ball_view_3, R.id.remain_3, R.id.weight_3}
            };

            // Slot i uses balls[i] as the ids for ball, remain text and weight. For example, two
            // rows fill slots 0 and 1, and all three views of slot 2 are hidden.
            for (int i = 0; i < 3; ++i) {
                if (i < colors.length) {
                    ((ColorBallView) colorsLinear.findViewById(balls[i][0])).setData(
                            (Integer) colors[i][0], (Character) colors[i][1]);
                    ((TextView) colorsLinear.findViewById(balls[i][1])).setText(
                            "x" + colors[i][2]);
                    colorsLinear.findViewById(balls[i][0]).setOnClickListener(this);
                } else {
                    colorsLinear.findViewById(balls[i][0]).setVisibility(View.GONE);
                    colorsLinear.findViewById(balls[i][1]).setVisibility(View.GONE);
                    colorsLinear.findViewById(balls[i][2]).setVisibility(View.GONE);
                }
            }
        } else {
            colorsLinear.setVisibility(View.GONE);
            searchTitleView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Reward i is reached when totalFilled is at least (i + 1) * progressUnit, as in the editors'
     * progress tips. With progressUnit 100 and totalFilled 250, rewards 0 and 1 are reached; at
     * exactly 200 both are. For i = 0 the claimed mask is 2.
     */
    public void setData(ProgressRecord record, int totalFilled, int progressUnit, int[] rewardCoins) {
        int[] giftViewIds = {R.id.gift_1, R.id.gift_2, R.id.gift_3, R.id.gift_4};
        int[] arrowIds = {R.id.arrow_1, R.id.arrow_2, R.id.arrow_3, R.id.arrow_4};
        View progressReceiveTipLinear = rootView.findViewById(R.id.gift_tip);
        View spinButton = rootView.findViewById(R.id.view);
        View receiveButton = rootView.findViewById(R.id.receive);
        // completeFlag marks gifts whose threshold is reached and claimedFlag those already
        // claimed. nextIndex becomes the lowest gift that is reached but not claimed.
        boolean[] completeFlag = new boolean[rewardCoins.length];
        boolean[] claimedFlag = new boolean[rewardCoins.length];
        Integer nextIndex = null;

        for (int i = 0; i < rewardCoins.length; ++i) {
            if (totalFilled >= (i + 1) * progressUnit) {
                completeFlag[i] = true;
                // bit (i + 1) of the record marks an already claimed reward
                if (record == null || (record.getRemoveAd() & (1 << i + 1)) == 0) {
                    if (nextIndex == null) {
                        nextIndex = i;
                    }
                } else {
                    claimedFlag[i] = true;
                }
            } else {
                // Thresholds rise with i, so the first one not met ends the scan and every later
                // flag stays false.
                break;
            }
        }

        // The layout has four gift slots. For example, with three rewards slot 3 is hidden.
        // Claimed gifts show as selected, a reached but unclaimed gift keeps its gift but has its
        // arrow disabled, and an unreached gift has both disabled.
        for (int i = 0; i < 4; ++i) {
            View arrowView = rootView.findViewById(arrowIds[i]);
            View giftView = rootView.findViewById(giftViewIds[i]);
            if (i < rewardCoins.length) {
                if (completeFlag[i]) {
                    if (claimedFlag[i]) {
                        arrowView.setSelected(true);
                        giftView.setSelected(true);
                    } else {
                        arrowView.setEnabled(false);
                    }
                } else {
                    arrowView.setEnabled(false);
                    giftView.setEnabled(false);
                }
            } else {
                arrowView.setVisibility(View.GONE);
                giftView.setVisibility(View.GONE);
            }
        }

        if (nextIndex != null) {
            // Only the next claimable gift gets its arrow enabled again. The tip bubble is centred
            // over that gift by tying both of its sides to the gift's view.
            rootView.findViewById(arrowIds[nextIndex]).setEnabled(true);
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) progressReceiveTipLinear.getLayoutParams();
            // INVISIBLE hides the percent text but keeps its space while the tip is shown.
            mProgressText.setVisibility(View.INVISIBLE);
            layoutParams.leftToLeft = giftViewIds[nextIndex];
            layoutParams.rightToRight = giftViewIds[nextIndex];
            progressReceiveTipLinear.setLayoutParams(layoutParams);
            TextView rewardText = rootView.findViewById(R.id.tip_text);
            reward = rewardCoins[nextIndex];
            // An amount of 0 means a turntable spin: the tip shows the turntable icon and text,
            // and the spin button stays. A coin amount hides the spin button and resizes receive
            // to button_width by 48dp.
            if (rewardCoins[nextIndex] == 0) {
                spinButton.setOnClickListener(this);
                ((ImageView) rootView.findViewById(R.id.tip_img)).setImageResource(R.drawable.icon_turntable_72);
                rewardText.setText(R.string.super_turntable);
            } else {
                rewardText.setText("+" + rewardCoins[nextIndex]);
                spinButton.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = receiveButton.getLayoutParams();
                params.width = getContext().getResources().getDimensionPixelSize(R.dimen.button_width);
                params.height = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_48dp);
                receiveButton.setLayoutParams(params);
            }
            receiveButton.setOnClickListener(this);
            // If the progress-reward video is already loaded, receive works at once. Otherwise it
            // starts disabled and this dialog listens for ad loads until it is dismissed.
            if (RewardVideo.PROGRESS_REWARD.hasVideo()) {
                receiveButton.setEnabled(true);
            } else {
                receiveButton.setEnabled(false);
                AdManager.INSTANCE.getLoadNotifier().addListener(this);
            }
            // preGain is told whether the video was ready at the moment the dialog was filled.
            preGain(receiveButton.isEnabled());
        } else {
            // With no claimable gift, the tip, receive and spin views are all hidden.
            progressReceiveTipLinear.setVisibility(View.GONE);
            receiveButton.setVisibility(View.GONE);
            spinButton.setVisibility(View.GONE);
        }

        // This runs in every branch, including the zero-reward one that already set it.
        spinButton.setOnClickListener(this);
    }

    private Unit setReceiveEnabled() {
        rootView.findViewById(R.id.receive).setEnabled(true);
        return null;
    }

    private void preGain(boolean videoReady) {
        if (this.reward != null) {
            // Zero gives one SPIN item at the finish location. Any other amount gives that many
            // coins at the progress-reward location.
            if (this.reward == 0) {
                Item.SPIN.preGain(GainLocation.FINISH_GET, 1, videoReady);
            } else {
                Item.COIN.preGain(GainLocation.PROGRESS_REWARD, this.reward, videoReady);
            }
        }
    }

    @Override
    public void onAdLoadSuccess(boolean isVideo, boolean isInterstitial, String type) {
        // Loads that are not videos are ignored. For a video, the enable step is posted through
        // ThreadHelper rather than run directly.
        if (isVideo) {
            ThreadHelper.post(new WorkInfoAdCallback(this));
        }
    }

    @Override
    public void onAdShow(boolean isVideo, boolean isInterstitial, String type) {
    }

    @Override
    public void onAdLoadFail(boolean isVideo, boolean isInterstitial, String type) {
    }

    public void setHasAd(boolean hasAd) {
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // Colour balls 1 to 3 report 14 to 16, receive reports 46 and the spin view 47. Cancel
            // matches no case. Every click, whether it matches or not, then closes the dialog.
            switch (v.getId()) {
                case R.id.ball_view_1:
                    mListener.onDialogButtonClick(14);
                    break;
                case R.id.ball_view_2:
                    mListener.onDialogButtonClick(15);
                    break;
                case R.id.ball_view_3:
                    mListener.onDialogButtonClick(16);
                    break;
                case R.id.receive:
                    mListener.onDialogButtonClick(46);
                    break;
                case R.id.view:
                    mListener.onDialogButtonClick(47);
                    break;
            }
        }

        mDialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Forwards first, then stops listening so that later ad loads no longer reach this
        // dialog's views.
        mDismissListener.onDismiss(dialog);
        AdManager.INSTANCE.getLoadNotifier().removeListener(this);
    }

    @Override
    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
        return this;
    }

    @Override
    public AlertDialog show() {
        // super.show creates and shows the AlertDialog. It is kept for onClick's dismiss.
        mDialog = super.show();
        return mDialog;
    }

    /**
     * Uses the same three-slot layout as the array version, fed from StitchPiece: the char is
     * getIndex() minus 1 (index 1 gives char 0) and the count is getRemainNum(). Expects a
     * non-null list; an empty list hides the section.
     */
    public void setColors(ArrayList<StitchPiece> stitchPieces) {
        if (stitchPieces.isEmpty()) {
            colorsLinear.setVisibility(View.GONE);
            searchTitleView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else {
            int[][] balls = {
                    {R.id.ball_view_1, R.id.remain_1, R.id.weight_1},
                    {R.id.ball_view_2, R.id.remain_2, R.id.weight_2},
                    {R.id.ball_view_3, R.id.remain_3, R.id.weight_3}
            };

            for (int i = 0; i < 3; ++i) {
                if (i < stitchPieces.size()) {
                    ((ColorBallView) colorsLinear.findViewById(balls[i][0])).setData(
                            stitchPieces.get(i).getColor(), (char) (stitchPieces.get(i).getIndex() - 1));
                    ((TextView) colorsLinear.findViewById(balls[i][1])).setText(
                            "x" + stitchPieces.get(i).getRemainNum());
                    colorsLinear.findViewById(balls[i][0]).setOnClickListener(this);
                } else {
                    colorsLinear.findViewById(balls[i][0]).setVisibility(View.GONE);
                    colorsLinear.findViewById(balls[i][1]).setVisibility(View.GONE);
                    colorsLinear.findViewById(balls[i][2]).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Called by WorkInfoAdCallback. Returns null where a Unit value would go.
     */
    public Unit enableReceiveButton() {
        setReceiveEnabled();
        return null;
    }
}
