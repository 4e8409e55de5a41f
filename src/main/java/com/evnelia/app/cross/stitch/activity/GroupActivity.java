/*
 * Shows one picture group as a two-column staggered grid, and lets the user open, share or save a
 * picture or buy the group while it is locked. initData loads the group by the received "gid" and
 * lists its pictures, which WorkAdapter and WorkViewHolder bind. It then calls initNetImg, which
 * queues downloads for pictures whose images are not local yet; an ImageUpdateReceiver refreshes
 * each row as its download lands. If the group has fewer than 8 pictures, lackImages adds more
 * entries from a local JSON config on a background thread. Purchase, save-choice, video-generation
 * and share dialogs all call back into onDialogButtonClick with an int code, and fields such as
 * savePos, selectedPos and savePath carry state from a menu action to that later callback.
 */
package com.evnelia.app.cross.stitch.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.AppConfig;
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.dao2.DownloadTaskRepository;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.dialog.BannerDialog;
import com.evnelia.app.cross.stitch.dialog.ChooseDialog;
import com.evnelia.app.cross.stitch.dialog.PurchaseGroupDialog;
import com.evnelia.app.cross.stitch.dialog.VideoGenerateDialog;
import com.evnelia.app.cross.stitch.image.task.CachedBitmapTask;
import com.evnelia.app.cross.stitch.image.task.FileBitmapTask;
import com.evnelia.app.cross.stitch.image.task.SourceBitmapTask;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.ConsumeLocation;
import com.evnelia.app.cross.stitch.kotlin.Interstitial;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.model.DownloadTask;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.navigation.PatternRenderer;
import com.evnelia.app.cross.stitch.util.DisplayUtils;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.evnelia.app.cross.stitch.util.SnackbarHelper;
import com.ixtafen.event.EwEventSDK;
import com.ixtafen.img_loader.ImageLoader;
import com.ixtafen.img_loader.thread.ImageTaskExecutor;
import com.ixtafen.img_loader.thread.Priority;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.sp_state_notifier.flag.IntFlagSet;
import com.ixtafen.util.JsonFileUtil;
import com.ixtafen.util.MediaSaver;
import com.ixtafen.util.PermissionUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends BaseActivity implements View.OnClickListener, DialogListener {

    /**
     * Group loaded in initData from the received "gid"; when no group is found the activity
     * finishes before any view is bound.
     */
    private PackRecord mGroup;
    /**
     * Pixel width of one cell image, set in initData to half the screen width minus three
     * paddings; for example, a 1080 px screen with a 4 px padding gives 540 - 12 = 528.
     */
    private int itemWidth;
    /**
     * The 2dp dimension in pixels, shared by the cell size and SpaceItemDecoration.
     */
    private int padding;
    private TextView nameText;
    private TextView priceText;
    private RecyclerView mRecyclerView;
    private TextView subTitle;
    /**
     * Pictures of the group in repository order; the adapter count and every bind read it, so it
     * is replaced on the UI thread before notifying.
     */
    private List<WorkRecord> mList;
    private WorkAdapter mAdapter;
    private StaggeredGridLayoutManager mLayoutManager;
    /**
     * Last purchase dialog shown; onClick checks it so the buy button does not stack a second
     * dialog.
     */
    private AlertDialog purchaseDialog;
    private View footer;
    /**
     * True only while the list is settling after a fling; together with isScrollSlow it decides
     * whether a bind starts image loads.
     */
    private boolean isScrolling;
    /**
     * Set from the last scroll delta; true when the list moved less than 100 px in one callback.
     */
    private boolean isScrollSlow;
    private Drawable mysteryDrawable;
    /**
     * One background color per list position, built by initMystery and indexed by position in
     * onBindView, so it must be rebuilt whenever mList changes size.
     */
    private int[] mysteryBg;
    /**
     * Flags received from the caller (1024, 2048) that onBackPressed passes back.
     */
    private IntFlagSet state = new IntFlagSet();
    /**
     * Position of the picture whose share was blocked; dialog code 1 reads it to open that
     * picture.
     */
    private int selectedPos;
    /**
     * 切图路径
     */
    private String basePath = null;
    private boolean insideGroup = false;

    /**
     * Ensures the entry animation runs only on the first window focus.
     */
    private boolean init = false;

    /**
     * Slides the footer down by its own height over 200 ms and hides it at the end; used once the
     * group is bought.
     */
    private void hideInfoView() {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(footer, "translationY", 0f, footer.getHeight());
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                footer.setVisibility(View.GONE);
            }
        });
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void initNetImg() {
        DownloadTaskRepository downloadTaskDao = new DownloadTaskRepository();
        PictureRepository pictureDao = new PictureRepository();

        ArrayList<Long[]> pres = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
            WorkRecord picture = mList.get(i);
            // Pictures that already have a recent fill are skipped entirely, for both images.
            if (picture.getRecentFill() == null) {
                if (picture.getSrcBitmap() != null) {
                    if (picture.getSrcBitmap().startsWith("gs://")) {
                        pres.add(new Long[]{Long.parseLong(picture.getSrcBitmap().substring(5)), picture.getId()});
                    } else if (!insideGroup && picture.getSrcBitmap().startsWith("local://")) {
                        DownloadTask task = new DownloadTask();
                        task.setUrl("http://cross-stitch.oss.ixtafen.cn/CrossStitchJoy/" + picture.getSrcBitmap().substring(8));
                        task.setIsGroup(0);
                        task.setTaskId(0);
                        long pid = downloadTaskDao.insert(task);
                        picture.setSrcBitmap("gs://" + pid);
                        pictureDao.update(picture);
                        pres.add(new Long[]{pid, picture.getId()});
                    }
                }
                // The pixel bitmap is handled like the source, so one picture can add two pairs to
                // the list.
                if (picture.getPixelsBitmap() != null) {
                    if (picture.getPixelsBitmap().startsWith("gs://")) {
                        pres.add(new Long[]{Long.parseLong(picture.getPixelsBitmap().substring(5)), picture.getId()});
                    } else if (!insideGroup && picture.getPixelsBitmap().startsWith("local://")) {
                        DownloadTask task = new DownloadTask();
                        task.setUrl("http://cross-stitch.oss.ixtafen.cn/CrossStitchJoy/" + picture.getPixelsBitmap().substring(8));
                        task.setIsGroup(0);
                        task.setTaskId(0);
                        long pid = downloadTaskDao.insert(task);
                        picture.setPixelsBitmap("gs://" + pid);
                        pictureDao.update(picture);
                        pres.add(new Long[]{pid, picture.getId()});
                    }
                }
            }
        }
        // The broadcast and the receiver are only needed when at least one download is pending.
        if (pres.size() > 0) {
            Intent intent = new Intent();
            intent.setAction(MainActivity.DOWNLOAD_TASK_ACTION);
            intent.putExtra("ids", pres);
            sendBroadcast(intent);
            registerImgUpdateReceiver();
        }
    }

    /**
     * Runs on ImageTaskExecutor and reads the group's object, keyed by its unique id, from the
     * config file. Entries are keyed "1", "2" and so on. Reading starts after the current count:
     * with 5 pictures it reads "6", "7" and onward until a key is absent. Each new picture gets a
     * pixel download task, and also a source task unless the group is marked mystery. The result
     * is then posted back to the UI thread.
     */
    private void lackImages() {
        ImageTaskExecutor.execute(() -> {
            File configPath = new File(getFilesDir(), "config");
            File configFile = new File(configPath, "cross_stitch_joy.json");
            // Without a config file the method returns before the UI refresh, so the list stays as
            // it is.
            if (!configFile.exists()) {
                return;
            }
            JSONObject jsonObject;
            try {
                // If the group key is absent, getJSONObject throws a JSONException, which is
                // caught below; the UI refresh still runs.
                jsonObject = JsonFileUtil.readJson(configFile).getJSONObject("" + mGroup.getUniqueId());
                DownloadTaskRepository downloadTaskDao = new DownloadTaskRepository();
                PictureRepository pictureDao = new PictureRepository();
                for (int i = mList.size() + 1; ; i++) {
                    if (jsonObject.opt("" + i) == null) {
                        break;
                    }
                    WorkRecord picture = new WorkRecord();
                    picture.setGroupId(mGroup.getId());
                    // Every added picture gets 32 colors and the current config version.
                    picture.setColors(32);
                    picture.setFirebaseVersion(AppConfig.configVersion);
                    JSONObject picJson = jsonObject.getJSONObject("" + i);

                    DownloadTask task = new DownloadTask();
                    task.setUrl("http://cross-stitch.oss.ixtafen.cn/CrossStitchJoy/" + picJson.getString("path"));
                    task.setIsGroup(0);
                    task.setTaskId(0);
                    long pid = downloadTaskDao.insert(task);
                    picture.setPixelsBitmap("gs://" + pid);
                    // The mystery flag is read from the group object, not from the picture entry;
                    // mystery pictures get no source image task.
                    if (jsonObject.opt("mystery") != null && jsonObject.getBoolean("mystery")) {
                        picture.setMystery(true);
                    } else {
                        DownloadTask task2 = new DownloadTask();
                        task2.setUrl("http://cross-stitch.oss.ixtafen.cn/CrossStitchJoy/" + picJson.getString("srcPath"));
                        task2.setIsGroup(0);
                        task2.setTaskId(0);
                        long sid = downloadTaskDao.insert(task2);
                        picture.setSrcBitmap("gs://" + sid);
                    }
                    pictureDao.insert(picture);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The list, subtitle and adapter are touched only inside this post, which runs on the
            // view's thread rather than the executor's.
            mRecyclerView.post(() -> {
                // The list is reloaded from the repository, so it includes both the old pictures
                // and the ones just inserted.
                mList = new PictureRepository().listByGroup(mGroup.getId());
                subTitle.setText(String.format(getString(R.string.group_pictures), mList.size()));
                // initMystery runs again because mysteryBg was sized for the shorter list, and
                // binding indexes it by position.
                if (mGroup.getMystery() == 1) {
                    initMystery();
                }
                mAdapter.notifyDataSetChanged();
                initNetImg();
            });
        }, Priority.RUN_NOW);
    }

    private void newWork(int pos) {
        String fillPath = mList.get(pos).getPixelsBitmap();
        if (fillPath != null && (new File(fillPath).exists() || fillPath.startsWith("local://"))) {
            Long pid = mList.get(pos).getId();

            Long pidd = getSendLong("pid");
            if (!pid.equals(pidd)) {
                if (pidd != null) {
                    addSendExtraToArray("pids", true, null, null, pidd, null, null);
                }
                addSendExtra("pid", true, null, null, pid, null, null);
            }
            pidd = getSendLong("wid");
            if (pidd != null) {
                addSendExtraToArray("wids", true, null, null, pidd, null, null);
                removeSendExtra("wid");
            }
            startActivity(AppSettings.INSTANCE.getStitchMode().getValue() ? StitchActivity.class : CrossStitchActivity.class, true);
        }
    }

    /**
     * Records the purchase in analytics with a label chosen by unique id (1 to 9, else the default
     * label), enables the group, stamps the purchase time, persists it and slides the footer away.
     */
    private void onPurchaseGroupSuccess() {
        String name = "其他";
        MobclickAgent.onEvent(this, "group_" + mGroup.getUniqueId());
        // Flag 4096 joins the flags sent back to the calling screen.
        addSendFlag(4096, true);
        switch (mGroup.getUniqueId()) {
            case 1:
                name = "动物";
                break;
            case 2:
                name = "艺术";
                break;
            case 3:
                name = "食物";
                break;
            case 4:
                name = "宠物";
                break;
            case 5:
                name = "自然风光";
                break;
            case 6:
                name = "花朵";
                break;
            case 7:
                name = "超大尺寸";
                break;
            case 8:
                name = "庆祝";
                break;
            case 9:
                name = "儿童";
                break;
        }
        EwEventSDK.getInstance().logEvent(this, "collection_buy", MapsKt.mapOf(TuplesKt.to("flags", name)));
        mGroup.setEnable(1);
        mGroup.setPurchaseTime(System.currentTimeMillis());
        new GroupRepository().update(mGroup);
        hideInfoView();
    }

    private boolean onlyShowSnackbar;

    /**
     * Saves the finished image with the watermark at its bottom-right corner. Without write
     * permission, the image goes to the app cache and savePath keeps that cached copy, which
     * onRequestPermissionsResult saves once permission is granted. A state of 2 also shows the
     * permission snackbar.
     */
    private void savePic(String filePath) {
        if (filePath == null || !new File(filePath).exists()) {
            return;
        }
        File cacheImgDir = new File(getCacheDir(), "images");
        if (!cacheImgDir.exists()) {
            cacheImgDir.mkdir();
        }
        // Cache file named by the current millisecond, so each save writes a new file.
        File saveFile = new File(cacheImgDir, System.currentTimeMillis() + ".png");

        Bitmap src = DisplayUtils.composeScreenBitmap(this, filePath);
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        Bitmap waterMarker = BitmapFactory.decodeResource(getResources(), R.drawable.share_ic_watermarker);
        // The watermark is drawn flush with the bottom-right corner; a 1080x1920 image with a
        // 200x80 mark draws it at (880, 1840).
        canvas.drawBitmap(waterMarker, src.getWidth() - waterMarker.getWidth(), src.getHeight() - waterMarker.getHeight(), null);
        int permissionState = PermissionUtil.checkWritePermission(this);
        // Only a state of 0 writes straight to the media store; any other state keeps the cached
        // copy in savePath.
        if (permissionState != 0) {
            if (permissionState == 2) {
                SnackbarHelper.showPermissionSnackbar(this, findViewById(R.id.main_content), R.string.permission_write);
            }
            FileHelper.saveBitmapPng(result, saveFile);
            savePath = saveFile.getAbsolutePath();
        } else {
            // The gallery name is the app name with its spaces removed, then "_", a yyyyMMddHHmmss
            // timestamp and ".png".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String fileName = getString(com.creative.cross.stitch.relaxing.game.cn.R.string.app_name)
                    .replace(" ", "") + "_" + sdf.format(new Date()) + ".png";
            MediaSaver.saveBitmap(this, result, "CrossStitch", fileName, "image/png");
            SnackbarHelper.showSnackbar(findViewById(R.id.main_content), R.string.save_to_album);
        }
    }

    private PatternRenderer mVideoHelper;
    private String savePath;

    /**
     * Turns a finished work into an mp4 in the cache video folder. If that file already exists, it
     * jumps straight to the ready callback (code 26). Otherwise a PatternRenderer replays the
     * finished work's fill order into savePath. A VideoGenerateController shows the progress and
     * reports back through onDialogButtonClick.
     */
    private void saveVideo(WorkRecord work) {

        File cacheVideoDir = new File(getCacheDir(), "video");
        if (!cacheVideoDir.exists()) {
            cacheVideoDir.mkdir();
        }
        // The name comes from the pixel bitmap file, e.g. "rose.png" becomes "rose.mp4", and a
        // name without "png" gets ".mp4" appended.
        String name = new File(work.getPixelsBitmap()).getName().replace("png", "mp4");
        if (!name.contains("mp4")) name += ".mp4";
        File saveFile = new File(cacheVideoDir, name);
        // savePath is set before rendering starts, so codes 26 and onRequestPermissionsResult both
        // find the video here.
        savePath = saveFile.getAbsolutePath();
        // With this false, code 26 copies the video to the gallery instead of only showing the
        // snackbar.
        onlyShowSnackbar = false;

        if (saveFile.exists()) {
            onDialogButtonClick(26);
        } else {
            final VideoGenerateDialog.VideoGenerateController onDrawListener = new VideoGenerateDialog.VideoGenerateController(this);
            onDrawListener.setListener(this);
            onDrawListener.setCancelable(false);
            mVideoHelper = new PatternRenderer(this);
            mVideoHelper.setListener(onDrawListener);
            WorkRepository workDao = new WorkRepository();
            ProgressRecord progress = workDao.findFinishedWork(work.getId());
            // If no finished work exists, the method stops before the progress dialog is shown.
            if (progress == null) {
                return;
            }
            ArrayList<Integer> fillOrder = workDao.getWorkData(progress.getDataId()).getOrderList();
            mVideoHelper.setFillOrder(fillOrder);
            // A pixel bitmap that cannot be prepared also stops the method before the dialog
            // appears.
            if (!mVideoHelper.preparePixelBitmapFromPath(work.getPixelsBitmap())) {
                return;
            }
            String picturePath = savePath;
            mVideoHelper.setOutputPath(picturePath);
            onDrawListener.show();
            // The finished progress's fill bitmap is decoded from its path and handed to
            // startRender.
            Bitmap bitmap = BitmapFactory.decodeFile(progress.getFillBitmap());
            mVideoHelper.startRender(bitmap);
        }
    }

    private int savePos;

    /**
     * Acts only on pictures with a recent fill. If there is no finished work, or the device cannot
     * encode video, it saves the image at once. Otherwise it stores the position and shows a
     * ChooseDialog, whose choice comes back as code 24 (image) or 25 (video) and reads savePos.
     */
    private void saveWork(int pos) {
        WorkRecord work = mList.get(pos);
        if (work.getRecentFill() != null) {
            ProgressRecord finished = new WorkRepository().findFinishedWork(work.getId());
            if (finished == null || !PatternRenderer.canEncodeVideo(this)) {
                savePic(work.getRecentFill());
            } else {
                savePos = pos;
                ChooseDialog dialog = new ChooseDialog(this);
                dialog.setListener(this);
                dialog.setTitleBySaveMode(true);
                dialog.show();
            }
        }
    }

    /**
     * A finished work (finished == 1) opens ShareActivity after the same "pid"/"wid" bookkeeping
     * as newWork. Otherwise a banner dialog of type 710 appears and selectedPos is kept for its
     * code 1 callback.
     */
    private void shareWork(int pos) {
        if (mList.get(pos) == null) return;
        Long pid = mList.get(pos).getId();
        ProgressRecord finished = new WorkRepository().findFinishedWork(pid);
        if (finished != null && finished.getFinished() == 1) {
            Long pidd = getSendLong("pid");
            if (!pid.equals(pidd)) {
                if (pidd != null) {
                    addSendExtraToArray("pids", true, null, null, pidd, null, null);
                }
                addSendExtra("pid", true, null, null, pid, null, null);
            }
            pidd = getSendLong("wid");
            if (pidd != null) {
                addSendExtraToArray("wids", true, null, null, pidd, null, null);
                removeSendExtra("wid");
            }
            startActivity(ShareActivity.class, true);
        } else {
            BannerDialog dialog = new BannerDialog(this);
            dialog.setDialogType(710);
            dialog.setListener(this);
            dialog.show();
            selectedPos = pos;
        }
    }

    /**
     * One grid cell: tapping the mask opens or buys, and "more" opens the popup menu. position is
     * kept from the last bind, so clicks act on the item currently shown.
     */
    private class WorkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView coverImage;
        private ImageView fillImage;
        private View moreButton;
        private View loadingView;
        private int position;

        public WorkViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.mask).setOnClickListener(this);
            moreButton = itemView.findViewById(R.id.more);
            moreButton.setOnClickListener(this);
            coverImage = itemView.findViewById(R.id.img);
            fillImage = itemView.findViewById(R.id.fills);
            loadingView = itemView.findViewById(R.id.loading);
            // The cover, which shows the pixel pattern, stays faint under the fill image.
            coverImage.setAlpha(0.2f);
        }

        public void onBindView(int pos) {
            position = pos;

            WorkRecord picture = mList.get(pos);
            boolean mystery = picture.isMystery();
            if (mystery) {
                coverImage.setVisibility(View.INVISIBLE);
                coverImage.setImageDrawable(null);
            }
            // The cell keeps the picture's aspect ratio; with itemWidth 528, a 300x400 picture and
            // a 4 px padding, the height is 400*528/300 + 8 = 712. A width of 0 gives a square
            // cell and avoids dividing by zero.
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = itemWidth + padding * 2;
            if (picture.getWidth() == 0) {
                params.height = itemWidth + padding * 2;
            } else {
                params.height = picture.getHeight() * itemWidth / picture.getWidth() + padding * 2;
            }
            itemView.setLayoutParams(params);

            // Pictures with progress show their fill over the faint pixel cover.
            if (picture.getRecentFill() != null) {
                if (mGroup.getMystery() == 1) {
                    fillImage.setBackgroundColor(0xffe2e2e2);
                }
                moreButton.setVisibility(View.VISIBLE);
                Bitmap fb = ImageLoader.getCachedBitmap(picture.getRecentFill());
                Bitmap pb = ImageLoader.getCachedBitmap(picture.getPixelsBitmap());
                // Fast path: when the needed bitmaps are already cached they are set directly,
                // with no load or loading view.
                if (fb != null && (mystery || pb != null)) {
                    loadingView.setVisibility(View.INVISIBLE);
                    fillImage.setVisibility(View.VISIBLE);
                    fillImage.setImageBitmap(fb);
                    if (!mystery) {
                        coverImage.setVisibility(View.VISIBLE);
                        coverImage.setImageBitmap(pb);
                    }
                    return;
                }
                // During a fast fling only the loading view shows, and no load starts; the idle
                // rebind in ScrollListener fills these cells later.
                if (isScrolling && !isScrollSlow) {
                    loadingView.setVisibility(View.VISIBLE);
                    fillImage.setVisibility(View.INVISIBLE);
                    coverImage.setVisibility(View.INVISIBLE);
                } else {
                    loadingView.setVisibility(View.INVISIBLE);
                    fillImage.setVisibility(View.VISIBLE);
                    coverImage.setVisibility(View.VISIBLE);
                    if (fb != null) {
                        fillImage.setImageBitmap(fb);
                    } else {
                        // The drawable is cleared first so a recycled cell does not show another
                        // picture while the load runs.
                        fillImage.setImageDrawable(null);
                        ImageLoader.load(new CachedBitmapTask(picture.getRecentFill(), fillImage), false);
                    }
                    if (!mystery) {
                        if (pb != null) {
                            coverImage.setImageBitmap(pb);
                        } else {
                            coverImage.setImageDrawable(null);
                            ImageLoader.load(new FileBitmapTask(picture.getPixelsBitmap(), coverImage), false);
                        }
                    }
                }
            } else {
                coverImage.setVisibility(View.INVISIBLE);
                moreButton.setVisibility(View.INVISIBLE);
                // Unplayed cells in a mystery group show the placeholder drawable on this
                // position's color from mysteryBg.
                if (mGroup.getMystery() == 1) {
                    fillImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fillImage.setBackgroundColor(mysteryBg[pos]);
                    fillImage.setImageDrawable(mysteryDrawable);
                    return;
                } else if (((insideGroup || !picture.getSrcBitmap().startsWith("local://")) && !picture.getSrcBitmap().startsWith("gs://"))) {
                    String path = null;
                    String key = null;

                    if (picture.getSrcBitmap().startsWith("local://")) {
                        if (basePath == null) {
                            basePath = getFilesDir().getAbsolutePath() + File.separator + "source_bitmap" + File.separator;
                        }
                        key = picture.getSrcBitmap().substring(8);
                        path = basePath + key;
                    } else {
                        path = picture.getSrcBitmap();
                    }
                    Bitmap bitmap = ImageLoader.getCachedBitmap(path);
                    if (bitmap != null) {
                        fillImage.setImageBitmap(bitmap);
                        fillImage.setVisibility(View.VISIBLE);
                    } else {
                        fillImage.setVisibility(View.INVISIBLE);
                        if (!isScrolling || isScrollSlow) {
                            // Plain paths load through CachedBitmapTask, bundled keys through
                            // SourceBitmapTask.
                            if (key == null) {
                                ImageLoader.load(new CachedBitmapTask(path, fillImage), false);
                            } else {
                                ImageLoader.load(new SourceBitmapTask(key, picture,
                                        null, path, fillImage), false);
                            }
                        }
                    }
                } else {
                    // The source is still downloading, so the cell stays blank until
                    // ImageUpdateReceiver rebinds it.
                    fillImage.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.more) {
                View view = getLayoutInflater().inflate(R.layout.popup_more, null);
                // Delete is hidden in this screen, so its listener never receives a click.
                view.findViewById(R.id.more_delete).setVisibility(View.GONE);
                final PopupWindow mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // Each menu action acts on the holder's current position, and the popup closes
                // after any action.
                View.OnClickListener clickListener = v1 -> {
                    switch (v1.getId()) {
                        case R.id.more_new:
                            newWork(position);
                            MobclickAgent.onEvent(GroupActivity.this, "popup_new");
                            break;
                        case R.id.more_share:
                            MobclickAgent.onEvent(GroupActivity.this, "popup_share");
                            shareWork(position);
                            break;
                        case R.id.more_save:
                            MobclickAgent.onEvent(GroupActivity.this, "popup_save");
                            saveWork(position);
                            break;
                    }
                    mPopupWindow.dismiss();
                };
                view.findViewById(R.id.more_new).setOnClickListener(clickListener);
                view.findViewById(R.id.more_share).setOnClickListener(clickListener);
                view.findViewById(R.id.more_save).setOnClickListener(clickListener);
                view.findViewById(R.id.more_delete).setOnClickListener(clickListener);
                mPopupWindow.setOutsideTouchable(true);
                mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                mPopupWindow.setAnimationStyle(-1);

                // bottom of the clicked view measured from the top of the content view
                View contentView = findViewById(android.R.id.content);
                int viewHeight = v.getBottom();
                View viewParent = v;
                while (viewParent != contentView) {
                    viewParent = (View) viewParent.getParent();
                    viewHeight += viewParent.getTop();
                }
                Point point = new Point();
                getWindowManager().getDefaultDisplay().getSize(point);
                int windowHeight = point.y;
                // popHeight is the space left below the clicked view. When it is smaller than four
                // 48dp rows, the popup is shifted up by that height so it fits; e.g. a 1920 px
                // window, a view bottom at 1800 and 48dp = 48 px give 120 < 192, so the offset is
                // -192.
                int popHeight = windowHeight - viewHeight;
                int popMaxHeight = getResources().getDimensionPixelSize(R.dimen.dimen_48dp) * 4;
                int popWidth = getResources().getDimensionPixelSize(R.dimen.popup_width);
                if (popHeight > popMaxHeight) {
                    if (point.x - itemView.getRight() > popWidth) {
                        mPopupWindow.showAsDropDown(v, 0, -v.getHeight());
                    } else {
                        mPopupWindow.showAsDropDown(v, 0, -v.getHeight());
                    }
                } else {
                    if (point.x - itemView.getRight() > popWidth) {
                        mPopupWindow.showAsDropDown(v, 0, -popMaxHeight);
                    } else {
                        mPopupWindow.showAsDropDown(v, 0, -popMaxHeight);
                    }
                }
            } else {
                // A locked group answers a cell tap with the purchase dialog instead of opening
                // the picture.
                if (mGroup.getEnable() == 1) {
                    WorkRecord picture = mList.get(position);
                    ProgressRecord record = new WorkRepository().findLatestWork(picture.getId());
                    String fillPath = picture.getPixelsBitmap();
                    if (fillPath == null) return;
                    if (!new File(fillPath).exists() && !(insideGroup && fillPath.startsWith("local://"))) {
                        return;
                    }
                    Long pid = picture.getId();
                    Long pidd = getSendLong("pid");
                    if (!pid.equals(pidd)) {
                        if (pidd != null) {
                            GroupActivity.this.addSendExtraToArray("pids", true, null, null, pidd, null, null);
                        }
                        GroupActivity.this.addSendExtra("pid", true, null, null, pid, null, null);
                    }
                    pidd = getSendLong("wid");
                    if (pidd != null) {
                        GroupActivity.this.addSendExtraToArray("wids", true, null, null, pidd, null, null);
                        GroupActivity.this.removeSendExtra("wid");
                    }
                    // When a work exists, its id goes as "wid" so it can be resumed; otherwise the
                    // picture's config version is reset to 0, saved and rebound before the screen
                    // opens.
                    if (record != null) {
                        GroupActivity.this.addSendExtra("wid", true, null, null, record.getId(), null, null);
                    } else if (picture.getFirebaseVersion() != 0) {
                        picture.setFirebaseVersion(0);
                        new PictureRepository().update(picture);
                        mAdapter.notifyItemChanged(position);
                    }
                    GroupActivity.this.startActivity(AppSettings.INSTANCE.getStitchMode().getValue() ? StitchActivity.class : CrossStitchActivity.class, true);
                } else {
                    showPurchaseGroupDialog();
                }
            }
        }
    }

    /**
     * Binding is delegated to the holder, and the count follows mList, so mList must be replaced
     * before any notify call.
     */
    private class WorkAdapter extends RecyclerView.Adapter<WorkViewHolder> {

        @Override
        public void onBindViewHolder(WorkViewHolder holder, int position) {
            holder.onBindView(position);
        }

        @Override
        public WorkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_picture, parent, false);
            return new WorkViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }

    /**
     * Adapter positions 0 and 1 get a double top gap and the last item a double bottom gap; every
     * item gets one padding on the left and right.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int childAdapterPosition = parent.getChildAdapterPosition(view);
            if (childAdapterPosition > 1) {
                outRect.top = padding;
            } else {
                outRect.top = padding * 2;
            }
            if (childAdapterPosition != mList.size() - 1) {
                outRect.bottom = padding;
            } else {
                outRect.bottom = padding * 2;
            }
            outRect.left = padding;
            outRect.right = padding;
        }
    }

    private BroadcastReceiver imgUpdateReceiver;

    /**
     * Handles download-finished broadcasts: for a non-cover update it re-reads the picture with
     * the given "id" and rebinds the first matching row; cover updates are ignored.
     */
    private class ImageUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCover = intent.getBooleanExtra("cover", false);
            long id = intent.getLongExtra("id", 0);
            if (!isCover) {
                for (int i = 0; i < mList.size(); i++) {
                    // An "id" extra that is missing defaults to 0, which matches no row unless a
                    // picture has id 0.
                    if (mList.get(i).getId() == id) {
                        WorkRecord picture = new PictureRepository().getPicture(id);
                        mList.set(i, picture);
                        mAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only settling counts as scrolling; dragging and idle both clear the flag.
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                isScrolling = true;
            } else {
                isScrolling = false;
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Going idle rebinds every row so cells skipped during a fling start their
                    // loads.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The 100 px threshold separates slow scrolls, which still load images, from fast
            // ones.
            isScrollSlow = Math.abs(dy) < 100;
        }
    }

    /**
     * Needs the views from initView. mList must be loaded, and mysteryBg built, before the adapter
     * is attached, because binding starts as soon as it is set. initNetImg runs after the adapter
     * exists, and lackImages runs last when the group has fewer than 8 pictures.
     */
    @Override
    public void initData() {
        padding = getResources().getDimensionPixelOffset(R.dimen.dimen_2dp);
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        itemWidth = (point.x / 2) - padding * 3;

        Long gid = receivedLong("gid");
        mGroup = new GroupRepository().getGroup(gid);
        if (mGroup == null) {
            finishWithError();
            return;
        }
        // Unique ids below 32 mark groups whose images are bundled with the app.
        insideGroup = mGroup.getUniqueId() < 32;
        String area = AppConfig.categoryNamesEn.get(mGroup.getCategoryId());
        if (area != null)
            EwEventSDK.getInstance().addDefaultEventParameters(this, "area_id", area);
        String scene_id = AppConfig.groupNamesEn.get(mGroup.getUniqueId());
        if (scene_id != null)
            EwEventSDK.getInstance().addDefaultEventParameters(this, "scene_id", scene_id);
        // An unlocked group hides the buy footer; a locked one fills in the price and name and
        // wires the buy button to onClick.
        if (mGroup.getEnable() == 1) {
            footer.setVisibility(View.GONE);
        } else {
            footer.setVisibility(View.VISIBLE);
            footer.findViewById(R.id.buy).setOnClickListener(this);
            priceText.setText(mGroup.getPrice() + "");
            final String value = String.format(getString(R.string.group_category), mGroup.getDisplayName(this));
            nameText.setText(value);
        }
        getSupportActionBar().setTitle(mGroup.getDisplayName(this));
        mList = new PictureRepository().listByGroup(mGroup.getId());
        subTitle.setText(String.format(getString(R.string.group_pictures), mList.size()));
        if (mGroup.getMystery() == 1) {
            initMystery();
        }
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new WorkAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration());
        mRecyclerView.addOnScrollListener(new ScrollListener());
        initNetImg();
        Interstitial.PAGE_SWITCH.showInterstitial(this, true);
        if (mList.size() < 8) {
            lackImages();
        }
    }

    /**
     * Gives each mystery cell a random color that differs from the colors of the previous four
     * cells. colorQueue holds those recent colors, and r counts only the free colors.
     */
    public void initMystery() {
        int[] colors = {-1749169, -10765062, -12461135, -3647254, -404136,
                -2932100, -11574054, -12268341, -6432177, -1738673};
        mysteryDrawable = getResources().getDrawable(R.drawable.ic_cover_mystery);
        mysteryBg = new int[mList.size()];
        // skips colors used by the last four items
        Queue<Integer> colorQueue = new ArrayDeque<>();
        for (int i = 0; i < mList.size(); i++) {
            int r;
            if (i < 4) {
                // The queue holds i colors for the first four items and four after that, so r is
                // chosen among 10 - i or 6 free colors.
                r = new Random().nextInt(colors.length - i);
            } else {
                r = new Random().nextInt(colors.length - 4);
            }
            // Walking from index 0, r moves past each queued color it meets, so it lands on the
            // r-th free color; with colors[1] queued and r = 1, index 1 is skipped and colors[2]
            // is picked.
            for (int j = 0; j <= r; j++) {
                if (colorQueue.contains(colors[j])) {
                    r++;
                }
            }
            mysteryBg[i] = colors[r];
            colorQueue.add(colors[r]);
            // The queue is capped at four, so the oldest color becomes available again.
            if (colorQueue.size() > 4) {
                colorQueue.poll();
            }
        }
    }

    @Override
    public void initView() {
        subTitle = (TextView) findViewById(R.id.sub_title);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        priceText = (TextView) findViewById(R.id.price_text);
        nameText = (TextView) findViewById(R.id.name_text);
        footer = findViewById(R.id.footer);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_group;
    }

    @Override
    protected boolean hasToolBar() {
        return true;
    }

    @Override
    protected boolean isBackIcon() {
        return true;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Flags collected in handleActivityReceivedParam are sent back before the screen closes.
        addSendFlag(state.getFlags(), false);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The buy button does nothing while a purchase dialog is already showing.
        if (purchaseDialog == null || !purchaseDialog.isShowing()) {
            showPurchaseGroupDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped because the receiver may not be registered anymore; the field
        // is cleared either way.
        if (imgUpdateReceiver != null) {
            try {
                unregisterReceiver(imgUpdateReceiver);
            } catch (Exception ignored) {

            }
            imgUpdateReceiver = null;
        }
        // A render still running is cancelled so it does not keep writing after the activity is
        // gone.
        if (mVideoHelper != null) {
            mVideoHelper.cancel();
        }
    }

    @Override
    public boolean onDialogButtonClick(int which) {
        switch (which) {
            case 24:
                savePic(mList.get(savePos).getRecentFill());
                break;
            case 25:
                saveVideo(mList.get(savePos));
                break;
            // The video is ready in savePath. When write state is 0, it is copied to the gallery
            // on a background thread; state 2 shows the permission snackbar; otherwise savePath
            // stays for onRequestPermissionsResult.
            case 26: {
                mVideoHelper = null;
                if (onlyShowSnackbar) {
                    SnackbarHelper.showSnackbar(findViewById(R.id.main_content), R.string.save_to_album);
                    // This branch only announces an existing file, so a media scan broadcast makes
                    // it visible.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(new File(savePath));
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                } else {
                    int permissionState = PermissionUtil.checkWritePermission(this);
                    if (permissionState == 0) {
                        ImageTaskExecutor.execute(() -> {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                            String fileName = getString(com.creative.cross.stitch.relaxing.game.cn.R.string.app_name)
                                    .replace(" ", "") + "_" + sdf.format(new Date()) + ".mp4";
                            MediaSaver.saveFile(this, savePath, "CrossStitch", fileName, "video/mp4");
                        }, Priority.RUN_NOW);
                        SnackbarHelper.showSnackbar(findViewById(R.id.main_content), R.string.save_to_album);
                    } else if (permissionState == 2) {
                        SnackbarHelper.showPermissionSnackbar(this, findViewById(R.id.main_content), R.string.permission_write);
                    }
                }
                return true;
            }
            case 27:
                if (mVideoHelper != null) {
                    mVideoHelper.cancel();
                }
                break;
            case 28: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.generation_failed);
                builder.setPositiveButton(R.string.ok, null);
                builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.secondaryColor));
                break;
            }
            // If consuming coins for the group price succeeds, the group is unlocked; if not, the
            // turntable opens and false is returned.
            case 11: {
                if (Item.COIN.consume(ConsumeLocation.GROUP, mGroup.getPrice())) {
                    onPurchaseGroupSuccess();
                    break;
                }
                startActivity(TurntableActivity.class, true);
                overridePendingTransition(R.anim.dialog_enter, 0);
                return false;
            }
            case 7:
                startActivity(TurntableActivity.class, true);
                overridePendingTransition(R.anim.dialog_enter, 0);
                break;
            // Continues from the share banner by opening the picture at selectedPos, resuming its
            // latest work when one exists.
            case 1: {
                MobclickAgent.onEvent(this, "dialog_share_continue");
                WorkRecord picture = mList.get(selectedPos);
                ProgressRecord latest = new WorkRepository().findLatestWork(picture.getId());
                String fillPath = picture.getPixelsBitmap();
                if (fillPath == null || !new File(fillPath).exists()) {
                    return false;
                }
                Long pid = picture.getId();
                Long pidd = getSendLong("pid");
                if (!pid.equals(pidd)) {
                    if (pidd != null) {
                        GroupActivity.this.addSendExtraToArray("pids", true, null, null, pidd, null, null);
                    }
                    GroupActivity.this.addSendExtra("pid", true, null, null, pid, null, null);
                }
                pidd = getSendLong("wid");
                if (pidd != null) {
                    GroupActivity.this.addSendExtraToArray("wids", true, null, null, pidd, null, null);
                    GroupActivity.this.removeSendExtra("wid");
                }
                if (latest != null) {
                    GroupActivity.this.addSendExtra("wid", true, null, null, latest.getId(), null, null);
                }
                startActivity(AppSettings.INSTANCE.getStitchMode().getValue() ? StitchActivity.class : CrossStitchActivity.class, true);
                break;
            }
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The first focus comes after the grid has laid out its children, which the entry
        // animation needs.
        if (hasFocus && !init) {
            translateAnimator();
            init = true;
        }
    }

    /**
     * Pushes every child up to the last visible one down by the list height, then slides them up
     * over 500 ms. Starts begin 400 ms in and are staggered by 40 ms, so child 3 starts at 520 ms.
     * getChildAt takes child indexes, which match adapter positions only while the list is
     * unscrolled.
     */
    private void translateAnimator() {
        int[] findPositions = mLayoutManager.findLastVisibleItemPositions(null);
        // The last visible position is the larger of the two columns' results.
        int lastPos = Math.max(findPositions[0], findPositions[1]);
        for (int i = 0; i <= lastPos; i++) {
            View child = mLayoutManager.getChildAt(i);
            if (child != null) {
                child.setTranslationY(mRecyclerView.getHeight());
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();
        int count = lastPos;
        count++;
        int screenHeight = mRecyclerView.getHeight();
        for (int i = 0; i < count; i++) {
            if (mLayoutManager.getChildAt(i) != null) {
                ObjectAnimator ani = ObjectAnimator.ofFloat(mLayoutManager.getChildAt(i), "translationY",
                        screenHeight, 0f);
                ani.setInterpolator(new DecelerateInterpolator(2f));
                ani.setDuration(500);
                animatorSet.play(ani).after(400 + 40 * i);
            }
        }
        animatorSet.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A state of 1 saves the pending file in savePath to the gallery. A path under the cache
        // video folder is saved as mp4, anything else as png; e.g. ".../cache/video/rose.mp4" is
        // saved as a video. A state of 2 shows the permission snackbar.
        int state = PermissionUtil.handleRequestResult(requestCode, grantResults);
        if (state == 1) {
            boolean isVideo = savePath != null && savePath.startsWith(new File(getCacheDir(), "video").getAbsolutePath());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String fileName = getString(com.creative.cross.stitch.relaxing.game.cn.R.string.app_name)
                    .replace(" ", "") + "_" + sdf.format(new Date()) + (isVideo ? ".mp4" : ".png");
            MediaSaver.saveFile(this, savePath, "CrossStitchJoy", fileName, isVideo ? "video/mp4" : "image/png");
            SnackbarHelper.showSnackbar(findViewById(R.id.main_content), R.string.save_to_album);
        } else if (state == 2) {
            SnackbarHelper.showPermissionSnackbar(this, findViewById(R.id.main_content), R.string.permission_write);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Registers the update receiver at most once, not exported, for the group work update action;
     * initNetImg calls it whenever downloads are queued.
     */
    public void registerImgUpdateReceiver() {
        if (imgUpdateReceiver == null) {
            imgUpdateReceiver = new ImageUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cross.stitch.group_work_update_action");
            ContextCompat.registerReceiver(this, imgUpdateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void handleActivityReceivedParam() {
        // Flag 32768 only opens the purchase dialog and skips the rest; flags 1024 and 2048 are
        // kept for onBackPressed, and a returned "pid" refreshes that picture's row.
        if (receivedFlag(32768)) {
            showPurchaseGroupDialog();
            return;
        }
        if (receivedFlag(1024)) {
            state.addFlag(1024);
        }
        if (receivedFlag(2048)) {
            state.addFlag(2048);
        }
        Long pid = receivedLong("pid");
        if (pid != null) {
            onWorkChanged(pid);
        }
        Interstitial.PAGE_SWITCH.showInterstitial(this, true);
    }

    /**
     * Re-reads the picture and rebinds every row with that id, not just the first.
     */
    public void onWorkChanged(long pid) {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getId() == pid) {
                WorkRecord work = new PictureRepository().getPicture(pid);
                mList.set(i, work);
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * The cover comes from the saved mystery path for mystery groups and from the group cover
     * otherwise. It is taken from the image cache first, then decoded from the file. The dialog's
     * buttons report back through onDialogButtonClick, and the shown dialog is kept in
     * purchaseDialog.
     */
    public PurchaseGroupDialog showPurchaseGroupDialog() {
        PurchaseGroupDialog dialog = new PurchaseGroupDialog(this);
        dialog.setName(mGroup.getDisplayName(this));
        dialog.setSize(mList.size());

        String base;
        if (mGroup.getMystery() == 1) {
            base = SharedPreferencesUtil.getString(this, "mystery_path", "");
        } else {
            base = mGroup.getCover();
        }
        Bitmap bitmap = ImageLoader.getCachedBitmap(base);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(base);
        }
        dialog.setCover(bitmap);
        dialog.setPrice(mGroup.getPrice());
        dialog.setListener(this);
        purchaseDialog = dialog.show();
        return dialog;
    }
}
