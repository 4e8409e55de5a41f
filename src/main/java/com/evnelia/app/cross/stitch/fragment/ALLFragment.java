package com.evnelia.app.cross.stitch.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.AppConfig;
import com.evnelia.app.cross.stitch.activity.GroupActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.dao2.DownloadTaskRepository;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.image.task.CachedBitmapTask;
import com.evnelia.app.cross.stitch.image.task.SourceBitmapTask;
import com.evnelia.app.cross.stitch.model.DownloadTask;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.util.FormatUtil;
import com.evnelia.app.cross.stitch.view.CategoryCoverImageView;
import com.ixtafen.img_loader.ImageLoader;
import com.ixtafen.img_loader.thread.ImageTaskExecutor;
import com.ixtafen.img_loader.thread.Priority;
import com.ixtafen.policy.EwPolicySDK;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.transmit.TransmitActivity;
import com.ixtafen.util.DateUtils;
import com.ixtafen.util.JsonFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class ALLFragment extends Fragment {
    private static final String TAG = "Test";

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private GroupAdapter mAdapter;
    /**
     * Backing list for the adapter, set in onViewCreated before the adapter is attached; addGroup
     * and addGroups replace it as a whole.
     */
    private List<PackRecord> mList;

    private int padding;
    /**
     * Directory prefix under the app's files dir for local covers, built on the first local bind
     * and reused after that.
     */
    private String basePath = null;
    private BitmapDrawable defaultDrawable;
    /**
     * True while the list is settling after a fling; ScrollListener sets it, and binding reads it
     * to hold back image loads and download requests.
     */
    private boolean isScrolling;
    /**
     * True when the last scroll step moved fewer than 100 pixels vertically, which lets binding
     * load images even while the list settles.
     */
    private boolean isScrollSlow;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is a bare RecyclerView that matches its parent (-1 is MATCH_PARENT), with 2dp
        // side padding and no top or bottom padding; SpaceItemDecoration adds the space at the
        // ends.
        mRecyclerView = new RecyclerView(getContext());
        int left = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        int top = 0;
        int right = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        int bottom = 0;
        mRecyclerView.setPadding(left, top, right, bottom);
        mRecyclerView.setBackgroundColor(getResources().getColor(R.color.PrimaryBg));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        mRecyclerView.setLayoutParams(params);
        return mRecyclerView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Placeholder shown in a cover view until its real bitmap is ready.
        defaultDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_pic_loading);
        mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        GroupRepository groupRepository = new GroupRepository();
        // mList must be set before the adapter is attached, since getItemCount and binding read it
        // directly; a null result falls back to an empty list so both still work.
        mList = groupRepository.listVisibleGroups();
        if (mList == null) {
            // 防止出问题
            mList = new ArrayList<>();
        }

        padding = getResources().getDimensionPixelOffset(R.dimen.dimen_4dp);

        mAdapter = new GroupAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addItemDecoration(new SpaceItemDecoration());
        mRecyclerView.addOnScrollListener(new ScrollListener());

        // Runs last, so the list is already in place while the stale-content check may start its
        // background job.
        checkIsLackImages();
    }

    /**
     * Uses the first group's visible date as a freshness marker: when it is positive and more than
     * five days behind today, the local JSON config is replayed on the image executor. Example:
     * visible date 100 on day 106 gives 105 < 106, so the job runs; on day 105 it does not.
     */
    private void checkIsLackImages() {
        if (mList.size() > 0) {
            int visibleDate = mList.get(0).getVisibleDate();
            if (visibleDate > 0) {
                if (visibleDate + 5 < DateUtils.toDays(EwPolicySDK.getCurrentTime())) {
                    ImageTaskExecutor.execute(() -> {
                        File configDir = new File(getContext().getFilesDir(), "config");
                        File file = new File(configDir, "cross_stitch_joy.json");
                        if (file.exists()) {
                            JSONObject json = JsonFileUtil.readJson(file);
                            GroupRepository groupRepository = new GroupRepository();
                            DownloadTaskRepository downloadTaskRepository = new DownloadTaskRepository();
                            PictureRepository pictureRepository = new PictureRepository();
                            try {
                                // Groups whose unique id is already enabled are left untouched;
                                // every other numeric top-level key is rebuilt from its JSON
                                // entry.
                                Set<Integer> enabledUniqueIds = groupRepository.getEnabledUniqueIds();
                                Set<Integer> categoryIds = new HashSet<>();

                                // Day number since the epoch, 86400000 being milliseconds per day;
                                // a group visible on or before this day adds its category to
                                // categoryIds.
                                final int today = (int) (System.currentTimeMillis() / 86400000L);
                                Iterator<String> keys = json.keys();
                                while (keys.hasNext()) {
                                    int cloudId;
                                    try {
                                        // Non-numeric keys are skipped instead of failing the
                                        // whole import.
                                        cloudId = Integer.parseInt(keys.next());
                                    } catch (NumberFormatException ignore) {
                                        continue;
                                    }
                                    if (enabledUniqueIds.contains(cloudId)) {
                                        continue;
                                    }
                                    PackRecord group = groupRepository.findByUniqueId(cloudId);
                                    long groupId;
                                    JSONObject group_json = json.getJSONObject("" + cloudId);
                                    if (group == null) {
                                        group = new PackRecord();
                                        if (group_json.opt("mystery") != null && group_json.getBoolean("mystery")) {
                                            group.setMystery(1);
                                        } else {
                                            DownloadTask downloadTask = new DownloadTask();
                                            downloadTask.setTaskId(0);
                                            downloadTask.setIsGroup(1);
                                            downloadTask.setUrl("http://cdn.example/CrossStitchJoy/" + group_json.getString("cover"));
                                            long downloadId = downloadTaskRepository.insert(downloadTask);
                                            group.setCover("gs://" + downloadId);
                                        }
                                        group.setUniqueId(cloudId);
                                        group.setEnable(2);
                                        group.setPrice(group_json.getInt("price"));
                                        group.setVisibleDate(group_json.getInt("visibleData"));
                                        group.setFirebaseVersion(AppConfig.configVersion);
                                        group.setCategoryId(group_json.getInt("category"));
                                        groupId = groupRepository.insert(group);
                                    } else {
                                        // An existing group keeps its row but loses all its
                                        // pictures, together with any download tasks their pixel
                                        // bitmaps point to, before the pictures are added again
                                        // below.
                                        groupId = group.getId();
                                        // 删除已有图片及其下载任务
                                        List<WorkRecord> list = pictureRepository.listByGroup(groupId);
                                        for (int j = 0; j < list.size(); j++) {
                                            WorkRecord picture = list.get(j);
                                            String lineBitmap = picture.getPixelsBitmap();
                                            if (lineBitmap != null && lineBitmap.startsWith("gs://")) {
                                                try {
                                                    DownloadTask downloadTask = downloadTaskRepository.findTask(Long.parseLong(lineBitmap.substring(5)));
                                                    if (downloadTask != null) {
                                                        downloadTaskRepository.delete(downloadTask);
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                            pictureRepository.delete(picture.getId());
                                        }
                                    }
                                    if (group.getVisibleDate() <= today) {
                                        categoryIds.add(group.getCategoryId());
                                    }

                                    // Pictures are keyed 1, 2, 3 and so on, and the first missing
                                    // number ends the group; the group is then reloaded and takes
                                    // its enable value from JSON. Example: keys 1 and 2 present
                                    // and 3 absent give two pictures.
                                    int pos = 0;
                                    while (true) {
                                        pos++;
                                        if (group_json.opt("" + pos) == null) {
                                            group = groupRepository.getGroup(groupId);
                                            group.setEnable(group_json.getInt("enable"));
                                            groupRepository.update(group);
                                            break;
                                        }
                                        WorkRecord picture = new WorkRecord();
                                        picture.setGroupId(groupId);
                                        picture.setColors(32);
                                        picture.setFirebaseVersion(AppConfig.configVersion);
                                        JSONObject picture_json = group_json.getJSONObject("" + pos);

                                        DownloadTask downloadTask = new DownloadTask();
                                        downloadTask.setUrl("http://cdn.example/CrossStitchJoy/" + picture_json.getString("path"));
                                        downloadTask.setIsGroup(0);
                                        downloadTask.setTaskId(0);
                                        picture.setPixelsBitmap("gs://" + downloadTaskRepository.insert(downloadTask));

                                        if (group_json.opt("mystery") != null && group_json.getBoolean("mystery")) {
                                            picture.setMystery(true);
                                        } else {
                                            downloadTask = new DownloadTask();
                                            downloadTask.setUrl("http://cdn.example/CrossStitchJoy/" + picture_json.getString("srcPath"));
                                            downloadTask.setIsGroup(0);
                                            downloadTask.setTaskId(0);
                                            picture.setSrcBitmap("gs://" + downloadTaskRepository.insert(downloadTask));
                                        }

                                        pictureRepository.insert(picture);
                                    }
                                }
                            } catch (JSONException e) {
                                // A JSON error ends the whole import, so keys after the failing
                                // one are not processed.
                                e.printStackTrace();
                            }
                        }
                    }, Priority.RUN_NOW);
                }
            }
        }
    }

    /**
     * Binds one card from mList by position; taps on the child view with id mask go to onClick.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;
        private CategoryCoverImageView coverView;
        private View newTagView;
        private TextView coinsText;

        public GroupViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.mask).setOnClickListener(this);
            nameText = itemView.findViewById(R.id.name_text);
            coverView = itemView.findViewById(R.id.img);
            newTagView = itemView.findViewById(R.id.new_tag);
            coinsText = itemView.findViewById(R.id.coins);
        }

        public void onBindView(int position) {
            final PackRecord group = mList.get(position);
            nameText.setText(group.getDisplayName(getContext()));

            // Mystery groups take their cover from the stored mystery_path preference, or an empty
            // string if it is unset, instead of their own cover field.
            String cover;
            if (group.getMystery() == 1) {// 神秘玩法使用别的封面
                cover = SharedPreferencesUtil.instance.getString(getContext(), "mystery_path", "");
            } else {
                cover = group.getCover();
            }

            // An enable value of 1 hides the price; INVISIBLE keeps the text's space so the card
            // layout does not shift.
            if (group.getEnable() == 1) {
                coinsText.setVisibility(View.INVISIBLE);
            } else {
                coinsText.setVisibility(View.VISIBLE);
                coinsText.setText(FormatUtil.formatThousands(group.getPrice()));
            }

            // 显示new
            if (AppConfig.configVersion != 0 && group.getFirebaseVersion() == AppConfig.configVersion) {
                newTagView.setVisibility(View.VISIBLE);
            } else {
                newTagView.setVisibility(View.INVISIBLE);
            }

            String path = null;

            if (cover.startsWith("local:") && group.getUniqueId() > 31) {
                DownloadTask downloadTask = new DownloadTask();
                downloadTask.setTaskId(0);
                downloadTask.setIsGroup(1);
                downloadTask.setUrl("http://cdn.example/CrossStitchJoy/" + cover.substring(8));
                long tid = new DownloadTaskRepository().insert(downloadTask);
                cover = "gs://" + tid;
                group.setCover(cover);
                new GroupRepository().update(group);
            }

            // Download-backed covers show the placeholder and, unless a fast fling is in progress,
            // broadcast the task id and group id to MainActivity's download action.
            if (cover.startsWith("gs://")) {
                coverView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                coverView.setImageDrawable(defaultDrawable);
                if (!isScrolling || isScrollSlow) {
                    Intent intent = new Intent();
                    intent.setAction(MainActivity.DOWNLOAD_TASK_ACTION);
                    long downloadTaskId = Long.parseLong(cover.substring(5));
                    intent.putExtra("tid", downloadTaskId);
                    intent.putExtra("gid", group.getId());
                    getContext().sendBroadcast(intent);
                }
            } else {
                String name = null;
                // A local cover resolves to a file under files/source_bitmap and is decoded by
                // SourceBitmapTask with the file name; any other cover is used as a path for
                // CachedBitmapTask.
                if (cover.startsWith("local:")) {
                    if (basePath == null) {
                        basePath = getContext().getFilesDir().getAbsolutePath() + File.separator + "source_bitmap" + File.separator;
                    }
                    path = basePath + cover.substring(8);
                    name = cover.substring(8);
                } else {
                    path = cover;
                }

                ImageLoader imageLoader = ImageLoader.instance;
                // A cache hit is shown at once, cropped to fill. A miss shows the centered
                // placeholder and starts a load only when not flinging fast; rows skipped this way
                // load when the fling ends and the adapter refreshes.
                Bitmap bp = imageLoader.getCachedBitmap(path);
                if (bp != null) {
                    coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    coverView.setImageBitmap(bp);
                } else {
                    coverView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    coverView.setImageDrawable(defaultDrawable);
                    if (!isScrolling || isScrollSlow) {
                        if (name == null) {
                            CachedBitmapTask task = new CachedBitmapTask(path, coverView);
                            imageLoader.loadImage(task, false);
                        } else {
                            SourceBitmapTask imageTask = new SourceBitmapTask(name, null, group, path, coverView);
                            imageLoader.loadImage(imageTask, false);
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION (-1) means the holder has no adapter position, for example while being
            // removed, so the tap is ignored.
            if (getAdapterPosition() == -1) {
                return;
            }
            int position = getAdapterPosition();
            final PackRecord group = mList.get(position);

            // Opening a group clears its new tag by zeroing its version and saving the group.
            if (AppConfig.configVersion != 0 && group.getFirebaseVersion() == AppConfig.configVersion) {
                group.setFirebaseVersion(0);
                new GroupRepository().update(group);
            }
            // The group id is passed through TransmitActivity's send extras before GroupActivity
            // starts; the cast requires the host to be MainActivity.
            TransmitActivity activity = (MainActivity) getActivity();
            activity.addSendExtra("gid", true, null, null, group.getId(), null, null);
            activity.startActivity(GroupActivity.class, true);
        }
    }

    /**
     * Adds padding above the first item and below the last; with a single item, both apply.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int itemPosition = parent.getChildAdapterPosition(view);
            if (itemPosition == 0) {
                outRect.top = padding;
            }
            if (itemPosition == mList.size() - 1) {
                outRect.bottom = padding;
            }
        }
    }

    /**
     * Plain adapter over mList with one view type; each row inflates item_category and hands
     * binding to GroupViewHolder.
     */
    private class GroupAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            GroupViewHolder viewHolder = (GroupViewHolder) holder;
            viewHolder.onBindView(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with a null parent ignores the layout_ attributes on the layout's root.
            View view = View.inflate(getContext(), R.layout.item_category, null);
            return new GroupViewHolder(view);
        }
    }

    /**
     * Reloads the visible groups, replaces the whole list, then requests any pending cover
     * downloads; a null result keeps the current list.
     */
    public void addGroup() {
        GroupRepository groupRepository = new GroupRepository();
        List<PackRecord> list = groupRepository.listVisibleGroups();
        if (list == null) {
            return;
        }
        mList = list;
        mAdapter.notifyDataSetChanged();
        initNetImg();
    }

    /**
     * Handles groups added at the top. When the reloaded list is longer, the extra count is
     * reported as inserted at position 0 and the list scrolls back to the top after 500 ms.
     * Example: 10 shown and 12 loaded gives diff 2, inserted at positions 0 and 1. A list of equal
     * or shorter length changes nothing.
     */
    public void addGroups() {
        GroupRepository repository = new GroupRepository();
        List<PackRecord> list = repository.listVisibleGroups();
        if (list == null || mList == null) {
            return;
        }
        if (list.size() > mList.size()) {
            int diff = list.size() - mList.size();
            mList = list;
            mAdapter.notifyItemRangeInserted(0, diff);
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.scrollToPosition(0);
                }
            }, 500);
            initNetImg();
        }
    }

    private void initNetImg() {
        ArrayList<Long[]> list = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
            PackRecord group = mList.get(i);
            if (group.getCover() != null && group.getCover().startsWith("gs://")) {
                long downloadTaskId = Long.parseLong(group.getCover().substring(5));
                list.add(new Long[]{downloadTaskId, group.getId()});
            }
        }
        if (list.size() > 0 && getContext() != null) {
            Intent intent = new Intent();
            intent.setAction(MainActivity.DOWNLOAD_TASK_ACTION);
            intent.putExtra("ids", list);
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * Swaps in a freshly loaded copy of the group with this id, so a changed cover field shows on
     * rebind; only the first match is updated.
     */
    public void updateCover(long gid) {
        GroupRepository groupRepository = new GroupRepository();
        for (int i = 0; i < mList.size(); i++) {
            PackRecord group = mList.get(i);
            if (group.getId() == gid) {
                group = groupRepository.getGroup(gid);
                mList.set(i, group);
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Rebinds the matching row without reloading the record, so only state already held in the
     * in-memory group is shown.
     */
    public void updateGroupInfo(long gid) {
        for (int i = 0; i < mList.size(); i++) {
            PackRecord group = mList.get(i);
            if (group.getId() == gid) {
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Marks each listed group whose unique id is in the set as enabled, in memory only, and
     * rebinds its row; no repository write is made here.
     */
    public void updateOnLogin(Set<Integer> online) {
        for (int i = 0; i < mList.size(); i++) {
            PackRecord group = mList.get(i);
            if (online.contains(group.getUniqueId())) {
                mList.get(i).setEnable(1);
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Drives isScrolling from RecyclerView's states: settling after a fling sets it, while idle or
     * a new drag clears it.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    // Leaving a fling refreshes every row, so covers skipped during the fling are
                    // loaded or requested now.
                    if (isScrolling) {
                        mAdapter.notifyDataSetChanged();
                    }
                    isScrolling = false;
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    isScrolling = true;
                    break;
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Example: dy of 60 counts as slow, while dy of 150 or -150 does not.
            isScrollSlow = Math.abs(dy) < 100;
        }
    }
}
