/*
 * Draws a cross-stitch grid and turns touches into stitches. The grid lives in parallel
 * row-by-column arrays set up by loadPattern or loadWork: the target symbol, whether the cell is
 * filled, whether that fill is wrong, and which symbol was wrongly placed. palette maps each
 * symbol index to its color, its tinted tile bitmap and its remaining count. In the normal state
 * the whole pattern is fitted into backBuffer as a faint color preview with tileBitmap on top. The
 * enlarged and zoomed states draw single cells into viewBuffer at offsetX/offsetY, redrawing only
 * newly exposed strips while panning. Many paths call both listeners without null checks, so
 * setCrossStitchListener and setPreViewListener must run before measuring, loading or touching.
 */
package com.evnelia.app.cross.stitch.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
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
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener;
import com.evnelia.app.cross.stitch.ad.PatternListener;
import com.evnelia.app.cross.stitch.bean.ColorSymbol;
import com.evnelia.app.cross.stitch.bean.PieceChange;
import com.evnelia.app.cross.stitch.bean.StitchRecord;
import com.evnelia.app.cross.stitch.bean.TipData;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.model.CanvasState;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.util.Base64DesCodec;
import com.evnelia.app.cross.stitch.util.BitmapTint;
import com.ixtafen.img_loader.BitmapRecycler;
import com.ixtafen.img_loader.ImageLoader;
import com.ixtafen.img_loader.thread.ImageTaskExecutor;
import com.ixtafen.img_loader.thread.Priority;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * A custom View that owns the stitch grid, its counters and undo/redo history. It reports changes
 * to a CrossStitchListener (counts, zoom state, undo buttons, visible symbols) and to a
 * PatternListener (per-cell color and visibility, visible region, saves).
 */
public class CrossStitchView3 extends View {
    /**
     * Labels drawn on unfilled cells, indexed by a cell's symbol index through drawText(char[],
     * index, 1, ...): index 0 draws 'A' and index 26 draws '1'. The 32 entries match the limit in
     * loadPattern, which returns null above 32 colors. The check selectedChar <
     * PIECE_LABELS.length also tells a real selection from the 256 or 'd' values that put touch
     * into erase mode.
     */
    public static final char[] PIECE_LABELS = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
            'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
            '1', '2', '3', '4', '5', '6'};
    /**
     * viewState takes these three values, plus -1 until the first measure after a pattern is
     * loaded. Normal fits the whole pattern, enlarged draws cells at enlargedPieceSize (3/5 of the
     * tile width) and zoomed draws them at normalPieceSize (the full tile width).
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_ENLARGED = 1;
    private static final int STATE_ZOOMED = 2;
    private boolean tutorialMode = false;
    /**
     * Starts at 256, which lies outside 0..31, so the touch handlers take the erase branch until a
     * symbol is chosen. loadPattern resets it to 0, and markChar or loadWork overwrite it.
     */
    private char selectedChar = 256;
    private Paint highlightPaint,
            clearPaint,
            bitmapPaint,
            highlightLabelPaint,
            previewPaint;
    private Rect blankSrcRect,
            pieceRect,
            previewSrcRect;
    float textOffsetX,
            textOffsetY;
    private Bitmap blankBitmap;
    /**
     * Batches of StitchRecords, one batch per finished gesture. ACTION_UP appends to the tail and
     * drops the oldest from the head once 10 batches are held. undo takes from the tail, and redo
     * appends to the tail again.
     */
    private Deque<Set<StitchRecord>> undoStack;
    private Bitmap filledBitmap,
            warningBitmap,
            viewBuffer,
            backBuffer,
            patternBitmap,
            colorPreviewBitmap;
    /**
     * Records of the gesture in progress. ACTION_UP moves the set itself onto undoStack and puts a
     * fresh or recycled set here. A second finger reverts every record in it and then clears it.
     */
    private Set<StitchRecord> pendingActions;
    private RectF previewDstRect;
    private Paint labelPaint;
    /**
     * offsetX/offsetY are the screen position of the top-left corner of cell (0,0) in the cell
     * states, normally zero or negative. The visible* fields are the clamped cell range of the
     * last drawView. lastOffset* are the offsets of that draw, and the next incremental draw
     * shifts the old frame by the difference.
     */
    private int rows,
            columns,
            normalPieceSize,
            pieceSize,
            enlargedPieceSize,
            offsetX,
            offsetY,
            visibleTopRow,
            visibleLeftColumn,
            visibleBottomRow,
            visibleRightColumn,
            lastOffsetX,
            lastOffsetY,
            viewState = -1;
    private Rect viewRect;
    /**
     * pieceChars holds each cell's target symbol index, or 'd' for a cell with no piece.
     * wrongChars is only meaningful where mistaken is true, and there it holds the symbol that was
     * actually placed.
     */
    private char[][] pieceChars,
            wrongChars;
    private boolean protectMode;
    private boolean mysteryMode;
    private ArrayList<Character> showPieces;
    /**
     * Batches undone by undo. A new gesture that records anything clears this stack.
     */
    private Stack<Set<StitchRecord>> redoStack;
    private boolean[][] filled;//砖块是否已经填充
    private boolean[][] highlighted;//根据选中字符高亮的砖块
    private boolean[][] mistaken;//砖块填充有误
    /**
     * 每个字母填充的进度
     */
    private Map<Character, ColorSymbol> palette;
    /**
     * Linear indices (columns * row + col) of correctly placed cells in the order they were
     * stitched. It is saved with the work, and getTipData builds its own list in this format.
     */
    private ArrayList<Integer> fillRecord;
    private Rect zoomFullSrcRect,
            zoomPartSrcRect;
    /**
     * Runs message 1, which is sent once a pattern is loaded and a buffer exists. It also receives
     * work posted from the search methods so that view state changes happen on the thread that
     * built the view.
     */
    private Handler handler = new Handler(msg -> onHandlerMessage(msg));
    private ValueAnimator zoomAnimator;
    private RectF zoomPartDstRect,
            zoomDstRect;
    private Paint zoomFadePaint,
            zoomBackPaint;
    //缩放动画开始时的砖块大小
    private float startPieceSize,
            cellSize,
            gridLeft,
            gridTop;
    //双指缩放
    private float pinchStartX,
            pinchStartY;
    private int pinchStartOffsetX,
            pinchStartOffsetY;
    private double pinchStartDistance;
    private int pinchStartPieceSize;
    /**
     * One square per cell, with side viewSize from buildTileBitmap, holding the tinted tiles of
     * filled cells. Elsewhere it is transparent, so the faint preview shows through when both are
     * scaled over previewDstRect in the normal state.
     */
    private Bitmap tileBitmap;
    private Canvas tileCanvas;
    private Paint tileClearPaint;
    /**
     * Holds the most recent tap down and up times, oldest first, for detecting a double tap.
     */
    private long[] tapTimes = new long[3];
    private float touchStartX,
            touchStartY;
    /**
     * hasDragged marks a gesture that touched a grid cell and so clears the saved flag.
     * touchActive means a single-finger gesture is in progress. zoomAnimating makes onTouchEvent
     * ignore input and makes onDraw cross-fade the two buffers.
     */
    private boolean hasDragged = false,
            zoomAnimating,
            touchActive;
    private int lastTouchColumn,
            lastTouchRow;
    /**
     * ImageLoader key for the bitmap that getFillBitmap reuses between calls. It is created on the
     * first call from the current time.
     */
    private String fillBitmapKey = null;
    /**
     * savedRemain and savedErrors hold the counts at the last auto-save. updateProgress measures
     * drift against them.
     */
    private int viewWidth,
            viewHeight,
            savedRemain;
    private boolean saved = true;
    /**
     * 是否正在执行预览图的过渡动画
     */
    private boolean previewAnimating;
    /**
     * 是否正在进入标记模式
     */
    private boolean markingMode;
    /**
     * When true, erasing touches only mistaken cells. getStep3Rect sets it and
     * clearMistakeOnlyMode clears it.
     */
    private boolean eraseOnlyMistakes = false;
    /**
     * remainCount counts cells that are unfilled or mistaken, leaving out 'd' cells. errorCount
     * counts mistaken cells. A wrong fill raises errorCount but leaves remainCount unchanged.
     */
    private int remainCount,
            savedErrors,
            errorCount;
    /**
     * Receives every per-cell change so that a separate preview can mirror the grid. Calls to it
     * have no null check.
     */
    private PatternListener previewListener;
    private Canvas viewCanvas,
            backCanvas;
    private CrossStitchListener listener;

    public CrossStitchView3(Context context) {
        this(context, null);
    }

    public CrossStitchView3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Resources are loaded here so that tile bitmaps, paints and the undo structures exist before
     * onMeasure or any load call.
     */
    public CrossStitchView3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadResources();
    }

    /**
     * Message 1 reports the current state to the listener. Outside the normal state it shows the
     * mistake count first, or else a remaining count between 1 and 99. refreshState then draws the
     * grid for that state.
     */
    private boolean onHandlerMessage(Message msg) {
        if (msg.what == 1) {
            if (listener != null) {//图片初始化完成
                listener.curStateChange(viewState);
                if (viewState != STATE_NORMAL) {
                    if (errorCount > 0) {
                        listener.showMistake(errorCount);
                    } else if (remainCount > 0 && remainCount < 100)
                        listener.showRemain(remainCount);
                }
            }
            refreshState();
        }
        return true;
    }

    /**
     * Shrinks the drawable area from the bottom, for example from a height of 1600 with px 200 to
     * a bottom of 1400. Before the first measure viewHeight is 0 and the call is ignored.
     */
    public void setBottomReduction(int px) {
        if (viewHeight != 0)
            viewRect.bottom = viewHeight - px;
    }

    public void writeProgress(ProgressRecord work) {
        work.setRemainAndErrorNum(remainCount, errorCount);
    }

    /**
     * Rebuilds the normal-state picture. The buffer is reallocated when it is missing or its
     * height differs from viewBuffer; otherwise it is cleared. The fit cell size is the smaller of
     * width/columns and height/rows. For example, 1080x1600 with 100 columns and 120 rows gives
     * 10.8 and 13.33, so cellSize is 10.8, gridLeft is 0 and gridTop is (1600 - 1296) / 2 = 152.
     */
    private void drawBackBuffer() {
        if (backBuffer == null || backBuffer.getHeight() != viewBuffer.getHeight()) {
            backBuffer = Bitmap.createBitmap(viewBuffer.getWidth(), viewBuffer.getHeight(), Bitmap.Config.ARGB_8888);
            BitmapRecycler.register(backBuffer, "default");
            backCanvas = new Canvas(backBuffer);
        } else {
            backCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        int w = viewRect.right;
        int h = viewRect.bottom;
        float pieceSizeByWidth = (float) w / columns;
        float pieceSizeByHeight = (float) h / rows;
        cellSize = pieceSizeByWidth < pieceSizeByHeight ? pieceSizeByWidth : pieceSizeByHeight;
        gridLeft = (w - columns * cellSize) / 2f;
        gridTop = (h - rows * cellSize) / 2f;
        previewDstRect = new RectF(gridLeft, gridTop, gridLeft + columns * cellSize, gridTop + rows * cellSize);
        // The one-pixel-per-cell preview is stretched to the grid rectangle at alpha 35.
        // tileBitmap is then drawn over the same rectangle, so filled cells cover their faint
        // preview color.
        backCanvas.drawBitmap(colorPreviewBitmap, previewSrcRect, previewDstRect, previewPaint);

        int w0 = tileBitmap.getWidth();
        int h0 = tileBitmap.getHeight();
        Rect srcRect = new Rect(0, 0, w0, h0);
        backCanvas.drawBitmap(tileBitmap, srcRect, previewDstRect, bitmapPaint);
    }

    /**
     * Notifies the listener whenever the symbol's remaining count is zero. Callers run it after
     * each change, so it can fire again for a symbol that was already complete.
     */
    private void checkCharFinished(char value) {
        ColorSymbol colorSymbol = palette.get(value);
        if (colorSymbol.getRemainNum() == 0) {
            if (listener != null) {
                listener.onCharFillFinish(value);
            }
        }
    }

    /**
     * Reverse check used after an erase or undo: it fires whenever the symbol has cells left.
     * Callers pass the target symbol, not a wrongly placed one.
     */
    private void checkCharUnfinished(char value) {
        ColorSymbol colorSymbol = palette.get(value);
        if (colorSymbol.getRemainNum() > 0) {
            if (listener != null) {
                listener.onCharFillUnFinish(value);
            }
        }
    }

    /**
     * 根据缩放大小画砖块
     *
     * @param r          行
     * @param c          列
     * @param x          左方坐标
     * @param y          上方坐标
     * @param pieceSize  砖块作缩放后的大小
     * @param textOffsetX 文字的横向偏移量
     * @param textOffsetY 文字的纵向偏移量
     */
    private void drawCell(int r, int c, int x, int y, int pieceSize, float textOffsetX, float textOffsetY) {
        // A 'd' cell has no piece (a stitch-mode save's empty cell): nothing to draw.
        if (viewCanvas == null || pieceChars[r][c] == 'd')
            return;
        // pieceRect is a shared scratch rectangle that updateTileCell also overwrites, so it is
        // only valid within one call.
        pieceRect.set(x, y, x + pieceSize, y + pieceSize);

        // A filled cell gets the outline tile and then the tinted tile of the placed symbol. A
        // wrong fill uses the wrong symbol's tint and adds the warning overlay. An unfilled cell
        // gets the blank tile and its label; a highlighted one also gets a 30% black overlay and
        // the darker label paint.
        if (filled[r][c]) {//画已填充的图片
            viewCanvas.drawBitmap(filledBitmap, blankSrcRect, pieceRect, bitmapPaint);
            if (mistaken[r][c]) {//如果是错误的
                viewCanvas.drawBitmap(palette.get(wrongChars[r][c]).getBitmap(),
                        blankSrcRect, pieceRect, bitmapPaint);
                viewCanvas.drawBitmap(warningBitmap, blankSrcRect, pieceRect, bitmapPaint);
            } else
                viewCanvas.drawBitmap(palette.get(pieceChars[r][c]).getBitmap(), blankSrcRect, pieceRect, bitmapPaint);
        } else {//画未填充图片和文字
            viewCanvas.drawBitmap(blankBitmap, blankSrcRect, pieceRect, bitmapPaint);
            if (highlighted[r][c]) {
                viewCanvas.drawRect(pieceRect, highlightPaint);
                viewCanvas.drawText(PIECE_LABELS, pieceChars[r][c], 1,
                        x + textOffsetX, y + textOffsetY, highlightLabelPaint);
            } else
                viewCanvas.drawText(PIECE_LABELS, pieceChars[r][c], 1,
                        x + textOffsetX, y + textOffsetY, labelPaint);
        }
    }

    /**
     * 移动时绘制范围内的砖块
     *
     * @param startRow   开始行
     * @param startCol   开始列
     * @param endRow     结束行
     * @param endCol     结束列
     * @param offsetX    左偏移量
     * @param offsetY    上偏移量
     * @param pieceSize  砖块大小
     * @param textOffsetX 文字的横向偏移量
     * @param textOffsetY 文字的纵向偏移量
     */
    private void drawRange(int startRow, int startCol, int endRow, int endCol,
                           int offsetX, int offsetY, int pieceSize, float textOffsetX, float textOffsetY) {
        // Both ranges are inclusive. x is reset to the start column on each row, so a 2x3 range
        // draws six cells stepped by pieceSize.
        int y = offsetY + startRow * pieceSize;
        for (int r = startRow; r <= endRow; r++) {
            int x = offsetX + startCol * pieceSize;
            for (int c = startCol; c <= endCol; c++) {
                drawCell(r, c, x, y, pieceSize, textOffsetX, textOffsetY);
                x += pieceSize;
            }
            y += pieceSize;
        }
    }

    /**
     * 触摸时根据移动方向自动添上中间空格
     *
     * @param event 触摸事件
     */
    private void paintAlongDrag(MotionEvent event) {
        // Maps the touch to a cell and clamps it into the grid. The cast truncates toward zero, so
        // points up to one cell left of or above the grid still land in row or column 0.
        float x = event.getX();
        float y = event.getY();
        int newRow = (int) (y - offsetY) / pieceSize, newCol = (int) (x - offsetX) / pieceSize;
        if (newRow < 0)
            newRow = 0;
        else if (newRow >= rows)
            newRow = rows - 1;
        if (newCol < 0)
            newCol = 0;
        else if (newCol >= columns)
            newCol = columns - 1;
        // When the finger skipped cells (a jump of more than one in either axis), the gap is
        // filled along one of four straight directions chosen from the angle since the last touch
        // point.
        int rowDiff = Math.abs(newRow - lastTouchRow),
                colDiff = Math.abs(newCol - lastTouchColumn),
                rows2drawArray[], cols2drawArray[];
        //只有两个格子之间有间隔时才要重新计算旋转角度
        if (rowDiff > 1 || colDiff > 1) {
            // The angle is measured with the screen y axis flipped, so 0 degrees points right and
            // 90 up. Moving from (100,100) to (100,40) gives atan2(-60, 0) = -90, then 270, then
            // 360 - 270 = 90. That selects the upward band and fills rows lastTouchRow-1 down to
            // lastTouchRow-rowDiff in the last column.
            double drawAngle = Math.atan2(y - touchStartY, x - touchStartX) * 180 / Math.PI;
            if (drawAngle < 0)//绘画的角度,负数转成正数
                drawAngle += 360;
            // Each band is 45 degrees wide around an axis. Diagonal moves fall in the final else
            // and fill only the new cell.
            drawAngle = 360 - drawAngle;//y轴坐标与普通坐标系是翻转的,所以用360减
            //从上一个格子开始画
            if (drawAngle < 22.5 || drawAngle > 337.5) {//从左到右画
                rows2drawArray = new int[colDiff];
                cols2drawArray = new int[colDiff];
                for (int i = 0; i < colDiff; i++) {
                    rows2drawArray[i] = lastTouchRow;
                    cols2drawArray[i] = lastTouchColumn + i + 1;
                }
            } else if (drawAngle > 67.5 && drawAngle < 112.5) {//从下到上画
                rows2drawArray = new int[rowDiff];
                cols2drawArray = new int[rowDiff];
                for (int i = 0; i < rowDiff; i++) {
                    rows2drawArray[i] = lastTouchRow - i - 1;
                    cols2drawArray[i] = lastTouchColumn;
                }
            } else if (drawAngle > 157.5 && drawAngle < 202.5) {//右到左
                rows2drawArray = new int[colDiff];
                cols2drawArray = new int[colDiff];
                for (int i = 0; i < colDiff; i++) {
                    rows2drawArray[i] = lastTouchRow;
                    cols2drawArray[i] = lastTouchColumn - i - 1;
                }
            } else if (drawAngle > 247.5 && drawAngle < 292.5) {//从上到下画
                rows2drawArray = new int[rowDiff];
                cols2drawArray = new int[rowDiff];
                for (int i = 0; i < rowDiff; i++) {
                    rows2drawArray[i] = lastTouchRow + i + 1;
                    cols2drawArray[i] = lastTouchColumn;
                }
            } else {//别的角度按当前格子处理
                rows2drawArray = new int[]{newRow};
                cols2drawArray = new int[]{newCol};
            }
        } else {
            // The finger is still in the same cell: only the anchors move, so no record is made
            // and nothing is redrawn.
            if (rowDiff + colDiff == 0) {//没有移动到其它格子
                touchStartX = x;
                touchStartY = y;
                lastTouchColumn = newCol;
                lastTouchRow = newRow;
                return;
            }
            rows2drawArray = new int[]{newRow};
            cols2drawArray = new int[]{newCol};
        }
        for (int i = 0; i < rows2drawArray.length; i++) {
            //防止越界
            if (rows2drawArray[i] >= 0 && rows2drawArray[i] < rows &&
                    cols2drawArray[i] >= 0 && cols2drawArray[i] < columns) {
                // Fill mode needs a real symbol and no marking mode. It skips filled cells and 'd'
                // cells, and in protect mode it also skips cells whose target differs from the
                // selection. Otherwise the touch erases.
                if (!markingMode && selectedChar < PIECE_LABELS.length) {
                    if (!filled[rows2drawArray[i]][cols2drawArray[i]] && pieceChars[rows2drawArray[i]][cols2drawArray[i]] != 'd' &&
                            (!protectMode || selectedChar == pieceChars[rows2drawArray[i]][cols2drawArray[i]])) {
                        pendingActions.add(new StitchRecord(rows2drawArray[i], cols2drawArray[i], false, selectedChar));
                        fillCell(rows2drawArray[i], cols2drawArray[i], false);//从上一个格子画到当前格子
                    }
                } else {
                    // The erase record stores the symbol actually shown (the wrong one if
                    // mistaken), so undo can put back exactly what was removed. Only correct cells
                    // can make a symbol unfinished again.
                    if (filled[rows2drawArray[i]][cols2drawArray[i]] &&
                            (!eraseOnlyMistakes || mistaken[rows2drawArray[i]][cols2drawArray[i]])) {
                        boolean hasError = mistaken[rows2drawArray[i]][cols2drawArray[i]];
                        pendingActions.add(new StitchRecord(rows2drawArray[i], cols2drawArray[i], true,
                                hasError ? wrongChars[rows2drawArray[i]][cols2drawArray[i]] : pieceChars[rows2drawArray[i]][cols2drawArray[i]]));//取消画一个格子
                        unfillCell(rows2drawArray[i], cols2drawArray[i], false);
                        previewListener.onPixelVisibleChange(rows2drawArray[i], cols2drawArray[i], false);
                        clearTileCell(rows2drawArray[i], cols2drawArray[i]);
                        if (!hasError)
                            checkCharUnfinished(pieceChars[rows2drawArray[i]][cols2drawArray[i]]);
                    }
                }
            }
        }
        // The completion check runs once per move after all gap cells are placed, not once per
        // cell.
        if (!markingMode)
            checkCharFinished(selectedChar);
        // The anchors update after drawing, so the next move's angle and gap are measured from
        // this point.
        touchStartX = x;
        touchStartY = y;
        lastTouchColumn = newCol;
        lastTouchRow = newRow;
        // The cells were already drawn into viewBuffer by placeChar or unfillCell, so only a
        // repaint is needed.
        invalidate(viewRect);
        previewListener.onInvalidate();
    }

    /**
     * The tile side is tileBitmap width / columns, the viewSize used by buildTileBitmap. The CLEAR
     * paint makes the square transparent again.
     */
    private void clearTileCell(int row, int col) {
        if (tileBitmap == null || tileCanvas == null) {
            return;
        }
        int w = tileBitmap.getWidth() / columns;
        int left = col * w;
        int top = row * w;
        int right = left + w;
        int bottom = top + w;
        tileCanvas.drawRect(left, top, right, bottom, tileClearPaint);
    }

    /**
     * 给砖块上色
     *
     * @param refresh 是否要更新视图,为 false 时批量上色后要另行调用 invalidate()
     */
    private boolean fillCell(int row, int col, boolean refresh) {
        // The preview listener receives the selected symbol's color before placeChar checks
        // whether the cell was already filled.
        previewListener.onPixelUpdate(row, col, palette.get(selectedChar).getColor(), refresh);
        boolean result;

        result = placeChar(row, col, refresh, selectedChar);
        updateTileCell(row, col);
        return result;
    }

    /**
     * Returns false and changes nothing when the cell is already filled. A correct symbol lowers
     * both counts and appends its index; for example, row 2, column 5 with 40 columns logs 85. A
     * wrong symbol raises errorCount and leaves the cell counted as remaining.
     */
    private boolean placeChar(int row, int col, boolean refresh, char selectedChar) {
        if (filled[row][col]) return false;

        filled[row][col] = true;
        if (pieceChars[row][col] == selectedChar) {
            remainCount--;
            palette.get(selectedChar).decrementRemain();
            if (fillRecord != null)
                fillRecord.add(columns * row + col);
        } else {
            errorCount++;
            mistaken[row][col] = true;
            wrongChars[row][col] = selectedChar;
        }
        // The cell is drawn into viewBuffer only if it lies in the range of the last drawView.
        // Cells outside it are painted when scrolling exposes them.
        int offX = offsetX + col * pieceSize;//砖块左上角的x值
        int offY = offsetY + row * pieceSize;//砖块左上角的y值
        if (row >= visibleTopRow && row <= visibleBottomRow &&
                col >= visibleLeftColumn && col <= visibleRightColumn)//要在屏幕内才需要画
            drawCell(row, col, offX, offY, pieceSize, textOffsetX, textOffsetY);
        if (refresh) invalidate(viewRect);
        return true;
    }

    /**
     * Copies a cell's current look into tileBitmap: the wrong symbol's tint when mistaken,
     * otherwise the target's tint. It does not check filled, so callers use it only right after a
     * fill.
     */
    private void updateTileCell(int row, int col) {
        if (tileBitmap == null || tileCanvas == null) {
            return;
        }
        int w = tileBitmap.getWidth() / columns;
        pieceRect.set(col * w, row * w, col * w + w, row * w + w);
        if (mistaken[row][col])
            tileCanvas.drawBitmap(palette.get(wrongChars[row][col]).getBitmap(),
                    blankSrcRect, pieceRect, bitmapPaint);
        else
            tileCanvas.drawBitmap(palette.get(pieceChars[row][col]).getBitmap(),
                    blankSrcRect, pieceRect, bitmapPaint);

    }

    /**
     * 加载位图、创建画笔，从资源文件读取各种图片
     */
    private void loadResources() {
        // These two drawables set the tile size. Every tile-sized bitmap, including the tinted
        // palette bitmaps, is drawn through blankSrcRect.
        blankBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank);
        filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank_outline);
        blankSrcRect = new Rect(0, 0, blankBitmap.getWidth(), blankBitmap.getHeight());
        InputStream is = null;
        try {
            is = getResources().openRawResource(R.raw.pattern);
            // The raw pattern resource is decrypted by Base64DesCodec, decoded and scaled to tile
            // size to become the texture that loadPattern tints per color. On IOException
            // patternBitmap stays null.
            byte[] decrypted = Base64DesCodec.decryptStream(is);
            Bitmap fullBitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length, null);
            patternBitmap = Bitmap.createScaledBitmap(fullBitmap, blankBitmap.getWidth(), blankBitmap.getHeight(), true);
        } catch (IOException e) {
            // 读取失败时不使用纹理
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // 关闭失败可忽略
                }
            }
        }
        warningBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank_warning);
        // normalPieceSize is the tile width and the enlarged size is 3/5 of it. For a 100 px tile
        // that gives 100 px cells when zoomed and 60 px cells when enlarged.
        normalPieceSize = blankBitmap.getWidth();
        pieceSize = enlargedPieceSize = blankBitmap.getWidth() * 3 / 5;
        viewRect = new Rect();
        pieceRect = new Rect();
        highlightPaint = new Paint();
        labelPaint = new Paint();
        highlightLabelPaint = new Paint();
        clearPaint = new Paint();
        previewPaint = new Paint();
        // Alpha 35 of 255 makes the stretched color preview faint, so the fitted view is mostly
        // the stitched tiles.
        previewPaint.setAlpha(35);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        highlightLabelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(0xFF6C5E33);
        highlightLabelPaint.setColor(0xff000000);
        highlightPaint.setColor(0x4C000000);
        labelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        highlightLabelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        labelPaint.setAntiAlias(true);
        highlightLabelPaint.setAntiAlias(true);
        bitmapPaint = new Paint();
        //图片圆滑处理
        bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
        bitmapPaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        undoStack = new LinkedList<>();
        redoStack = new Stack<>();
        pendingActions = new HashSet<>();
        zoomFullSrcRect = new Rect();
        zoomPartSrcRect = new Rect();
        zoomPartDstRect = new RectF();
        zoomDstRect = new RectF();
        zoomFadePaint = new Paint();
        zoomBackPaint = new Paint();
        zoomFadePaint.setAntiAlias(true);
        zoomBackPaint.setAntiAlias(true);
    }

    /**
     * Recomputes the fit geometry for the current viewRect and animates previewDstRect from the
     * old rectangle to the new one over 300 ms. While previewAnimating is set, onDraw draws
     * preview and tiles directly. The end listener repaints backBuffer with the final rectangle.
     */
    private void animateToFit() {
        if (viewBuffer == null) return;

        float startCellSize = cellSize;
        float startLeft = gridLeft;
        float startTop = gridTop;
        int w = viewRect.right;
        int h = viewRect.bottom;
        float pieceSizeByWidth = (float) w / columns;
        float pieceSizeByHeight = (float) h / rows;
        cellSize = pieceSizeByWidth < pieceSizeByHeight ? pieceSizeByWidth : pieceSizeByHeight;
        gridLeft = (w - columns * cellSize) / 2f;
        gridTop = (h - rows * cellSize) / 2f;
        float cellSizeStart = startCellSize;
        float deltaCell = cellSize - startCellSize;
        float deltaLeft = gridLeft - startLeft;
        float deltaTop = gridTop - startTop;

        // Each frame blends size and position linearly by t. For example, gridTop moving from 152
        // to 52 sits at 102 at t = 0.5.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                float curCell = cellSizeStart + deltaCell * t;
                float curLeft = startLeft + deltaLeft * t;
                float curTop = startTop + deltaTop * t;
                previewDstRect = new RectF(curLeft, curTop, curLeft + columns * curCell, curTop + rows * curCell);
                invalidate(viewRect);
            }
        });
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                previewAnimating = false;
                if (backBuffer == null) {
                    backBuffer = Bitmap.createBitmap(viewBuffer.getWidth(), viewBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                    BitmapRecycler.register(backBuffer, "default");
                    backCanvas = new Canvas(backBuffer);
                    backCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                }
                backCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                backCanvas.drawBitmap(colorPreviewBitmap, previewSrcRect, previewDstRect, previewPaint);

                int w0 = tileBitmap.getWidth();
                int h0 = tileBitmap.getHeight();
                Rect srcRect = new Rect(0, 0, w0, h0);
                backCanvas.drawBitmap(tileBitmap, srcRect, previewDstRect, bitmapPaint);
                invalidate(viewRect);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                previewAnimating = true;
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Setting zoomAnimating here is what makes the next refreshState or drawView start
     * animateZoom. startPieceSize is the cell size of the cell-state side of that animation.
     */
    private void setStartPieceSize(float size) {
        zoomAnimating = true;
        startPieceSize = size;
    }

    private void buildTileBitmap() {
        // Tile side is min(viewWidth / columns, viewHeight / rows) + 1. For example, 1080x1600
        // with 100x120 cells gives min(10, 13) + 1 = 11, so the bitmap is 1100x1320. The old
        // bitmap is swapped out in the recycler group, and every filled cell is redrawn from the
        // grid.
        int viewSize = Math.min(viewWidth / columns, viewHeight / rows) + 1;
        Bitmap oldBitmap = tileBitmap;
        tileBitmap = Bitmap.createBitmap(viewSize * columns,
                viewSize * rows, Bitmap.Config.ARGB_8888);
        BitmapRecycler.replace(tileBitmap, oldBitmap, "default");
        tileCanvas = new Canvas(tileBitmap);

        tileClearPaint = new Paint();
        tileClearPaint.setStyle(Paint.Style.FILL);
        tileClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        tileClearPaint.setColor(Color.BLACK);

        // Cells are laid out at whole multiples of viewSize, the same layout that clearTileCell
        // and updateTileCell recompute from the bitmap width.
        int y = 0;
        RectF dstRect = new RectF();
        for (int r = 0; r < rows; r++) {
            int x = 0;
            for (int c = 0; c < columns; c++) {
                if (filled[r][c]) {
                    dstRect.set(x, y, x + viewSize, y + viewSize);
                    if (mistaken[r][c])
                        tileCanvas.drawBitmap(palette.get(wrongChars[r][c]).getBitmap(), blankSrcRect, dstRect, bitmapPaint);
                    else
                        tileCanvas.drawBitmap(palette.get(pieceChars[r][c]).getBitmap(), blankSrcRect, dstRect, bitmapPaint);
                }
                x += viewSize;
            }
            y += viewSize;
        }
    }

    private void findNearestCell(final char ordinal) {
        // 求出当前屏幕正中的格子坐标，从这里一圈圈向外查找
        int centerColumn = (viewRect.right / 2 - offsetX + pieceSize / 2) / pieceSize;
        int centerRow = (viewRect.bottom / 2 - offsetY + pieceSize / 2) / pieceSize;
        // The search starts at the cell nearest the view center, rounding by half a cell. Rings of
        // growing dimension are then checked. An edge flag turns false once that side is clamped
        // to the grid border, and the loop ends when all four sides are out. With center (10,10)
        // and dimension 2, it checks rows 8 and 12 across columns 8..12, then columns 8 and 12
        // across rows 9..11.
        boolean inLeft = true, inTop = true, inRight = true, inBottom = true;
        int dimension = 0;
        while (inLeft || inTop || inRight || inBottom) {
            // 确定各条边的下标范围，超出边界的边不再检查
            int leftAnchor = centerColumn - dimension;
            if (leftAnchor < 0) {
                leftAnchor = 0;
                inLeft = false;
            } else {
                inLeft = true;
            }
            int topAnchor = centerRow - dimension;
            if (topAnchor < 0) {
                topAnchor = 0;
                inTop = false;
            } else {
                inTop = true;
            }
            int rightAnchor = centerColumn + dimension;
            if (rightAnchor >= columns) {
                rightAnchor = columns - 1;
                inRight = false;
            } else {
                inRight = true;
            }
            int bottomAnchor = centerRow + dimension;
            if (bottomAnchor >= rows) {
                bottomAnchor = rows - 1;
                inBottom = false;
            } else {
                inBottom = true;
            }
            // 检查上下两条边
            if (inTop || inBottom) {
                // The top and bottom rows cover the full width, including the corners. The left
                // and right columns skip them while that row is still checked.
                for (int i = leftAnchor; i <= rightAnchor; i++) {
                    // A match is a cell with the requested symbol that is still unfilled or
                    // mistaken. Centering is posted to the handler because this method runs on
                    // ImageTaskExecutor.
                    if (inTop && (!filled[topAnchor][i] || mistaken[topAnchor][i]) &&
                            ordinal == pieceChars[topAnchor][i]) {
                        scheduleCenterOn(topAnchor, i);
                        return;
                    }
                    if (inBottom && (!filled[bottomAnchor][i] || mistaken[bottomAnchor][i]) &&
                            ordinal == pieceChars[bottomAnchor][i]) {
                        scheduleCenterOn(bottomAnchor, i);
                        return;
                    }
                }
            }
            // 检查左右两条边
            if (inLeft || inRight) {
                for (int i = inTop ? topAnchor + 1 : topAnchor; i <= (inBottom ? bottomAnchor - 1 : bottomAnchor); i++) {
                    if (inLeft && (!filled[i][leftAnchor] || mistaken[i][leftAnchor]) &&
                            ordinal == pieceChars[i][leftAnchor]) {
                        scheduleCenterOn(i, leftAnchor);
                        return;
                    }
                    if (inRight && (!filled[i][rightAnchor] || mistaken[i][rightAnchor]) &&
                            ordinal == pieceChars[i][rightAnchor]) {
                        scheduleCenterOn(i, rightAnchor);
                        return;
                    }
                }
            }
            dimension++;
        }
        // No matching cell was found, so the counters are rechecked on the handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        });
    }

    /**
     * Checks that remainCount equals the sum of per-symbol counts. On mismatch all counts are
     * rebuilt from the grid: each unfilled or mistaken cell that is not 'd' counts once toward its
     * target symbol. It then updates the listener, with mistakes shown before remaining.
     */
    private void updateProgress() {
        int sizeSum = 0;
        Set<Character> keySet = palette.keySet();
        for (char key : keySet) {
            sizeSum += palette.get(key).getRemainNum();
        }
        if (remainCount != sizeSum) {
            for (char key : keySet) {
                palette.get(key).resetRemain();
            }
            remainCount = 0;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    if ((!filled[i][j] || mistaken[i][j]) && pieceChars[i][j] != 'd') {
                        remainCount++;
                        palette.get(pieceChars[i][j]).incrementRemain();
                    }
                }
            }
        }

        if (listener != null) {
            if (errorCount > 0) {//错误优先提示
                listener.showMistake(errorCount);
            } else {
                if (remainCount < 100)
                    listener.showRemain(remainCount);
                else listener.hideRemain();
                listener.hideMistake();
            }
        }
        listener.onProgressChange(remainCount);
        //变化超过100个时自动保存一次
        if (Math.abs(savedRemain - remainCount) + Math.abs(savedErrors - errorCount) > 100) {
            // Auto-save runs when the combined drift since the last save exceeds 100. Saved counts
            // of 500 remaining and 2 errors against 390 and 5 give 110 + 3 = 113, so a save runs
            // and both baselines move.
            listener.autoSave();
            previewListener.onStateSave(pieceChars, filled, mistaken, wrongChars, palette);
            savedRemain = remainCount;
            savedErrors = errorCount;
        }
    }

    /**
     * Computes the target offset that puts the cell center at the view center, clamped to the
     * grid. A cell left of mid-view gives offset 0, and a cell too close to the far edge aligns
     * that edge. For example, with pieceSize 60, width 1080 and column 30 of 100, x = 1830, and
     * (70 * 60 - 30) > 540 gives offsetX = 540 - 1830 = -1290.
     */
    private void animateCenterOn(int row, int col) {
        int x, y, dx, dy, marginX = viewRect.right / 2, piece2 = pieceSize / 2;
        x = col * pieceSize + piece2;//位置坐标
        y = row * pieceSize + piece2;//位置坐标
        if (x >= marginX)
            x = (columns - col) * pieceSize - piece2 > viewRect.right / 2 ? viewRect.right / 2 - x :
                    viewRect.right - columns * pieceSize;
        else x = 0;
        if (y >= viewRect.bottom / 2)
            y = (rows - row) * pieceSize - piece2 > viewRect.bottom / 2 ? viewRect.bottom / 2 - y :
                    viewRect.bottom - rows * pieceSize;
        else y = 0;
        // The animator runs from 1 to 0, and offset = final - delta * ratio, so the first frame
        // equals the current offset and the last equals the target.
        dx = x - offsetX;
        dy = y - offsetY;
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        final int finalX = x, finalY = y;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = (float) animation.getAnimatedValue();
                offsetX = finalX - (int) (dx * ratio);
                offsetY = finalY - (int) (dy * ratio);
                refreshState();
            }
        });
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                notifyShowPiecesChange();
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Posted so the view changes run on the handler thread. In the normal state it zooms in at the
     * cell's center in fit coordinates; otherwise it pans with animateCenterOn.
     */
    private void scheduleCenterOn(final int row, final int column) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (viewState == STATE_NORMAL)
                    zoomInAt(gridLeft + column * cellSize + cellSize / 2, gridTop + row * cellSize + cellSize / 2);
                else animateCenterOn(row, column);
            }
        });
    }

    /**
     * The normal state rebuilds backBuffer and either starts the zoom-out cross-fade armed by
     * setStartPieceSize or repaints. The cell states pick the state's cell size and fully redraw
     * viewBuffer, and drawView starts the zoom-in cross-fade if one is armed.
     */
    private void refreshState() {
        if (viewState == STATE_NORMAL) {
            drawBackBuffer();
            previewListener.onRefresh();
            listener.setZoom(true);
            if (zoomAnimating)
                animateZoom(false);
            else invalidate(viewRect);
        } else {
            if (viewState == STATE_ENLARGED) {
                pieceSize = enlargedPieceSize;
            } else {
                pieceSize = normalPieceSize;
            }
            drawView(false, offsetX, offsetY, pieceSize);
            listener.setZoom(false);
        }
    }

    /**
     * 根据移动距离绘制砖块
     *
     * @param move       是否已经移动了
     * @param drawOffsetX 左边框位置
     * @param drawOffsetY 上边框位置
     * @param pieceSize  砖块大小
     */
    private void drawView(boolean move, int drawOffsetX, int drawOffsetY, int pieceSize) {
        // Visible cell range: with offsetX -130, pieceSize 60 and width 1080, startCol = 130 / 60
        // = 2 and endCol = (1080 + 130 - 1) / 60 = 20. Each end is clamped into the grid.
        if (viewBuffer == null) return;
        int startRow = -drawOffsetY / pieceSize,//已经滚动的格子数，有时会是负数
                startCol = -drawOffsetX / pieceSize,
                endRow = (viewRect.bottom - drawOffsetY - 1) / pieceSize,//最底部的行数
                endCol = (viewRect.right - drawOffsetX - 1) / pieceSize;
        if (startRow < 0) startRow = 0;
        else if (rows <= startRow) startRow = rows - 1;
        if (endRow < 0) endRow = 0;
        else if (rows <= endRow) endRow = rows - 1;
        if (startCol < 0) startCol = 0;
        else if (columns <= startCol) startCol = columns - 1;
        if (endCol < 0) endCol = 0;
        else if (columns <= endCol) endCol = columns - 1;
        // Labels take 60% of the cell height. textOffsetY moves the baseline down by half the
        // (negative) ascent plus leading, so glyphs sit near the cell's vertical center.
        labelPaint.setTextSize(pieceSize * 0.6f);
        highlightLabelPaint.setTextSize(pieceSize * 0.6f);
        Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
        textOffsetX = pieceSize / 2f;
        // Both offsets are stored in fields because placeChar, unfillCell and markChar redraw
        // single cells with them later.
        textOffsetY = textOffsetX - (fontMetrics.ascent + fontMetrics.leading) / 2f;

        if (!move) {//初始图
            viewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawRange(startRow, startCol, endRow, endCol, drawOffsetX, drawOffsetY, pieceSize, textOffsetX, textOffsetY);
        } else {//移动或缩放过后，复用上一帧，只补画新露出的区域
            if (backBuffer == null) {
                backBuffer = Bitmap.createBitmap(viewBuffer.getWidth(), viewBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                BitmapRecycler.register(backBuffer, "default");
                backCanvas = new Canvas(backBuffer);
                backCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            }
            // An incremental draw swaps the two buffers, blits the previous frame shifted by the
            // offset change, then redraws four strips: rows up to the old top, columns up to the
            // old left, rows from the old bottom and columns from the old right. Each strip
            // includes the old boundary row or column, which the shift may leave partly exposed.
            Bitmap tempBuffer = viewBuffer;
            Canvas tempCanvas = viewCanvas;
            viewBuffer = backBuffer;
            viewCanvas = backCanvas;
            backBuffer = tempBuffer;
            backCanvas = tempCanvas;
            if (viewCanvas == null)
                return;
            viewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            viewCanvas.drawBitmap(backBuffer, drawOffsetX - lastOffsetX, drawOffsetY - lastOffsetY, null);
            drawRange(startRow, startCol, visibleTopRow, endCol, drawOffsetX, drawOffsetY, pieceSize, textOffsetX, textOffsetY);
            drawRange(startRow, startCol, endRow, visibleLeftColumn, drawOffsetX, drawOffsetY, pieceSize, textOffsetX, textOffsetY);
            drawRange(visibleBottomRow, startCol, endRow, endCol, drawOffsetX, drawOffsetY, pieceSize, textOffsetX, textOffsetY);
            drawRange(startRow, visibleRightColumn, endRow, endCol, drawOffsetX, drawOffsetY, pieceSize, textOffsetX, textOffsetY);
        }
        // The range and offsets are stored for the next incremental draw and for the single-cell
        // redraws that check visibility.
        previewListener.onRegionChange(startRow, startCol, endRow, endCol);
        visibleTopRow = startRow;
        visibleLeftColumn = startCol;
        visibleBottomRow = endRow;
        visibleRightColumn = endCol;
        lastOffsetX = drawOffsetX;
        lastOffsetY = drawOffsetY;
        if (zoomAnimating)
            animateZoom(true);
        invalidate(viewRect);
    }

    /**
     * Redraws after a pan with the current state's cell size, reusing the previous frame.
     */
    private void redrawMoving() {
        if (viewState == STATE_ENLARGED) {
            pieceSize = enlargedPieceSize;
        } else {
            pieceSize = normalPieceSize;
        }
        drawView(true, offsetX, offsetY, pieceSize);
    }

    /**
     * 取消填充
     *
     * @param refresh 是否要更新视图
     * @return 如果此块已经填充上色
     */
    private boolean unfillCell(int row, int col, boolean refresh) {
        // Undoes the counting of placeChar: a mistaken cell only lowers errorCount, since it never
        // reduced the remaining counts, while a correct one gives its count back. Returns false
        // for an unfilled cell.
        if (filled[row][col]) {
            if (mistaken[row][col]) {
                mistaken[row][col] = false;
                errorCount--;
            } else {
                remainCount++;
                palette.get(pieceChars[row][col]).incrementRemain();
            }
            filled[row][col] = false;

            int offX = offsetX + col * pieceSize;
            int offY = offsetY + row * pieceSize;
            //要在屏幕内才需要重绘
            if (row >= visibleTopRow && row <= visibleBottomRow &&
                    col >= visibleLeftColumn && col <= visibleRightColumn)
                drawCell(row, col, offX, offY, pieceSize, textOffsetX, textOffsetY);

            if (refresh)
                invalidate(viewRect);
            return true;
        } else
            return false;
    }

    /**
     * Builds the one-pixel-per-cell preview: the target color per cell and transparent for 'd'
     * cells, or uniform gray in mystery mode.
     */
    private List<Integer> buildColorList() {
        int row2, col;
        if (!mysteryMode) {
            int viewBuffer2[] = new int[rows * columns];
            for (row2 = 0; row2 < rows; row2++) {
                for (col = 0; col < columns; col++) {
                    viewBuffer2[row2 * columns + col] = pieceChars[row2][col] == 'd' ? Color.TRANSPARENT
                            : palette.get(pieceChars[row2][col]).getColor();
                }
            }
            // 构建位图对象
            colorPreviewBitmap = Bitmap.createBitmap(viewBuffer2,
                    columns, rows, Bitmap.Config.ARGB_8888);
        } else {
            colorPreviewBitmap = Bitmap.createBitmap(columns, rows, Bitmap.Config.ARGB_8888);
            new Canvas(colorPreviewBitmap).drawColor(0xFF9D9D9D);
        }


        previewSrcRect = new Rect(0, 0, colorPreviewBitmap.getWidth(), colorPreviewBitmap.getHeight());
        // Color list and completion flags read palette keys 0 through size-1 in order, so the keys
        // must run without gaps from 0.
        List<Integer> usedColors = new ArrayList<>(32);
        for (char c = 0; c < palette.size(); c++) {
            usedColors.add(c, palette.get(c).getColor());
        }
        //根据选中的字符,重建高亮状态数组
        highlighted = new boolean[rows][columns];
        for (row2 = 0; row2 < rows; row2++) {
            for (col = 0; col < columns; col++) {
                if (pieceChars[row2][col] == selectedChar)
                    highlighted[row2][col] = true;
            }
        }

        // Highlights are rebuilt for the restored selection above. With a buffer already sized,
        // tiles are rebuilt, offsets are clamped so the grid's far edge is not pulled inside the
        // view, and message 1 triggers the first draw.
        if (viewBuffer != null) {
            buildTileBitmap();
            if (viewState != STATE_NORMAL) {
                offsetX = Math.max(offsetX, viewRect.right - pieceSize * columns);
                offsetY = Math.max(offsetY, viewRect.bottom - pieceSize * rows);
            }
            handler.sendEmptyMessage(1);
        }
        previewListener.onStateSaveWithBitmap(pieceChars, filled, mistaken, wrongChars, palette, colorPreviewBitmap);
        return usedColors;
    }

    /**
     * Cross-fades between the fitted picture in backBuffer and the cell picture in viewBuffer.
     * Forward runs t from 1 to 0 (zoom in) and backward from 0 to 1. At t = 0 the front fills the
     * view at full alpha. At t = 1 the front has shrunk to its place in the fitted grid at alpha
     * 0, and the back shows unscaled.
     */
    public void animateZoom(boolean forward) {
        zoomFullSrcRect.set(0, 0, viewRect.right, viewRect.bottom);
        zoomDstRect.set(0, 0, viewRect.right, viewRect.bottom);
        // The fitted-view position of the cell view's left edge: gridLeft 0, offsetX -600,
        // cellSize 10.8 and startPieceSize 60 give 0 + 600 * 10.8 / 60 = 108.
        final float startLeft = gridLeft - offsetX * cellSize / startPieceSize;
        final float startTop = gridTop - offsetY * cellSize / startPieceSize;
        zoomAnimator = ValueAnimator.ofFloat(forward ? 1 : 0, forward ? 0 : 1);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                float t1 = 1 - t;
                float cSize = t * cellSize + t1 * startPieceSize;
                float curLeft = t * startLeft;
                float curTop = t * startTop;
                // The front's destination scales from the full view by cSize / startPieceSize and
                // slides toward startLeft/startTop. The back's source rectangle narrows by the
                // inverse, so the same pattern point stays under the finger in both layers.
                zoomPartDstRect.set(curLeft, curTop, curLeft + viewRect.right * cSize / startPieceSize, curTop + viewRect.bottom * cSize / startPieceSize);
                float x = startLeft * (startPieceSize * t1 / cSize);
                float y = startTop * (startPieceSize * t1 / cSize);
                float w = viewRect.right * cellSize / cSize;
                float h = viewRect.bottom * cellSize / cSize;
                zoomPartSrcRect.set((int) x, (int) y, (int) (x + w), (int) (y + h));
                zoomFadePaint.setAlpha((int) (t1 * 255));
                invalidate(viewRect);
            }
        });
        zoomAnimator.setDuration(350);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        // The end listener drops the flag, refreshes the symbol list for the new view and
        // repaints.
        zoomAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                zoomAnimating = false;
                notifyShowPiecesChange();
                invalidate(viewRect);
            }
        });
        zoomAnimator.start();
    }

    public void focusOnDefault() {
        // Centers on the fixed cell at row 60, column 53.
        animateCenterOn(60, 53);
    }

    /**
     * Reverses the newest batch: recorded fills are unfilled and recorded erases are put back with
     * the stored symbol. The batch moves to redoStack, and the redo button is enabled when that
     * stack was empty. Returns whether more batches remain to undo.
     */
    public boolean undo() {
        if (!undoStack.isEmpty()) {
            saved = false;
            Set<StitchRecord> removeLast = undoStack.removeLast();
            if (redoStack.isEmpty()) {
                if (listener != null)
                    listener.clickableRedo();
            }

            redoStack.push(removeLast);
            for (StitchRecord record : removeLast) {
                if (!record.isRemove()) {
                    unfillCell(record.getRow(), record.getColumn(), false);
                    previewListener.onPixelVisibleChange(record.getRow(), record.getColumn(), false);
                    clearTileCell(record.getRow(), record.getColumn());
                    checkCharUnfinished(record.getCharPos());
                } else {
                    placeChar(record.getRow(), record.getColumn(), false, record.getCharPos());
                    previewListener.onPixelUpdate(record.getRow(), record.getColumn(),
                            palette.get(record.getCharPos()).getColor(), false);
                    updateTileCell(record.getRow(), record.getColumn());
                    checkCharFinished(record.getCharPos());
                }
            }
            updateProgress();
            invalidate(viewRect);
            previewListener.onInvalidate();
            notifyShowPiecesChange();
        }
        return !undoStack.isEmpty();
    }

    /**
     * The size just left becomes startPieceSize, so refreshState plays the zoom-out cross-fade.
     * Leaving the zoomed state zeroes visibleTopRow and visibleBottomRow, which makes the next
     * zoomIn compute fresh offsets instead of animating to the old ones.
     */
    public void resetZoom() {
        int lastSize = viewState == STATE_ENLARGED ? enlargedPieceSize : normalPieceSize;
        if (viewState == STATE_ZOOMED)
            visibleTopRow = visibleBottomRow = 0;
        viewState = STATE_NORMAL;
        setStartPieceSize(lastSize);
        refreshState();
        notifyShowPiecesChange();
        invalidate(viewRect);
        if (listener != null)
            listener.curStateChange(viewState);
    }

    /**
     * A running zoom animation is cancelled first. From normal, an unset previous range centers on
     * the pattern point at mid-view; otherwise the old offsets are reused and the cross-fade
     * plays. From enlarged, it steps to the zoomed size around the view center.
     */
    public void zoomIn() {
        if (zoomAnimator != null && zoomAnimator.isRunning())
            zoomAnimator.cancel();
        if (viewState == STATE_NORMAL) {
            viewState = STATE_ENLARGED;
            setStartPieceSize(pieceSize = enlargedPieceSize);
            if (visibleTopRow == 0 && visibleBottomRow == 0) {
                // The mid-view point is converted from fit scale to cell scale. Width 1080,
                // gridLeft 0, cellSize 10.8 and pieceSize 60 give cx = (60 / 10.8) * 540 = 3000,
                // so offsetX = 540 - 3000 = -2460, which is then clamped to [width - 60 * columns,
                // 0].
                float cx = pieceSize / cellSize * (viewRect.right / 2 - gridLeft),
                        cy = pieceSize / cellSize * (viewRect.bottom / 2 - gridTop);
                offsetX = (int) (viewRect.right / 2 - cx);
                offsetY = (int) (viewRect.bottom / 2 - cy);
                offsetX = Math.min(0, Math.max(offsetX, viewRect.right - pieceSize * columns));
                offsetY = Math.min(0, Math.max(offsetY, viewRect.bottom - pieceSize * rows));
                refreshState();
                notifyShowPiecesChange();
            } else {
                listener.setZoom(false);
                animateZoom(true);
                previewListener.onRegionChange(visibleTopRow, visibleLeftColumn, visibleBottomRow, visibleRightColumn);
            }
        } else if (viewState == STATE_ENLARGED) {
            viewState = STATE_ZOOMED;
            pieceSize = normalPieceSize;
            // Scaling about the view center: offset' = offset - (ratio - 1) * (center - offset).
            // For example, -2460 with ratio 100/60 and center 540 gives -2460 - 0.667 * 3000 =
            // -4460.
            offsetX = (int) (offsetX - (pieceSize / (float) enlargedPieceSize - 1) * (viewRect.right / 2 - offsetX));
            offsetY = (int) (offsetY - (pieceSize / (float) enlargedPieceSize - 1) * (viewRect.bottom / 2 - offsetY));
            refreshState();
            notifyShowPiecesChange();
        }
        if (listener != null)
            listener.curStateChange(viewState);
    }

    /**
     * Puts the pattern point at (x, y) in fit coordinates at the view center in the enlarged
     * state, clamps the offsets and arms the zoom-in cross-fade.
     */
    public void zoomInAt(float x, float y) {
        viewState = STATE_ENLARGED;
        pieceSize = enlargedPieceSize;
        offsetX = (int) (viewRect.right / 2f - enlargedPieceSize / cellSize * (x - gridLeft));
        offsetY = (int) (viewRect.bottom / 2f - enlargedPieceSize / cellSize * (y - gridTop));
        offsetX = Math.min(0, Math.max(offsetX, viewRect.right - enlargedPieceSize * columns));
        offsetY = Math.min(0, Math.max(offsetY, viewRect.bottom - pieceSize * rows));
        setStartPieceSize(enlargedPieceSize);
        refreshState();
        notifyShowPiecesChange();
        if (listener != null)
            listener.curStateChange(viewState);
    }

    public void clearMistakeOnlyMode() {
        eraseOnlyMistakes = false;
    }

    /**
     * Zoomed steps back to enlarged around the view center with clamping. Enlarged returns to the
     * fitted view through resetZoom, and the normal state is left unchanged.
     */
    public void zoomOut() {
        if (zoomAnimator != null && zoomAnimator.isRunning())
            zoomAnimator.cancel();
        if (viewState == STATE_ZOOMED) {
            viewState = STATE_ENLARGED;
            pieceSize = enlargedPieceSize;
            offsetX = (int) (offsetX - (pieceSize / (float) normalPieceSize - 1) * (viewRect.right / 2 - offsetX));
            offsetY = (int) (offsetY - (pieceSize / (float) normalPieceSize - 1) * (viewRect.bottom / 2 - offsetY));
            offsetX = Math.min(0, Math.max(offsetX, viewRect.right - pieceSize * columns));
            offsetY = Math.min(0, Math.max(offsetY, viewRect.bottom - pieceSize * rows));
            refreshState();
            notifyShowPiecesChange();
            if (listener != null)
                listener.curStateChange(viewState);
        } else if (viewState == STATE_ENLARGED) {
            resetZoom();
        }
    }

    public void endTutorialMode() {
        tutorialMode = false;
    }

    /**
     * Returns the palette key whose ColorSymbol symbol equals the argument, scanning in key-set
     * order. 0 is returned when nothing matches, which is also a valid key.
     */
    public char findCharByColor(char color) {
        final Set<Character> charSet = palette.keySet();
        for (char c : charSet) {
            if (palette.get(c).getSymbol() == color)
                return c;
        }
        return 0;
    }

    public void writeWorkData(CanvasState output) {
        if (palette == null)
            return;
        output.resetWithSrcMap(pieceChars, filled, mistaken, wrongChars, viewState,
                offsetX, offsetY, selectedChar, listener.getProtects(),
                fillRecord, palette);
    }

    /**
     * Each pose is {row, column} and maps to the screen position of that cell's top-left corner at
     * the current offset and size. The third value is the running path length; for example, a step
     * of 3 rows and 4 columns at 60 px adds sqrt(180² + 240²) = 300.
     */
    public List<float[]> buildMovePoints(int[][] poses) {
        List<float[]> result = new ArrayList<>();
        float[] prevPos = new float[3];
        prevPos[0] = offsetX + poses[0][1] * pieceSize;
        prevPos[1] = offsetY + poses[0][0] * pieceSize;
        float distance = 0;
        prevPos[2] = 0;
        result.add(prevPos);
        for (int i = 1; i < poses.length; i++) {
            float[] curPos = new float[3];
            curPos[0] = offsetX + poses[i][1] * pieceSize;
            curPos[1] = offsetY + poses[i][0] * pieceSize;
            distance += (float) Math.sqrt((curPos[0] - prevPos[0]) * (curPos[0] - prevPos[0]) +
                    (curPos[1] - prevPos[1]) * (curPos[1] - prevPos[1]));
            curPos[2] = distance;
            result.add(curPos);
            prevPos = curPos;
        }
        return result;
    }

    /**
     * Returns one symbol's remaining count, or the total when the key is not in the palette.
     */
    public int getRemainCount(char ordinal) {
        return palette.containsKey(ordinal) ? palette.get(ordinal).getRemainNum()
                : getRemainNum();
    }

    public boolean isProtectMode() {
        return protectMode;
    }

    public boolean isMarkingMode() {
        return markingMode;
    }

    public boolean isSaved() {
        return saved;
    }

    /**
     * True only when the visible cell range fully spans rows 57..66 and columns 49..59 with room
     * to spare.
     */
    public boolean isInStepArea() {
        return visibleTopRow < 57 && visibleLeftColumn < 49 &&
                visibleBottomRow > 66 && visibleRightColumn > 59;
    }

    public boolean isNormalView() {
        return viewState == STATE_NORMAL;
    }

    public int getColumns() {
        return columns;
    }

    public int getErrorNum() {
        return errorCount;
    }

    /**
     * Renders every filled cell (outline plus tint) onto a transparent bitmap at viewWidth /
     * columns + 1 pixels per cell. The bitmap is cached in ImageLoader under fillBitmapKey and
     * recreated only when missing or when the grid size changes it, so callers receive the same
     * instance each time.
     */
    public Bitmap getFillBitmap() {
        int drawCount2 = remainCount;
        int pieceSize2 = viewWidth / columns + 1;
        // 构建位图对象
        Bitmap result;
        if (fillBitmapKey == null) {
            result = Bitmap.createBitmap(columns * pieceSize2,
                    rows * pieceSize2, Bitmap.Config.ARGB_8888);
            fillBitmapKey = "" + System.currentTimeMillis();
            ImageLoader.put(fillBitmapKey, result);
        } else {
            result = ImageLoader.get(fillBitmapKey);
            if (result == null || columns * pieceSize2 != result.getWidth() ||
                    rows * pieceSize2 != result.getHeight()) {
                result = Bitmap.createBitmap(columns * pieceSize2,
                        rows * pieceSize2, Bitmap.Config.ARGB_8888);
                ImageLoader.put(fillBitmapKey, result);
            }
        }
        Canvas canvas1 = new Canvas(result);
        canvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas1.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Rect dstRect = new Rect();
        int y = 0;
        for (int r = 0; r < rows; r++) {
            int x = 0;
            for (int c = 0; c < columns; c++) {
                if (filled[r][c]) {
                    dstRect.set(x, y, x + pieceSize2, y + pieceSize2);
                    canvas1.drawBitmap(filledBitmap, blankSrcRect, dstRect, bitmapPaint);
                    if (mistaken[r][c])
                        canvas1.drawBitmap(palette.get(wrongChars[r][c]).getBitmap(), blankSrcRect, dstRect, bitmapPaint);
                    else
                        canvas1.drawBitmap(palette.get(pieceChars[r][c]).getBitmap(), blankSrcRect, dstRect, bitmapPaint);
                }
                x += pieceSize2;
            }
            y += pieceSize2;
        }
        return result;
    }

    /**
     * Entry i is true when symbol i has nothing left, reading keys 0 through size-1.
     */
    public boolean[] getFinished() {
        int charNum = palette.size();
        boolean[] result = new boolean[charNum];
        for (char i = 0; i < charNum; i++) {
            result[i] = palette.get(i).getRemainNum() <= 0;
        }
        return result;
    }

    public Point getOffset() {
        return new Point(offsetX, offsetY);
    }

    /**
     * Returns up to three rows of {color, symbol, remaining} for the symbols with the smallest
     * non-zero remaining counts, in ascending order, or null when no symbol has cells left. A
     * MAX_VALUE sentinel marks "none found" for each pass, and ties go to the first key met. For
     * example, remaining {0:5, 1:0, 2:2, 3:9} yields symbols 2, 0 and 3.
     */
    public Object[][] getRemainColors() {
        Object[][] result;
        ColorSymbol remains0 = new ColorSymbol((char) 0, 0, null, Integer.MAX_VALUE);
        char pos = 0;
        Set<Character> keySet = palette.keySet();
        for (Character key : keySet) {
            ColorSymbol remains = palette.get(key);
            if (remains.getRemainNum() != 0 && remains.getRemainNum() < remains0.getRemainNum()) {
                pos = key;
                remains0 = remains;
            }
        }
        if (remains0.getRemainNum() <= 0 || remains0.getRemainNum() == Integer.MAX_VALUE)
            result = null;
        else {
            ColorSymbol remains1 = new ColorSymbol((char) 0, 0, null, Integer.MAX_VALUE);
            char pos1 = 0;
            for (Character key : keySet) {
                if (key != pos) {//排除最小的那种
                    ColorSymbol remains = palette.get(key);
                    if (remains.getRemainNum() != 0 && remains.getRemainNum() < remains1.getRemainNum()) {
                        pos1 = key;
                        remains1 = remains;
                    }
                }
            }
            if (remains1.getRemainNum() <= 0 || remains1.getRemainNum() == Integer.MAX_VALUE) {
                result = new Object[1][3];
                result[0][0] = palette.get(pos).getColor();
                result[0][1] = palette.get(pos).getSymbol();
                result[0][2] = palette.get(pos).getRemainNum();
            } else {
                ColorSymbol remains2 = new ColorSymbol((char) 0, 0, null, Integer.MAX_VALUE);
                for (Character key : keySet) {
                    if (key != pos && key != pos1) {//排除前两种
                        ColorSymbol remains = palette.get(key);
                        if (remains.getRemainNum() != 0 && remains.getRemainNum() < remains2.getRemainNum()) {
                            remains2 = remains;
                        }
                    }
                }
                if (remains2.getRemainNum() <= 0 || remains2.getRemainNum() == Integer.MAX_VALUE) {
                    result = new Object[2][3];
                    result[0][0] = palette.get(pos).getColor();
                    result[0][1] = palette.get(pos).getSymbol();
                    result[0][2] = palette.get(pos).getRemainNum();
                    result[1][0] = palette.get(pos1).getColor();
                    result[1][1] = palette.get(pos1).getSymbol();
                    result[1][2] = palette.get(pos1).getRemainNum();
                } else {
                    result = new Object[3][3];
                    result[0][0] = palette.get(pos).getColor();
                    result[0][1] = palette.get(pos).getSymbol();
                    result[0][2] = palette.get(pos).getRemainNum();
                    result[1][0] = palette.get(pos1).getColor();
                    result[1][1] = palette.get(pos1).getSymbol();
                    result[1][2] = palette.get(pos1).getRemainNum();
                    result[2][0] = remains2.getColor();
                    result[2][1] = remains2.getSymbol();
                    result[2][2] = remains2.getRemainNum();
                }
            }
        }
        return result;
    }

    public int getRemainNum() {
        return remainCount;
    }

    public int getRows() {
        return rows;
    }

    public char getSelectedCharPos() {
        return selectedChar;
    }

    /**
     * Rebuilds the shared showPieces list in place, sorted ascending. The normal state or locked
     * smart mode lists every symbol with cells left. The cell states list symbols of unfilled or
     * mistaken cells in view, skipping an edge row or column that is at most half visible.
     */
    public ArrayList<Character> getShowPieces() {
        if (showPieces == null)
            showPieces = new ArrayList<>();
        else showPieces.clear();
        if (viewState == STATE_NORMAL ||
                (Boolean) AppSettings.INSTANCE.getLockSmartMode().getValue()) {
            Set<Character> keySet = palette.keySet();
            for (char ordinal : keySet) {
                if (palette.get(ordinal).getRemainNum() != 0)
                    showPieces.add(ordinal);
            }
        } else {
            // For example, pieceSize 60 and offsetX -130 give (130 % 60) = 10, which is not over
            // 30, so column 2 stays. The right side (1080 + 130) % 60 = 10 is at most 30, so the
            // last column is dropped.
            int paintDiffX = (-offsetX % pieceSize) > pieceSize / 2 ? 1 : 0,
                    paintDiffY = (-offsetY % pieceSize) > pieceSize / 2 ? 1 : 0,
                    clipDiffX = ((viewRect.right - offsetX) % pieceSize) <= pieceSize / 2 ? -1 : 0,
                    clipDiffY = ((viewRect.bottom - offsetY) % pieceSize) <= pieceSize / 2 ? -1 : 0;
            for (int iRow = visibleTopRow + paintDiffY; iRow <= visibleBottomRow + clipDiffY; iRow++) {
                for (int iCol = visibleLeftColumn + paintDiffX; iCol <= visibleRightColumn + clipDiffX; iCol++) {
                    if (!showPieces.contains(pieceChars[iRow][iCol]) &&
                            (!filled[iRow][iCol] || mistaken[iRow][iCol])) {
                        showPieces.add(pieceChars[iRow][iCol]);
                    }
                }
            }
        }
        Collections.sort(showPieces);
        return showPieces;
    }

    public List<float[]> getStep10MovePoints() {
        return buildMovePoints(new int[][]{
                {59, 46}, {56, 50}, {62, 47}, {57, 54}, {64, 50},
                {58, 57}, {63, 55}
        });
    }

    /**
     * Screen rectangle in the fitted view covering columns 46..63 and rows 39..55.
     */
    public Rect getStep1Rect() {
        Rect rect = new Rect();
        rect.left = (int) (gridLeft + 46 * cellSize);
        rect.top = (int) (gridTop + 39 * cellSize);
        rect.right = (int) (gridLeft + 63 * cellSize);
        rect.bottom = (int) (gridTop + 55 * cellSize);
        return rect;
    }

    /**
     * Also switches erasing to mistakes only. Joins horizontal runs of mistaken cells in each
     * visible row into screen rectangles, so mistaken columns 4..6 and 9 (with 9 the last visible
     * column) give one rectangle spanning columns 4..6 and another for column 9.
     */
    public Set<Rect> getStep3Rect() {
        eraseOnlyMistakes = true;
        Set<Rect> rects = new HashSet<>();

        for (int i = visibleTopRow; i <= visibleBottomRow; i++) {
            int startCol = -1;  // -1 表示当前没有在矩形中

            for (int j = visibleLeftColumn; j <= visibleRightColumn; j++) {
                // 找到满足条件的位置
                if (filled[i][j] && mistaken[i][j]) {
                    if (startCol == -1) {
                        startCol = j;  // 开始新矩形
                    }
                } else {
                    if (startCol != -1) {
                        int left = offsetX + startCol * pieceSize;
                        int top = offsetY + i * pieceSize;
                        int right = offsetX + j * pieceSize;
                        int bottom = offsetY + (i + 1) * pieceSize;
                        rects.add(new Rect(left, top, right, bottom));
                        startCol = -1;  // 结束当前矩形
                    }
                }
            }
            // A run still open at the row's end is closed at the right edge of the last visible
            // column.
            if (startCol != -1) {
                int left = offsetX + startCol * pieceSize;
                int top = offsetY + i * pieceSize;
                int right = offsetX + (visibleRightColumn + 1) * pieceSize;
                int bottom = offsetY + (i + 1) * pieceSize;
                rects.add(new Rect(left, top, right, bottom));
            }
        }

        return rects;
    }

    public List<float[]> getStep5MovePoints() {
        return buildMovePoints(new int[][]{
                {51, 52}, {46, 57}, {52, 55},
                {48, 58}
        });
    }

    /**
     * The same run-merging as getStep3Rect, applied to unfilled highlighted cells of the selected
     * symbol, with no change to erase mode.
     */
    public Set<Rect> getStep5Rects() {
        Set<Rect> rects = new HashSet<>();

        for (int i = visibleTopRow; i <= visibleBottomRow; i++) {
            int startCol = -1;  // -1 表示当前没有在矩形中

            for (int j = visibleLeftColumn; j <= visibleRightColumn; j++) {
                // 找到满足条件的位置
                if (!filled[i][j] && highlighted[i][j]) {
                    if (startCol == -1) {
                        startCol = j;  // 开始新矩形
                    }
                } else {
                    if (startCol != -1) {
                        int left = offsetX + startCol * pieceSize;
                        int top = offsetY + i * pieceSize;
                        int right = offsetX + j * pieceSize;
                        int bottom = offsetY + (i + 1) * pieceSize;
                        rects.add(new Rect(left, top, right, bottom));
                        startCol = -1;  // 结束当前矩形
                    }
                }
            }
            if (startCol != -1) {
                int left = offsetX + startCol * pieceSize;
                int top = offsetY + i * pieceSize;
                int right = offsetX + (visibleRightColumn + 1) * pieceSize;
                int bottom = offsetY + (i + 1) * pieceSize;
                rects.add(new Rect(left, top, right, bottom));
            }
        }

        return rects;
    }

    public List<float[]> getStep6MovePoints() {
        return buildMovePoints(new int[][]{
                {47, 55},
                {42, 55}, {52, 55},
                {47, 50}, {47, 60}, {47, 55}
        });
    }

    /**
     * Sets tutorialMode, which stops touch stitching and pinch zoom until endTutorialMode.
     */
    public Rect getStep6Rect() {
        tutorialMode = true;
        return getTipVisibleRect();
    }

    /**
     * Builds a snapshot whose order list holds every complete cell index, grouped by symbol in key
     * order. Unfinished cells (unfilled or mistaken) are gathered first with their bounding box. A
     * cell outside the box is complete by definition; a cell inside is checked against the
     * gathered list.
     */
    public TipData getTipData() {
        // 收集未完成数据
        ArrayList<Point> pieces = new ArrayList<>();
        int minRow = Integer.MAX_VALUE, minCol = Integer.MAX_VALUE, maxRow = 0, maxCol = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (!filled[i][j] || mistaken[i][j]) {
                    pieces.add(new Point(i, j));
                    if (minRow >= i) minRow = i;
                    if (minCol >= j) minCol = j;
                    if (maxRow <= i) maxRow = i;
                    if (maxCol <= j) maxCol = j;
                }
            }
        }
        ArrayList<Integer> tipData2 = new ArrayList<>(rows * columns);
        // 按颜色顺序收集已完成格子的下标
        for (char c = 0; c < palette.size(); c++) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    if (pieceChars[i][j] == c) {
                        if (i >= minRow && i <= maxRow && j >= minCol && j <= maxCol) {
                            int complete = 1;
                            for (Point piece : pieces) {
                                if (piece.x == i && piece.y == j) {
                                    complete = 0;
                                    break;
                                }
                            }
                            if (complete != 0)
                                tipData2.add(i * columns + j);
                        } else {
                            tipData2.add(i * columns + j);
                        }
                    }
                }
            }
        }
        CanvasState workData = new CanvasState(pieceChars,
                filled, mistaken, wrongChars, viewState,
                offsetX, offsetY, selectedChar, listener.getProtects(),
                tipData2, palette);
        ProgressRecord record = new ProgressRecord(rows, columns, palette.size(),
                remainCount, errorCount);
        // The record is flagged through markAdRemoved before being wrapped with the snapshot.
        record.markAdRemoved();
        TipData tipData = new TipData(record, workData);
        return tipData;
    }

    public Rect getTipVisibleRect() {
        return new Rect(viewRect);
    }

    public ProgressRecord getWork() {
        return new ProgressRecord(rows, columns, palette.size(), remainCount, errorCount);
    }

    public CanvasState getWorkData() {
        return new CanvasState(pieceChars, filled, mistaken, wrongChars, viewState,
                offsetX, offsetY, selectedChar, listener.getProtects(),
                fillRecord, palette);
    }

    /**
     * Uses the same ring search as findNearestCell for a filled, mistaken cell and pans to it
     * directly. Its left and right passes re-check the corner cells, which has no effect on the
     * result.
     */
    public void findNearestMistake() {
        // 求出当前屏幕正中的格子坐标，从这里一圈圈向外查找
        int centerColumn = (viewRect.right / 2 - offsetX + pieceSize / 2) / pieceSize;
        int centerRow = (viewRect.bottom / 2 - offsetY + pieceSize / 2) / pieceSize;
        boolean inLeft = true, inTop = true, inRight = true, inBottom = true;
        int dimension = 0;
        while (inLeft || inTop || inRight || inBottom) {
            // 确定各条边的下标范围，超出边界的边不再检查
            int leftAnchor = centerColumn - dimension;
            if (leftAnchor < 0) {
                leftAnchor = 0;
                inLeft = false;
            } else {
                inLeft = true;
            }
            int topAnchor = centerRow - dimension;
            if (topAnchor < 0) {
                topAnchor = 0;
                inTop = false;
            } else {
                inTop = true;
            }
            int rightAnchor = centerColumn + dimension;
            if (rightAnchor >= columns) {
                rightAnchor = columns - 1;
                inRight = false;
            } else {
                inRight = true;
            }
            int bottomAnchor = centerRow + dimension;
            if (bottomAnchor >= rows) {
                bottomAnchor = rows - 1;
                inBottom = false;
            } else {
                inBottom = true;
            }
            // 检查上下两条边
            if (inTop || inBottom) {
                for (int i = leftAnchor; i <= rightAnchor; i++) {
                    if (inTop && filled[topAnchor][i] && mistaken[topAnchor][i]) {
                        animateCenterOn(topAnchor, i);
                        return;
                    }
                    if (inBottom && filled[bottomAnchor][i] && mistaken[bottomAnchor][i]) {
                        animateCenterOn(bottomAnchor, i);
                        return;
                    }
                }
            }
            // 检查左右两条边
            if (inLeft || inRight) {
                for (int i = topAnchor; i <= bottomAnchor; i++) {
                    if (inLeft && filled[i][leftAnchor] && mistaken[i][leftAnchor]) {
                        animateCenterOn(i, leftAnchor);
                        return;
                    }
                    if (inRight && filled[i][rightAnchor] && mistaken[i][rightAnchor]) {
                        animateCenterOn(i, rightAnchor);
                        return;
                    }
                }
            }
            dimension++;
        }
        //检查不到错误，说明错误计数出问题了，这时要隐藏标记
        errorCount = 0;
        // Reaching here means no mistaken cell exists, so the error counter and its baseline are
        // zeroed and the indicator is hidden.
        savedErrors = 0;
        listener.hideMistake();
    }

    /**
     * Ring search for any unfilled or mistaken cell, then a direct pan to it.
     */
    public void findNearestUnfilled() {
        // 求出当前屏幕正中的格子坐标，从这里一圈圈向外查找
        int centerColumn = (viewRect.right / 2 - offsetX + pieceSize / 2) / pieceSize;
        int centerRow = (viewRect.bottom / 2 - offsetY + pieceSize / 2) / pieceSize;
        boolean inLeft = true, inTop = true, inRight = true, inBottom = true;
        int dimension = 0;
        while (inLeft || inTop || inRight || inBottom) {
            // 确定各条边的下标范围，超出边界的边不再检查
            int leftAnchor = centerColumn - dimension;
            if (leftAnchor < 0) {
                leftAnchor = 0;
                inLeft = false;
            } else {
                inLeft = true;
            }
            int topAnchor = centerRow - dimension;
            if (topAnchor < 0) {
                topAnchor = 0;
                inTop = false;
            } else {
                inTop = true;
            }
            int rightAnchor = centerColumn + dimension;
            if (rightAnchor >= columns) {
                rightAnchor = columns - 1;
                inRight = false;
            } else {
                inRight = true;
            }
            int bottomAnchor = centerRow + dimension;
            if (bottomAnchor >= rows) {
                bottomAnchor = rows - 1;
                inBottom = false;
            } else {
                inBottom = true;
            }
            // 检查上下两条边
            if (inTop || inBottom) {
                for (int i = leftAnchor; i <= rightAnchor; i++) {
                    if (inTop && (!filled[topAnchor][i] || mistaken[topAnchor][i])) {
                        animateCenterOn(topAnchor, i);
                        return;
                    }
                    if (inBottom && (!filled[bottomAnchor][i] || mistaken[bottomAnchor][i])) {
                        animateCenterOn(bottomAnchor, i);
                        return;
                    }
                }
            }
            // 检查左右两条边
            if (inLeft || inRight) {
                for (int i = topAnchor; i <= bottomAnchor; i++) {
                    if (inLeft && (!filled[i][leftAnchor] || mistaken[i][leftAnchor])) {
                        animateCenterOn(i, leftAnchor);
                        return;
                    }
                    if (inRight && (!filled[i][rightAnchor] || mistaken[i][rightAnchor])) {
                        animateCenterOn(i, rightAnchor);
                        return;
                    }
                }
            }
            dimension++;
        }
        //检查不到未填充的格子，说明剩余计数出问题了，这时要隐藏标记
        remainCount = 0;
        // No candidate exists, so the remaining counter and its baseline are zeroed and the
        // indicator is hidden.
        savedRemain = 0;
        listener.hideRemain();
    }

    /**
     * The search runs on ImageTaskExecutor at RUN_NOW priority. Its results come back through
     * handler posts.
     */
    public void locateChar(final char ordinal) {
        ImageTaskExecutor.execute(() ->
                findNearestCell(ordinal), Priority.RUN_NOW);
    }

    /**
     * Drops the cached fill bitmap and releases the "default" recycler group, which holds
     * backBuffer, tileBitmap and viewBuffer. With the canvases set to null, drawCell, drawView and
     * the tile helpers stop drawing.
     */
    public void releaseResources() {
        if (fillBitmapKey != null)
            ImageLoader.remove(fillBitmapKey);

        BitmapRecycler.releaseGroup("default");

        viewCanvas = null;
        if (viewBuffer != null && !viewBuffer.isRecycled())
            viewBuffer.recycle();
        viewBuffer = null;

        backCanvas = null;
        backBuffer = null;
        tileCanvas = null;
        if (tileBitmap != null && !tileBitmap.isRecycled())
            tileBitmap.recycle();
        tileBitmap = null;
    }

    /**
     * 普通视图下播放适配动画，放大视图下滚动到底部
     */
    public void scrollToBottom(boolean added) {

        if (viewState == STATE_NORMAL) {
            animateToFit();
        } else {
            // finalY is the offset at which the last row touches the bottom edge. A smaller offset
            // leaves a gap under the grid, and the animation closes it with incremental redraws
            // over 400 ms.
            int finalY = viewRect.bottom - rows * pieceSize;
            if (offsetY < finalY) {
                ValueAnimator animator = ValueAnimator.ofInt(offsetY, finalY);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        offsetY = (int) animation.getAnimatedValue();
                        redrawMoving();
                    }
                });
                animator.setDuration(400);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
            }
            // When added is true, the drawable area is restored to the full measured height before
            // the final redraw.
            if (added)
                viewRect.bottom = viewHeight;
            refreshState();
        }
    }

    public void markChar(char ordinal) {
        // Only 'd' keeps marking mode on (as enterMarkingMode uses it), so the touch handlers keep
        // erasing. Any other symbol leaves marking mode.
        if (ordinal != 'd')
            markingMode = false;
        selectedChar = ordinal;
        if (viewCanvas == null)
            return;

        for (int iRow = 0; iRow < rows; iRow++) {
            for (int iCol = 0; iCol < columns; iCol++) {
                // In the cell states, old highlights on unfilled cells are removed and redrawn if
                // visible. The new symbol's cells are then marked and the visible unfilled ones
                // redrawn. The normal state only updates the array.
                if (viewState != STATE_NORMAL) {
                    if (highlighted[iRow][iCol] && !filled[iRow][iCol]) {
                        highlighted[iRow][iCol] = false;
                        //要在屏幕内才需要重绘
                        if (iRow >= visibleTopRow && iRow <= visibleBottomRow &&
                                iCol >= visibleLeftColumn && iCol <= visibleRightColumn) {
                            int offX = offsetX + iCol * pieceSize;
                            int offY = offsetY + iRow * pieceSize;
                            drawCell(iRow, iCol, offX, offY, pieceSize, textOffsetX, textOffsetY);
                        }
                    }
                }
                if (pieceChars[iRow][iCol] == ordinal) {
                    highlighted[iRow][iCol] = true;
                    //要在屏幕内才需要重绘
                    if (!filled[iRow][iCol] && viewState != STATE_NORMAL &&
                            iRow >= visibleTopRow && iRow <= visibleBottomRow &&
                            iCol >= visibleLeftColumn && iCol <= visibleRightColumn) {
                        int offX = offsetX + iCol * pieceSize;
                        int offY = offsetY + iRow * pieceSize;
                        drawCell(iRow, iCol, offX, offY, pieceSize, textOffsetX, textOffsetY);
                    }
                } else {
                    highlighted[iRow][iCol] = false;
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Buffers are read once into locals so one frame uses a single pair even if a swap happens
        // meanwhile. Each frame shows exactly one of three pictures: the resize animation, the
        // zoom cross-fade, or a plain buffer.
        Bitmap front = viewBuffer;
        Bitmap back = backBuffer;
        if (previewAnimating) {
            Bitmap preview = colorPreviewBitmap;
            Bitmap tiles = tileBitmap;
            if (preview == null || tiles == null)
                return;
            canvas.drawBitmap(preview, previewSrcRect, previewDstRect, previewPaint);
            canvas.drawBitmap(tiles, new Rect(0, 0, tiles.getWidth(), tiles.getHeight()), previewDstRect, bitmapPaint);
        } else if (zoomAnimating) {
            if (front == null || back == null)
                return;
            canvas.drawBitmap(back, zoomPartSrcRect, zoomDstRect, zoomBackPaint);
            canvas.drawBitmap(front, zoomFullSrcRect, zoomPartDstRect, zoomFadePaint);
        } else if (front != null) {
            // The normal state shows backBuffer. The cell states show viewBuffer unfiltered, since
            // it is already at screen scale.
            if (viewState == STATE_NORMAL && back != null) {
                canvas.drawBitmap(back, viewRect, viewRect, bitmapPaint);
            } else {
                canvas.drawBitmap(front, viewRect, viewRect, null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Work happens only on a real, non-zero size change. The view rectangle is reset to the
        // full size, viewBuffer is recreated at that size and replaces the old one in the recycler
        // group, and its canvas gets anti-alias and bitmap filtering.
        if (width != 0 && height != 0 && (width != viewWidth || height != viewHeight)) {
            viewWidth = width;
            viewHeight = height;
            viewRect.right = width;
            viewRect.bottom = height;
            listener.resetVisibleRect();
            Bitmap oldBuffer = viewBuffer;
            viewBuffer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            BitmapRecycler.replace(viewBuffer, oldBuffer, "default");
            viewCanvas = new Canvas(viewBuffer);
            viewCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // A loaded pattern is present only if colorPreviewBitmap is set. The first measure
            // after a load enters the normal state; later ones clamp offsets, rebuild tiles at the
            // new size and redraw.
            if (colorPreviewBitmap != null) {
                if (viewState == -1) {
                    viewState = STATE_NORMAL;
                    if (listener != null)
                        listener.curStateChange(STATE_NORMAL);
                }
                if (viewState != STATE_NORMAL) {
                    offsetX = Math.max(offsetX, viewRect.right - pieceSize * columns);
                    offsetY = Math.max(offsetY, viewRect.bottom - pieceSize * rows);
                }
                buildTileBitmap();
                refreshState();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Input is swallowed during the zoom cross-fade so offsets and buffers cannot change under
        // it.
        if (zoomAnimating)
            return true;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (listener != null)
                listener.onTouched();
            hasDragged = false;
            touchActive = true;
            if (viewState == STATE_NORMAL) {
                // 记录点击时间，用于判断双击
                System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                // The normal state only logs the press time in the three-slot window used for
                // double-tap detection.
                tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
            } else if (!tutorialMode) {
                touchStartX = event.getX();
                touchStartY = event.getY();
                // floor keeps touches left of or above the grid negative, so the bounds check
                // rejects them. Truncation would map them to row or column 0.
                int row = (int) Math.floor((touchStartY - offsetY) / pieceSize);
                lastTouchRow = row;
                int col = (int) Math.floor((touchStartX - offsetX) / pieceSize);
                lastTouchColumn = col;
                if (row < rows && col < columns && row >= 0 && col >= 0) {
                    if (!markingMode && selectedChar < PIECE_LABELS.length) {
                        if (!filled[row][col] && pieceChars[row][col] != 'd' && (!protectMode || selectedChar == pieceChars[row][col])) {
                            pendingActions.add(new StitchRecord(row, col, false, selectedChar));
                            fillCell(lastTouchRow, lastTouchColumn, true);
                            checkCharFinished(selectedChar);
                        }
                    } else if (filled[row][col] && (!eraseOnlyMistakes || mistaken[row][col])) {
                        // The first cell of a gesture is handled like a drag cell but redrawn at
                        // once (refresh true). hasDragged is set for any in-grid press, even when
                        // nothing changed.
                        boolean hasError = mistaken[row][col];
                        char charPos = hasError ? wrongChars[row][col] : pieceChars[row][col];
                        pendingActions.add(new StitchRecord(row, col, true, charPos));
                        unfillCell(lastTouchRow, lastTouchColumn, true);
                        previewListener.onPixelVisibleChange(lastTouchRow, lastTouchColumn, true);
                        clearTileCell(lastTouchRow, lastTouchColumn);
                        if (!hasError)
                            checkCharUnfinished(pieceChars[lastTouchRow][lastTouchColumn]);
                    }
                    hasDragged = true;
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (listener != null)
                listener.onTouched();
            // Releasing resets the pinch baseline so the next two-finger move starts fresh.
            pinchStartDistance = 0;
            if (viewState == STATE_NORMAL && touchActive) {
                touchActive = false;
                System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
                // 双击时以点击位置为中心放大
                if (tapTimes[0] >= SystemClock.uptimeMillis() - 200) {
                    // Taps down1, up1, down2, up2 leave the window as [up1, down2, up2], so the
                    // test asks whether the first release was within 200 ms of now. A double tap
                    // enters the enlarged state centered on the tap point.
                    viewState = STATE_ENLARGED;
                    pieceSize = enlargedPieceSize;
                    offsetX = (int) (viewRect.right / 2f - pieceSize / cellSize * (event.getX() - gridLeft));
                    offsetY = (int) (viewRect.bottom / 2f - pieceSize / cellSize * (event.getY() - gridTop));
                    offsetX = Math.min(0, Math.max(offsetX, viewRect.right - pieceSize * columns));
                    offsetY = Math.min(0, Math.max(offsetY, viewRect.bottom - pieceSize * rows));
                    setStartPieceSize(enlargedPieceSize);
                    refreshState();
                    notifyShowPiecesChange();
                    if (listener != null)
                        listener.curStateChange(viewState);
                }
            } else {
                // A single-finger gesture refreshes the counters, while one that became a pinch or
                // pan refreshes the visible symbol list instead.
                if (touchActive)
                    updateProgress();
                else
                    notifyShowPiecesChange();
                touchActive = false;
                if (pendingActions.size() > 0) {
                    Set<StitchRecord> records;
                    // 最多保留 10 步撤销记录
                    if (undoStack.size() >= 10) {
                        // With 10 batches held, the oldest is taken from the head, emptied and
                        // reused as the next pending set. The finished set itself goes onto the
                        // tail.
                        records = undoStack.pop();
                        records.clear();
                    } else {
                        records = new HashSet<>();
                    }
                    undoStack.add(pendingActions);
                    pendingActions = records;
                    // A new recorded gesture discards the redo history and disables the redo
                    // button.
                    if (!redoStack.isEmpty()) {
                        redoStack.clear();
                        if (listener != null)
                            listener.unClickableRedo();
                    }
                    if (listener != null)
                        listener.clickableUndo();
                }
                // The listener is told only on the change from saved to unsaved.
                if (hasDragged) {
                    if (saved)
                        listener.saveStateChange();
                    saved = false;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() > 1) {
                hasDragged = false;
                touchActive = false;
                // 双指操作时撤销本次单指的填充
                for (StitchRecord record : pendingActions) {
                    // A second finger cancels the single-finger gesture: each pending record is
                    // reversed and none reaches the undo history.
                    if (record.isRemove()) {
                        placeChar(record.getRow(), record.getColumn(), false, record.getCharPos());
                        previewListener.onPixelUpdate(record.getRow(), record.getColumn(),
                                palette.get(record.getCharPos()).getColor(), false);
                        updateTileCell(record.getRow(), record.getColumn());
                        checkCharFinished(record.getCharPos());
                    } else {
                        unfillCell(record.getRow(), record.getColumn(), false);
                        previewListener.onPixelVisibleChange(record.getRow(), record.getColumn(), false);
                        clearTileCell(record.getRow(), record.getColumn());
                        checkCharUnfinished(record.getCharPos());
                    }
                }
                pendingActions.clear();
                float dx = event.getX(0) - event.getX(1);
                float dy = event.getY(0) - event.getY(1);
                double distance = Math.sqrt(dx * dx + dy * dy);
                float centerX = (event.getX(0) + event.getX(1)) / 2f;
                float centerY = (event.getY(0) + event.getY(1)) / 2f;
                // The first two-finger move stores the baseline distance, center, size and offsets
                // that later moves are measured against.
                if (pinchStartDistance == 0) {
                    pinchStartDistance = distance;
                    pinchStartX = centerX;
                    pinchStartY = centerY;
                    pinchStartPieceSize = pieceSize;
                    pinchStartOffsetX = offsetX;
                    pinchStartOffsetY = offsetY;
                } else {
                    if (viewBuffer == null)
                        return true;
                    // Spreading past one third of the buffer width and to more than double the
                    // starting distance moves up one zoom level. The baseline is then reset, so
                    // one spread moves one level.
                    if (!tutorialMode && distance > viewBuffer.getWidth() / 3 &&
                            distance > pinchStartDistance * 2 && viewState != STATE_ZOOMED) {
                        // 双指张开，放大一级
                        int lastPieceSize = pieceSize;
                        pinchStartPieceSize = lastPieceSize;
                        if (viewState == STATE_NORMAL) {
                            viewState = STATE_ENLARGED;
                            setStartPieceSize(pieceSize = enlargedPieceSize);
                            // This keeps the pattern point under the first pinch center under the
                            // current center: offset = centerX - (pieceSize / cellSize) *
                            // (pinchStartX - gridLeft), expanded.
                            offsetX = (int) (centerX + gridLeft - pinchStartX - (pieceSize / cellSize - 1) * (pinchStartX - gridLeft));
                            offsetY = (int) (centerY + gridTop - pinchStartY - (pieceSize / cellSize - 1) * (pinchStartY - gridTop));
                            updateProgress();
                        } else {
                            viewState = STATE_ZOOMED;
                            int startOffsetX = offsetX;
                            pinchStartOffsetX = startOffsetX;
                            pieceSize = normalPieceSize;
                            // The enlarged-to-zoomed step scales about the pinch start point
                            // relative to the current offset, then shifts by how far the center
                            // moved.
                            offsetX = (int) (startOffsetX + centerX - pinchStartX - ((float) pieceSize / lastPieceSize - 1) * (pinchStartX - startOffsetX));
                            offsetY = (int) (pinchStartOffsetY + centerY - pinchStartY - ((float) pieceSize / lastPieceSize - 1) * (pinchStartY - pinchStartOffsetY));
                        }
                        offsetX = Math.min(0, Math.max(offsetX, viewRect.right - pieceSize * columns));
                        offsetY = Math.min(0, Math.max(offsetY, viewRect.bottom - pieceSize * rows));
                        pinchStartDistance = 0;
                        if (listener != null)
                            listener.curStateChange(viewState);
                    } else if (!tutorialMode && pinchStartDistance > viewBuffer.getWidth() / 3 &&
                            distance < pinchStartDistance * 0.5 && viewState != STATE_NORMAL) {
                        // 双指合拢，缩小一级
                        if (viewState == STATE_ZOOMED) {
                            // Pinching from more than one third of the width to under half the
                            // starting distance moves down one level. From enlarged, it arms the
                            // zoom-out cross-fade back to the fitted view.
                            viewState = STATE_ENLARGED;
                            pieceSize = enlargedPieceSize;
                            offsetX = (int) (pinchStartOffsetX + centerX - pinchStartX - ((float) pieceSize / pinchStartPieceSize - 1) * (pinchStartX - pinchStartOffsetX));
                            offsetY = (int) (pinchStartOffsetY + centerY - pinchStartY - ((float) pieceSize / pinchStartPieceSize - 1) * (pinchStartY - pinchStartOffsetY));
                            offsetX = Math.min(0, Math.max(offsetX, viewRect.right - pieceSize * columns));
                            offsetY = Math.min(0, Math.max(offsetY, viewRect.bottom - pieceSize * rows));
                        } else {
                            setStartPieceSize(enlargedPieceSize);
                            viewState = STATE_NORMAL;
                        }
                        pinchStartDistance = 0;
                        if (listener != null)
                            listener.curStateChange(viewState);
                    } else {
                        // 双指平移
                        if (viewState != STATE_NORMAL) {
                            // Panning in the cell states sets offset = start offset + center
                            // movement. Horizontal offsets are kept in [right - columns *
                            // pieceSize, 0].
                            int right = viewRect.right;
                            int minOffsetX = right - columns * pieceSize;
                            int minOffsetY = viewRect.bottom - rows * pieceSize;
                            int newOffsetX = (int) (pinchStartOffsetX + centerX - pinchStartX);
                            offsetX = newOffsetX;
                            int newOffsetY = (int) (pinchStartOffsetY + centerY - pinchStartY);
                            offsetY = newOffsetY;
                            // When an edge clamps, the baseline is rebased to the clamped offset
                            // and current center, so reversing direction moves the grid at once.
                            if (newOffsetX <= 0 && minOffsetX <= 0) {
                                if (newOffsetX < minOffsetX) {
                                    pinchStartOffsetX = offsetX = right - columns * pieceSize;
                                    pinchStartX = centerX;
                                }
                            } else {
                                offsetX = 0;
                                pinchStartOffsetX = 0;
                                pinchStartX = centerX;
                            }
                            if (newOffsetY <= 0 && minOffsetY <= 0) {
                                if (newOffsetY < minOffsetY) {
                                    offsetY = minOffsetY;
                                    pinchStartOffsetY = minOffsetY;
                                    pinchStartY = centerY;
                                }
                            } else {
                                // At the top, the listener's getMistakeBottom value is the largest
                                // offsetY allowed, and it also applies when the grid is shorter
                                // than the view.
                                int mistakeBottom = listener.getMistakeBottom();
                                if (offsetY > mistakeBottom || minOffsetY > 0) {
                                    offsetY = mistakeBottom;
                                    pinchStartOffsetY = mistakeBottom;
                                    pinchStartY = centerY;
                                }
                            }
                            redrawMoving();
                        }
                        // Panning returns here after its incremental redraw, skipping the full
                        // refreshState that zoom changes need.
                        return true;
                    }
                    refreshState();
                }
            } else if (!tutorialMode && touchActive && viewState != STATE_NORMAL) {
                // A single finger in a cell state stitches along the drag. The normal state
                // ignores single-finger moves.
                paintAlongDrag(event);
                hasDragged = true;
            }
        }
        return true;
    }

    /**
     * Runs only in smart mode. It compares the symbol list before and after getShowPieces and
     * reports the changes as PieceChange(added, position, count) entries.
     */
    public void notifyShowPiecesChange() {
        if (!(Boolean) AppSettings.INSTANCE.getSmartMode().getValue())
            return;
        // The old list is copied first because getShowPieces clears and refills the same instance.
        ArrayList<Character> oldList = showPieces != null ? new ArrayList<>(showPieces) :
                new ArrayList<>();
        ArrayList<Character> newList = getShowPieces();
        int i0 = 0, j0 = 0, unchangedNum = 0, diff;
        List<PieceChange> changeList = new ArrayList<>();
        // This is a merge of two ascending lists. Old [0,2,5] and new [0,3,5,7] give: remove 1 at
        // position 1 (symbol 2), add 1 at position 1 (symbol 3), then add 1 at position 3 (symbol
        // 7). Positions count entries kept or added so far.
        while (i0 < oldList.size() && j0 < newList.size()) {
            if (oldList.get(i0) < newList.get(j0)) {
                diff = 0;
                while (i0 < oldList.size() && oldList.get(i0) < newList.get(j0)) {
                    diff++;
                    i0++;
                }
                changeList.add(new PieceChange(false, unchangedNum, diff));
            } else if (oldList.get(i0) > newList.get(j0)) {
                diff = 0;
                while (j0 < newList.size() && oldList.get(i0) > newList.get(j0)) {
                    diff++;
                    j0++;
                }
                changeList.add(new PieceChange(true, unchangedNum, diff));
                unchangedNum += diff;
            } else {
                i0++;
                j0++;
                unchangedNum++;
            }
        }
        if (j0 < newList.size()) {//新增
            diff = newList.size() - j0;
            changeList.add(new PieceChange(true, unchangedNum, diff));
        } else if (i0 < oldList.size()) {//移除
            diff = oldList.size() - i0;
            changeList.add(new PieceChange(false, unchangedNum, diff));
        }
        if (listener != null)
            listener.onShowPiecesChange(changeList, showPieces);
    }

    public void setCrossStitchListener(CrossStitchListener listener) {
        this.listener = listener;
    }

    public void setMysteryMode(boolean mysteryMode) {
        this.mysteryMode = mysteryMode;
    }

    public void setPreViewListener(PatternListener listener) {
        previewListener = listener;
    }

    public void setProtectMode(boolean protectMode) {
        this.protectMode = protectMode;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Re-applies the newest undone batch: recorded erases are erased again and recorded fills are
     * placed again. The batch returns to the tail of undoStack. Returns whether more batches
     * remain to redo.
     */
    public boolean redo() {
        if (!redoStack.isEmpty()) {
            saved = false;
            Set<StitchRecord> removeLast = redoStack.pop();
            undoStack.add(removeLast);
            for (StitchRecord record : removeLast) {
                if (record.isRemove()) {
                    unfillCell(record.getRow(), record.getColumn(), false);
                    previewListener.onPixelVisibleChange(record.getRow(), record.getColumn(), false);
                    clearTileCell(record.getRow(), record.getColumn());
                    checkCharUnfinished(record.getCharPos());
                } else {
                    placeChar(record.getRow(), record.getColumn(), false, record.getCharPos());
                    previewListener.onPixelUpdate(record.getRow(), record.getColumn(),
                            palette.get(record.getCharPos()).getColor(), false);
                    updateTileCell(record.getRow(), record.getColumn());
                    checkCharFinished(record.getCharPos());
                }
            }
            updateProgress();
            invalidate(viewRect);
            previewListener.onInvalidate();
            notifyShowPiecesChange();
        }
        return !redoStack.isEmpty();
    }

    /**
     * Removes only wrong stitches and leaves correct ones in place, zeroes the error count and
     * empties the undo history.
     */
    public void clearAll() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (mistaken[i][j]) {
                    unfillCell(i, j, false);
                    previewListener.onPixelVisibleChange(i, j, false);
                    clearTileCell(i, j);
                }
            }
        }
        errorCount = 0;
        if (listener != null)
            listener.hideMistake();
        undoStack.clear();
        invalidate(viewRect);
        previewListener.onInvalidate();
    }

    /**
     * Enters marking mode through markChar('d'), which clears highlights. 'd' is outside the label
     * range, so touches erase.
     */
    public void enterMarkingMode() {
        markingMode = true;
        markChar('d');
    }

    /**
     * Builds a fresh grid with one cell per bitmap pixel. Each new color gets the next symbol
     * index in row-major scan order and a palette entry with a tinted texture. When the device
     * flag is set, every cell starts filled and only the center cell is left to stitch. Otherwise
     * every cell counts once toward its symbol.
     */
    public List<Integer> loadPattern(Bitmap bitmap) {
        boolean prefilled = AppSettings.INSTANCE.isDeviceFlagSet();
        rows = bitmap.getHeight();
        columns = bitmap.getWidth();
        Map<Integer, Character> colorMap = new HashMap<>(32);
        List<Integer> usedColors = new ArrayList<>(32);
        selectedChar = 0;
        pieceChars = new char[rows][columns];
        filled = new boolean[rows][columns];
        highlighted = new boolean[rows][columns];
        mistaken = new boolean[rows][columns];
        wrongChars = new char[rows][columns];
        if (palette == null) {
            palette = new HashMap<>();
        } else {
            palette.clear();
        }
        int remain;
        if (prefilled) {
            remain = 1;
        } else {
            remain = rows * columns;
        }
        remainCount = remain;
        savedRemain = remain;
        errorCount = 0;
        savedErrors = 0;
        // The first time a color is seen, its entry starts at remaining 1 (0 when prefilled).
        // Later cells of that color add one each.
        char nextChar = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                filled[r][c] = prefilled;
                int pixel = bitmap.getPixel(c, r);
                Character character = colorMap.get(pixel);
                if (character == null) {
                    character = nextChar;
                    usedColors.add(pixel);
                    colorMap.put(pixel, nextChar);
                    ColorSymbol symbol = new ColorSymbol(nextChar, pixel,
                            BitmapTint.tint(patternBitmap, pixel), prefilled ? 0 : 1);
                    palette.put(nextChar, symbol);
                    nextChar++;
                } else if (!prefilled) {
                    palette.get(character).incrementRemain();
                } else if (r == rows / 2 && c == columns / 2) {
                    // 预填充时只留中间一格待填
                    filled[r][c] = false;
                    ColorSymbol symbol = palette.get(character);
                    if (symbol != null)
                        symbol.incrementRemain();
                }
                pieceChars[r][c] = character;
            }
        }
        if (mysteryMode) {
            colorPreviewBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(colorPreviewBitmap).drawColor(0xFF9D9D9D);
        } else {
            colorPreviewBitmap = bitmap;
        }
        previewListener.onBitmapUpdate(rows, columns, colorPreviewBitmap);
        previewSrcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // When prefilled, the order list gets every cell index grouped by symbol, as if stitched
        // color by color.
        fillRecord = new ArrayList<>(4096);
        if (prefilled) {
            for (char ch = 0; ch < palette.size(); ch++) {
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < columns; c++) {
                        if (pieceChars[r][c] == ch)
                            fillRecord.add(columns * r + c);
                    }
                }
            }
        }
        // More than 32 colors cannot be labelled, so the caller gets null, although the grid has
        // already been replaced.
        if (palette.size() > 32)
            return null;
        // If onMeasure already ran, the fitted view is drawn now. Otherwise the first onMeasure
        // does it.
        if (viewBuffer != null) {
            viewState = STATE_NORMAL;
            buildTileBitmap();
            handler.sendEmptyMessage(1);
        }
        return usedColors;
    }

    /**
     * Restores a saved work from its record (size, counts, color count) and its CanvasState
     * (grids, view state, order list). The palette is rebuilt with the texture, and buildColorList
     * then prepares preview, highlights and drawing.
     */
    public List<Integer> loadWork(ProgressRecord work, CanvasState data) {
        rows = work.getRows();
        columns = work.getColumns();
        filled = data.getFillGrid(rows, columns);
        mistaken = data.getErrorGrid(rows, columns);
        // With this flag set, the view is reset to the fitted state at offset 0. Symbols are
        // stored as index plus one, with 0 meaning 'd', so a stored 1 becomes symbol 0.
        if (data.hasFlags(CanvasState.FLAG_LOW_MASK)) {
            viewState = STATE_NORMAL;
            offsetX = 0;
            offsetY = 0;
            selectedChar = 0;
            char[][] savedChars = data.getPieceGrid(rows, columns);
            char[][] savedWrongChars = data.getErrorPieceGrid(rows, columns);
            pieceChars = new char[rows][columns];
            wrongChars = new char[rows][columns];
            // 旧格式中字符下标加 1 保存，0 表示 'd'
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    int ch = savedChars[r][c];
                    if (ch == 0) {
                        pieceChars[r][c] = 'd';
                    } else {
                        pieceChars[r][c] = (char) (ch - 1);
                    }
                    if (mistaken[r][c]) {
                        int wrong = savedWrongChars[r][c];
                        if (wrong == 0) {
                            wrongChars[r][c] = 'd';
                        } else {
                            wrongChars[r][c] = (char) (wrong - 1);
                        }
                    }
                }
            }
        } else {
            // Otherwise the state comes from the low bits of the saved value, and the offsets,
            // selection and symbol grids are read as stored.
            viewState = data.getState() & CanvasState.FLAG_LOW_MASK;
            offsetX = data.getOffsetX();
            offsetY = data.getOffsetY();
            selectedChar = data.getCharValue();
            pieceChars = data.getPieceGrid(rows, columns);
            wrongChars = data.getErrorPieceGrid(rows, columns);
        }
        palette = data.buildSrcMap(patternBitmap, work.getColorNum());
        savedRemain = remainCount = work.getRemainNum();
        savedErrors = errorCount = work.getErrorNum();
        fillRecord = data.getOrderList();
        return buildColorList();
    }

    /**
     * Callbacks from the view to its host. Callers check only some of them for null.
     */
    public interface CrossStitchListener {
        void showMistake(int num);

        void showRemain(int num);

        void hideMistake();

        void hideRemain();

        /**
         * Receives viewState: 0 for normal, 1 for enlarged, 2 for zoomed.
         */
        void curStateChange(int state);

        void setZoom(boolean large);

        void clickableUndo();

        void unClickableRedo();

        void clickableRedo();

        void saveStateChange();

        /**
         * Supplies the largest offsetY allowed when panning pulls the grid down from the top.
         */
        int getMistakeBottom();

        /**
         * Called on every real size change, before the buffers are rebuilt.
         */
        void resetVisibleRect();

        /**
         * Its result is stored in each CanvasState the view builds.
         */
        boolean[] getProtects();

        void onProgressChange(int remain);

        void autoSave();

        void onTouched();

        void onShowPiecesChange(List<PieceChange> changeList,
                                ArrayList<Character> showPieces);

        void onCharFillFinish(char value);

        void onCharFillUnFinish(char value);

    }
}
