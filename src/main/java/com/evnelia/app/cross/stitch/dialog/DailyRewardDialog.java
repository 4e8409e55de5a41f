/*
 * Shows a five-day daily sign-in panel and lets the player claim today's coin reward once,
 * optionally running an ad when claiming. The constructor reads the stored sign date and streak
 * count from SignConfig, derives a label, coin amount and state for each slot, then fills the
 * layout's first five children. Clicking the positive button grants the coins, updates the stored
 * streak and date, and leads to a message that redraws today's slot as claimed. Ad load and close
 * callbacks arrive through AdManager notifiers registered in init and removed when the shown
 * dialog is dismissed; both route view changes through a Handler.
 */
package com.evnelia.app.cross.stitch.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.config.SignConfig;
import com.evnelia.app.cross.stitch.kotlin.GainLocation;
import com.evnelia.app.cross.stitch.kotlin.Interstitial;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.kotlin.RewardVideo;
import com.ixtafen.abstractadlib.AdEventCallback;
import com.ixtafen.abstractadlib.AdManager;
import com.ixtafen.abstractadlib.AdShowListener;
import com.ixtafen.policy.EwPolicySDK;
import com.ixtafen.util.DateUtils;
import com.umeng.analytics.MobclickAgent;

public class DailyRewardDialog extends AlertDialog.Builder implements View.OnClickListener,
        AdEventCallback, AdShowListener, DialogInterface.OnDismissListener, Handler.Callback {
    /**
     * Slot states held in states[] and read by initLayout: TODAY marks the slot to claim, or the
     * slot already claimed today, and TOMORROW marks the day after a claim.
     */
    public static final int UN_SIGN = 4, TODAY = 1, TOMORROW = 2, SIGNED = 3;
    /**
     * Handler message codes; onAdClose sends the literal 1, which equals SIGN_DIALOG, and
     * handleMessage matches it as case 1.
     */
    private static final int SIGN_DIALOG = 1, AD_LOAD_SUCCESS = 2;
    private Activity mActivity;
    private View content;
    private String[] dates;
    private int[] coins, states;
    /**
     * True while today has not been claimed; startSign sets it false, after which onAdClose posts
     * the redraw and a second click returns early.
     */
    private boolean unsign;
    /**
     * Today as a day number from DateUtils.toDays, compared against the stored sign date.
     */
    private int signDate;
    private AlertDialog mDialog;
    /**
     * Set only when today's slot is still unclaimed; handleMessage swaps its coin text for the
     * check mark.
     */
    private View todayView;
    private int signCoins;
    /**
     * Set only when today's slot is at index 0, 2 or 4; otherwise it stays null and no Adjust
     * event is sent.
     */
    private String adjustEvent = null;
    /**
     * Handler(Callback) binds to the constructing thread's Looper, so ad callbacks post their view
     * changes to that thread.
     */
    private Handler mHandler = new Handler(this);
    private DialogListener mListener;

    public DailyRewardDialog(@NonNull Activity context) {
        super(context);
        mActivity = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater)
                mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        content = inflater.inflate(R.layout.dialog_daily_reward, null);
        // Must run before initLayout, which reads dates, coins, states and unsign.
        initSignData();
        initLayout((LinearLayout) content.findViewById(R.id.linear));
        if (unsign) {
            content.findViewById(R.id.positive).setOnClickListener(this);
            // The ad badge shows now only if a video or interstitial is ready; onAdLoadSuccess can
            // still show it later.
            if (RewardVideo.DAILY_BONUS.hasVideo() || Interstitial.DAILY_BONUS.hasInterstitial(false)) {
                content.findViewById(R.id.ad).setVisibility(View.VISIBLE);
            }
        } else {
            content.findViewById(R.id.positive).setVisibility(View.GONE);
        }
        content.findViewById(R.id.cancel).setOnClickListener(this);
        setView(content);
        AdManager adManager = AdManager.INSTANCE;
        // These listeners are removed only in onDismiss, which show() attaches.
        adManager.getLoadNotifier().addListener(this);
        adManager.getCloseNotifier().addListener(this);
    }

    /**
     * Fills at most five slot children, fewer if the layout has fewer. Disabled top and bottom
     * views mark days not yet reached, with daily_right hidden; today's unclaimed slot also hides
     * daily_right, while claimed slots hide their coin amount and keep daily_right as laid out.
     */
    private void initLayout(LinearLayout linear) {
        for (int i = 0; i < linear.getChildCount() && i < 5; i++) {
            View child = linear.getChildAt(i);
            TextView top = (TextView) child.findViewById(R.id.daily_top);
            View bottom = child.findViewById(R.id.daily_bottom);
            TextView coin = (TextView) child.findViewById(R.id.coins);
            View right = child.findViewById(R.id.daily_right);
            top.setText(dates[i]);
            coin.setText("+" + coins[i]);
            switch (states[i]) {
                case UN_SIGN:
                case TOMORROW:
                    top.setEnabled(false);
                    bottom.setEnabled(false);
                    right.setVisibility(View.INVISIBLE);
                    break;
                case TODAY:
                    top.setEnabled(true);
                    bottom.setEnabled(true);
                    if (unsign) {
                        todayView = child;
                        right.setVisibility(View.INVISIBLE);
                    } else {
                        coin.setVisibility(View.INVISIBLE);
                    }
                    break;
                case SIGNED:
                    top.setEnabled(true);
                    bottom.setEnabled(true);
                    coin.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * unsign is true when today is later than the stored date (signDay_sp). A stored date more
     * than one day ahead of today is pulled back to tomorrow and saved, which leaves unsign false.
     */
    private void initSignData() {
        signDate = DateUtils.toDays(EwPolicySDK.getCurrentTime());
        int signDay_sp = SignConfig.INSTANCE.getSignDate().getValue();
        int signTime_sp = SignConfig.INSTANCE.getSignTimes().getValue();
        unsign = signDate > signDay_sp;
        if (signDay_sp - signDate > 1) {
            SignConfig.INSTANCE.getSignDate().setValue(signDate + 1);
            signDay_sp = signDate + 1;
        }
        // a missed day resets the streak
        int cycleTimes = signDate - signDay_sp > 1 ? 0 : signTime_sp;
        // first day of the current four-day cycle; five slots are shown from there
        int start = (cycleTimes - 1) / 4 * 4 + 1;
        // Integer division truncates toward zero, so cycleTimes 0 gives start 1. Example:
        // cycleTimes 4 gives (3/4)*4+1 = 1, slots days 1 to 5; cycleTimes 5 gives (4/4)*4+1 = 5,
        // slots days 5 to 9.
        dates = new String[5];
        coins = new int[5];
        states = new int[5];
        for (int i = 0; i < 5; i++) {
            // getCoinRewardAt takes a zero-based index, so day start+i reads index start+i-1.
            coins[i] = SignConfig.INSTANCE.getCoinRewardAt(start + i - 1);
            if (start + i <= cycleTimes) {
                states[i] = SIGNED;
            } else {
                states[i] = UN_SIGN;
            }
            // Today is the day after the streak when unclaimed, or the last claimed day when
            // already signed. Example: cycleTimes 2, start 1, unsign true: i=2 (day 3) becomes
            // TODAY with coins[2]; with unsign false, i=1 (day 2) is labelled today but stays
            // SIGNED and i=2 becomes TOMORROW.
            if (start + i == cycleTimes + (unsign ? 1 : 0)) {
                dates[i] = getContext().getString(R.string.daily_today);
                if (unsign) {
                    states[i] = TODAY;
                    signCoins = coins[i];
                    switch (i) {
                        case 0:
                            adjustEvent = "2oew0c";
                            break;
                        case 2:
                            adjustEvent = "yoky9y";
                            break;
                        case 4:
                            adjustEvent = "wnmwdb";
                            break;
                    }
                }
            } else if (start + i == cycleTimes + (unsign ? 2 : 1)) {
                dates[i] = String.format(getContext().getString(R.string.daily_days), start + i);
                if (!unsign) {
                    states[i] = TOMORROW;
                }
            } else {
                dates[i] = String.format(getContext().getString(R.string.daily_days), start + i);
            }
        }
    }

    /**
     * Claims today's reward at most once per dialog. If a rewarded video starts, the redraw waits
     * for onAdClose; with an interstitial or no ad, SIGN_DIALOG is posted at once. The coins are
     * granted here in each of these cases.
     */
    private void startSign() {
        if (!unsign) {
            return;
        }
        MobclickAgent.onEvent(getContext(), "daily_reward_total");
        if (RewardVideo.DAILY_BONUS.showVideo(mActivity)) {
            MobclickAgent.onEvent(getContext(), "daily_reward_video");
        } else if (Interstitial.DAILY_BONUS.showInterstitial(mActivity, false)) {
            mHandler.sendEmptyMessage(SIGN_DIALOG);
            MobclickAgent.onEvent(getContext(), "daily_reward_interstitial");
        } else {
            mHandler.sendEmptyMessage(SIGN_DIALOG);
            MobclickAgent.onEvent(getContext(), "daily_reward_without_ad");
        }
        unsign = false;
        // A gap of more than one day since the stored date restarts the streak at 1, otherwise it
        // grows by one. Example: stored 100, today 101 keeps the streak; today 103 resets it.
        if (signDate - SignConfig.INSTANCE.getSignDate().getValue() > 1) {
            SignConfig.INSTANCE.getSignTimes().setValue(1);
        } else {
            SignConfig.INSTANCE.getSignTimes().setValue(SignConfig.INSTANCE.getSignTimes().getValue() + 1);
        }
        // Storing today makes unsign false when the dialog is built again on the same day.
        SignConfig.INSTANCE.getSignDate().setValue(signDate);
        Item.COIN.gain(GainLocation.DAILY_SIGN, signCoins);
        if (adjustEvent != null) {
            AdjustEvent event = new AdjustEvent(adjustEvent);
            Adjust.trackEvent(event);
        }
    }

    @Override
    public void onAdShow(boolean isVideo, boolean isInterstitial, String type) {
    }

    @Override
    public void onAdLoadSuccess(boolean isVideo, boolean isInterstitial, String type) {
        // Posted so the badge change runs on the handler's thread rather than the caller's.
        mHandler.sendEmptyMessage(AD_LOAD_SUCCESS);
    }

    @Override
    public void onAdLoadFail(boolean isVideo, boolean isInterstitial, String type) {

    }

    /**
     * Positive claims and reports code 20 but leaves the dialog open; cancel dismisses it, using
     * the mDialog set by show().
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                mDialog.dismiss();
                break;
            case R.id.positive:
                startSign();
                if (mListener != null) {
                    mListener.onDialogButtonClick(20);
                }
                break;
        }
    }

    public void setListener(DialogListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Unregisters from both AdManager notifiers so the closed dialog receives no more ad
     * callbacks.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        AdManager adManager = AdManager.INSTANCE;
        adManager.getCloseNotifier().removeListener(this);
        adManager.getLoadNotifier().removeListener(this);
    }

    @Override
    public void onAdClose(boolean reward, boolean isVideo, boolean isInterstitial, String type) {
        // Only video closes act here: a rewarded close calls getReward, and once the claim is
        // recorded the slot redraw is posted.
        if (isVideo) {
            if (reward) RewardVideo.DAILY_BONUS.getReward();
            if (!unsign) mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // AD_LOAD_SUCCESS shows the ad badge only while today is unclaimed. Message 1 swaps
        // today's coin amount for the check mark, if a today slot exists, and hides the claim
        // button.
        switch (msg.what) {
            case AD_LOAD_SUCCESS:
                if (unsign)
                    content.findViewById(R.id.ad).setVisibility(View.VISIBLE);
                return true;
            case 1:
                if (todayView != null) {
                    todayView.findViewById(R.id.coins).setVisibility(View.INVISIBLE);
                    todayView.findViewById(R.id.daily_right).setVisibility(View.VISIBLE);
                }
                content.findViewById(R.id.positive).setVisibility(View.GONE);
                return true;
        }
        return false;
    }

    /**
     * Keeps the AlertDialog so clicks can dismiss it, and attaches the listener that unregisters
     * the ad callbacks.
     */
    @Override
    public AlertDialog show() {
        mDialog = super.show();
        mDialog.setOnDismissListener(this);
        return mDialog;
    }
}
