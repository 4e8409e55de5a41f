/*
 * Renders a cross-stitch grid as an Android view and turns touches into stitched, wrong or cleared
 * cells. Each cell holds a colour index in pieceChars. The filled, wrong and wrongChars arrays,
 * together with per-colour counts in colorInfos, record progress, and changes are passed to the
 * preview listener and drawn into the board bitmap and a per-cell cache bitmap. There are three
 * zoom levels: level 0 shows the whole pattern scaled from the cache, and levels 1 and 2 draw
 * cells at two fixed sizes with a pannable offset. Drawing goes to the off-screen canvasBitmap and
 * backBitmap, which are swapped while scrolling, and onDraw only copies them. Each gesture's
 * records are grouped into one set for a bounded undo history, and counts are reconciled and
 * reported when a painting gesture lifts.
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

/**
 * Expects setCrossStitchListener and setPreViewListener to be called before layout and touch
 * handling, because drawing, measuring and touch paths call both listeners directly.
 */
public class CrossStitchView2 extends View {

    private int viewWidth;
    private int viewHeight;
    private int rows, columns;
    /**
     * Pixel position of the top-left corner of cell (0,0) at zoom levels 1 and 2. Zooming and
     * panning clamp these values so the grid does not leave a gap past its far edges.
     */
    private int offsetX, offsetY;

    private float lastTouchX, lastTouchY;
    /**
     * Cell under the finger at the previous touch event. handleDrag fills the straight run from
     * this cell to the new one.
     */
    private int lastRow, lastColumn;
    /**
     * Finger distance when the pinch baseline was taken. A value of 0 means no baseline yet, and
     * ACTION_UP resets it to 0.
     */
    private double pinchDistance = 0;
    private float pinchCenterX, pinchCenterY;
    /**
     * Cell size and offsets at the moment the pinch baseline was taken. Zoom and pan offsets are
     * computed from these, not accumulated event by event.
     */
    private int pinchStartPieceSize;
    private int pinchStartOffsetX, pinchStartOffsetY;

    /**
     * Glyph drawn on an unstitched cell, indexed by the cell's colour index, so colour indices run
     * from 0 to 31. A selectedChar above 31 has no glyph and acts as an eraser.
     */
    public static final char[] SYMBOLS = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '1', '2', '3', '4', '5', '6'};
    /**
     * Colour index of each cell, as [row][column]. It is used both as the key into colorInfos and
     * as the index into SYMBOLS.
     */
    private char[][] pieceChars;
    private boolean[][] marked;
    /**
     * filled marks every stitched cell. wrong marks a stitched cell whose colour differs from
     * pieceChars, and wrongChars then holds the colour actually used. A wrong cell still counts in
     * remainCount.
     */
    private boolean[][] filled;
    private boolean[][] wrong;
    private char[][] wrongChars;
    /**
     * Flat index row * columns + column of each correct stitch, appended only while this list is
     * non-null. For example, row 2, column 5 in a 40-column grid gives 85.
     */
    private ArrayList<Integer> filledIndexes;
    /**
     * Colour index used for new stitches. The initial value 256 lies above the 0 to 31 colour
     * range, so with this value a touch erases stitched cells instead of stitching.
     */
    private char selectedChar = '\u0100';
    private CrossStitchListener listener;
    private PatternListener previewListener;
    /**
     * Current on-screen cell size in pixels. zoomPieceSize (level 1) is three fifths of the blank
     * tile width and defaultPieceSize (level 2) is the full tile width, for example 60 and 100 for
     * a 100-pixel tile.
     */
    private int pieceSize;
    private int zoomPieceSize;
    private int defaultPieceSize;
    private Rect pieceSrcRect;
    private RectF pieceRectF;
    private Rect pieceRect;
    private RectF backgroundRectF;
    /**
     * Horizontal centre and text baseline inside a cell. drawBoard recomputes them for the current
     * cell size, and doFill and clearCell reuse them.
     */
    float textOffsetX, textBaseline;
    private Paint markPaint, numberPaint, numberHighlightPaint, clearXferPaint, bitmapDrawPaint, backgroundPaint;
    private Paint bitmapPaint, animPaint, clearPaint;
    /**
     * Two full-view buffers. canvas draws into canvasBitmap, which onDraw normally shows.
     * backBitmap holds the previous frame while scrolling, or the whole-pattern view at level 0.
     */
    private Canvas canvas, backCanvas;
    private Bitmap warningBitmap;
    private Bitmap canvasBitmap, backBitmap;
    private Bitmap blankBitmap, outlineBitmap, patternBitmap;
    /**
     * One small square per cell holding only the stitched colour tiles. drawBackground and onDraw
     * stretch it over the background image for the whole-pattern view.
     */
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private Rect animDstRect, animSrcRect, backgroundSrcRect;
    private RectF animDstRectF, animSrcRectF;
    /**
     * Inclusive cell range drawn by the last drawBoard call. doFill and clearCell repaint a board
     * cell only inside this range, and the scroll path reads the old values to find the newly
     * exposed strips.
     */
    private int visibleTopRow, visibleLeftColumn, visibleBottomRow, visibleRightColumn;
    private Bitmap backgroundBitmap;
    /**
     * Offsets used by the last drawBoard call. Scrolling shifts the old frame by the difference
     * between these and the new offsets.
     */
    private int lastDrawOffsetX, lastDrawOffsetY;
    private boolean inZoomPreview;
    /**
     * Set when the current gesture pressed inside the grid or dragged. On lift it marks the work
     * as unsaved.
     */
    private boolean tapped = false;

    /**
     * Each undo entry is the set of StitchRecords made by one gesture. currentActions collects the
     * records of the gesture in progress and is moved onto undoStack on lift, and redoStack is
     * emptied whenever a new entry is recorded.
     */
    private ArrayDeque<Set<StitchRecord>> undoStack;
    private Stack<Set<StitchRecord>> redoStack;
    private Set<StitchRecord> currentActions;
    /**
     * Per-colour data keyed by colour index: display colour, tile bitmap, symbol and remaining
     * stitch count.
     */
    private Map<Character, ColorSymbol> colorInfos;

    /**
     * Cell size in the whole-pattern view, chosen so the grid fits the view above the mistake bar.
     * gridOffsetX and gridOffsetY centre that grid.
     */
    private float scale;
    private float gridOffsetX, gridOffsetY;
    /**
     * When true, touches erase in the same way as the eraser selection, whatever colour is
     * selected.
     */
    private boolean freeMode;
    /**
     * When true, a stitch is placed only where the selected colour equals the cell's colour, so no
     * wrong cells are created.
     */
    private boolean protectMode;
    /**
     * True from a one-finger press on the board until a second finger appears or the finger lifts.
     * Drags are applied only while it is set.
     */
    private boolean painting;
    /**
     * Whether the work is currently marked saved. The first edit while it is true triggers
     * saveStateChange once.
     */
    private boolean saved = true;
    /**
     * While animating is true a zoom animation runs and touches are ignored. animBaseScale is the
     * board cell size the animation starts from or ends at.
     */
    private boolean animating;
    private float animBaseScale;
    /**
     * Zoom level: -1 before the first measure with a background, 0 for the whole-pattern view, 1
     * for cells at zoomPieceSize, 2 for cells at defaultPieceSize.
     */
    private int zoomState = -1;
    private ValueAnimator zoomAnimator;
    /**
     * Running counts of wrong cells and of cells still needing a correct stitch. The saved values
     * are the counts at the last auto-save, which updateCounts compares against to decide when to
     * save again.
     */
    private int errorCount;
    private int remainCount;
    private int savedErrorNum;
    private int savedRemainNum;
    /**
     * Colour indices the palette currently shows. getShowPieces refills this same list in place.
     */
    private ArrayList<Character> showPieces;
    /**
     * The two latest press or lift times, shifted left on each record so that index 1 is always
     * the newest.
     */
    private long[] tapTimes = new long[2];

    /**
     * Flags each colour whose remaining count is zero or below. It looks up keys 0 to size-1, so
     * it relies on colorInfos holding every index from zero up to its size minus one.
     */
    public boolean[] getFinished() {
        int size = colorInfos.size();
        boolean[] finished = new boolean[size];
        for (char i = 0; i < size; i++) {
            finished[i] = colorInfos.get(i).getRemainNum() <= 0;
        }
        return finished;
    }

    /**
     * Returns up to three rows of {colour, symbol, remaining} for the colours with the smallest
     * non-zero remaining counts, smallest first, or null if there are none. Each pass starts from
     * a sentinel at Integer.MAX_VALUE and keeps the first colour with a strictly smaller count, so
     * a tie goes to the earlier key in the map's iteration order. Example: counts {0:0, 1:7, 2:3,
     * 3:12} give rows for colours 2, 1 and 3.
     */
    public Object[][] getRemainColors() {
        ColorSymbol minValue = new ColorSymbol((char) 0, 0, null, Integer.MAX_VALUE);
        char pos = 0;
        for (char c : colorInfos.keySet()) {
            ColorSymbol colorSymbol = colorInfos.get(c);
            if (colorSymbol.getRemainNum() != 0 && colorSymbol.getRemainNum() < minValue.getRemainNum()) {
                minValue = colorInfos.get(c);
                pos = c;
            }
        }
        // If the minimum is still the sentinel, no colour has stitches left. A negative smallest
        // count also returns null here.
        if (minValue.getRemainNum() <= 0 || minValue.getRemainNum() == Integer.MAX_VALUE) {
            return null;
        }
        ColorSymbol sub = new ColorSymbol((char) 0, 0, null, Integer.MAX_VALUE);
        char subChar = 0;
        for (char c : colorInfos.keySet()) {
            ColorSymbol colorSymbol = colorInfos.get(c);
            // The second pass skips the first pick, so a colour with the same count as the first
            // can still be chosen.
            if (c != pos && colorSymbol.getRemainNum() != 0 && colorSymbol.getRemainNum() < sub.getRemainNum()) {
                sub = colorInfos.get(c);
                subChar = c;
            }
        }
        // Only one colour still has stitches left, so the result has a single row.
        if (sub.getRemainNum() <= 0 || sub.getRemainNum() == Integer.MAX_VALUE) {
            return new Object[][]{{colorInfos.get(pos).getColor(), colorInfos.get(pos).getSymbol(), colorInfos.get(pos).getRemainNum()}};
        }
        ColorSymbol thi = new ColorSymbol((char) 0, 0, null, Integer.MAX_VALUE);
        for (char c : colorInfos.keySet()) {
            if (c == pos || c == subChar) {
                continue;
            }
            ColorSymbol colorSymbol = colorInfos.get(c);
            if (colorSymbol.getRemainNum() != 0 && colorSymbol.getRemainNum() < thi.getRemainNum()) {
                thi = colorInfos.get(c);
            }
        }
        if (thi.getRemainNum() <= 0 || thi.getRemainNum() == Integer.MAX_VALUE) {
            return new Object[][]{{colorInfos.get(pos).getColor(), colorInfos.get(pos).getSymbol(), colorInfos.get(pos).getRemainNum()}, {colorInfos.get(subChar).getColor(), colorInfos.get(subChar).getSymbol(), colorInfos.get(subChar).getRemainNum()}};
        }
        return new Object[][]{{colorInfos.get(pos).getColor(), colorInfos.get(pos).getSymbol(), colorInfos.get(pos).getRemainNum()}, {colorInfos.get(subChar).getColor(), colorInfos.get(subChar).getSymbol(), colorInfos.get(subChar).getRemainNum()}, {thi.getColor(), thi.getSymbol(), thi.getRemainNum()}};
    }

    /**
     * Stitches the selected colour into a cell. It first tells the preview the colour, then
     * updates counts and the board through doFill, then paints the cell's cache square.
     */
    private boolean fillCell(int row, int column, boolean doUpdate) {
        previewListener.onPixelUpdate(row, column, colorInfos.get(selectedChar).getColor(), doUpdate);
        boolean ret = doFill(row, column, doUpdate, selectedChar);
        drawCacheCell(row, column);
        return ret;
    }

    /**
     * Marks a cell as stitched with the given colour, and returns false without changing anything
     * if the cell is already stitched. A matching colour lowers remainCount and that colour's
     * count. A different colour only raises errorCount and records the colour used, so the cell
     * still counts as remaining. A pinch calls this directly with the recorded colour to roll back
     * an erase.
     */
    private boolean doFill(int row, int column, boolean doUpdate, final char selected) {
        if (filled[row][column]) {
            return false;
        }
        filled[row][column] = true;
        if (pieceChars[row][column] == selected) {
            remainCount--;
            colorInfos.get(selected).decrementRemain();
            if (filledIndexes != null) {
                filledIndexes.add(row * columns + column);
            }
        } else {
            errorCount++;
            wrong[row][column] = true;
            wrongChars[row][column] = selected;
        }
        // Screen position comes from the current offsets. The cell is repainted on the board
        // bitmap only if it lies inside the last drawn range; cells outside are drawn when they
        // scroll into view.
        int drawLeft = offsetX + column * pieceSize;
        int drawTop = offsetY + row * pieceSize;
        if (row >= visibleTopRow && row <= visibleBottomRow && column >= visibleLeftColumn && column <= visibleRightColumn) {
            drawCell(row, column, drawLeft, drawTop, pieceSize, textOffsetX, textBaseline);
        }
        // Passing false lets a drag stitch many cells and invalidate only once at the end.
        if (doUpdate) {
            invalidate();
        }
        return true;
    }

    /**
     * Undoes a stitch. A wrong cell only lowers errorCount; a correct one gives its count back to
     * remainCount and to its colour. Returns false for an unstitched cell. wrongChars is left
     * unchanged because it is read only while wrong is set.
     */
    private boolean clearCell(int row, int column, boolean doUpdate) {
        if (filled[row][column]) {
            if (wrong[row][column]) {
                wrong[row][column] = false;
                errorCount--;
            } else {
                remainCount++;
                colorInfos.get(pieceChars[row][column]).incrementRemain();
            }
        } else {
            return false;
        }
        filled[row][column] = false;
        int drawLeft = offsetX + column * pieceSize;
        int drawTop = offsetY + row * pieceSize;
        if (row >= visibleTopRow && row <= visibleBottomRow && column >= visibleLeftColumn && column <= visibleRightColumn) {
            drawCell(row, column, drawLeft, drawTop, pieceSize, textOffsetX, textBaseline);
        }
        if (doUpdate) {
            invalidate();
        }
        return true;
    }

    public CrossStitchView2(Context context) {
        this(context, null);
    }

    public CrossStitchView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossStitchView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public int getRemainNum() {
        return remainCount;
    }

    public int getErrorNum() {
        return errorCount;
    }

    /**
     * Reconciles and reports counts after a painting gesture. If the per-colour counts no longer
     * add up to remainCount, both are rebuilt from the grid, counting every cell that is
     * unstitched or wrong. The listener then shows the mistake count when there are errors;
     * otherwise it shows the remaining count only when that count is 100 or less.
     */
    private void updateCounts() {
        int all = 0;
        for (char c : colorInfos.keySet()) {
            all += colorInfos.get(c).getRemainNum();
        }
        if (remainCount != all) {
            for (char c : colorInfos.keySet()) {
                colorInfos.get(c).resetRemain();
            }
            remainCount = 0;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    if (!filled[i][j] || wrong[i][j]) {
                        remainCount++;
                        colorInfos.get(pieceChars[i][j]).incrementRemain();
                    }
                }
            }
        }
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
        // Auto-saves once the combined change since the last save exceeds 100 cells. Example: a
        // save at 500 remaining and 0 errors, now 420 and 25, gives 80 + 25 = 105, so it saves and
        // stores 420 and 25 as the new baseline.
        int delta = Math.abs(savedRemainNum - remainCount) + Math.abs(savedErrorNum - errorCount);
        if (delta > 100) {
            listener.autoSave();
            previewListener.onStateSave(pieceChars, filled, wrong, wrongChars, colorInfos);
            savedRemainNum = remainCount;
            savedErrorNum = errorCount;
        }
    }

    /**
     * Tells the listener when a colour has no correct stitches left to make. It fires on every
     * call where the count is zero, including for a colour that was already finished.
     */
    private void checkFillFinish(char charPos) {
        ColorSymbol colorSymbol = colorInfos.get(charPos);
        if (colorSymbol.getRemainNum() == 0) {
            if (listener != null) {
                listener.onCharFillFinish(charPos);
            }
        }
    }

    /**
     * Counterpart used after erases and rollbacks. It fires whenever the colour still has stitches
     * remaining.
     */
    private void checkFillUnfinish(char charPos) {
        ColorSymbol colorSymbol = colorInfos.get(charPos);
        if (colorSymbol.getRemainNum() > 0) {
            if (listener != null) {
                listener.onCharFillUnFinish(charPos);
            }
        }
    }

    public void setCrossStitchListener(CrossStitchListener listener) {
        this.listener = listener;
    }

    public void setPreViewListener(PatternListener listener) {
        this.previewListener = listener;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public void setProtectMode(boolean protectMode) {
        this.protectMode = protectMode;
    }

    /**
     * Erases one cell's square in the cache using the CLEAR-mode paint. The square side is the
     * cache width divided by columns, which matches buildCache exactly because that width is
     * columns times the side.
     */
    private void clearCacheCell(int row, int column) {
        int cacheCell = cacheBitmap.getWidth() / columns;
        cacheCanvas.drawRect(column * cacheCell, row * cacheCell, column * cacheCell + cacheCell, row * cacheCell + cacheCell, clearPaint);
    }

    /**
     * Paints the colour tile into the cell's cache square: the wrong colour for a wrong cell,
     * otherwise the cell's own colour. It draws over the existing content without clearing first.
     */
    private void drawCacheCell(int row, int column) {
        int cacheCell = cacheBitmap.getWidth() / columns;
        pieceRect.set(column * cacheCell, row * cacheCell, column * cacheCell + cacheCell, row * cacheCell + cacheCell);
        if (wrong[row][column]) {
            cacheCanvas.drawBitmap(colorInfos.get(wrongChars[row][column]).getBitmap(), pieceSrcRect, pieceRect, bitmapDrawPaint);
        } else {
            cacheCanvas.drawBitmap(colorInfos.get(pieceChars[row][column]).getBitmap(), pieceSrcRect, pieceRect, bitmapDrawPaint);
        }
    }

    /**
     * Applies a one-finger move while painting. It finds the cell under the finger, and if that
     * cell is more than one cell away from the previous one it fills in a straight run so a fast
     * swipe leaves no gaps. Each cell in the run is then erased or stitched under the same rules
     * as ACTION_DOWN, with a record added to currentActions.
     */
    private void handleDrag(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        // The int cast happens before the division, so positions just left of or above the grid
        // truncate to 0 rather than -1. The clamps below pin any other position into the grid.
        int newRow = (int) (touchY - offsetY) / pieceSize;
        int newColumn = (int) (touchX - offsetX) / pieceSize;
        if (newRow < 0) {
            newRow = 0;
        } else if (newRow >= rows) {
            newRow = rows - 1;
        }
        if (newColumn < 0) {
            newColumn = 0;
        } else if (newColumn >= columns) {
            newColumn = columns - 1;
        }

        int rDist = Math.abs(newRow - lastRow);
        int cDist = Math.abs(newColumn - lastColumn);
        // These locals shadow the grid-size fields, which is why the bounds check below uses
        // this.rows and this.columns.
        int[] rows, columns;
        if (rDist > 1 || cDist > 1) {
            float dx = touchX - lastTouchX;
            float dy = touchY - lastTouchY;
            // atan2 works in screen coordinates, where y grows downward. Taking 360 minus the
            // angle gives 0 for right, 90 for up, 180 for left and 270 for down.
            double angle = Math.atan2(dy, dx) * 180 / Math.PI;
            if (angle < 0) {
                angle += 360;
            }
            angle = 360 - angle;

            // Within 22.5 degrees of an axis, the gap is filled along that axis only, starting at
            // the cell after the previous one. Example: previous cell (5,3) with the finger now in
            // column 7 moving right gives (5,4), (5,5), (5,6) and (5,7). The row stays at 5 even
            // if the new row differs by one.
            if (angle < 22.5 || angle > 337.5) {
                rows = new int[cDist];
                columns = new int[cDist];
                for (int i = 0; i < cDist; i++) {
                    rows[i] = lastRow;
                    columns[i] = lastColumn + i + 1;
                }
            } else if (angle > 67.5 && angle < 112.5) {
                rows = new int[rDist];
                columns = new int[rDist];
                for (int i = 0; i < rDist; i++) {
                    rows[i] = lastRow - i - 1;
                    columns[i] = lastColumn;
                }
            } else if (angle > 157.5 && angle < 202.5) {
                rows = new int[cDist];
                columns = new int[cDist];
                for (int i = 0; i < cDist; i++) {
                    rows[i] = lastRow;
                    columns[i] = lastColumn - i - 1;
                }
            } else if (angle > 247.5 && angle < 292.5) {
                rows = new int[rDist];
                columns = new int[rDist];
                for (int i = 0; i < rDist; i++) {
                    rows[i] = lastRow + i + 1;
                    columns[i] = lastColumn;
                }
            } else {
                // A jump in any other direction stitches only the new cell; the cells in between
                // are skipped.
                rows = new int[]{newRow};
                columns = new int[]{newColumn};
            }
        } else {
            // Still on the same cell: only the touch point is updated, nothing is stitched and no
            // redraw is requested.
            if (rDist + cDist == 0) {
                lastTouchX = touchX;
                lastTouchY = touchY;
                lastRow = newRow;
                lastColumn = newColumn;
                return;
            }
            rows = new int[]{newRow};
            columns = new int[]{newColumn};
        }

        for (int i = 0; i < rows.length; i++) {
            int r = rows[i];
            int c = columns[i];
            if (r < 0 || r >= this.rows || c < 0 || c >= this.columns) {
                continue;
            }
            // Eraser path: it records the colour that was shown, wrong or correct, so a pinch
            // rollback can restore it. Then it clears the board cell, hides the preview pixel and
            // wipes the cache square. Only erasing a correct cell can make its colour unfinished
            // again.
            if (freeMode || selectedChar > 31) {
                boolean beFilled = filled[r][c];
                if (beFilled) {
                    boolean beRight = !wrong[r][c];
                    currentActions.add(new StitchRecord(r, c, true, wrong[r][c] ? wrongChars[r][c] : pieceChars[r][c]));
                    clearCell(r, c, false);
                    previewListener.onPixelVisibleChange(r, c, false);
                    clearCacheCell(r, c);
                    if (beRight) {
                        checkFillUnfinish(pieceChars[r][c]);
                    }
                }
            } else {
                // Stitch path: stitched cells are skipped, and in protect mode cells of another
                // colour are skipped too.
                if (!filled[r][c] && (!protectMode || selectedChar == pieceChars[r][c])) {
                    currentActions.add(new StitchRecord(r, c, false, selectedChar));
                    fillCell(r, c, false);
                }
            }
        }
        // Completion is checked once for the whole batch, after all cells have been stitched.
        if (!freeMode && selectedChar <= 31) {
            checkFillFinish(selectedChar);
        }

        // These are stored after the cells are processed, so the next move measures its gap from
        // this event.
        lastTouchX = touchX;
        lastTouchY = touchY;
        lastRow = newRow;
        lastColumn = newColumn;

        invalidate();
        previewListener.onInvalidate();
    }

    /**
     * Loads the cell tiles and sets up paints and history containers; the constructor calls it
     * once. The blank tile's width fixes pieceSrcRect and both board cell sizes. The raw pattern
     * resource is passed through Base64DesCodec.decryptStream, decoded as an image and scaled to
     * the tile size. An IOException leaves patternBitmap null.
     */
    private void initPaints() {
        blankBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank);
        outlineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank_outline);
        pieceSrcRect = new Rect(0, 0, blankBitmap.getWidth(), blankBitmap.getHeight());
        InputStream is = null;
        try {
            is = getResources().openRawResource(R.raw.pattern);
            byte[] buffer = Base64DesCodec.decryptStream(is);
            Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, null);
            patternBitmap = Bitmap.createScaledBitmap(bmp, blankBitmap.getWidth(), blankBitmap.getHeight(), true);
        } catch (IOException e) {
            // do nothing
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        warningBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank_warning);
        defaultPieceSize = blankBitmap.getWidth();
        // Level 1 cells are three fifths of the tile width, for example 60 for a 100-pixel tile,
        // and pieceSize starts at this value.
        pieceSize = zoomPieceSize = blankBitmap.getWidth() * 3 / 5;
        pieceRectF = new RectF();
        pieceRect = new Rect();

        markPaint = new Paint();
        numberPaint = new Paint();
        numberHighlightPaint = new Paint();
        clearXferPaint = new Paint();
        backgroundPaint = new Paint();
        // The low alpha lets the background image show faintly behind the stitch cache in the
        // whole-pattern view.
        backgroundPaint.setAlpha(35);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberHighlightPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setColor(0xff6c5e33);
        numberHighlightPaint.setColor(0xff000000);
        markPaint.setColor(0x4c000000);
        numberPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        numberHighlightPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        numberPaint.setAntiAlias(true);
        numberHighlightPaint.setAntiAlias(true);

        bitmapDrawPaint = new Paint();
        bitmapDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        bitmapDrawPaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapDrawPaint.setAntiAlias(true);
        clearXferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // The initial capacity of 10 matches the cap that ACTION_UP applies to the undo history.
        undoStack = new ArrayDeque<>(10);
        redoStack = new Stack<>();
        currentActions = new HashSet<>();

        animSrcRect = new Rect();
        animDstRect = new Rect();
        animSrcRectF = new RectF();
        animDstRectF = new RectF();
        bitmapPaint = new Paint();
        animPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        animPaint.setAntiAlias(true);
    }

    /**
     * Renders the whole-pattern view into backBitmap: the faint background image with the stitch
     * cache stretched over the same rectangle. It also sets scale and gridOffsetX/Y, which the
     * zoom animation and the zoom-in offset formulas read afterwards.
     */
    private void drawBackground() {
        // backBitmap is reallocated only when its height changes; otherwise it is cleared to
        // transparent and reused.
        if (backBitmap == null || backBitmap.getHeight() != canvasBitmap.getHeight()) {
            backBitmap = Bitmap.createBitmap(canvasBitmap.getWidth(), canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            backCanvas = new Canvas(backBitmap);
        } else {
            backCanvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
        }

        // Example: a 1080 by 1920 view with 60 columns, 80 rows and a 120-pixel mistake bar gives
        // sx 18 and sy 22.5. So scale is 18, gridOffsetX is 0 and gridOffsetY is (1920 - 1440 -
        // 120) / 2 = 180.
        float sx = viewWidth / (float) columns;
        float sy = (viewHeight - listener.getMistakeHeight()) / (float) rows;
        scale = sx < sy ? sx : sy;
        gridOffsetX = (viewWidth - scale * columns) / 2;
        gridOffsetY = (viewHeight - scale * rows - listener.getMistakeHeight()) / 2;

        backgroundRectF = new RectF(gridOffsetX, gridOffsetY, gridOffsetX + columns * scale, gridOffsetY + scale * rows);
        backCanvas.drawBitmap(backgroundBitmap, backgroundSrcRect, backgroundRectF, backgroundPaint);
        backCanvas.drawBitmap(cacheBitmap, new Rect(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight()), backgroundRectF, bitmapDrawPaint);
    }

    /**
     * Only arms the animation. It sets animating, which blocks touches, and records the board cell
     * size to animate from or to. refreshState or drawBoard then starts the animation.
     */
    private void startZoomState(final float base) {
        animating = true;
        animBaseScale = base;
    }

    /**
     * Creates the stitch cache with one square per cell, of side min(viewWidth / columns,
     * viewHeight / rows) + 1, and paints every stitched cell into it. Example: a 1080 by 1920 view
     * with 60 columns and 80 rows gives min(18, 24) + 1 = 19, so the bitmap is 1140 by 1520.
     */
    private void buildCache() {
        int cacheWidth = Math.min(viewWidth / columns, viewHeight / rows) + 1;
        cacheBitmap = Bitmap.createBitmap(columns * cacheWidth, rows * cacheWidth, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        // clearPaint is created here, so clearCacheCell works only once the cache exists.
        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setColor(0xFF000000);
        RectF cacheRectF = new RectF();
        for (int i = 0, x = 0, y = 0; i < rows; i++, y += cacheWidth, x = 0) {
            for (int j = 0; j < columns; j++, x += cacheWidth) {
                if (filled[i][j]) {
                    cacheRectF.set(x, y, x + cacheWidth, y + cacheWidth);
                    if (wrong[i][j]) {
                        cacheCanvas.drawBitmap(colorInfos.get(wrongChars[i][j]).getBitmap(), pieceSrcRect, cacheRectF, bitmapDrawPaint);
                    } else {
                        cacheCanvas.drawBitmap(colorInfos.get(pieceChars[i][j]).getBitmap(), pieceSrcRect, cacheRectF, bitmapDrawPaint);
                    }
                }
            }
        }
    }

    /**
     * A message with what equal to 1 re-reports the zoom level and redraws the current state, on
     * the thread whose looper the handler was bound to when created. Other codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (listener != null) {
                        listener.curStateChange(zoomState);
                    }
                    refreshState();
                    break;
            }
        }
    };

    /**
     * Redraws for the current zoom level. Level 0 renders the whole-pattern view and, if a zoom
     * was armed, animates from the board out to it. Levels 1 and 2 set the cell size and redraw
     * the whole visible board, and drawBoard then plays any armed zoom-in animation.
     */
    private void refreshState() {
        if (zoomState == 0) {
            // whole pattern preview
            drawBackground();
            previewListener.onRefresh();
            listener.setZoom(true);
            if (animating) {
                startZoomAnimation(false);
            } else {
                invalidate();
            }
        } else {
            if (zoomState == 1) {
                pieceSize = zoomPieceSize;
            } else {
                pieceSize = defaultPieceSize;
            }
            drawBoard(false, offsetX, offsetY, pieceSize);
            listener.setZoom(false);
        }
    }

    /**
     * Redraw for panning only: the cell size stays the same, and drawBoard reuses the previous
     * frame and paints only the newly exposed strips.
     */
    private void scrollBoard() {
        if (zoomState == 1) {
            pieceSize = zoomPieceSize;
        } else {
            pieceSize = defaultPieceSize;
        }
        drawBoard(true, offsetX, offsetY, pieceSize);
        listener.setZoom(false);
    }

    /**
     * Draws the board at the given offsets and cell size into canvasBitmap and records the range
     * drawn. With needDrawBitmap false it clears the buffer and redraws every visible cell; with
     * true it treats the call as a scroll. It does nothing until onMeasure has created
     * canvasBitmap.
     */
    private void drawBoard(boolean needDrawBitmap, int startOffsetX, int startOffsetY, int tmpPiece) {
        if (canvasBitmap == null) {
            return;
        }
        // Computes the visible cell range, inclusive. Example: offsetX -250, cell size 60 and
        // width 1080 give columns 250 / 60 = 4 to (1080 + 250 - 1) / 60 = 22. Each bound is then
        // clamped into the grid.
        int visibleTopRow = -startOffsetY / tmpPiece;
        int visibleLeftColumn = -startOffsetX / tmpPiece;
        int visibleBottomRow = (viewHeight - startOffsetY - 1) / tmpPiece;
        int visibleRightColumn = (viewWidth - startOffsetX - 1) / tmpPiece;
        visibleTopRow = visibleTopRow < 0 ? 0 : (rows <= visibleTopRow ? rows - 1 : visibleTopRow);
        visibleBottomRow = visibleBottomRow < 0 ? 0 : (rows <= visibleBottomRow ? rows - 1 : visibleBottomRow);
        visibleLeftColumn = visibleLeftColumn < 0 ? 0 : (columns <= visibleLeftColumn ? columns - 1 : visibleLeftColumn);
        visibleRightColumn = visibleRightColumn < 0 ? 0 : (columns <= visibleRightColumn ? columns - 1 : visibleRightColumn);

        // Symbols are 60 percent of the cell size. textBaseline is half a cell minus half of
        // ascent plus leading; since the ascent is negative, this moves the baseline down to
        // roughly centre the glyph.
        numberPaint.setTextSize(tmpPiece * 0.6f);
        numberHighlightPaint.setTextSize(tmpPiece * 0.6f);
        Paint.FontMetrics fontMetrics = numberPaint.getFontMetrics();
        textOffsetX = tmpPiece / 2f;
        textBaseline = textOffsetX - (fontMetrics.ascent + fontMetrics.leading) / 2;

        if (!needDrawBitmap) {
            canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
            drawRange(visibleTopRow, visibleLeftColumn, visibleBottomRow, visibleRightColumn, startOffsetX, startOffsetY, tmpPiece, textOffsetX, textBaseline);
        } else {
            if (backBitmap == null || backBitmap.getWidth() != canvasBitmap.getWidth() || backBitmap.getHeight() != canvasBitmap.getHeight()) {
                backBitmap = Bitmap.createBitmap(canvasBitmap.getWidth(), canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                backCanvas = new Canvas(backBitmap);
                backCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            }
            // swap front and back buffers, then shift the old frame and redraw the uncovered edges
            Bitmap tt = canvasBitmap;
            Canvas cc = canvas;
            canvas = backCanvas;
            canvasBitmap = backBitmap;
            backBitmap = tt;
            backCanvas = cc;

            canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
            // The old frame is shifted by the change in offset. For example, offsets moving from
            // -250 to -280 move it 30 pixels left.
            canvas.drawBitmap(backBitmap, startOffsetX - lastDrawOffsetX, startOffsetY - lastDrawOffsetY, null);
            // The four strips run from each new edge to the matching old edge, inclusive, so the
            // old edge row or column is redrawn as well. A strip whose end lies before its start
            // draws nothing. The this.* fields still hold the previous range at this point, which
            // is why they are updated only afterwards.
            drawRange(visibleTopRow, visibleLeftColumn, this.visibleTopRow, visibleRightColumn, startOffsetX, startOffsetY, tmpPiece, textOffsetX, textBaseline);
            drawRange(visibleTopRow, visibleLeftColumn, visibleBottomRow, this.visibleLeftColumn, startOffsetX, startOffsetY, tmpPiece, textOffsetX, textBaseline);
            drawRange(this.visibleBottomRow, visibleLeftColumn, visibleBottomRow, visibleRightColumn, startOffsetX, startOffsetY, tmpPiece, textOffsetX, textBaseline);
            drawRange(visibleTopRow, this.visibleRightColumn, visibleBottomRow, visibleRightColumn, startOffsetX, startOffsetY, tmpPiece, textOffsetX, textBaseline);
        }
        // The preview listener is told the new range before the fields change.
        previewListener.onRegionChange(visibleTopRow, visibleLeftColumn, visibleBottomRow, visibleRightColumn);
        this.visibleTopRow = visibleTopRow;
        this.visibleLeftColumn = visibleLeftColumn;
        this.visibleBottomRow = visibleBottomRow;
        this.visibleRightColumn = visibleRightColumn;
        lastDrawOffsetX = startOffsetX;
        lastDrawOffsetY = startOffsetY;
        // An armed zoom-in animation plays from the frame just drawn.
        if (animating) {
            startZoomAnimation(true);
        }
        invalidate();
    }

    /**
     * Draws every cell in the inclusive rectangle, stepping the pixel position by one cell rather
     * than multiplying for each cell.
     */
    private void drawRange(int startRow, int startColumn, int endRow, int endColumn, int offsetX, int offsetY, int pieceSize, float textOffsetX, float textBaseline) {
        int drawLeft, drawTop;
        drawTop = offsetY + startRow * pieceSize;
        for (int i = startRow; i <= endRow; i++) {
            drawLeft = offsetX + startColumn * pieceSize;
            for (int j = startColumn; j <= endColumn; j++) {
                drawCell(i, j, drawLeft, drawTop, pieceSize, textOffsetX, textBaseline);
                drawLeft += pieceSize;
            }
            drawTop += pieceSize;
        }
    }

    /**
     * Paints one cell onto the board canvas at the given pixel square. A stitched cell gets the
     * outline tile and the colour tile, plus the warning overlay when the colour is wrong. An
     * unstitched cell gets the blank tile and its symbol, shaded and drawn in black when marked.
     */
    private void drawCell(int row, int column, int drawLeft, int drawTop, int pieceSize, float textOffsetX, float textBaseline) {
        pieceRect.set(drawLeft, drawTop, drawLeft + pieceSize, drawTop + pieceSize);
        if (filled[row][column]) {
            canvas.drawBitmap(outlineBitmap, pieceSrcRect, pieceRect, bitmapDrawPaint);
            if (wrong[row][column]) {
                canvas.drawBitmap(colorInfos.get(wrongChars[row][column]).getBitmap(), pieceSrcRect, pieceRect, bitmapDrawPaint);
                canvas.drawBitmap(warningBitmap, pieceSrcRect, pieceRect, bitmapDrawPaint);
            } else {
                canvas.drawBitmap(colorInfos.get(pieceChars[row][column]).getBitmap(), pieceSrcRect, pieceRect, bitmapDrawPaint);
            }
        } else {
            canvas.drawBitmap(blankBitmap, pieceSrcRect, pieceRect, bitmapDrawPaint);
            if (marked[row][column]) {
                canvas.drawRect(pieceRect, markPaint);
                // drawText takes the single character at the colour index out of SYMBOLS.
                canvas.drawText(SYMBOLS, pieceChars[row][column], 1, drawLeft + textOffsetX, drawTop + textBaseline, numberHighlightPaint);
            } else {
                canvas.drawText(SYMBOLS, pieceChars[row][column], 1, drawLeft + textOffsetX, drawTop + textBaseline, numberPaint);
            }
        }
    }

    /**
     * Only copies bitmaps that are already prepared. At level 0, backBitmap holds the
     * whole-pattern view; otherwise canvasBitmap holds the board.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // While inZoomPreview is set, the whole-pattern view is drawn directly from the cache and
        // background image.
        if (inZoomPreview) {
            canvas.drawBitmap(backgroundBitmap, backgroundSrcRect, backgroundRectF, backgroundPaint);
            canvas.drawBitmap(cacheBitmap, new Rect(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight()), backgroundRectF, bitmapDrawPaint);
        } else if (animating) {
            // During the zoom animation, the sub-rectangle animDstRect of backBitmap is stretched
            // over the whole view, and canvasBitmap is drawn whole into animDstRectF with
            // bitmapPaint's fading alpha.
            canvas.drawBitmap(backBitmap, animDstRect, animSrcRectF, animPaint);
            canvas.drawBitmap(canvasBitmap, animSrcRect, animDstRectF, bitmapPaint);
        } else if (canvasBitmap != null) {
            if (zoomState == 0 && backBitmap != null) {
                canvas.drawBitmap(backBitmap, 0, 0, bitmapDrawPaint);
            } else {
                canvas.drawBitmap(canvasBitmap, 0, 0, null);
            }
        }
    }

    /**
     * Allocates the front board bitmap whenever the measured size changes, skipping zero sizes.
     * Once backgroundBitmap is present, it switches the first layout to the whole-pattern view and
     * pulls a board offset back so the grid's far edge is not inside the view. It then rebuilds
     * the cache for the new size and redraws.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width, height;
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        if (width == 0 || height == 0) {
            return;
        }
        if (width != viewWidth || height != viewHeight) {
            viewWidth = width;
            viewHeight = height;
            canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(canvasBitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            if (backgroundBitmap != null) {
                if (zoomState == -1) {
                    zoomState = 0;
                    if (listener != null) {
                        listener.curStateChange(zoomState);
                    }
                }
                if (zoomState != 0) {
                    offsetX = Math.max(offsetX, viewWidth - pieceSize * columns);
                    offsetY = Math.max(offsetY, viewHeight - pieceSize * rows);
                }
                buildCache();
                refreshState();
            }
        }
    }

    /**
     * Dispatches gestures. In the whole-pattern view a short tap zooms in on that point. On the
     * board, one finger stitches or erases, and a second finger cancels that gesture's stitches
     * and then zooms or pans. All events are ignored while a zoom animation runs, and true is
     * always returned so the view keeps receiving the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animating) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tapped = false;
                if (zoomState == 0) {
                    // remember tap times to detect a double tap
                    System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1); //原来的在原数组左移一位
                    // After a press and lift, tapTimes holds this gesture's press time at index 0
                    // and its lift time at index 1.
                    tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
                } else {
                    painting = true;
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    // floor, unlike the truncation in handleDrag, maps a touch just left of or
                    // above the grid to -1, so the check below rejects it.
                    lastRow = (int) Math.floor((lastTouchY - offsetY) / pieceSize);
                    lastColumn = (int) Math.floor((lastTouchX - offsetX) / pieceSize);
                    // A press outside the grid stitches nothing and leaves tapped false. painting
                    // stays set, however, so a later drag is clamped into the grid and stitches
                    // there.
                    if (lastRow >= rows || lastColumn >= columns || lastRow < 0 || lastColumn < 0) {
                        return true;
                    } else {
                        tapped = true;
                    }
                    // Erase when free mode is on or when no colour index is selected.
                    if (freeMode || selectedChar > 31) {
                        if (filled[lastRow][lastColumn]) {
                            boolean beRight = !wrong[lastRow][lastColumn];
                            char ch = wrong[lastRow][lastColumn] ? wrongChars[lastRow][lastColumn] : pieceChars[lastRow][lastColumn];
                            currentActions.add(new StitchRecord(lastRow, lastColumn, true, ch));
                            clearCell(lastRow, lastColumn, true);
                            previewListener.onPixelVisibleChange(lastRow, lastColumn, true);
                            clearCacheCell(lastRow, lastColumn);
                            if (beRight) {
                                checkFillUnfinish(pieceChars[lastRow][lastColumn]);
                            }
                        }
                    } else {
                        // Unlike a drag, a single press invalidates immediately and checks
                        // completion right away.
                        if (!filled[lastRow][lastColumn] && (!protectMode || selectedChar == pieceChars[lastRow][lastColumn])) {
                            currentActions.add(new StitchRecord(lastRow, lastColumn, false, selectedChar));
                            fillCell(lastRow, lastColumn, true);
                            checkFillFinish(selectedChar);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // A second finger turns the gesture into a pinch or a pan.
                if (event.getPointerCount() > 1) {
                    tapped = false;
                    painting = false;
                    // roll back the stitches made by the current gesture
                    for (StitchRecord cr : currentActions) {
                        // Each record is reversed: erased cells are stitched again with their
                        // recorded colour, wrong or correct, and stitched cells are cleared. The
                        // records sit in a set, so they are replayed in no fixed order.
                        if (cr.isRemove()) {
                            doFill(cr.getRow(), cr.getColumn(), false, cr.getCharPos());
                            previewListener.onPixelUpdate(cr.getRow(), cr.getColumn(), colorInfos.get(cr.getCharPos()).getColor(), false);
                            drawCacheCell(cr.getRow(), cr.getColumn());
                            checkFillFinish(cr.getCharPos());
                        } else {
                            clearCell(cr.getRow(), cr.getColumn(), false);
                            previewListener.onPixelVisibleChange(cr.getRow(), cr.getColumn(), false);
                            clearCacheCell(cr.getRow(), cr.getColumn());
                            checkFillUnfinish(cr.getCharPos());
                        }
                    }
                    currentActions.clear();
                    float deltaX = event.getX(0) - event.getX(1);
                    float deltaY = event.getY(0) - event.getY(1);
                    double ds = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    float centerX = (event.getX(0) + event.getX(1)) / 2;
                    float centerY = (event.getY(0) + event.getY(1)) / 2;
                    // The first two-finger move only records the baseline; later moves are
                    // compared against it.
                    if (pinchDistance == 0) {
                        pinchDistance = ds;
                        pinchCenterX = centerX;
                        pinchCenterY = centerY;
                        pinchStartPieceSize = pieceSize;
                        pinchStartOffsetX = offsetX;
                        pinchStartOffsetY = offsetY;
                    } else if (ds > canvasBitmap.getWidth() / 3 && ds > pinchDistance * 2 && zoomState != 2) {
                        // zoom in one level
                        pinchStartPieceSize = pieceSize;
                        // Zooming in needs the fingers to be more than a third of the view width
                        // apart and at least twice the baseline distance, and the view must not
                        // already be at level 2.
                        if (zoomState == 0) {
                            zoomState = 1;
                            pieceSize = zoomPieceSize;
                            startZoomState(zoomPieceSize);
                            // From the whole-pattern view, with k = pieceSize / scale, the offset
                            // works out to centerX - k * (pinchCenterX - gridOffsetX). This puts
                            // the grid point under the starting pinch centre under the current
                            // centre. Example: scale 18, cell size 60, both centres at 540 and
                            // gridOffsetX 0 give 540 - 3.33 * 540 = -1260.
                            offsetX = (int) (gridOffsetX + centerX - pinchCenterX - (pieceSize / scale - 1) * (pinchCenterX - gridOffsetX));
                            offsetY = (int) (gridOffsetY + centerY - pinchCenterY - (pieceSize / scale - 1) * (pinchCenterY - gridOffsetY));
                        } else {
                            zoomState = 2;
                            pieceSize = defaultPieceSize;
                            // Going from level 1 to level 2 uses the same anchoring against the
                            // baseline offset, with the size ratio defaultPieceSize /
                            // pinchStartPieceSize, for example 100 / 60.
                            offsetX = (int) (pinchStartOffsetX + centerX - pinchCenterX - (defaultPieceSize / (float) pinchStartPieceSize - 1) * (pinchCenterX - pinchStartOffsetX));
                            offsetY = (int) (pinchStartOffsetY + centerY - pinchCenterY - (defaultPieceSize / (float) pinchStartPieceSize - 1) * (pinchCenterY - pinchStartOffsetY));
                        }
                        // Clamps into the range from viewWidth minus the grid width up to 0. A
                        // grid narrower than the view is pinned at 0.
                        offsetX = Math.min(0, Math.max(offsetX, viewWidth - pieceSize * columns));
                        offsetY = Math.min(0, Math.max(offsetY, viewHeight - pieceSize * rows));
                        // A new baseline is taken, so a further zoom needs another doubling or
                        // halving from this point.
                        pinchDistance = ds;
                        pinchStartOffsetX = offsetX;
                        pinchStartOffsetY = offsetY;
                        pinchCenterX = centerX;
                        pinchCenterY = centerY;
                        pinchStartPieceSize = pieceSize;
                        refreshState();
                        notifyShowPiecesChange();
                        if (listener != null) {
                            listener.curStateChange(zoomState);
                        }
                        // Returns before the pan branch so this event does not also move the
                        // board.
                        return true;
                    } else if (pinchDistance > canvasBitmap.getWidth() / 3 && ds < pinchDistance * 0.5 && zoomState != 0) {
                        // from 2 or 1 to 1 or 0
                        if (zoomState == 2) {
                            // Zooming out needs a baseline wider than a third of the view and a
                            // current distance under half of it. Level 2 steps down to level 1
                            // with the same centre anchoring; level 1 arms the animation and drops
                            // to the whole-pattern view.
                            zoomState = 1;
                            pieceSize = zoomPieceSize;
                            offsetX = (int) (pinchStartOffsetX + centerX - pinchCenterX - (zoomPieceSize / (float) pinchStartPieceSize - 1) * (pinchCenterX - pinchStartOffsetX));
                            offsetY = (int) (pinchStartOffsetY + centerY - pinchCenterY - (zoomPieceSize / (float) pinchStartPieceSize - 1) * (pinchCenterY - pinchStartOffsetY));
                            offsetX = Math.min(0, Math.max(offsetX, viewWidth - pieceSize * columns));
                            offsetY = Math.min(0, Math.max(offsetY, viewHeight - pieceSize * rows));
                        } else {
                            startZoomState(zoomPieceSize);
                            // The offsets are kept, so the zoom-out animation starts from the
                            // board's current position.
                            zoomState = 0;
                        }
                        pinchStartPieceSize = pieceSize;
                        pinchDistance = ds;
                        pinchStartOffsetX = offsetX;
                        pinchStartOffsetY = offsetY;
                        pinchCenterX = centerX;
                        pinchCenterY = centerY;
                        refreshState();
                        notifyShowPiecesChange();
                        if (listener != null) {
                            listener.curStateChange(zoomState);
                        }
                    } else {
                        if (zoomState != 0) {
                            // move canvas in 1 or 2
                            int initialOffsetX = viewWidth - columns * pieceSize;
                            int initialOffsetY = viewHeight - rows * pieceSize;
                            // Panning is measured from the baseline rather than from the previous
                            // event, so rounding errors do not accumulate.
                            offsetX = (int) (pinchStartOffsetX + centerX - pinchCenterX);
                            offsetY = (int) (pinchStartOffsetY + centerY - pinchCenterY);
                            // At an edge, the baseline is re-anchored to the current centre.
                            // Moving back away from the edge then responds at once, without first
                            // having to undo the overshoot.
                            if (offsetX > 0 || initialOffsetX > 0) {
                                offsetX = 0;
                                pinchStartOffsetX = 0;
                                pinchCenterX = centerX;
                            } else if (offsetX < initialOffsetX) {
                                offsetX = viewWidth - columns * pieceSize;
                                pinchStartOffsetX = offsetX;
                                pinchCenterX = centerX;
                            }
                            // Vertically, the board may move down as far as getMistakeBottom, and
                            // up until its bottom is mistakeHeight above the view's bottom edge. A
                            // board shorter than the view is pinned at getMistakeBottom.
                            if (offsetY > 0 || initialOffsetY > 0) {
                                int mistakeBottom = listener.getMistakeBottom();
                                if (offsetY > mistakeBottom || initialOffsetY > 0) {
                                    offsetY = mistakeBottom;
                                    pinchStartOffsetY = mistakeBottom;
                                    pinchCenterY = centerY;
                                }
                            } else if (offsetY < initialOffsetY) {
                                listener.getDrawRect(pieceRectF);
                                int mistakeHeight = listener.getMistakeHeight();
                                if (offsetY < initialOffsetY - mistakeHeight) {
                                    offsetY = initialOffsetY - mistakeHeight;
                                    pinchStartOffsetY = offsetY;
                                    pinchCenterY = centerY;
                                }
                            }
                            scrollBoard();
                        }
                    }
                } else if (painting) {
                    // 移动
                    tapped = true;
                    // A one-finger move counts as an edit for the unsaved flag even if it stitches
                    // nothing.
                    handleDrag(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Clears the pinch baseline so the next two-finger move starts a new one.
                pinchDistance = 0;
                if (zoomState == 0) {
                    // small mode, try to switch to big mode
                    painting = false;
                    System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1); //原来的在原数组左移一位
                    tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
                    // For a press made in this view, tapTimes[0] is now the press time, so the
                    // board opens only when the press lasted at most 200 ms.
                    if (tapTimes[0] >= SystemClock.uptimeMillis() - 200L) {
                        zoomState = 1;
                        pieceSize = zoomPieceSize;
                        // Centres the tapped point: its grid position (event.getX() - gridOffsetX)
                        // / scale, in cells, is multiplied by pieceSize and placed at half the
                        // view width. Example: scale 18, cell size 60 and a tap at 540 with
                        // gridOffsetX 0 give 540 - 1800 = -1260. This is within the clamp range,
                        // whose lower bound is 1080 - 3600 = -2520 for 60 columns.
                        offsetX = (int) (canvasBitmap.getWidth() / 2f - pieceSize / scale * (event.getX() - gridOffsetX));
                        offsetY = (int) (canvasBitmap.getHeight() / 2f - pieceSize / scale * (event.getY() - gridOffsetY));
                        offsetX = Math.min(0, Math.max(offsetX, viewWidth - pieceSize * columns));
                        offsetY = Math.min(0, Math.max(offsetY, viewHeight - pieceSize * rows));
                        startZoomState(zoomPieceSize);
                        refreshState();
                        notifyShowPiecesChange();
                        if (listener != null) {
                            listener.curStateChange(zoomState);
                        }
                    }
                } else {
                    if (painting) {
                        // A painting gesture reconciles and reports counts. A pinch that has ended
                        // instead refreshes the palette for the new visible area.
                        updateCounts();
                    } else {
                        notifyShowPiecesChange();
                    }
                    // finish,add action to undo stack
                    painting = false;
                    // Moves the gesture's records onto the history. With ten entries stored, the
                    // oldest set is taken from the head, emptied and reused as the next
                    // currentActions; otherwise a new set is created. Any new entry empties the
                    // redo history.
                    if (currentActions.size() > 0) {
                        Set<StitchRecord> oldSet;
                        if (undoStack.size() >= 10) {
                            oldSet = undoStack.pop();
                            oldSet.clear();
                        } else {
                            oldSet = new HashSet<>();
                        }
                        undoStack.add(currentActions);
                        currentActions = oldSet;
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
                    // saveStateChange fires only on the first edit after the work was marked
                    // saved.
                    if (tapped) {
                        if (saved) {
                            listener.saveStateChange();
                        }
                        saved = false;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Builds a snapshot for saving from the grid arrays, the view position and zoom level, the
     * selection, the listener's finished flags and the colour data.
     */
    public CanvasState getWorkData() {
        return new CanvasState(pieceChars, filled, wrong, wrongChars, zoomState, offsetX, offsetY, selectedChar, listener.getFinishedFlags(), filledIndexes, colorInfos);
    }

    /**
     * Summary holding the grid size, colour count, and remaining and error counts.
     */
    public ProgressRecord getWork() {
        ProgressRecord work = new ProgressRecord(rows, columns, colorInfos.size(), remainCount, errorCount);
        return work;
    }

    public char getSelectedCharPos() {
        return selectedChar;
    }

    /**
     * Renders every stitched cell, outline plus colour, into a new bitmap whose cell side is
     * viewWidth / columns + 1; unstitched cells stay transparent. Example: width 1080 and 60
     * columns give 19-pixel cells. It reads viewWidth, so it needs a measured view.
     */
    public Bitmap getFillBitmap() {
        int remain = this.remainCount;
        int width = this.viewWidth;
        int cellSize = width / columns + 1;
        Bitmap fillBitmap = Bitmap.createBitmap(cellSize * columns, cellSize * rows, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fillBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Rect rect = new Rect();
        int x = 0;
        int y = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (filled[i][j]) {
                    rect.set(x, y, x + cellSize, y + cellSize);
                    canvas.drawBitmap(outlineBitmap, pieceSrcRect, rect, bitmapDrawPaint);
                    if (wrong[i][j]) {
                        canvas.drawBitmap(colorInfos.get(wrongChars[i][j]).getBitmap(), pieceSrcRect, rect, bitmapDrawPaint);
                    } else {
                        canvas.drawBitmap(colorInfos.get(pieceChars[i][j]).getBitmap(), pieceSrcRect, rect, bitmapDrawPaint);
                    }
                }
                x += cellSize;
            }
            y += cellSize;
            x = 0;
        }
        return fillBitmap;
    }

    /**
     * Refills and returns the shared showPieces list, so a caller that needs the previous contents
     * must copy them first. The whole-pattern view lists every colour index from 0 to size-1,
     * already in ascending order.
     */
    public ArrayList<Character> getShowPieces() {
        if (showPieces == null) {
            showPieces = new ArrayList<>();
        } else {
            showPieces.clear();
        }
        if (zoomState == 0) {
            for (char i = 0; i < colorInfos.size(); i++) {
                showPieces.add(i);
            }
        } else {
            // Bounds are inclusive here, so the bottom visible row and right visible column are
            // scanned too. Only colours with stitches left are listed, sorted ascending.
            for (int i = visibleTopRow; i <= visibleBottomRow; i++) {
                for (int j = visibleLeftColumn; j <= visibleRightColumn; j++) {
                    // Each colour is added only once, so the list holds at most the pattern's
                    // number of colours.
                    if (!showPieces.contains(pieceChars[i][j]) && colorInfos.get(pieceChars[i][j]).getRemainNum() != 0) {
                        showPieces.add(pieceChars[i][j]);
                    }
                }
            }
            Collections.sort(showPieces);
        }
        return showPieces;
    }

    /**
     * Animates between the board and the whole-pattern view over 350 ms with deceleration. startX
     * and startY are where the board frame's top-left corner lands in the whole-pattern view: the
     * grid offset plus the scrolled-away part, scaled from board cells to overview cells. f runs
     * from 0 to 1 when zooming out and from 1 to 0 when zooming in. At f 0 the picture matches the
     * board; at f 1 it matches the overview.
     */
    public void startZoomAnimation(boolean zoomIn) {
        animSrcRect.set(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight());
        animSrcRectF.set(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight());
        final float startX = (gridOffsetX - offsetX * scale / animBaseScale);
        final float startY = (gridOffsetY - offsetY * scale / animBaseScale);
        zoomAnimator = ValueAnimator.ofFloat(zoomIn ? 1f : 0f, zoomIn ? 0f : 1f);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                float nf = 1 - f;
                // The board frame, canvasBitmap, goes into animDstRectF. This rectangle shrinks
                // from the full view at f 0 to the board's footprint in the overview at f 1, while
                // the frame fades with alpha 255 * (1 - f).
                float currentScale = scale * f + animBaseScale * nf;
                float dstLeft = startX * f;
                float dstTop = startY * f;
                float dstWidth = canvasBitmap.getWidth() * currentScale / animBaseScale;
                float dstHeight = canvasBitmap.getHeight() * currentScale / animBaseScale;
                animDstRectF.set(dstLeft, dstTop, dstLeft + dstWidth, dstTop + dstHeight);

                //========draw old bitmap=======
                float srcLeft, srcTop, srcWidth, srcHeight;
                // The matching region of backBitmap is stretched over the whole view. At f 0 it is
                // the overview area the board covers, of width W * scale / animBaseScale; at f 1
                // it is the whole overview, so both pictures move together.
                srcLeft = startX * (animBaseScale * nf / currentScale);
                srcWidth = canvasBitmap.getWidth() * scale / currentScale;
                srcTop = startY * (animBaseScale * nf / currentScale);
                srcHeight = canvasBitmap.getHeight() * scale / currentScale;
                animDstRect.set((int) srcLeft, (int) srcTop, (int) (srcLeft + srcWidth), (int) (srcTop + srcHeight));
                bitmapPaint.setAlpha((int) (255 * nf));
                invalidate();
            }
        });
        zoomAnimator.setDuration(350);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        zoomAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When the animation ends, touches are accepted again and the palette is refreshed
                // for the new level.
                animating = false;
                notifyShowPiecesChange();
                invalidate();
            }
        });
        zoomAnimator.start();
    }

    /**
     * Reports palette changes as an edit script. The previous list is copied before getShowPieces
     * refills the same list, and then the two ascending lists are merged. Runs present only before
     * become removals and runs present only now become insertions; each PieceChange holds the
     * insert flag, a position counted in the new list and a run length. Example: [1,3,5] to
     * [1,2,5,7] gives insert 1 at 1, remove 1 at 2, insert 1 at 3.
     */
    public void notifyShowPiecesChange() {
        if (!listener.isReady()) {
            return;
        }
        ArrayList<Character> last;
        if (showPieces != null) {
            last = new ArrayList<>(showPieces);
        } else {
            last = new ArrayList<>();
        }
        ArrayList<Character> cur = getShowPieces();
        List<PieceChange> pieceChanges = new ArrayList<>();
        int diff = 0;
        int i_last = 0;
        int i_cur = 0;
        while (i_last < last.size() && i_cur < cur.size()) {
            if (last.get(i_last) < cur.get(i_cur)) {
                int num = 0;
                while (i_last < last.size() && last.get(i_last) < cur.get(i_cur)) {
                    i_last++;
                    num++;
                }
                PieceChange pieceChange = new PieceChange(false, diff, num);
                pieceChanges.add(pieceChange);
            } else if (last.get(i_last) > cur.get(i_cur)) {
                int num = 0;
                while (i_cur < cur.size() && last.get(i_last) > cur.get(i_cur)) {
                    i_cur++;
                    num++;
                }
                PieceChange pieceChange = new PieceChange(true, diff, num);
                pieceChanges.add(pieceChange);
                // Only insertions and matches advance the position, because removed entries take
                // no place in the new list.
                diff += num;
            } else {
                i_last++;
                i_cur++;
                diff++;
            }
        }
        // After the merge, at most one list has entries left, so at most one tail change is added.
        if (i_cur < cur.size()) {
            PieceChange pieceChange = new PieceChange(true, diff, cur.size() - i_cur);
            pieceChanges.add(pieceChange);
        } else if (i_last < last.size()) {
            PieceChange pieceChange = new PieceChange(false, diff, last.size() - i_last);
            pieceChanges.add(pieceChange);
        }

        if (listener != null) {
            // The listener receives showPieces itself, which later calls refill in place.
            listener.onShowPiecesChange(pieceChanges, showPieces);
        }
    }

    /**
     * Callbacks the view uses to drive the surrounding controls, saving and the palette. The view
     * calls several of them directly, so the listener must be set before layout and touch
     * handling.
     */
    public interface CrossStitchListener {

        void getDrawRect(RectF pieceRect);

        /**
         * Get the height of mistake icon and number.
         */
        int getMistakeHeight();

        /**
         * Largest offsetY the board may be panned down to; a board shorter than the view is also
         * pinned here.
         */
        int getMistakeBottom();

        /**
         * Show mistake icon and number.
         */
        void showMistake(int mistakeNum);

        /**
         * Hide mistake icon.
         */
        void hideMistake();

        /**
         * Show remain icon and number.
         */
        void showRemain(int remain);

        /**
         * Hide remain icon and number.
         */
        void hideRemain();

        /**
         * update clickable state of undo button
         */
        void clickableUndo();

        /**
         * update clickable state of redo button
         */
        void unClickableRedo();

        /**
         * Called whenever a checked colour has no stitches remaining, whether from a press, a drag
         * or a rollback.
         */
        void onCharFillFinish(char charPos);

        /**
         * Called when an erase or rollback leaves a colour with stitches remaining.
         */
        void onCharFillUnFinish(char charPos);

        /**
         * Called once the net change since the last auto-save exceeds 100 cells, just before the
         * preview listener receives the state.
         */
        void autoSave();

        /**
         * Called on the first edit while the work is marked saved.
         */
        void saveStateChange();

        /**
         * Receives the new zoom level, 0 to 2, after a gesture changes it or a handler message
         * re-reports it.
         */
        void curStateChange(int zoomState);

        /**
         * Passed true when the whole-pattern view is drawn and false when a board level is drawn.
         */
        void setZoom(boolean b);

        /**
         * Receives the insert and remove runs together with the updated list they produce.
         */
        void onShowPiecesChange(List<PieceChange> pieceChanges, ArrayList<Character> updatedOriginList);

        /**
         * getWorkData stores these flags into CanvasState.
         */
        boolean[] getFinishedFlags();

        /**
         * While this returns false, palette change reports are skipped and showPieces is not
         * refreshed.
         */
        boolean isReady();
    }
}
