/*
 * Animates a pixel image being filled in cell by cell. Each pixel of the bitmap passed to
 * setPixelBitmap becomes a square tile, tinted with that pixel's color and drawn into an offscreen
 * frame that onDraw scales onto the view. onMeasure sizes the frame and the tile templates.
 * beginFill clears the frame and hands runFillSequence to ImageTaskExecutor, which draws cells in
 * the order from setOrderList. Meanwhile onDraw keeps invalidating until animating is cleared.
 * setPixelBitmap and setOrderList must be called before beginFill.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.navigation.PatternRenderer2;
import com.evnelia.app.cross.stitch.util.Base64DesCodec;
import com.evnelia.app.cross.stitch.util.BitmapTint;
import com.ixtafen.img_loader.thread.ImageTaskExecutor;
import com.ixtafen.img_loader.thread.Priority;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareAnimatorView extends View {

    private Bitmap patternBitmap;
    private Bitmap outlineBitmap;
    private Bitmap frameBitmap;
    private Canvas frameCanvas;
    private Bitmap scaledPattern;
    private Bitmap scaledOutline;
    private Bitmap pixelBitmap;
    /**
     * Tinted tiles keyed by ARGB color, each at the current cellSize; it must be emptied whenever
     * cellSize or newMode changes, or stale tiles would be reused.
     */
    private Map<Integer, Bitmap> tileCache;
    private int rows;
    private int columns;
    private int cellSize;
    private Rect srcRect;

    private Rect dstRect;
    private boolean newMode = false;
    private int pixelWidth;
    private int pixelHeight;
    /**
     * Indexed [row][column]; with hasEmptyFills set, runFillSequence reads it at every cell not
     * yet drawn, so it must then cover rows by columns.
     */
    private boolean[][] maskFills;
    /**
     * When true, cells whose mask value is false stay blank unless fillOrder names them; when
     * false, those cells are drawn at once before the ordered fill and every cell ends up drawn.
     */
    private boolean hasEmptyFills = true;
    /**
     * Set by beginFill and cleared only at the end of runFillSequence; while set, onDraw
     * re-invalidates every frame and onMeasure keeps the existing frame.
     */
    private boolean animating;
    private List<Integer> fillOrder;

    public ShareAnimatorView(Context context) {
        this(context, null);
    }

    public ShareAnimatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareAnimatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadBitmaps();
    }

    private void loadBitmaps() {
        tileCache = new HashMap<>();
        InputStream is = null;
        try {
            is = getResources().openRawResource(R.raw.pattern);
            // decryptStream returns the bytes that BitmapFactory decodes into the tile template
            // used when newMode is off.
            byte[] data = Base64DesCodec.decryptStream(is);
            patternBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            // the pattern stays unset when the raw resource cannot be read
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        Bitmap bMask = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank_outline5);
        Bitmap bPatternNew = BitmapFactory.decodeResource(getResources(), R.drawable.pattern3);
        outlineBitmap = PatternRenderer2.INSTANCE.blendPatterns(bPatternNew, bMask);
    }

    private void redraw() {
        invalidate();
    }

    private void runFillSequence() {
        final boolean[][] filled = new boolean[rows][columns];

        if (maskFills != null && !hasEmptyFills) {
            for (int i = 0; i < maskFills.length; i++) {
                boolean[] row = maskFills[i];
                for (int j = 0; j < row.length; j++) {
                    if (!row[j]) {
                        filled[i][j] = true;
                        drawCell(i, j);
                    }
                }
            }
            // invalidate must run on the view's thread, so the redraw is posted; the 400 ms pause
            // lets the pre-filled cells show before the ordered fill starts.
            post(this::redraw);
            SystemClock.sleep(400);
        }

        for (int i = 0; i < fillOrder.size(); i++) {
            int index = fillOrder.get(i);
            // Row-major index: with 50 columns, index 123 gives row 2, column 23.
            int y = index / columns;
            int x = index % columns;
            drawCell(y, x);
            filled[y][x] = true;
            // Pauses briefly every tenth cell (i = 0, 10, 20, ...) so the fill advances visibly
            // instead of finishing in one burst.
            if (i % 10 == 0) {
                SystemClock.sleep(1);
            }
        }

        // With hasEmptyFills set, only cells whose mask value is true are completed; otherwise
        // every cell not yet drawn is filled.
        if (hasEmptyFills && maskFills != null) {
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    if (filled[y][x]) {
                        continue;
                    }
                    boolean isMaskFill = maskFills[y][x];
                    if (!isMaskFill) {
                        continue;
                    }
                    drawCell(y, x);
                    filled[y][x] = true;
                }
            }
        } else {
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    if (filled[y][x]) continue;
                    drawCell(y, x);
                    filled[y][x] = true;
                }
            }
        }

        // Gives onDraw a last invalidation cycle on the finished frame before the redraw loop
        // stops.
        SystemClock.sleep(60);
        animating = false;
    }

    public void drawCell(int y, int x) {
        int color = pixelBitmap.getPixel(x, y);
        Bitmap bitmap = tileCache.get(color);
        if (bitmap == null) {
            // newMode tints the blended outline template, otherwise the plain pattern template;
            // both are pre-scaled to cellSize in onMeasure.
            if (newMode) {
                bitmap = PatternRenderer2.INSTANCE.tintBitmap(scaledOutline, color);
            } else {
                bitmap = BitmapTint.tint(scaledPattern, color);
            }
            tileCache.put(color, bitmap);
        }
        frameCanvas.drawBitmap(bitmap, x * cellSize, y * cellSize, null);
    }

    public void beginFill() {
        if (fillOrder == null || pixelBitmap == null) {
            return;
        }
        animating = true;
        // frameCanvas exists only after a measure pass that had a pixel bitmap, so the call
        // retries every second until then.
        if (frameCanvas == null) {
            postDelayed(this::beginFill, 1000);
            return;
        }
        frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
        ImageTaskExecutor.execute(this::runFillSequence, Priority.RUN_NOW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frameBitmap != null) {
            canvas.drawBitmap(frameBitmap, srcRect, dstRect, null);
            // Keeps requesting frames while the worker draws into frameBitmap, since the ordered
            // fill posts no redraw of its own.
            if (animating) {
                invalidate();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (w <= 0 || h <= 0 || pixelBitmap == null) {
            return;
        }
        dstRect = new Rect(0, 0, w, h);
        // While the worker fill runs it keeps drawing into the current frame, which is scaled onto
        // the new dstRect.
        if (animating && frameCanvas != null) {
            return;
        }
        // The +1 makes the frame at least as large as the view on both axes. Example: a 1080 by
        // 1920 view and a 50 by 80 pixel bitmap give max(22, 25) = 25, so the frame is 1250 by
        // 2000 and is scaled down onto the view.
        cellSize = Math.max(w / pixelBitmap.getWidth() + 1, h / pixelBitmap.getHeight() + 1);

        pixelWidth = cellSize * pixelBitmap.getWidth();
        pixelHeight = cellSize * pixelBitmap.getHeight();

        // Frame, templates and cached tiles are rebuilt only when the frame size changes;
        // patternBitmap and outlineBitmap must be loaded by then.
        if (frameBitmap == null || frameBitmap.getWidth() != pixelWidth || frameBitmap.getHeight() != pixelHeight) {
            frameBitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
            frameCanvas = new Canvas(frameBitmap);
            srcRect = new Rect(0, 0, pixelWidth, pixelHeight);
            scaledPattern = Bitmap.createScaledBitmap(patternBitmap, cellSize, cellSize, true);
            scaledOutline = Bitmap.createScaledBitmap(outlineBitmap, cellSize, cellSize, true);
            tileCache.clear();
        }
    }

    public void setHasEmptyFills(boolean hasEmptyFills) {
        this.hasEmptyFills = hasEmptyFills;
    }

    public void setMaskFills(boolean[][] maskFills) {
        this.maskFills = maskFills;
    }

    public void setNewMode(boolean newMode) {
        // Cached tiles come from the other template, so switching modes empties the cache.
        if (this.newMode != newMode) {
            tileCache.clear();
        }
        this.newMode = newMode;
    }

    public void setOrderList(List<Integer> list) {
        fillOrder = list;
    }

    public void setPixelBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        this.pixelBitmap = bitmap;
        this.rows = this.pixelBitmap.getHeight();
        this.columns = this.pixelBitmap.getWidth();
    }
}
