/*
 * Runs the lucky-wheel screen: it chooses the wheel items and the spin buttons to show from flags
 * the hosting activity received, spins the wheel, credits the prize and shows a reward dialog. A
 * spin is paid with a spin item, 200 coins or a rewarded video; the video path registers with the
 * ad manager's close notifier and spins only after a successful rewarded close. spinTurntable
 * credits the prize immediately and sets spinning, which makes onClick ignore taps and is returned
 * by onBackPressed until the wheel view calls onReward. After the reward dialog closes, screens
 * opened with certain flags call the activity's back handling; otherwise the spin buttons fade
 * back in.
 */
package com.evnelia.app.cross.stitch.fragment;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.TurntableActivity;
import com.evnelia.app.cross.stitch.bean.SpinItem;
import com.evnelia.app.cross.stitch.config.TurnTableConfig;
import com.evnelia.app.cross.stitch.dialog.DisplayItemsDialog;
import com.evnelia.app.cross.stitch.dialog.RewardDialog;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.ConsumeLocation;
import com.evnelia.app.cross.stitch.kotlin.GainLocation;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.kotlin.RewardVideo;
import com.evnelia.app.cross.stitch.util.FormatUtil;
import com.evnelia.app.cross.stitch.view.TimerView;
import com.evnelia.app.cross.stitch.widget.TurntableView;
import com.ixtafen.abstractadlib.AdEventCallback;
import com.ixtafen.abstractadlib.AdManager;
import com.ixtafen.abstractadlib.AdShowListener;
import com.ixtafen.transmit.TransmitActivity;
import com.umeng.analytics.MobclickAgent;

public class TurntableFragment extends BaseFragment implements View.OnClickListener, TurntableView.OnRewardListener,
        DialogInterface.OnDismissListener, TimerView.OnTimeUpListener, AdEventCallback, AdShowListener {

    private TextView mCoinsText;

    private TextView freeSpinView;
    private View coinsSpinView;
    private View adSpinView;
    private TextView priceText;
    private TurntableView mTurntableView;
    /**
     * Set when a spin starts, or as soon as a rewarded video closes successfully, and cleared in
     * onReward.
     */
    private boolean spinning;
    public boolean changeButton;

    private SpinItem mTurnTableItem;
    /**
     * While true, onReward skips the dialog and button updates.
     */
    private boolean isShowingVideo;
    private RewardVideo mVideoLocation = RewardVideo.TURNTABLE;
    private String eventTag = "TurntableFragment";
    /**
     * Level left over after the last prize, added to the next video spin's level.
     */
    private int extraTarget = 0;

    private Handler mHandler = new Handler();
    private long pid;


    /**
     * Shrinks the center label one pixel at a time from the 16sp size until it measures under
     * three lines in the square center area; the smallest size tried is 14 px, because the loop
     * stops once the next size would drop below 14.
     */
    private void resetLuckySize(View rootView) {
        int sp = getResources().getDimensionPixelSize(R.dimen.dimen_16sp);
        int wh = getResources().getDimensionPixelSize(R.dimen.turntable_center);
        TextView luckyText = rootView.findViewById(R.id.lucky_text);
        do {
            luckyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp);
            luckyText.measure(View.MeasureSpec.makeMeasureSpec(wh, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(wh, View.MeasureSpec.EXACTLY));
            sp --;
        } while (luckyText.getLineCount() >= 3 && sp >= 14);
    }

    @Override
    public void initData(View rootView) {
        Item coin = Item.COIN;
        // The coin button starts disabled when preConsume rejects a 200-coin spin.
        if (!coin.preConsume(ConsumeLocation.TURN_TABLE, 200, true)) {
            coinsSpinView.setEnabled(false);
        }
        resetLuckySize(rootView);

        TransmitActivity activity = (TurntableActivity) getActivity();
        String tag = "progress_reward";
        // Bonus is on when stitch mode is off; only the default branch also requires flag 4194304.
        boolean bonus = !((Boolean) AppSettings.INSTANCE.getStitchMode().getValue());
        // Flag 262144 makes only the ad button visible here; flags 524288 and 65536 spin by
        // themselves after 500 ms at levels 80 and 100; any other launch wires all three buttons
        // and uses the default items.
        if (activity != null && activity.receivedFlag(262144)) {
            eventTag = "progress_reward_fragment";

            adSpinView.setVisibility(View.VISIBLE);
            adSpinView.setOnClickListener(this);
        } else if (activity != null && activity.receivedFlag(524288)) {
            mHandler.postDelayed(() -> spinTurntable(80), 500);
        } else if (activity != null && activity.receivedFlag(65536)) {
            mHandler.postDelayed(() -> spinTurntable(100), 500);
            tag = "finish_reward";
        } else {
            freeSpinView.setOnClickListener(this);
            adSpinView.setOnClickListener(this);
            coinsSpinView.setOnClickListener(this);
            bonus = activity.receivedFlag(4194304) && bonus;
            Item spin = Item.SPIN;
            // If a spin item is available, the free button shows the remaining count; otherwise
            // the ad and 200-coin buttons are shown.
            if (spin.preConsume(ConsumeLocation.DEFAULT, 1, true)) {
                freeSpinView.setVisibility(View.VISIBLE);
                freeSpinView.setText(String.format(getString(R.string.turntable_spin), spin.count()));
            } else {
                adSpinView.setVisibility(View.VISIBLE);
                coinsSpinView.setVisibility(View.VISIBLE);
                priceText.setText("200");
            }
            tag = "default";
        }

        SpinItem[] items = TurnTableConfig.INSTANCE.getItemsForTag(tag);
        mTurntableView.setItems(items, bonus);
        mTurntableView.setOnRewardListener(this);
        mCoinsText.setText(FormatUtil.formatThousands(coin.count()));

        // The ad button is enabled only when a video is ready; otherwise the load listener enables
        // it later in onAdLoadSuccess.
        if (adSpinView.getVisibility() == View.VISIBLE) {
            boolean hasVideo = mVideoLocation.hasVideo();
            adSpinView.setEnabled(hasVideo);
            if (!hasVideo) {
                AdManager.INSTANCE.getLoadNotifier().addListener(this);
            }
        }
        isShowingVideo = false;
    }

    @Override
    public View initView() {
        View view = mInflater.inflate(R.layout.fragment_turntable, null);
        mCoinsText = view.findViewById(R.id.coins);
        freeSpinView = view.findViewById(R.id.spin);
        coinsSpinView = view.findViewById(R.id.positive);
        adSpinView = view.findViewById(R.id.ad);
        priceText = view.findViewById(R.id.price);
        mTurntableView = view.findViewById(R.id.turntable_view);
        view.findViewById(R.id.packages).setOnClickListener(this);
        view.findViewById(R.id.spin).setOnClickListener(this);
        view.findViewById(R.id.ad).setOnClickListener(this);
        coinsSpinView.setOnClickListener(this);
        return view;
    }

    public void updateCoins() {
        mCoinsText.setText(FormatUtil.formatThousands(Item.COIN.count()));
    }

    @Override
    public void onAdShow(boolean rewarded, boolean interstitial, String location) {

    }

    @Override
    public void onAdClose(boolean successfully, boolean rewarded, boolean interstitial, String location) {
        if (rewarded) {
            isShowingVideo = false;

            // A successful rewarded close grants the matching video reward, then spins at level 60
            // plus the carried-over extra; spinning is set first so taps during the 500 ms delay
            // are ignored.
            if (successfully) {
                TransmitActivity activity = (TurntableActivity) getActivity();
                if (activity != null && activity.receivedFlag(262144)) {
                    RewardVideo.PROGRESS_REWARD.getReward();
                } else {
                    RewardVideo.TURNTABLE.getReward();
                }

                spinning = true;
                mHandler.postDelayed(() -> spinTurntable(60 + extraTarget), 500);
            }
        }
    }

    @Override
    public void onAdLoadFail(boolean rewarded, boolean interstitial, String location) {
        if (rewarded) {
            isShowingVideo = false;
        }
    }

    @Override
    public void onAdLoadSuccess(boolean rewarded, boolean interstitial, String location) {
        if (rewarded) {
            // Enabling goes through mHandler, so it runs on the thread that created the fragment.
            mHandler.post(() -> adSpinView.setEnabled(true));
        }
    }

    @Override
    public boolean onBackPressed() {
        return spinning;
    }

    @Override
    public void onClick(View v) {
        // Every button is ignored until onReward clears spinning.
        if (spinning) {
            return;
        }
        switch (v.getId()) {
            case R.id.packages:
                new DisplayItemsDialog(getContext()).show();
                break;
            case R.id.spin:
                MobclickAgent.onEvent(getContext(), "spin_free");
                // One spin item is consumed, and the wheel turns at level 100 only if that
                // succeeds.
                if (Item.SPIN.consume(ConsumeLocation.DEFAULT, 1)) {
                    spinTurntable(100);
                }
                break;
            case R.id.ad:
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // If the video starts, the fragment waits for its close; if not, the button is
                    // disabled until a load succeeds.
                    if (mVideoLocation.showVideo(activity)) {
                        isShowingVideo = true;
                        AdManager.INSTANCE.getCloseNotifier().addListener(this);
                    } else {
                        adSpinView.setEnabled(false);
                        AdManager.INSTANCE.getLoadNotifier().addListener(this);
                    }
                }
                break;
            case R.id.positive:
                Item coin = Item.COIN;
                // After paying 200 coins, affordability is checked again so the button reflects
                // whether another coin spin is possible.
                if (coin.consume(ConsumeLocation.TURN_TABLE, 200)) {
                    if (!coin.preConsume(ConsumeLocation.TURN_TABLE, 200, true)) {
                        coinsSpinView.setEnabled(false);
                    }
                    mCoinsText.setText(FormatUtil.formatThousands(coin.count()));
                    spinTurntable(200);
                    MobclickAgent.onEvent(getContext(), "spin_coins");
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AdManager adManager = AdManager.INSTANCE;
        // Both notifiers drop this fragment so ad callbacks no longer reach the destroyed views.
        adManager.getCloseNotifier().removeListener(this);
        adManager.getLoadNotifier().removeListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        TurntableActivity activity = (TurntableActivity) getActivity();
        // Screens opened with any of these three flags call the activity's back handling once the
        // reward dialog closes.
        if (activity != null && (activity.receivedFlag(262144)
                || activity.receivedFlag(524288)
                || activity.receivedFlag(65536))) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onReward() {
        // Called by the wheel view when it stops; spinning is cleared before the early returns, so
        // taps work again even when no dialog is shown.
        spinning = false;

        if (isShowingVideo) return;
        if (getContext() == null) {
            return;
        }

        mCoinsText.setText(FormatUtil.formatThousands(Item.COIN.count()));

        RewardDialog.RewardDialogHelper helper = new RewardDialog.RewardDialogHelper(getContext());
        helper.bindReward(mTurnTableItem);
        helper.showDialog().setOnDismissListener(this);

        Item spin = Item.SPIN;
        // When spins run out, the free button is swapped for the ad and coin buttons, which start
        // transparent so showHideButton can fade them in.
        if (spin.count() == 0) {
            if (freeSpinView.getVisibility() == View.VISIBLE) {
                freeSpinView.setVisibility(View.INVISIBLE);
                adSpinView.setVisibility(View.VISIBLE);
                coinsSpinView.setVisibility(View.VISIBLE);

                adSpinView.setAlpha(0f);
                coinsSpinView.setAlpha(0f);

                priceText.setText("200");
            }
            boolean hasVideo = mVideoLocation.hasVideo();
            if (!hasVideo) {
                AdManager.INSTANCE.getLoadNotifier().addListener(this);
            }
            adSpinView.setEnabled(hasVideo);
        } else {
            freeSpinView.setText(String.format(getString(R.string.turntable_spin), spin.count()));
        }

        TransmitActivity activity = (TurntableActivity) getActivity();

        if (activity != null) {
            // Flagged screens only send a result flag and return, so the buttons do not fade back
            // in.
            if (activity.receivedFlag(262144) || activity.receivedFlag(524288)) {
                activity.addSendFlag(1048576, false);
                return;
            } else if (activity.receivedFlag(65536)) {
                activity.addSendFlag(2097152, false);
                return;
            }
        }
        showHideButton(true);
    }

    @Override
    public void onTimeUp() {
    }

    private void showHideButton(boolean visible) {
        // Which buttons to fade is fixed when the animation starts: the free button alone, or the
        // ad and coin buttons together.
        boolean hasFree = freeSpinView.getVisibility() == View.VISIBLE;
        ValueAnimator animator = ValueAnimator.ofFloat(visible ? 0f : 1f, visible ? 1f : 0f);
        animator.addUpdateListener(anim -> {
            float alpha = (float) anim.getAnimatedValue();
            if (hasFree) {
                freeSpinView.setAlpha(alpha);
            } else {
                adSpinView.setAlpha(alpha);
                coinsSpinView.setAlpha(alpha);
            }
        });
        animator.start();
    }

    private void spinTurntable(int level) {
        // A null item means the wheel did not spin, so no prize is credited and spinning stays
        // unchanged.
        SpinItem spinItem = mTurntableView.spin(level);
        mTurnTableItem = spinItem;
        if (spinItem != null) {
            // The prize is credited at once, before the wheel animation ends and onReward runs.
            spinItem.getUnit().getItem().gain(GainLocation.TURN_TABLE, spinItem.getCountStr());
            Item coin = Item.COIN;
            // Winning coins can make another 200-coin spin affordable, so the coin button is
            // re-enabled here.
            if (coin.preConsume(ConsumeLocation.TURN_TABLE, 200, true)) {
                coinsSpinView.setEnabled(true);
            }
            // For example, level 60 with no carry and a prize of 2 units worth 10 each leaves 60 -
            // 20 = 40, so the next video spin uses level 100; a prize worth more than the level
            // leaves 0.
            extraTarget = Math.max(0, level - spinItem.getCount() * spinItem.getUnit().getUnitValue() + extraTarget);
            showHideButton(false);
            spinning = true;
        }
    }
}
