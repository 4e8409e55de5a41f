/*
 * Shows a finished cross-stitch picture with a fill animation and lets the user copy a share link
 * or share the picture as a watermarked PNG or a rendered MP4 video. initData loads the picture
 * record and its pixel bitmap, reads the finished work's canvas state to drive the animator views,
 * picks the preview bitmap and sizes the share area, then posts a delayed message that starts the
 * fill animation. Share-button clicks go through a choose dialog or straight into
 * onDialogButtonClick, whose numeric button ids drive image export, video rendering, sharing and
 * failure handling. When hasCoins is set, a successful share credits coins in shared preferences,
 * schedules a broadcast through AlarmManager and, for video, shows a coins dialog in onResume.
 */
package com.evnelia.app.cross.stitch.activity;

import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dao2.GalleryRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.dialog.ChooseDialog;
import com.evnelia.app.cross.stitch.dialog.VideoGenerateDialog;
import com.evnelia.app.cross.stitch.dialog.CoinsDialog;
import com.evnelia.app.cross.stitch.navigation.PatternRenderer;
import com.evnelia.app.cross.stitch.model.PictureRecord;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.model.CanvasState;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.kotlin.GainLocation;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.util.DisplayUtils;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.evnelia.app.cross.stitch.util.ShareHelper;
import com.evnelia.app.cross.stitch.view.ShareAnimatorBgView;
import com.evnelia.app.cross.stitch.view.ShareAnimatorView;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;

public class ShareActivity extends BaseActivity implements View.OnClickListener, DialogListener, Handler.Callback {
    private static final String TAG = "ShareActivity";
    private boolean isPortrait = true;
    /**
     * Set only after a video share that granted coins; onResume reads it once and clears it.
     */
    private boolean getShareCoins;
    private boolean hasCoins;
    /**
     * True only when a finished work record exists for pid; it gates the fill animation, whether
     * the static image is shown, and whether the video option is offered.
     */
    private boolean hasWorkData = true;
    private long pid;
    private ImageView img;
    private int imgWidth;
    private int imgHeight;
    /**
     * Created at field initialisation, so it posts to the looper of the thread that constructs the
     * activity, and every message lands in handleMessage.
     */
    private Handler mHandler = new Handler(this);
    private WorkRecord mPicture;
    private TextView coinsText;
    private TextView shareMsgText;
    private View link_linear, share_linear, mShareView;
    private ShareAnimatorView mAnimatorView;
    private ShareAnimatorBgView mAnimatorBgView;
    /**
     * Time of the rewarded video share; onResume requires more than 3000 ms to have passed since
     * then.
     */
    private long shareTime;
    /**
     * View id of the last tapped share button, kept because onDialogButtonClick runs later and
     * hands it to ShareHelper.
     */
    private int shareId;
    private String jsData;
    /**
     * Read by onClick to pick the link text: STATE_SHARE_IMG uses the fixed download link, any
     * other value uses the picture's own share link.
     */
    private int curState;
    private static final int STATE_SHARE_IMG = 139;
    private static final int STATE_SHARE_H5_LINK = 642;
    /**
     * Message codes sent through mHandler and dispatched in handleMessage.
     */
    private static final int PLAY_ANIMATOR = 36;
    private static final int CREATE_SHARE_LINK_SUCCESS = 649;
    private static final int CREATE_SHARE_LINK_FAILED = 278;
    private static final int STATE_CREATE_SHARE_PRE_LINK = 740;
    private static final int STATE_CREATE_SHARE_CUSTOM_LINK = 743;
    /**
     * Decoded pattern bitmap that feeds both animator views and, in case 25, the video renderer.
     */
    private Bitmap pixelsBitmap;
    /**
     * Non-null while a render may be running, so onDestroy and button 27 can cancel it; case 26
     * clears it once the video is ready.
     */
    private PatternRenderer mVideoHelper;
    /**
     * Output path chosen in case 25 and read back in case 26, including when the file already
     * existed.
     */
    private String videoPath;
    private String uuid;
    private String number;
    /**
     * True while a retry is pending; the error dialog's dismiss listener checks it before falling
     * back to image sharing.
     */
    private boolean uploading;

    @Override
    public int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    protected boolean hasToolBar() {
        return true;
    }

    @Override
    protected boolean isCloseIcon() {
        return true;
    }


    @Override
    public void initView() {
        img = findViewById(R.id.img);
        coinsText = findViewById(R.id.coins_text);
        shareMsgText = findViewById(R.id.share_msg_text);
        link_linear = findViewById(R.id.link_linear);
        share_linear = findViewById(R.id.share_linear);
        mShareView = findViewById(R.id.share_view);
        mAnimatorView = findViewById(R.id.animator_view);
        mAnimatorBgView = findViewById(R.id.animator_bg);
        findViewById(R.id.copy_link).setOnClickListener(this);
        findViewById(R.id.share_wechat).setOnClickListener(this);
        findViewById(R.id.share_sina).setOnClickListener(this);
        findViewById(R.id.share_tiktok).setOnClickListener(this);
        findViewById(R.id.share_more).setOnClickListener(this);
    }

    @Override
    public void initData() {
        // A missing or zero pid ends the activity before any repository is touched.
        Long v = receivedLong("pid");
        pid = v != null ? v : 0;
        if (pid == 0) {
            finishWithError();
            return;
        }

        WorkRepository localDb = new WorkRepository();
        PictureRepository pictureDb = new PictureRepository();

        mPicture = pictureDb.getPicture(pid);
        if (mPicture == null) {
            finishWithError();
            return;
        }
        mPicture.getShareLink();
        PictureRecord webPicture = new GalleryRepository().findByPicId(pid);
        img.setVisibility(View.INVISIBLE);

        String path = mPicture.getPixelsBitmap();
        if (path.startsWith("local://")) {
            path = path.substring("local://".length());
            path = FileHelper.copyAssetToFilesDir(this, path, "pixels_bitmap");
            mPicture.setPixelsBitmap(path);
            new PictureRepository().update(mPicture);
        }
        pixelsBitmap = FileHelper.decodeBitmap(path);
        if (pixelsBitmap == null) {
            Toast.makeText(this, R.string.something_was_error, Toast.LENGTH_LONG).show();
            finishWithError();
            return;
        }

        // The background animator receives the pixel bitmap only when FLAG_BIT_8 is not set on the
        // record; the foreground animator always does.
        if (!mPicture.hasAllFlags(WorkRecord.FLAG_BIT_8)) {
            mAnimatorBgView.setPixelBitmap(pixelsBitmap);
        }
        mAnimatorView.setPixelBitmap(pixelsBitmap);

        // These sizes come from the pixel bitmap for now and are replaced by the preview bitmap's
        // size once it is decoded, which is what the layout uses.
        imgWidth = pixelsBitmap.getWidth();
        imgHeight = pixelsBitmap.getHeight();
        uploading = false;
        ProgressRecord finished = localDb.findFinishedWork(pid);
        hasWorkData = finished != null;

        // Starts with the share-button row visible and the link row hidden; showShareIcon swaps
        // them after a copy.
        curState = STATE_SHARE_H5_LINK;
        link_linear.setVisibility(View.INVISIBLE);
        share_linear.setVisibility(View.VISIBLE);
        curState = STATE_SHARE_H5_LINK;

        if (hasWorkData) {
            // The canvas state holds the fill order and flags; only new-mode states with one of
            // bits 14 or 15 set carry a fill mask.
            CanvasState canvasState = localDb.getWorkData(finished.getDataId());
            boolean newMode = canvasState.hasFlags(CanvasState.FLAG_LOW_MASK);
            if (newMode) {
                boolean hasFills = canvasState.hasAnyFlag(CanvasState.FLAG_BITS_14_15);
                if (hasFills) {
                    int w = finished.getRows();
                    int h = finished.getColumns();
                    // the second half of the matrix holds the fill mask
                    boolean[][] data = canvasState.getFillGrid(w * 2, h);
                    boolean[][] trueFills = new boolean[w][h];
                    // getFillGrid returns 2w rows; arraycopy moves the row references w to 2w-1
                    // into trueFills, so with w = 3 rows 3, 4 and 5 become the mask, sharing their
                    // arrays with data.
                    System.arraycopy(data, w, trueFills, 0, w);
                    mAnimatorView.setMaskFills(trueFills);
                    mAnimatorView.setHasEmptyFills(canvasState.hasFlags(CanvasState.FLAG_BIT_14));
                }
            }
            mAnimatorView.setNewMode(canvasState.hasFlags(CanvasState.FLAG_LOW_MASK));
            mAnimatorBgView.setNewMode(canvasState.hasFlags(CanvasState.FLAG_LOW_MASK));
            mAnimatorView.setOrderList(canvasState.getOrderList());
            // Playback starts one second later through PLAY_ANIMATOR, after the views are laid
            // out.
            mHandler.sendEmptyMessageDelayed(PLAY_ANIMATOR, 1000);
        }
        // The preview comes from the gallery record's saved file when one exists; otherwise it is
        // composed from the finished work's fill bitmap, which may be absent.
        if (webPicture != null) {
            mBitmap = BitmapFactory.decodeFile(webPicture.getPath());
            hasCoins = webPicture.getShared() == 0;
            hasCoins = false;
        } else if (mPicture != null) {
            if (finished == null) {
                finished = localDb.findFinishedWork(pid);
            }
            if (finished != null) {
                mBitmap = DisplayUtils.composeScreenBitmap(this, finished.getFillBitmap());
            }
            hasCoins = mPicture.getShared() == 0;
            hasCoins = false;
        }
        // Neither source gave a bitmap, so there is nothing to show or share.
        if (mBitmap == null) {
            Toast.makeText(this, R.string.something_was_error, Toast.LENGTH_LONG).show();
            finishWithError();
            return;
        }

        // With work data the animator view shows the picture, so the static image stays invisible.
        if (!hasWorkData) {
            img.setVisibility(View.VISIBLE);
        }
        imgWidth = mBitmap.getWidth();
        imgHeight = mBitmap.getHeight();
        img.setImageBitmap(mBitmap);

        if (!hasCoins) {
            findViewById(R.id.coins_info).setVisibility(View.GONE);
        }
        // The reward of 200 is repeated in both messages, in both crediting branches and in
        // onResume; all must change together.
        coinsText.setText(String.format(getString(R.string.share_add_coins),
                200));
        shareMsgText.setText(String.format(getString(R.string.share_msg),
                200));
        // Runs last because it divides by imgWidth and imgHeight, which must already hold the
        // preview size.
        adjustLayoutByMeasure();
    }


    private boolean overHalf = false;

    @Override
    public void setToolbarInfo() {
        mToolbar.setTitle(R.string.share_title);
    }

    /**
     * Fits the share view into the space between the toolbar and the operation bar while keeping
     * the preview's aspect ratio, and widens the coins row to match when it is shown.
     */
    public void adjustLayoutByMeasure() {
        int margin = getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        mToolbar.measure(0, 0);
        View opView = findViewById(R.id.share_op);
        opView.measure(0, 0);
        // measure(0, 0) asks for unspecified size, so each view reports its wrap-content height;
        // the status bar and two margins are also taken off the screen height.
        int imgMaxHeight = point.y - mToolbar.getMeasuredHeight() - opView.getMeasuredHeight() - margin * 2 - DisplayUtils.getStatusBarHeight(this);
        ViewGroup coinsView = findViewById(R.id.coins_info);
        int imgMaxWidth;
        if (hasCoins) {

            coinsView.measure(0, 0);
            // When the coins row is shown, its height plus a 20dp gap is taken off the space left
            // for the image.
            imgMaxHeight = imgMaxHeight - coinsView.getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
        }
        imgMaxWidth = point.x - getResources().getDimensionPixelSize(R.dimen.dimen_24dp) * 2 - margin * 2;
        // Sizes are adjusted only for LinearLayout parameters; under a FrameLayout the view keeps
        // its layout size.
        if (mShareView.getLayoutParams() instanceof FrameLayout.LayoutParams) return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mShareView.getLayoutParams();
        // Integer arithmetic: with max width 1000 and a 400x600 image the fitted height is 1500;
        // if max height is 1600 the view is width-bound, with top and bottom margins of
        // (1600-1500)/3 = 33, otherwise height-bound, e.g. 1200 gives width 800.
        if (imgMaxHeight > imgMaxWidth * imgHeight / imgWidth) {
            params.width = imgMaxWidth + margin * 2;
            int height = imgMaxWidth * imgHeight / imgWidth;
            params.height = height + margin * 2;
            params.topMargin = params.bottomMargin = (imgMaxHeight - height) / 3;
        } else {
            params.width = (imgMaxHeight * imgWidth / imgHeight) + margin * 2;
            params.height = imgMaxHeight + margin * 2;
        }
        if (hasCoins) {

            // The coins row grows to the share view's width, but if it is already wider it is
            // capped at the screen width minus 24dp on each side.
            if (coinsView.getMeasuredWidth() < params.width) {
                coinsView.getLayoutParams().width = params.width;
            } else {
                if (coinsView.getMeasuredWidth() > point.x - getResources().getDimensionPixelSize(R.dimen.dimen_24dp) * 2) {
                    coinsView.getLayoutParams().width = point.x - getResources().getDimensionPixelSize(R.dimen.dimen_24dp) * 2;
                } else {
                    coinsView.getLayoutParams().width = coinsView.getMeasuredWidth();
                }
            }
            coinsView.getChildAt(0).setVisibility(View.VISIBLE);
            coinsView.getChildAt(2).setVisibility(View.VISIBLE);
            coinsView.getChildAt(4).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs one animator from 0 to 2: the first half slides the link row down and fades it out, the
     * second half shows the share row and slides it back up, e.g. at 1.5 it sits at half the
     * offset with alpha 0.5.
     */
    public void showShareIcon() {
        overHalf = false;
        // Distance from the link row's bottom to its parent's bottom, read at call time, so layout
        // must already be done.
        int anim = ((View) link_linear.getParent()).getHeight() - link_linear.getBottom();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 2);
        valueAnimator.addUpdateListener(animator -> {
            float value = (float) animator.getAnimatedValue();
            if (value < 1) {
                link_linear.setTranslationY(value * anim);
                link_linear.setAlpha(1 - value);
            } else {
                // overHalf makes the row swap happen once per run even though many frames land
                // above 1.
                if (!overHalf) {
                    overHalf = true;
                    link_linear.setVisibility(View.INVISIBLE);
                    share_linear.setAlpha(0);
                    share_linear.setVisibility(View.VISIBLE);
                }
                share_linear.setTranslationY(anim * (2 - value));
                share_linear.setAlpha(value - 1);
            }
        });
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setDuration(400);
        valueAnimator.start();
    }


    @Override
    public void onClick(View v) {
        // Text is the app tag, the share text and, on a new line, the link chosen by curState.
        String shareLink = new StringBuilder().append(getString(R.string.app_tag)).append(' ').append(getString(R.string.share_text))
                .append('\n').append(curState == STATE_SHARE_IMG ? "https://share-link.example/download" : mPicture.getShareLink()).toString();
        if (v.getId() == R.id.copy_link) {
            ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText(null, shareLink);
            cmb.setPrimaryClip(mClipData);
            Toast.makeText(this, R.string.share_copy_success, Toast.LENGTH_SHORT).show();
            // After copying, the link row animates away and the share buttons come back.
            showShareIcon();
        } else {
            // Stored before any dialog because the chosen share target is needed when the button
            // id comes back.
            shareId = v.getId();
            // Video is offered only when finished work data exists and the device can encode it.
            if (hasWorkData && PatternRenderer.canEncodeVideo(this)) {
                showChooseDialog();
            } else {
                // share the image directly
                onDialogButtonClick(24);
            }
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // A delayed PLAY_ANIMATOR can arrive after the activity is gone, so messages are ignored
        // once destroyed.
        if (isDestroyed()) {
            return false;
        }
        switch (msg.what) {
            case CREATE_SHARE_LINK_FAILED:
                findViewById(R.id.loading).setVisibility(View.GONE);
                uploading = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.share_network_error);
                builder.setPositiveButton(R.string.share_reload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uploading = true;
                        findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    }
                });

                builder.setNegativeButton(R.string.upper_cancel, null);
                // Unless a retry was chosen, dismissing the dialog re-enables the copy button and
                // switches to image sharing with the fixed link.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!uploading) {
                            findViewById(R.id.copy_link).setEnabled(true);
                            curState = STATE_SHARE_IMG;
                            img.setVisibility(View.VISIBLE);
                        }
                    }
                });
                AlertDialog successDialog = builder.show();
                // Outside touches must not close the dialog, so the user has to pick retry or
                // cancel.
                successDialog.setCanceledOnTouchOutside(false);
                successDialog.getButton(
                        DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.secondaryColor));
                successDialog.getButton(
                        DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.secondaryColor));
                break;
            case CREATE_SHARE_LINK_SUCCESS:
                findViewById(R.id.loading).setVisibility(View.GONE);
                findViewById(R.id.copy_link).setEnabled(true);
                uploading = false;
                // On success the copy button is enabled and the fill animation starts, as for
                // PLAY_ANIMATOR.
                mAnimatorView.beginFill();
                break;
            case PLAY_ANIMATOR:
                mAnimatorView.beginFill();
                break;
            default:
                // Unknown codes return false so the handler reports them as not handled.
                return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // When receivedFlag(1024) is true and a "wid" extra is present, back opens GroupActivity
        // if receivedFlag(8192) is true, else MainActivity, instead of returning to the previous
        // screen.
        boolean toShare = receivedFlag(1024) && receivedLong("wid") != null;
        if (toShare) {
            if (receivedFlag(8192)) {
                startSingleActivity(GroupActivity.class, false);
            } else {
                startSingleActivity(MainActivity.class, false);
            }
        } else {
            super.onBackPressed();
        }
    }


    private Bitmap mBitmap;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running video render so it does not keep working after the activity is gone.
        if (mVideoHelper != null) {
            mVideoHelper.cancel();
        }
    }

    @Override
    public boolean onDialogButtonClick(int btnId) {
        switch (btnId) {
            // share image
            case 24: {
                File imgDir = new File(getCacheDir(), "images");
                if (!imgDir.exists()) imgDir.mkdir();
                // The same cache file is overwritten on every image share.
                File file = new File(imgDir, "CrossStitch.png");
                // Drawing onto a fresh ARGB_8888 copy leaves mBitmap untouched; the watermark sits
                // at the bottom-right, e.g. x = 1080 - 200 = 880 for a 200-pixel mark.
                Bitmap share = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(share);
                canvas.drawBitmap(mBitmap, 0, 0, null);
                Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.share_ic_watermarker);
                canvas.drawBitmap(watermark, mBitmap.getWidth() - watermark.getWidth(), mBitmap.getHeight() - watermark.getHeight(), null);
                FileHelper.saveBitmapPng(share, file);
                String imgPath = file.getAbsolutePath();
                // Coins are credited only when ShareHelper reports the share started and a reward
                // is still pending.
                if (ShareHelper.share(shareId, this, imgPath, null)) {
                    if (hasCoins) {
                        hasCoins = false;
                        final int coinsCount = 200;
                        // Read-modify-write of extra_coins, adding 200 to the stored total or to 0
                        // when unset.
                        SharedPreferencesUtil.setInt(this,
                                "extra_coins",
                                SharedPreferencesUtil.getInt(this, "extra_coins", 0) + coinsCount);
                        if (mPicture != null) {
                            mPicture.setShared(1);
                            new PictureRepository().update(mPicture);
                        }
                        new GalleryRepository().markPictureUsed(pid);
                        Intent intent = new Intent("com.cross.stitch.joy.show_get_coins_dialog_action");
                        // Same action and request code each time, so a later share reuses the same
                        // PendingIntent and the alarm set 30 seconds ahead replaces any earlier
                        // one.
                        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 3000 * 10, pending);
                    }
                }
                break;
            }
            // share video
            case 25: {
                File videoDir = new File(getCacheDir(), "video");
                if (!videoDir.exists()) {
                    videoDir.mkdir();
                }
                // Every "png" in the pattern file name becomes "mp4", e.g. "p12.png" gives
                // "p12.mp4"; a name with no "mp4" afterwards gets ".mp4" appended.
                String imgName = new File(mPicture.getPixelsBitmap()).getName().replace("png", "mp4");
                if (!imgName.contains("mp4")) {
                    imgName = imgName + ".mp4";
                }
                File videoFile = new File(videoDir, imgName);
                videoPath = videoFile.getAbsolutePath();
                // A cached video with this name is shared directly through case 26 without
                // rendering again.
                if (videoFile.exists()) {
                    onDialogButtonClick(26);
                } else {
                    // The controller listens to the renderer's progress and passes its own button
                    // ids back to this listener.
                    VideoGenerateDialog.VideoGenerateController controller = new VideoGenerateDialog.VideoGenerateController(this);
                    controller.setListener(this);
                    controller.setTitleBySaveMode(false);
                    mVideoHelper = new PatternRenderer(this);
                    mVideoHelper.setListener(controller);
                    WorkRepository workDb = new WorkRepository();
                    ProgressRecord finishWork = workDb.findFinishedWork(pid);
                    if (finishWork == null) return false;
                    CanvasState canvasState = workDb.getWorkData(finishWork.getDataId());
                    ArrayList<Integer> order = canvasState.getOrderList();
                    if (canvasState.hasFlags(CanvasState.FLAG_LOW_MASK)
                            && canvasState.hasAnyFlag(CanvasState.FLAG_BITS_14_15)) {
                        int w = finishWork.getRows();
                        int h = finishWork.getColumns();
                        // Same mask extraction as initData: rows w to 2w-1 of the 2w-row grid
                        // become the fill mask.
                        boolean[][] data = canvasState.getFillGrid(w * 2, h);
                        boolean[][] trueFills = new boolean[w][h];
                        System.arraycopy(data, w, trueFills, 0, w);
                        mVideoHelper.setFillMask(trueFills);
                        mVideoHelper.setHasEmptyFills(canvasState.hasFlags(CanvasState.FLAG_BIT_14));
                    }
                    mVideoHelper.setTileMode(canvasState.hasFlags(CanvasState.FLAG_LOW_MASK));
                    mVideoHelper.setFillOrder(order);
                    // If the pixel bitmap cannot be prepared, no dialog is shown and false is
                    // returned.
                    boolean result = mVideoHelper.preparePixelBitmap(pixelsBitmap);
                    if (!result) {
                        return false;
                    }
                    mVideoHelper.setOutputPath(videoPath);
                    controller.show();
                    // Rendering starts only after the progress dialog is shown, writing to
                    // videoPath.
                    mVideoHelper.startRender(mBitmap);
                }
                break;
            }
            // video ready
            case 26: {
                // Cleared so onDestroy and case 27 do not cancel a renderer whose video is already
                // done.
                mVideoHelper = null;
                if (ShareHelper.shareByChannel(shareId, this, null, videoPath, null)) {
                    if (hasCoins) {
                        hasCoins = false;
                        // These let onResume show the coins dialog once the user comes back from
                        // the share target.
                        getShareCoins = true;
                        shareTime = System.currentTimeMillis();
                        final int coinsCount = 200;
                        SharedPreferencesUtil.setInt(this,
                                "extra_coins",
                                SharedPreferencesUtil.getInt(this, "extra_coins", 0) + coinsCount);
                        if (mPicture != null) {
                            mPicture.setShared(1);
                            new PictureRepository().update(mPicture);
                        }
                        new GalleryRepository().markPictureUsed(pid);
                        Intent intent = new Intent("com.cross.stitch.joy.show_get_coins_dialog_action");
                        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 3000 * 10, pending);
                    }
                }
                break;
            }
            // video generation failed
            case 28: {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.generation_failed);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog successDialog = builder.show();
                successDialog.getButton(
                        DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.secondaryColor));
                break;
            }
            // video generation canceled
            case 27: {
                // Cancels only a render started by case 25 that case 26 has not yet cleared.
                if (mVideoHelper != null) {
                    mVideoHelper.cancel();
                }
                break;
            }
        }
        return true;
    }


    public void showChooseDialog() {
        ChooseDialog chooseDialog = new ChooseDialog(this);
        chooseDialog.setListener(this);
        chooseDialog.setTitleBySaveMode(false);
        chooseDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flags are cleared even when the user returns within 3000 ms, in which case no dialog is
        // shown and the 200 stays in extra_coins.
        if (getShareCoins) {
            hasCoins = false;
            getShareCoins = false;
            if (System.currentTimeMillis() - shareTime > 3000) {
                new CoinsDialog.CoinsBuilder(this).setCoins(200).show();
                // Example: with 500 stored, the dialog shows 200, 300 is stored back, and gain
                // receives the prior total of 500.
                int coins = SharedPreferencesUtil.getInt(this, "extra_coins", 0);
                SharedPreferencesUtil.setInt(this, "extra_coins", coins - 200);
                Item.COIN.gain(GainLocation.SHARE, coins);
            }
        }
    }
}
