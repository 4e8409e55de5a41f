/*
 * Renders a grid of cross-stitch cells and lets the user fill cells with the selected color or
 * erase them by touch, switching between a whole-pattern overview and zoomed-in states through
 * pinches and quick taps. Grid state is kept in parallel row/column arrays (target symbol, filled,
 * wrong, wrong color, highlighted), and per-color remaining counts live in pieceMap. Each fill or
 * erase updates those arrays, repaints the one cell into the off-screen viewBitmap, mirrors it
 * into the small cacheBitmap used for the overview, and reports it to the PatternListener.
 * onMeasure must run with a background bitmap present before anything is drawn, because it creates
 * viewBitmap and the cache. Each touch's changes are collected into currentChanges and pushed onto
 * a bounded undo stack when the finger lifts, and counts are reconciled and auto-saved through the
 * CrossStitchListener.
 */
package com.evnelia.app.cross.stitch.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener;
import com.evnelia.app.cross.stitch.ad.PatternListener;
import com.evnelia.app.cross.stitch.bean.ColorSymbol;
import com.evnelia.app.cross.stitch.bean.PieceChange;
import com.evnelia.app.cross.stitch.bean.StitchRecord;
import com.evnelia.app.cross.stitch.model.CanvasState;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.util.Base64DesCodec;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class CrossStitchView extends View {

    /**
     * Static, so every instance's init writes the same dimension-derived pixel sizes into them.
     */
    public static int previewSize;
    /**
     * In a zoomed state, a change in two-finger distance smaller than this many pixels is treated
     * as a pan, not a zoom.
     */
    public static int dragThreshold;
    /**
     * Change in pinch distance, in pixels, needed to jump from the overview to the zoomed state or
     * back.
     */
    public static int zoomThreshold;
    /**
     * drawCell uses a cell's pieceChars value as an index into this table to pick its
     * one-character label, so symbols run from 0 to 31. For example, symbol 27 is drawn as '2'.
     */
    public static final char[] labelChars = new char[]{'A', 'B', 'C', 'D',
            'E', 'F', 'G', 'H',
            'I', 'J', 'K', 'L',
            'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X',
            'Y', 'Z', '1', '2',
            '3', '4', '5', '6',
    };

    /**
     * Number of cells filled with a color other than their target; fill raises it and erase lowers
     * it.
     */
    private int errorCount;
    /**
     * Cells not yet correctly filled, meaning blank cells plus wrongly filled ones. A wrong fill
     * leaves it unchanged because the cell still needs its correct color.
     */
    private int remainCount;
    /**
     * When non-null, fill appends row * columnCount + column for every correct fill, e.g. row 2,
     * column 5 in a 40-column grid gives 85; the list is handed to CanvasState in getWorkData.
     */
    private ArrayList<Integer> filledIndices;
    /**
     * Counts at the last auto-save; updateCounts compares against them to decide when to save
     * again.
     */
    private int savedErrorCount;
    private int savedRemainCount;
    /**
     * Decoded in init and scaled to the size of the blank cell bitmap.
     */
    private Bitmap patternBitmap;
    /**
     * Covers the whole blank cell bitmap and is the source rectangle for every cell image drawn,
     * so each symbol bitmap is sampled over that same area.
     */
    private Rect srcRect;
    private Bitmap blankBitmap;
    private Bitmap outlineBitmap;
    private Bitmap warningBitmap;
    /**
     * Grid dimensions; every per-cell array is indexed [row][column].
     */
    private int rowCount, columnCount;
    /**
     * Off-screen frame of the current view, sized to the view in onMeasure; onDraw copies it to
     * the screen.
     */
    private Bitmap viewBitmap;
    private Canvas viewCanvas;
    /**
     * Second frame buffer. Panning swaps it with viewBitmap, layoutPattern paints the overview
     * into it, and during a zoom animation it is drawn beneath viewBitmap.
     */
    private Bitmap backBitmap;
    private Canvas backCanvas;
    private int viewWidth, viewHeight;
    /**
     * Screen position of the grid's top-left corner; cell (row, column) starts at offsetX + column
     * * pieceSize, offsetY + row * pieceSize.
     */
    private float offsetX, offsetY;
    /**
     * Label anchor inside a cell, recomputed in redraw from the font metrics of the current text
     * size.
     */
    float textOffsetX, textOffsetY;
    /**
     * Offsets and size used by the last redraw; the next incremental redraw shifts the old frame
     * by the offset difference, and moveView compares sizes to choose incremental or full drawing.
     */
    private float lastOffsetX, lastOffsetY, lastPieceSize;
    /**
     * Inclusive cell range drawn by the last redraw; fill and erase repaint a cell immediately
     * only when it lies in this range.
     */
    private int visibleStartRow, visibleStartColumn, visibleEndRow, visibleEndColumn;
    private float pieceSize;
    /**
     * maxPieceSize is the blank bitmap width and midPieceSize three fifths of it; minPieceSize is
     * set only when a pinch returns to the overview.
     */
    private int maxPieceSize, midPieceSize, minPieceSize;
    /**
     * Reused for every cell draw so that drawing a frame does not allocate a rectangle per cell.
     */
    private RectF pieceRect;
    /**
     * Spans (0, 0) to the measured view size; it serves as the drawing bounds and the invalidation
     * region.
     */
    private Rect visibleRect;
    private Paint hintPaint, textPaint, markPaint, clearPaint, bitmapPaint;
    /**
     * Drawn faintly behind the overview (backgroundPaint alpha 35 of 255) unless mysteryMode is
     * on; its presence gates the setup in onMeasure.
     */
    private Bitmap backgroundBitmap;
    private Rect backgroundRect;
    /**
     * Target symbol of each cell, used both as the key into pieceMap and as the index into
     * labelChars.
     */
    private char[][] pieceChars;
    /**
     * Screen rectangle of the whole grid in the overview, computed by layoutPattern.
     */
    private RectF viewRect;
    /**
     * True once a cell holds any color; wrong tells whether that color matches the target.
     */
    private boolean[][] filled;
    private Paint backgroundPaint;
    /**
     * Unfilled cells flagged here are drawn with the markPaint overlay and the darker textPaint
     * label.
     */
    private boolean[][] highlighted;
    /**
     * Set for cells filled with a non-target color; wrongChars holds the color actually used and
     * is only read while this flag is set.
     */
    private boolean[][] wrong;
    /**
     * Holds up to 10 change sets, one per touch. New sets go on the tail, and when 10 are held the
     * head, the oldest, is popped and its set cleared for reuse.
     */
    private ArrayDeque<Set<StitchRecord>> undoStack;
    private char[][] wrongChars;
    /**
     * Cleared whenever a new touch records changes.
     */
    private Stack<Set<StitchRecord>> redoStack;
    /**
     * Maps each symbol to its ColorSymbol, which supplies the cell bitmap, display color and
     * remaining-stitch count for that color.
     */
    private Map<Character, ColorSymbol> pieceMap;
    /**
     * StitchRecords of the touch in progress; remove records carry the color that was erased so
     * the change can be replayed by refilling.
     */
    private Set<StitchRecord> currentChanges;
    // values up to '\u001f' select a color, larger values erase
    private char selectedChar = '\u0100';
    /**
     * When true, touches erase filled cells whatever selectedChar holds.
     */
    private boolean eraseMode;
    /**
     * When true, a cell can only be filled with the color equal to its target symbol.
     */
    private boolean protectMode;
    /**
     * When true, the overview omits the background image.
     */
    private boolean mysteryMode;
    private CrossStitchListener listener;
    private PatternListener previewListener;
    /**
     * True until the next modifying touch; that touch fires saveStateChange once and sets it
     * false.
     */
    private boolean saved = true;
    // -1 before layout, 0 whole pattern, 1 zoomed in, 2 zoomed in near the largest piece size
    private int state = -1;
    /**
     * Uses the Looper of the thread that constructed the view. Message 1 re-announces the state,
     * reports the mistake count or else the remaining count when zoomed in, then refreshes.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (listener != null) {
                    listener.curStateChange(state);
                    if (state != 0) {
                        if (errorCount > 0) {
                            listener.showMistake(errorCount);
                        } else if (remainCount > 0) {
                            listener.showRemain(remainCount);
                        }
                    }
                }
                refreshView();
            }
        }
    };
    /**
     * Zero means no pinch baseline yet. The first two-finger move records distance, centre, size
     * and offsets, and later moves scale and pan relative to them; down and up reset it.
     */
    private double pinchStartDistance;
    private float pinchStartX, pinchStartY;
    private float pinchStartPieceSize;
    private float pinchStartOffsetX, pinchStartOffsetY;
    /**
     * Last point and cell of the single-finger touch, from which handleMove fills cells skipped by
     * a fast move.
     */
    private float lastTouchX, lastTouchY;
    private int lastRow, lastColumn;
    /**
     * True while a single-finger touch is active; a second finger clears it so that finger-up does
     * not count the touch as a stroke.
     */
    private boolean touching;
    /**
     * Set once a two-finger gesture is classified as a zoom, so it is not reclassified as a pan
     * for the rest of the gesture.
     */
    private boolean zooming;
    /**
     * Uptimes of the last two touch events in the overview; both down and up shift a new time in
     * at the end.
     */
    private long[] tapTimes = new long[2];
    /**
     * Set when a touch changes cells; finger-up then marks the work as unsaved.
     */
    private boolean modified = false;
    /**
     * Low-resolution image of the filled cells, drawn scaled into viewRect in the overview. Each
     * cell is min(viewWidth / columns, viewHeight / rows) + 1 pixels; a 1080x1920 view with a
     * 60x80 grid gives min(18, 24) + 1 = 19, so the image is 1140x1520.
     */
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    /**
     * Uses the CLEAR mode, so drawing with it makes a cache cell transparent again.
     */
    private Paint eraserPaint;
    /**
     * Sorted symbols still needing stitches, reused and overwritten by each getShowPieces call.
     */
    private ArrayList<Character> showPieces;
    /**
     * Source and destination rectangles for the two layers of the zoom animation, rewritten on
     * every animation frame.
     */
    private Rect viewSrcRect;
    private Rect backSrcRect;
    private RectF viewDstRect;
    private RectF backDstRect;
    /**
     * True from startZoom until the animator ends; touches are ignored meanwhile and onDraw draws
     * the two animation layers.
     */
    private boolean animating;
    private Paint viewPaint;
    private Paint backPaint;
    /**
     * Piece size and offsets before a zoom, plus the target size, captured by startZoom before the
     * caller changes them.
     */
    private float zoomStart, zoomEnd, zoomStartX, zoomStartY;
    private ValueAnimator zoomAnimator;
    /**
     * When true, onDraw shows only the background and the cache image.
     */
    private boolean showingCache;

    public CrossStitchView(Context context) {
        this(context, null);
    }

    public CrossStitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossStitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * In the overview it repaints the full pattern into backBitmap and either plays the shrink
     * animation or invalidates. In a zoomed state it fully redraws at the current offsets and
     * size. Both listeners are called without null checks, so they must be set before the first
     * layout.
     */
    private void refreshView() {
        if (state == 0) {
            layoutPattern();
            previewListener.onRefresh();
            listener.setZoom(true);
            if (animating) {
                animateZoom(false);
                return;
            }
            invalidate(visibleRect);
        } else {
            redraw(false, offsetX, offsetY, pieceSize);
            listener.setZoom(false);
        }
    }

    /**
     * Draws the cells covering visibleRect into viewBitmap and records the drawn range and
     * offsets. Does nothing before onMeasure has created viewBitmap.
     */
    private void redraw(boolean moving, float offsetX, float offsetY, float pieceSize) {
        if (viewBitmap == null) {
            return;
        }
        // The float-to-int cast truncates toward zero. With offsetX -250, pieceSize 50 and a width
        // of 1080, startColumn is 5 and endColumn is (1080 + 250 - 1) / 50 = 26, both inclusive.
        int startRow = (int) (-offsetY / pieceSize);
        int startColumn = (int) (-offsetX / pieceSize);

        int endRow = (int) ((visibleRect.bottom - offsetY - 1.0F) / pieceSize);
        int endColumn = (int) ((visibleRect.right - offsetX - 1.0F) / pieceSize);

        // Clamping keeps every index inside the arrays, even when the grid is scrolled fully off
        // one side.
        if (startRow < 0) {
            startRow = 0;
        } else {
            startRow = rowCount <= startRow ? rowCount - 1 : startRow;
        }

        if (endRow < 0) {
            endRow = 0;
        } else {
            endRow = rowCount <= endRow ? rowCount - 1 : endRow;
        }

        if (startColumn < 0) {
            startColumn = 0;
        } else {
            startColumn = columnCount <= startColumn ? columnCount - 1 : startColumn;
        }

        if (endColumn < 0) {
            endColumn = 0;
        } else {
            endColumn = columnCount <= endColumn ? columnCount - 1 : endColumn;
        }

        // Labels take 60% of the cell height. Because ascent is negative, subtracting half of
        // ascent plus leading moves the baseline below the cell centre so the glyph sits roughly
        // centred.
        hintPaint.setTextSize(pieceSize * .6f);
        textPaint.setTextSize(pieceSize * .6f);
        Paint.FontMetrics fontMetrics = hintPaint.getFontMetrics();
        textOffsetX = pieceSize / 2;
        textOffsetY = textOffsetX - (fontMetrics.ascent + fontMetrics.leading) / 2;

        // A full redraw clears the frame and draws every visible cell; the incremental path is
        // only valid when the cell size is unchanged, which moveView checks.
        if (moving == false) {
            viewCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            drawCells(startRow, startColumn, endRow, endColumn, offsetX, offsetY, pieceSize, textOffsetX, textOffsetY);
        } else {
            // The second buffer is created lazily with the same size as viewBitmap.
            if (backBitmap == null) {
                backBitmap = Bitmap.createBitmap(viewBitmap.getWidth(), viewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                backCanvas = new Canvas(backBitmap);
                backCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            }

            // swap the buffers and shift the previous frame, then draw only the uncovered borders
            Bitmap temp = viewBitmap;
            Canvas canvas = viewCanvas;
            viewCanvas = backCanvas;
            viewBitmap = backBitmap;
            backBitmap = temp;
            backCanvas = canvas;
            viewCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            viewCanvas.drawBitmap(backBitmap, offsetX - lastOffsetX, offsetY - lastOffsetY, null);

            // The four bands are the top rows, left columns, bottom rows and right columns that
            // the shifted old frame does not cover. Each band includes the old edge row or column,
            // because those cells may have been cut off before.
            drawCells(startRow, startColumn, visibleStartRow, endColumn, offsetX, offsetY, pieceSize, textOffsetX, textOffsetY);
            drawCells(startRow, startColumn, endRow, visibleStartColumn, offsetX, offsetY, pieceSize, textOffsetX, textOffsetY);
            drawCells(visibleEndRow, startColumn, endRow, endColumn, offsetX, offsetY, pieceSize, textOffsetX, textOffsetY);
            drawCells(startRow, visibleEndColumn, endRow, endColumn, offsetX, offsetY, pieceSize, textOffsetX, textOffsetY);
        }
        // Lets the preview follow the visible cell range.
        previewListener.onRegionChange(startRow, startColumn, endRow, endColumn);

        visibleStartRow = startRow;
        visibleStartColumn = startColumn;
        visibleEndRow = endRow;
        visibleEndColumn = endColumn;
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        lastPieceSize = pieceSize;

        // A pending zoom plays the enlarge animation now that viewBitmap holds the new frame.
        if (animating) {
            animateZoom(true);
        }
        invalidate(visibleRect);
    }

    /**
     * Snaps pieceSize to the fixed size of the current state, mid for 1 and max otherwise, so a
     * pan after a pinch returns to that size. Drawing is incremental only if the size equals the
     * last drawn one.
     */
    private void moveView() {
        if (state == 1) {
            pieceSize = midPieceSize;
        } else {
            pieceSize = maxPieceSize;
        }
        redraw(pieceSize == lastPieceSize, offsetX, offsetY, pieceSize);
        listener.setZoom(false);
    }

    /**
     * Returns false and changes nothing when the cell is empty. For a wrong cell only errorCount
     * drops, because a wrong cell was still counted as remaining. For a correct cell both the
     * total and the color's remaining count rise by one. Invalidation happens only when refresh is
     * set, so a stroke invalidates once at the end.
     */
    private boolean erase(int row, int column, boolean refresh) {
        if (filled[row][column]) {
            if (wrong[row][column]) {
                wrong[row][column] = false;
                errorCount--;
            } else {
                remainCount++;
                pieceMap.get(pieceChars[row][column]).incrementRemain();
            }
            filled[row][column] = false;
            float x = offsetX + column * pieceSize;
            float y = offsetY + row * pieceSize;
            if (row >= visibleStartRow && row <= visibleEndRow && column >= visibleStartColumn && column <= visibleEndColumn) {
                drawCell(row, column, x, y, pieceSize, textOffsetX, textOffsetY);
            }
            if (refresh) {
                invalidate(visibleRect);
            }
            return true;
        }
        return false;
    }

    /**
     * Computes the fitting overview layout and paints the background and cache into backBitmap; as
     * a side effect it sets pieceSize and the offsets. The existing buffer is reused only when its
     * height matches viewBitmap.
     */
    private void layoutPattern() {
        if (backBitmap != null && backBitmap.getHeight() == viewBitmap.getHeight()) {
            backCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        } else {
            backBitmap = Bitmap.createBitmap(viewBitmap.getWidth(), viewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            backCanvas = new Canvas(backBitmap);
        }
        int right = visibleRect.right;
        int bottom = visibleRect.bottom;
        // The smaller of the two per-axis fits makes the whole grid visible. For 1080x1920 and
        // 60x80 cells the fit is min(18, 24) = 18, giving offsetX 0 and offsetY (1920 - 1440) / 2
        // = 240.
        float fitSize = (float) right / columnCount;
        float fitHeightSize = (float) bottom / rowCount;
        if (!(fitSize < fitHeightSize)) {
            fitSize = fitHeightSize;
        }
        pieceSize = fitSize;
        offsetX = (right - columnCount * fitSize) / 2.0F;
        offsetY = (bottom - rowCount * fitSize) / 2.0F;
        viewRect = new RectF(offsetX, offsetY, columnCount * pieceSize + offsetX, pieceSize * rowCount + offsetY);
        if (!mysteryMode) {
            backCanvas.drawBitmap(backgroundBitmap, backgroundRect, viewRect, backgroundPaint);
        }
        Rect rect = new Rect(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight());
        backCanvas.drawBitmap(cacheBitmap, rect, viewRect, bitmapPaint);
    }

    /**
     * bitmap width / columnCount equals createCache's cell size exactly, because the width was
     * built as columnCount * cellSize.
     */
    private void clearCache(int row, int column) {
        int cellSize = cacheBitmap.getWidth() / columnCount;
        int left = column * cellSize;
        int top = row * cellSize;
        cacheCanvas.drawRect(left, top, left + cellSize, top + cellSize, eraserPaint);
    }

    /**
     * Notifies whenever the color's remaining count is exactly zero, so it can fire again on later
     * calls.
     */
    private void checkCharFinish(char charPos) {
        if (pieceMap.get(charPos).getRemainNum() == 0) {
            if (listener != null) {
                listener.onCharFillFinish(charPos);
            }
        }
    }

    /**
     * Notifies whenever the color still has stitches left.
     */
    private void checkCharUnfinish(char charPos) {
        if (pieceMap.get(charPos).getRemainNum() > 0) {
            if (listener != null) {
                listener.onCharFillUnFinish(charPos);
            }
        }
    }

    /**
     * Reconciles the counts after a stroke, updates the listener's mistake and remaining displays,
     * and auto-saves after enough change.
     */
    private void updateCounts() {
        int remain = 0;
        for (Character character : pieceMap.keySet()) {
            char charValue = character;
            remain += pieceMap.get(charValue).getRemainNum();
        }
        // When the per-color sum disagrees with the total, both are rebuilt from the grid,
        // counting every cell that is empty or wrong against its target symbol.
        if (remainCount != remain) {
            for (Character character : pieceMap.keySet()) {
                char charValue = character;
                pieceMap.get(charValue).resetRemain();
            }
            remainCount = 0;
            for (int row = 0; row < rowCount; row++) {
                for (int column = 0; column < columnCount; column++) {
                    if (!filled[row][column] || wrong[row][column]) {
                        remainCount++;
                        pieceMap.get(pieceChars[row][column]).incrementRemain();
                    }
                }
            }
        }
        // Mistakes take priority. With none, the remaining count is shown only at 100 or fewer and
        // hidden above that.
        if (listener != null) {
            if (errorCount > 0) {
                listener.showMistake(errorCount);
            } else {
                if (remainCount <= 100) {
                    listener.showRemain(remainCount);
                } else {
                    listener.hideRemain();
                }
                listener.hideMistake();
            }
        }
        // Saves once the combined drift since the last save exceeds 100; for example, 80 correct
        // fills plus 25 wrong ones give 80 + 25 = 105.
        if (Math.abs(savedRemainCount - remainCount) + Math.abs(savedErrorCount - errorCount) > 100) {
            listener.autoSave();
            previewListener.onStateSave(pieceChars, filled, wrong, wrongChars, pieceMap);
            savedRemainCount = remainCount;
            savedErrorCount = errorCount;
        }
    }

    // pulls the pattern back towards the centre with resistance in the overview state
    private void limitOffset() {
        // The 0.9 power compresses the overshoot beyond the centred position, e.g. 100 px becomes
        // about 63 px, so the pattern drags with resistance; zoomed states are not limited here.
        if (state == 0) {
            float centerX = (visibleRect.right - columnCount * pieceSize) / 2.0F;
            float centerY = (visibleRect.bottom - rowCount * pieceSize) / 2.0F;
            if (offsetX > centerX) {
                offsetX = (float) Math.pow(offsetX - centerX, 0.9F) + centerX;
            } else if (offsetX < centerX) {
                offsetX = centerX - (float) Math.pow(centerX - offsetX, 0.9F);
            }
            if (offsetY > centerY) {
                offsetY = (float) Math.pow(offsetY - centerY, 0.9F) + centerY;
            } else if (offsetY < centerY) {
                offsetY = centerY - (float) Math.pow(centerY - offsetY, 0.9F);
            }
        }
    }

    // resists zooming below the fitting size or above the largest size
    private void limitPieceSize() {
        // In the overview a pinch below the fitting size is compressed, e.g. fit 18 and size 8
        // give 18 - 10^0.9 ≈ 10.06. State 2 compresses growth above maxPieceSize in the same way,
        // and state 1 is not limited.
        if (state == 0) {
            float fitSize = (float) visibleRect.right / columnCount;
            float fitHeightSize = (float) visibleRect.bottom / rowCount;
            if (!(fitSize < fitHeightSize)) {
                fitSize = fitHeightSize;
            }
            if (pieceSize < fitSize) {
                pieceSize = fitSize - (float) Math.pow(fitSize - pieceSize, 0.9F);
            }
        } else if (state == 2) {
            if (pieceSize > maxPieceSize) {
                pieceSize = (float) Math.pow(pieceSize - maxPieceSize, 0.9F) + maxPieceSize;
            }
        }
    }

    /**
     * Ranges are inclusive, and a start beyond the end draws nothing; x restarts at the first
     * column of every row.
     */
    private void drawCells(int startRow, int startColumn, int endRow, int endColumn, float offsetX, float offsetY, float pieceSize, float textOffsetX, float textOffsetY) {
        float y = offsetY + startRow * pieceSize;
        for (int row = startRow; row <= endRow; row++) {
            float x = offsetX + startColumn * pieceSize;
            for (int column = startColumn; column <= endColumn; column++) {
                drawCell(row, column, x, y, pieceSize, textOffsetX, textOffsetY);
                x += pieceSize;
            }
            y += pieceSize;
        }
    }

    /**
     * A filled cell shows the outline and then the color actually used, with the warning image
     * over wrong colors. An empty cell shows the blank image and its label, highlighted cells
     * getting a tinted overlay and darker text.
     */
    private void drawCell(int row, int column, float x, float y, float pieceSize, float textOffsetX, float textOffsetY) {
        pieceRect.set(x, y, x + pieceSize, y + pieceSize);
        if (filled[row][column]) {
            viewCanvas.drawBitmap(outlineBitmap, srcRect, pieceRect, bitmapPaint);
            if (wrong[row][column]) {
                viewCanvas.drawBitmap(pieceMap.get(wrongChars[row][column]).getBitmap(), srcRect, pieceRect, bitmapPaint);
                viewCanvas.drawBitmap(warningBitmap, srcRect, pieceRect, bitmapPaint);
            } else {
                viewCanvas.drawBitmap(pieceMap.get(pieceChars[row][column]).getBitmap(), srcRect, pieceRect, bitmapPaint);
            }
        } else {
            viewCanvas.drawBitmap(blankBitmap, srcRect, pieceRect, bitmapPaint);
            if (highlighted[row][column]) {
                viewCanvas.drawRect(pieceRect, markPaint);
                // The cell's symbol is the index into labelChars, with a count of one character.
                viewCanvas.drawText(labelChars, pieceChars[row][column], 1, x + textOffsetX, y + textOffsetY, textPaint);
            } else {
                viewCanvas.drawText(labelChars, pieceChars[row][column], 1, x + textOffsetX, y + textOffsetY, hintPaint);
            }
        }
    }

    /**
     * Applies one finger move of a stroke. It maps the point to a cell clamped to the grid, fills
     * or erases that cell or the run of skipped cells, and records each change in currentChanges.
     */
    private void handleMove(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int row = (int) ((y - offsetY) / pieceSize);
        int column = (int) ((x - offsetX) / pieceSize);
        if (row < 0) {
            row = 0;
        } else if (row >= rowCount) {
            row = rowCount - 1;
        }
        if (column < 0) {
            column = 0;
        } else if (column >= columnCount) {
            column = columnCount - 1;
        }
        int rowDistance = Math.abs(row - lastRow);
        int columnDistance = Math.abs(column - lastColumn);
        int[] rows;
        int[] columns;
        // Moving to a neighbour, diagonals included, affects only the new cell; staying in the
        // same cell only updates the last point.
        if (rowDistance <= 1 && columnDistance <= 1) {
            if (rowDistance + columnDistance == 0) {
                lastTouchX = x;
                lastTouchY = y;
                lastRow = row;
                lastColumn = column;
                return;
            }
            rows = new int[]{row};
            columns = new int[]{column};
        } else {
            // a fast stroke fills the skipped cells along the nearest straight direction
            double degrees = Math.atan2(y - lastTouchY, x - lastTouchX) * 180.0 / Math.PI;
            // Screen y grows downward, so flipping the angle makes 0 point right, 90 up, 180 left
            // and 270 down.
            double angle = 360.0 - (degrees < 0.0 ? degrees + 360.0 : degrees);
            // Within 22.5 degrees of an axis, the run steps from the last cell along that axis for
            // the distance on that axis only. For example, from (10, 4) to (10, 9) going right it
            // covers (10, 5) to (10, 9); a diagonal move takes only the new cell.
            if (!(angle < 22.5) && !(angle > 337.5)) {
                if (angle > 67.5 && angle < 112.5) {
                    rows = new int[rowDistance];
                    columns = new int[rowDistance];
                    for (int i = 0; i < rowDistance; i++) {
                        rows[i] = lastRow - i - 1;
                        columns[i] = lastColumn;
                    }
                } else if (angle > 157.5 && angle < 202.5) {
                    rows = new int[columnDistance];
                    columns = new int[columnDistance];
                    for (int i = 0; i < columnDistance; i++) {
                        rows[i] = lastRow;
                        columns[i] = lastColumn - 1 - i;
                    }
                } else if (angle > 247.5 && angle < 292.5) {
                    rows = new int[rowDistance];
                    columns = new int[rowDistance];
                    for (int i = 0; i < rowDistance; i++) {
                        rows[i] = lastRow + i + 1;
                        columns[i] = lastColumn;
                    }
                } else {
                    rows = new int[]{row};
                    columns = new int[]{column};
                }
            } else {
                rows = new int[columnDistance];
                columns = new int[columnDistance];
                for (int i = 0; i < columnDistance; i++) {
                    rows[i] = lastRow;
                    columns[i] = lastColumn + i + 1;
                }
            }
        }
        for (int i = 0; i < rows.length; i++) {
            int cellRow = rows[i];
            int cellColumn = columns[i];
            // The bounds check guards runs that would step past the grid edge.
            if (cellRow >= 0 && cellRow < rowCount && cellColumn >= 0 && cellColumn < columnCount) {
                // With a color selected and erase mode off, only empty cells are filled, and in
                // protect mode only those whose target matches; filled cells are left alone.
                if (!eraseMode) {
                    char selected = selectedChar;
                    if (selected <= '\u001f') {
                        if (!filled[cellRow][cellColumn] && (!protectMode || selected == pieceChars[cellRow][cellColumn])) {
                            currentChanges.add(new StitchRecord(cellRow, cellColumn, false, selected));
                            fillSelected(cellRow, cellColumn, false);
                        }
                        continue;
                    }
                }
                // Otherwise the filled cell is erased, and its record keeps the color that was
                // there so a revert can refill it exactly.
                if (filled[cellRow][cellColumn]) {
                    boolean correct = !wrong[cellRow][cellColumn];
                    currentChanges.add(new StitchRecord(cellRow, cellColumn, true,
                            wrong[cellRow][cellColumn] ? wrongChars[cellRow][cellColumn] : pieceChars[cellRow][cellColumn]));
                    erase(cellRow, cellColumn, false);
                    previewListener.onPixelVisibleChange(cellRow, cellColumn, false);
                    clearCache(cellRow, cellColumn);
                    // Only a correct cell changes its color's remaining count, so only then can
                    // that color become unfinished.
                    if (correct) {
                        checkCharUnfinish(pieceChars[cellRow][cellColumn]);
                    }
                }
            }
        }
        // One finish check per move covers every cell filled with the selected color.
        if (!eraseMode && selectedChar <= '\u001f') {
            checkCharFinish(selectedChar);
        }
        lastTouchX = x;
        lastTouchY = y;
        lastRow = row;
        lastColumn = column;
        invalidate(visibleRect);
        previewListener.onInvalidate();
    }

    /**
     * Sends the color to the preview, updates the grid and repaints the cache cell. The cache cell
     * is repainted even when fill returns false, in which case it shows the color already
     * recorded.
     */
    private boolean fillSelected(int row, int column, boolean refresh) {
        previewListener.onPixelUpdate(row, column, pieceMap.get(selectedChar).getColor(), refresh);
        boolean result = fill(row, column, refresh, selectedChar);
        drawCache(row, column);
        return result;
    }

    /**
     * Returns false without change for a filled cell. A matching color lowers the total and the
     * color's remaining count and logs the index; any other color counts a mistake and remembers
     * the color used.
     */
    private boolean fill(int row, int column, boolean refresh, char charPos) {
        if (filled[row][column]) {
            return false;
        }
        filled[row][column] = true;
        if (pieceChars[row][column] == charPos) {
            remainCount--;
            pieceMap.get(charPos).decrementRemain();
            if (filledIndices != null) {
                filledIndices.add(columnCount * row + column);
            }
        } else {
            errorCount++;
            wrong[row][column] = true;
            wrongChars[row][column] = charPos;
        }
        float x = offsetX + column * pieceSize;
        float y = offsetY + row * pieceSize;
        if (row >= visibleStartRow && row <= visibleEndRow && column >= visibleStartColumn && column <= visibleEndColumn) {
            drawCell(row, column, x, y, pieceSize, textOffsetX, textOffsetY);
        }
        if (refresh) {
            invalidate(visibleRect);
        }
        return true;
    }

    /**
     * Paints the recorded color over the cache cell at cache resolution without clearing it first.
     */
    private void drawCache(int row, int column) {
        int cellSize = cacheBitmap.getWidth() / columnCount;
        int left = column * cellSize;
        int top = row * cellSize;
        pieceRect.set(left, top, left + cellSize, top + cellSize);
        if (wrong[row][column]) {
            cacheCanvas.drawBitmap(pieceMap.get(wrongChars[row][column]).getBitmap(), srcRect, pieceRect, bitmapPaint);
        } else {
            cacheCanvas.drawBitmap(pieceMap.get(pieceChars[row][column]).getBitmap(), srcRect, pieceRect, bitmapPaint);
        }
    }

    /**
     * Loads the cell images and sets the size presets: a 100 px blank image gives maxPieceSize 100
     * and midPieceSize 100 * 3 / 5 = 60 in integer arithmetic.
     */
    private void init() {
        previewSize = getResources().getDimensionPixelSize(R.dimen.dimen_140dp);
        dragThreshold = getResources().getDimensionPixelSize(R.dimen.dimen_40dp);
        zoomThreshold = getResources().getDimensionPixelSize(R.dimen.dimen_100dp);
        blankBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank);
        outlineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank_outline);
        srcRect = new Rect(0, 0, blankBitmap.getWidth(), blankBitmap.getHeight());
        InputStream stream = null;
        try {
            // The raw resource bytes pass through Base64DesCodec.decryptStream before being
            // decoded as an image; a read failure leaves patternBitmap null.
            stream = getResources().openRawResource(R.raw.pattern);
            byte[] bytes = Base64DesCodec.decryptStream(stream);
            patternBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null),
                    blankBitmap.getWidth(), blankBitmap.getHeight(), true);
        } catch (IOException e) {
            // the view works without the pattern bitmap
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignored on close
                }
            }
        }
        warningBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank_warning);
        maxPieceSize = blankBitmap.getWidth();
        pieceSize = midPieceSize = blankBitmap.getWidth() * 3 / 5;
        visibleRect = new Rect();
        pieceRect = new RectF();
        markPaint = new Paint();
        hintPaint = new Paint();
        textPaint = new Paint();
        clearPaint = new Paint();
        backgroundPaint = new Paint();
        // The background is drawn at alpha 35 of 255.
        backgroundPaint.setAlpha(35);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setColor(-9675213);
        textPaint.setColor(-16777216);
        markPaint.setColor(1275068416);
        hintPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        hintPaint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        bitmapPaint = new Paint();
        bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
        bitmapPaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The initial capacity of 10 matches the undo limit enforced on finger-up.
        undoStack = new ArrayDeque<>(10);
        redoStack = new Stack<>();
        currentChanges = new HashSet<>();
        viewSrcRect = new Rect();
        backSrcRect = new Rect();
        viewDstRect = new RectF();
        backDstRect = new RectF();
        viewPaint = new Paint();
        backPaint = new Paint();
        viewPaint.setAntiAlias(true);
        backPaint.setAntiAlias(true);
    }

    /**
     * Only records the zoom; the animation starts on the next redraw or refreshView, which sees
     * animating set. Callers pass the pre-zoom size and offsets before overwriting them.
     */
    private void startZoom(float start, float end, float startOffsetX, float startOffsetY) {
        animating = true;
        zoomStart = start;
        zoomEnd = end;
        zoomStartX = startOffsetX;
        zoomStartY = startOffsetY;
    }

    /**
     * Builds the overview cache from the current grid, with filled cells painted and empty ones
     * left transparent. The + 1 keeps cells at least one pixel wide, even for grids larger than
     * the view.
     */
    private void createCache() {
        int cellSize = Math.min(viewWidth / columnCount, viewHeight / rowCount) + 1;
        cacheBitmap = Bitmap.createBitmap(columnCount * cellSize, rowCount * cellSize, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        eraserPaint = new Paint();
        eraserPaint.setStyle(Paint.Style.FILL);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setColor(-16777216);
        RectF rect = new RectF();
        int top = 0;
        for (int row = 0; row < rowCount; row++) {
            int left = 0;
            for (int column = 0; column < columnCount; column++) {
                if (filled[row][column]) {
                    rect.set(left, top, left + cellSize, top + cellSize);
                    if (wrong[row][column]) {
                        cacheCanvas.drawBitmap(pieceMap.get(wrongChars[row][column]).getBitmap(), srcRect, rect, bitmapPaint);
                    } else {
                        cacheCanvas.drawBitmap(pieceMap.get(pieceChars[row][column]).getBitmap(), srcRect, rect, bitmapPaint);
                    }
                }
                left += cellSize;
            }
            top += cellSize;
        }
    }

    /**
     * Animates between the two buffers over 350 ms. When enlarging, backBitmap holds the overview
     * and the new zoomed frame in viewBitmap fades in; when shrinking, layoutPattern has just
     * painted the overview into backBitmap and the old zoomed frame fades out.
     */
    public void animateZoom(boolean enlarge) {
        viewSrcRect.set(0, 0, visibleRect.right, visibleRect.bottom);
        backDstRect.set(0.0F, 0.0F, visibleRect.right, visibleRect.bottom);
        final float startSize;
        final float endSize;
        final float translateX;
        float startY;
        float endY;
        if (enlarge) {
            startSize = zoomStart;
            endSize = zoomEnd;
            // The translation relates the pre-zoom and post-zoom offsets through the size ratio.
            // Enlarging from size 18 at offsetX 0 to size 60 at offsetX -300 gives 0 - (-300) * 18
            // / 60 = 90.
            translateX = zoomStartX - offsetX * startSize / endSize;
            startY = zoomStartY;
            endY = offsetY;
        } else {
            startSize = zoomEnd;
            endSize = zoomStart;
            translateX = offsetX - zoomStartX * startSize / endSize;
            startY = offsetY;
            endY = zoomStartY;
        }
        final float translateY = startY - endY * startSize / endSize;
        // The value runs from 1 to 0 when enlarging and from 0 to 1 when shrinking, so the same
        // interpolation plays in both directions.
        zoomAnimator = ValueAnimator.ofFloat(enlarge ? 1.0F : 0.0F, !enlarge ? 1.0F : 0.0F);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                float rest = 1.0F - value;
                float size = startSize * value + endSize * rest;
                float left = translateX * value;
                float top = translateY * value;
                // viewBitmap is scaled by size relative to zoomStart, and the crop of backBitmap
                // shrinks as size grows so the lower layer appears scaled too; the top layer's
                // alpha is (1 - value) * 255.
                float width = visibleRect.right * size / zoomStart;
                float height = visibleRect.bottom * size / zoomStart;
                viewDstRect.set(left, top, width + left, height + top);
                float backLeft = translateX * (endSize * rest / size);
                float backWidth = visibleRect.right * startSize / size;
                float backTop = translateY * (endSize * rest / size);
                float backHeight = visibleRect.bottom * startSize / size;
                backSrcRect.set((int) backLeft, (int) backTop, (int) (backLeft + backWidth), (int) (backTop + backHeight));
                viewPaint.setAlpha((int) (rest * 255.0F));
                invalidate(visibleRect);
            }
        });
        zoomAnimator.setDuration(350L);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        zoomAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end, touches are accepted again and the piece list is refreshed for the
                // new state.
                animating = false;
                updateShowPieces();
                invalidate(visibleRect);
            }
        });
        zoomAnimator.start();
    }

    public int getColumns() {
        return columnCount;
    }

    public int getErrorNum() {
        return errorCount;
    }

    /**
     * Renders every filled cell with outline and color into a new bitmap of viewWidth / columns +
     * 1 pixels per cell, e.g. 1080 / 60 + 1 = 19, with empty cells left transparent.
     */
    public Bitmap getFillBitmap() {
        int cellSize = viewWidth / columnCount + 1;
        Bitmap bitmap = Bitmap.createBitmap(columnCount * cellSize, rowCount * cellSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Rect rect = new Rect();
        int top = 0;
        for (int row = 0; row < rowCount; row++) {
            int left = 0;
            for (int column = 0; column < columnCount; column++) {
                if (filled[row][column]) {
                    rect.set(left, top, left + cellSize, top + cellSize);
                    canvas.drawBitmap(outlineBitmap, srcRect, rect, bitmapPaint);
                    if (wrong[row][column]) {
                        canvas.drawBitmap(pieceMap.get(wrongChars[row][column]).getBitmap(), srcRect, rect, bitmapPaint);
                    } else {
                        canvas.drawBitmap(pieceMap.get(pieceChars[row][column]).getBitmap(), srcRect, rect, bitmapPaint);
                    }
                }
                left += cellSize;
            }
            top += cellSize;
        }
        return bitmap;
    }

    /**
     * Looks up symbols 0 to size - 1, so entry i tells whether symbol i has no stitches left.
     */
    public boolean[] getFinished() {
        int size = pieceMap.size();
        boolean[] finished = new boolean[size];
        for (char i = 0; i < size; i++) {
            finished[i] = pieceMap.get(i).getRemainNum() <= 0;
        }
        return finished;
    }

    // returns up to three colors with the fewest remaining stitches
    public Object[][] getRemainColors() {
        ColorSymbol first = new ColorSymbol('\0', 0, null, Integer.MAX_VALUE);
        char firstChar = '\0';
        for (Character character : pieceMap.keySet()) {
            char charValue = character;
            ColorSymbol symbol = pieceMap.get(charValue);
            if (symbol.getRemainNum() != 0 && symbol.getRemainNum() < first.getRemainNum()) {
                firstChar = charValue;
                first = symbol;
            }
        }
        if (first.getRemainNum() > 0 && first.getRemainNum() != Integer.MAX_VALUE) {
            ColorSymbol second = new ColorSymbol('\0', 0, null, Integer.MAX_VALUE);
            char secondChar = '\0';
            for (Character character : pieceMap.keySet()) {
                char charValue = character;
                if (charValue == firstChar) {
                    continue;
                }
                ColorSymbol symbol = pieceMap.get(charValue);
                if (symbol.getRemainNum() != 0 && symbol.getRemainNum() < second.getRemainNum()) {
                    secondChar = charValue;
                    second = symbol;
                }
            }
            if (second.getRemainNum() > 0 && second.getRemainNum() != Integer.MAX_VALUE) {
                ColorSymbol third = new ColorSymbol('\0', 0, null, Integer.MAX_VALUE);
                for (Character character : pieceMap.keySet()) {
                    char charValue = character;
                    if (charValue != firstChar && charValue != secondChar) {
                        ColorSymbol symbol = pieceMap.get(charValue);
                        if (symbol.getRemainNum() != 0 && symbol.getRemainNum() < third.getRemainNum()) {
                            third = symbol;
                        }
                    }
                }
                if (third.getRemainNum() > 0 && third.getRemainNum() != Integer.MAX_VALUE) {
                    return new Object[][]{
                            {pieceMap.get(firstChar).getColor(), pieceMap.get(firstChar).getSymbol(), pieceMap.get(firstChar).getRemainNum()},
                            {pieceMap.get(secondChar).getColor(), pieceMap.get(secondChar).getSymbol(), pieceMap.get(secondChar).getRemainNum()},
                            {third.getColor(), third.getSymbol(), third.getRemainNum()}};
                }
                return new Object[][]{
                        {pieceMap.get(firstChar).getColor(), pieceMap.get(firstChar).getSymbol(), pieceMap.get(firstChar).getRemainNum()},
                        {pieceMap.get(secondChar).getColor(), pieceMap.get(secondChar).getSymbol(), pieceMap.get(secondChar).getRemainNum()}};
            }
            return new Object[][]{
                    {pieceMap.get(firstChar).getColor(), pieceMap.get(firstChar).getSymbol(), pieceMap.get(firstChar).getRemainNum()}};
        }
        return null;
    }

    public int getRemainNum() {
        return remainCount;
    }

    public int getRows() {
        return rowCount;
    }

    public char getSelectedCharPos() {
        return selectedChar;
    }

    /**
     * In the overview it lists every color with stitches left; zoomed in, only colors of empty or
     * wrong cells in the visible range. The same list object is cleared and refilled on each call,
     * so callers that need the previous contents must copy them first.
     */
    public ArrayList<Character> getShowPieces() {
        if (showPieces == null) {
            showPieces = new ArrayList<>();
        } else {
            showPieces.clear();
        }
        if (state == 0) {
            for (Character character : pieceMap.keySet()) {
                char charValue = character;
                if (pieceMap.get(charValue).getRemainNum() != 0) {
                    showPieces.add(charValue);
                }
            }
        } else {
            for (int row = visibleStartRow; row <= visibleEndRow; row++) {
                for (int column = visibleStartColumn; column <= visibleEndColumn; column++) {
                    if (!showPieces.contains(pieceChars[row][column]) && (!filled[row][column] || wrong[row][column])) {
                        showPieces.add(pieceChars[row][column]);
                    }
                }
            }
        }
        Collections.sort(showPieces);
        return showPieces;
    }

    public ProgressRecord getWork() {
        return new ProgressRecord(rowCount, columnCount, pieceMap.size(), remainCount, errorCount);
    }

    /**
     * Offsets are truncated to whole pixels, and the protect flags come from the listener.
     */
    public CanvasState getWorkData() {
        return new CanvasState(pieceChars, filled, wrong, wrongChars, state, (int) offsetX, (int) offsetY, selectedChar,
                listener.getProtects(), filledIndices, pieceMap);
    }

    /**
     * Draws the cache view, the two animation layers, or the current frame, in that priority;
     * nothing is drawn before viewBitmap exists.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (showingCache) {
            if (!mysteryMode) {
                canvas.drawBitmap(backgroundBitmap, backgroundRect, viewRect, backgroundPaint);
            }
            Rect rect = new Rect(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight());
            canvas.drawBitmap(cacheBitmap, rect, viewRect, bitmapPaint);
        } else if (animating) {
            canvas.drawBitmap(backBitmap, backSrcRect, backDstRect, backPaint);
            canvas.drawBitmap(viewBitmap, viewSrcRect, viewDstRect, viewPaint);
        } else if (viewBitmap != null) {
            canvas.drawBitmap(viewBitmap, visibleRect, visibleRect, bitmapPaint);
        }
    }

    /**
     * Acts only on a non-zero size that differs from the last one, recreating the frame buffer and
     * resetting the listener's visible rect. The cache is built and the view refreshed only once a
     * background bitmap is present.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (width != 0 && height != 0 && (width != viewWidth || height != viewHeight)) {
            viewWidth = width;
            viewHeight = height;
            visibleRect.right = width;
            visibleRect.bottom = height;
            listener.resetVisibleRect();
            viewBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            viewCanvas = new Canvas(viewBitmap);
            viewCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            if (backgroundBitmap != null) {
                // The first measured size moves the view from unlaid-out into the overview.
                if (state == -1) {
                    state = 0;
                    if (listener != null) {
                        listener.curStateChange(0);
                    }
                }
                // In zoomed states a resize can expose space past the right or bottom edge, so the
                // offsets are raised until the grid reaches those edges again.
                if (state != 0) {
                    offsetX = Math.max(offsetX, visibleRect.right - pieceSize * columnCount);
                    offsetY = Math.max(offsetY, visibleRect.bottom - pieceSize * rowCount);
                }
                createCache();
                refreshView();
            }
        }
    }

    /**
     * Touches are swallowed while a zoom animates; every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animating) {
            return true;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            modified = false;
            touching = true;
            zooming = false;
            pinchStartDistance = 0.0;
            // In the overview a press only records its time; zoomed in, the touched cell is filled
            // or erased at once, by the same rules as a move but with immediate invalidation.
            if (state == 0) {
                System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
            } else {
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                // The cast truncates toward zero, so a press less than one cell above or left of
                // the grid still maps to row or column 0.
                int row = (int) ((lastTouchY - offsetY) / pieceSize);
                lastRow = row;
                int column = (int) ((lastTouchX - offsetX) / pieceSize);
                lastColumn = column;
                if (row < rowCount && column < columnCount && row >= 0 && column >= 0) {
                    if (!eraseMode && selectedChar <= '\u001f') {
                        if (!filled[row][column] && (!protectMode || selectedChar == pieceChars[row][column])) {
                            currentChanges.add(new StitchRecord(row, column, false, selectedChar));
                            fillSelected(lastRow, lastColumn, true);
                            checkCharFinish(selectedChar);
                        }
                    } else if (filled[row][column]) {
                        boolean isWrong = wrong[row][column];
                        char charPos = isWrong ? wrongChars[row][column] : pieceChars[row][column];
                        currentChanges.add(new StitchRecord(row, column, true, charPos));
                        erase(lastRow, lastColumn, true);
                        previewListener.onPixelVisibleChange(lastRow, lastColumn, true);
                        clearCache(lastRow, lastColumn);
                        if (!isWrong) {
                            checkCharUnfinish(pieceChars[lastRow][lastColumn]);
                        }
                    }
                    modified = true;
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            pinchStartDistance = 0.0;
            int currentState = state;
            if (currentState == 0 && touching) {
                touching = false;
                System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
                // a double tap zooms in around the tapped point
                if (tapTimes[0] >= SystemClock.uptimeMillis() - 200L) {
                    state = 1;
                    startZoom(pieceSize, midPieceSize, offsetX, offsetY);
                    // Places the tapped point at the screen centre at mid size. For pieceSize 18,
                    // mid 60, offsetX 0, tap x 540 and width 1080, this gives 540 - 60 / 18 * 540
                    // = -1260, inside the 60-column range [-2520, 0].
                    offsetX = visibleRect.right / 2.0F - midPieceSize / pieceSize * (event.getX() - offsetX);
                    offsetY = visibleRect.bottom / 2.0F - midPieceSize / pieceSize * (event.getY() - offsetY);
                    pieceSize = midPieceSize;
                    offsetX = Math.min(0.0F, Math.max(offsetX, visibleRect.right - pieceSize * columnCount));
                    offsetY = Math.min(0.0F, Math.max(offsetY, visibleRect.bottom - pieceSize * rowCount));
                    refreshView();
                    updateShowPieces();
                    if (listener != null) {
                        listener.curStateChange(state);
                    }
                }
            } else {
                // A finished stroke reconciles counts; a finished zoomed pinch snaps to state 2
                // above the midpoint of mid and max sizes, e.g. (60 + 100) / 2 = 80, and to state
                // 1 otherwise.
                if (touching) {
                    updateCounts();
                } else if (zooming && currentState != 0) {
                    if (pieceSize > (midPieceSize + maxPieceSize) / 2) {
                        state = 2;
                    } else {
                        state = 1;
                    }
                }
                updateShowPieces();
                touching = false;
                // The finished stroke's set becomes the newest undo entry and is replaced by a
                // recycled or new empty set; any redo history is dropped.
                if (currentChanges.size() > 0) {
                    Set<StitchRecord> set;
                    if (undoStack.size() >= 10) {
                        set = undoStack.pop();
                        set.clear();
                    } else {
                        set = new HashSet<>();
                    }
                    undoStack.add(currentChanges);
                    currentChanges = set;
                    if (!redoStack.isEmpty()) {
                        redoStack.clear();
                        if (listener != null) {
                            listener.unClickableRedo();
                        }
                    }
                    if (listener != null) {
                        listener.clickableUndo();
                    }
                }
                // Only the first modifying touch after a save reports the change of saved state.
                if (modified) {
                    if (saved) {
                        listener.saveStateChange();
                    }
                    saved = false;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Two or more pointers turn the touch into a pan or zoom gesture.
            if (event.getPointerCount() > 1) {
                modified = false;
                touching = false;
                // a second finger turns the stroke into a gesture, so the stroke is reverted
                for (StitchRecord record : currentChanges) {
                    // Remove records are refilled with their recorded color through fill, so an
                    // erased wrong color comes back as wrong; fill records are erased.
                    if (record.isRemove()) {
                        fill(record.getRow(), record.getColumn(), false, record.getCharPos());
                        previewListener.onPixelUpdate(record.getRow(), record.getColumn(), pieceMap.get(record.getCharPos()).getColor(), false);
                        drawCache(record.getRow(), record.getColumn());
                        checkCharFinish(record.getCharPos());
                        continue;
                    }
                    erase(record.getRow(), record.getColumn(), false);
                    previewListener.onPixelVisibleChange(record.getRow(), record.getColumn(), false);
                    clearCache(record.getRow(), record.getColumn());
                    checkCharUnfinish(record.getCharPos());
                }
                currentChanges.clear();
                float deltaX = event.getX(0) - event.getX(1);
                float deltaY = event.getY(0) - event.getY(1);
                double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                float centerX = (event.getX(0) + event.getX(1)) / 2.0F;
                float centerY = (event.getY(0) + event.getY(1)) / 2.0F;
                double startDistance = pinchStartDistance;
                // The first two-finger move only records the pinch baseline.
                if (startDistance == 0.0) {
                    pinchStartDistance = distance;
                    pinchStartX = centerX;
                    pinchStartY = centerY;
                    pinchStartPieceSize = pieceSize;
                    pinchStartOffsetX = offsetX;
                    pinchStartOffsetY = offsetY;
                } else {
                    if (state != 0) {
                        // A move is a pan when the squared change in finger distance is smaller
                        // than the squared movement of the centre, or the distance changed less
                        // than dragThreshold, and no zoom has started.
                        float startX = pinchStartX;
                        float startY = pinchStartY;
                        // two fingers moving together pan the pattern
                        if (((distance - startDistance) * (distance - startDistance)
                                < (centerX - startX) * (centerX - startX) + (centerY - startY) * (centerY - startY)
                                || Math.abs(distance - startDistance) < dragThreshold) && !zooming) {
                            int right = visibleRect.right;
                            float minOffsetX = right - columnCount * pieceSize;
                            float minOffsetY = visibleRect.bottom - rowCount * pieceSize;
                            // The offset follows the centre from the baseline. When it is clamped,
                            // the baseline is reset to the current centre so that reversing
                            // direction responds at once.
                            float newOffsetX = pinchStartOffsetX + centerX - pinchStartX;
                            offsetX = newOffsetX;
                            float newOffsetY = pinchStartOffsetY + centerY - pinchStartY;
                            offsetY = newOffsetY;
                            // Horizontal offsets stay in [width - columns * size, 0], and a grid
                            // narrower than the view is pinned at 0.
                            if (!(newOffsetX > 0.0F) && !(minOffsetX > 0.0F)) {
                                if (newOffsetX < minOffsetX) {
                                    pinchStartOffsetX = offsetX = right - columnCount * pieceSize;
                                    pinchStartX = centerX;
                                }
                            } else {
                                offsetX = 0.0F;
                                pinchStartOffsetX = 0.0F;
                                pinchStartX = centerX;
                            }
                            if (!(newOffsetY > 0.0F) && !(minOffsetY > 0.0F)) {
                                if (newOffsetY < minOffsetY) {
                                    offsetY = minOffsetY;
                                    pinchStartOffsetY = minOffsetY;
                                    pinchStartY = centerY;
                                }
                            } else {
                                // The vertical upper limit is the listener's getMistakeBottom
                                // value rather than 0.
                                float bottomLimit = listener.getMistakeBottom();
                                if (offsetY > bottomLimit || minOffsetY > 0.0F) {
                                    offsetY = bottomLimit;
                                    pinchStartOffsetY = bottomLimit;
                                    pinchStartY = centerY;
                                }
                            }
                            moveView();
                            return true;
                        }
                    }
                    zooming = true;
                    // In the overview, spreading the fingers more than zoomThreshold jumps to
                    // state 1 centred on the pinch midpoint.
                    if (state == 0) {
                        if (distance - pinchStartDistance > zoomThreshold) {
                            zooming = false;
                            state = 1;
                            startZoom(pieceSize, midPieceSize, offsetX, offsetY);
                            offsetX = visibleRect.right / 2.0F - midPieceSize / pieceSize * (centerX - offsetX);
                            offsetY = visibleRect.bottom / 2.0F - midPieceSize / pieceSize * (centerY - offsetY);
                            pieceSize = midPieceSize;
                            offsetX = Math.min(0.0F, Math.max(offsetX, visibleRect.right - pieceSize * columnCount));
                            offsetY = Math.min(0.0F, Math.max(offsetY, visibleRect.bottom - pieceSize * rowCount));
                            if (listener != null) {
                                listener.curStateChange(state);
                            }
                            refreshView();
                            return true;
                        }
                    } else if (pinchStartDistance - distance > zoomThreshold) {
                        float size = pieceSize;
                        if (size < midPieceSize / 2) {
                            zooming = false;
                            state = 0;
                            float fitSize = Math.min((float) visibleRect.right / columnCount, (float) visibleRect.bottom / rowCount);
                            minPieceSize = (int) fitSize;
                            startZoom(size, fitSize, offsetX, offsetY);
                            if (listener != null) {
                                listener.curStateChange(state);
                            }
                            refreshView();
                            return true;
                        }
                    }
                    // The size scales with the distance ratio and is truncated, e.g. 60 * 300 /
                    // 200 = 90.
                    pieceSize = (int) (pinchStartPieceSize * distance / pinchStartDistance);
                    limitPieceSize();
                    float scale = pieceSize / pinchStartPieceSize - 1.0F;
                    // Keeps the starting pinch point under the centre. With scale 0.5, startX 500,
                    // start offset -100 and centre 500, the offset becomes -100 - 0.5 * 600 =
                    // -400, so that point stays 10 cells in: (500 + 100) / 60 = (500 + 400) / 90.
                    offsetX = (int) (centerX + pinchStartOffsetX - pinchStartX - scale * (pinchStartX - pinchStartOffsetX));
                    offsetY = (int) (centerY + pinchStartOffsetY - pinchStartY - scale * (pinchStartY - pinchStartOffsetY));
                    limitOffset();
                    refreshView();
                }
            } else if (touching) {
                handleMove(event);
                modified = true;
            }
        }
        return true;
    }

    public void setCrossStitchListener(CrossStitchListener listener) {
        this.listener = listener;
    }

    public void setMysteryMode(boolean mysteryMode) {
        this.mysteryMode = mysteryMode;
    }

    public void setPreViewListener(PatternListener preViewListener) {
        previewListener = preViewListener;
    }

    public void setProtectMode(boolean protectMode) {
        this.protectMode = protectMode;
    }

    /**
     * Passing true makes the next modifying touch fire saveStateChange.
     */
    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    // compares the old and new sorted piece lists and reports the inserted and removed ranges
    public void updateShowPieces() {
        // Does nothing when the listener disables the piece list, so the list is then not
        // recomputed.
        if (!listener.isShowPiecesEnabled()) {
            return;
        }
        ArrayList<Character> oldPieces;
        if (showPieces != null) {
            oldPieces = new ArrayList<>(showPieces);
        } else {
            oldPieces = new ArrayList<>();
        }
        ArrayList<Character> newPieces = getShowPieces();
        List<PieceChange> changes = new ArrayList<>();
        int oldIndex = 0;
        int newIndex = 0;
        int position = 0;
        // Walks both sorted lists together. Old [1,3,5] and new [1,2,5,7] give: insert 1 at 1,
        // remove 1 at 2, insert 1 at 3; each position indexes the list as already edited by the
        // earlier changes.
        while (oldIndex < oldPieces.size() && newIndex < newPieces.size()) {
            boolean added = true;
            int count;
            int nextPosition;
            // A run of old symbols below the current new one was removed; removals do not advance
            // the position.
            if (oldPieces.get(oldIndex).charValue() < newPieces.get(newIndex).charValue()) {
                count = 0;
                for (; oldIndex < oldPieces.size() && oldPieces.get(oldIndex).charValue() < newPieces.get(newIndex).charValue(); oldIndex++) {
                    count++;
                }
                nextPosition = position;
                added = false;
            } else {
                // Equal symbols are kept and advance the position by one.
                if (oldPieces.get(oldIndex).charValue() <= newPieces.get(newIndex).charValue()) {
                    oldIndex++;
                    newIndex++;
                    position++;
                    continue;
                }
                // A run of new symbols below the current old one was inserted, and the position
                // moves past them.
                nextPosition = position;
                count = 0;
                for (; newIndex < newPieces.size() && oldPieces.get(oldIndex).charValue() > newPieces.get(newIndex).charValue(); newIndex++) {
                    count++;
                    nextPosition++;
                }
            }
            changes.add(new PieceChange(added, position, count));
            position = nextPosition;
        }
        // Symbols left over on one side after the walk form a final insertion or removal at the
        // current position.
        if (newIndex < newPieces.size()) {
            changes.add(new PieceChange(true, position, newPieces.size() - newIndex));
        } else if (oldIndex < oldPieces.size()) {
            changes.add(new PieceChange(false, position, oldPieces.size() - oldIndex));
        }
        if (listener != null) {
            listener.onShowPiecesChange(changes, showPieces);
        }
    }

    /**
     * Callbacks through which the view reports state, counts, undo availability and piece-list
     * changes, and from which it reads the vertical pan limit, protect flags and whether the piece
     * list is enabled.
     */
    public interface CrossStitchListener {
        /**
         * Checked by updateShowPieces before it recomputes the piece list.
         */
        boolean isShowPiecesEnabled();

        /**
         * Called by updateCounts once the remaining and mistake counts have drifted more than 100
         * in total since the last save.
         */
        void autoSave();

        void clickableUndo();

        void curStateChange(int state);

        /**
         * Used as the upper bound for offsetY when panning with two fingers.
         */
        int getMistakeBottom();

        boolean[] getProtects();

        void hideMistake();

        void hideRemain();

        void onCharFillFinish(char charPos);

        void onCharFillUnFinish(char charPos);

        /**
         * Receives the insert and remove runs computed by updateShowPieces along with the new
         * sorted list.
         */
        void onShowPiecesChange(List<PieceChange> changes, ArrayList<Character> showPieces);

        /**
         * Called each time onMeasure accepts a new view size.
         */
        void resetVisibleRect();

        void saveStateChange();

        void setZoom(boolean zoom);

        void showMistake(int count);

        void showRemain(int count);

        void unClickableRedo();
    }
}
