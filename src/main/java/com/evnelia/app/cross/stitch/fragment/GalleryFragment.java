/*
 * Shows the saved finished pictures as a vertical list and lets a tapped item grow into a
 * full-screen preview, from which it can be deleted, saved to the album or shared. The pictures
 * are loaded from GalleryRepository into mList. The adapter puts a spacer row at position 0, so a
 * list index is always the adapter position minus one. animator runs both the opening and the
 * closing of the preview, and a pending deletion is carried out only when the closing animation
 * ends. Saving may pass through ChooseDialog and a video render whose results come back through
 * onDialogButtonClick, while a broadcast receiver adds new gallery entries at the top of the list.
 */
package com.evnelia.app.cross.stitch.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.ShareActivity;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.dao2.GalleryRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.dialog.ChooseDialog;
import com.evnelia.app.cross.stitch.dialog.VideoGenerateDialog;
import com.evnelia.app.cross.stitch.image.task.CachedBitmapTask;
import com.evnelia.app.cross.stitch.model.PictureRecord;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.navigation.PatternRenderer;
import com.evnelia.app.cross.stitch.util.DisplayUtils;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.evnelia.app.cross.stitch.util.SnackbarHelper;
import com.evnelia.app.cross.stitch.view.PreMeasureImageView;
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
import java.util.List;

public class GalleryFragment extends BaseHomeFragment implements View.OnClickListener, DialogListener {

    /**
     * Action of the broadcast that UpdateReceiver listens for; the intent carries the new entry's
     * id as the long extra "gid".
     */
    public static final String UPDATE_GALLERY_ACTION = "cross.stitch.03.update_gallery";

    private RecyclerView mRecyclerView;
    private View noStitch;
    private GalleryAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private Drawable mDefaultDrawable;
    private int padding;
    private BroadcastReceiver mReceiver;
    /**
     * Backing list for the adapter, newest entries first after inserts; indices here are adapter
     * positions minus one.
     */
    private List<PictureRecord> mList;
    private boolean isScrolling;
    private ImageView imgView;
    private View mask;
    private View controlView;
    private View shadow;
    private ValueAnimator mAnimator;
    private long[] mHits = new long[2];
    /**
     * Index into mList of the item whose preview is open, set when a thumbnail is tapped.
     */
    private int selectedPos;
    /**
     * Thumbnail ImageView of the tapped item; it is the start and end point of the preview
     * animation and is hidden while the preview is open.
     */
    private View selectedView;
    /**
     * Set when the delete dialog is confirmed and cleared after the entry is removed at the end of
     * the closing animation.
     */
    private boolean delete = false;
    private PatternRenderer mVideoHelper;
    /**
     * When true, finishing a video only shows the snackbar and asks the media scanner to index
     * savePath; saveVideo resets it to false.
     */
    private boolean onlyShowSnackbar;
    /**
     * Absolute path of the cached mp4 for the current video save; it is read again when the finish
     * callback arrives.
     */
    private String savePath;

    @Override
    public View initView() {
        View view = mInflater.inflate(R.layout.fragment_gallery, null);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        noStitch = view.findViewById(R.id.no_stitch);
        imgView = (ImageView) view.findViewById(R.id.img);
        ((FrameLayout.LayoutParams) imgView.getLayoutParams()).bottomMargin = DisplayUtils.getStatusBarHeight(getContext());
        mask = view.findViewById(R.id.mask);
        controlView = view.findViewById(R.id.control);
        shadow = view.findViewById(R.id.shadow);
        view.findViewById(R.id.file_delete).setOnClickListener(this);
        view.findViewById(R.id.file_download).setOnClickListener(this);
        view.findViewById(R.id.file_share).setOnClickListener(this);
        // The mask covers the list while the preview is open and returns true for every event, so
        // touches never reach the list; lifting a finger anywhere on it closes the preview.
        mask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                    mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                    mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                    animator(false);
                }
                return true;
            }
        });
        return view;
    }

    /**
     * inOut true opens the preview and false closes it. A call made while an animation is still
     * running is ignored, so quick taps cannot start two animations over the same views.
     */
    private void animator(final boolean inOut) {
        if (mAnimator != null && mAnimator.isRunning()) return;
        // A cached bitmap is shown at once; otherwise the preview starts transparent and fills in
        // when the asynchronous load finishes.
        Bitmap bitmap = ImageLoader.getCachedBitmap(mList.get(selectedPos).getPath());
        if (bitmap != null) {
            imgView.setImageBitmap(bitmap);
        } else {
            imgView.setImageDrawable(new ColorDrawable(0));
            ImageLoader.load(new CachedBitmapTask(mList.get(selectedPos).getPath(), imgView), false);
        }

        // Vertical distance from the preview's centre to the thumbnail's centre, made by adding
        // the tops of the thumbnail, its parent and the ancestor three levels up. Example: tops 0,
        // 800 and 0 with height 400 give a centre at 1000; a preview with top 0 and height 1000
        // has its centre at 500, so offsetY is 500.
        final int offsetY = selectedView.getTop() + ((View) selectedView.getParent()).getTop() + ((View) selectedView.getParent().getParent().getParent()).getTop() + selectedView.getHeight() / 2 - imgView.getTop() - imgView.getHeight() / 2;
        // Ratio that shrinks the preview down to thumbnail width, e.g. 270 / 1080 = 0.25.
        final float scale = (float) selectedView.getWidth() / (float) imgView.getWidth();
        // An animated value of 1 means the preview sits on the thumbnail at thumbnail size, and 0
        // means full screen; opening runs from 1 to 0 and closing from 0 to 1.
        mAnimator = ValueAnimator.ofFloat(inOut ? 1 : 0, inOut ? 0 : 1);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (float) animation.getAnimatedValue();
                imgView.setTranslationY(offsetY * offset);
                // Linear blend between full size and thumbnail size: with scale 0.25 and offset
                // 0.5, 1 - 0.75 * 0.5 = 0.625.
                imgView.setScaleX(1 - (1 - scale) * offset);
                imgView.setScaleY(1 - (1 - scale) * offset);
                mask.setAlpha(1 - offset);
                controlView.setAlpha(1 - offset);
                shadow.setAlpha(1 - offset);
                ((MainActivity) getActivity()).updateStatusBarBg((int) (255 * (1 - offset)) << 24);
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The views are shown before the first frame, and the thumbnail is hidden so that
                // only the moving copy can be seen.
                if (inOut) {
                    imgView.setVisibility(View.VISIBLE);
                    mask.setVisibility(View.VISIBLE);
                    controlView.setVisibility(View.VISIBLE);
                    selectedView.setVisibility(View.INVISIBLE);
                    shadow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The preview views are hidden only after closing ends, so they stay visible for
                // the whole shrink.
                if (!inOut) {
                    imgView.setVisibility(View.INVISIBLE);
                    mask.setVisibility(View.GONE);
                    controlView.setVisibility(View.GONE);
                    shadow.setVisibility(View.INVISIBLE);
                    selectedView.setVisibility(View.VISIBLE);

                    // Deletion waits until the preview has shrunk back onto its row. The file, the
                    // repository row and the list entry are removed in that order, and the adapter
                    // is told about position selectedPos + 1 because of the spacer row.
                    if (delete) {
                        new File(mList.get(selectedPos).getPath()).delete();
                        new GalleryRepository().delete(mList.get(selectedPos));
                        mList.remove(selectedPos);
                        mAdapter.notifyItemRemoved(selectedPos + 1);
                        if (mList.size() <= 0) {
                            noStitch.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        }
                        delete = false;
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mAnimator.setDuration(200);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.start();
    }

    private void save() {
        PictureRecord work = mList.get(selectedPos);
        // A picture counts as finished when WorkRepository has a finished work for its picId; only
        // then, and only if the device can encode video, is the choice dialog shown. Its answer
        // comes back through onDialogButtonClick.
        boolean hasFinished = new WorkRepository().findFinishedWork(work.getPicId()) != null;
        if (hasFinished && PatternRenderer.canEncodeVideo(getContext())) {
            ChooseDialog dialog = new ChooseDialog(getContext());
            dialog.setListener(this);
            dialog.setTitleBySaveMode(true);
            dialog.show();
        } else {
            savePic(work.getPath());
        }
    }

    private void savePic(String path) {
        // A null path or a missing file ends the save silently, with no message.
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        File dir = new File(getContext().getCacheDir(), "images");
        if (!dir.exists()) {
            dir.mkdir();
        }
        // Cache file named by the current millisecond, used only when the image cannot go straight
        // to the album.
        File saveFile = new File(dir, System.currentTimeMillis() + ".png");
        Bitmap bitmap = DisplayUtils.composeScreenBitmap(getActivity(), path);
        // The composed bitmap is copied onto a new ARGB_8888 bitmap so the watermark has a mutable
        // canvas to be drawn on.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Bitmap mark = BitmapFactory.decodeResource(getResources(), R.drawable.share_ic_watermarker);
        // Draws the watermark flush with the bottom-right corner: a 1000x1000 image and a 200x80
        // mark place it at (800, 920).
        canvas.drawBitmap(mark,
                bitmap.getWidth() - mark.getWidth(),
                bitmap.getHeight() - mark.getHeight(), null);
        MainActivity mainActivity = (MainActivity) getActivity();
        int result;
        // A result of 0 from the permission check saves straight to the album, under the app name
        // with spaces removed plus a yyyyMMddHHmmss timestamp.
        if ((result = PermissionUtil.checkWritePermission(getActivity())) == 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String fileName = getString(com.creative.cross.stitch.relaxing.game.cn.R.string.app_name).replace(" ", "") + "_" + format.format(new Date())+".png";
            MediaSaver.saveImage(getContext(), resultBitmap, "CrossStitch", fileName, "image/png");
            SnackbarHelper.showSnackbar(getView(), R.string.save_to_album);
            return;
        }
        switch (result) {
        case 1:
            mainActivity.readWrite = false;
            break;
        }
        // Without permission the image is kept in the cache for the activity to save later
        FileHelper.saveBitmapPng(resultBitmap, saveFile);
        mainActivity.savePath = saveFile.getAbsolutePath();
    }

    private void saveVideo(WorkRecord work) {
        File dir = new File(getContext().getCacheDir(), "video");
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The video is named after the pixels bitmap file: "abc.png" becomes "abc.mp4", and a name
        // that contains no "png" gets ".mp4" appended. replace changes every "png" in the name,
        // not only the extension.
        File workFile = new File(work.getPixelsBitmap());
        String name = workFile.getName().replace("png", "mp4");
        if (!name.contains("mp4")) {
            name += ".mp4";
        }
        File file = new File(dir, name);
        savePath = file.getAbsolutePath();
        onlyShowSnackbar = false;
        // An mp4 already in the cache skips rendering and goes straight to the finish handling
        // with id 26.
        if (file.exists()) {
            onDialogButtonClick(26);
            return;
        }
        // The controller is the renderer's listener and passes progress, cancel and failure back
        // to this fragment as dialog ids.
        VideoGenerateDialog.VideoGenerateController controller = new VideoGenerateDialog.VideoGenerateController(getContext());
        controller.setListener(this);
        controller.setTitleBySaveMode(false);
        mVideoHelper = new PatternRenderer(getContext());
        mVideoHelper.setListener(controller);
        WorkRepository workDao = new WorkRepository();
        ProgressRecord progress = workDao.findFinishedWork(work.getId());
        // Without a finished progress record, or when the pixel bitmap cannot be prepared, the
        // method returns before the progress dialog is shown.
        if (progress == null) {
            return;
        }
        // The stored fill order decides the order in which cells appear in the rendered video.
        ArrayList<Integer> fillOrder = workDao.getWorkData(progress.getDataId()).getOrderList();
        mVideoHelper.setFillOrder(fillOrder);
        if (!mVideoHelper.preparePixelBitmapFromPath(work.getPixelsBitmap())) {
            return;
        }
        String path = savePath;
        mVideoHelper.setOutputPath(path);
        controller.show();
        // Rendering starts from the decoded fill bitmap after the output path is set and the
        // dialog is shown; the mp4 ends up at savePath.
        mVideoHelper.startRender(BitmapFactory.decodeFile(progress.getFillBitmap()));
    }

    @Override
    public void initData() {
        mDefaultDrawable = getResources().getDrawable(R.drawable.ic_pic_loading);
        padding = getResources().getDimensionPixelSize(R.dimen.dimen_6dp);
        // The list is read once here; later changes arrive through UpdateReceiver and through
        // deletion in animator.
        mList = new GalleryRepository().listGalleries();
        if (mList == null || mList.size() == 0) {
            noStitch.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.INVISIBLE);
        }
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new GalleryAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new ScrollListener());

        mReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_GALLERY_ACTION);
        // Registered as not exported, so only broadcasts sent inside the app reach it;
        // onDestroyView unregisters it.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onBackPressed() {
        // While the preview is showing, Back closes it, unless an animation is already running;
        // otherwise the activity switches to fragment 0. Back is always reported as consumed.
        if (imgView.getVisibility() == View.VISIBLE) {
            if (mAnimator == null || !mAnimator.isRunning()) {
                animator(false);
            }
        } else {
            ((MainActivity) getActivity()).onChangeToFragment(0, null);
        }
        return true;
    }

    @Override
    protected boolean hasToolBar() {
        return true;
    }

    @Override
    public void setToolbarInfo() {
        mToolbar.setTitle(R.string.gallery_title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.file_delete:
            MobclickAgent.onEvent(getContext(), "gallery_delete");
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.delete_title);
            builder.setMessage(R.string.delete_msg);
            builder.setNegativeButton(R.string.upper_cancel, null);
            // Confirming only marks the entry and starts the closing animation; the file and the
            // record are removed when that animation ends.
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    delete = true;
                    animator(false);
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.secondaryColor));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.secondaryColor));
            break;
        case R.id.file_download:
            MobclickAgent.onEvent(getContext(), "gallery_save");
            save();
            break;
        case R.id.file_share:
            MobclickAgent.onEvent(getContext(), "gallery_share");
            TransmitActivity t = (TransmitActivity) getActivity();
            // The selected picId is handed to ShareActivity through the activity's send extras.
            t.addSendExtra("pid", true, null, null, mList.get(selectedPos).getPicId(), null, null);
            t.startActivity(ShareActivity.class, true);
            break;
        }

    }

    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private PreMeasureImageView image;

        public ItemViewHolder(View itemView) {
            super(itemView);
            image = (PreMeasureImageView) itemView.findViewById(R.id.img);
            itemView.setOnClickListener(this);
        }

        public void onBindView(int pos) {
            PictureRecord record = mList.get(pos);
            // The aspect ratio is set before any image so the row keeps its final height while the
            // placeholder is showing.
            image.setProportion(record.getWidth(), record.getHeight());
            Bitmap bitmap = ImageLoader.getCachedBitmap(record.getPath());
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                // On a cache miss the loading drawable is centred, and loading is skipped during a
                // fling; ScrollListener rebinds every row once scrolling settles, so skipped rows
                // load then.
                image.setImageDrawable(mDefaultDrawable);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                if (!isScrolling) {
                    ImageLoader.load(new CachedBitmapTask(record.getPath(), image), false);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Position 0 is the top spacer
            selectedPos = getAdapterPosition() - 1;
            // The preview animates from this image view, not from the whole row.
            selectedView = image;
            animator(true);
        }
    }

    private class GalleryAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            // View type 590 marks the spacer row at position 0; every other position is a picture.
            return position == 0 ? 590 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 590) {
                View v = new View(getContext());
                // The spacer is as tall as the padding dimension and gives the first picture a gap
                // above it.
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding);
                v.setLayoutParams(lp);
                return new RecyclerView.ViewHolder(v) {
                };
            }
            View view = View.inflate(getContext(), R.layout.item_gallery, null);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The spacer has nothing to bind, and a picture row binds list index position - 1.
            if (position != 0) {
                ((ItemViewHolder) holder).onBindView(position - 1);
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the spacer, so an empty list still has a count of 1.
            return mList.size() + 1;
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only a fling (settling) suppresses loads; dragging by hand still loads thumbnails.
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                isScrolling = true;
            } else {
                isScrolling = false;
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Rebinding every row when the list comes to rest starts the loads that were
                    // skipped during the fling.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        if (mVideoHelper != null) {
            // Stops a render that is still running so it does not outlive the view.
            mVideoHelper.cancel();
        }
    }

    @Override
    public boolean onDialogButtonClick(int id) {
        MainActivity activity = (MainActivity) getActivity();
        // Returns false only when the fragment is no longer attached to an activity.
        if (activity == null) {
            return false;
        }
        int result;
        switch (id) {
        case 24:
            // Chosen in the dialog: save the picture as an image.
            savePic(mList.get(selectedPos).getPath());
            break;
        case 25:
            PictureRepository pictureDao = new PictureRepository();
            // Chosen in the dialog: look up the picture's work record by picId and render it as a
            // video.
            WorkRecord work = pictureDao.getPicture(mList.get(selectedPos).getPicId());
            saveVideo(work);
            break;
        case 26:
            // The finish path, reached after rendering or when the mp4 was already cached; the
            // renderer reference is dropped first.
            mVideoHelper = null;
            if (onlyShowSnackbar) {
                SnackbarHelper.showSnackbar(getView(), R.string.save_to_album);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(savePath)));
                getContext().sendBroadcast(intent);
                break;
            }
            if ((result = PermissionUtil.checkWritePermission(activity)) == 0) {
                // The copy into the album runs on the image executor with RUN_NOW, and the
                // snackbar is shown without waiting for it to finish.
                ImageTaskExecutor.execute(() -> {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    String fileName = getString(com.creative.cross.stitch.relaxing.game.cn.R.string.app_name).replace(" ", "") + "_" + format.format(new Date())+".mp4";
                    MediaSaver.saveVideo(getContext(), savePath, "CrossStitch", fileName, "video/mp4");
                }, Priority.RUN_NOW);
                SnackbarHelper.showSnackbar(getView(), R.string.save_to_album);
            } else {
                // Without permission, result 1 clears readWrite and result 2 shows the permission
                // snackbar; in both cases the path is kept on the activity.
                switch (result) {
                case 1:
                    activity.readWrite = false;
                    break;
                case 2:
                    SnackbarHelper.showPermissionSnackbar(activity, activity.findViewById(R.id.main_content), R.string.permission_write);
                    break;
                }
                activity.savePath = savePath;
            }
            return true;
        case 27:
            // Cancels the render that is in progress, if there is one.
            if (mVideoHelper != null) {
                mVideoHelper.cancel();
            }
            break;
        case 28:
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Reports that the render failed.
            builder.setMessage(R.string.generation_failed);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog dialog = builder.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.secondaryColor));
            break;
        }
        return true;
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives 0; when no gallery entry matches, nothing changes.
            long gid = intent.getLongExtra("gid", 0);
            PictureRecord gallery = new GalleryRepository().getGallery(gid);
            if (gallery != null) {
                if (mList.size() == 0) {
                    noStitch.setVisibility(View.INVISIBLE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                // New entries go to the top; the adapter is told about position 1 because the
                // spacer holds position 0.
                mList.add(0, gallery);
                mAdapter.notifyItemInserted(1);
            }
        }
    }
}
