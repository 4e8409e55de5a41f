package com.evnelia.app.cross.stitch.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.AppConfig;
import com.evnelia.app.cross.stitch.activity.GroupActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.image.task.CachedBitmapTask;
import com.evnelia.app.cross.stitch.image.task.SourceBitmapTask;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.util.FormatUtil;
import com.evnelia.app.cross.stitch.view.CategoryCoverImageView;
import com.ixtafen.img_loader.ImageLoader;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.transmit.TransmitActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PurchasedFragment extends BaseHomeFragment{

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private CategoryAdapter mAdapter;
    private GroupRepository mGroupService;
    /**
     * Read by the adapter, the item decoration and every view holder, so it must hold the current
     * data before any of them run.
     */
    private List<PackRecord> mList;
    private View noStitchView;
    private int padding;

    private BitmapDrawable defaultDrawable;
    /**
     * True only while the list is settling after a fling; binding uses it to put off image work.
     */
    private boolean isScrolling;
    /**
     * True when the last scroll step moved fewer than 100 pixels, so slow flings still load
     * covers.
     */
    private boolean isScrollSlow;

    /**
     * Built lazily on the first local cover and reused for every later one.
     */
    private String basePath = null;

    @Override
    public void initData() {
        defaultDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_pic_loading);
        mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mGroupService = new GroupRepository();

        mList = mGroupService.listPurchasedGroups();
        // A null result becomes an empty list so later size checks and getItemCount never see
        // null.
        if (mList == null) {
            mList = new ArrayList<>();
        }
        // The empty view is shown here only at first load; onResume swaps it back once purchases
        // appear.
        if (mList.isEmpty()) {
            noStitchView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.INVISIBLE);
        }
        // Applied by SpaceItemDecoration only above the first row and below the last.
        padding = getResources().getDimensionPixelOffset(R.dimen.dimen_4dp);
        mAdapter = new CategoryAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addItemDecoration(new SpaceItemDecoration());
        mRecyclerView.addOnScrollListener(new ScrollListener());
    }

    @Override
    public View initView() {
        View view = mInflater.inflate(R.layout.fragment_puchased, null);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        noStitchView = view.findViewById(R.id.no_stitch);
        setHasOptionsMenu(false);
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        List<PackRecord> newList = mGroupService.listPurchasedGroups();
        // Only a change in count triggers a refresh, so a list of the same size keeps the old
        // entries.
        if (newList.size() != mList.size()) {
            mList = newList;
            // A non-empty list arriving after an empty start hides the empty view and shows the
            // list again.
            if (noStitchView.getVisibility() == View.VISIBLE) {
                noStitchView.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setToolbarInfo() {
        mToolbar.setTitle(R.string.menu_purchased);
    }

    @Override
    protected boolean hasToolBar() {
        return true;
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // For example, dy of 40 marks the scroll as slow and dy of 150 does not.
            isScrollSlow = Math.abs(dy) < 100;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                // When a fling ends or the user grabs the list, any rows bound during the fling
                // are rebound, so covers skipped then are now requested.
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    if (isScrolling)  {
                        mAdapter.notifyDataSetChanged();
                    }
                    isScrolling = false;
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    isScrolling = true;
                    break;
            }
        }
    }

    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // With five items, position 0 gets top padding and position 4 gets bottom padding; a
            // single item gets both.
            int pos = parent.getChildAdapterPosition(view);
            if (pos == 0) {
                outRect.top = padding;
            }
            if (pos == mList.size() - 1) {
                outRect.bottom = padding;
            }
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            holder.onBindView(position);
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = View.inflate(getContext(), R.layout.item_category, null);
            return new CategoryViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;
        private CategoryCoverImageView coverImage;
        private TextView coinsText;
        private View newTagView;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.findViewById(R.id.mask).setOnClickListener(this);
            nameText = itemView.findViewById(R.id.name_text);
            coverImage = itemView.findViewById(R.id.img);
            newTagView = itemView.findViewById(R.id.new_tag);
            coinsText = itemView.findViewById(R.id.coins);
        }

        public void onBindView(int pos) {
            PackRecord pack = mList.get(pos);
            nameText.setText(pack.getDisplayName(getContext()));
            String coverUrl;
            // Mystery packs all use one cover path kept in shared preferences instead of their own
            // cover.
            if(pack.getMystery() == 1) {
                coverUrl = SharedPreferencesUtil.getString(getContext(), "mystery_path", "");
            } else {
                coverUrl = pack.getCover();
            }
            // An enabled pack hides the price; any other pack shows its price with thousands
            // formatting.
            if (pack.getEnable() == 1) {
                coinsText.setVisibility(View.INVISIBLE);
            } else {
                coinsText.setVisibility(View.VISIBLE);
                coinsText.setText(FormatUtil.formatThousands(pack.getPrice()));
            }

            // The new tag shows only when the app config version is non-zero and equals the pack's
            // version; onClick sets the pack's version to 0, which hides it afterwards.
            if (AppConfig.configVersion == 0 || pack.getFirebaseVersion() != AppConfig.configVersion) {
                newTagView.setVisibility(View.INVISIBLE);
            } else {
                newTagView.setVisibility(View.VISIBLE);
            }

            // Covers not yet downloaded show the loading drawable, and the text after the
            // five-character prefix is parsed as the task id sent with the group id to the
            // download broadcast.
            if (coverUrl.startsWith("gs://")) {
                coverImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                coverImage.setImageDrawable(defaultDrawable);
                if (!isScrolling || isScrollSlow) {
                    Intent intent = new Intent();
                    intent.setAction(MainActivity.DOWNLOAD_TASK_ACTION);
                    long tid = Long.parseLong(coverUrl.substring(5));
                    intent.putExtra("tid", tid);
                    intent.putExtra("gid", pack.getId());
                    getContext().sendBroadcast(intent);
                }
            } else {
                String local = null;

                // Local covers are resolved under the app files directory's source_bitmap folder;
                // local keeps the relative name, and coverUrl becomes the full path used as the
                // cache key.
                if (coverUrl.startsWith("local:")) {
                    if (basePath == null) {
                        basePath = getContext().getFilesDir().getAbsolutePath() + File.separator + "source_bitmap" + File.separator;
                    }
                    local = coverUrl.substring(8);
                    coverUrl = basePath + local;
                }

                Bitmap cover;
                // A cache hit is shown cropped at once; a miss shows the centered placeholder
                // until the loader task replaces it.
                if ((cover = ImageLoader.getCachedBitmap(coverUrl)) != null) {
                    coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    coverImage.setImageBitmap(cover);
                } else {
                    coverImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    coverImage.setImageDrawable(defaultDrawable);
                    if (!isScrolling || isScrollSlow) {
                        // Plain addresses go through the cached-bitmap task, local files through
                        // the source-bitmap task, which also receives the pack.
                        if (local == null) {
                            ImageLoader.load(new CachedBitmapTask(coverUrl, coverImage), false);
                        } else {
                            ImageLoader.load(new SourceBitmapTask(local, null, pack, coverUrl, coverImage), false);
                        }
                    }

                }
            }
        }

        @Override
        public void onClick(View v) {
            PackRecord pack = mList.get(getAdapterPosition());
            // Clearing the version and saving the pack makes the new tag disappear for good once
            // the group has been opened.
            if (AppConfig.configVersion != 0 && pack.getFirebaseVersion() == AppConfig.configVersion) {
                pack.setFirebaseVersion(0);
                mGroupService.update(pack);
            }
            TransmitActivity activity = (MainActivity) getActivity();
            // The group id is queued as an extra before the group screen starts, so GroupActivity
            // can read it.
            activity.addSendExtra("gid", true, null, null, pack.getId(), null, null);
            activity.startActivity(GroupActivity.class, true);
        }
    }

}
