/*
 * Builds a video of a grid image being filled in cell by cell. preparePixelBitmap sizes the cells,
 * the output canvas and the transparent layer from the image. The setters supply the fill
 * sequence, mask, mode, output path and listener. startRender then runs renderPattern on
 * ImageTaskExecutor: drawCell paints colour-tinted tiles onto patternLayer, and each frame is the
 * background, that layer and the bottom-right corner bitmap, passed to VideoRecorder. Progress and
 * state codes are posted to a Handler whose handleMessage forwards them to the RenderListener.
 * Output goes to a ".temp" file that is renamed to outputPath only on success.
 */
package com.evnelia.app.cross.stitch.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.util.BitmapTint;
import com.evnelia.app.cross.stitch.util.Base64DesCodec;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.evnelia.app.cross.stitch.util.VideoRecorder;
import com.ixtafen.img_loader.thread.Priority;
import com.ixtafen.img_loader.thread.ImageTaskExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatternRenderer {
    /**
     * Cell indices in row-major order (index = row * columnCount + col), consumed in sequence by
     * renderPattern; also drives the progress total.
     */
    private List<Integer> fillOrder;
    private boolean tileMode = false;
    /**
     * With fillMask, decides whether mask-false cells are drawn before the animation (false) or
     * mask-true leftovers are drawn after it (true).
     */
    private boolean hasEmptyFills;
    /**
     * Indexed [row][col] alongside filledCells, so it is expected to be rowCount by columnCount.
     */
    private boolean[][] fillMask;
    private String outputPath;
    private Context context;
    private Canvas layerCanvas;
    private Bitmap pixelMap; // 原始颜色图
    private int canvasWidth;
    private int canvasHeight;
    private int cellSize;
    private Bitmap scaledPattern;
    private Bitmap scaledTexture;
    private int rowCount;
    private int columnCount;
    private Handler handler;
    /**
     * Starts true and is set false only by startRender, so renderPattern runs only through
     * startRender; cancel() flips it back.
     */
    private boolean cancelled = true;
    private RenderListener listener;
    private Bitmap patternLayer;
    private Bitmap patternSource;
    private Bitmap texturedBackground;
    /**
     * Tinted tiles keyed by ARGB colour only, so the key does not record the mode or the cell
     * size; renderPattern clears it before each run.
     */
    private Map<Integer, Bitmap> colorBitmapCache;

    public PatternRenderer(Context ctx) {
        context = ctx;
        loadResources();
    }


    /**
     * Decrypts the raw resource with Base64DesCodec and decodes it into patternSource. An
     * IOException is swallowed, leaving patternSource null. texturedBackground is whatever
     * PatternRenderer2.blendPatterns returns for the two decoded drawables.
     */
    private void loadResources() {
        colorBitmapCache = new HashMap<>();
        InputStream stream = null;
        try {
            stream = context.getResources().openRawResource(R.raw.pattern);
            byte[] decrypted = Base64DesCodec.decryptStream(stream);
            patternSource = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length, null);
        } catch (IOException e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        final Bitmap outlineBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_blank_outline5);
        texturedBackground = PatternRenderer2.INSTANCE
                .blendPatterns(BitmapFactory.decodeResource(context.getResources(), R.drawable.pattern3),
                        outlineBitmap);
    }

    /**
     * Runs on the Handler's thread. 10000, 100001 and 100002 map to onStart, onFinished and
     * onError. Every other what value, including the 0..1000 progress values and the 1000 sent
     * before finishing, goes to onProgress. listener must be non-null by the time any message
     * arrives.
     */
    private boolean handleMessage(Message message) {
        switch (message.what) {
            case 10000:
                listener.onStart();
                break;
            case 100001:
                listener.onFinished();
                break;
            case 100002:
                listener.onError();
                break;
            default:
                int progress = message.what;
                listener.onProgress(progress);
                break;
        }
        return true;
    }

    /**
     * 生成视频方法
     */
    private void renderPattern(final Bitmap firstStepCache) {
        // The video is written beside the final path and renamed only after a successful finish,
        // so outputPath never holds a partial file.
        String tempPath = outputPath + ".temp";
        File f = new File(tempPath);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        int progressCount = 0;
        if (handler != null) {
            handler.sendEmptyMessage(10000);
            // Progress is scaled to 0..1000 against this total. The fill loop writes one frame per
            // 100 cells and the tail writes 50 more (20 + 10 + 20). With 2550 cells that is 51 +
            // 25 = 76 against 26 + 50 = 76 frames, so the last value reaches 1000. With 2500 it is
            // 76 against 75, ending at 986 before the explicit 1000.
            progressCount = 50 + 1 + fillOrder.size() / 100;
        }
        VideoRecorder recorder;
        try {
            recorder = VideoRecorder.create(tempPath, canvasWidth, canvasHeight);
            boolean[][] filledCells = new boolean[rowCount][columnCount];
            // Copied once so every frame of this run uses one mode, even if setTileMode is called
            // during the render.
            boolean finalTileMode = tileMode;
            // 贴图模式参数
            Paint texturePaint = null;
            //铺满模式时源绘制参数
            Bitmap bgBitmap = null;
            Rect bgSrcRect = new Rect();
            Rect bgDstRect = new Rect(0, 0, canvasWidth, canvasHeight);
            if (finalTileMode) {
                texturePaint = new Paint();
                BitmapShader backgroundShader = new BitmapShader(BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_piece5),
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                texturePaint.setShader(backgroundShader);
            } else {//铺满模式
                bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg);
                // A crop is taken only when the background is not larger than the canvas in both
                // dimensions. It is the top-left region with the canvas aspect ratio, stretched to
                // bgDstRect. For example, with a 1000x2000 bitmap and a 1120x1680 canvas,
                // 1000*1680 <= 1120*2000, so the crop is 1000 wide by 1000*1680/1120 = 1500 high.
                // Otherwise a canvas-sized top-left region is drawn at 1:1.
                if (bgBitmap.getWidth() <= canvasWidth || bgBitmap.getHeight() <= canvasHeight) {
                    if (bgBitmap.getWidth() * canvasHeight <= canvasWidth * bgBitmap.getHeight()) {
                        //宽度优先填满
                        bgSrcRect.set(0, 0, bgBitmap.getWidth(), bgBitmap.getWidth() * canvasHeight / canvasWidth);
                    } else {
                        //高度优先填满
                        bgSrcRect.set(0, 0, bgBitmap.getHeight() * canvasWidth / canvasHeight, bgBitmap.getHeight());
                    }
                } else {
                    bgSrcRect.set(0, 0, canvasWidth, canvasHeight);
                }
            }
            Bitmap wm = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_ic_watermarker);
            final int wmLeft = canvasWidth - wm.getWidth();
            final int wmTop = canvasHeight - wm.getHeight();
            Bitmap ending = BitmapFactory.decodeResource(context.getResources(), R.drawable.csjoy_ending);
            Rect endingSrcRect = new Rect(0, 0, ending.getWidth(), ending.getHeight());
            Rect endingDstRect = new Rect();

            // The ending bitmap is centred at native size only if the canvas exceeds it in both
            // dimensions. Otherwise it is scaled to 4/5 of the limiting canvas side. For example,
            // with a 1120x1680 canvas and a 1200x800 bitmap, 1120*800 is not greater than
            // 1200*1680, so it becomes 896 wide by 800*896/1200 = 597 high at (112, 541).
            if (canvasWidth > ending.getWidth() && canvasHeight > ending.getHeight()) {
                int left = (canvasWidth - ending.getWidth()) / 2;
                int top = (canvasHeight - ending.getHeight()) / 2;
                endingDstRect.set(left, top, left + ending.getWidth(), top + ending.getHeight());
            } else {
                if (canvasWidth * ending.getHeight() > ending.getWidth() * canvasHeight) {
                    int dstHeight = 4 * canvasHeight / 5;
                    int dstWidth = ending.getWidth() * dstHeight / ending.getHeight();
                    int left = (canvasWidth - dstWidth) / 2;
                    int top = (canvasHeight - dstHeight) / 2;
                    endingDstRect.set(left, top, left + dstWidth, top + dstHeight);
                } else {
                    int dstWidth = 4 * canvasWidth / 5;
                    int dstHeight = ending.getHeight() * dstWidth / ending.getWidth();
                    int left = (canvasWidth - dstWidth) / 2;
                    int top = (canvasHeight - dstHeight) / 2;
                    endingDstRect.set(left, top, left + dstWidth, top + dstHeight);
                }
            }

            // The optional cached bitmap becomes a single opening frame stretched to the canvas,
            // before any cell is drawn.
            if (firstStepCache != null) {
                final Canvas firstStepCanvas = recorder.beginFrame();
                firstStepCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                firstStepCanvas.drawBitmap(firstStepCache,
                        new Rect(0, 0, firstStepCache.getWidth(), firstStepCache.getHeight()),
                        new Rect(0, 0, canvasWidth, canvasHeight), null);
                firstStepCanvas.drawBitmap(wm, wmLeft, wmTop, null);
                recorder.endFrame(firstStepCanvas);
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
            // patternLayer and the tile cache persist across runs, so both are reset to start from
            // an empty layer and freshly tinted tiles.
            layerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            colorBitmapCache.clear();
            // 预填充已知区域
            if (fillMask != null && !hasEmptyFills) {
                for (int row = 0; row < fillMask.length; row++) {
                    for (int col = 0; col < fillMask[row].length; col++) {
                        if (!fillMask[row][col]) {
                            drawCell(row, col);
                            filledCells[row][col] = true;
                        }
                    }
                }
            }
            final Canvas firstFrameCanvas = recorder.beginFrame();
            if (finalTileMode) {
                firstFrameCanvas.drawRect(bgDstRect, texturePaint);
            } else {
                firstFrameCanvas.drawBitmap(bgBitmap, bgSrcRect, bgDstRect, null);
            }
            firstFrameCanvas.drawBitmap(patternLayer, 0, 0, null);
            firstFrameCanvas.drawBitmap(wm, wmLeft, wmTop, null);

            recorder.endFrame(firstFrameCanvas);
            int progress = 0;
            int lastProgress = 0;
            // 动态填充效果
            for (int i = 0; i < fillOrder.size(); i++) {
                // Example with columnCount 40 and cellSize 28: index 85 gives row 2, col 5, reads
                // pixel (5, 2) and draws at (140, 56).
                int cellIdx = fillOrder.get(i);
                int row = cellIdx / columnCount;
                int col = cellIdx % columnCount;
                drawCell(row, col);
                filledCells[row][col] = true;
                // Both the cancel check and frame output happen only on every 100th cell (i = 0,
                // 100, 200, ...). A cancel therefore takes effect within at most 100 more cells,
                // and intermediate cells appear in batches.
                if (i % 100 == 0) {
                    if (cancelled) {
                        recorder.finish();
                        // On cancel, the partial temp file is deleted and the listener gets the
                        // error code.
                        f.delete();
                        if (handler != null) {
                            handler.sendEmptyMessage(100002);
                        }
                        return;
                    }
                    Canvas fillingFrameCanvas = recorder.beginFrame();
                    if (finalTileMode) {
                        fillingFrameCanvas.drawRect(bgDstRect, texturePaint);
                    } else {
                        fillingFrameCanvas.drawBitmap(bgBitmap, bgSrcRect, bgDstRect, null);
                    }
                    fillingFrameCanvas.drawBitmap(patternLayer, 0, 0, null);
                    fillingFrameCanvas.drawBitmap(wm, wmLeft, wmTop, null);
                    recorder.endFrame(fillingFrameCanvas);
                    if (handler != null) {
                        progress++;
                        // Only a changed per-mille value is posted, so repeated values do not
                        // flood the Handler.
                        int temp = progress * 1000 / progressCount;
                        if (temp != lastProgress) {
                            handler.sendEmptyMessage(temp);
                            lastProgress = temp;
                        }
                    }
                }
            }
            // Fills whatever the sequence left untouched. In hasEmptyFills mode only mask-true
            // cells are drawn, so mask-false cells stay transparent. Otherwise every remaining
            // cell is drawn, making the finished layer complete.
            if (hasEmptyFills && fillMask != null) {
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        if (!filledCells[row][col] && fillMask[row][col]) {
                            drawCell(row, col);
                            filledCells[row][col] = true;
                        }
                    }
                }
            } else {
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        if (!filledCells[row][col]) {
                            drawCell(row, col);
                            filledCells[row][col] = true;
                        }
                    }
                }
            }
            // Twenty identical frames hold the finished picture before the transition.
            for (int i = 0; i < 20; i++) {
                final Canvas lastFrameCanvas = recorder.beginFrame();
                lastFrameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                if (finalTileMode) {
                    lastFrameCanvas.drawRect(bgDstRect, texturePaint);
                } else {
                    lastFrameCanvas.drawBitmap(bgBitmap, bgSrcRect, bgDstRect, null);
                }
                lastFrameCanvas.drawBitmap(patternLayer, 0, 0, null);
                lastFrameCanvas.drawBitmap(wm, wmLeft, wmTop, null);
                recorder.endFrame(lastFrameCanvas);
                if (handler != null) {
                    progress++;
                    int temp = progress * 1000 / progressCount;
                    if (temp != lastProgress) {
                        handler.sendEmptyMessage(temp);
                        lastProgress = temp;
                    }
                }
            }


            Paint alphaPaint = new Paint();
            int generateNextStepTransitionFrames = 10;
            for (int i = 0; i < generateNextStepTransitionFrames; i++) {
                // Alpha steps down from 255 in tenths with integer division: i=0 gives 255, i=5
                // gives 128, i=9 gives 26. The picture never fully disappears inside this loop,
                // and the hold frames that follow show only the ending.
                int rgb = 255 - 255 * i / generateNextStepTransitionFrames;
                alphaPaint.setAlpha(rgb);
                final Canvas nextTransitionFrameCanvas = recorder.beginFrame();
                nextTransitionFrameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                nextTransitionFrameCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                if (finalTileMode) {
                    nextTransitionFrameCanvas.drawRect(bgDstRect, texturePaint);
                } else {
                    nextTransitionFrameCanvas.drawBitmap(bgBitmap, bgSrcRect, bgDstRect, alphaPaint);
                }

                nextTransitionFrameCanvas.drawBitmap(patternLayer, 0, 0, alphaPaint);
                nextTransitionFrameCanvas.drawBitmap(wm, wmLeft, wmTop, alphaPaint);

                alphaPaint.setAlpha(255 - rgb);
                // The overlay colour and the ending bitmap use the complementary alpha, 255 - rgb,
                // so they fade in as the picture fades out. In tile mode the background itself is
                // drawn at full alpha and only this overlay covers it.
                nextTransitionFrameCanvas.drawColor(Color.argb(255 - rgb, 0x18, 0x14, 0x19));
                nextTransitionFrameCanvas.drawBitmap(ending, endingSrcRect, endingDstRect, alphaPaint);

                recorder.endFrame(nextTransitionFrameCanvas);
                if (handler != null) {
                    progress++;
                    int temp = progress * 1000 / progressCount;
                    if (temp != lastProgress) {
                        handler.sendEmptyMessage(temp);
                        lastProgress = temp;
                    }
                }
            }
            // Twenty frames show only the ending bitmap centred on the fixed ARGB colour.
            for (int i = 0; i < 20; i++) {
                final Canvas blackBgFrameCanvas = recorder.beginFrame();
                blackBgFrameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                blackBgFrameCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                blackBgFrameCanvas.drawColor(0xFF181419);
                blackBgFrameCanvas.drawBitmap(ending, endingSrcRect, endingDstRect, null);
                recorder.endFrame(blackBgFrameCanvas);
                if (handler != null) {
                    progress++;
                    int temp = progress * 1000 / progressCount;
                    if (temp != lastProgress) {
                        handler.sendEmptyMessage(temp);
                        lastProgress = temp;
                    }
                }
            }
            if (handler != null) {
                // Sent before finish(), so the listener sees onProgress(1000) even if finishing
                // the file then throws.
                handler.sendEmptyMessage(1000);
            }
            recorder.finish();
        } catch (Exception e) {
            if (handler != null) {
                handler.sendEmptyMessage(100002);
            }
            return;
        }
        // A cancel that arrives after the last 100-cell check is seen only here. The temp file is
        // scheduled for deletion on exit and no finish or error message is posted.
        if (cancelled) {
            f.deleteOnExit();
        } else {
            new File(tempPath).renameTo(new File(outputPath));
            if (handler != null) {
                handler.sendEmptyMessage(100001);
            }
            // Resets the flag so later renders again require startRender.
            cancelled = true;
        }
    }

    /**
     * Probes whether an AVC encoder can be configured at the screen size with surface input. It
     * returns true only if configure and createInputSurface do not throw. The codec is always
     * released through finally, and any exception yields false.
     */
    public static boolean canEncodeVideo(Context context) {
        try {
            final MediaFormat format =
                    MediaFormat.createVideoFormat(
                            MediaFormat.MIMETYPE_VIDEO_AVC,
                            context.getResources().getDisplayMetrics().widthPixels,
                            context.getResources().getDisplayMetrics().heightPixels);
            // Set some properties.
            format.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // As in VideoRecorder, an encoder may give no input surface.
                Surface surface = codec.createInputSurface();
                if (surface != null) {
                    surface.release();
                }
                return true;
            } finally {
                codec.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only sets the flag; renderPattern polls it every 100 cells and once after finishing.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Maps cell (row, col) to pixel (x = col, y = row). Each distinct ARGB color is tinted once
     * and cached until the next render starts.
     */
    public void drawCell(int row, int col) {
        // pixelMap must cover (col, row); preparePixelBitmap sets it, along with layerCanvas,
        // cellSize and the scaled tiles this method needs.
        int colorAtCell = pixelMap.getPixel(col, row);
        Bitmap colorBitmap = colorBitmapCache.get(colorAtCell);
        if (colorBitmap == null) {
            // Tile mode tints scaledTexture through PatternRenderer2; otherwise scaledPattern is
            // tinted through BitmapTint. The cache does not tell the two apart within a run.
            if (tileMode) {
                colorBitmap = PatternRenderer2.INSTANCE.tintBitmap(scaledTexture, colorAtCell);
            } else {
                colorBitmap = BitmapTint.tint(scaledPattern, colorAtCell);
            }
            colorBitmapCache.put(colorAtCell, colorBitmap);
        }
        layerCanvas.drawBitmap(colorBitmap, col * cellSize, row * cellSize, null);
    }

    public void setHasEmptyFills(boolean hasEmptyFills) {
        this.hasEmptyFills = hasEmptyFills;
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    public void setFillMask(boolean[][] layerFillMask) {
        fillMask = layerFillMask;
    }

    public void setTileMode(boolean tile) {
        tileMode = tile;
    }

    public void setFillOrder(List<Integer> sequence) {
        fillOrder = sequence;
        // The Handler is bound to the calling thread's Looper, so this must be called on a thread
        // that has one, and all listener callbacks run there.
        handler = new Handler(this::handleMessage);
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    /**
     * 初始化像素
     */
    public boolean preparePixelBitmap(Bitmap pixelBitmap) {
        // A null bitmap leaves every earlier size and layer untouched and returns false.
        if (pixelBitmap == null) {
            return false;
        }
        this.pixelMap = pixelBitmap;
        rowCount = this.pixelMap.getHeight();
        columnCount = this.pixelMap.getWidth();
        // 计算合适的格子大小(适应屏幕)
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int squStep = 1;
        int smallTakeBig = Math.min(rowCount, columnCount);
        int bigTakeSmall = Math.max(rowCount, columnCount);
        // Both ratios use integer division. For example, on a 1080x2340 screen with a 40x60 image,
        // 1080/2340 = 0 and 40/60 = 0, so the width branch gives 1080/40 + 1 = 28. The canvas is
        // then 40*28 = 1120 wide and 60*28 = 1680 high.
        if (screenWidth / screenHeight > smallTakeBig / bigTakeSmall) {
            cellSize = (screenHeight / bigTakeSmall) + squStep;
        } else {
            cellSize = (screenWidth / smallTakeBig) + squStep;
        }
        canvasWidth = columnCount * cellSize;
        canvasHeight = rowCount * cellSize;
        // Rounds each odd dimension up by one so both frame dimensions passed to
        // VideoRecorder.create are even; 41 columns of 27 pixels give 1107, stored as 1108.
        canvasWidth += canvasWidth % 2;
        canvasHeight += canvasHeight % 2;
        // 初始化透明特效层
        patternLayer = Bitmap.createBitmap(canvasWidth,
                canvasHeight, Bitmap.Config.ARGB_8888);
        //每个patternLayer 对应的cavas
        layerCanvas = new Canvas(patternLayer);
        // 根据格子大小缩放图片
        scaledPattern = Bitmap.createScaledBitmap(patternSource,
                cellSize, cellSize, true);

        // Both tile sources are rescaled for every new image, so drawCell always stamps
        // cellSize-square tiles.
        scaledTexture = Bitmap.createScaledBitmap(texturedBackground, cellSize, cellSize, true);
        return true;
    }


    /**
     * Passes through whatever FileHelper.decodeBitmap returns, so a decode that yields null
     * becomes false.
     */
    public boolean preparePixelBitmapFromPath(String pixelPath) {
        Bitmap pixelBitmap = FileHelper.decodeBitmap(pixelPath);
        return preparePixelBitmap(pixelBitmap);
    }


    /**
     * Silently does nothing unless setFillOrder, setOutputPath and a successful preparePixelBitmap
     * have all been called. setListener should also precede it, since handleMessage calls the
     * listener directly.
     */
    public void startRender(Bitmap firstStepCache) {
        //未调用setFillOrder
        if (fillOrder == null) {
            return;
        }
        if (outputPath == null) {
            return;
        }
        //调用无效
        if (layerCanvas == null) {
            return;
        }
        // Cleared here before the task is queued, so a cancel() issued after this call is honoured
        // by the background run.
        cancelled = false;
        //后台生成视频
        ImageTaskExecutor.execute(() -> {
            renderPattern(firstStepCache);
        }, Priority.RUN_NOW);

    }


    /**
     * Callbacks arrive on the thread that called setFillOrder. onProgress receives per-mille
     * values from 0 up to 1000.
     */
    public interface RenderListener {

        void onFinished();

        void onStart();

        void onProgress(int progress);

        void onError();
    }
}
