/*
 * Runs the launch screen, which waits for a one-time background setup and a short timeout, then
 * shows the privacy dialog, a splash ad or MainActivity. onCreate posts a start message after one
 * second and a timeout after two. The start message runs setup off the main thread; when setup
 * ends it sets its bit in a shared flag set and posts a readiness check back to the main looper.
 * checkAllisReady goes on only once both the setup and timeout bits are set, so whichever arrives
 * last triggers navigation. On first launch, setup rebuilds the picture database from a raw XML
 * catalogue and posts progress updates for the bar.
 */
package com.evnelia.app.cross.stitch.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.base.AdLifecycleActivity;
import com.evnelia.app.cross.stitch.bean.Group;
import com.evnelia.app.cross.stitch.bean.Picture;
import com.evnelia.app.cross.stitch.bean.TipData;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.util.Base64DesCodec;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.evnelia.app.cross.stitch.util.XmlPojoReader;
import com.ixtafen.abstractadlib.AdManager;
import com.ixtafen.abstractadlib.BaseSplashAd;
import com.ixtafen.img_loader.thread.ImageTaskExecutor;
import com.ixtafen.img_loader.thread.Priority;
import com.ixtafen.policy.EwPolicySDK;
import com.ixtafen.policy.listener.PolicyResultListener;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.sp_state_notifier.flag.LongFlagSet;
import com.ixtafen.util.DebugConfig;
import com.ixtafen.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class SplashActivity extends AdLifecycleActivity implements Handler.Callback {

    /**
     * Handler message codes. The handler switches on these values, so each one must stay distinct.
     */
    private static final int START_THREAD = 0x01;
    private static final int TIME_OUT = 0x04;
    private static final int CHECK_ALL_IS_READY = 0x06;
    private static final int updating_Visible = 0x90;
    private static final int Loading_Visible = 0xd3;
    private static final int Update_Progress = 0x113;
    /**
     * Bits in the state flag set, with values 1, 2, 4, 8 and 16, so each stage can be set and
     * tested on its own without touching the others.
     */
    private static final long STATE_THREAD = 1;
    private static final long STATE_TIME_OUT = 1 << 1;
    private static final long STATE_SCHOOL_AGE = 1L << 2;
    private static final long STATE_THREAD_STARTED = 1L << 3;
    private static final long STATE_GOTO_MAIN = 1L << 4;
    private static final String TAG = "SplashActivity";
    /**
     * Static, so it lasts for the whole process: once gotoMainActivity has run, later splash
     * instances skip the addSendFlag(4, false) call there.
     */
    private static boolean opened = false;
    private ProgressBar mProgressBar;
    /**
     * Set by the worker thread on first launch and read when leaving for MainActivity, to decide
     * whether to call addSendFlag(4, false).
     */
    private boolean first = false;
    private View schoolAgeView;
    /**
     * The last whole-number percentage sent to the bar. The worker writes it and the
     * Update_Progress case reads it.
     */
    private int progress = 0;
    /**
     * Bound to the main looper, so every posted message, the worker's included, runs on the UI
     * thread where views may be touched.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), this);
    /**
     * Stays null unless the policy had already been accepted when onCreate ran. While it is null,
     * checkAllisReady goes straight to MainActivity.
     */
    private BaseSplashAd adNotifierSplash = null;
    private LongFlagSet state = new LongFlagSet();

    /**
     * Shows the loading text and rebuilds both tables from the catalogue with progress reporting.
     * It then copies the internal database file cross_stitch into a CrossStitch folder on external
     * storage.
     */
    private void createDataBase() {
        mHandler.sendEmptyMessage(Loading_Visible);
        parseXml(R.raw.resource, true);
        // 复制旧数据
        String oldPath = getFilesDir().getParentFile().getAbsolutePath() + File.separator + "databases" + File
                .separator + "cross_stitch";
        String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                "CrossStitch" + File.separator + "cross_stitch";
        FileUtils.copyFile(oldPath, newPath);
    }

    /**
     * Reads the Group list from a raw XML resource and stores each group as a pack with its
     * pictures. With firstIn true it first sums every group's picture count and empties both
     * repositories, so rows are replaced rather than added a second time.
     */
    private void parseXml(int res, boolean firstIn) {
        List<Group> list;
        List<Picture> group;
        GroupRepository groupRepository = new GroupRepository();
        PictureRepository pictureRepository = new PictureRepository();
        list = XmlPojoReader.readXmlList(SplashActivity.this, res, Group.class);
        int total = 0;
        if (firstIn) {
            for (int i = 0; i < list.size(); i++) {
                total += list.get(i).getRes().size();
            }
            groupRepository.deleteAll();
            pictureRepository.deleteAll();
        }
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            PackRecord pack = list.get(i).getModel(SplashActivity.this);
            group = list.get(i).getRes();
            List<WorkRecord> works = new ArrayList<>();
            int price = 0;
            for (int j = 0; j < group.size(); j++) {
                WorkRecord work;
                if (list.get(i).isMystery()) {
                    work = group.get(j).getModel(SplashActivity.this, true);
                } else {
                    work = group.get(j).getModel(SplashActivity.this);
                }
                // The pack's price is the sum of its pictures' prices, and it is set before the
                // pack is inserted.
                price = price + group.get(j).getPrice();
                works.add(work);
                if (firstIn) {
                    count++;
                    // Integer percent of pictures processed: count 3 of total 200 gives 300 / 200
                    // = 1. A message is posted only when this whole number changes, so there are
                    // at most one hundred posts.
                    int p = (100 * count / total);
                    if (p != progress) {
                        progress = p;
                        mHandler.sendEmptyMessage(Update_Progress);
                    }
                }
            }
            // Only the first group gets the extra works: 2560 images, drawly/temp0.png through
            // drawly/temp2559.png. Each is copied into pixels_bitmap, with its size read into the
            // Point.
            if (i == 0) {
                for (int j = 0; j < 2560; j++) {
                    Point point = new Point();
                    WorkRecord work = new WorkRecord();
                    work.setPixelsBitmap(FileHelper.copyAssetToFilesMeasured(SplashActivity.this, "drawly/temp" + j + ".png",
                            "pixels_bitmap", point));
                    work.setWidth(point.x);
                    work.setHeight(point.y);
                    work.setRate(0);
                    work.setFirebaseVersion(0);
                    work.setRecentFill(null);
                    work.setShared(0);
                    work.setShareLink(null);
                    work.setColors(0x20);
                    work.addFlag(WorkRecord.FLAG_BIT_4);
                    work.addFlag(WorkRecord.FLAG_BIT_8);
                    works.add(work);
                }

            }
            pack.setPrice(price);
            // The pack is inserted first because its returned id is the groupId that every work of
            // this group needs before its own insert.
            long groupId = groupRepository.insert(pack);
            for (int j = 0; j < works.size(); j++) {
                works.get(j).setGroupId(groupId);
                pictureRepository.insert(works.get(j));
            }
        }
    }

    /**
     * Called from the timeout, the worker's readiness message, policy acceptance and age-dialog
     * dismissal. The body runs only when the setup and timeout bits are both set, and the
     * school-age flag is also part of the condition.
     */
    public void checkAllisReady() {
        if (state.runIfSet(STATE_THREAD, null)
                && state.runIfSet(STATE_TIME_OUT, null)
                && state.setIfUnset(STATE_SCHOOL_AGE, null)
        ) {
            // Disables the age button so its dialog cannot be opened once navigation starts.
            schoolAgeView.setEnabled(false);

            // If the policy is not yet accepted, no splash ad was created in onCreate. Refusing
            // finishes the activity and ends the process. Accepting stores the choice and reruns
            // this check, which then reaches the else branch because adNotifierSplash is still
            // null.
            if (!SharedPreferencesUtil.getBoolean(this, "acceptPolicy", false)) {
                EwPolicySDK.policyDialogBuilder(this)
                        .setStyle(1)
                        .setListener(new PolicyResultListener() {
                            @Override
                            public void onRefuse() {
                                finish();
                                System.exit(0);
                            }

                            @Override
                            public void onAccept() {
                                SharedPreferencesUtil.putBoolean(SplashActivity.this, "acceptPolicy", true);
                                checkAllisReady();
                            }
                        }).show();
                return;
            }
            if (adNotifierSplash != null) {
                // The ad was given a SplashActivityInvoker, whose invoke leads to
                // gotoMainActivity.
                adNotifierSplash.show();
            } else {
                // Marked before leaving, so that onResume ends this activity if it is resumed
                // again.
                state.addFlag(STATE_GOTO_MAIN);
                // 打开MainActivity
                if (first) {
                    addSendFlag(4, false);
                }
                startSingleActivity(MainActivity.class, true);
                SplashActivity.this.finish();
            }
        }
    }

    /**
     * Writes one timestamped path, e.g. fill_bitmap/<millis>.png, into the tip data and as the
     * first picture's recent fill, and puts the tutorial work's fill picture there.
     */
    public void createTutorialData() {
        // Must run after createDataBase, because it needs the catalogue's pictures to find the
        // first one of the type. It also needs the tipData asset, and a null from either lookup
        // would fail on first use.
        TipData tipData = (TipData) FileHelper.readObjectFromAsset(this, "tipData");
        PictureRepository pictureRepository = new PictureRepository();
        WorkRecord work = pictureRepository.findFirstPictureOfType();
        String path = getFilesDir().getAbsolutePath() + File.separator + "fill_bitmap" + File.separator + System
                .currentTimeMillis() + ".png";
        tipData.insertData(work.getId(), path);
        // Copies the tutorial asset to that exact path, so the file, the tip entry and the record
        // all agree. update then persists the recent fill.
        FileHelper.copyAsset(this, "tutorial_fill.png", new File(path), new Point());
        work.setRecentFill(path);
        pictureRepository.update(work);
    }


    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Each case runs on the main looper; only START_THREAD hands work off it.
        switch (msg.what) {
            case START_THREAD:
                // Guards against a second start: the first message sets STATE_THREAD_STARTED, so
                // any repeat breaks out here.
                if (state.runIfSet(STATE_THREAD_STARTED, null)) {
                    break;
                }
                state.addFlag(STATE_THREAD_STARTED);
                ImageTaskExecutor.execute(() -> {
                    File filePath = getFilesDir();
                    // Only on first launch: create the bitmap folders, fill the database from the
                    // catalogue with the tutorial work, set the starting coins, and copy the
                    // mystery and tip images. If decoding throws, the coins fall back to 1000.
                    if (DebugConfig.isFirstLaunch()) {
                        first = true;
                        File f1 = new File(filePath, "pixels_bitmap");
                        if (!f1.exists()) f1.mkdir();
                        File f2 = new File(filePath, "fill_bitmap");
                        if (!f2.exists()) f2.mkdir();
                        File f3 = new File(filePath, "source_bitmap");
                        if (!f3.exists()) f3.mkdir();
                        createDataBase();
                        createTutorialData();
                        try {
                            Item.COIN.updateValue(Integer.parseInt(Base64DesCodec.decryptBase64("HffHfiHu4ZA=")));
                        } catch (Exception e) {
                            Item.COIN.updateValue(1000);
                        }

                        SharedPreferencesUtil.putString(SplashActivity.this, "mystery_path", FileHelper.copyAssetToFilesDir(SplashActivity.this,
                                "mystery.jpg", "source_bitmap"));

                        int tutorialNumber = AppSettings.INSTANCE.getTutorialNumber().getValue();
                        SharedPreferencesUtil.putString(SplashActivity.this, "tip_path", FileHelper.copyAssetToFilesDir(SplashActivity.this,
                                tutorialNumber == 2 ? "tip_img2.jpg" : "tip_img1.jpg", "source_bitmap"));
                    }
                    // Runs on every launch. language.json is copied when the config folder or the
                    // file is missing, and cross_stitch_joy.json when that file is missing.
                    File configFile = new File(filePath, "config");
                    if (!configFile.exists() || !new File(configFile, "language.json").exists()) {
                        FileHelper.copyAssetToFilesDir(SplashActivity.this, "language.json", "config");
                    }
                    if (!new File(configFile, "cross_stitch_joy.json").exists()) {
                        FileHelper.copyAssetToFilesDir(SplashActivity.this, "cross_stitch_joy.json", "config");
                    }
                    // upgrade receives the stored old code only when one is stored and differs:
                    // stored 5 with current 6 calls upgrade(5). A stored 0 or an equal code skips
                    // it.
                    if (!(DebugConfig.getLastVersionCode() == DebugConfig.getVersionCode()) && DebugConfig.getLastVersionCode() != 0) {
                        upgrade(DebugConfig.getLastVersionCode());
                    }
                    // Saving after the comparison means the next launch compares against this
                    // version.
                    DebugConfig.saveVersionCode(this);
                    // Set only after every setup step, so the readiness check cannot navigate
                    // while the database is still being written.
                    state.addFlag(STATE_THREAD);
                    mHandler.sendEmptyMessage(CHECK_ALL_IS_READY);
                }, Priority.RUN_NOW);
                break;
            // Arrives two seconds after onCreate; navigation needs this bit, so this is the
            // minimum time the splash stays up.
            case TIME_OUT:
                state.addFlag(STATE_TIME_OUT);
                checkAllisReady();
                break;
            case CHECK_ALL_IS_READY:
                checkAllisReady();
                break;
            // Posted from the worker when database creation starts. It swaps the loading text for
            // the updating string and shows the loading view.
            case Loading_Visible:
                ((TextView) findViewById(R.id.loading_text)).setText(R.string.updating);
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                break;
            case updating_Visible:
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                break;
            case Update_Progress:
                // Reads the field when the message is handled, so it may already hold a later
                // value than when the message was sent.
                mProgressBar.setProgress(progress);
                break;
        }
        return true;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mProgressBar = findViewById(R.id.progress_bar);
        // 工作线程
        mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
        // 广告or超时
        mHandler.sendEmptyMessageDelayed(TIME_OUT, 2000);
        // The splash ad is created only if the policy was accepted on an earlier run; otherwise
        // checkAllisReady shows the policy dialog first.
        if (SharedPreferencesUtil.getBoolean(this, "acceptPolicy", false)) {
            adNotifierSplash = AdManager.INSTANCE.createSplash(this, findViewById(com.creative.cross.stitch.relaxing.game.cn.R.id.root), false, new SplashActivityInvoker(this));
        }

        // 年龄按钮
        schoolAgeView = findViewById(R.id.school_age);
        // The school-age flag is set while the age dialog is open. Dismissing the dialog clears
        // the flag and reruns the readiness check, in case setup and timeout finished while it was
        // open.
        schoolAgeView.setOnClickListener(v -> {
            state.addFlag(STATE_SCHOOL_AGE);
            EwPolicySDK.ageDialogBuilder(this)
                    .setAge(12)
                    .setOnDismissListener(dialog -> {
                        state.removeFlag(STATE_SCHOOL_AGE);
                        checkAllisReady();
                    }).show();
        });
    }

    /**
     * Returns Unit because this is the value of SplashActivityInvoker.invoke. It mirrors the no-ad
     * branch of checkAllisReady, and opened limits the addSendFlag call here to once per process.
     */
    public Unit gotoMainActivity() {
        if (first && !opened) {
            addSendFlag(4, false);
        }
        state.addFlag(STATE_GOTO_MAIN);
        startSingleActivity(MainActivity.class, true);
        SplashActivity.this.finish();
        opened = true;
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If MainActivity was already started from here and this activity comes back to the
        // foreground, it finishes and ends the process instead of showing the splash again.
        if (state.runIfSet(STATE_GOTO_MAIN, null)) {
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending delayed START_THREAD, TIME_OUT and other messages, so none of them runs
        // against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void upgrade(int oldVersion) {
    }
}
