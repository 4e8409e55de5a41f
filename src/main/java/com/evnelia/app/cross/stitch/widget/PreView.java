/*
 * Draws a small square preview of a stitch pattern and controls the visibility and alpha of its
 * parent view. In pixel mode, onBitmapUpdate or onStateSaveWithBitmap sizes a bitmap with one
 * pixel per cell. Pixel callbacks and saved states write colours into it, and onDraw scales it
 * into a centred square over a faint copy of the source image. onBitmapsReady switches to pattern
 * mode, which draws a faded blank bitmap and a filled bitmap through a matrix. Both modes outline
 * the current region in red, and most callbacks redraw through a Handler.
 */
package com.evnelia.app.cross.stitch.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.BitmapListener;
import com.evnelia.app.cross.stitch.ad.PatternListener;
import com.evnelia.app.cross.stitch.bean.ColorSymbol;

import java.util.Map;

public class PreView extends View implements PatternListener, BitmapListener
{
    private int viewSize;
    /**
     * Screen pixels per pattern cell.
     */
    private float cellSize;
    /**
     * Set again by onRefresh; while true, setEnabled keeps the parent invisible and the next
     * onRegionChange shows it.
     */
    private boolean hidden = true;

    private Bitmap pixelBitmap;
    private Bitmap sourceBitmap;

    private float offsetX;
    private float offsetY;

    private Paint ghostPaint;
    private Paint pixelPaint;
    private Paint borderPaint;

    private Rect srcRect;
    private Canvas pixelCanvas;

    private RectF gridRect;
    private RectF highlightRect;

    private Handler handler;

    /**
     * Last alpha onRegionChange gave the parent, so the parent is only updated on a change.
     */
    private float alpha;

    public PreView(Context context)
    {
        this(context, null);
    }

    public PreView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PreView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // The Handler uses the constructing thread's looper, so message 0 sent from any thread
        // runs invalidate there.
        handler = new Handler(this::handleRefresh);
        initPaints();
    }

    private void initPaints()
    {
        viewSize = getResources().getDimensionPixelSize(R.dimen.preview_size);

        pixelPaint = new Paint();
        pixelPaint.setStyle(Paint.Style.FILL);
        pixelPaint.setStrokeJoin(Paint.Join.ROUND);
        pixelPaint.setStrokeCap(Paint.Cap.ROUND);
        pixelPaint.setFilterBitmap(false);

        ghostPaint = new Paint();
        ghostPaint.setStyle(Paint.Style.FILL);
        ghostPaint.setStrokeJoin(Paint.Join.ROUND);
        ghostPaint.setStrokeCap(Paint.Cap.ROUND);
        ghostPaint.setFilterBitmap(false);
        ghostPaint.setAlpha(35);

        srcRect = new Rect();
        gridRect = new RectF();

        borderPaint = new Paint();
        borderPaint.setColor(0xffff0000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(getResources().getDimension(R.dimen.dimen_2dp));
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);

        highlightRect = new RectF();
    }

    private boolean handleRefresh(Message msg)
    {
        invalidate();
        return true;
    }

    @Override
    public void onPixelUpdate(int row, int column, int color, boolean toggle)
    {
        try
        {
            // x is the column and y the row. If setPixel throws, the cell is painted through
            // pixelCanvas instead.
            pixelBitmap.setPixel(column, row, color);
        }
        catch (Exception e)
        {
            pixelPaint.setColor(color);
            pixelCanvas.drawPoint(column, row, pixelPaint);
        }

        if (toggle) handler.sendEmptyMessage(0);
    }

    @Override
    public void onPixelVisibleChange(int row, int column, boolean draw)
    {
        try
        {
            pixelBitmap.setPixel(column, row, Color.TRANSPARENT);
        }
        catch (Exception e)
        {
            // CLEAR erases the point; the xfermode is removed again because onDraw and
            // onPixelUpdate share pixelPaint.
            pixelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            pixelCanvas.drawPoint(column, row, pixelPaint);
            pixelPaint.setXfermode(null);
        }
        if (draw)
            handler.sendEmptyMessage(0);
    }

    @Override
    public void onBitmapUpdate(int rows, int cols, Bitmap bitmap)
    {
        sourceBitmap = bitmap;

        // The longer side fills viewSize and the shorter is centred. At size 300, 20 rows by 30
        // columns give cellSize 10, offsetX 0 and offsetY 50.
        cellSize = viewSize / (float) Math.max(rows, cols);
        offsetX = (viewSize - cellSize * cols) / 2F;
        offsetY = (viewSize - cellSize * rows) / 2F;

        // The new bitmap is fully transparent, and cells appear only as they are updated.
        pixelBitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888);
        pixelCanvas = new Canvas(pixelBitmap);

        srcRect.set(0, 0, cols, rows);
        gridRect.set(offsetX, offsetY, viewSize - offsetX, viewSize - offsetY);
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onStateSave(char[][] state, boolean[][] fill, boolean[][] error, char[][] errorState, Map<Character, ColorSymbol> symbolMap)
    {
        // Assumes at least one row and a pixelBitmap already of this size, because setPixels
        // writes the whole block. Unfilled cells stay 0, which is transparent.
        int rows = state.length;
        int cols = state[0].length;
        int[] pixels = new int[rows * cols];

        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                if (fill[r][c])
                    pixels[r * cols + c] = error[r][c] ? symbolMap.get(errorState[r][c]).getColor() : symbolMap.get(state[r][c]).getColor();

        pixelBitmap.setPixels(pixels, 0, cols, 0, 0, cols, rows);
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onStateSaveWithBitmap(char[][] state, boolean[][] fill, boolean[][] error, char[][] errorState, Map<Character, ColorSymbol> symbolMap, Bitmap bitmap)
    {
        // Combines onBitmapUpdate's layout with onStateSave's colouring, and builds the bitmap at
        // the state's size.
        sourceBitmap = bitmap;

        int rows = state.length;
        int cols = state[0].length;

        cellSize = viewSize / (float) Math.max(rows, cols);
        offsetX = (viewSize - cellSize * cols) / 2F;
        offsetY = (viewSize - cellSize * rows) / 2F;

        int[] pixels = new int[rows * cols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                if (fill[r][c])
                    pixels[r * cols + c] = error[r][c] ? symbolMap.get(errorState[r][c]).getColor() : symbolMap.get(state[r][c]).getColor();

        pixelBitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888);
        pixelBitmap.setPixels(pixels, 0, cols, 0, 0, cols, rows);

        pixelCanvas = new Canvas(pixelBitmap);

        srcRect.set(0, 0, cols, rows);
        gridRect.set(offsetX, offsetY, viewSize - offsetX, viewSize - offsetY);
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onRegionChange(int top, int left, int bottom, int right)
    {
        // Region changes that arrive before any bitmap are ignored.
        if (pixelBitmap == null) return;
        final View parent = (View) getParent();

        if (hidden)
        {
            hidden = false;
            // A disabled preview stays hidden; setEnabled applies the visibility later.
            if (isEnabled()) parent.setVisibility(View.VISIBLE);
        }

        // Counts cells from the region's bottom-right to the grid's last row and column. At 10 or
        // fewer the parent fades to between 0.3 and 1: a 50x40 bitmap with bottom 37 and right 47
        // gives 4, so alpha 0.58.
        float alpha = pixelBitmap.getWidth() + pixelBitmap.getHeight() - 2 - bottom - right;
        if (alpha <= 10) alpha = 0.3F + 0.07F * alpha;
        else alpha = 1;

        if (alpha != this.alpha)
        {
            parent.setAlpha(alpha);
            this.alpha = alpha;
        }

        setHighlight(left, top, right, bottom);
        handler.sendEmptyMessage(0);
    }

    private void setHighlight(int left, int top, int right, int bottom)
    {
        // Bounds are inclusive cell indices, hence the + 1.
        // In pattern mode the offsets are in bitmap pixels, so they are scaled to screen pixels.
        float ox = showingPattern ? offsetX * cellSize : offsetX;
        float oy = showingPattern ? offsetY * cellSize : offsetY;
        // With cellSize 10 and offsets 0 and 50, columns 2-5 and rows 3-6 give the rectangle
        // 20,80,60,120.
        highlightRect.set(left * cellSize + ox, top * cellSize + oy, (right + 1) * cellSize + ox, (bottom + 1) * cellSize + oy);
    }

    @Override
    public void onRegionUpdate(int startRow, int endRow, int startColumn, int endColumn, int alpha)
    {
        setHighlight(startColumn, startRow, endColumn, endRow);
        // postInvalidate works off the UI thread, so this path skips the Handler; alpha arrives as
        // 0..255 and is scaled to 0..1.
        postInvalidate();

        ((View)getParent()).setAlpha(alpha/255F);
    }

    @Override
    public void onInvalidate()
    {
        this.handler.sendEmptyMessage(0);
    }

    @Override
    public void onRefresh()
    {
        // The next onRegionChange shows the parent again.
        hidden = true;
        if (isEnabled()) ((View) getParent()).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Pattern mode wins once onBitmapsReady has run; nothing in this class switches it off.
        if (showingPattern)
        {
            // The blank bitmap is drawn at 51 of 255 under the opaque filled one, and alpha is
            // restored because pixel mode uses the same paint.
            pixelPaint.setAlpha(51);
            canvas.drawBitmap(blankBitmap, matrix, pixelPaint);

            pixelPaint.setAlpha(255);
            canvas.drawBitmap(filledBitmap, matrix, pixelPaint);

            canvas.drawRect(highlightRect, borderPaint);
        }
        else if (pixelBitmap != null)
        {
            // The source image shows through faintly (ghostPaint alpha 35) beneath the coloured
            // cells.
            if (sourceBitmap != null)
                canvas.drawBitmap(sourceBitmap, srcRect, gridRect, ghostPaint);

            canvas.drawBitmap(pixelBitmap, srcRect, gridRect, pixelPaint);
            canvas.drawRect(highlightRect, borderPaint);
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // The parent is visible only when the view is enabled and not hidden.
        super.setEnabled(enabled);
        ((View) getParent()).setVisibility(enabled && !hidden ? View.VISIBLE : View.INVISIBLE);
    }

    private Bitmap filledBitmap, blankBitmap;
    private boolean showingPattern = false;
    /**
     * Maps bitmap coordinates to the view: add the centring offset in bitmap pixels, then scale by
     * cellSize.
     */
    private final Matrix matrix = new Matrix();

    @Override
    public void onBitmapsReady(Bitmap filled, Bitmap blank)
    {
        hidden = false;

        this.filledBitmap = filled;
        this.blankBitmap = blank;

        // A 60x40 filled bitmap at size 300 gives cellSize 5 and offsetY 10, so its rows span 50
        // to 250 on screen.
        if (filled.getWidth() > filled.getHeight())
        {
            cellSize = (float) viewSize / filled.getWidth();
            offsetY = (filled.getWidth() - filled.getHeight()) / 2F;
        }
        else
        {
            offsetX = (filled.getHeight() - filled.getWidth()) / 2F;
            cellSize = (float) viewSize / filled.getHeight();
        }

        // Translating before scaling multiplies the offset by cellSize, as setHighlight expects.
        matrix.setTranslate(offsetX, offsetY);
        matrix.postScale(cellSize, cellSize);
        showingPattern = true;

        postInvalidate();
    }
}
