package com.evnelia.app.cross.stitch.navigation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evnelia.app.cross.stitch.AppConfig;
import com.evnelia.app.cross.stitch.CrossStitchApp;
import com.evnelia.app.cross.stitch.dao2.DownloadTaskRepository;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.model.DownloadTask;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.evnelia.app.cross.stitch.util.JsonLoader;
import com.ixtafen.config.EwConfigSDK;
import com.ixtafen.img_loader.thread.ImageTaskExecutor;
import com.ixtafen.img_loader.thread.Priority;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.util.DownloadUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
    private Context context;
    private GroupRepository configDao;
    private PictureRepository workDao;
    private DownloadTaskRepository taskDao;
    /**
     * Shared by every instance but replaced with a new empty set by each constructor, so building
     * a second manager forgets the in-flight ids of the first. It is synchronized because ids are
     * added on the caller's thread and removed on executor threads.
     */
    private static Set<Long> pendingTaskIds;
    /**
     * Receives message 4 (visible category ids) and message 6 (group cover ready); while it is
     * null, those messages are dropped.
     */
    private Handler handler;

    /**
     * Network work can start here, because initHelpers schedules the config version checks during
     * construction.
     */
    public DownloadManager() {
        this.context = CrossStitchApp.getContext();
        initHelpers();
    }

    /**
     * Runs on ImageTaskExecutor at HTTP priority so requestDownload returns without waiting for
     * the network.
     */
    private void enqueueDownload(final DownloadTask task) {
        ImageTaskExecutor.execute(() -> processDownload(task),
                        Priority.HTTP_TASK);
    }

    private void initHelpers() {
        this.taskDao = new DownloadTaskRepository();
        this.workDao = new PictureRepository();
        this.configDao = new GroupRepository();
        checkConfigUpdates();
        // This set is assigned after checkConfigUpdates, which only schedules jobs that never read
        // it.
        pendingTaskIds = Collections.synchronizedSet(new HashSet<>());
    }

    /**
     * The file name is the URL text after the last '/'. For example, ".../x/12.png" is saved as
     * filesDir/pixels_bitmap/12.png, and ".../x/12.jpg" goes to source_bitmap. Success needs both
     * a true download result and an existing file. Otherwise releaseTask frees the id so the task
     * can be requested again.
     */
    private void processDownload(final DownloadTask task) {
        String url = task.getUrl();
        String fileName = task.getUrl().substring(task.getUrl().lastIndexOf('/') + 1);
        String destPath = context.getFilesDir().getAbsolutePath() + File.separator + (fileName.endsWith("png") ? "pixels_bitmap" : "source_bitmap") + File.separator + fileName;
        boolean readyForDecode = DownloadUtil.download(url, new File(destPath), null, null);
        if (readyForDecode && destPath != null && new File(destPath).exists()) {
            onDownloadComplete(task, destPath);
        } else {
            releaseTask(task);
        }
    }

    /**
     * The catalog is downloaded to a temp file and renamed over the main file only when the
     * download reports success, so a failed download leaves the previous file in place.
     */
    private void syncRemoteConfig(final int newVersion) {
        final File configFolder = new File(CrossStitchApp.getContext().getFilesDir(), "config");
        final File mainConfigFile = new File(configFolder, "cross_stitch_joy.json");
        final File tempConfigFile = new File(configFolder, "cross_stitch_joy.json.temp");
        final String mainConfigUrl = "http://cdn.example/CrossStitchJoy/cross_stitch_joy.json";
        final boolean ready = DownloadUtil.download(mainConfigUrl, tempConfigFile, null, null);
        if (ready) {
            tempConfigFile.renameTo(mainConfigFile);
            final JSONObject configJson = JsonLoader.readJsonFile(mainConfigFile);
            if (configJson == null) return;
            try {
                //去重
                final Set<Integer> uniqueIds = configDao.getEnabledUniqueIds();
                final GroupRepository groupNew = new GroupRepository();
                final Set<Integer> categories = new HashSet<>();
                // days since the epoch
                final int visibleDate = (int) (System.currentTimeMillis() / 86400000);
                // Each top-level key is a group's unique id. Non-numeric keys are skipped, and so
                // are ids already in the enabled set.
                for (final Iterator<String> it = configJson.keys(); it.hasNext(); ) {
                    int cid;
                    try {
                        cid = Integer.parseInt(it.next());
                    } catch (final NumberFormatException e) {
                        continue;
                    }
                    if (uniqueIds.contains(cid)) continue;
                    long gid;
                    PackRecord old = groupNew.findByUniqueId(cid);
                    final JSONObject groupObj = configJson.getJSONObject("" + cid);
                    if (old == null) {
                        old = new PackRecord();
                        // Mystery groups get no cover download. Every other new group gets a cover
                        // task flagged isGroup 1.
                        if (groupObj.opt("mystery") != null && groupObj.getBoolean("mystery")) {
                            old.setMystery(1);
                        } else {
                            final DownloadTask downloadTask = new DownloadTask();
                            // A task id of 0 is kept until requestDownload sets it to the id of
                            // the group or work that the file belongs to.
                            downloadTask.setTaskId(0);
                            downloadTask.setIsGroup(1);
                            String cover = "http://cdn.example/CrossStitchJoy/" + groupObj.getString("cover");
                            downloadTask.setUrl(cover);
                            // "gs://<task id>" marks a file that is still to be downloaded
                            cover = "gs://" + taskDao.insert(downloadTask);
                            old.setCover(cover);
                        }
                        old.setUniqueId(cid);
                        // This value is overwritten with the JSON "enable" value once all of this
                        // group's works have been inserted.
                        old.setEnable(2);
                        old.setPrice(groupObj.getInt("price"));
                        // The date is read from the JSON key "visibleData".
                        old.setVisibleDate(groupObj.getInt("visibleData"));
                        old.setFirebaseVersion(newVersion);
                        old.setCategoryId(groupObj.getInt("category"));
                        gid = groupNew.insert(old);
                    } else {
                        // For a group that already exists, all of its works are deleted and then
                        // rebuilt from the JSON below, along with any pending pixel-image task
                        // they point to.
                        gid = old.getId();
                        final PictureRepository workOld = new PictureRepository();
                        final DownloadTaskRepository taskOld = new DownloadTaskRepository();
                        final List<WorkRecord> oldList = workOld.listByGroup(gid);
                        for (final WorkRecord work : oldList) {
                            String url = work.getPixelsBitmap();
                            if (url != null && url.startsWith("gs://")) {
                                try {
                                    final long id = Long.parseLong(url.substring(5));
                                    final DownloadTask task = taskOld.findTask(id);
                                    if (task != null) {
                                        taskOld.delete(task);
                                    }
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            workOld.delete(work.getId());
                        }
                    }

                    // Only groups whose day number is at or before today's are reported to the
                    // handler. Example: at 1,700,000,000,000 ms, today is 1,700,000,000,000 /
                    // 86,400,000 = 19675, so a group dated 19675 counts and one dated 19676 does
                    // not.
                    if (old.getVisibleDate() <= visibleDate) {
                        categories.add(old.getCategoryId());
                    }

                    // Works sit under keys "1", "2", and so on, and the loop stops at the first
                    // missing number. With keys 1, 2 and 4, only works 1 and 2 are imported.
                    int count = 0;
                    while (true) {
                        count++;
                        if (groupObj.opt("" + count) == null) break;
                        final WorkRecord work = new WorkRecord();
                        work.setGroupId(gid);
                        work.setColors(32);
                        work.setFirebaseVersion(newVersion);
                        final JSONObject workObj = groupObj.getJSONObject("" + count);
                        DownloadTask downloadTask = new DownloadTask();
                        String path = "http://cdn.example/CrossStitchJoy/" + workObj.getString("path");
                        downloadTask.setUrl(path);
                        downloadTask.setIsGroup(0);
                        downloadTask.setTaskId(0);
                        path = "gs://" + taskDao.insert(downloadTask);
                        work.setPixelsBitmap(path);
                        // Mystery works get only a pixel-image task; other works also get a
                        // source-image task.
                        if (groupObj.opt("mystery") != null && groupObj.getBoolean("mystery")) {
                            work.setMystery(true);
                        } else {
                            String src = "http://cdn.example/CrossStitchJoy/" + workObj.getString("srcPath");
                            downloadTask = new DownloadTask();
                            downloadTask.setUrl(src);
                            downloadTask.setIsGroup(0);
                            downloadTask.setTaskId(0);
                            src = "gs://" + taskDao.insert(downloadTask);
                            work.setSrcBitmap(src);
                        }
                        workDao.insert(work);
                    }

                    // The group is reloaded by id so that the update writes the stored row,
                    // whether it was just inserted or already existed.
                    old = groupNew.getGroup(gid);
                    old.setEnable(groupObj.getInt("enable"));
                    groupNew.update(old);
                }

                if (categories.size() > 0) {
                    // The category set is copied into an int array for the Bundle, and the index
                    // guard keeps the writes inside the array.
                    final int[] cids = new int[categories.size()];
                    int index = 0;
                    for (final int i : categories) {
                        if (index >= cids.length) break;
                        cids[index] = i;
                        index++;
                    }
                    final Message msg = new Message();
                    msg.what = 4;
                    final Bundle data = new Bundle();
                    data.putIntArray("cids", cids);
                    msg.setData(data);

                    final Handler handler = this.handler;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            } catch (final JSONException e) {
                e.printStackTrace();
                // Returning before the version is saved means that later checks against the same
                // remote version run the sync again.
                return;
            }

            // The new version is recorded in memory and in SharedPreferences only after the whole
            // catalog has been applied.
            AppConfig.configVersion = newVersion;
            SharedPreferencesUtil.putInt(context, "version", newVersion);
        }
    }

    private void checkConfigUpdates() {
        // The catalog and language versions are read from EwConfigSDK with a default of 0 when a
        // key is absent. Each newer version starts its own independent background job.
        final int newVersion = EwConfigSDK.getInstance().getIntValue("config_version", 0);
        if (AppConfig.configVersion < newVersion) {
            ImageTaskExecutor.execute(() -> syncRemoteConfig(newVersion),
                            Priority.HTTP_TASK);
        }

        final int newLangVersion = EwConfigSDK.getInstance().getIntValue("config_language", 0);
        if (newLangVersion > AppConfig.languageVersion) {
            // The language file follows the same temp-then-rename download. languageVersion is
            // taken from the file's own "version" field. The group and category name maps are
            // built twice, once for the device language and country and once for en/US. Each map
            // is filled completely before it is assigned to AppConfig.
            ImageTaskExecutor.execute(() -> {
                        final File configFolder = new File(CrossStitchApp.getContext().getFilesDir(), "config");
                        final File mainConfigFile = new File(configFolder, "language.json");
                        final File tempConfigFile = new File(configFolder, "language.json.temp");
                        final String mainConfigUrl = "http://cdn.example/CrossStitchJoy/language.json";
                        final boolean ready = DownloadUtil.download(mainConfigUrl, tempConfigFile, null, null);
                        if (ready) {
                            tempConfigFile.renameTo(mainConfigFile);
                            final JSONObject configJson = JsonLoader.readJsonFile(mainConfigFile);
                            if (configJson != null) {
                                try {
                                    AppConfig.languageVersion = configJson.getInt("version");
                                    final JSONObject group = configJson.getJSONObject("group");
                                    final JSONObject category = configJson.getJSONObject("category");
                                    final HashMap<Integer, String> groupNames = new HashMap<>();
                                    JsonLoader.fillMapFromJson(group, groupNames, AppConfig.language, AppConfig.country);
                                    AppConfig.groupNames = groupNames;
                                    final HashMap<Integer, String> categoryNames = new HashMap<>();
                                    JsonLoader.fillMapFromJson(category, categoryNames, AppConfig.language, AppConfig.country);
                                    AppConfig.categoryNames = categoryNames;
                                    final HashMap<Integer, String> groupNamesEn = new HashMap<>();
                                    JsonLoader.fillMapFromJson(group, groupNamesEn, "en", "US");
                                    AppConfig.groupNamesEn = groupNamesEn;
                                    final HashMap<Integer, String> categoryNamesEn = new HashMap<>();
                                    JsonLoader.fillMapFromJson(category, categoryNamesEn, "en", "US");
                                    AppConfig.categoryNamesEn = categoryNamesEn;
                                } catch (final JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    Priority.HTTP_TASK);
        }
    }

    /**
     * The first argument is the DownloadTask row id: it is looked up and marked pending. The
     * second becomes the task's taskId, which onDownloadComplete uses to find the group (isGroup
     * 1) or the work. A call is ignored while that id is pending, and an unknown id returns
     * without marking anything.
     */
    public void requestDownload(final long workId, final long taskId) {
        if (!pendingTaskIds.contains(workId)) {
            final DownloadTask task = taskDao.findTask(workId);
            if (task == null) return;
            task.setTaskId(taskId);
            pendingTaskIds.add(workId);
            enqueueDownload(task);
        }
    }

    public void setHandler(final Handler handler) {
        this.handler = handler;
    }

    public void clearHandler() {
        this.handler = null;
    }

    /**
     * Removing the id lets a later requestDownload for the same task be accepted again.
     */
    public void releaseTask(final DownloadTask task) {
        pendingTaskIds.remove(task.getId());
    }

    public void onDownloadComplete(final DownloadTask task, final String path) {
        // For a group cover, the stored cover placeholder is replaced by the local path, and
        // message 6 carries the group id.
        if (task.getIsGroup() == 1) {
            final PackRecord group = configDao.getGroup(task.getTaskId());
            group.setCover(path);
            configDao.update(group);

            final Message msg = new Message();
            msg.what = 6;
            final Bundle data = new Bundle();
            data.putLong("id", task.getTaskId());
            msg.setData(data);
            final Handler handler = this.handler;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } else {
            final WorkRecord work = workDao.getPicture(task.getTaskId());
            if (work == null) return;
            // A ".png" file is the pixel image and is decoded to record the work's width and
            // height. If decoding fails, the task is released without updating the work or
            // deleting the task, so it can be requested again. Any other file is stored as the
            // source image.
            if (path.endsWith("png")) {
                work.setPixelsBitmap(path);
                final Bitmap bitmap = FileHelper.decodeBitmap(path);
                if (bitmap == null) {
                    releaseTask(task);
                    return;
                }
                work.setWidth(bitmap.getWidth());
                work.setHeight(bitmap.getHeight());
            } else {
                work.setSrcBitmap(path);
            }
            workDao.update(work);
        }

        // The broadcast tells listeners whether a cover ("cover" true) or a work changed, and
        // gives its id.
        final Intent intent = new Intent();
        intent.setAction("com.cross.stitch.group_work_update_action");
        intent.putExtra("cover", task.getIsGroup() == 1);
        intent.putExtra("id", task.getTaskId());
        context.sendBroadcast(intent);

        pendingTaskIds.remove(task.getId());
        taskDao.delete(task);
    }
}
