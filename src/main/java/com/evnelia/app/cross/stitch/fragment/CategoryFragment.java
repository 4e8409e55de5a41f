package com.evnelia.app.cross.stitch.fragment;

import android.content.Context;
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
import com.evnelia.app.cross.stitch.image.task.CachedBitmapTask;
import com.evnelia.app.cross.stitch.image.task.SourceBitmapTask;
import com.evnelia.app.cross.stitch.model.DownloadTask;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.util.FormatUtil;
import com.evnelia.app.cross.stitch.view.CategoryCoverImageView;
import com.ixtafen.img_loader.ImageLoader;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class CategoryFragment extends Fragment {
  /**
   * Built lazily on the first local cover and reused by every later bind.
   */
  private String basePath = null;
  private RecyclerView mRecyclerView;
  private CategoryAdapter mAdapter;
  private LinearLayoutManager mLayoutManager;
  private List<PackRecord> mList;
  private int categoryId;
  private BitmapDrawable defaultDrawable;
  /**
   * True while the last scroll step moved less than 100 pixels vertically, so a slow settle still
   * lets loads start.
   */
  private boolean isScrollSlow;
  /**
   * True only while the list is settling after a fling; binds made during that time show the
   * placeholder without starting loads.
   */
  private boolean isScrolling;
  private int padding;

  private void initNetImg() {
    ArrayList<Long[]> list = new ArrayList<>();
    for (int i = 0; i < mList.size(); i++) {
      PackRecord packRecord = mList.get(i);
      String cover = packRecord.getCover();
      if (cover != null && cover.startsWith("gs://")) {
        list.add(new Long[]{Long.parseLong(cover.substring(5)), packRecord.getId()});
      }
    }
    if (list.size() > 0) {
      Intent intent = new Intent();
      intent.setAction(MainActivity.DOWNLOAD_TASK_ACTION);
      intent.putExtra("ids", list);
      getContext().sendBroadcast(intent);
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The view is built in code with match-parent size on both axes (-1), so no layout file is
    // inflated.
    mRecyclerView = new RecyclerView(getContext());
    int dp2 = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
    mRecyclerView.setPadding(dp2, 0, dp2, 0);
    mRecyclerView.setBackgroundColor(getResources().getColor(R.color.PrimaryBg));
    mRecyclerView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
    return mRecyclerView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    defaultDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_pic_loading);
    mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
    mRecyclerView.setLayoutManager(mLayoutManager);
    // The "id" argument must be present, since the list is loaded from that category.
    categoryId = getArguments().getInt("id");
    // A null result from the repository becomes an empty list, so the adapter can always call
    // size() on mList.
    mList = new GroupRepository().listGroupsByCategory(categoryId);
    if (mList == null) {
      mList = new ArrayList<>();
    }
    Collections.sort(mList, new ItemComparator());
    padding = this.getResources().getDimensionPixelOffset(R.dimen.dimen_4dp);
    mAdapter = new CategoryAdapter();
    mRecyclerView.setAdapter(mAdapter);
    mRecyclerView.addItemDecoration(new SpaceItemDecoration());
    mRecyclerView.addOnScrollListener(new ScrollListener());
  }

  /**
   * Reloads only the matching record from the repository, because its cover changed in storage,
   * and redraws that single row. The loop stops at the first match.
   */
  public void updateCover(long id) {
    GroupRepository groupRepository = new GroupRepository();
    for (int i = 0; i < mList.size(); i++) {
      if (mList.get(i).getId() == id) {
        mList.set(i, groupRepository.getGroup(id));
        mAdapter.notifyItemChanged(i);
        return;
      }
    }
  }

  /**
   * Redraws the matching row without reloading it; use this when the in-memory record already
   * holds the new values.
   */
  public void updateGroupInfo(long id) {
    for (int i = 0; i < mList.size(); i++) {
      if (mList.get(i).getId() == id) {
        mAdapter.notifyItemChanged(i);
        return;
      }
    }
  }

  /**
   * Replaces the whole list with a fresh query and re-sorts it the same way as the first load. It
   * then asks for downloads of any covers that are still remote. A null query result leaves the
   * current list untouched.
   */
  public void addGroup() {
    List<PackRecord> newList = new GroupRepository().listGroupsByCategory(categoryId);
    if (newList == null) {
      return;
    }
    mList = newList;
    Collections.sort(mList, new ItemComparator());
    mAdapter.notifyDataSetChanged();
    initNetImg();
  }

  /**
   * Unlocks every row whose uniqueId is in ids, in memory only, so the price label hides on the
   * rebind.
   */
  public void updateOnLogin(Set<Integer> ids) {
    for (int i = 0; i < mList.size(); i++) {
      if (ids.contains(mList.get(i).getUniqueId())) {
        mList.get(i).setEnable(1);
        mAdapter.notifyItemChanged(i);
      }
    }
  }

  /**
   * uniqueId大于80的排在前面并按降序，其余按升序排在后面。
   */
  private class ItemComparator implements Comparator<PackRecord> {
    /**
     * For example, uniqueIds 5, 90, 20 and 100 sort to 100, 90, 5, 20.
     */
    @Override
    public int compare(PackRecord o1, PackRecord o2) {
      if (!(o1.getUniqueId() > 80)) {
        if (!(o2.getUniqueId() > 80)) {
          return o1.getUniqueId() - o2.getUniqueId();
        } else {
          return 1;
        }
      } else {
        if (!(o2.getUniqueId() > 80)) {
          return -1;
        } else {
          return o2.getUniqueId() - o1.getUniqueId();
        }
      }
    }
  }

  public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      // Adds space above the first row and below the last. A list with one row gets both.
      int pos = parent.getChildAdapterPosition(view);
      if (pos == 0) {
        outRect.top = padding;
      }
      if (pos == mList.size() - 1) {
        outRect.bottom = padding;
      }
    }
  }

  private class CategoryAdapter extends RecyclerView.Adapter {

    @Override
    public int getItemCount() {
      return mList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      ((GroupViewHolder) holder).onBindView(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_category, null);
      return new GroupViewHolder(view);
    }
  }

  private class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private CategoryCoverImageView coverImage;
    private TextView nameText;
    private View newTagView;
    private TextView coinsText;

    public GroupViewHolder(@NonNull View itemView) {
      super(itemView);
      itemView.findViewById(R.id.mask).setOnClickListener(this);
      nameText = itemView.findViewById(R.id.name_text);
      coverImage = itemView.findViewById(R.id.img);
      newTagView = itemView.findViewById(R.id.new_tag);
      coinsText = itemView.findViewById(R.id.coins);
    }

    /**
     * Chooses the cover source, shows the price only for locked packs, and shows the new tag only
     * when a non-zero config version equals the record's version.
     */
    public void onBindView(int pos) {
      PackRecord itemRecord = mList.get(pos);
      nameText.setText(itemRecord.getDisplayName(getContext()));
      String cover;
      if (itemRecord.getMystery() == 1) {
        // Mystery packs share one cover path stored in preferences. If none is stored, the empty
        // default falls through to the plain-path branch.
        cover = SharedPreferencesUtil.getString(getContext(), "mystery_path", "");
      } else {
        cover = itemRecord.getCover();
      }
      if (itemRecord.getEnable() == 1) {
        coinsText.setVisibility(View.INVISIBLE);
      } else {
        coinsText.setVisibility(View.VISIBLE);
        coinsText.setText(FormatUtil.formatThousands(itemRecord.getPrice()));
      }
      if (AppConfig.configVersion == 0 || itemRecord.getFirebaseVersion() != AppConfig.configVersion) {
        newTagView.setVisibility(View.INVISIBLE);
      } else {
        newTagView.setVisibility(View.VISIBLE);
      }
      if (cover.startsWith("local:") && itemRecord.getUniqueId() > 31) { // uniqueId大于31的本地封面改为下载。
        DownloadTask task = new DownloadTask();
        task.setTaskId(0L);
        task.setIsGroup(1);
        task.setUrl("http://cdn.example/CrossStitchJoy/"+cover.substring(8));
        cover = "gs://" + new DownloadTaskRepository().insert(task);
        itemRecord.setCover(cover);
        new GroupRepository().update(itemRecord);
      }
      String path;
      if (cover.startsWith("gs://")) { // 需要下载
        coverImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        coverImage.setImageDrawable(defaultDrawable);
        // Skipped during a fast fling. The scroll listener rebinds all rows when the fling ends,
        // which starts the skipped requests.
        if (!isScrolling || isScrollSlow) {
          Intent intent = new Intent();
          intent.setAction(MainActivity.DOWNLOAD_TASK_ACTION);
          intent.putExtra("tid", Long.parseLong(cover.substring(5)));
          intent.putExtra("gid", itemRecord.getId());
          getContext().sendBroadcast(intent);
        }
      } else {
        String sourceName = null;
        if (cover.startsWith("local:")) {
          if (basePath == null) {
            basePath = getContext().getFilesDir().getAbsolutePath() + File.separator + "source_bitmap" + File.separator;
          }
          sourceName = cover.substring(8);
          path = basePath + sourceName;
        } else {
          path = cover;
        }
        // A cached bitmap is shown right away. Otherwise the placeholder stays up until the async
        // task fills coverImage.
        Bitmap bitmap = ImageLoader.getBitmap(path);
        if (bitmap != null) {
          coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
          coverImage.setImageBitmap(bitmap);
        } else {
          coverImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
          coverImage.setImageDrawable(defaultDrawable);
          if (!isScrolling || isScrollSlow) {
            // sourceName is set only for local covers, so it selects the decoding task: the source
            // task decodes from the app's files, and the cached task reads the path directly.
            if (sourceName == null) {
              ImageLoader.load(new CachedBitmapTask(path, coverImage), false);
            } else {
              ImageLoader.load(new SourceBitmapTask(sourceName, null, itemRecord, path, coverImage), false);
            }
          }
        }
      }
    }

    @Override
    public void onClick(View v) {
      // Guards against taps on a row that is being removed or rebound.
      int pos = getAdapterPosition();
      if (pos == RecyclerView.NO_POSITION) return;
      PackRecord item = mList.get(pos);
      // The first open clears the new tag by setting the record's version to 0 and saving it.
      if (AppConfig.configVersion != 0 && item.getFirebaseVersion() == AppConfig.configVersion) {
        item.setFirebaseVersion(0);
        new GroupRepository().update(item);
      }
      MainActivity activity = ((MainActivity) getActivity());
      activity.addSendExtra("gid", true, null, null
        , item.getId(), null, null);
      activity.startActivity(GroupActivity.class, true);
    }
  }

  private class ScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
      // Idle and dragging both end a fling. If one was in progress, every row is rebound, so the
      // covers skipped while settling now load.
      switch (newState) {
        case RecyclerView.SCROLL_STATE_IDLE:
        case RecyclerView.SCROLL_STATE_DRAGGING:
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
      isScrollSlow = Math.abs(dy) < 100;
    }
  }
}
