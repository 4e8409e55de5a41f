/*
 * Hosts the main home screen. It switches between the home tabs kept in a fragment container and
 * the left drawer menu, and it runs the chain of start-up dialogs: the real-name check, the
 * upgrade prompt, the daily reward and the notification prompt. Broadcasts ask for downloads, and
 * the DownloadManager is given MainMessageHandler so that its results come back on the main
 * thread. Those messages are passed on to the HomeFragment's category and ALL fragments, which are
 * found by tag. Received flags and dialog button codes update the visible tabs, coin counts,
 * sign-in state and ad listeners.
 */
package com.evnelia.app.cross.stitch.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dialog.BannerDialog;
import com.evnelia.app.cross.stitch.dialog.CoinsDialog;
import com.evnelia.app.cross.stitch.dialog.DailyInterruptionDialog;
import com.evnelia.app.cross.stitch.dialog.DailyRewardDialog;
import com.evnelia.app.cross.stitch.dialog.UpgradeOptDialog;
import com.evnelia.app.cross.stitch.fragment.ALLFragment;
import com.evnelia.app.cross.stitch.fragment.BaseHomeFragment;
import com.evnelia.app.cross.stitch.fragment.CategoryFragment;
import com.evnelia.app.cross.stitch.fragment.HomeFragment;
import com.evnelia.app.cross.stitch.fragment.LeftMenuFragment;
import com.evnelia.app.cross.stitch.fragment.MyWorkFragment;
import com.evnelia.app.cross.stitch.navigation.DownloadManager;
import com.evnelia.app.cross.stitch.navigation.FragmentFactory;
import com.evnelia.app.cross.stitch.receiver.CommonBroadcastReceiver;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.config.SignConfig;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.ConsumeLocation;
import com.evnelia.app.cross.stitch.kotlin.DailyEventManager;
import com.evnelia.app.cross.stitch.kotlin.GainLocation;
import com.evnelia.app.cross.stitch.kotlin.Interstitial;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.kotlin.RewardVideo;
import com.evnelia.app.cross.stitch.tip.TipHomeLayout;
import com.evnelia.app.cross.stitch.util.DisplayUtils;
import com.evnelia.app.cross.stitch.util.SnackbarHelper;
import com.ixtafen.abstractadlib.AdManager;
import com.ixtafen.abstractadlib.AdShowListener;
import com.ixtafen.config.EwConfigSDK;
import com.ixtafen.event.EwEventSDK;
import com.ixtafen.policy.EwPolicySDK;
import com.ixtafen.policy.e.f;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.util.DateUtils;
import com.ixtafen.util.DebugConfig;
import com.ixtafen.util.FeedbackUtil;
import com.ixtafen.util.MediaSaver;
import com.ixtafen.util.PermissionUtil;
import com.ixtafen.util.ThreadHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;

public class MainActivity extends BaseActivity implements LeftMenuFragment.FragmentChangeListener, BaseHomeFragment.FragmentListener, DialogListener, TipHomeLayout.TutorialListener, AdShowListener {
    /**
     * Both the registration in initData and the check in DownloadTaskReceiver use this action, so
     * a broadcast with any other action is ignored even if it reaches the receiver.
     */
    public static final String DOWNLOAD_TASK_ACTION = DebugConfig.packageName + ".download_task_action";
    /**
     * Bit values kept in the type field. Tutorial is set by initTutorial and cleared with the rest
     * of type when the tutorial finishes or is skipped.
     */
    private static final int StartTutorial = 2;
    private static final int Tutorial = 1;
    /**
     * What codes of MainMessageHandler. They sit alongside the small codes 0, 1, 4, 5 and 6 in the
     * same switch, so a new code must not reuse any of those values.
     */
    private static final int SHOW_DAILY_REWARD_DIALOG = 936;
    private static final int SHOW_DIALOG = 28;
    /**
     * readWrite and savePath are read in onRequestPermissionsResult once a permission result comes
     * back. readWrite takes priority, and savePath is used only when readWrite is false.
     */
    public boolean readWrite = false;
    public String savePath;
    private BroadcastReceiver mReceiver;
    private BroadcastReceiver coinsReceiver;
    /**
     * A bit set of Tutorial and StartTutorial. When it is 0, back presses are handled normally.
     */
    private int type;
    private DownloadManager mFirebaseHelper;
    /**
     * -1 means no earlier back press has armed the exit, so the first press can only show the
     * confirm toast.
     */
    private long exitTime = -1;
    private View statusBar;
    private Handler mHandler = new MainMessageHandler(this);
    protected DrawerLayout mDrawerLayout;
    private LeftMenuFragment mMenuFragment;
    private TipHomeLayout tipHomeLayout;
    /**
     * This is static, so the last chosen tab outlives this activity instance within the process,
     * and initView reopens that tab when the activity is created again.
     */
    private static int curFragmentPos = 0;

    private void addGroup(int category) {
        HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
        CategoryFragment categoryFragment = null;
        if (fragment != null) {
            categoryFragment = fragment.getCategoryFragment(category);
        }
        if (categoryFragment == null) {
            if (fragment != null) {
                fragment.onAddCategory(category);
            }
        } else {
            if (categoryFragment.isAdded()) {
                categoryFragment.addGroup();
            }
        }
        ALLFragment allFragment = fragment.getALLFragment();
        if (allFragment != null) {
            allFragment.addGroup();
        }
    }

    /**
     * Refreshes the ALL fragment once, then, for each category id, either adds a missing category
     * tab to HomeFragment or refreshes an existing one that is attached. Nothing happens if the
     * home tab is absent or not added.
     */
    private void addGroups(int[] category) {
        if (category == null) return;
        HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
        if (fragment != null && fragment.isAdded()) {
            ALLFragment allFragment = fragment.getALLFragment();
            if (allFragment != null) {
                allFragment.addGroups();
            }
            for (int item : category) {
                CategoryFragment categoryFragment = fragment.getCategoryFragment(item);
                if (categoryFragment == null) {
                    fragment.onAddCategory(item);
                } else {
                    if (categoryFragment.isAdded()) {
                        categoryFragment.addGroup();
                    }
                }
            }
        }
    }

    /**
     * Marks the tutorial as pending. The tutorial is actually started later, in
     * onWindowFocusChanged, once the window has focus.
     */
    private void initTutorial() {
        tipHomeLayout = findViewById(R.id.tip_root);
        tipHomeLayout.setShowingTips(true);
        tipHomeLayout.setTutorialListener(this);
        type = type | Tutorial;
    }

    @Override
    protected void handleActivityReceivedParam() {
        // Removes these default event parameters before anything else, so events logged from here
        // on no longer carry them.
        EwEventSDK.getInstance().removeDefaultEventParameters(this, "area_id");
        EwEventSDK.getInstance().removeDefaultEventParameters(this, "scene_id");
        EwEventSDK.getInstance().removeDefaultEventParameters(this, "pos");

        // The home tab may not exist yet when another tab was opened first.
        HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
        // Flag 4096 with a "gid" value tells every attached category fragment, and the ALL
        // fragment, to refresh that group. It needs the home tab to exist.
        if (receivedFlag(4096) && receivedLong("gid") != null && homeFragment != null) {
            Long gid = receivedLong("gid");
            HomeFragment fragment = homeFragment;
            for (Integer category : fragment.getCategoryKeySet()) {
                CategoryFragment categoryFragment = fragment.getCategoryFragment(category);
                if (categoryFragment.isAdded()) {
                    categoryFragment.updateGroupInfo(gid);
                }
            }

            if (fragment.getALLFragment() != null && fragment.getALLFragment().isAdded()) {
                fragment.getALLFragment().updateGroupInfo(gid);
            }
        }

        if (receivedFlag(1024)) {
            MyWorkFragment fragment = (MyWorkFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[1]);
            if (fragment != null && fragment.isAdded()) {
                Long wid = receivedLong("wid");
                // A single work refresh is used only when the "wids" array is empty and "wid" is
                // present. Otherwise MyWorkFragment reloads all its works.
                if (receivedLongArray("wids").length == 0 && wid != null) {
                    fragment.onCrossStitchChanged(wid.longValue());
                } else {
                    fragment.onCrossStitchChanged();
                }
            }

            Long pid = receivedLong("pid");
            // The free tab is told about the pictures only when "pid" belongs to the default group
            // returned by GroupRepository.
            if (pid != null && homeFragment != null && new GroupRepository().findDefaultGroup().getId().longValue() == new PictureRepository().getPicture(pid.longValue()).getGroupId()) {
                HomeFragment fragment1 = homeFragment;
                long[] pids = receivedLongArray("pids");
                if (fragment1.getFreeFragment() != null && fragment1.getFreeFragment().isAdded()) {
                    // Every id in "pids" is sent first and "pid" last. An empty "pids" array
                    // leaves only the single "pid" update.
                    for (long tPid : pids) {
                        fragment1.getFreeFragment().onWorkChanged(tPid);
                    }
                    fragment1.getFreeFragment().onWorkChanged(pid);
                }
            }
        }

        // Flag 16 switches to tab 0 and reloads the works list, if that list is attached.
        if (receivedFlag(16)) {
            onChangeToFragment(0, null);
            MyWorkFragment fragment = (MyWorkFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[1]);
            if (fragment != null && fragment.isAdded()) {
                fragment.onCrossStitchChanged();
            }
        }
        Interstitial.PAGE_SWITCH.showInterstitial(this, true);

        // Runs after every flag above has been read.
        clearSendData();
    }

    @Override
    public void initData() {
        com.ixtafen.nativead.j.b(s -> EwConfigSDK.getConfig().get(s).f());

        AdManager.INSTANCE.initAdViews(this);
        MobclickAgent.setDebugMode(DisplayUtils.isDebuggable(this));

        mFirebaseHelper = new DownloadManager();
        mFirebaseHelper.setHandler(mHandler);

        // The stored extra coins are shown, set back to 0 and then credited, so a later start
        // neither shows nor grants the same amount again.
        int coins = SharedPreferencesUtil.getInt(this, "extra_coins", 0);
        if (coins > 0) {
            new CoinsDialog.CoinsBuilder(this).setCoins(coins).show();
            SharedPreferencesUtil.setInt(this, "extra_coins", 0);
            Item.COIN.gain(GainLocation.SHARE, coins);
        }

        // Both receivers are registered as not exported, so only broadcasts sent from inside the
        // app reach them. onDestroy unregisters them.
        mReceiver = new DownloadTaskReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DOWNLOAD_TASK_ACTION);
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Shows the share coins that arrive by broadcast while this screen is visible.
        coinsReceiver = new CommonBroadcastReceiver(this);
        ContextCompat.registerReceiver(this, coinsReceiver, new IntentFilter("com.cross.stitch.joy.show_get_coins_dialog_action"), ContextCompat.RECEIVER_NOT_EXPORTED);

        scheduleNewPicAlarm();

        DailyEventManager.INSTANCE.scheduleDailyCheck();
        // showDialog runs the real-name check first, then the other start-up dialogs.
        mHandler.sendEmptyMessage(SHOW_DIALOG);
    }

    /**
     * 设置闹钟. Without a group still to come, getNextVisibleDate is 0 and no alarm is set.
     */
    private void scheduleNewPicAlarm() {
        // getNextVisibleDate returns a day number. It is the same day-count scale that
        // DateUtils.fromDays turns back into a millisecond time.
        int nextDate = new GroupRepository().getNextVisibleDate();
        if (nextDate == 0) return;
        // The trigger time is the millisecond value DateUtils.fromDays gives for that day plus a
        // fixed 28,800,000 ms.
        long firstTime = DateUtils.fromDays(nextDate) + 28800000L;
        Intent i = new Intent("com.cross.stitch.joy.new_pic").setPackage(getPackageName());
        // The request code is 0 and the intent is the same on each call, so getBroadcast returns
        // the same PendingIntent. AlarmManager.set then replaces the earlier alarm, so calling
        // this again from onRestart does not stack alarms.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake the device. If the device is asleep, the broadcast is
        // delivered when it next wakes.
        am.set(AlarmManager.RTC, firstTime, sender);
    }

    @Override
    public void initView() {
        // The drawer menu is created before any tab is shown, so that onChangeToFragment can mark
        // the selected position through mMenuFragment.
        mMenuFragment = new LeftMenuFragment();
        mMenuFragment.setListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.drawer, mMenuFragment).commitAllowingStateLoss();
        mDrawerLayout = findViewById(R.id.drawer_layout);
        statusBar = findViewById(R.id.status_bar_bg);

        // When launched from a notification, a "show_all" argument is passed. It only takes effect
        // if the tab is created here and not just shown again.
        Bundle bundle = null;
        if (getIntent().getBooleanExtra("notification", false)) {
            bundle = new Bundle();
            bundle.putBoolean("show_all", true);
        }
        onChangeToFragment(curFragmentPos, bundle);
    }

    public void updateStatusBarBg(int color) {
        statusBar.setBackgroundColor(color);
    }

    @Override
    protected boolean hasToolBar() {
        return false;
    }

    @Override
    public void onAddDrawerListener(Toolbar toolbar) {
        // Each call adds a new toggle listener to the drawer. syncState sets the toggle icon to
        // match whether the drawer is open.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        mDrawerToggle.syncState();
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The mask keeps both bits. With type 1 the result is 1 and the tutorial starts. With
            // type 3 the result is 3 and it does not. With type 0 the result is 0 and nothing
            // happens.
            if ((type & (Tutorial | StartTutorial)) == Tutorial) {
                tipHomeLayout.startTutorial();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored entirely while the Tutorial bit is set.
        if (isTutorial()) {
            return;
        }
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            closeDrawer();
        } else {
            // Each visible home tab can consume the back press first. Only if none of them does is
            // the double-press exit checked.
            for (int id : FragmentFactory.homeTabIds) {
                BaseHomeFragment fragment = (BaseHomeFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[id]);
                if (fragment != null && !fragment.isHidden()) {
                    if (fragment.onBackPressed()) return;
                }
            }

            // A press at 10,000 ms after one at 8,500 ms gives 1,500, which is 2,000 or less, so
            // the app exits. A second press at 11,000 ms gives 2,500, so the toast is shown again
            // and exitTime moves to the new time.
            if (System.currentTimeMillis() - exitTime <= 2000 && exitTime != -1) {
                System.exit(0);
                justFinish();
            } else {
                Toast.makeText(this, R.string.exit_confirm, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            }
        }
    }

    public boolean isTutorial() {
        return (type & Tutorial) == Tutorial;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFirebaseHelper.clearHandler();
        unregisterReceiver(mReceiver);
        unregisterReceiver(coinsReceiver);
        AdManager.INSTANCE.initInterstitial(this);
        AdManager.INSTANCE.releaseVideo(this);
        AdManager.INSTANCE.getCloseNotifier().removeListener(this);
    }

    @Override
    public boolean onDialogButtonClick(int buttonId) {
        switch (buttonId) {
            case 20:
                updateLeftMenuCoins();
                break;
            case 23:
                PermissionUtil.openNotificationSettings(this);
                break;
            case 30: {
                FeedbackUtil.sendFeedback(this, R.string.feedback_email, R.string.app_name, DebugConfig.feedbackExtra);
            }
            break;
            case 17:
                FeedbackUtil.openMarket(this, DebugConfig.getPackageName());
                break;
            case 36: {
                // Sets send flag 64 and stitch mode before StitchActivity is started, so the new
                // activity can read them.
                addSendFlag(64, false);
                AppSettings.INSTANCE.getStitchMode().setValue(true);
                startActivity(StitchActivity.class, true);
                AppSettings.INSTANCE.getStitchMode().setValue(true);
                break;
            }
            case 37:
                // The close listener is registered only if the video actually showed. onAdClose
                // then removes it after the first video close.
                if (RewardVideo.RECHECK_IN.showVideo(this)) {
                    AdManager.INSTANCE.getCloseNotifier().addListener(this);
                }
                break;
            case 38:
                // Costs 100 coins. On success the sign date is set to one below the policy value
                // and the daily reward dialog opens. On failure the turntable opens with the
                // dialog_enter animation instead.
                if (Item.COIN.consume(ConsumeLocation.RESIGN, 100)) {
                    SignConfig.INSTANCE.getSignDate().setValue(AppSettings.INSTANCE.getPolicyValue() - 1);
                    showDailyRewardDialog();
                    updateLeftMenuCoins();
                } else {
                    startActivity(TurntableActivity.class, true);
                    overridePendingTransition(R.anim.dialog_enter, 0);
                    return true;
                }
                break;
            case 39:
                showDailyRewardDialog();
                break;
            case 29:
                BannerDialog dialog1 = new BannerDialog(this);
                dialog1.setDialogType(488);
                dialog1.setListener(MainActivity.this);
                dialog1.show();
                break;
            case 7:
                startActivity(TurntableActivity.class, true);
                overridePendingTransition(R.anim.dialog_enter, 0);
                break;
        }
        return true;
    }

    /**
     * Returns true only when it started the real-name flow. That needs DebugConfig.level() of at
     * least 54 and a current mode of UnAuth. Callers use the result to hold back other start-up
     * dialogs.
     */
    private boolean realNameAuth() {
        if (DebugConfig.level() < 54) {
            return false;
        }
        if (EwPolicySDK.l() != EwPolicySDK.AuthMode.UnAuth) {
            return false;
        }
        // Sets up the policy SDK with debug switches and result callbacks, then starts the flow
        // with j(). Every one of the three switches returns DebugConfig.isDebug().
        EwPolicySDK.e(this).i(new f() {
            @Override
            public boolean a() {
                return DebugConfig.isDebug();
            }

            @Override
            public boolean b() {
                return DebugConfig.isDebug();
            }

            @Override
            public boolean c() {
                return DebugConfig.isDebug();
            }
        }).h(new com.ixtafen.policy.e.d() {
            @Override
            public void c(@NonNull EwPolicySDK.AuthMode authMode) {
                // On callback c the activity registers the exit action that closes the app, then
                // re-posts SHOW_DIALOG after 500 ms so the start-up dialogs can continue.
                EwPolicySDK.a(MainActivity.this, () -> {
                    MainActivity.this.onBackPressed();
                    System.exit(0);
                });
                mHandler.sendEmptyMessageDelayed(SHOW_DIALOG, 500);
            }

            @Override
            public void a() {
                // Callback a closes the app. Callback b only resumes the start-up dialogs after
                // 500 ms.
                MainActivity.this.onBackPressed();
                System.exit(0);
            }

            @Override
            public void b() {
                mHandler.sendEmptyMessageDelayed(SHOW_DIALOG, 500);
            }
        }).j();
        return true;
    }

    /**
     * Walks every category fragment of the home tab, and then the ALL fragment. Only the attached
     * ones get the new cover for groupId. Nothing happens without a home tab.
     */
    private void updateGroupCover(long groupId) {
        HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
        if (fragment == null) return;

        for (Integer category : fragment.getCategoryKeySet()) {
            CategoryFragment categoryFragment = fragment.getCategoryFragment(category);
            if (categoryFragment.isAdded()) {
                categoryFragment.updateCover(groupId);
            }
        }

        if (fragment.getALLFragment() != null && fragment.getALLFragment().isAdded()) {
            fragment.getALLFragment().updateCover(groupId);
        }
    }

    /**
     * Passes the same set of ids to every attached category fragment and to the ALL fragment, in
     * the same order as updateGroupCover.
     */
    private void updateGroupOnLogin(Set<Integer> set) {
        HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
        if (fragment == null) return;

        for (Integer category : fragment.getCategoryKeySet()) {
            CategoryFragment categoryFragment = fragment.getCategoryFragment(category);
            if (categoryFragment.isAdded()) {
                categoryFragment.updateOnLogin(set);
            }
        }

        if (fragment.getALLFragment() != null && fragment.getALLFragment().isAdded()) {
            fragment.getALLFragment().updateOnLogin(set);
        }
    }

    private void updateFreeFragment(int size) {
    }

    private class DownloadTaskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fails with an exception if the intent has no action, because getAction is called on
            // it directly.
            if (intent.getAction().equals(DOWNLOAD_TASK_ACTION)) {
                // A batch arrives as a list of two-item arrays, a tid followed by a gid, and both
                // must be Long values for the casts to succeed.
                ArrayList<Object[]> ids = (ArrayList<Object[]>) intent.getSerializableExtra("ids");
                if (ids != null) {
                    for (Object[] args : ids) {
                        mFirebaseHelper.requestDownload((Long) args[0], (Long) args[1]);
                    }
                } else {
                    // In single mode both extras default to -1, and a download is requested only
                    // when both "tid" and "gid" are present.
                    long tid = intent.getLongExtra("tid", -1);
                    long gid = intent.getLongExtra("gid", -1);
                    if (tid != -1 && gid != -1) {
                        mFirebaseHelper.requestDownload(tid, gid);
                    }
                }
            }
        }
    }

    @Override
    public void onChangeToFragment(int position, Bundle bundle) {
        // Every other existing home tab is hidden in the same transaction that shows or adds the
        // target, so only one tab is visible after the commit.
        curFragmentPos = position;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int id : FragmentFactory.homeTabIds) {
            BaseHomeFragment fragment = (BaseHomeFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[id]);
            if (fragment != null && position != id) {
                ft.hide(fragment);
            }
        }
        BaseHomeFragment fragment = (BaseHomeFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[position]);
        // A tab is created once and added under its tab name. Later switches find it by that tag
        // and only show it again, so bundle is ignored for tabs that already exist.
        if (fragment == null) {
            fragment = FragmentFactory.createHomeFragment(position);
            fragment.setFragmentListener(this);
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
            ft.add(R.id.content, fragment, FragmentFactory.tabNames[position]);
        } else {
            fragment.setFragmentListener(this);
            ft.show(fragment);
        }
        // commitAllowingStateLoss lets the switch happen even after state has been saved.
        // resetToolBar is called right after, on the fragment instance, before the transaction has
        // run.
        ft.commitAllowingStateLoss();
        fragment.resetToolBar();

        if (mMenuFragment != null) {
            mMenuFragment.selectedFragment(position);
        }
        closeDrawer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A notification launch shows the ALL view and reschedules the picture alarm. Every other
        // restart asks the handler to check the daily reward.
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("notification", false)) {
                HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
                if (fragment != null) {
                    fragment.showAllFragment();
                }

                scheduleNewPicAlarm();
            } else {
                mHandler.sendEmptyMessage(SHOW_DAILY_REWARD_DIALOG);
            }
        } else {
            mHandler.sendEmptyMessage(SHOW_DAILY_REWARD_DIALOG);
        }
    }

    private void showDialog() {
        // Signing is possible only when today's day number, from DateUtils.toDays, is greater than
        // the stored sign date.
        boolean signEnable = DateUtils.toDays(EwPolicySDK.getCurrentTime()) > SignConfig.INSTANCE.getSignDate().getValue();
        // Flag 4 may start the tutorial. It calls realNameAuth now and again after 500 ms, and
        // none of the other start-up dialogs is considered in that branch.
        if (receivedFlag(4)) {
            if (!AppSettings.INSTANCE.getVideoTutorial().getValue() && AppSettings.INSTANCE.isAutoTutorial()) {
                initTutorial();
            }
            realNameAuth();

            mHandler.postDelayed(this::realNameAuth, 500);
        } else if (realNameAuth()) {
            // the real-name dialog takes over; SHOW_DIALOG is posted again once it finishes
        } else if (!DebugConfig.isFirstLaunch() && DebugConfig.getLastVersionCode() != DebugConfig.getVersionCode() && DebugConfig.level() < 43) {
            // Reached only when this is not the first launch, the stored version code differs from
            // the current one and the level is below 43.
            UpgradeOptDialog dialog = new UpgradeOptDialog(this, true);
            dialog.setListener(this);
            dialog.show();
        } else if (signEnable) {
            // The daily reward check is delayed by 1 s and runs through the same handler path as
            // onRestart and onSkipTutorial.
            mHandler.sendEmptyMessageDelayed(SHOW_DAILY_REWARD_DIALOG, 1000);
        } else if (!NotificationManagerCompat.from(this).areNotificationsEnabled() && SharedPreferencesUtil.getBoolean(this, "notification_dialog", true)) {
            BannerDialog dialog3 = new BannerDialog(this);
            dialog3.setDialogType(161);
            dialog3.setListener(MainActivity.this);
            dialog3.show();
            // The "notification_dialog" preference is set to false right after the banner shows,
            // so this prompt appears at most once while that preference is kept.
            SharedPreferencesUtil.putBoolean(this, "notification_dialog", false);
        }
    }

    @Override
    public void onFinishTutorial() {
        // Clearing type removes the Tutorial bit, so back presses and focus changes act normally
        // again.
        type = 0;
    }

    @Override
    public void onSkipTutorial() {
        // Unlike onFinishTutorial, a skip also starts the daily reward check.
        mHandler.sendEmptyMessage(SHOW_DAILY_REWARD_DIALOG);
        type = 0;
    }

    @Override
    public void onGotoTutorial() {
        // Sets send flags 64 and 128 before StitchActivity starts. The second argument differs
        // between the flags.
        addSendFlag(64, false);
        addSendFlag(128, true);
        addSendFlag(512, false);
        startActivity(StitchActivity.class, true);
        AppSettings.INSTANCE.getStitchMode().setValue(true);
    }

    public void updateLeftMenuCoins() {
        if (mMenuFragment != null) {
            mMenuFragment.onUpdateCoins();
        }
    }

    @Override
    public void onAdClose(boolean reward, boolean isVideo, boolean isInterstitial, String type) {
        // Only video closes matter here. Interstitial closes are ignored and the listener stays
        // registered for them.
        if (isVideo) {
            AdManager.INSTANCE.getCloseNotifier().removeListener(this);
            if (reward) {
                // This is the same sign-date change as paying coins in case 38. The dialog is
                // posted to the UI thread because this callback may arrive on another thread.
                SignConfig.INSTANCE.getSignDate().setValue(AppSettings.INSTANCE.getPolicyValue() - 1);
                ThreadHelper.runOnUiThread(() -> runDailyRewardDialog());
            }
        }
    }

    private Unit onAdCloseRewardDialog() {
        showDailyRewardDialog();
        return null;
    }

    private void showDailyRewardDialog() {
        // Daily-state flag 128 is added each time this dialog opens. The handler's
        // trySetFlags(128L) check reads the same flag.
        DailyRewardDialog dialog = new DailyRewardDialog(this);
        dialog.setListener(this);
        dialog.show();
        AppSettings.INSTANCE.getDailyState().addFlags(128L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Result 1 either opens the album, when readWrite is set, or saves savePath as a
        // timestamped PNG, or MP4 for a cached video. Result 2 explains the denied permission.
        // Other results go to the superclass.
        switch (PermissionUtil.handleRequestResult(requestCode, grantResults)) {
            case 1:
                if (readWrite) {
                    startActivity(AlbumActivity.class, true);
                } else if (savePath != null) {
                    // A path inside the app cache's "video" folder is saved as MP4. Any other path
                    // is saved as PNG.
                    boolean isVideo = savePath.startsWith(new File(getCacheDir(), "video").getAbsolutePath());
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    // The file name is the app name with its spaces removed, an underscore, the
                    // 14-digit yyyyMMddHHmmss timestamp and the extension, for example
                    // AppName_yyyyMMddHHmmss.png.
                    String name = getString(R.string.app_name).replace(" ", "") + "_" + format.format(new Date()) + (isVideo ? ".mp4" : ".png");
                    MediaSaver.saveFile(this, savePath, "CrossStitchJoy", name, isVideo ? "video/mp4" : "image/png");
                    SnackbarHelper.showSnackbar(findViewById(R.id.content), R.string.save_to_album);
                }
                break;
            case 2:
                SnackbarHelper.showPermissionSnackbar(this, findViewById(R.id.content), readWrite ? R.string.permission_read : R.string.permission_write);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public Unit runDailyRewardDialog() {
        onAdCloseRewardDialog();
        return null;
    }

    @Override
    public void onBeforeSetContentLayout() {

    }

    private static class MainMessageHandler extends Handler {
        /**
         * The handler keeps a direct reference to the activity and calls its private methods from
         * the main looper that it was created on.
         */
        private MainActivity activity;

        public MainMessageHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes 4, 1, 5 and 6 read their values from this Bundle, using the keys "cids",
            // "set", "size" and "id".
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 4:
                    activity.addGroups(bundle.getIntArray("cids"));
                    break;
                case 1:
                    HashSet<Integer> set = (HashSet<Integer>) bundle.getSerializable("set");
                    activity.updateGroupOnLogin(set);
                    break;
                case 5:
                    activity.updateFreeFragment(bundle.getInt("size"));
                    break;
                case 6:
                    activity.updateGroupCover(bundle.getLong("id"));
                    break;
                case 0:
                    // Code 0 refreshes the coin count in the drawer directly, without the null
                    // check that updateLeftMenuCoins does.
                    activity.mMenuFragment.onUpdateCoins();
                    break;
                case SHOW_DIALOG:
                    activity.showDialog();
                    break;
                case SHOW_DAILY_REWARD_DIALOG: {
                    // No daily reward is considered when record flag 2048 is already set.
                    if (AppSettings.INSTANCE.getRecordState().checkAllSet(2048L, null)) {
                        break;
                    }
                    boolean signEnable = DateUtils.toDays(EwPolicySDK.getCurrentTime()) > SignConfig.INSTANCE.getSignDate().getValue();
                    // The dialog needs both conditions: today's day number is past the stored sign
                    // date, and trySetFlags(128L) succeeds for the daily state.
                    boolean signTimes = AppSettings.INSTANCE.getDailyState().trySetFlags(128L, null);
                    if (signEnable && signTimes) {
                        // "auto_daily_bonus": <= 0 always, 1 needs an interstitial or a video, 2 needs a video, higher never
                        int autoInt = EwConfigSDK.getConfig().getIntValue("auto_daily_bonus", 1);
                        boolean autoReward = autoInt <= 0 || (autoInt <= 1 && Interstitial.AUTO_CHECK_AD.hasInterstitial(false)) || (autoInt <= 2 && RewardVideo.AUTO_CHECK_DAILY_BONUS.hasVideo());
                        if (!autoReward) {
                            break;
                        }
                        // signEnable is reused for a second test. The policy value must be more
                        // than 1 above the sign date, sign times must be above 1, and
                        // "daily_interruption" must be on. For example, a policy value of 20 and a
                        // sign date of 17 give 3, which passes the first part.
                        signEnable = AppSettings.INSTANCE.getPolicyValue() - SignConfig.INSTANCE.getSignDate().getValue() > 1 &&
                                SignConfig.INSTANCE.getSignTimes().getValue() > 1 &&
                                EwConfigSDK.getConfig().getBooleanValue("daily_interruption", false);
                        if (signEnable) {
                            DailyInterruptionDialog dialog = new DailyInterruptionDialog(activity);
                            dialog.setListener(activity);
                            dialog.show();
                        } else {
                            // If the interruption case does not apply, the normal daily reward
                            // dialog opens. It also sets daily-state flag 128.
                            activity.showDailyRewardDialog();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
