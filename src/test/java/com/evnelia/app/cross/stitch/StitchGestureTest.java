/*
 * Gesture and video-bar tests for stitch mode. Touch events built with MotionEvent.obtain are sent
 * straight to the StitchView, and the results are read back from its cell centres, its remain and
 * error counts, and its fill grid. The pan, pinch, fling and drag-stitch tests each open the
 * picture and zoom in first so that cells are large enough to hit. The pan and fling tests press
 * on a cell whose colour is not the selected one. The video-bar test starts MainActivity with the
 * home intent, then advances the main looper's clock in steps until the bar appears. The value
 * read through getWatchTimes().b() when the instance is built is passed back to c() after each
 * test.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.config.WatchAdConfig;
import com.evnelia.app.cross.stitch.dialog.CoinsCloseDialog;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.Item;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Stitch mode gestures on StitchTest's picture (pan, pinch, fling) and the video bar's coins. The view package is
 * instrumented so that its System.currentTimeMillis (the fling's frame clock) reads the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.evnelia.app.cross.stitch.view")
public class StitchGestureTest extends StitchScreenTest {
    /**
     * Read once per test instance, before the test body runs, so watchTimesBack can pass it back.
     */
    private final int watched = WatchAdConfig.INSTANCE.getWatchTimes().b();

    @After
    public void watchTimesBack() {
        WatchAdConfig.INSTANCE.getWatchTimes().c(watched);
    }

    @Test
    public void dragPansTheBoardWithoutStitching() throws Exception {
        openNew();
        zoomIn();
        int[] from = otherColourNearTheMiddle();
        // The drag goes three cell widths left and two up. Because the press is on a cell of an
        // unselected colour, a stitch there would show in the remain or error count, and the
        // asserts rule both out.
        float x = board.columnCenterX(from[1]), y = board.rowCenterY(from[0]), dx = -3 * cellWidth(), dy = -2 * cellWidth();
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        // The finger stays still for a full second before release, so no velocity is left for a
        // fling.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, x + dx, y + dy, 0)); // held still: no fling
        run(() -> false, 10);
        // The pressed cell's centre must end within 3 px of where the finger stopped.
        assertEquals(x + dx, board.columnCenterX(from[1]), 3); // the cell stays under the finger
        assertEquals(y + dy, board.rowCenterY(from[0]), 3);
        assertEquals(total, board.getRemainCount());
        assertEquals(0, board.getErrorCount());
    }

    @Test
    public void pinchZoomsAboutTheFingers() throws Exception {
        openNew();
        zoomIn();
        // The fingers meet 7 px right of and 5 px above the board's centre.
        float width = cellWidth(), x = board.getWidth() / 2f + 7, y = board.getHeight() / 2f - 5;
        // Expresses the meeting point in cell widths from cell (0, 0)'s centre. For example, with
        // column 0's centre at 100 and a 30 px cell, a meeting point at 250 gives column 5.0; that
        // figure must survive the zoom.
        float column = (x - board.columnCenterX(0)) / width, row = (y - board.rowCenterY(0)) / width; // where the fingers meet
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_DOWN, x, y, 40, 1));
        // The second finger's press carries pointer index 1, shifted into the action's index bits.
        board.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, 40, 2));
        board.dispatchTouchEvent(twoFingers(t + 20, MotionEvent.ACTION_MOVE, x, y, 40, 2));
        // Each finger starts 40 px from the middle (80 px apart) and ends 60 px from it (120 px
        // apart), a ratio of 1.5 that the cell width must match.
        board.dispatchTouchEvent(twoFingers(t + 40, MotionEvent.ACTION_MOVE, x, y, 60, 2)); // fingers 1.5 times as far apart
        // The second finger lifts first, then the last finger lifts with a one-pointer event.
        board.dispatchTouchEvent(twoFingers(t + 60, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, 60, 2));
        board.dispatchTouchEvent(twoFingers(t + 60, MotionEvent.ACTION_UP, x, y, 60, 1));
        run(() -> false, 10);
        assertEquals(1.5, cellWidth() / width, 0.01);
        // With a tolerance of a tenth of a cell, the point between the fingers must keep its
        // column and row after the zoom.
        assertEquals(column, (x - board.columnCenterX(0)) / cellWidth(), 0.1); // the same place stays between the fingers
        assertEquals(row, (y - board.rowCenterY(0)) / cellWidth(), 0.1);
    }

    @Test
    public void flingKeepsTheBoardMoving() throws Exception {
        openNew();
        zoomIn();
        int[] from = otherColourNearTheMiddle();
        float x = board.columnCenterX(from[1]), y = board.rowCenterY(from[0]);
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each move is 12 px further left and 20 ms later: 12 px / 0.02 s = 600 px/s.
        for (int i = 1; i <= 5; i++) { // 600 px/s to the left
            board.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 12 * i, y, 0));
        }
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 60, y, 0));
        // No events follow the release. A column that moves more than one cell further during the
        // ten rounds can only have been carried by a fling.
        float released = board.columnCenterX(from[1]);
        run(() -> false, 10);
        assertTrue(board.columnCenterX(from[1]) + " from " + released, board.columnCenterX(from[1]) < released - cellWidth());
        // The fling must not stitch anything.
        assertEquals(total, board.getRemainCount());
    }

    @Test
    public void eachDragStitchesEveryCellItPassesFromThePress() throws Exception {
        openNew();
        zoomIn();
        // Each run is stored as {row, first column, colour}.
        int[] first = null, second = null; // two runs of four cells of one colour on screen, in different rows
        for (int r = 0; r < pieceOf.length && second == null; r++) {
            // The bound c + 3 keeps all four cells of a run inside the row.
            for (int c = 0; c + 3 < pieceOf[r].length && second == null; c++) {
                int p = pieceOf[r][c];
                // A candidate run needs a stitched colour, all four centres inside the board
                // horizontally, and the row's centre inside it vertically.
                boolean run = p != 0 && board.columnCenterX(c) > 0 && board.columnCenterX(c + 3) < board.getWidth()
                        && board.rowCenterY(r) > 0 && board.rowCenterY(r) < board.getHeight();
                for (int i = 1; i < 4 && run; i++) run = pieceOf[r][c + i] == p;
                if (run && first == null) first = new int[]{r, c, p};
                else if (run && r > first[0] + 1 && p == first[2]) second = new int[]{r, c, p};
            }
        }
        // This line needs both runs to exist on screen after zooming in; if none is found, first
        // is null.
        pick(first[2]);
        for (int[] from : new int[][]{first, second}) {
            float y = board.rowCenterY(from[0]);
            long t = SystemClock.uptimeMillis();
            board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, board.columnCenterX(from[1]), y, 0));
            for (int i = 1; i < 4; i++) {
                // Each move lands on the next cell's centre 50 ms apart, so the drag passes over
                // all four cells from the pressed one.
                board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, board.columnCenterX(from[1] + i), y, 0));
            }
            board.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, board.columnCenterX(from[1] + 3), y, 0));
            run(() -> false, 5);
        }
        // The grid is sized by the picture's rows and columns, matching pieceOf.
        boolean[][] fills = board.getWorkData().getFillGrid(pieceOf.length, pieceOf[0].length);
        for (int[] from : new int[][]{first, second}) {
            for (int i = 0; i < 4; i++) assertTrue(from[0] + "," + (from[1] + i), fills[from[0]][from[1] + i]);
        }
        // Two runs of four cells account for the 8 stitches.
        assertEquals(total - 8, board.getRemainCount()); // no cell outside the two paths
        assertEquals(0, board.getErrorCount());
    }

    @Test
    public void videoBarPaysCoinsForAVideo() throws Exception {
        start(MainActivity.class, home); // loads the ads
        openNew();
        View bar = act.findViewById(R.id.watch_ad);
        assertNotEquals(View.VISIBLE, bar.getVisibility());
        // Up to 30 steps of 5 s give 150 s of looper time, more than the bar's 60 s wait. The loop
        // stops as soon as the bar shows.
        for (int i = 0; i < 30 && bar.getVisibility() != View.VISIBLE; i++) { // the bar's first wait: 60 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertEquals(View.VISIBLE, bar.getVisibility());
        int coins = Item.COIN.count();
        bar.performClick(); // plays the video
        // The coin count must rise by exactly the video bar's reward.
        assertTrue(run(() -> Item.COIN.count() == coins + AppSettings.INSTANCE.getVideoBarCoins(), 100));
        assertTrue(ShadowDialog.getLatestDialog() instanceof CoinsCloseDialog);
        // After one video, b() must read one more than it did when the test began.
        assertEquals(watched + 1, (int) WatchAdConfig.INSTANCE.getWatchTimes().b());
    }

    /** The cell nearest the middle of the board whose colour is stitched but not the one selected. */
    private int[] otherColourNearTheMiddle() {
        // Distances are in pixels from the board's centre. The strict less-than keeps the first
        // cell in row-major order on a tie. The result is null if every stitched cell has the
        // selected colour.
        int[] best = null;
        double nearest = Double.MAX_VALUE;
        for (int r = 0; r < pieceOf.length; r++) {
            for (int c = 0; c < pieceOf[r].length; c++) {
                double d = Math.hypot(board.columnCenterX(c) - board.getWidth() / 2f, board.rowCenterY(r) - board.getHeight() / 2f);
                // getCurSelectedPos is compared directly with pieceOf's colour numbers, as pick
                // does.
                if (pieceOf[r][c] != 0 && pieceOf[r][c] != board.getCurSelectedPos() && d < nearest) {
                    nearest = d;
                    best = new int[]{r, c};
                }
            }
        }
        return best;
    }

    /** A touch event of count fingers, the first half to the left of (x, y), the second half to the right. */
    static MotionEvent twoFingers(long time, int action, float x, float y, float half, int count) {
        // Pointer ids run from 0 to count - 1. With one pointer only the left finger exists; with
        // two, the fingers sit at x - half and x + half on the same y.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x - half : x + half;
            coords[i].y = y;
        }
        // Uses the same time for down and event time, with no meta or button state, a precision of
        // 1 on both axes, and device, edge flags, source and flags all 0.
        return MotionEvent.obtain(time, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
