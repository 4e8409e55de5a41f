/*
 * Shows the user's saved stitch works in a two-column staggered grid and drives each card's menu
 * for opening, restarting, sharing, saving and deleting a work. initData loads every work record
 * and caches its picture record in mPicMap by picture id. The adapter puts a full-width spacer at
 * position 0, so adapter position p shows mWorks index p-1; the positions passed to saveWork,
 * shareWork, deleteWork and newWork are already shifted down by one. ScrollListener's flags decide
 * whether binding reads bitmaps from disk or only shows a loading view. Choices made in dialogs
 * come back through onDialogButtonClick, with savePos and selectedPos holding the chosen index
 * across that round trip.
 */
package com.evnelia.app.cross.stitch.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.CrossStitchActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.ShareActivity;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.dialog.BannerDialog;
import com.evnelia.app.cross.stitch.dialog.ChooseDialog;
import com.evnelia.app.cross.stitch.dialog.VideoGenerateDialog;
import com.evnelia.app.cross.stitch.image.task.CachedBitmapTask;
import com.evnelia.app.cross.stitch.image.task.FileBitmapTask;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.navigation.FragmentFactory;
import com.evnelia.app.cross.stitch.navigation.PatternRenderer;
import com.evnelia.app.cross.stitch.util.DisplayUtils;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.evnelia.app.cross.stitch.util.SnackbarHelper;
import com.ixtafen.img_loader.ImageLoader;
import com.ixtafen.img_loader.thread.ImageTaskExecutor;
import com.ixtafen.img_loader.thread.Priority;
import com.ixtafen.transmit.TransmitActivity;
import com.ixtafen.util.MediaSaver;
import com.ixtafen.util.PermissionUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyWorkFragment extends BaseHomeFragment implements DialogListener {

    /**
     * Width in pixels of one card's image, set in initData to half the screen width minus three
     * paddings.
     */
    private int itemWidth;
    private WorkAdapter mAdapter;
    private RecyclerView mRecyclerView;

    private int padding;
    /**
     * Adapter order is this list's order, offset by one for the spacer row.
     */
    private List<ProgressRecord> mWorks;
    /**
     * Picture records keyed by picture id, filled in initData and reloads and on demand in
     * onBindView; entries are never removed here.
     */
    private Map<Long, WorkRecord> mPicMap;
    private View noStitchView;
    private StaggeredGridLayoutManager mLayoutManager;

    /**
     * Renderer for the video being generated; cancelled in onDestroyView and set to null by the
     * "video is ready" callback.
     */
    private PatternRenderer mVideoHelper;
    /**
     * Index into mWorks kept between saveWork and the save-mode answer (24 or 25) in
     * onDialogButtonClick.
     */
    private int savePos;
    /**
     * Absolute path of the most recent video output, used by the ready branch of
     * onDialogButtonClick.
     */
    private String savePath;
    private boolean onlyShowSnackbar;
    /**
     * Index into mWorks kept between shareWork and the "continue" answer (1) in
     * onDialogButtonClick.
     */
    private int selectedPos;
    /**
     * True when the last scroll step moved less than 100 px vertically; only matters while
     * isScrolling is true.
     */
    private boolean isScrollSlow;
    /**
     * True only while the list is settling after a fling, as set in ScrollListener.
     */
    private boolean isScrolling;

    @Override
    public void initData() {
        padding = getResources().getDimensionPixelOffset(R.dimen.dimen_2dp);
        Point outSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
        // Worked example: if the screen is 1080 px wide and padding is 6 px, itemWidth = 540 - 18
        // = 522.
        itemWidth = outSize.x / 2 - padding * 3;

        WorkRepository mWorkDao = new WorkRepository();
        PictureRepository mPicDao = new PictureRepository();
        mWorks = mWorkDao.listWorks();

        // The empty-state view is only shown here and in deleteWork; onCrossStitchChanged() hides
        // it again.
        if (mWorks.size() == 0) {
            noStitchView.setVisibility(View.VISIBLE);
        }

        mPicMap = new HashMap<>();
        for (ProgressRecord work : mWorks) {
            // The containsKey check fetches each distinct picture once, even when several works
            // share it.
            if (!mPicMap.containsKey(work.getPicId())) {
                mPicMap.put(work.getPicId(), mPicDao.getPicture(work.getPicId()));
            }
        }

        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new WorkAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // Every item, the spacer included, gets padding on all four sides, so neighbouring cards
        // sit two paddings apart.
        mRecyclerView.addItemDecoration(new SpaceItemDecoration());
        mRecyclerView.addOnScrollListener(new ScrollListener());
    }

    @Override
    protected boolean hasToolBar() {
        return true;
    }

    @Override
    public View initView() {
        // Inflated without a parent; the fragment's base class is expected to attach the returned
        // view.
        View view = mInflater.inflate(R.layout.fragment_my_work, null);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        noStitchView = view.findViewById(R.id.no_stitch);
        setHasOptionsMenu(false);
        return view;
    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).onChangeToFragment(0, null);
        return true;
    }

    @Override
    public void setToolbarInfo() {
        mToolbar.setTitle(R.string.my_work_title);
    }

    /**
     * Refreshes one edited work and moves it to the front. An id that is not loaded yet, such as a
     * newly created work, falls back to a full reload.
     */
    public void onCrossStitchChanged(long workId) {
        int position = -1;
        for (int i = 0; i < mWorks.size(); i++) {
            if (mWorks.get(i).getId() == workId) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            onCrossStitchChanged();
        } else {
            // Re-reads the record so the card shows the latest progress and fill image.
            ProgressRecord record = new WorkRepository().getWork(workId);
            if (position == 0) {
                mWorks.set(0, record);
                // Index 0 is shown at adapter position 1 because of the spacer.
                mAdapter.notifyItemChanged(1);
            } else {
                mWorks.remove(position);
                mWorks.add(0, record);
                // Worked example: a work at index 3 sat at adapter position 4; after it moves to
                // index 0 it is reported moved from 4 to 1, then rebound at 1.
                mAdapter.notifyItemMoved(position + 1, 1);
                mAdapter.notifyItemChanged(1);
            }
        }
    }

    /**
     * Full reload of the work list; pictures already in mPicMap are reused, so mPicMap must have
     * been created by initData.
     */
    public void onCrossStitchChanged() {
        WorkRepository mWorkDao = new WorkRepository();
        PictureRepository mPicDao = new PictureRepository();
        mWorks = mWorkDao.listWorks();
        for (ProgressRecord work : mWorks) {
            if (!mPicMap.containsKey(work.getPicId())) {
                mPicMap.put(work.getPicId(), mPicDao.getPicture(work.getPicId()));
            }
        }

        if (noStitchView.getVisibility() == View.VISIBLE) {
            noStitchView.setVisibility(View.INVISIBLE);
        }
        // Rebinds every row, since any number of works may have changed or been added.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops an unfinished video render once the view is gone, so it does not report back to a
        // dead UI.
        if (mVideoHelper != null) {
            mVideoHelper.cancel();
        }
    }

    /**
     * Adds one extra item at position 0, a full-width spacer, so the count is mWorks.size() + 1.
     */
    private class WorkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return mWorks.size() + 1;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The spacer has nothing to bind; other rows bind mWorks index position - 1.
            if (position != 0) {
                ((WorkViewHolder) holder).onBindView(position - 1);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Matches the view type returned by getItemViewType for position 0.
            if (viewType == 0x3CD) {
                View view = new View(getContext());
                // Width -1 is MATCH_PARENT and the height is one padding; full span stretches it
                // across both columns.
                StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(-1, padding);
                params.setFullSpan(true);
                view.setLayoutParams(params);
                return new RecyclerView.ViewHolder(view) {
                };
            } else {
                // Inflated without a parent; onBindView sets the layout params itself.
                View view = View.inflate(getContext(), R.layout.item_picture, null);
                return new WorkViewHolder(view);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0x3CD;
            }
            // All work rows share the default view type.
            return super.getItemViewType(position);
        }
    }

    /**
     * Gives the same padding on every side of every item, whatever its position or column.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.top = padding;
            outRect.bottom = padding;
            outRect.left = padding;
            outRect.right = padding;
        }
    }

    /**
     * Binds one work card and handles taps on the card itself and on its "more" button.
     */
    private class WorkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View moreButton;
        private ImageView fills;
        private ImageView image;
        private View newTag;
        private View loading;

        public WorkViewHolder(@NonNull View itemView) {
            super(itemView);
            // The mask and the more button share this listener; onClick tells them apart by view
            // id.
            itemView.findViewById(R.id.mask).setOnClickListener(this);
            moreButton = itemView.findViewById(R.id.more);
            moreButton.setOnClickListener(this);
            image = itemView.findViewById(R.id.img);
            fills = itemView.findViewById(R.id.fills);
            newTag = itemView.findViewById(R.id.new_tag);
            loading = itemView.findViewById(R.id.loading);
            // The pixel pattern image is always drawn at 20% opacity, and the new tag is never
            // made visible in this class.
            image.setAlpha(0.2f);
            newTag.setVisibility(View.INVISIBLE);
        }

        /**
         * Takes an mWorks index, not an adapter position.
         */
        public void onBindView(int position) {
            ProgressRecord record = mWorks.get(position);
            WorkRecord image = mPicMap.get(record.getPicId());
            // Fetches and caches the picture when a work's picture is not in mPicMap yet.
            if (image == null) {
                image = new PictureRepository().getPicture(record.getPicId());
                mPicMap.put(record.getPicId(), image);
            }
            final boolean mystery = image.isMystery();
            // Mystery pictures never load a pixel image, so any bitmap left from a recycled card
            // is cleared.
            if (mystery) {
                WorkViewHolder.this.image.setVisibility(View.VISIBLE);
                WorkViewHolder.this.image.setImageDrawable(null);
            }
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            if (params == null) {
                params = new RecyclerView.LayoutParams(-1, -2);
                itemView.setLayoutParams(params);
            }

            // The card height follows the picture's aspect ratio: with itemWidth 522 and a 40 x 60
            // picture, the height is 60 * 522 / 40 = 783 plus two paddings. A zero width gives a
            // square card and avoids dividing by zero.
            params.width = itemWidth + padding * 2;
            if (image.getWidth() == 0) {
                params.height = itemWidth + padding * 2;
            } else {
                params.height = image.getHeight() * itemWidth / image.getWidth() + padding * 2;
            }
            itemView.setLayoutParams(params);

            moreButton.setVisibility(View.VISIBLE);

            // Both lookups read only the in-memory cache; no disk access happens here.
            Bitmap fillBmp = ImageLoader.getCachedBitmap(record.getFillBitmap());
            Bitmap pixelBmp = ImageLoader.getCachedBitmap(image.getPixelsBitmap());
            // A cache hit needs the fill bitmap, plus the pixel bitmap unless the picture is a
            // mystery one.
            if (fillBmp != null && (mystery || pixelBmp != null)) {
                // read from cache
                loading.setVisibility(View.INVISIBLE);
                fills.setVisibility(View.VISIBLE);
                fills.setImageBitmap(fillBmp);
                if (!mystery) {
                    WorkViewHolder.this.image.setVisibility(View.VISIBLE);
                    WorkViewHolder.this.image.setImageBitmap(pixelBmp);
                }
            } else if (isScrolling && !isScrollSlow) {
                // only show loading, but not read from disk
                loading.setVisibility(View.VISIBLE);
                fills.setVisibility(View.INVISIBLE);
                WorkViewHolder.this.image.setVisibility(View.INVISIBLE);
            } else {
                // Reached when idle, dragging, or settling slowly: bitmaps that are not cached are
                // loaded asynchronously. Each target view is cleared first so a recycled card does
                // not show another work's image while loading.
                loading.setVisibility(View.INVISIBLE);
                fills.setVisibility(View.VISIBLE);
                WorkViewHolder.this.image.setVisibility(View.VISIBLE);
                if (fillBmp != null) {
                    fills.setImageBitmap(fillBmp);
                } else {
                    fills.setImageDrawable(null);
                    // The fill image goes through the cached-bitmap task, the pixel image through
                    // the file task.
                    ImageLoader.load(new CachedBitmapTask(record.getFillBitmap(), fills), false);
                }
                if (!mystery) {
                    if (pixelBmp != null) {
                        WorkViewHolder.this.image.setImageBitmap(pixelBmp);
                    } else {
                        WorkViewHolder.this.image.setImageDrawable(null);
                        ImageLoader.load(new FileBitmapTask(image.getPixelsBitmap(), WorkViewHolder.this.image), false);
                    }
                }
            }

        }

        @Override
        public void onClick(final View v) {
            // -1 is RecyclerView.NO_POSITION, which holds while the holder is unbound or its
            // position is pending; such taps are ignored.
            if (getAdapterPosition() == -1) {
                return;
            }
            if (v.getId() != R.id.more) {
                // Subtracts one for the spacer row to get the mWorks index.
                ProgressRecord work = mWorks.get(getAdapterPosition() - 1);
                TransmitActivity activity = (MainActivity) getActivity();
                // Passing both the work id and the picture id makes the stitch screen continue
                // this work; the screen class depends on the stitch-mode setting.
                activity.addSendExtra("wid", true, null, null, work.getId(), null, null);
                activity.addSendExtra("pid", true, null, null, work.getPicId(), null, null);
                activity.startActivity(((boolean) AppSettings.INSTANCE.getStitchMode().getValue()) ? StitchActivity.class : CrossStitchActivity.class,
                        true);
                return;
            }

            View view = View.inflate(getContext(), R.layout.popup_more, null);

            // -2 is WRAP_CONTENT for both sizes; the last argument makes the popup focusable.
            final PopupWindow q = new PopupWindow(view, -2, -2, true);

            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read again when a menu item is tapped, because the list can
                    // change while the popup is open.
                    if (getAdapterPosition() == -1) {
                        return;
                    }
                    switch (v.getId()) {
                        case R.id.more_save:
                            MobclickAgent.onEvent(getContext(), "popup_save");
                            saveWork(getAdapterPosition() - 1);
                            break;
                        case R.id.more_share:
                            MobclickAgent.onEvent(getContext(), "popup_share");
                            shareWork(getAdapterPosition() - 1);
                            break;
                        case R.id.more_delete: {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.delete_title);
                            builder.setMessage(R.string.delete_msg);
                            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MobclickAgent.onEvent(getContext(), "popup_delete");
                                    // The index is taken when deletion is confirmed, not when the
                                    // popup was opened.
                                    outerFragment().deleteWork(getAdapterPosition() - 1);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.upper_cancel, null);
                            AlertDialog dialog = builder.show();
                            // Buttons exist only after show(), so they are recoloured afterwards.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.secondaryColor));
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.secondaryColor));
                            break;
                        }
                        case R.id.more_new:
                            MobclickAgent.onEvent(getContext(), "popup_new");
                            outerFragment().newWork(getAdapterPosition() - 1);
                            break;
                    }

                    // The popup closes after any item; for delete, the confirmation dialog stays
                    // open on its own.
                    q.dismiss();
                }
            };

            view.findViewById(R.id.more_new).setOnClickListener(l);
            view.findViewById(R.id.more_share).setOnClickListener(l);
            view.findViewById(R.id.more_save).setOnClickListener(l);
            view.findViewById(R.id.more_delete).setOnClickListener(l);

            q.setOutsideTouchable(true);
            // Together with setOutsideTouchable, a background drawable lets a touch outside the
            // popup close it.
            q.setBackgroundDrawable(new BitmapDrawable());
            q.setAnimationStyle(-1);

            View content = getActivity().findViewById(android.R.id.content);
            // Starting from the button's bottom relative to its parent, adding each ancestor's top
            // up to the content view gives the button's bottom in window coordinates.
            int distance = v.getBottom();
            View parent = v;
            // add up the tops of all ancestors up to and including the content view
            while (parent != content) {
                parent = (View) parent.getParent();
                distance += parent.getTop();
            }
            Point outSize = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
            // Space left below the button: on a 1920 px tall screen with the button bottom at
            // 1700, distance is 220.
            distance = outSize.y - distance;
            // The popup's height is taken as four 48dp rows.
            int height = getResources().getDimensionPixelSize(R.dimen.dimen_48dp) * 4;
            int popWidth = getResources().getDimensionPixelSize(R.dimen.popup_width);
            // With room below, the popup's top lines up with the button's top (offset
            // -v.getHeight()); otherwise it is lifted by the whole popup height. If the rows are
            // 144 px, height is 576, so the 220 px case opens upward.
            if (distance > height) {
                if (outSize.x - itemView.getRight() > popWidth) {
                    q.showAsDropDown(v, 0, -v.getHeight());
                } else {
                    q.showAsDropDown(v, 0, -v.getHeight());
                }
            } else {
                if (outSize.x - itemView.getRight() > popWidth) {
                    q.showAsDropDown(v, 0, -height);
                } else {
                    q.showAsDropDown(v, 0, -height);
                }
            }
        }

        /**
         * Gives the nested anonymous listeners a direct reference to the enclosing fragment.
         */
        final MyWorkFragment outerFragment() {
            return MyWorkFragment.this;
        }

    }

    /**
     * Unfinished works, and devices that cannot encode video, save a picture directly. A finished
     * work on a capable device gets a choice dialog whose answer arrives as 24 (picture) or 25
     * (video).
     */
    private void saveWork(int position) {
        ProgressRecord work = mWorks.get(position);
        if (work.getFinished() != 1 || !PatternRenderer.canEncodeVideo(getContext())) {
            savePic(work.getFillBitmap());
        } else {
            savePos = position;

            ChooseDialog dialog = new ChooseDialog(getContext());
            dialog.setListener(this);
            dialog.setTitleBySaveMode(true);
            dialog.show();
        }
    }

    /**
     * Renders the work's fill sequence into an MP4 in the cache "video" folder, named after the
     * pixel bitmap file.
     */
    private void saveVideo(ProgressRecord work) {
        String pixelsBitmap = new PictureRepository().getPicture(work.getPicId()).getPixelsBitmap();

        File saveDir = new File(getContext().getCacheDir(), "video");
        if (!saveDir.exists()) {
            saveDir.mkdir();
        }
        // Every "png" in the name becomes "mp4": "abc.png" becomes "abc.mp4", while "abc.jpg" has
        // no match and becomes "abc.jpg.mp4".
        String picName = new File(pixelsBitmap).getName().replace("png", "mp4");
        if (!picName.contains("mp4")) {
            picName = picName + ".mp4";
        }
        File outputFile = new File(saveDir, picName);
        savePath = outputFile.getAbsolutePath();
        // False sends the ready branch through the permission check and the album copy.
        onlyShowSnackbar = false;

        if (outputFile.exists()) {
            // An existing file is reused: this jumps straight to the "video is ready" handling
            // without rendering.
            onDialogButtonClick(26);
        } else {
            // The controller shows progress and listens to the renderer; its buttons call back
            // here as 26, 27 or 28.
            VideoGenerateDialog.VideoGenerateController controller = new VideoGenerateDialog.VideoGenerateController(getContext());
            controller.setListener(this);
            controller.setTitleBySaveMode(false);

            mVideoHelper = new PatternRenderer(getContext());
            mVideoHelper.setListener(controller);

            WorkRepository mDao = new WorkRepository();
            // The work's stored fill order decides the order in which cells appear in the video.
            ArrayList<Integer> progress = mDao.getWorkData(work.getDataId()).getOrderList();
            mVideoHelper.setFillOrder(progress);
            // If the pixel bitmap cannot be prepared, nothing is shown and the renderer is never
            // started.
            if (!mVideoHelper.preparePixelBitmapFromPath(pixelsBitmap)) {
                return;
            }
            String path = savePath;
            mVideoHelper.setOutputPath(path);
            controller.show();

            // Rendering starts from the decoded fill image after the progress dialog is on screen.
            mVideoHelper.startRender(BitmapFactory.decodeFile(work.getFillBitmap()));
        }
    }

    private void savePic(String fillBitmap) {
        // A missing or absent fill file makes the save a silent no-op.
        if (fillBitmap == null || !new File(fillBitmap).exists()) {
            return;
        }
        File saveDir = new File(getContext().getCacheDir(), "images");
        if (!saveDir.exists()) {
            saveDir.mkdir();
        }
        // The cache file name is the current time in milliseconds, so repeated saves do not
        // overwrite each other.
        File outputFile = new File(saveDir, System.currentTimeMillis() + ".png");

        // The composed bitmap is copied into a new ARGB_8888 bitmap, and the watermark is drawn
        // flush with its bottom-right corner.
        Bitmap bmpSave = DisplayUtils.composeScreenBitmap(getActivity(), fillBitmap);
        int width = bmpSave.getWidth();
        int height = bmpSave.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(result);
        cv.drawBitmap(bmpSave, 0, 0, null);
        Bitmap water = BitmapFactory.decodeResource(getResources(), R.drawable.share_ic_watermarker);
        cv.drawBitmap(water, width - water.getWidth(), height - water.getHeight(), null);

        MainActivity activity = (MainActivity) getActivity();
        // Any nonzero result keeps the PNG in the cache and gives its path to
        // MainActivity.savePath; 2 also shows a permission snackbar and 1 clears readWrite.
        int permission = PermissionUtil.checkWritePermission(getActivity());
        if (permission != 0) {
            // keep the picture in the cache and let the activity save it later
            if (permission == 2) {
                SnackbarHelper.showPermissionSnackbar(activity, activity.findViewById(R.id.main_content), R.string.permission_write);
            } else if (permission == 1) {
                activity.readWrite = false;
            }
            FileHelper.saveBitmapPng(result, outputFile);
            activity.savePath = outputFile.getAbsolutePath();
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // The album file is named as the app name with spaces removed, an underscore, and a
        // yyyyMMddHHmmss timestamp plus ".png".
        String fileName = getString(com.creative.cross.stitch.relaxing.game.cn.R.string.app_name).replace(" ", "") + "_" + format.format(new Date()) + ".png";
        MediaSaver.saveImageToAlbum(getContext(), result, "CrossStitch", fileName, "image/png");
        SnackbarHelper.showSnackbar(getView(), R.string.save_to_album);
    }

    /**
     * Starts a fresh work on the same picture: only the picture id is sent, with no work id.
     */
    private void newWork(int postion) {
        TransmitActivity activity = (MainActivity) getActivity();
        activity.addSendExtra("pid", true, null, null, mWorks.get(postion).getPicId(), null, null);
        activity.startActivity(((boolean) AppSettings.INSTANCE.getStitchMode().getValue()) ? StitchActivity.class : CrossStitchActivity.class,
                true);
    }

    /**
     * Finished works open ShareActivity. Unfinished ones show a banner dialog whose "continue"
     * answer (1) reopens the work stored in selectedPos.
     */
    private void shareWork(int position) {
        if (mWorks.get(position).getFinished() == 1) {
            TransmitActivity activity = (MainActivity) getActivity();
            activity.addSendExtra("pid", true, null, null, mWorks.get(position).getPicId(), null, null);
            activity.startActivity(ShareActivity.class, true);
        } else {
            BannerDialog dialog = new BannerDialog(getContext());
            dialog.setDialogType(710);
            dialog.setListener(this);
            dialog.show();

            selectedPos = position;
        }
    }

    private void deleteWork(int position) {
        // Deletes the fill file and the work record, then points the picture's recent fill at its
        // newest remaining work. An imported picture with no works left is deleted.
        WorkRepository mWorkDao = new WorkRepository();
        ProgressRecord workRecord = mWorks.get(position);

        long imageId = workRecord.getPicId();
        String path = workRecord.getFillBitmap();
        // The fill image file is removed from disk right away.
        new File(path).delete();

        mWorkDao.delete(workRecord);

        PictureRepository mPicDao = new PictureRepository();
        WorkRecord image = mPicDao.getPicture(imageId);
        ProgressRecord work = mWorkDao.findLatestWork(imageId);
        if (work == null) {
            // An imported picture left without works is deleted and image set to null, which later
            // skips notifying FreeFragment.
            if (image.isImport()) {
                mPicDao.delete(imageId);
                image = null;
            } else {
                image.setRecentFill(null);
                mPicDao.update(image);
            }
        } else {
            image.setRecentFill(work.getFillBitmap());
            mPicDao.update(image);
        }

        // Removal uses the adapter position (index + 1), then a full rebind brings every row in
        // line with the shortened list.
        mWorks.remove(position);
        mAdapter.notifyItemRemoved(position + 1);
        mAdapter.notifyDataSetChanged();

        if (mWorks.size() == 0) {
            noStitchView.setVisibility(View.VISIBLE);
        }

        if (image != null) {
            GroupRepository mGroupDao = new GroupRepository();
            // Only pictures in the default group notify the FreeFragment inside the home tab,
            // found by the first tab tag.
            if (image.getGroupId() == mGroupDao.findDefaultGroup().getId().longValue()) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                HomeFragment fragmentList = (HomeFragment) manager.findFragmentByTag(FragmentFactory.tabNames[0]);
                FreeFragment freeFragment = fragmentList.getFreeFragment();
                if (freeFragment != null && freeFragment.isAdded()) {
                    freeFragment.onWorkChanged(imageId);
                }
            }
        }
    }

    @Override
    public boolean onDialogButtonClick(int buttonId) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return false;
        }

        switch (buttonId) {
            case 27:
                // cancel the video generation
                if (mVideoHelper != null) {
                    mVideoHelper.cancel();
                }
                break;
            case 28: {
                // video generation failed
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(R.string.generation_failed);
                dialog.setPositiveButton(R.string.ok, null);
                AlertDialog alertDialog = dialog.show();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.secondaryColor));
                break;
            }
            case 26: {
                // video is ready
                mVideoHelper = null;

                if (onlyShowSnackbar) {
                    SnackbarHelper.showSnackbar(getView(), R.string.save_to_album);
                    // Asks the media scanner to index the saved video so it shows up in the
                    // gallery.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(savePath)));
                    activity.sendBroadcast(intent);
                    break;
                }
                // Uses the same permission handling as savePic: without write access, MainActivity
                // keeps the cached video path for later.
                int permission = PermissionUtil.checkWritePermission(activity);
                if (permission != 0) {
                    if (permission == 2) {
                        SnackbarHelper.showPermissionSnackbar(activity, activity.findViewById(R.id.main_content), R.string.permission_write);
                    } else if (permission == 1) {
                        activity.readWrite = false;
                    }
                    activity.savePath = savePath;
                    break;
                }
                // The album copy runs on the image executor, so the snackbar below appears before
                // the copy has finished.
                ImageTaskExecutor.execute(() -> {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    String fileName = getString(com.creative.cross.stitch.relaxing.game.cn.R.string.app_name).replace(" ", "") + "_" + format.format(new Date()) + ".mp4";
                    MediaSaver.saveVideoToAlbum(activity, savePath, "CrossStitch", fileName, "video/mp4");
                }, Priority.RUN_NOW);
                SnackbarHelper.showSnackbar(getView(), R.string.save_to_album);
                return true;
            }
            case 24:
                // save as picture
                savePic(mWorks.get(savePos).getFillBitmap());
                break;
            case 25:
                // save as video
                saveVideo(mWorks.get(savePos));
                break;
            case 1: {
                // continue stitching an unfinished work
                MobclickAgent.onEvent(getContext(), "dialog_share_continue");
                // selectedPos was stored by shareWork when the banner dialog opened.
                ProgressRecord work = mWorks.get(selectedPos);
                activity.addSendExtra("wid", true, null, null, work.getId(), null, null);
                activity.addSendExtra("pid", true, null, null, work.getPicId(), null, null);
                activity.startActivity(((boolean) AppSettings.INSTANCE.getStitchMode().getValue()) ? StitchActivity.class : CrossStitchActivity.class,
                        true);
                break;
            }
        }
        return true;
    }

    /**
     * Settling (a fling) sets isScrolling, while dragging or idle clears it. Going idle rebinds
     * every row, so cards that only showed a loading view during a fast fling now load their
     * bitmaps.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                isScrolling = true;
            } else {
                isScrolling = false;
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // dy is the pixel change in one scroll callback: 80 counts as slow, 150 as fast, and a
            // fast settle makes binding skip disk reads.
            isScrollSlow = Math.abs(dy) < 100;
        }
    }
}
