/*
 * Shows the free pattern collection as a two-column staggered grid and routes taps to stitching,
 * sharing and saving. initDBData builds mPictureList from the default group's records, ordering
 * them by rules that depend on the version code, and the adapter, decoration and click handlers
 * all read that shared list by position. Each cell shows either a source preview for an unfilled
 * work or the latest fill over its pattern. Bitmaps load through ImageLoader, and loads are put
 * off during fast flings until the scroll listener rebinds every cell on idle. Save and share
 * dialogs report their buttons through onDialogButtonClick, which relies on selectedPos, savePos
 * and savePath having been set by the method that opened the dialog.
 */
package com.evnelia.app.cross.stitch.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.AppConfig;
import com.evnelia.app.cross.stitch.CrossStitchApp;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.activity.CrossStitchActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.ShareActivity;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.dialog.BannerDialog;
import com.evnelia.app.cross.stitch.dialog.ChooseDialog;
import com.evnelia.app.cross.stitch.dialog.VideoGenerateDialog;
import com.evnelia.app.cross.stitch.image.task.CachedBitmapTask;
import com.evnelia.app.cross.stitch.image.task.CallbackBitmapTask;
import com.evnelia.app.cross.stitch.image.task.FileBitmapTask;
import com.evnelia.app.cross.stitch.image.task.SourceBitmapTask;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.navigation.PatternRenderer;
import com.evnelia.app.cross.stitch.navigation.PatternRenderer2;
import com.evnelia.app.cross.stitch.util.DisplayUtils;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.evnelia.app.cross.stitch.util.Shuffler;
import com.evnelia.app.cross.stitch.util.SnackbarHelper;
import com.ixtafen.img_loader.ImageLoader;
import com.ixtafen.img_loader.thread.ImageTaskExecutor;
import com.ixtafen.img_loader.thread.Priority;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.util.DebugConfig;
import com.ixtafen.util.MediaSaver;
import com.ixtafen.util.PermissionUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Also acts as the DialogListener for every dialog it opens, so each dialog's button result
 * arrives in onDialogButtonClick as an integer type.
 */
public class FreeFragment extends Fragment implements DialogListener {
    private RecyclerView mRecyclerView;
    private StaggeredGridLayoutManager mLayoutManager;
    private PictureAdapter mAdapter;
    /**
     * Display order of the grid, filled once by initDBData before the adapter is attached;
     * positions in the adapter, decoration and click handlers all index into this list.
     */
    private List<WorkRecord> mPictureList;
    /**
     * isScrolling is true only while a fling settles, and isScrollSlow is true when the last
     * scroll step moved under 100 px; onBindView defers image loads only when the first is true
     * and the second is false.
     */
    private boolean isScrolling, isScrollSlow;

    private PackRecord mFreeGroup;
    /**
     * padding is the 2dp spacing in pixels; itemWidth is the image width of one column after
     * subtracting three paddings from half the screen width.
     */
    private int padding, itemWidth;
    /**
     * Fill image shown in place of a real fill for the first row while the automatic tutorial is
     * pending, read from preferences with an empty default.
     */
    private String tipPath;
    /**
     * Row whose work the share flow found unfinished; dialog type 1 in onDialogButtonClick reopens
     * that row's work.
     */
    private int selectedPos;
    /**
     * Checked by dialog type 26: when true, the saved video is only announced to the media scanner
     * instead of being copied into the album; saveVideo resets it to false.
     */
    private boolean onlyShowSnackbar;
    /**
     * Row chosen for saving; dialog types 24 and 25 read it to save a picture or a video of that
     * work.
     */
    private int savePos;
    /**
     * Mystery cover drawable, loaded on first use and then shared by every mystery cell.
     */
    private Drawable mysteryDrawable;
    /**
     * Active video renderer; it is cancelled when the view is destroyed or on dialog type 27, and
     * cleared once type 26 arrives.
     */
    private PatternRenderer mVideoHelper;

    private String basePath = null;
    private String basePixelPath = null;
    /**
     * Target path of the video being saved, set in saveVideo and read by dialog type 26.
     */
    private String savePath;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the grid in code rather than from a layout; the fixed id lets the framework save
        // and restore its state, such as the scroll position.
        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setId(R.id.free_recycler_view);
        int localPadding = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        mRecyclerView.setPadding(localPadding, 0, localPadding, 0);
        mRecyclerView.setBackgroundColor(getResources().getColor(R.color.PrimaryBg));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mRecyclerView.setLayoutParams(lp);
        return mRecyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any video render still running so it does not keep working after the grid's view
        // is gone.
        if (mVideoHelper != null) {
            mVideoHelper.cancel();
        }
    }

    @Override
    public boolean onDialogButtonClick(int dialogType) {
        // Returns true when the activity is gone so the dialog treats the click as handled; the
        // only false result is the missing-pattern case of type 1.
        MainActivity act = (MainActivity) getActivity();
        if (act == null) return true;
        switch (dialogType) {
            case 1:
                AppSettings appSettings = AppSettings.INSTANCE;
                MobclickAgent.onEvent(getContext(), "dialog_share_continue");
                WorkRecord wr = mPictureList.get(selectedPos);
                ProgressRecord progressRecord = new WorkRepository().findLatestWork(wr.getId());
                String bitmapPath = wr.getPixelsBitmap();
                if (bitmapPath == null || !new File(bitmapPath).exists() && !bitmapPath.startsWith("local://")) return false;
                act.addSendExtra("pid", true, null, null, wr.getId(), null, null);
                if (progressRecord != null) {
                    act.addSendExtra("wid", true, null, null, progressRecord.getId(), null, null);
                }
                // The stored stitch mode decides which editor opens; the same choice is made in
                // newWork and onClick.
                act.startActivity(appSettings.getStitchMode().getValue() ? StitchActivity.class : CrossStitchActivity.class, true);
                break;
            case 28:
                // Render failure: shows a plain alert whose OK button is tinted with the secondary
                // color after show(), since the button exists only once the dialog is shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.generation_failed);
                builder.setPositiveButton(R.string.ok, null);
                builder.show().getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(getResources().getColor(R.color.secondaryColor));
                break;
            case 27:
                if (mVideoHelper != null) {
                    mVideoHelper.cancel();
                }
                break;
            // The video file at savePath is ready. The renderer is dropped first so no later
            // cancel reaches a finished job, and the permission state then decides whether it is
            // copied to the album now.
            case 26:
                mVideoHelper = null;
                if (onlyShowSnackbar) {
                    SnackbarHelper.showSnackbar(getView(), R.string.save_to_album);
                    // Asks the media scanner to index the file so it appears in the gallery.
                    Intent shareIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    shareIntent.setData(Uri.fromFile(new File(savePath)));
                    act.sendBroadcast(shareIntent);
                    break;
                }
                int state = PermissionUtil.getPermissionState(act);
                switch (state) {
                    case 0:
                        // With permission (state 0) the copy runs on the image executor with
                        // RUN_NOW priority, and the snackbar appears right away without waiting
                        // for the copy. The file name is the app name with spaces removed plus a
                        // timestamp, for example "Name_20240101093000.mp4".
                        Runnable runnable = () -> {
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                            String fileName = getString(com.creative.cross.stitch.relaxing.game.cn.R.string.app_name).replace(" ", "") + "_" + df.format(new Date()) + ".mp4";
                            MediaSaver.saveVideo(getContext(), savePath, "CrossStitch", fileName, "video/mp4");
                        };
                        ImageTaskExecutor.execute(runnable, Priority.RUN_NOW);
                        SnackbarHelper.showSnackbar(getView(), R.string.save_to_album);
                        // Returns early so savePath is not handed to the activity when the save
                        // already started here.
                        return true;
                    case 1:
                        act.readWrite = false;
                        break;
                    case 2:
                        SnackbarHelper.showPermissionSnackbar(act, act.findViewById(R.id.main_content), R.string.permission_write);
                        break;
                }
                // In states 1 and 2 the path is left on the activity instead of being saved here.
                act.savePath = savePath;
                break;
            case 24:
                // Both save choices use savePos, which saveWork sets before it shows the choice
                // dialog.
                savePic(mPictureList.get(savePos).getRecentFill());
                break;
            case 25:
                saveVideo(mPictureList.get(savePos));
                break;
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Column width example: a 1080 px wide screen with a 4 px padding gives 1080 / 2 - 12 =
        // 528 px of image per column.
        padding = getResources().getDimensionPixelOffset(R.dimen.dimen_2dp);
        Point screenSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        itemWidth = screenSize.x / 2 - padding * 3;
        // Must run before the adapter is set, since getItemCount reads mPictureList.
        initDBData();
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new PictureAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration());
        mRecyclerView.addOnScrollListener(new FreeScrollListener());

        // Read here, after the adapter is created, and used by later binds of the first row.
        tipPath = SharedPreferencesUtil.getString(getContext(), "tip_path", "");
    }

    private void initDBData() {
        // Loads the default group's records and reorders them into mPictureList; which rule
        // applies depends on the app's version code (43, 46 and 48 are the cut-offs).
        mFreeGroup = new GroupRepository().findDefaultGroup();
        List<WorkRecord> list = new PictureRepository().listByGroup(mFreeGroup.getId());
        if (DebugConfig.getVersionCode() >= 43) {
            ArrayList<WorkRecord> resultList = new ArrayList<>();
            //教程作品的编号
            AppSettings appSettings = AppSettings.INSTANCE;
            int tutorialNumber = appSettings.getTutorialNumber().getValue();
            boolean isTop = false;
            // Moves the first record whose patternType equals the tutorial number to the front of
            // resultList, followed by the rest. The loop breaks right after list.remove, so
            // iteration never continues over the changed list. isTop records whether the move
            // happened.
            for (WorkRecord wr : list) {
                if (wr.getPatternType() == tutorialNumber) {
                    isTop = list.remove(wr);
                    if (isTop) {
                        resultList.add(wr);
                        resultList.addAll(list);
                    }
                    break;
                }
            }
            // No tutorial record found: resultList keeps the repository order.
            if (resultList.isEmpty()) {
                resultList.addAll(list);
            }
            if (DebugConfig.getVersionCode() < 46) {
                // Before version 46 the order is a seeded partial shuffle; 1 is passed when the
                // tutorial was moved to the front, otherwise 0.
                mPictureList = Shuffler.INSTANCE.partialShuffle(resultList, isTop ? 1 : 0, order -> {
                    // The seed is read from freeOrderRandom. When that is unset (-1), a seed is
                    // derived from the older "freeOrderSeed" preference or, failing that, the
                    // current time, and then stored, so later calls reuse the same value and the
                    // order stays stable.
                    long random = appSettings.getFreeOrderRandom().getValue();
                    if (random == -1) {
                        long settingsRandom = SharedPreferencesUtil.getLong(CrossStitchApp.context, "freeOrderSeed", -1);
                        if (settingsRandom == -1) {
                            random = Shuffler.INSTANCE.nextSeededLong(System.currentTimeMillis(), order);
                        } else {
                            random = Shuffler.INSTANCE.nextSeededLong(settingsRandom, order);
                        }
                        appSettings.getFreeOrderRandom().setValue(random);
                    }
                    return random;
                });
            } else {
                // From version 46 on, a stored JSON array of numbers fixes the order; it is
                // applied only when the array holds more than 5 entries, otherwise resultList
                // stays as built above.
                String freeOrders = appSettings.getFreeOrder().getValue();
                if (!freeOrders.isEmpty()) {
                    try {
                        JSONArray orders = new JSONArray(freeOrders);
                        if (orders.length() > 5) {
                            // resultList is larger than list only when the tutorial was moved out
                            // of list. Before version 48 it stays pinned at the head; from 48 it
                            // goes back into list and is placed by the array like any other
                            // record.
                            if (resultList.size() > list.size()) {
                                WorkRecord tutorial = resultList.get(0);
                                resultList.clear();
                                if (DebugConfig.getVersionCode() < 48) {
                                    resultList.add(tutorial);
                                } else {
                                    list.add(0, tutorial);
                                }
                            } else {
                                resultList.clear();
                            }
                            HashMap<WorkRecord, Integer> recordIntegerMap = new HashMap<>();
                            // For each number in the array, the first remaining record whose
                            // parsed number matches is appended and removed from list. Records
                            // whose number is not in the array are not added to resultList.
                            for (int i = 0; i < orders.length(); i++) {
                                int order = orders.optInt(i);
                                for (WorkRecord record : list) {
                                    Integer value = recordIntegerMap.get(record);
                                    if (value == null) {
                                        // The number comes from the pattern path between the last
                                        // "free" and the last dot; for "/x/free12.png" the
                                        // substring is "12". A path with no such number, or one
                                        // where "free" starts at index 0, is skipped. Parsed
                                        // numbers are cached per record in the map.
                                        String pixelsBitmap = record.getPixelsBitmap();
                                        int start = pixelsBitmap.lastIndexOf("free");
                                        int end = pixelsBitmap.lastIndexOf('.');
                                        if (start > 0 && start + 4 < end) {
                                            try {
                                                value = Integer.parseInt(pixelsBitmap.substring(start + 4, end));
                                                recordIntegerMap.put(record, value);
                                            } catch (NumberFormatException e) {
                                                continue;
                                            }
                                        } else {
                                            continue;
                                        }
                                    }
                                    if (order == value) {
                                        resultList.add(record);
                                        list.remove(record);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mPictureList = resultList;
            }

            return;
        }
        // Before version 43, a group of exactly 14 records is shown as indexes 0, 10 to 13, then 1
        // to 9; any other size keeps the repository order.
        if (list.size() == 14) {
            mPictureList = new ArrayList<>(14);
            mPictureList.add(list.get(0));
            for (int i = 10; i <= 13; i++) {
                mPictureList.add(list.get(i));
            }
            for (int i = 1; i <= 9; i++) {
                mPictureList.add(list.get(i));
            }
        } else {
            mPictureList = list;
        }
    }

    private void newWork(int position) {
        String bitmapPath = mPictureList.get(position).getPixelsBitmap();
        MainActivity act = (MainActivity) getActivity();
        if (bitmapPath == null || !new File(bitmapPath).exists() && !bitmapPath.startsWith("local://") || act == null) return;
        act.addSendExtra("pid", true, null, null, mPictureList.get(position).getId(), null, null);
        act.startActivity(AppSettings.INSTANCE.getStitchMode().getValue() ? StitchActivity.class : CrossStitchActivity.class, true);
    }

    /**
     * Builds the share image: the composed screen bitmap is copied into an ARGB_8888 bitmap with
     * the watermark drawn in the bottom-right corner. For a 1080x1080 image and a 200x80 logo, the
     * logo is drawn at (880, 1000).
     */
    private void savePic(String bitmapPath) {
        if (bitmapPath == null || !new File(bitmapPath).exists()) {
            return;
        }
        File cacheFile = new File(getContext().getCacheDir(), "images");
        if (!cacheFile.exists()) {
            cacheFile.mkdir();
        }
        File filePath = new File(cacheFile, System.currentTimeMillis() + ".png");
        Bitmap bitmap = DisplayUtils.composeScreenBitmap(getActivity(), bitmapPath);
        Bitmap bitmap1 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap1);

        canvas.drawBitmap(bitmap, 0, 0, null);
        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_ic_watermarker);
        canvas.drawBitmap(logoBitmap, bitmap.getWidth() - logoBitmap.getWidth(), bitmap.getHeight() - logoBitmap.getHeight(), null);
        MainActivity act = (MainActivity) getActivity();
        int state = PermissionUtil.getPermissionState(getActivity());
        // State 0 saves straight to the album with a timestamped PNG name and returns. Otherwise
        // the image is written to cache/images under a millisecond name, and its path is left in
        // the activity's savePath.
        switch (state) {
            case 0:
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                String fileName = getString(com.creative.cross.stitch.relaxing.game.cn.R.string.app_name).replace(" ", "") + "_" + df.format(new Date()) + ".png";
                MediaSaver.saveImage(getContext(), bitmap1, "CrossStitch", fileName, "image/png");
                SnackbarHelper.showSnackbar(getView(), R.string.save_to_album);
                return;
            case 1:
                act.readWrite = false;
                break;
            case 2:
                SnackbarHelper.showPermissionSnackbar(act, act.findViewById(R.id.main_content), R.string.permission_write);
                break;
        }
        FileHelper.saveBitmapPng(bitmap1, filePath);
        act.savePath = filePath.getAbsolutePath();
    }

    /**
     * Produces or reuses a cached MP4 for a finished work. The name comes from the pattern file
     * with "png" replaced by "mp4"; "free12.png" becomes "free12.mp4", and a name without "png"
     * such as "a.jpg" becomes "a.jpg.mp4".
     */
    private void saveVideo(WorkRecord wr) {
        File cacheFile = new File(getContext().getCacheDir(), "video");
        if (!cacheFile.exists()) {
            cacheFile.mkdir();
        }
        File pixelsBitmapFile = new File(wr.getPixelsBitmap());
        String mp4Name = pixelsBitmapFile.getName().replace("png", "mp4");
        if (!mp4Name.contains("mp4")) {
            mp4Name += ".mp4";
        }
        File mp4 = new File(cacheFile, mp4Name);
        savePath = mp4.getAbsolutePath();
        onlyShowSnackbar = false;
        // A cached file skips rendering and goes straight to the same save step the render dialog
        // triggers with type 26.
        if (mp4.exists()) {
            onDialogButtonClick(26);
        } else {
            // Wiring: the renderer reports progress to the controller dialog, and the controller
            // reports its buttons back to this fragment. Fill order, pattern and output path must
            // all be set before startRender. An early return leaves the dialog unshown.
            VideoGenerateDialog.VideoGenerateController controller = new VideoGenerateDialog.VideoGenerateController(getContext());
            controller.setListener(this);
            controller.setTitleBySaveMode(false);
            mVideoHelper = new PatternRenderer(getContext());
            mVideoHelper.setListener(controller);
            WorkRepository workRepository = new WorkRepository();
            ProgressRecord progressRecord = workRepository.findFinishedWork(wr.getId());
            if (progressRecord == null) return;
            ArrayList<Integer> fillList = workRepository.getWorkData(progressRecord.getDataId()).getOrderList();
            mVideoHelper.setFillOrder(fillList);
            if (!mVideoHelper.preparePixelBitmapFromPath(wr.getPixelsBitmap())) {
                return;
            }
            mVideoHelper.setOutputPath(savePath);

            controller.show();
            mVideoHelper.startRender(BitmapFactory.decodeFile(progressRecord.getFillBitmap()));
        }
    }

    /**
     * Works without a fill are ignored. A finished work on a device that can encode video gets a
     * picture-or-video choice that returns through dialog types 24 and 25 with savePos; otherwise
     * the latest fill is saved as a picture at once.
     */
    private void saveWork(int position) {
        WorkRecord wr = mPictureList.get(position);
        if (wr.getRecentFill() == null) return;
        if (new WorkRepository().findFinishedWork(wr.getId()) != null && PatternRenderer.canEncodeVideo(getContext())) {
            savePos = position;
            ChooseDialog dialog = new ChooseDialog(getContext());
            dialog.setListener(this);
            dialog.setTitleBySaveMode(true);
            dialog.show();
        } else {
            savePic(wr.getRecentFill());
        }
    }

    private void shareWork(int position) {
        if (mPictureList.get(position) == null) return;
        long id = mPictureList.get(position).getId();
        ProgressRecord progressRecord = new WorkRepository().findLatestWork(id);
        // With no progress, or unfinished progress, a dialog of type 710 is shown and the row is
        // remembered in selectedPos for type 1. A finished work opens the share screen with its
        // pid.
        if (progressRecord == null || progressRecord.getFinished() != 1) {
            BannerDialog dialog = new BannerDialog(getContext());
            dialog.setDialogType(710);
            dialog.setListener(this);
            dialog.show();
            selectedPos = position;
        } else {
            MainActivity act = (MainActivity) getActivity();
            act.addSendExtra("pid", true, null, null, id, null, null);
            act.startActivity(ShareActivity.class, true);
        }
    }

    /**
     * Reloads the record with this id from the repository and rebinds only that row; it stops at
     * the first match and does nothing when the id is not listed.
     */
    public void onWorkChanged(long pictureId) {
        for (int i = 0; i < mPictureList.size(); i++) {
            WorkRecord wr = mPictureList.get(i);
            if (wr.getId() == pictureId) {
                wr = new PictureRepository().getPicture(pictureId);
                mPictureList.set(i, wr);
                mAdapter.notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Gives each cell a padding on every side, doubled above positions 0 and 1 (the first row of
     * two columns) and below the last item, so the outer margins match the gap between two
     * neighbouring cells.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position > 1) {
                outRect.top = padding;
            } else {
                outRect.top = padding * 2;
            }
            if (position != mPictureList.size() - 1) {
                outRect.bottom = padding;
            } else {
                outRect.bottom = padding * 2;
            }
            outRect.left = padding;
            outRect.right = padding;
        }
    }

    /**
     * Holds one grid cell: pictureView shows the pattern at 0.2 alpha, fillView shows the fill or
     * source preview, and taps on the mask or the more button come to onClick.
     */
    private class PictureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView pictureView, fillView;
        private View moreView, newTagView, loadingView;

        public PictureViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.mask).setOnClickListener(this);
            moreView = itemView.findViewById(R.id.more);
            moreView.setOnClickListener(this);
            pictureView = (ImageView) itemView.findViewById(R.id.img);
            fillView = (ImageView) itemView.findViewById(R.id.fills);
            newTagView = itemView.findViewById(R.id.new_tag);
            loadingView = itemView.findViewById(R.id.loading);
            pictureView.setAlpha(0.2f);
        }

        /**
         * Chooses between two layouts: unfilled works show a source preview, while filled works
         * (and the tutorial row) show the fill over the faint pattern. Images come from the
         * ImageLoader memory cache at once or are queued unless a fast fling is running.
         */
        public void onBindView(int position) {
            WorkRecord item = mPictureList.get(position);
            boolean mystery = item.isMystery();
            if (mystery) {
                pictureView.setVisibility(View.VISIBLE);
                pictureView.setImageDrawable(new ColorDrawable(Color.WHITE));
            }
            // Cells are inflated without a parent, so the first bind has to create layout params.
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(-1, -2);
                itemView.setLayoutParams(layoutParams);
            }
            // Height keeps the work's aspect ratio, multiplying before dividing. With itemWidth
            // 528, padding 4 and a 100x150 work, the height is 528 * 150 / 100 + 8 = 800. A zero
            // width falls back to a square.
            layoutParams.width = itemWidth + padding * 2;
            if (item.getWidth() == 0) {
                layoutParams.height = itemWidth + padding * 2;
            } else {
                layoutParams.height = itemWidth * item.getHeight() / item.getWidth() + padding * 2;
            }
            itemView.setLayoutParams(layoutParams);

            AppSettings appSettings = AppSettings.INSTANCE;
            // 未填色的作品；自动教程下的第一项改为显示提示图
            if (item.getRecentFill() == null && (position != 0 || !appSettings.getRecordState().trySetFlags(32L, null)
                    || appSettings.getVideoTutorial().getValue() || !appSettings.isAutoTutorial())) {
                // Unfilled branch. The new tag shows only when a config version is set and the
                // record's getFirebaseVersion() equals it.
                pictureView.setVisibility(View.INVISIBLE);
                moreView.setVisibility(View.INVISIBLE);
                if (AppConfig.configVersion != 0 && item.getFirebaseVersion() == AppConfig.configVersion) {
                    newTagView.setVisibility(View.VISIBLE);
                } else {
                    newTagView.setVisibility(View.INVISIBLE);
                }

                // Mystery works stop here with the shared cover on a fixed red background; no
                // source image is loaded for them.
                if (mystery) {
                    if (mysteryDrawable == null) {
                        mysteryDrawable = getResources().getDrawable(R.drawable.ic_cover_mystery);
                    }
                    fillView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fillView.setBackgroundColor(0xffe54f4f);
                    fillView.setImageDrawable(mysteryDrawable);
                    return;
                } else {
                    fillView.setBackgroundDrawable(null);
                }
                String srcName = null;
                String originSrcPath;
                if (item.hasAllFlags(WorkRecord.FLAG_BIT_4)) {
                    if (item.getSrcBitmap() == null) {
                        if (item.getPixelsBitmap().startsWith("local://")) {
                            srcName = item.getPixelsBitmap().substring(8);
                        } else {
                            srcName = new File(item.getPixelsBitmap()).getName();
                        }
                        if (basePath == null) {
                            basePath = getContext().getFilesDir().getAbsolutePath() + File.separator + "source_bitmap" + File.separator;
                        }
                        originSrcPath = basePath + srcName;
                    } else {
                        originSrcPath = item.getSrcBitmap();
                    }
                } else {
                    if (item.getSrcBitmap().startsWith("local://")) {
                        if (basePath == null) {
                            basePath = getContext().getFilesDir().getAbsolutePath() + File.separator + "source_bitmap" + File.separator;
                        }
                        srcName = item.getSrcBitmap().substring(8);
                        originSrcPath = basePath + srcName;
                    } else {
                        originSrcPath = item.getSrcBitmap();
                    }
                }

                Bitmap bitmap = ImageLoader.getBitmap(originSrcPath);
                if (bitmap != null) {
                    fillView.setImageBitmap(bitmap);
                    fillView.setVisibility(View.VISIBLE);
                } else {
                    fillView.setVisibility(View.INVISIBLE);
                    // During a fast fling the load is skipped; the idle rebind from the scroll
                    // listener loads it later.
                    if (isScrolling && !isScrollSlow) return;
                    if (srcName == null) {
                        ImageLoader.load(new CachedBitmapTask(originSrcPath, fillView), false);
                    } else if (item.hasAllFlags(WorkRecord.FLAG_BIT_4) || item.hasAllFlags(WorkRecord.FLAG_BIT_16)) {
                        String finalOriginSrcPath = originSrcPath;
                        String pixelName = null;
                        String pixelPath;
                        if (item.getPixelsBitmap().startsWith("local://")) {
                            if (basePixelPath == null) {
                                basePixelPath = getContext().getFilesDir().getAbsolutePath() + File.separator + "pixels_bitmap" + File.separator;
                            }
                            pixelName = item.getPixelsBitmap().substring(8);
                            pixelPath = basePixelPath + pixelName;
                        } else {
                            pixelPath = item.getPixelsBitmap();
                        }
                        String finalPixelPath = pixelPath;
                        String finalPixelName = pixelName;
                        CallbackBitmapTask task = new CallbackBitmapTask(fillView, originSrcPath,
                                imageLoader -> composeBitmap(finalPixelPath, item, finalPixelName, finalOriginSrcPath, imageLoader));
                        ImageLoader.load(task, false);
                    } else {
                        SourceBitmapTask sourceBitmapTask = new SourceBitmapTask(srcName, item, null, originSrcPath, fillView);
                        ImageLoader.load(sourceBitmapTask, false);
                    }
                }
            } else {
                // Filled branch, also used for row 0 while the automatic tutorial is pending, in
                // which case tipPath stands for the fill and the more button is hidden.
                String fillPath;
                if (item.getRecentFill() != null) {
                    moreView.setVisibility(View.VISIBLE);
                    fillPath = item.getRecentFill();
                } else {
                    moreView.setVisibility(View.INVISIBLE);
                    fillPath = tipPath;
                }
                newTagView.setVisibility(View.INVISIBLE);
                Bitmap fillBitmap = ImageLoader.getBitmap(fillPath);
                Bitmap pixelBitmap = ImageLoader.getBitmap(item.getPixelsBitmap());
                // Both images cached means the cell is shown at once; a mystery work needs only
                // its fill and keeps the red background instead of a pattern.
                if (fillBitmap != null && (mystery || pixelBitmap != null)) {
                    loadingView.setVisibility(View.INVISIBLE);
                    fillView.setVisibility(View.VISIBLE);
                    fillView.setImageBitmap(fillBitmap);
                    if (!mystery) {
                        fillView.setBackgroundDrawable(null);
                        pictureView.setVisibility(View.VISIBLE);
                        pictureView.setImageBitmap(pixelBitmap);
                    } else {
                        fillView.setBackgroundColor(0xffe54f4f);
                    }
                } else if (isScrolling && !isScrollSlow) {
                    loadingView.setVisibility(View.VISIBLE);
                    fillView.setVisibility(View.INVISIBLE);
                    pictureView.setVisibility(View.INVISIBLE);
                } else {
                    loadingView.setVisibility(View.INVISIBLE);
                    fillView.setVisibility(View.VISIBLE);
                    pictureView.setVisibility(View.VISIBLE);
                    // Cached images are shown; missing ones are cleared first, so a recycled cell
                    // does not keep an old image, and then queued.
                    if (fillBitmap != null) {
                        fillView.setImageBitmap(fillBitmap);
                    } else {
                        fillView.setImageDrawable(null);
                        ImageLoader.load(new CachedBitmapTask(fillPath, fillView), false);
                    }
                    if (!mystery) {
                        if (pixelBitmap != null) {
                            pictureView.setImageBitmap(pixelBitmap);
                        } else {
                            pictureView.setImageDrawable(null);
                            ImageLoader.load(new FileBitmapTask(item.getPixelsBitmap(), pictureView), false);
                        }
                    }
                }
            }
        }

        private Bitmap composeBitmap(String pixelPath, WorkRecord item, String pixelName, String originSrcPath, ImageLoader imageLoader) {
            Bitmap pixelBitmap = ImageLoader.getBitmap(pixelPath);
            Bitmap pixelMask = null;
            if (item.hasAllFlags(WorkRecord.FLAG_BIT_16) && (pixelBitmap != null || pixelName == null)) {
                pixelMask = ImageLoader.getBitmap(pixelPath + "b");
                if (pixelMask == null) {
                    pixelMask = ImageLoader.loadBitmap(pixelPath + "b");
                }
            }
            Bitmap tipBitmap;
            if (pixelBitmap != null) {
                tipBitmap = PatternRenderer2.INSTANCE.buildPreviewBitmap(fillView.getContext(), item, pixelBitmap, pixelMask, -1);
            } else if (pixelName == null) {
                pixelBitmap = FileHelper.decodeBitmap(pixelPath);
                if (pixelBitmap != null) {
                    ImageLoader.putBitmap(pixelPath, pixelBitmap);
                }
                // Without a readable pattern there is no preview, and the task shows nothing.
                if (pixelBitmap == null) return null;
                tipBitmap = PatternRenderer2.INSTANCE.buildPreviewBitmap(fillView.getContext(), item, pixelBitmap, pixelMask, -1);
            } else {
                if (item.hasAllFlags(WorkRecord.FLAG_BIT_16)) {
                    pixelMask = ImageLoader.loadBitmap(FileHelper.copyAssetToFilesDir(fillView.getContext(), pixelName + "b", "pixels_bitmap"));
                }
                item.setPixelsBitmap(FileHelper.copyAssetToFilesDir(fillView.getContext(), pixelName, "pixels_bitmap"));
                new PictureRepository().update(item);
                pixelBitmap = FileHelper.decodeBitmap(pixelPath);
                if (pixelBitmap != null) {
                    ImageLoader.putBitmap(pixelPath, pixelBitmap);
                }
                // Without a readable pattern there is no preview, and the task shows nothing.
                if (pixelBitmap == null) return null;
                tipBitmap = PatternRenderer2.INSTANCE.buildPreviewBitmap(fillView.getContext(), item, pixelBitmap, pixelMask, -1);
            }
            // Saves the preview at the source path and records it, so later binds find a plain
            // srcBitmap, leave srcName null and load the saved file with CachedBitmapTask instead
            // of rebuilding it.
            FileHelper.saveBitmapPng(tipBitmap, new File(originSrcPath));
            item.setSrcBitmap(originSrcPath);
            new PictureRepository().update(item);
            return tipBitmap;
        }

        @Override
        public void onClick(View v) {
            // Ignores taps on cells being removed or not yet laid out.
            if (getAbsoluteAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (v.getId() == R.id.more) {
                View popView = View.inflate(getContext(), R.layout.popup_more, null);
                // Delete is hidden for free patterns; its listener is still set but cannot be
                // reached while the view is gone.
                popView.findViewById(R.id.more_delete).setVisibility(View.GONE);

                PopupWindow popupWindow = new PopupWindow(popView, RecyclerView.LayoutParams.WRAP_CONTENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT, true);

                View.OnClickListener onClickListener = v1 -> {
                    onMoreMenuClick(popupWindow, v1);
                };

                popView.findViewById(R.id.more_new).setOnClickListener(onClickListener);
                popView.findViewById(R.id.more_share).setOnClickListener(onClickListener);
                popView.findViewById(R.id.more_save).setOnClickListener(onClickListener);
                popView.findViewById(R.id.more_delete).setOnClickListener(onClickListener);

                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setAnimationStyle(-1);
                // Finds the button's bottom in content-root coordinates by adding each ancestor's
                // top while walking up the parents; the root must be an ancestor for the loop to
                // end.
                View root = getActivity().findViewById(android.R.id.content);
                int bottom = v.getBottom();
                View parentView = v;
                while (parentView != root) {
                    parentView = (View) parentView.getParent();
                    bottom += parentView.getTop();
                }
                Point point = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(point);
                int bottomHeight = point.y - bottom;

                // The menu is treated as four 48dp rows. If more room than that is left below the
                // button, the popup opens over the button by shifting up its height; otherwise it
                // is shifted up by the menu height so it fits on screen.
                int popupMenuHeight = getResources().getDimensionPixelSize(R.dimen.dimen_48dp) * 4;
                int popupWidth = getResources().getDimensionPixelSize(R.dimen.popup_width);
                if (bottomHeight > popupMenuHeight) {
                    if (point.x - itemView.getRight() > popupWidth) {
                        popupWindow.showAsDropDown(v, 0, -v.getHeight());
                    } else {
                        popupWindow.showAsDropDown(v, 0, -v.getHeight());
                    }
                } else {
                    if (point.x - itemView.getRight() > popupWidth) {
                        popupWindow.showAsDropDown(v, 0, -popupMenuHeight);
                    } else {
                        popupWindow.showAsDropDown(v, 0, -popupMenuHeight);
                    }
                }
            } else {
                WorkRecord wr = mPictureList.get(getAdapterPosition());
                ProgressRecord progressRecord = new WorkRepository().findLatestWork(wr.getId());
                MainActivity act = (MainActivity) getActivity();
                // Row 0 launches the automatic tutorial in StitchActivity under the same three-way
                // check used in onBindView, and stitch mode is then switched on.
                if (getAdapterPosition() == 0) {
                    AppSettings appSettings = AppSettings.INSTANCE;
                    if (appSettings.getRecordState().trySetFlags(32L, null) && ((!appSettings.getVideoTutorial().getValue()))
                            && appSettings.isAutoTutorial()) {
                        act.addSendFlag(64, false);
                        act.addSendFlag(512, false);
                        act.startActivity(StitchActivity.class, true);
                        appSettings.getStitchMode().setValue(true);
                        return;
                    }
                }
                String bitmapPath = wr.getPixelsBitmap();
                if (bitmapPath == null || !new File(bitmapPath).exists() && !bitmapPath.startsWith("local://")) return;
                act.addSendExtra("pid", true, null, null, wr.getId(), null, null);

                if (progressRecord != null) {
                    act.addSendExtra("wid", true, null, null, progressRecord.getId(), null, null);
                } else if (wr.getFirebaseVersion() != 0) {
                    wr.setFirebaseVersion(0);
                    new PictureRepository().update(wr);
                    mAdapter.notifyItemChanged(getAdapterPosition());
                }
                act.startActivity(AppSettings.INSTANCE.getStitchMode().getValue() ? StitchActivity.class : CrossStitchActivity.class, true);
            }
        }

        /**
         * Logs an analytics event for the chosen entry, runs the matching action for the current
         * row, and dismisses the popup whatever entry was chosen.
         */
        private void onMoreMenuClick(PopupWindow popupWindow, View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            switch (v.getId()) {
                case R.id.more_new:
                    MobclickAgent.onEvent(getContext(), "popup_new");
                    newWork(getAdapterPosition());
                    break;
                case R.id.more_share:
                    MobclickAgent.onEvent(getContext(), "popup_share");
                    shareWork(getAdapterPosition());
                    break;
                case R.id.more_save:
                    MobclickAgent.onEvent(getContext(), "popup_save");
                    saveWork(getAdapterPosition());
                    break;
            }
            popupWindow.dismiss();
        }
    }

    private class PictureAdapter extends RecyclerView.Adapter<PictureViewHolder> {

        @Override
        public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so onBindView supplies the layout params.
            View view = View.inflate(getContext(), R.layout.item_picture, null);
            return new PictureViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PictureViewHolder holder, int position) {
            holder.onBindView(position);
        }

        @Override
        public int getItemCount() {
            return mPictureList.size();
        }

    }

    /**
     * Tracks fling state for onBindView. When scrolling stops, every visible cell is rebound so
     * loads skipped during the fling run then.
     */
    private class FreeScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch (newState) {
                // Only SETTLING counts as scrolling; dragging by finger sets isScrolling to false,
                // so images still load while the finger moves.
                case RecyclerView.SCROLL_STATE_SETTLING:
                    isScrolling = true;
                    break;
                default:
                    isScrolling = false;
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            mAdapter.notifyDataSetChanged();
                            break;
                    }
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Measured on each scroll callback; a step under 100 px counts as slow, letting loads
            // run even while a fling settles.
            isScrollSlow = Math.abs(dy) < 100;
        }

    }
}
