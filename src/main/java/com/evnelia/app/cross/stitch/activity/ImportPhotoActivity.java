/*
 * Turns an imported photo into a quantized pixel bitmap after the user picks a rotation, a stitch
 * grid size, a color count and a filter, then saves it as a new work. Rotation callbacks take the
 * base bitmap from EditPhotoView and post INIT, which recomputes the grid size and calls
 * updatePalette. updatePalette scales the bitmap off the main thread and posts AFTER_SCALE, which
 * fits the color seek bar to the image and calls updateImageView to filter and quantize. The Done
 * dialog's callback pays for the import, and importBitmap writes the PNG, inserts a WorkRecord and
 * opens the stitching screen.
 */
package com.evnelia.app.cross.stitch.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.DialogListener;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dialog.ImportDialog;
import com.evnelia.app.cross.stitch.filter.FilterEnum;
import com.evnelia.app.cross.stitch.filter.FilterFactory;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.ConsumeLocation;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.util.DisplayUtils;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.evnelia.app.cross.stitch.widget.DegreeScaleView;
import com.evnelia.app.cross.stitch.widget.EditPhotoView;
import com.ixtafen.img_loader.thread.ImageTaskExecutor;
import com.ixtafen.img_loader.thread.Priority;
import com.ixtafen.quant.QuantizeConfig;
import com.ixtafen.quant.Quantizer;
import com.google.android.material.tabs.TabLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class ImportPhotoActivity extends BaseActivity implements DegreeScaleView.RotateListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogListener {
    private static final String TAG = "ImportPhotoActivity";

    /**
     * Message codes used as msg.what for mHandler; an AFTER_SCALE message carries the scaled
     * bitmap in obj and its distinct color count in arg1.
     */
    private static final int INIT = 239;
    private static final int AFTER_SCALE = 516;
    private static final int NUM_COLORS = 40;
    private DegreeScaleView mDegreeScaleView;
    private TabLayout mTabLayout;
    private View rotateView;
    private View resetView;
    private AppCompatSeekBar stitchesSeekBar;
    private AppCompatSeekBar colorsSeekBar;
    private Bitmap baseBitmap; //原始bitmap
    private Bitmap importBitmap; //处理后bitmap
    private Bitmap scaleBitmap; //缩放后bitmap

    private TextView stitchesSizeText;
    private TextView stitchesText;
    private TextView colorsText;

    /**
     * Stitch grid size computed in onProgressChanged; a product of at least 30000 counts as super
     * size for the seek bar tint, the dialog and the coin price.
     */
    private int width, height;
    /**
     * Makes the first window focus start the pipeline once; later focus changes are ignored.
     */
    private boolean init;
    /**
     * Last committed stitch progress; the starting value 10 gives a long side of 60 + 10 * 10 =
     * 160 stitches.
     */
    private int lastSizeProgress = 10;
    /**
     * Color count shown to the user, seek progress + 8; lastColorNum lets onStopTrackingTouch tell
     * whether it changed.
     */
    private int colorNum;
    private int lastColorNum;
    private int bitmapColorNum; //当前图片的颜色数量
    /**
     * Set from the selected filter and passed to the quantizer.
     */
    private float dither = 0f;
    private FilterEnum[] mFilters; //滤镜数组
    private FilterAdapter mRecyclerAdapter; //滤镜选择
    private int selectedFilterPos; //当前选中的滤镜index
    /**
     * Types 1 and 2 skip GPU filtering in updateImageView.
     */
    private int mFilterTYpe = 1; //当前选中的滤镜类型
    private GPUImage mGPUImage; //过滤变换
    private jp.co.cyberagent.android.gpuimage.c.a mFilter;
    private EditPhotoView mEditPhotoView;
    protected ViewPager mViewPager;
    private View[] mViews;
    /**
     * The Handler is built with the activity on the main thread, so results posted from background
     * tasks are handled there.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case INIT:
                    // setProgress alone reports fromUser as false, which onProgressChanged
                    // ignores, so it is called directly with true to recompute width and height
                    // before updatePalette uses them.
                    stitchesSeekBar.setProgress(lastSizeProgress);
                    onProgressChanged(stitchesSeekBar, lastSizeProgress, true);
                    updatePalette();
                    break;
                case AFTER_SCALE: {
                    scaleBitmap = (Bitmap) msg.obj;
                    bitmapColorNum = msg.arg1;

                    // Caps the color count at the image's own count: maxProgress = min(24, colors
                    // - 8), floored at 0, so colorNum stays within 8..32. With 20 distinct colors
                    // the maximum progress is 12 (20 colors); with 5 it is 0, giving 8.
                    int min = 24;
                    min = Math.min(bitmapColorNum - 8, min);
                    int maxProgress = min < 0 ? 0 : min;

                    int progress = colorsSeekBar.getProgress();
                    colorsSeekBar.setMax(maxProgress);
                    // Keeps the user's progress while it fits; otherwise snaps to the new maximum.
                    if (progress < maxProgress) {
                        colorsSeekBar.setProgress(progress);
                        colorsText.setText((progress + 8) + "");
                        colorNum = progress + 8;
                    } else {
                        colorsSeekBar.setProgress(maxProgress);
                        colorsText.setText((min + 8) + "");
                        colorNum = min + 8;
                    }

                    updateImageView(colorNum);
                    break;
                }
            }
            return false;
        }
    });

    @Override
    protected boolean hasToolBar() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_import;
    }

    @Override
    public void initView() {
        mTabLayout = findViewById(R.id.tabs);
        mViewPager = findViewById(R.id.view_pager);

        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.import_edit)));
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.import_filter)));
        mGPUImage = new GPUImage(this);
        mViews = new View[2];
        View view1 = getLayoutInflater().inflate(R.layout.import_pager_1, null);
        // Measuring with zero specs (unspecified) gives page 1's natural height, which sizes the
        // pager and is subtracted later in measureView.
        view1.measure(0, 0);
        mViewPager.getLayoutParams().height = view1.getMeasuredHeight();
        mViews[0] = view1;
        View view2 = getLayoutInflater().inflate(R.layout.import_pager_2, null);
        mViews[1] = view2;

        mFilters = FilterEnum.values();
        ImportPagerAdapter adapter = new ImportPagerAdapter();
        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(adapter);

        mEditPhotoView = findViewById(R.id.edit_photo_view);
        initPager1();
        initPager2();
    }

    private void initPager1() {
        mDegreeScaleView = mViews[0].findViewById(R.id.degree_scale_view);
        rotateView = mViews[0].findViewById(R.id.rotate);
        resetView = mViews[0].findViewById(R.id.reset);
        stitchesSeekBar = mViews[0].findViewById(R.id.seek_bar_stitches);
        colorsSeekBar = mViews[0].findViewById(R.id.seek_bar_colors);

        stitchesSizeText = mViews[0].findViewById(R.id.text_stitches);
        stitchesText = mViews[0].findViewById(R.id.stitches);
        colorsText = mViews[0].findViewById(R.id.text_colors);
    }

    private void initPager2() {
        RecyclerView recyclerView = mViews[1].findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mRecyclerAdapter = new FilterAdapter();
        recyclerView.setAdapter(mRecyclerAdapter);
    }

    @Override
    public void initData() {
        // Seek bar listeners are attached only after measureView has sized the edit area.
        mDegreeScaleView.setListener(this);
        rotateView.setOnClickListener(this);
        resetView.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);

        measureView();
        stitchesSeekBar.setOnSeekBarChangeListener(this);
        colorsSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset: {
                MobclickAgent.onEvent(this, "import_reset");
                mDegreeScaleView.resetOffset();
                break;
            }
            case R.id.rotate: {
                MobclickAgent.onEvent(this, "import_rotate");
                mDegreeScaleView.stepForward();
                break;
            }
            case R.id.back: {
                onBackPressed();
                break;
            }
            case R.id.done: {
                showImportDialog();
                break;
            }
        }
    }

    private void showImportDialog() {
        ImportDialog dialog = new ImportDialog(this);
        // Uses the same 30000-stitch threshold as the pricing in onDialogButtonClick.
        dialog.isSuperSize(width * height >= 30000);
        dialog.setListener(this);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sizes the edit area to the smaller of the screen width and the height left after the tab
     * bar, page 1, 40dp and the status bar. For example, on a 1080x2340 screen with 1000px of
     * other UI, 1340 remains, so the height is 1080.
     */
    public void measureView() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        mTabLayout.measure(0, 0);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.edit_parent).getLayoutParams();
        int height = size.y - mTabLayout.getMeasuredHeight()
                - mViews[0].getMeasuredHeight()
                - getResources().getDimensionPixelSize(R.dimen.dimen_40dp)
                - DisplayUtils.getStatusBarHeight(this);

        params.height = size.x < height ? size.x : height;
    }

    private void updateImageView(int colorNum) {
        // scaleBitmap must already be set by AFTER_SCALE; every caller runs after that message has
        // been handled.
        Bitmap bitmapTemp = scaleBitmap;

        // filter types 1 and 2 leave the scaled bitmap unfiltered
        if (!(mFilterTYpe == 1 || mFilterTYpe == 2)) {
            mGPUImage.setFilter(FilterFactory.createFilter(this, mFilterTYpe));
            bitmapTemp = mGPUImage.getBitmapWithFilterApplied(scaleBitmap);
        }

        // Quantizes on the main thread with mode 3, at least 2 colors and the selected filter's
        // dither, then shows the result.
        importBitmap = Quantizer.quantize(this, bitmapTemp, new QuantizeConfig.Builder()
                        .setMode(3)
                        .setColorCount(colorNum < 2 ? 2 : colorNum)
                        .setDither(dither)
                        .build()
        );

        mEditPhotoView.setImportBitmap(importBitmap);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The first focus loads the base bitmap through onRotateOver, which starts the
        // scale-and-quantize chain.
        if (hasFocus && !init) {
            onRotateOver();
            init = true;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores programmatic changes; INIT calls this with true on purpose.
        if (!fromUser) {
            return;
        }
        if (seekBar == stitchesSeekBar) {
            boolean isSuperSize = width * height >= 30000;
            // The long side becomes 60 + 10 * progress and the short side follows the aspect ratio
            // with integer truncation. For 4000x3000 at progress 10: 160 x 120. In portrait the
            // width is also rounded down to even: 950x1600 at progress 10 gives 95, which becomes
            // 94.
            if (baseBitmap.getWidth() > baseBitmap.getHeight()) {
                width = 60 + progress * 10;
                height = width * baseBitmap.getHeight() / baseBitmap.getWidth();
            } else {
                height = 60 + progress * 10;
                width = (height * baseBitmap.getWidth() / baseBitmap.getHeight()) / 2 * 2;
            }
            // The seek bar is retinted only when the size crosses the 30000 threshold, for example
            // on reaching 200 x 150.
            boolean newSuperSize = width * height >= 30000;
            if (isSuperSize != newSuperSize) {
                changeSeekBarColor(newSuperSize);
            }
            stitchesSizeText.setText(width + " x " + height);

        } else {
            // Only the label changes while dragging; requantizing waits for the touch to end.
            colorNum = 8 + progress;
            colorsText.setText(colorNum + "");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A size change needs a full rescale, which requantizes when AFTER_SCALE arrives; a
        // color-only change just requantizes the existing scaled bitmap. Both seek bars share this
        // handler, so both values are compared.
        if (stitchesSeekBar.getProgress() != lastSizeProgress) {
            updatePalette();
        } else if (lastColorNum != colorNum) {
            updateImageView(colorNum);
        }
        lastSizeProgress = stitchesSeekBar.getProgress();
        lastColorNum = colorNum;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void changeSeekBarColor(boolean isSuperSize) {
        int color;
        int textColor;
        int strRes;
        if (!isSuperSize) {
            color = getResources().getColor(R.color.secondaryColor);
            textColor = Color.BLACK;
            strRes = R.string.import_size;
        } else {
            color = getResources().getColor(R.color.tertiaryColor);
            textColor = color;
            strRes = R.string.import_super_size;
        }
        stitchesSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        stitchesSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        stitchesSizeText.setTextColor(textColor);
        stitchesText.setTextColor(textColor);
        stitchesText.setText(strRes);
    }

    @Override
    public void onRotate(float degree) {
        mEditPhotoView.applyRotation(degree);
    }

    @Override
    public void onRotateOver() {
        baseBitmap = mEditPhotoView.getBaseBitmap();
        mHandler.sendEmptyMessage(INIT);
    }

    @Override
    public void onResetRotate(float degree) {
        // The reset angle is applied to the view first so the base bitmap read next matches it.
        mEditPhotoView.setPhotoRotation(degree);
        baseBitmap = mEditPhotoView.getBaseBitmap();
        mHandler.sendEmptyMessage(INIT);
    }

    private void updatePalette() {
        // The size and source are copied into finals so main-thread changes during the task do not
        // affect it. w and h must be positive for createBitmap, which INIT ensures by recomputing
        // them first.
        final int w = width;
        final int h = height;
        final Bitmap base = baseBitmap;
        ImageTaskExecutor.execute(() -> {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Rect rectSrc = new Rect(0, 0, base.getWidth(), base.getHeight());
            Rect rectDes = new Rect(0, 0, w, h);
            // Stretches the whole base bitmap into the w x h grid, one pixel per stitch.
            canvas.drawBitmap(base, rectSrc, rectDes, null);

            // Counts distinct ARGB values; this count sets the colors seek bar's maximum in
            // AFTER_SCALE.
            Set<Integer> colors = new HashSet<>();
            for (int i = 0; i < bitmap.getWidth(); i++) {
                for (int j = 0; j < bitmap.getHeight(); j++) {
                    colors.add(bitmap.getPixel(i, j));
                }
            }
            mHandler.obtainMessage(AFTER_SCALE, colors.size(), 0, bitmap).sendToTarget();
        }, Priority.RUN_NOW);
    }

    @Override
    public boolean onDialogButtonClick(int buttonType) {
        boolean isSuperSize = width * height >= 30000;

        switch (buttonType) {
            case 3:
                if (Item.IMPORT.consume(ConsumeLocation.DEFAULT, 1)) {
                    importBitmap(isSuperSize ? "large_free" : "normal_free");
                }
                break;
            case 2:
                int price = isSuperSize ? 800 : 500;

                if (Item.IMPORT.useByCoins(price)) {
                    importBitmap(isSuperSize ? "large_coins" : "normal_coins");
                } else {
                    startActivity(TurntableActivity.class, true);
                    overridePendingTransition(R.anim.dialog_enter, 0);
                }
                break;
        }
        return true;
    }

    /**
     * In the background, writes importBitmap as a PNG to filesDir/pixels_bitmap/<current millis>,
     * counts its distinct colors and inserts a WorkRecord marked as an import with group -1. If
     * the file exists, it passes the new id as "pid" and opens the stitch screen chosen by the
     * stitch-mode setting. The umengKey parameter is not read here.
     */
    private void importBitmap(String umengKey) {
        ImageTaskExecutor.execute(() -> {
            String filesDir = getFilesDir().getAbsolutePath();
            String path = filesDir + File.separator + "pixels_bitmap" + File.separator + System.currentTimeMillis();
            FileHelper.saveBitmapPng(importBitmap, new File(path));

            PictureRepository repository = new PictureRepository();
            long id;
            Set<Integer> colors = new HashSet<>(32);

            for (int i = 0; i < importBitmap.getWidth(); i++) {
                for (int j = 0; j < importBitmap.getHeight(); j++) {
                    colors.add(importBitmap.getPixel(i, j));
                }
            }
            WorkRecord record = new WorkRecord();
            record.setColors(colors.size());
            record.setWidth(importBitmap.getWidth());
            record.setHeight(importBitmap.getHeight());
            record.setGroupId(-1L);
            record.setPixelsBitmap(path);
            record.setImport(true);
            id = repository.insert(record);
            final String resultBitmap = record.getPixelsBitmap();

            if (resultBitmap != null && new File(resultBitmap).exists()) {
                addSendExtra("pid", false, null, null, id, null, null);
                addSendFlag(16, true);
                startActivity(AppSettings.INSTANCE.getStitchMode().getValue() ? StitchActivity.class : CrossStitchActivity.class, true);
            }
        }, Priority.RUN_NOW);
    }

    /**
     * Decodes a file straight into importBitmap and runs the same save path with the key "test".
     */
    private void parsePathForTest(String path) {
        importBitmap = BitmapFactory.decodeFile(path);
        importBitmap("test");
    }

    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
            holder.onBindView(position);
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.item_filter, null);
            return new FilterViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return mFilters.length;
        }
    }

    private class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;
        private ImageView imageView;
        private View selectView;
        private int position;

        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.text);
            imageView = itemView.findViewById(R.id.img);
            selectView = itemView.findViewById(R.id.select);
            // Clicks are taken on the mask view that covers each item.
            itemView.findViewById(R.id.mask).setOnClickListener(this);
        }

        public void onBindView(int position) {
            this.position = position;
            selectView.setVisibility(selectedFilterPos == position ? View.VISIBLE : View.INVISIBLE);
            FilterEnum filterEnum = mFilters[position];
            imageView.setImageResource(filterEnum.getImgId());
            nameText.setText(filterEnum.getNameId());
        }

        @Override
        public void onClick(View v) {
            // Reselecting the current filter does nothing.
            if (position == selectedFilterPos) {
                return;
            }
            MobclickAgent.onEvent(ImportPhotoActivity.this, mFilters[position].getUmengId());
            int prePos = selectedFilterPos;
            selectedFilterPos = position;
            mFilterTYpe = mFilters[position].getFilterType();
            dither = mFilters[position].getDither();
            // The previous item is rebound to hide its marker, and this item's marker is shown
            // directly before requantizing with the new filter type and dither.
            mRecyclerAdapter.notifyItemChanged(prePos);
            selectView.setVisibility(View.VISIBLE);
            updateImageView(colorNum);
        }
    }

    /**
     * Holds exactly the two pre-inflated pages; each page's view is its own key, so
     * isViewFromObject compares by identity.
     */
    private class ImportPagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(mViews[position]);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.import_edit : R.string.import_filter);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(mViews[position]);
            return mViews[position];
        }
    }
}
