/*
 * Runs one cross-stitch session: it loads a picture or a saved work on ImageTaskExecutor, builds
 * the palette, then drives the CrossStitchView3 canvas, the buttons, the dialogs, the rewards and
 * the ads. Work and picture ids arrive as "wid"/"pid" extras and go through the repositories and
 * loadPattern or loadWork into the colors, protectes and finishes arrays, which an
 * INIT_RECYCLER_VIEW message hands to the palette on the main thread. Saving always goes through
 * save(kind), which writes on the executor and then posts an AFTER_* message back to
 * handleMessage. The whole class shares a few pieces of state: the loading gate on input, the
 * playTime/resumeTime clock, the progress-reward bits in state, and the tutorial bits in type.
 */
package com.evnelia.app.cross.stitch.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.AppConfig;
import com.evnelia.app.cross.stitch.activity.base.AdLifecycleActivity;
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener;
import com.evnelia.app.cross.stitch.ad.CharSelectListener;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.ad.VideoAdListener;
import com.evnelia.app.cross.stitch.bean.PieceChange;
import com.evnelia.app.cross.stitch.bean.TipData;
import com.evnelia.app.cross.stitch.config.PercentConfig;
import com.evnelia.app.cross.stitch.config.WatchAdConfig;
import com.evnelia.app.cross.stitch.dao2.GalleryRepository;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.dialog.CoinsCloseDialog;
import com.evnelia.app.cross.stitch.dialog.CoinsDialog;
import com.evnelia.app.cross.stitch.dialog.CrossStitchDialog;
import com.evnelia.app.cross.stitch.dialog.CustomDialogView;
import com.evnelia.app.cross.stitch.dialog.GameWaitDialog;
import com.evnelia.app.cross.stitch.dialog.UpgradeOptDialog;
import com.evnelia.app.cross.stitch.dialog.WorkInfoDialog;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.CSEventHelper;
import com.evnelia.app.cross.stitch.kotlin.ConsumeLocation;
import com.evnelia.app.cross.stitch.kotlin.GainLocation;
import com.evnelia.app.cross.stitch.kotlin.Interstitial;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.kotlin.RewardVideo;
import com.evnelia.app.cross.stitch.kotlin.VideoBarController;
import com.evnelia.app.cross.stitch.model.CanvasState;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.model.PictureRecord;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.tip.TipFrameLayout;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.evnelia.app.cross.stitch.view.ColorBallView;
import com.evnelia.app.cross.stitch.view.ColorRecyclerView;
import com.evnelia.app.cross.stitch.view.CrossStitchView3;
import com.evnelia.app.cross.stitch.widget.AdvBgView;
import com.evnelia.app.cross.stitch.widget.PreView;
import com.ixtafen.event.EwEventSDK;
import com.ixtafen.img_loader.ImageLoader;
import com.ixtafen.img_loader.thread.ImageTaskExecutor;
import com.ixtafen.img_loader.thread.Priority;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.sp_state_notifier.flag.LongFlagSet;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class CrossStitchActivity extends AdLifecycleActivity implements View.OnClickListener,
        CrossStitchView3.CrossStitchListener, CharSelectListener,
        DialogListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener,
        AdvBgView.AdHeightListener, TipFrameLayout.TipListener,
        com.ixtafen.abstractadlib.AdShowListener, com.ixtafen.abstractadlib.AdEventCallback, Handler.Callback, VideoAdListener {

    /**
     * Message codes for mHandler. USER_SAVE, BACK_SAVE, AUTO_SAVE and the other *_SAVE values also
     * serve as the kind argument of save(), so one value can be both a message and a save kind.
     * Tutorial, FirstTutorial, TutorialFinished and WaitBackFromShare are bits of type, not
     * message codes, so their matching values (4 with USER_SAVE, 8 with HIDE_NAVIGATION_BAR) never
     * meet in the same switch.
     */
    private static final int INIT_RECYCLER_VIEW = 2;
    private static final int TIP_PROGRESS_REWARD = 33;
    private static final int CANCEL_TIP_PROGRESS_REWARD = 34;
    private static final int PROGRESS_REWARD_SAVE = 35;
    private static final int FIRST_FINISH_SAVE = 21;
    private static final int FINISH_SAVE = 20;
    private static final int CHECK_VIDEO_STATE = 19;
    private static final int START_TUTORIAL = 16;
    private static final int AFTER_NOAD_SAVE = 15;
    private static final int NOAD_SAVE = 14;
    private static final int ADAPTER_NOTIFY = 13;
    private static final int SHOW_DIALOG = 12;
    private static final int PROTECT_BY_AD = 11;
    private static final int SHOW_INTERSTITIAL = 30;
    /**
     * Bits kept in state for the progress-reward tip. STATE_TIP_PROGRESS_REWARD means a tip is
     * waiting for a video to load. STATE_WAIT_TIP_MESSAGE means a TIP_PROGRESS_REWARD message is
     * queued. STATE_TIPPED_PROGRESS_REWARD means the tip for the current slot was shown, and it
     * stays set until that slot is claimed. STATE_TIP_FEW_SECONDS asks for the 5 s auto-hide.
     */
    private static final long STATE_TIPPED_PROGRESS_REWARD = 64;
    private static final long STATE_WAIT_TIP_MESSAGE = 128;
    private static final long STATE_TIP_PROGRESS_REWARD = 16;
    private static final long STATE_TIP_FEW_SECONDS = 32;
    private static final int PROGRESS_REWARD_BY_AD = 36;
    private static final int USER_SAVE = 4;
    private static final int BACK_SAVE = 5;
    private static final int AUTO_SAVE = 3;
    private static final int AFTER_USER_SAVE = 6;
    private AdvBgView mAdContainer;
    private com.ixtafen.abstractadlib.BannerAd mAdNotifierBanner;
    private CrossStitchView3 mCrossStitchView;
    private BroadcastReceiver mGetCoinsReceiver;
    private PreView mPreView;
    private ProgressDialog dialog;
    private View controlView;
    private View unpickView;
    private View protectView;
    private View redoView;
    private View undoView;
    private View turntableView;

    /**
     * Snapshot of getRemainColors taken each time the info dialog opens. Dialog buttons 14–16 read
     * entry [index][1] as a Character to jump to that color.
     */
    private Object[][] shortestColors;
    private boolean undoEnabled;
    private boolean redoEnabled;
    /**
     * Indexed by palette position, which is the same value as the char passed to markChar. They
     * are sized in onLoading to the loaded palette. getProtects returns protectes itself, not a
     * copy, so the canvas sees writes made by onProtectChar.
     */
    private boolean[] protectes, finishes;
    private static final int WaitBackFromShare = 8;
    private ProgressRecord mWork;

    private WorkRecord mPicture;
    private static final int SWITCH_SAVE = 31;
    private static final int AFTER_SWITCH_SAVE = 32;
    private static final int AFTER_BACK_SAVE = 7;
    private static final int AFTER_FINISH_SAVE = 22;
    /**
     * The reward kind a closing video grants in onAdClose: PROTECT_BY_AD or PROGRESS_REWARD_BY_AD.
     * afterShowVideo sets it.
     */
    private int videoMsg;
    private static final int LOAD_ERROR = 10;
    private ColorRecyclerView mRecyclerView;
    /**
     * Selected palette position. The value 100 marks unpick mode, set by the unpick button. It has
     * no entry in protectes, so code that indexes by selected checks for 100 first.
     */
    private int selected = 0;
    private View picinpicView;
    private View zoominView;
    private TextView mistakeText;
    private TextView remainText;
    private View zoomoutView;
    private boolean removeMode = false;
    private int[] colors;
    private boolean changed = false;
    private VideoBarController videoBarHelper;
    private static final int HIDE_NAVIGATION_BAR = 8;
    /**
     * Input gate. While true, onClick and onBackPressed ignore input. It is set in onCreate, by
     * user, back and switch saves, and by afterShowVideo. It is cleared when the control panel
     * finishes sliding in, after those saves complete, and when a video closes or fails to load.
     */
    private boolean loading = false;
    private static final int MEASURE_RECYCLERVIEW = 9;
    private static final int TutorialFinished = 4;
    private static final int Tutorial = 1;
    private static final int FirstTutorial = 2;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(this);
    private boolean newWork = true;
    /**
     * Bit set made of Tutorial, FirstTutorial, TutorialFinished and WaitBackFromShare. isTutorial
     * and isFirTutorial test it.
     */
    private int type;
    private boolean importWork;
    /**
     * Palette position captured when the protect dialog opens. onProtectChar protects this
     * position even if selected has changed since.
     */
    private int protectChar;
    private CanvasState mWorkData;
    /**
     * Active time since the last flush into the record's use time is playTime plus (now -
     * resumeTime). onPause, onShow and showInfoDialog bank the current stretch into playTime and
     * restart resumeTime;
     * onResume and onDismiss restart resumeTime. Every flush resets playTime to 0 and resumeTime
     * to now, so no stretch is counted twice. Example: resume at 0 s, dialog shown at 60 s,
     * dismissed at 90 s, save at 120 s adds 30 + 60 = 90 s.
     */
    private long playTime;
    /**
     * Pieces shown in smart mode, taken from getShowPieces. resetVisibleRect reserves a palette
     * row for them only when the list is non-empty.
     */
    private ArrayList<Character> colorList;
    private int itemHeight;
    /**
     * Pixel height of the full palette grid, computed in initCrossStitchViewMargin. Outside smart
     * mode it is reserved below the canvas, and changePanelMode uses it to offset the return
     * slide.
     */
    private int crossStitchViewPadding;
    /**
     * True after onResume when no CrossStitchDialog is up, false after onPause. The coin broadcast
     * and the interstitial prompt act only while it is true.
     */
    private boolean visible = false;

    private LongFlagSet state = new LongFlagSet();
    private View unpickAllView;
    private int dialogType;
    private View progressRewardTip;
    /**
     * Cells per reward slot, left at Integer.MAX_VALUE until onLoading sizes it. nextRewardDivider
     * is the remaining-cell count at which onProgressChange tips next. While it is
     * Integer.MIN_VALUE no remaining count reaches it, so no tip fires.
     */
    private int progressUnit = Integer.MAX_VALUE;
    private int nextRewardDivider = Integer.MIN_VALUE;
    /**
     * Reward per slot from PercentConfig; the array length sets how many slots exist. An entry of
     * 0 opens the turntable instead of granting coins. A claimed slot i is recorded as bit (i + 1)
     * of the work's removeAd value.
     */
    private int[] progressUnitReward;
    private long resumeTime;
    /**
     * Pattern bitmap decoded for a new work and passed to loadPattern. Resumed works leave it
     * unset.
     */
    private Bitmap mBitmap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: views are looked up and listeners set before the loading dialog shows.
        // initCrossStitchViewMargin then resolves mPicture and mWork, and only after that does
        // onLoading start the background load.
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Lays content out under a translucent status bar. The window draws the bar background
        // itself, using the colour given next.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(0x26000000);
        setContentView(R.layout.activity_cross_stitch);
        com.ixtafen.abstractadlib.AdManager adManager = com.ixtafen.abstractadlib.AdManager.INSTANCE;
        mAdNotifierBanner = adManager.createBanner(this, (ViewGroup) findViewById(R.id.root));
        mCrossStitchView = findViewById(R.id.cross_stitch);
        mRecyclerView = findViewById(R.id.recycler_view);
        mistakeText = findViewById(R.id.mistake);
        remainText = findViewById(R.id.remain);
        controlView = findViewById(R.id.control_view);
        mPreView = findViewById(R.id.preview);
        mCrossStitchView.setPreViewListener(mPreView);
        unpickView = findViewById(R.id.unpick);
        mAdContainer = findViewById(R.id.ad_view);
        mAdContainer.setListener(this);
        mCrossStitchView.setCrossStitchListener(this);
        mRecyclerView.setOnColorSelectedListener(this);
        videoBarHelper = new VideoBarController(this, findViewById(R.id.watch_ad), this);
        // Held true until the control panel has slid in (see INIT_RECYCLER_VIEW), so taps during
        // the load are dropped.
        loading = true;
        // resetButtonState must come before initClickListener: it fills undoView, redoView,
        // protectView and the other fields that initClickListener attaches to.
        resetButtonState();
        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        // The key listener consumes every key, so Back cannot dismiss the loading dialog while the
        // work loads.
        dialog.setOnKeyListener((dialog, keyCode, event) -> true);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        initClickListener();
        // The "tip" extra starts the tutorial. FirstTutorial is added only while the "tipped"
        // preference is unset; onFinishWork sets that preference after the first run.
        if (getIntent().getBooleanExtra("tip", false)) {
            type |= Tutorial;
            if (!SharedPreferencesUtil.getBoolean(this, "tipped", false)) {
                type |= FirstTutorial;
            }
            TipFrameLayout tipFrameLayout = findViewById(R.id.root);
            tipFrameLayout.setShowingTips(true);
            tipFrameLayout.setTipListener(this);
        }
        initCrossStitchViewMargin();
        // A null picture outside the tutorial has already reached finishWithError inside
        // initCrossStitchViewMargin. Returning here skips the ad listeners and the receiver, which
        // is why onDestroy checks mGetCoinsReceiver for null.
        if (!isTutorial() && mPicture == null) {
            return;
        }
        onLoading();
        adManager.getCloseNotifier().addListener(this);
        adManager.getLoadNotifier().addListener(this);
        mGetCoinsReceiver = new CoinsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cross.stitch.joy.show_get_coins_dialog_action");
        ContextCompat.registerReceiver(this, mGetCoinsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Starts the interstitial countdown. The tutorial skips it here, but any later click or
        // touch calls resetTimer anyway.
        if (!isTutorial()) {
            resetTimer();
        }
        // Clearing activated lets checkTurntableState spin the icon at once if a video is already
        // available.
        turntableView.setActivated(false);
        checkTurntableState();
    }

    /**
     * activated marks that the spin for the current video has already played, so repeated checks
     * do not respin it. onAdClose and onAdLoadFail clear it. The spin is three full turns (1080
     * degrees) over 1000 ms with ease-in-out.
     */
    private void checkTurntableState() {
        if (!turntableView.isActivated() && RewardVideo.AUTO_CHECK_TURNTABLE.hasVideo()) {
            turntableView.setActivated(true);
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1080f);
            valueAnimator.addUpdateListener(animation -> turntableView.setRotation((Float) animation.getAnimatedValue()));
            valueAnimator.setDuration(1000);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.start();
        }
    }

    @Override
    public void onAdShow(boolean isVideo, boolean isInterstitial, String where) {

    }

    @Override
    public void onAdClose(boolean success, boolean isVideo, boolean isInterstitial, String where) {
        // Only video closes matter here. Loading is released whether or not the reward was earned,
        // and the turntable icon is re-armed for the next video.
        if (isVideo) {
            loading = false;
            turntableView.setActivated(false);
            checkTurntableState();
            if (success) {
                switch (videoMsg) {
                    case PROTECT_BY_AD: {
                        RewardVideo.SHIELD.getReward();
                        // The message defers the shield: handleMessage calls Item.SHIELD.useByAd
                        // and then onProtectChar on the main loop.
                        mHandler.sendEmptyMessage(PROTECT_BY_AD);
                        videoMsg = 0;
                    }
                    break;
                    case PROGRESS_REWARD_BY_AD: {
                        RewardVideo.PROGRESS_REWARD.getReward();
                        // The slot is recomputed at close time, so progress made while the video
                        // played is counted. Example: with removeAd 2 and slot 1 reached, the
                        // reward is progressUnitReward[1]; bit 2 is then set, giving removeAd 6,
                        // and a PROGRESS_REWARD_SAVE stores it. When mWork is null, save's
                        // new-record branch sets bit 1 instead.
                        Integer slot = checkProgressTip();
                        if (slot != null) {
                            int reward = progressUnitReward[slot];
                            if (reward == 0) {
                                // A zero reward for the slot opens the turntable in place of
                                // coins. addSendFlag(524288, false) is applied before that start.
                                addSendFlag(524288, false);
                                startActivity(TurntableActivity.class, true);
                            } else {
                                Item.COIN.gain(GainLocation.PROGRESS_REWARD, reward);
                                mHandler.post(() -> new CoinsCloseDialog.CoinsCloseBuilder(this).setCoins(reward).show());
                                if (mWork != null) {
                                    mWork.setRemoveAd(mWork.getRemoveAd() | 1 << (slot + 1));
                                }
                                save(PROGRESS_REWARD_SAVE);
                            }
                        } else {
                            // When no unclaimed slot is reached at close, a flat 80 coins is
                            // granted, and neither bits nor saves change.
                            Item.COIN.gain(GainLocation.PROGRESS_REWARD, 80);
                            mHandler.post(() -> new CoinsCloseDialog.CoinsCloseBuilder(this).setCoins(80).show());
                        }
                    }
                }
            }
        }
    }

    private void afterShowVideo(int type) {
        // Records which reward the later onAdClose should grant, blocks input and stops the
        // interstitial timer. The delayed post clears loading after 5 s in any case, so input
        // cannot stay blocked if the close callback comes late.
        videoMsg = type;
        loading = true;
        clearTimer();
        mHandler.postDelayed(() -> loading = false, 5000);
    }

    @Override
    public void onAdHeightChange(boolean isAdShowing) {
        // The banner height is part of the canvas bottom reduction, so the visible rect is
        // recomputed on every change. When the ad goes away the canvas is scrolled to the bottom
        // again.
        resetVisibleRect();
        if (!isAdShowing) {
            mCrossStitchView.scrollToBottom(false);
        }
    }

    @Override
    public void onAdLoadSuccess(boolean isVideo, boolean isInterstitial, String where) {
        if (isVideo) {
            checkTurntableState();
            // runIfSet with a null action serves as a test. A tip that was waiting for a video
            // turns into a queued TIP_PROGRESS_REWARD message once one loads.
            if (state.runIfSet(STATE_TIP_PROGRESS_REWARD, null)) {
                state.addFlag(STATE_WAIT_TIP_MESSAGE);
                state.removeFlag(STATE_TIP_PROGRESS_REWARD);
                mHandler.sendEmptyMessage(TIP_PROGRESS_REWARD);
            }
        }
    }

    @Override
    public void onAdLoadFail(boolean isVideo, boolean isInterstitial, String where) {
        if (isVideo) {
            // A failed video load releases the input gate and re-arms the turntable spin for the
            // next load.
            loading = false;
            turntableView.setActivated(false);
            checkTurntableState();
        }
    }

    /**
     * Grants coins parked under the "extra_coins" preference, but only while the activity is
     * visible. The count is zeroed before the coins are granted, so a repeated broadcast grants
     * nothing extra. Broadcasts that arrive while hidden leave the coins parked for a later
     * broadcast.
     */
    private class CoinsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.cross.stitch.joy.show_get_coins_dialog_action".equals(intent.getAction()) && visible) {
                int coins = SharedPreferencesUtil.getInt(CrossStitchActivity.this, "extra_coins", 0);
                SharedPreferencesUtil.setInt(CrossStitchActivity.this, "extra_coins", 0);
                new CoinsDialog.CoinsBuilder(CrossStitchActivity.this).setCoins(coins).show();
                clearTimer();
                Item.COIN.gain(GainLocation.SHARE, coins);
            }
        }
    }

    /**
     * Returns the first reached progress slot whose reward has not been taken yet, or null.
     */
    private Integer checkProgressTip() {
        // vol is the total cell count; progress is the number of filled cells, derived from the
        // view's remaining count.
        int vol = mCrossStitchView.getRows() * mCrossStitchView.getColumns();
        int progress = vol - mCrossStitchView.getRemainNum();
        for (int i = 0; i < progressUnitReward.length; i++) {
            // Slot i counts as passed once progress reaches (i + 1) * progressUnit; landing
            // exactly on the boundary counts. At the first slot not yet passed,
            // nextRewardDivider becomes the remaining count at which that slot will be passed, and
            // the loop stops. Example: vol 9000, progressUnit 3000, progress 2000 gives
            // nextRewardDivider 6000.
            if (progress < (i + 1) * progressUnit) {
                nextRewardDivider = vol - (i + 1) * progressUnit;
                return null;
            }
            // A passed slot counts as claimed when bit (i + 1) of removeAd is set. Example: slots
            // 0 and 1 passed and removeAd 2 (bit 1 set) returns 1. With no mWork, the first passed
            // slot is always returned.
            if (mWork == null || (mWork.getRemoveAd() & (1 << (i + 1))) == 0) {
                return i;
            }
        }
        // Every slot is passed and claimed: no remaining count reaches Integer.MIN_VALUE, so
        // onProgressChange tips no more.
        nextRewardDivider = Integer.MIN_VALUE;
        return null;
    }

    private void onFinishWork() {
        // First tutorial run: the "tipped" preference is set and WaitBackFromShare is added, then
        // the method falls through to the shared finishing save. A repeat tutorial run only marks
        // the work finished, banks its time and shows step 12, returning without a save.
        if (isTutorial()) {
            if (isFirTutorial()) {
                SharedPreferencesUtil.putBoolean(this, "tipped", true);
                type |= TutorialFinished;
                type |= WaitBackFromShare;
            } else {
                type |= TutorialFinished;
                mWork.setFinished(1);
                mWork.setUseTime(mWork.getUseTime() + System.currentTimeMillis() - resumeTime + playTime);
                playTime = 0;
                resumeTime = System.currentTimeMillis();
                FrameLayout root = findViewById(R.id.root);
                ((TipFrameLayout) root).showStep12();
                return;
            }
        } else {
            // Total use time in whole minutes, using the same sum as the flush below. Example: 240
            // 000 ms stored plus 90 000 ms live gives 5, which is not above 5, so no event is
            // tracked.
            int minute = (int) ((mWork.getUseTime() + System.currentTimeMillis() - resumeTime + playTime) / 60_000);
            int vol = mCrossStitchView.getRows() * mCrossStitchView.getColumns();
            if (minute > 5) {
                CSEventHelper.INSTANCE.trackPictureFinished(mPicture, minute, vol);
            }
        }
        // finished is set before the time is banked. From here on, onShow, onPause and save stop
        // adding time, so the banked total is final.
        mWork.setFinished(1);
        mWork.setUseTime(mWork.getUseTime() + System.currentTimeMillis() - resumeTime + playTime);
        playTime = 0;
        resumeTime = System.currentTimeMillis();
        if (dialog == null) {
            dialog = new ProgressDialog(this);
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.setMessage(getString(R.string.saving));
        dialog.show();
        clearTimer();
        // true means the chain ends in FIRST_FINISH_SAVE, whose AFTER_FINISH_SAVE message opens
        // the turntable.
        saveFinishImage(true);
    }

    private void initCrossStitchViewMargin() {
        // The work is loaded before the picture because pid may be absent; it then falls back to
        // the work's picId. A picture that cannot be found ends the activity via finishWithError.
        if (!isTutorial()) {
            WorkRepository repository = new WorkRepository();
            Long picId = receivedLong("pid");
            Long workId = receivedLong("wid");
            importWork = receivedFlag(16);
            if (workId != null) {
                mWork = repository.getWork(workId);
                if (mWork != null) {
                    mWorkData = repository.getWorkData(mWork.getDataId());
                }
            }
            if (picId == null && mWork != null) {
                picId = mWork.getPicId();
            }
            PictureRepository pictureRepository = new PictureRepository();
            mPicture = pictureRepository.getPicture(picId);
            if (mPicture == null) {
                finishWithError();
                return;
            }
        }

        View opBar = findViewById(R.id.op_bar);
        // measure(0, 0) asks with UNSPECIFIED specs, so getMeasuredHeight gives the bar's
        // wrap-content height before layout has run.
        opBar.measure(0, 0);
        int cellSize = getResources().getDimensionPixelSize(R.dimen.dimen_40dp);
        Bitmap colorBall = BitmapFactory.decodeResource(getResources(), R.drawable.ic_op_colorball);
        int colorBallMargin = getResources().getDimensionPixelOffset(R.dimen.dimen_1dp);
        // One palette item is scaled to cellSize wide. Its width is the ball plus two fifths of
        // the ball plus margins. Example: a 50×40 px ball with 3 px margin gives 76×46, and a
        // cellSize of 120 gives itemHeight 46·120/76 = 72.
        int colorBallWidth = colorBall.getWidth() + colorBall.getWidth() * 2 / 5 + colorBallMargin * 2;
        int colorBallHeight = colorBall.getHeight() + colorBallMargin * 2;
        itemHeight = colorBallHeight * cellSize / colorBallWidth;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mCrossStitchView.getLayoutParams();
        lp.setMargins(0, 0, 0, opBar.getMeasuredHeight() + getResources().getDimensionPixelSize(R.dimen.dimen_4dp));

        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // Columns are counted at 42dp each across the screen width minus 8dp. Leftover width is
        // split into equal side padding per column. Example: 1072 px at 126 px per column gives 8
        // columns; with 120 px cells, 112 px remain, so padding is 112/8/2 = 7.
        int screenWidth = point.x - getResources().getDimensionPixelSize(R.dimen.dimen_8dp);
        int spanCount = screenWidth / getResources().getDimensionPixelSize(R.dimen.dimen_42dp);

        int remainWidth = screenWidth - spanCount * cellSize;
        int padding = remainWidth / spanCount / 2;

        // The tutorial assumes 32 colors. rowCount counts rows after the first, so the grid height
        // is rowCount rows with padding plus one bare row. Example: 20 colors and 8 columns give
        // rowCount 2 and 2·(14+72)+72 = 244 px.
        int ballCount = isTutorial() ? 32 : mPicture.getColors();
        int rowCount = (ballCount - 1) / spanCount;

        crossStitchViewPadding = rowCount * (padding * 2 + itemHeight) + itemHeight;
        mCrossStitchView.requestLayout();
    }

    private boolean isFirTutorial() {
        return (type & FirstTutorial) == FirstTutorial;
    }

    private boolean isTutorial() {
        return (type & Tutorial) == Tutorial;
    }

    private void onLoading() {
        // Runs on the executor at RUN_NOW; everything touching views is handed back to mHandler.
        // save(SWITCH_SAVE) also calls this method again to reload after switching.
        ImageTaskExecutor.execute(() -> {
            if (isTutorial()) {
                initTutorial();
            }
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            // Repeats the column maths from initCrossStitchViewMargin, so the palette laid out
            // later matches the padding already reserved below the canvas.
            int screenWidth = point.x - getResources().getDimensionPixelSize(R.dimen.dimen_8dp);
            int cellSize = getResources().getDimensionPixelSize(R.dimen.dimen_40dp);
            int spanCount = screenWidth / getResources().getDimensionPixelSize(R.dimen.dimen_42dp);

            int remainWidth = screenWidth - spanCount * cellSize;
            int padding = remainWidth / spanCount / 2;

            // Arrays start at the picture's color count. They are resized below if the loaded
            // palette differs.
            colors = new int[mPicture.getColors()];
            protectes = new boolean[mPicture.getColors()];
            finishes = new boolean[mPicture.getColors()];
            resetVisibleRect();
            mCrossStitchView.setMysteryMode(mPicture.isMystery());
            // This local shadows the field. Only the local is carried to INIT_RECYCLER_VIEW in the
            // "new" bundle entry.
            boolean newWork = true;
            if (mPicture.hasFlag(WorkRecord.FLAG_IMPORT)) {
                EwEventSDK.f().addDefaultEventParameters(CrossStitchActivity.this, "area_id", "Import");
                EwEventSDK.f().addDefaultEventParameters(CrossStitchActivity.this, "scene_id", "Import");
            } else if (mPicture.getGroupId() == 0 || mPicture.getGroupId() == 1) {
                EwEventSDK.f().addDefaultEventParameters(CrossStitchActivity.this, "area_id", "Free");
                EwEventSDK.f().addDefaultEventParameters(CrossStitchActivity.this, "scene_id", "Free");
            } else {
                GroupRepository groupRepository = new GroupRepository();
                PackRecord groupRecord = groupRepository.getGroup(mPicture.getGroupId());
                if (groupRecord != null) {
                    String categoryId = AppConfig.categoryNamesEn.get(groupRecord.getCategoryId());
                    if (categoryId != null) {
                        EwEventSDK.f().addDefaultEventParameters(CrossStitchActivity.this, "area_id", categoryId);
                    }
                    String uniqueId = AppConfig.groupNamesEn.get(groupRecord.getUniqueId());
                    if (uniqueId != null) {
                        EwEventSDK.f().addDefaultEventParameters(CrossStitchActivity.this, "scene_id", uniqueId);
                    }
                }
            }
            if (mPicture.hasFlag(WorkRecord.FLAG_IMPORT)){
                EwEventSDK.f().removeDefaultEventParameters(CrossStitchActivity.this, "pos");
            } else {
                String temp3 = mPicture.getPixelsBitmap();
                // Takes the two characters just before the last four of the pixels path. Example:
                // "pic_07.png" yields "07", giving pos 7. Paths of six characters or fewer, and
                // non-numeric text, leave pos unset.
                if (temp3.length() > 6) {
                    try {
                        int posParam = Integer.parseInt(temp3.substring(temp3.length() - 6, temp3.length() - 4));
                        EwEventSDK.f().addDefaultEventParameters(CrossStitchActivity.this, "pos", posParam);
                    } catch (Exception e) {
                        // not number
                    }
                }
            }
            HashMap<String, Object> params = new HashMap<>();
            List<Integer> colorValues;
            // A missing record or missing data is loaded as a new pattern. Only when both are
            // present is the saved work resumed.
            if (mWork == null || mWorkData == null) {
                params.put("flags", "new");
                params.put("time_cost", 0L);
                newWork = true;
                String pixelsBitmap = mPicture.getPixelsBitmap();
                if (pixelsBitmap.startsWith("local://")) {
                    pixelsBitmap = FileHelper.copyAssetToFilesDir(this, pixelsBitmap
                            .substring(8), "pixels_bitmap");
                    mPicture.setPixelsBitmap(pixelsBitmap);
                    new PictureRepository().update(mPicture);
                }
                File file = new File(pixelsBitmap);
                // A missing pattern file ends the activity. finish is posted because this code
                // runs off the UI thread.
                if (!file.exists()) {
                    mHandler.post(CrossStitchActivity.this::finish);
                    return;
                }
                mBitmap = FileHelper.decodeBitmap(pixelsBitmap);
                colorValues = mCrossStitchView.loadPattern(mBitmap);
            } else {
                params.put("flags", "continue");
                params.put("time_cost", mWork == null ? 0 : mWork.getUseTime() / 1000);
                colorValues = mCrossStitchView.loadWork(mWork, mWorkData);
                // Protect flags are read at the saved work's color count.
                protectes = mWorkData.getProtecteFlags(mWork.getColorNum());
                selected = mCrossStitchView.getSelectedCharPos();
                // The view's selected char decides the mode. 'd' (value 100) is the unpick marker
                // and turns on removeMode. A value below ' ' keeps the selection and treats the
                // work as resumed. Anything else resets the selection to 0.
                if (selected == 'd') {
                    removeMode = true;
                } else if (selected < ' ') {
                    newWork = false;
                } else {
                    selected = 0;
                }
            }
            int vol = mCrossStitchView.getRows() * mCrossStitchView.getColumns();
            int progress = vol - mCrossStitchView.getRemainNum();
            params.put("score", progress);
            params.put("progre_rate", ((double) progress) / vol);
            EwEventSDK.f().logEvent(CrossStitchActivity.this, "progre_start", params);
            // The view's finished flags replace the all-false array made above.
            finishes = mCrossStitchView.getFinished();
            if (colorValues == null) {
                finishWithError();
                return;
            }
            // Sizes follow the palette the view loaded. The saved protect flags were read at the
            // saved palette's size, so protectes is reallocated only for a new work.
            if (colors.length != colorValues.size()) {
                colors = new int[colorValues.size()];
                if (protectes.length != colors.length) {
                    protectes = new boolean[colors.length];
                }
            }
            for (int i = 0; i < colorValues.size(); i++) {
                colors[i] = colorValues.get(i);
            }
            colorList = mCrossStitchView.getShowPieces();
            // Slot size depends on cell count. Below 10 000 a third, below 30 000 a quarter,
            // otherwise a fifth, with the matching PercentConfig array. Example: 9000 cells give a
            // progressUnit of 3000, so two entries would place slots at 3000 and 6000 filled
            // cells.
            int total = mCrossStitchView.getRows() * mCrossStitchView.getColumns();
            if (total < 10000) {
                progressUnit = total / 3;
                progressUnitReward = PercentConfig.INSTANCE.getTwoSlotPercents();
            } else if (total < 30000) {
                progressUnit = total / 4;
                progressUnitReward = PercentConfig.INSTANCE.getThreeSlotPercents();
            } else {
                progressUnit = total / 5;
                progressUnitReward = PercentConfig.INSTANCE.getFourSlotPercents();
            }
            // A slot already reached but unclaimed when the work opens is tipped with the 5 s
            // auto-hide. With a video ready the tip follows after 500 ms; otherwise it waits for
            // onAdLoadSuccess.
            if (checkProgressTip() != null) {
                state.addFlag(STATE_TIP_FEW_SECONDS);
                if (RewardVideo.AUTO_CHECK_POPUP_COINS.hasVideo()) {
                    state.addFlag(STATE_WAIT_TIP_MESSAGE);
                    mHandler.sendEmptyMessageDelayed(TIP_PROGRESS_REWARD, 500);
                } else {
                    state.addFlag(STATE_TIP_PROGRESS_REWARD);
                }
            }
            // An imported work is written to storage right away through an AUTO_SAVE message.
            if (importWork) {
                mHandler.sendEmptyMessage(AUTO_SAVE);
            }
            Message msg = new Message();
            msg.what = INIT_RECYCLER_VIEW;
            Bundle data = new Bundle();
            data.putBoolean("new", newWork);
            data.putInt("spanCount", spanCount);
            data.putInt("itemWidth", cellSize);
            data.putInt("padding", padding);
            msg.setData(data);
            mHandler.sendMessage(msg);
            // The clock restarts only once loading is done, so load time is never counted as use
            // time.
            resumeTime = System.currentTimeMillis();
            playTime = 0;
        }, Priority.RUN_NOW);
    }

    private void initTutorial() {
        // Builds the tutorial session in memory. The work gets a new fill path under
        // fill_bitmap/<millis>.png, and TipData fills both the record and its canvas data. Because
        // mWork is non-null, save later inserts it as new rows through its tutorial branch.
        TipData data = (TipData) FileHelper.readObjectFromAsset(this, "tipData");
        PictureRepository pictureRepository = new PictureRepository();
        mPicture = pictureRepository.findFirstPictureOfType();
        if (mPicture == null) {
            finishWithError();
            return;
        }
        importWork = false;
        mWork = new ProgressRecord();
        mWorkData = new CanvasState();
        String fillName = getFilesDir().getAbsolutePath() + File.separator + "fill_bitmap" + File.separator + System.currentTimeMillis() + ".png";
        mWork.setFillBitmap(fillName);
        mWork.setPicId(mPicture.getId());
        data.getWorkInfo(mWork, mWorkData);
    }

    private void resetButtonState() {
        protectView = findViewById(R.id.protect);
        unpickView = findViewById(R.id.unpick);
        unpickAllView = findViewById(R.id.unpick_all);
        undoView = findViewById(R.id.undo);
        redoView = findViewById(R.id.redo);
        zoominView = findViewById(R.id.zoom_in);
        zoomoutView = findViewById(R.id.zoom_out);
        picinpicView = findViewById(R.id.preview_switch);
        progressRewardTip = findViewById(R.id.progress_reward_tip);
        turntableView = findViewById(R.id.turntable);
        // Undo, redo and unpick-all start disabled; view callbacks enable them as history and
        // mistakes appear. The panel button's selected state reflects getSmartMode().b().
        unpickView.setEnabled(true);
        unpickAllView.setEnabled(false);
        undoView.setEnabled(false);
        redoView.setEnabled(false);
        findViewById(R.id.ctrl_panel)
                .setSelected((Boolean) AppSettings.INSTANCE.getSmartMode().b());
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Once the work is finished, showing a dialog no longer banks time, because finished works
        // stop accumulating use time.
        if (mWork == null || mWork.getFinished() == 0) {
            playTime += System.currentTimeMillis() - resumeTime;
            resumeTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        resumeTime = System.currentTimeMillis();
    }

    private void initClickListener() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.check).setOnClickListener(this);
        findViewById(R.id.noads).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.ctrl_panel).setOnClickListener(this);
        findViewById(R.id.upgrade).setOnClickListener(this);
        findViewById(R.id.control_view).setOnClickListener(this);
        undoView.setOnClickListener(this);
        redoView.setOnClickListener(this);
        protectView.setOnClickListener(this);
        unpickView.setOnClickListener(this);
        unpickAllView.setOnClickListener(this);
        zoominView.setOnClickListener(this);
        zoomoutView.setOnClickListener(this);
        picinpicView.setOnClickListener(this);
        mistakeText.setOnClickListener(this);
        remainText.setOnClickListener(this);
        turntableView.setOnClickListener(this);
        // The turntable button is made visible here, whether or not a video is ready;
        // checkTurntableState only adds the spin.
        turntableView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The interstitial countdown restarts on every click, even clicks then dropped by the
        // loading gate.
        resetTimer();
        if (loading) {
            return;
        }
        switch (v.getId()) {
            case R.id.back: {
                MobclickAgent.onEvent(this, "stitch_back");
                onBackPressed();
            }
            break;
            case R.id.check: {
                MobclickAgent.onEvent(this, "stitch_info");
                // Opening the info dialog takes over the pending tip. A reached, unclaimed slot is
                // marked as tipped so onProgressChange stops re-tipping it, and the tip view is
                // hidden.
                state.removeFlag(STATE_TIP_PROGRESS_REWARD);
                if (checkProgressTip() != null) {
                    state.addFlag(STATE_TIPPED_PROGRESS_REWARD);
                }
                state.removeFlag(STATE_TIP_FEW_SECONDS);
                if (progressRewardTip.getVisibility() == View.VISIBLE) {
                    progressRewardTip.setVisibility(View.GONE);
                }
                showInfoDialog();
            }
            break;
            case R.id.zoom_out:MobclickAgent.onEvent(this, "stitch_zoom_out"); mCrossStitchView.zoomOut();break;
            case R.id.ctrl_panel:MobclickAgent.onEvent(this, "stitch_ctrl_preview");
                resetVisibleRect();
                changePanelMode();
                break;
            case R.id.zoom_in:MobclickAgent.onEvent(this, "stitch_zoom_in"); mCrossStitchView.zoomIn();break;
            case R.id.mistake:MobclickAgent.onEvent(this, "stitch_mistake"); mCrossStitchView.findNearestMistake();break;
            case R.id.remain:MobclickAgent.onEvent(this, "stitch_remain"); mCrossStitchView.findNearestUnfilled();break;
            // undo() returning false means no further undo is possible. Any undo click enables
            // redo; the redo branch mirrors this.
            case R.id.undo:MobclickAgent.onEvent(this, "stitch_undo"); if (!mCrossStitchView.undo()) {
                undoView.setEnabled(false);
            }
            if (!redoView.isEnabled()) {
                redoView.setEnabled(true);
            }break;
            case R.id.save: MobclickAgent.onEvent(this, "stitch_save"); save(USER_SAVE);break;
            case R.id.preview_switch: MobclickAgent.onEvent(this, "stitch_back");
                // Toggles the picture-in-picture preview; the button's selected state follows the
                // preview's enabled state.
                mPreView.setEnabled(!mPreView.isEnabled());
                v.setSelected(mPreView.isEnabled());
                break;
            case R.id.redo: MobclickAgent.onEvent(this, "stitch_redo");if (!mCrossStitchView.redo()) {
                redoView.setEnabled(false);
            }
            if (!undoView.isEnabled()) {
                undoView.setEnabled(true);
            }
            break;
            case R.id.upgrade:{ MobclickAgent.onEvent(this, "stitch_upgrade");
                // When getRecordState().f(16L, null) is true, an options dialog is shown.
                // Otherwise the screen switches to StitchActivity at once if the canvas is saved,
                // or after SWITCH_SAVE when it is not. getStitchMode().c(Boolean.TRUE) is applied
                // on both paths.
                if (AppSettings.INSTANCE.getRecordState().f(16L, null)) {
                    UpgradeOptDialog upgradeOptDialog = new UpgradeOptDialog(this, false);
                    upgradeOptDialog.setListener(this);
                    upgradeOptDialog.show();
                } else {
                    if (mCrossStitchView.isSaved()) {
                        addSendFlag(16384, true);
                        startActivity(StitchActivity.class, true);
                        AppSettings.INSTANCE.getStitchMode().c(Boolean.TRUE);
                    } else {
                        save(SWITCH_SAVE);
                        AppSettings.INSTANCE.getStitchMode().c(Boolean.TRUE);
                    }
                }
            }
            break;
            case R.id.protect:MobclickAgent.onEvent(this, "stitch_protect"); showCrossStitchDialog(1);break;
            // Unpick mode marks cells with the 'd' char and uses 100 as both selected and the
            // palette position. Protect is disabled while in this mode.
            case R.id.unpick: MobclickAgent.onEvent(this, "stitch_unpick");protectView.setEnabled(false);
                v.setSelected(true);
                mCrossStitchView.enterMarkingMode();
                removeMode = true;
                mCrossStitchView.markChar('d');
                selected = 100;
                mRecyclerView.setSelectedPos(100);
                break;
            case R.id.unpick_all:MobclickAgent.onEvent(this, "stitch_unpick_all"); showCrossStitchDialog(2);break;
            case R.id.noads: MobclickAgent.onEvent(this, "stitch_noad");showCrossStitchDialog(3);break;
            case R.id.turntable: MobclickAgent.onEvent(this, "stitch_turntable");
                addSendFlag(4194304, false);
                startActivity(TurntableActivity.class, true);
                break;
            default:
                break;
        }
    }

    private void showInfoDialog() {
        WorkInfoDialog infoDialog = new WorkInfoDialog(this);
        // The dialog is handed the live use time: the stored total plus the unbanked stretch while
        // unfinished. Progress is a whole percentage. Example: 2000 of 9000 cells gives
        // 2000·100/9000 = 22.
        infoDialog.setColors(shortestColors = mCrossStitchView.getRemainColors());
        long useTime;
        if (mWork != null) {
            useTime = mWork.getUseTime();
            if (mWork.getFinished() == 0) {
                useTime += System.currentTimeMillis() - resumeTime + playTime;
            }
        } else {
            useTime = System.currentTimeMillis() - resumeTime + playTime;
        }
        infoDialog.setUseTime(useTime);
        infoDialog.setListener(this);
        int vol = mCrossStitchView.getRows() * mCrossStitchView.getColumns();
        int progress = vol - mCrossStitchView.getRemainNum();
        infoDialog.setProgress(progress * 100 / vol);
        infoDialog.setData(mWork, progress, progressUnit, progressUnitReward);
        infoDialog.setOnDismissListener(this);
        infoDialog.show();
        clearTimer();
        if (mWork == null || mWork.getFinished() == 0) {
            playTime += System.currentTimeMillis() - resumeTime;
            resumeTime = System.currentTimeMillis();
        }
    }

    private void onProtectChar() {
        { if (protectChar < protectes.length ) {
            protectes[protectChar] = true;
            mCrossStitchView.setProtectMode(true);
            protectView.setEnabled(false);
            // The protect flag is persisted at once through AUTO_SAVE, before the animation plays.
            save(AUTO_SAVE);

            ViewGroup root = findViewById(R.id.root);
            // The icon is centred in root by gravity. baseY therefore moves it from root's centre
            // to the centre of the canvas's visible rect, where it first appears.
            float baseY = (mCrossStitchView.getTipVisibleRect().height() / 2 + ((View) mCrossStitchView.getParent()).getTop()) - root.getHeight() / 2;
            final ImageView progressSignal = new ImageView(this);
            progressSignal.setImageResource(R.drawable.ic_protect);
            progressSignal.setVisibility(View.INVISIBLE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            progressSignal.setLayoutParams(lp);
            progressSignal.setTranslationY(baseY);
            ((FrameLayout) findViewById(R.id.root)).addView(progressSignal);


            ColorBallView item = (ColorBallView) mRecyclerView.getChildViewAt(selected);
            if (item == null) {
                return;
            }

            ObjectAnimator progressTest = ObjectAnimator.ofFloat(progressSignal, "alpha", 0.0f, 1.0f);
            progressTest.setDuration(200);

            progressSignal.setVisibility(View.INVISIBLE);
            progressSignal.measure(0, 0);
            RectF rect = item.getProtectIconRect();
            // targetX and targetY are the offsets from that start point to the centre of the
            // ball's protect icon. Each adds the left or top edges of the item's ancestors up to
            // the panel. scrollScale shrinks the icon to the icon rect's width. Example: 30 px
            // over 90 px gives 1/3, so the midpoint scale is (1/3−1)·0.5+1 ≈ 0.67.
            float targetX = item.getLeft() + ((View) item.getParent()).getLeft() + rect.left + rect.width() / 2 - ((View) progressSignal.getParent()).getWidth() / 2;
            float targetY = item.getTop() + ((View) item.getParent()).getTop()
                    + ((View) item.getParent().getParent()).getTop()
                    + ((View) item.getParent().getParent().getParent()).getTop()
                    + rect.top + rect.height() / 2 - mCrossStitchView.getTipVisibleRect().height() / 2 - ((View)mCrossStitchView.getParent()).getTop();
            float scrollScale = rect.width() / progressSignal.getMeasuredWidth();

            ValueAnimator vaProgress = ValueAnimator.ofFloat(0.0f, 1.0f);
            vaProgress.addUpdateListener(animation -> {
                float value = (float) animation.getAnimatedValue();
                progressSignal.setTranslationX(targetX * value);
                progressSignal.setTranslationY(targetY * value + baseY);
                // Scale and alpha move linearly with value. Alpha ends at 0.3, and scale goes from
                // 1 to scrollScale.
                float scale = (scrollScale - 1) * value + 1;
                progressSignal.setScaleX(scale);
                progressSignal.setScaleY(scale);
                progressSignal.setAlpha(1 - 0.7f * value);
            });
            vaProgress.setDuration(350);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    progressSignal.setVisibility(View.VISIBLE);
                    progressSignal.setAlpha(0);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mRecyclerView.updateItem(selected);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            root.removeView(progressSignal);
                        }
                    }, 200);
                }
            });
            // Timeline: a 200 ms fade-in starts at once, and the 350 ms flight starts at 400 ms.
            // At the end the palette item redraws with its protected state, and the icon is
            // removed 200 ms later.
            animatorSet.play(vaProgress).after(400);
            animatorSet.play(progressTest);
            animatorSet.start();
        }
        }
    }

    @Override
    public void autoSave() {
        // The canvas asks for a save; routing it through mHandler makes save start on the main
        // loop.
        mHandler.sendEmptyMessage(AUTO_SAVE);

    }



    @Override
    public void onBackPressed() {
        // Back is ignored while an unfinished tutorial runs. An open custom dialog is dismissed
        // first, and input is ignored while loading.
        if ((type & (Tutorial | TutorialFinished)) == Tutorial) {
            return;
        }
        if (findViewById(R.id.custom_dialog_view) != null) {
            CustomDialogView dialogView = findViewById(R.id.custom_dialog_view);
            dialogView.dismiss();
            return;
        }
        if (loading) {
            return;
        }
        // Tutorial reaches this point only after TutorialFinished. A repeat run exits without
        // saving; the first run continues to the save path like a normal work.
        if ((type & (Tutorial | FirstTutorial)) == Tutorial) {
            finish();
        } else {
            // A saved canvas leaves at once after logging "progre_exit". Routing: imported works
            // return to MainActivity; with flag 16384 received, the target is GroupActivity or
            // MainActivity depending on flag 8192; otherwise finish. An unsaved canvas saves first
            // through BACK_SAVE, and AFTER_BACK_SAVE repeats the same routing.
            if (mCrossStitchView.isSaved()) {
                if (dialog != null)
                    dialog.dismiss();
                loading = false;
                HashMap<String, Object> params = new HashMap<>();
                params.put("time_cost", mWork == null ? 0 : mWork.getUseTime() / 1000);
                int vol = mCrossStitchView.getRows() * mCrossStitchView.getColumns();
                int progress = vol - mCrossStitchView.getRemainNum();
                params.put("score", progress);
                params.put("progre_rate", ((double) progress) / vol);
                if (isTutorial()) {
                    finish();
                } else if (importWork) {
                    startSingleActivity(MainActivity.class, false);
                } else if (receivedFlag(16384)) {
                    if (receivedFlag(8192)) {
                        startSingleActivity(GroupActivity.class, false);
                    } else {
                        startSingleActivity(MainActivity.class, false);
                    }
                } else {
                    finish();
                }
                EwEventSDK.f().logEvent(CrossStitchActivity.this, "progre_exit", params);
            } else {
                mHandler.sendEmptyMessage(BACK_SAVE);
            }
        }
    }

    private void saveFinishImage(boolean startTurntable) {
        ImageTaskExecutor.execute(() -> {
            // Runs on the executor. Without a fill path nothing is written and no save follows.
            if (mWork.getFillBitmap() == null) {
                return;
            }
            final File file = new File(mWork.getFillBitmap());
            Bitmap bitmap = mCrossStitchView.getFillBitmap();
            FileHelper.saveBitmapPng(bitmap, file);
            mPicture.setRecentFill(mWork.getFillBitmap());
            new PictureRepository().update(mPicture);
            GalleryRepository galleryRepository = new GalleryRepository();
            PictureRecord pictureRecord = galleryRepository.findByPicId(mPicture.getId());
            // The first finish of a picture copies the fill PNG into gallery/<millis>.png. It
            // inserts a gallery record and broadcasts the new id on
            // "cross.stitch.03.update_gallery". Pictures that already have a record keep it.
            if (pictureRecord == null) {
                File infosDir = new File(getFilesDir(), "gallery");
                if (!infosDir.exists()) {
                    infosDir.mkdir();
                }
                File newPic = new File(infosDir, System.currentTimeMillis() + ".png");
                com.ixtafen.util.FileUtils.copyFile(mWork.getFillBitmap(), newPic.getAbsolutePath());
                pictureRecord = new PictureRecord();
                pictureRecord.setWidth(mPicture.getWidth());
                pictureRecord.setHeight(mPicture.getHeight());
                pictureRecord.setShared(mPicture.getShared());
                pictureRecord.setPicId(mPicture.getId());
                pictureRecord.setPath(newPic.getAbsolutePath());
                long id = galleryRepository.insert(pictureRecord);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("cross.stitch.03.update_gallery");
                broadcastIntent.putExtra("gid", id);
                sendBroadcast(broadcastIntent);
            }
            // The PNG is written here, so save skips its own PNG write for both finish kinds.
            save(startTurntable ? FIRST_FINISH_SAVE : FINISH_SAVE);
        }, Priority.RUN_NOW);
    }

    private void save(final int save) {
        // The tutorial persists nothing except the first finish save.
        if (isTutorial() && save != FIRST_FINISH_SAVE) {
            return;
        }
        // Only user, back and switch saves show the saving dialog and block input. Auto, no-ad,
        // progress-reward and finish saves run silently.
        if (save == USER_SAVE || save == BACK_SAVE || save == SWITCH_SAVE) {
            if (dialog == null) {
                dialog = new ProgressDialog(this);
                dialog.setCanceledOnTouchOutside(false);
            }
            dialog.setMessage(getString(R.string.saving));
            dialog.show();
            clearTimer();
            loading = true;
        }
        ImageTaskExecutor.execute(() -> {
            final long saveTime = System.currentTimeMillis();
            WorkRepository workRepository = new WorkRepository();
            // A work never saved before is created now. The canvas data is saved first so its id
            // can go on the record. The fill path is fill_bitmap/<saveTime>. Use time is only the
            // live stretch, since nothing is banked yet. The inserted ids go into the "wid" and
            // "pid" send extras, and the records are read back so mWork holds its database id.
            if (mWork == null) {
                addSendFlag(2048, true);
                final CanvasState workData = mCrossStitchView.getWorkData();
                final ProgressRecord workRecord = mCrossStitchView.getWork();
                final long id = workRepository.saveWorkData(workData);
                final String fillName = getFilesDir().getAbsolutePath() +
                        File.separator + "fill_bitmap" + File.separator + saveTime;
                workRecord.setDataId(id);
                workRecord.setFillBitmap(fillName);
                workRecord.setPicId(mPicture.getId());
                workRecord.setLastUpdateTime(saveTime);
                workRecord.setUseTime(System.currentTimeMillis() - resumeTime + playTime);
                playTime = 0;
                resumeTime = System.currentTimeMillis();
                if(save == NOAD_SAVE){
                    workRecord.markAdRemoved();
                } else if (save == PROGRESS_REWARD_SAVE) {
                    // The reward for a new work can only be slot 0, so bit 1 is set here;
                    // onAdClose could not mark it while mWork was null.
                    workRecord.setRemoveAd(workRecord.getRemoveAd() | 2);
                }
                long saveId = workRepository.insert(workRecord);
                addSendExtra("wid", true, null, null, saveId, null, null);
                addSendExtra("pid", true, null, null, mPicture.getId(), null, null);
                mWork = workRepository.getWork(saveId);
                mWorkData = workRepository.getWorkData(id);
            } else {
                // An existing work takes the canvas state into its data and record. Use time grows
                // only while unfinished, since onFinishWork already banked the final total.
                mCrossStitchView.writeWorkData(mWorkData);
                mCrossStitchView.writeProgress(mWork);
                mWork.setLastUpdateTime(saveTime);
                if (mWork.getFinished() == 0) {
                    mWork.setUseTime(mWork.getUseTime() + System.currentTimeMillis() - resumeTime + playTime);
                    playTime = 0;
                    resumeTime = System.currentTimeMillis();
                }
                if(save == NOAD_SAVE){
                    mWork.markAdRemoved();
                }
                // Tutorial works were built in memory, so their first save inserts new rows and
                // reloads them. Other works update the rows in place.
                if (isTutorial()) {
                    long id = workRepository.saveWorkData(mWorkData);
                    mWork.setDataId(id);
                    long workId = workRepository.insert(mWork);
                    mWork = workRepository.getWork(workId);
                    mWorkData = workRepository.getWorkData(id);
                } else {
                    workRepository.update(mWork);
                    workRepository.updateWorkData(mWorkData);
                }
                addSendExtra("wid", true, null, null, mWork.getId(), null, null);
                addSendExtra("pid", true, null, null, mPicture.getId(), null, null);
            }
            addSendFlag(1024, true);
            // Finish saves skip the PNG and the recentFill update because saveFinishImage has just
            // done both.
            if (save != FINISH_SAVE && save != FIRST_FINISH_SAVE) {
                mPicture.setRecentFill(mWork.getFillBitmap());
                new PictureRepository().update(mPicture);
                FileHelper.saveBitmapPng(mCrossStitchView.getFillBitmap(), new File(mWork.getFillBitmap()));
            }
            // Marks the canvas saved, which onStop and onBackPressed check, and invalidates the
            // cached fill image so that other screens reload it.
            mCrossStitchView.setSaved(true);
            changed = true;
            ImageLoader.invalidate(mWork.getFillBitmap());
            // Each kind posts its follow-up to the main loop. AUTO_SAVE and FINISH_SAVE post
            // nothing.
            switch (save) {
                case USER_SAVE: {
                    mHandler.sendEmptyMessage(AFTER_USER_SAVE);
                }
                break;
                case NOAD_SAVE: {
                    mHandler.sendEmptyMessage(AFTER_NOAD_SAVE);
                }
                break;
                case PROGRESS_REWARD_SAVE: {
                    // The claimed slot's tipped bit is cleared so the next slot can tip. If
                    // another reached slot is still unclaimed, it is tipped again with the
                    // auto-hide.
                    state.removeFlag(STATE_TIPPED_PROGRESS_REWARD);
                    if (checkProgressTip() != null) {
                        state.addFlag(STATE_TIP_FEW_SECONDS);
                        if (RewardVideo.AUTO_CHECK_POPUP_COINS.hasVideo()) {
                            state.addFlag(STATE_WAIT_TIP_MESSAGE);
                            mHandler.sendEmptyMessageDelayed(TIP_PROGRESS_REWARD, 500);
                        } else {
                            state.addFlag(STATE_TIP_PROGRESS_REWARD);
                        }
                    }
                }
                break;
                case SWITCH_SAVE: {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("time_cost", mWork == null ? 0 : mWork.getUseTime() / 1000);
                    int vol = mCrossStitchView.getRows() * mCrossStitchView.getColumns();
                    int progress = vol - mCrossStitchView.getRemainNum();
                    params.put("score", progress);
                    params.put("progre_rate", ((double) progress) / vol);
                    onLoading();
                    mHandler.sendEmptyMessage(AFTER_SWITCH_SAVE);
                    EwEventSDK.f().logEvent(CrossStitchActivity.this, "progre_exit", params);
                }
                break;
                case BACK_SAVE: {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("time_cost", mWork == null ? 0 : mWork.getUseTime() / 1000);
                    int vol = mCrossStitchView.getRows() * mCrossStitchView.getColumns();
                    int progress = vol - mCrossStitchView.getRemainNum();
                    params.put("score", progress);
                    params.put("progre_rate", ((double) progress) / vol);
                    EwEventSDK.f().logEvent(CrossStitchActivity.this, "progre_exit", params);
                    mHandler.sendEmptyMessage(AFTER_BACK_SAVE);
                }
                break;
                case FIRST_FINISH_SAVE: {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("time_cost", mWork == null ? 0 : mWork.getUseTime() / 1000);
                    int vol = mCrossStitchView.getRows() * mCrossStitchView.getColumns();
                    int progress = vol - mCrossStitchView.getRemainNum();
                    params.put("score", progress);
                    params.put("progre_rate", ((double) progress) / vol);
                    mHandler.sendEmptyMessage(AFTER_FINISH_SAVE);
                    EwEventSDK.f().logEvent(CrossStitchActivity.this, "progre_completed", params);
                }
                break;
                default:
                    break;
            }
        }, Priority.RUN_NOW);
    }

    private void clearTimer() {
        // The interstitial timer is just the pending SHOW_INTERSTITIAL message; removing it stops
        // the countdown.
        mHandler.removeMessages(SHOW_INTERSTITIAL);
    }

    @Override
    public void onSelectedCharAtPosition(int pos) {
        // Position -1 writes the negation of getLockSmartMode().b() back through c(), then
        // refreshes the shown pieces. The selection is left unchanged.
        if (pos == -1) {
            AppSettings.INSTANCE.getLockSmartMode().c(!(Boolean) AppSettings.INSTANCE.getLockSmartMode().b());
            mCrossStitchView.notifyShowPiecesChange();
            return;
        }

        resetTimer();
        selected = pos;
        unpickView.setSelected(false);
        // Protect is offered only for a color that is neither protected nor finished. The canvas
        // mark changes only outside the normal view.
        protectView.setEnabled(!protectes[pos] && !finishes[pos]);
        if (!mCrossStitchView.isNormalView()) {
            mCrossStitchView.markChar((char) pos);
            mCrossStitchView.setProtectMode(protectes[pos]);
        }

    }

    private void showHideAnimator(final View view, final boolean show) {
        // The view slides between its place and a point shifted up by its bottom edge, so it
        // enters from above or leaves upward. It is made visible at start and invisible after a
        // hide.
        float bottom = -view.getBottom();
        ObjectAnimator an = ObjectAnimator.ofFloat(view, "translationY",
                show ? bottom : 0, show ? 0 : bottom);
        an.setInterpolator(new DecelerateInterpolator());
        an.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    view.setVisibility(View.INVISIBLE);
                }
                // The mistake counter and the remain counter take turns. Showing mistakes hides
                // remain; hiding mistakes disables unpick-all and shows remain again when 1 to 99
                // cells are left.
                if (view == mistakeText) {
                    if (show) {
                        hideRemain();
                    } else {
                        unpickAllView.setEnabled(false);
                        int remain = mCrossStitchView.getRemainNum();
                        if (remain < 100 && remain > 0) {
                            showRemain(remain);
                        }
                    }
                }
            }
        });
        an.start();
    }

    @Override
    public void showRemain(int remain) {
        // Zero remaining finishes the work. An unsaved work (mWork null) only gets a toast,
        // because finishing needs a record. A work finished before re-saves its image with
        // FINISH_SAVE, so the turntable does not open again.
        if (remain == 0) {
            hideRemain();
            if (mWork == null) {
                Toast.makeText(this, "Is testing, please save and then fill in the last one, thank you!",
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (mWork.getFinished() == 0) {
                onFinishWork();
            } else {
                saveFinishImage(false);
            }
        } else {
            if (remainText.getVisibility() != View.VISIBLE) {
                showHideAnimator(remainText, true);
            }
            remainText.setText(String.format(getString(R.string.cross_stitch_remain), remain));
        }
    }

    @Override
    public void hideMistake() {
        if (mistakeText.getVisibility() == View.VISIBLE) {
            showHideAnimator(mistakeText, false);
        }
    }

    @Override
    public void hideRemain() {
        if (remainText.getVisibility() == View.VISIBLE) {
            showHideAnimator(remainText, false);
        }
    }

    @Override
    public void onTouched() {
        resetTimer();
    }

    private void resetTimer() {
        // Works with ads removed never schedule the interstitial. The wait setting is in seconds,
        // so 60 schedules 60 000 ms.
        if (mWork != null && mWork.isAdRemoved()) {
            return;
        }
        clearTimer();
        mHandler.sendEmptyMessageDelayed(SHOW_INTERSTITIAL,
                AppSettings.INSTANCE.getInterstitialWaitTime() * 1000L);
    }

    @Override
    public int getMistakeBottom() {
        // The canvas keeps its content below whichever counter is showing, the mistake text first.
        // 0 means neither is visible.
        if (mistakeText.getVisibility() == View.VISIBLE) {
            return mistakeText.getBottom();
        }
        if (remainText.getVisibility() == View.VISIBLE) {
            return remainText.getBottom();
        }
        return 0;
    }

    @Override
    public void curStateChange(int curState) {
        // curState 0 disables zoom-out and hides the preview switch, 1 enables both zoom buttons
        // and shows the switch, and 2 disables zoom-in.
        switch (curState) {
            case 0:
                if (picinpicView.getVisibility() == View.VISIBLE) {
                    picinpicView.setVisibility(View.INVISIBLE);
                    picinpicView.setSelected(mPreView.isEnabled());
                }
                zoomoutView.setEnabled(false);
                zoominView.setEnabled(true);
                break;
            case 1:
                if (picinpicView.getVisibility() != View.VISIBLE) {
                    picinpicView.setVisibility(View.VISIBLE);
                }
                zoomoutView.setEnabled(true);
                zoominView.setEnabled(true);
                break;
            case 2:
                zoomoutView.setEnabled(true);
                zoominView.setEnabled(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCharFillFinish(char ch) {
        // The guard makes each finish change update the palette item only once.
        if (!finishes[ch]) {
            finishes[ch] = true;
            protectView.setEnabled(false);
            mRecyclerView.updateItem(ch);
        }
    }

    @Override
    public void onCharFillUnFinish(char ch) {
        if (finishes[ch]) {
            finishes[ch] = false;
            // Reopening a color offers protect again unless it is protected or unpick mode is on.
            protectView.setEnabled(!protectes[ch] && !removeMode);
            mRecyclerView.updateItem(ch);
        }
    }

    @Override
    public void onProgressChange(int remain) {
        // Tips once remaining cells drop to nextRewardDivider, unless a tip is already waiting,
        // queued or shown. Example: a divider of 6000 fires as remain goes from 6001 to 6000.
        // Clearing STATE_TIP_FEW_SECONDS keeps this tip up until the check button is pressed.
        if (remain <= nextRewardDivider
                && !state.hasFlag(STATE_WAIT_TIP_MESSAGE | STATE_TIPPED_PROGRESS_REWARD | STATE_TIP_PROGRESS_REWARD)) {
            state.removeFlag(STATE_TIP_FEW_SECONDS);
            if (RewardVideo.AUTO_CHECK_POPUP_COINS.hasVideo()) {
                state.addFlag(STATE_WAIT_TIP_MESSAGE);
                mHandler.sendEmptyMessage(TIP_PROGRESS_REWARD);
            } else {
                state.addFlag(STATE_TIP_PROGRESS_REWARD);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        // Banks the active stretch unless finished, and stops the interstitial countdown while
        // away.
        if (mWork == null || mWork.getFinished() == 0) {
            playTime += System.currentTimeMillis() - resumeTime;
            resumeTime = System.currentTimeMillis();
        }
        clearTimer();
    }

    @Override
    public void clickableUndo() {
        // These keep undoEnabled and redoEnabled in step with the buttons, so setZoom can restore
        // them later.
        if (!undoView.isEnabled()) {
            this.undoView.setEnabled(true);
            this.undoEnabled = true;
        }
    }

    @Override
    public void unClickableRedo() {
        if (redoView.isEnabled()) {
            this.redoView.setEnabled(false);
            this.redoEnabled = false;
        }
    }

    @Override
    public void clickableRedo() {
        if (!redoView.isEnabled()) {
            this.redoView.setEnabled(true);
            this.redoEnabled = true;
        }
    }

    @Override
    public void saveStateChange() {
        if (!unpickView.isEnabled()) {
            unpickView.setEnabled(true);
        }
    }

    @Override
    public void setZoom(boolean enable) {
        int mistake = mCrossStitchView.getErrorNum();
        int remain = mCrossStitchView.getRemainNum();
        // With enable true, the counters hide and the undo/redo states are stored and then
        // disabled. With false, the counters and buttons come back and the selected char is marked
        // again. Selected 100 means unpick, which has no protect entry, so protect mode is off.
        if (enable) {
            if (mistake > 0) {
                mistakeText.setVisibility(View.INVISIBLE);
                unpickAllView.setEnabled(false);
            } else if (remain < 100 && remain > 0) {
                hideRemain();
            }
            redoEnabled = redoView.isEnabled();
            undoEnabled = undoView.isEnabled();
            redoView.setEnabled(false);
            undoView.setEnabled(false);
        } else {
            if (mistake > 0) {
                showMistake(mistake);
            } else if (remain < 100 && remain > 0) {
                showRemain(remain);
            }
            redoView.setEnabled(redoEnabled);
            undoView.setEnabled(undoEnabled);
            mCrossStitchView.markChar((char) selected);
            mCrossStitchView.setProtectMode(selected != 100 ? protectes[selected] : false);
        }
    }

    public void saveTipData() {
            // Writes the canvas's TipData to CrossStitch/tipData on external storage. This is the
            // same TipData type that initTutorial reads from the "tipData" asset.
            ImageTaskExecutor.execute(() -> {
                TipData data = mCrossStitchView.getTipData();
                String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "CrossStitch" + File.separator + "tipData";
                FileHelper.writeObject(data, path);
            }, Priority.RUN_NOW);
    }

    @Override
    public void showMistake(int mistakeNum) {
        // On first appearance the counter slides in and both unpick buttons are enabled. Later
        // calls only update the count text.
        if (mistakeText.getVisibility() != View.VISIBLE) {
            showHideAnimator(mistakeText, true);
            unpickView.setEnabled(true);
            unpickAllView.setEnabled(true);
        }
        mistakeText.setText(String.format(getString(R.string.cross_stitch_mistake), mistakeNum));
    }

    @Override
    protected void handleActivityReceivedParam() {
        // Received flag 1048576 claims the currently reached slot and saves it. Flag 32768 reopens
        // the custom dialog last shown, using the stored dialogType.
        if (receivedFlag(1048576)) {
            ProgressRecord mWork = this.mWork;
            Integer slot = checkProgressTip();
            if (mWork != null && slot != null) {
                mWork.setRemoveAd(mWork.getRemoveAd() | 1 << (slot + 1));
            }
            save(PROGRESS_REWARD_SAVE);
        } else if (receivedFlag(32768)) {
            showCrossStitchDialog(dialogType);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case HIDE_NAVIGATION_BAR: {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            break;
            case PROTECT_BY_AD: {
                Item.SHIELD.useByAd();
                onProtectChar();
                return true;
            }
            case INIT_RECYCLER_VIEW: {
                // Runs on the main loop once loading ends. It starts the video-bar timer, closes
                // the loading dialog, restores the selection mode, and shows ads or hides their
                // container for ad-free works. It then fills the palette with the loaded arrays.
                videoBarHelper.registerAndStartTimer(WatchAdConfig.INSTANCE.getStartWait());
                if (dialog != null) {
                    dialog.dismiss();
                }
                Bundle data = msg.getData();
                if (removeMode) {
                    unpickView.setSelected(true);
                    protectView.setEnabled(false);
                    mCrossStitchView.enterMarkingMode();
                } else {
                    protectView.setEnabled(!protectes[selected] && !finishes[selected]);
                    mCrossStitchView.setProtectMode(protectes[selected]);
                }
                picinpicView.setSelected(mPreView.isEnabled());
                mCrossStitchView.markChar((char) selected);
                unpickAllView.setEnabled(mCrossStitchView.getErrorNum() > 0);
                mRecyclerView.setSelectedPos(selected);
                if (mWork != null && mWork.isAdRemoved()) {
                    mAdContainer.setVisibility(View.GONE);
                    controlView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dimen_12dp));
                    findViewById(R.id.noads).setVisibility(View.GONE);
                } else {
                    mAdContainer.show();
                    mAdNotifierBanner.show(Gravity.BOTTOM);
                    resetVisibleRect();
                }
                int spanCount = data.getInt("spanCount");
                int itemWidth = data.getInt("itemWidth");
                int offset = data.getInt("padding");
                mRecyclerView.initView(spanCount, colors, colorList, finishes, protectes,
                        itemWidth, offset);
                if ((Boolean) AppSettings.INSTANCE.getSmartMode().b()) {
                    mCrossStitchView.notifyShowPiecesChange();
                }
                // Waits for the first layout so controlView has a height, then slides the panel up
                // from that height. The listener removes itself, so the slide runs once. The input
                // gate opens only when the slide ends, and the tutorial starts then.
                controlView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(controlView,
                                "translationY", controlView.getHeight(), 0);
                        anim.setInterpolator(new DecelerateInterpolator(2));
                        anim.addListener(new AnimatorEndListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                controlView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                loading = false;
                                if (isTutorial()) {
                                    mHandler.sendEmptyMessage(START_TUTORIAL);
                                }
                            }
                        });
                        anim.start();
                        anim.setDuration(500);
                        controlView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

                // A resumed work gets its mistake or remain counter and the unpick button back. If
                // it opens in the normal view, setZoom(true) applies that view's button state.
                if (!msg.getData().getBoolean("new")) {
                    if (mCrossStitchView.getErrorNum() > 0) {
                        showMistake(mCrossStitchView.getErrorNum());
                        unpickAllView.setEnabled(true);
                    } else if (mCrossStitchView.getRemainNum() < 100 && mCrossStitchView.getRemainNum() > 0) {
                        showRemain(mCrossStitchView.getRemainNum());
                    }
                    if (mCrossStitchView.isNormalView()) {
                        setZoom(true);
                    }
                    unpickView.setEnabled(true);
                }
            }
            return true;
            case AFTER_NOAD_SAVE: {
                onHideAd();
            }
            break;
            case AFTER_FINISH_SAVE: {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                loading = false;
                // After the first finish, the turntable opens with flag 65536 and the dialog-enter
                // transition.
                addSendFlag(65536, false);
                startActivity(TurntableActivity.class, true);
                overridePendingTransition(R.anim.dialog_enter, 0);
            }
            break;
            case AFTER_USER_SAVE: {
                if (dialog != null) {
                    dialog.dismiss();
                }
                loading = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.save_complete));
                builder.setPositiveButton(R.string.ok, null);
                builder.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.secondaryColor));
                clearTimer();
            }
            break;
            case USER_SAVE:
            case BACK_SAVE:
            // Save requests arriving as messages run save on the main loop, so dialog and loading
            // changes happen there.
            case AUTO_SAVE: {
                save(msg.what);
            }
            break;
            case AFTER_BACK_SAVE: {
                if (dialog != null) {
                    dialog.dismiss();
                }
                loading = false;
                // Routing matches onBackPressed for a saved canvas. The tutorial slides out with
                // activity_bottom_out.
                if (isTutorial()) {
                    Intent intent = new Intent();
                    intent.putExtra("pid", mPicture.getId());
                    intent.putExtra("wid", mWork.getId());
                    finish();
                    overridePendingTransition(0, R.anim.activity_bottom_out);
                } else if (importWork) {
                    startSingleActivity(MainActivity.class, false);
                } else if (receivedFlag(16384)) {
                    if (receivedFlag(8192)) {
                        startSingleActivity(GroupActivity.class, false);
                    } else {
                        startSingleActivity(MainActivity.class, false);
                    }
                } else {
                    finish();
                }
            }
            break;
            case AFTER_SWITCH_SAVE: {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                loading = false;
                addSendFlag(16384, true);
                startActivity(StitchActivity.class, true);
            }
            break;
            case SHOW_INTERSTITIAL: {
                // The wait dialog appears only while visible and an interstitial is ready.
                // Otherwise the countdown starts over for another full wait.
                if (visible && Interstitial.GAME_WAIT.hasInterstitial(true)) {
                    new GameWaitDialog(this).show();
                    clearTimer();
                } else {
                    resetTimer();
                }
            }
            return true;
            case START_TUTORIAL: {
                FrameLayout root = findViewById(R.id.root);
                ((TipFrameLayout) root).showStep1();
            }
            break;
            case TIP_PROGRESS_REWARD: {
                state.removeFlag(STATE_WAIT_TIP_MESSAGE);
                state.removeFlag(STATE_TIP_PROGRESS_REWARD);
                state.addFlag(STATE_TIPPED_PROGRESS_REWARD);
                progressRewardTip.setVisibility(View.VISIBLE);
                // Auto-hide after 5 s applies only when STATE_TIP_FEW_SECONDS was passed to
                // state.addFlag, as on load and after a claim. onProgressChange passes it to
                // state.removeFlag before tipping.
                if (state.runIfSet(STATE_TIP_FEW_SECONDS, null)) {
                    state.removeFlag(STATE_TIP_FEW_SECONDS);
                    mHandler.sendEmptyMessageDelayed(CANCEL_TIP_PROGRESS_REWARD, 5000);
                }
            }
            break;
            case CANCEL_TIP_PROGRESS_REWARD: {
                progressRewardTip.setVisibility(View.GONE);
            }
            break;
            default:
                break;
        }
        return true;
    }

    private void onHideAd() {
        // Slides the panel and the preview down by the banner height while both ad views hide. It
        // then resets them and recomputes the rect, which no longer subtracts the banner because
        // NOAD_SAVE already marked the work ad-free.
        final View previewParent = (View) mPreView.getParent();
        ValueAnimator.AnimatorUpdateListener animatorUpdateListener = animation -> {
            float translationY = (float) animation.getAnimatedValue();
            controlView.setTranslationY(translationY);
            previewParent.setTranslationY(translationY);
        };
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, com.ixtafen.abstractadlib.BannerAd.Companion.getBannerHeight());
        valueAnimator.addUpdateListener(animatorUpdateListener);
        valueAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                controlView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dimen_12dp));
                mAdContainer.hide();
                mAdNotifierBanner.hide();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                controlView.setTranslationY(0);
                previewParent.setTranslationY(0);
                resetVisibleRect();
            }
        });
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.start();
        mCrossStitchView.scrollToBottom(false);
    }

    private void onUnpickAll() {
        // Clears every mistake; the undo and redo history no longer apply, so both buttons are
        // disabled. A Lottie animation plays centred on the canvas's visible rect and removes
        // itself when done.
        mCrossStitchView.clearAll();
        redoView.setEnabled(false);
        undoView.setEnabled(false);
        final LottieAnimationView progressSignal = new LottieAnimationView(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.unpick_lottie_width),
                getResources().getDimensionPixelSize(R.dimen.unpick_lottie_height));
        lp.gravity = Gravity.CENTER;
        progressSignal.setLayoutParams(lp);

        Rect rect = mCrossStitchView.getTipVisibleRect();
        final ViewGroup root = findViewById(R.id.root);
        root.addView(progressSignal);
        progressSignal.setTranslationY((rect.height() / 2 + ((View) mCrossStitchView.getParent()).getTop()) - root.getHeight() / 2);


        progressSignal.setAnimation("lottie/unpick_a.json");
        progressSignal.addAnimatorListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                root.removeView(progressSignal);
            }
        });
        progressSignal.playAnimation();
    }

    @Override
    public boolean hasVideoBar() {
        // The video bar shows for unsaved works and for works that still carry ads.
        return mWork == null || !mWork.isAdRemoved();
    }

    @Override
    public boolean readyShowVideo() {
        // Stops the interstitial countdown so it cannot fire over the video.
        clearTimer();
        return true;
    }

    @Override
    public void onVideoBarCollapse() {

    }

    @Override
    public void onVideoBarExpand() {

    }

    @Override
    public void onReward() {
        // Grants the video-bar amount, restarts the countdown, and shows a dialog with the same
        // amount.
        Item.COIN.gain(GainLocation.VIDEO_GET, AppSettings.INSTANCE.getVideoBarCoins());
        resetTimer();
        new CoinsCloseDialog.CoinsCloseBuilder(this).setCoins(AppSettings.INSTANCE.getVideoBarCoins()).show();
    }

    @Override
    public void onTipBack() {
        onBackPressed();
    }

    @Override
    public void onTipFinish() {
        type |= TutorialFinished;
    }

    @Override
    public void onTipSkip() {
        finish();
    }

    @Override
    public void onUpdateVideoBarContent(View view) {
        ((TextView) view.findViewById(R.id.watch_ad_coins)).setText("+" + AppSettings.INSTANCE.getVideoBarCoins());
    }

    @Override
    public void onShowPiecesChange(List<PieceChange> changes, ArrayList<Character> showPieces) {
        // Acts only in smart mode. An empty piece list frees the palette row and scrolls down. A
        // selection outside the shown pieces, unless it is unpick, moves to the first shown piece,
        // and needClickIw tells the palette about the jump.
        if (!(Boolean) AppSettings.INSTANCE.getSmartMode().b()) {
            return;
        }

        boolean needClickIw = false;
        if (showPieces.size() == 0) {
            resetVisibleRect();
            mCrossStitchView.scrollToBottom(false);
        } else if (!showPieces.contains((char) selected) && selected != 100) {
            selected = showPieces.get(0);
            mCrossStitchView.markChar((char) selected);
            mCrossStitchView.setProtectMode(protectes[selected]);
            needClickIw = true;
            if (!showPieces.isEmpty()) {
                protectView.setEnabled(!protectes[showPieces.get(0)] && !finishes[showPieces.get(0)]);
            }
        }
        mRecyclerView.onShowPiecesChange(changes, showPieces, needClickIw);
    }

    @Override
    public void resetVisibleRect() {
        // The canvas bottom reduction is the banner height, unless ads are removed, plus either
        // one palette row (smart mode with pieces) or the full grid. Example: a 150 px banner and
        // a 244 px grid outside smart mode give 394.
        int bottomReduction = 0;
        if (mWork == null || !mWork.isAdRemoved()) {
            bottomReduction += com.ixtafen.abstractadlib.BannerAd.Companion.getBannerHeight();
        }
        if ((Boolean) AppSettings.INSTANCE.getSmartMode().b()) {
            if (colorList != null && colorList.size() > 0) {
                bottomReduction += itemHeight;
            }
        } else {
            bottomReduction += crossStitchViewPadding;
        }
        mCrossStitchView.setBottomReduction(bottomReduction);
    }

    private void changePanelMode() {
        // Toggles the setting first. In smart mode a hidden selection moves to the first shown
        // piece, so protect and the mark stay valid.
        AppSettings.INSTANCE.getSmartMode().c(!(Boolean) AppSettings.INSTANCE.getSmartMode().b());
        if ((Boolean) AppSettings.INSTANCE.getSmartMode().b()) {
            colorList = mCrossStitchView.getShowPieces();
            if (!colorList.contains((char) selected) && selected != 100 && colorList.size() > 0) {
                selected = colorList.get(0);
                protectView.setEnabled(!protectes[selected] && !finishes[selected]);
                mCrossStitchView.markChar((char) selected);
                mCrossStitchView.setProtectMode(protectes[selected]);
            }
        }
        resetVisibleRect();
        mCrossStitchView.scrollToBottom(true);
        final View previewParent = (View) mPreView.getParent();
        ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translationY = (float) animation.getAnimatedValue();
                controlView.setTranslationY(translationY);
                previewParent.setTranslationY(translationY);
            }
        };
        int panelHeight = controlView.getMeasuredHeight();

        // The panel slides down by its height over 150 ms and switches palette mode at the bottom.
        // It then slides back from height ± grid padding to 0. Example: with 300 and 244, smart
        // mode starts at 56 and the full grid starts at 544.
        ValueAnimator valueAnimator1 = ValueAnimator.ofFloat(0, panelHeight);
        valueAnimator1.addUpdateListener(animatorUpdateListener);
        valueAnimator1.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.ctrl_panel).setSelected((Boolean) AppSettings.INSTANCE.getSmartMode().b());
                mRecyclerView.setSelectedPos(selected);
                mRecyclerView.switchMode((Boolean) AppSettings.INSTANCE.getSmartMode().b());
                resetVisibleRect();
            }
        });
        valueAnimator1.setDuration(150);
        valueAnimator1.setInterpolator(new AccelerateInterpolator());

        ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(
                panelHeight + ((Boolean) AppSettings.INSTANCE.getSmartMode().b() ? -1 : 1) * crossStitchViewPadding, 0);
        valueAnimator2.addUpdateListener(animatorUpdateListener);
        valueAnimator2.setDuration(150);
        valueAnimator2.setInterpolator(new DecelerateInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(valueAnimator1);
        animatorSet.play(valueAnimator2).after(150);
        animatorSet.start();
    }

    @Override
    public boolean onDialogButtonClick(int what) {
        resetTimer();
        switch (what) {
            // 4 protects by video, and the grant arrives through onAdClose. 5 buys a shield for 50
            // coins, opening the store when coins fall short. 6 spends one owned shield. The
            // tutorial protects without cost.
            case 4: {
                MobclickAgent.onEvent(this, "stitch_protect_video");
                if (RewardVideo.SHIELD.showVideo(this)) {
                    afterShowVideo(PROTECT_BY_AD);
                }
            }
            return true;
            case 6:
            case 5: {
                if (!isTutorial()) {
                    if (what == 5) {
                        if (!Item.SHIELD.useByCoins(50)) {
                            showCoinsStoreDialog();
                            clearTimer();
                            return true;
                        }
                    } else {
                        if (!Item.SHIELD.consume(ConsumeLocation.DEFAULT, 1)) {
                            return true;
                        }
                    }
                }
                onProtectChar();
            }
            return true;
            case 7: {
                MobclickAgent.onEvent(this, "dialog_coin_store");
                startActivity(TurntableActivity.class, true);
                overridePendingTransition(R.anim.dialog_enter, 0);
            }
            return true;
            case 8:
            case 9: {
                // 8 charges coins per mistake through REVISE; a shortfall opens the store instead.
                // 9 consumes one free revise and logs the mistake count. Both then clear all
                // mistakes.
                if (what == 8) {
                    if (!Item.REVISE.useByCoins(mCrossStitchView.getErrorNum())) {
                        showCoinsStoreDialog();
                        clearTimer();
                        return true;
                    }
                    MobclickAgent.onEvent(this, "stitch_unpick_coins");
                } else {
                    MobclickAgent.onEventValue(this, "free_unpick_num", null, mCrossStitchView.getErrorNum());
                    MobclickAgent.onEvent(this, "stitch_unpick_free");
                    Item.REVISE.consume(ConsumeLocation.DEFAULT, 1);
                }
                onUnpickAll();
            }
            return true;
            case 10: {
                // Removing ads costs 500 coins. On success the button hides, the video bar resets,
                // and NOAD_SAVE marks the work before onHideAd animates.
                if (!Item.COIN.consume(ConsumeLocation.REMOVE_AD, 500)) {
                    showCoinsStoreDialog();
                    clearTimer();
                } else {
                    MobclickAgent.onEvent(this, "stitch_removead_coins");
                    findViewById(R.id.noads).setVisibility(View.GONE);
                    videoBarHelper.resetBar();
                    save(NOAD_SAVE);
                }
            }
            return true;
            case 14:
            case 15:
            case 16: {
                // jump to one of the three colors that are closest to being finished
                Object[][] checkers = shortestColors;
                int index = what - 14;
                if (checkers == null || checkers.length <= index) {
                    return true;
                }
                // Column 1 of the snapshot row holds the color's Character. It is mapped to a
                // palette position, then selected, marked, shown in the palette and located on the
                // canvas.
                char pos = mCrossStitchView.findCharByColor((Character) checkers[index][1]);
                selected = pos;
                protectView.setEnabled(!protectes[selected] && !finishes[selected]);
                mCrossStitchView.markChar((char) selected);
                mCrossStitchView.setProtectMode(protectes[selected]);
                mRecyclerView.setSelectedPos(selected);
                mRecyclerView.updateUI();
                mCrossStitchView.locateChar((char) selected);
                unpickView.setSelected(false);
                return true;
            }
            // 46 offers the progress-reward video; 47 opens the turntable; 36 switches to
            // StitchActivity, saving first if needed.
            case 46:
                if (RewardVideo.PROGRESS_REWARD.showVideo(this)) {
                    afterShowVideo(PROGRESS_REWARD_BY_AD);
                }
                return true;
            case 47:
                addSendFlag(262144, false);
                startActivity(TurntableActivity.class, true);
                return true;
            case 36:
                addSendFlag(64, false);
                addSendFlag(256, false);
                if (mCrossStitchView.isSaved()) {
                    addSendFlag(16384, true);
                    startActivity(StitchActivity.class, true);
                } else {
                    save(SWITCH_SAVE);
                }
                return true;
            default:
                return true;
        }
    }

    public void showCoinsStoreDialog() {
        // The coin store is TurntableActivity opened with the dialog-enter transition. The
        // interstitial countdown stops meanwhile.
        startActivity(TurntableActivity.class, true);
        overridePendingTransition(R.anim.dialog_enter, 0);
        clearTimer();
    }

    private void showCrossStitchDialog(int dialogType) {
        // Only one custom dialog at a time. dialogType is kept so handleActivityReceivedParam can
        // reopen it.
        if (findViewById(R.id.custom_dialog_view) != null) {
            return;
        }
        this.dialogType = dialogType;
        FrameLayout root = findViewById(R.id.root);
        CrossStitchDialog dialog = new CrossStitchDialog(this, root);
        if (dialogType == 2) {
            dialog.setUnpickNum(mCrossStitchView.getErrorNum());
        } else if (dialogType == 1) {
            // Protect needs a label for the selected position, so unpick (100) or any position
            // past PIECE_LABELS opens nothing.
            if (selected >= CrossStitchView3.PIECE_LABELS.length) {
                return;
            }
            this.protectChar = selected;
            dialog.setProtectChar(String.valueOf(CrossStitchView3.PIECE_LABELS[selected]));
            dialog.setTip(isTutorial());
        } else {
            dialog.setDialogType(dialogType);
        }

        // Show and dismiss listeners pause and resume the use-time clock around the dialog.
        dialog.addOnShowListener(this);
        dialog.addOnDismissListener(this);
        dialog.setListener(this);

        dialog.show();
        clearTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        View dialog = findViewById(R.id.custom_dialog_view);
        // While a custom dialog is up, visible stays false. The interstitial timer and the coin
        // broadcast therefore stay paused.
        resumeTime = System.currentTimeMillis();
        // A CrossStitchDialog still on screen is replayed instead of marking the screen visible.
        // After the first tutorial finishes, coming back shows step 12.
        if (dialog instanceof CrossStitchDialog) {
            ((CrossStitchDialog) dialog).replay();
        } else {
            visible = true;
            if ((type & WaitBackFromShare) == WaitBackFromShare) {
                FrameLayout root = findViewById(R.id.root);
                ((TipFrameLayout) root).showStep12();
            }
        }
    }

    @Override
    protected void onStop() {
        // An unsaved canvas is queued for AUTO_SAVE before stopping. The loading dialog is
        // dismissed so it does not remain on screen.
        if (!mCrossStitchView.isSaved()) {
            save(AUTO_SAVE);
        }
        super.onStop();
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions from unregistering are ignored. Ad listeners, the banner, the countdown and
        // the canvas's resources are released after it.
        if (mGetCoinsReceiver != null) {
            try {
                unregisterReceiver(mGetCoinsReceiver);
            } catch (Exception e) {
            }
            mGetCoinsReceiver = null;
        }
        videoBarHelper.unregisterAdListeners();
        com.ixtafen.abstractadlib.AdManager adManager = com.ixtafen.abstractadlib.AdManager.INSTANCE;
        adManager.getCloseNotifier().removeListener(this);
        adManager.getLoadNotifier().removeListener(this);
        mAdNotifierBanner.destroy();
        clearTimer();
        mCrossStitchView.releaseResources();
    }

    @Override
    public boolean[] getProtects() {
        // Returns the live array, not a copy, so the canvas reads protect changes at once.
        return protectes;
    }

}
