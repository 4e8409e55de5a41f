/*
 * Drives the classic letter-mode editor end to end under Robolectric. Each test goes from the
 * splash to home with stitch mode turned off, taps the last free picture and builds the editor
 * from the intent that home started. It then taps cells with synthetic touch events and checks the
 * remaining count, the fill grid and the rows the repositories store. The fields start and pid
 * carry the home intent and picture id between the helpers, so a test must call open(true) before
 * open(false), which reuses that intent to reach the saved work. An after-hook puts stitch mode
 * back on, because the setting persists from one test to the next.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.CrossStitchActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.activity.TurntableActivity;
import com.evnelia.app.cross.stitch.dao2.GalleryRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.model.PictureRecord;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.view.ColorBallView;
import com.evnelia.app.cross.stitch.view.CrossStitchView3;
import com.evnelia.app.cross.stitch.view.StitchView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Classic (letter) mode: CrossStitchActivity with CrossStitchView3, reached from home with stitch mode off. */
@RunWith(RobolectricTestRunner.class)
public class ClassicTest extends AppTest {
    /**
     * The intent that leads to home. It is set by throughSplash, in open(true) or directly in the
     * stitch-mode test, and reused unchanged by open(false).
     */
    private Intent start;
    /**
     * The picture id taken from the "pid" extra of the intent home starts. awaitWork and the
     * gallery lookup key on it.
     */
    private long pid;

    @Test
    public void freePictureOpensClassicAndSaveWritesWork() throws Exception {
        CrossStitchActivity act = open(true);
        CrossStitchView3 view = act.findViewById(R.id.cross_stitch);
        assertEquals(576, view.getRemainNum()); // free4 is 24 x 24
        zoomIn(act);
        tapCell(view, 0, 0); // colour 0 (selected) is the first cell's colour
        // One correct fill takes the count from 576 to 575.
        assertEquals(575, view.getRemainNum());
        assertTrue(act.findViewById(R.id.undo).isEnabled());
        act.findViewById(R.id.save).performClick();
        // Returns once the save has written a work row for pid.
        ProgressRecord work = awaitWork();
        assertEquals(575, work.getRemainNum());
        // The tapped cell's colour matched the selected one, so the fill is not counted as an
        // error.
        assertEquals(0, work.getErrorNum());
        assertEquals(1, filledCells(work));
        // Reads the stored grid through a fresh repository, not the view, so this checks what was
        // persisted; the grid is indexed [row][column].
        assertTrue(new WorkRepository().getWorkData(work.getDataId()).getFillGrid(24, 24)[0][0]);
        assertTrue(new File(work.getFillBitmap()).length() > 0);
    }

    @Test
    public void savedWorkContinuesAndBackSavesIt() throws Exception {
        CrossStitchActivity first = open(true);
        CrossStitchView3 view = first.findViewById(R.id.cross_stitch);
        zoomIn(first);
        tapCell(view, 0, 0);
        first.findViewById(R.id.save).performClick();
        long wid = awaitWork().getId();

        // Skips the splash and reuses start; home now hands over the saved work, so the editor's
        // intent must carry its id as "wid".
        CrossStitchActivity act = open(false);
        assertEquals(wid, act.getIntent().getLongExtra("wid", -1));
        view = act.findViewById(R.id.cross_stitch);
        assertEquals(575, view.getRemainNum());
        assertTrue(view.getWorkData().getFillGrid(24, 24)[0][0]);
        // Cell (0, 0) is already filled, so this picks the first unfilled cell of colour 0 in
        // row-major order.
        int[] cell = otherCellOf(view, 0);
        selectColour(act, 0);
        tapCell(view, cell[0], cell[1]);
        act.findViewById(R.id.back).performClick();
        // Back both saves and finishes the activity; the wait lasts until finishing is reported.
        assertTrue(run(act::isFinishing, 100));
        ProgressRecord work = new WorkRepository().getWork(wid);
        // A second fill on top of the reloaded work: 575 - 1 = 574, with two cells stored.
        assertEquals(574, work.getRemainNum());
        assertEquals(2, filledCells(work));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the stitch board draws bitmaps into bitmaps, too much for the legacy canvas
    public void switchToStitchModeSavesAndOpensSameWork() throws Exception {
        CrossStitchActivity act = open(true);
        CrossStitchView3 view = act.findViewById(R.id.cross_stitch);
        zoomIn(act);
        tapCell(view, 0, 0);
        // The upgrade button saves the work and hands it to the stitch editor.
        act.findViewById(R.id.upgrade).performClick();
        // Waits until the editor has started the next activity.
        assertTrue(run(() -> shadowOf(act).peekNextStartedActivity() != null, 100));
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(StitchActivity.class.getName(), next.getComponent().getClassName());
        ProgressRecord work = new WorkRepository().findLatestWork(pid);
        // The stitch editor must receive the id of the work that the switch just saved.
        assertEquals(work.getId().longValue(), next.getLongExtra("wid", -1));
        assertEquals(575, work.getRemainNum());
        assertTrue(AppSettings.INSTANCE.getStitchMode().getValue());
        StitchActivity stitch = Robolectric.buildActivity(StitchActivity.class, next).setup().get();
        RecyclerView palette = stitch.findViewById(R.id.recycler_view);
        // The palette has children only once the stitch editor has finished loading the work.
        assertTrue(run(() -> palette.getAdapter() != null && palette.getChildCount() > 0, 300));
        StitchView board = stitch.findViewById(R.id.cross_stitch);
        // The stitch board reports the same 575 that the classic save stored.
        assertEquals(575, board.getRemainCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the stitch board draws bitmaps into bitmaps
    public void workSavedInStitchModeOpensInClassicMode() throws Exception {
        // This test does not go through open(true), so it fetches its own home intent.
        start = throughSplash();
        // With stitch mode on, a tap on the free picture opens StitchActivity instead of the
        // classic editor.
        AppSettings.INSTANCE.getStitchMode().setValue(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        run(() -> false, 5);
        StitchActivity stitch = Robolectric.buildActivity(StitchActivity.class, tapLastFree(main, StitchActivity.class)).setup().get();
        RecyclerView balls = stitch.findViewById(R.id.recycler_view);
        assertTrue(run(() -> balls.getChildCount() > 0, 300));
        run(() -> false, 10);
        StitchView board = stitch.findViewById(R.id.cross_stitch);
        stitch.findViewById(R.id.zoom_in).performClick();
        run(() -> false, 10);
        // Reads the picture asset itself to find which cell the stitch board treats as the first
        // coloured one.
        Bitmap picture = BitmapFactory.decodeStream(app.getAssets().open("pictures/free4.png"));
        // Scans pixels in row-major order: index cell maps to column cell % 24 and row cell / 24,
        // skipping pixels equal to 0. For example, if pixels 0 and 1 are 0, cell becomes 2, which
        // is column 2, row 0.
        int cell = 0;
        while (picture.getPixel(cell % 24, cell / 24) == 0) cell++; // the first stitch cell has colour 1
        // Only the palette's attached children are searched; the ball at adapter position 0 is
        // clicked.
        for (int i = 0; i < balls.getChildCount(); i++) {
            View child = balls.getChildAt(i);
            if (child instanceof ColorBallView && ((ColorBallView) child).position == 0) child.performClick(); // colour 1
        }
        // Converts the cell's column and row into the board's own touch coordinates.
        float x = board.columnCenterX(cell % 24), y = board.rowCenterY(cell / 24);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a single tap.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        stitch.findViewById(R.id.save).performClick();
        ProgressRecord work = awaitWork();
        // One stitch is saved, so the remaining count is the board's total minus one.
        assertEquals(board.getTotalCount() - 1, work.getRemainNum());

        // open(false) turns stitch mode off again, so the same work now opens in the classic
        // editor.
        CrossStitchActivity act = open(false);
        CrossStitchView3 view = act.findViewById(R.id.cross_stitch);
        assertEquals(work.getRemainNum(), view.getRemainNum());
        // The fill grid is indexed [row][column], so the row is cell / 24 and the column is cell %
        // 24.
        assertTrue(view.getWorkData().getFillGrid(24, 24)[cell / 24][cell % 24]);
    }

    @Test
    public void undoAndRedoTakeBackAndRestoreTheFill() throws Exception {
        CrossStitchActivity act = open(true);
        CrossStitchView3 view = act.findViewById(R.id.cross_stitch);
        zoomIn(act);
        tapCell(view, 0, 0);
        // Undo returns the count to 576, clears the cell and, with nothing left to undo, disables
        // the undo button.
        act.findViewById(R.id.undo).performClick();
        assertEquals(576, view.getRemainNum());
        assertFalse(view.getWorkData().getFillGrid(24, 24)[0][0]);
        assertFalse(act.findViewById(R.id.undo).isEnabled());
        assertTrue(act.findViewById(R.id.redo).isEnabled());
        // Redo reapplies the fill; with a single step the redo stack is then empty and its button
        // disabled.
        act.findViewById(R.id.redo).performClick();
        assertEquals(575, view.getRemainNum());
        assertTrue(view.getWorkData().getFillGrid(24, 24)[0][0]);
        assertFalse(act.findViewById(R.id.redo).isEnabled());
    }

    @Test
    public void finishingCopiesPictureToGalleryAndOpensTurntable() throws Exception {
        CrossStitchActivity act = open(true);
        CrossStitchView3 view = act.findViewById(R.id.cross_stitch);
        zoomIn(act);
        act.findViewById(R.id.save).performClick(); // finishing needs a work row
        long wid = awaitWork().getId();
        // Gives the save time to finish before the piece grid is read.
        run(() -> false, 3);
        // The colour index of every cell, indexed [row][column].
        char[][] pieces = view.getWorkData().getPieceGrid(24, 24);
        // Walks colour indices upward from 0 until nothing remains. Each pass selects that colour
        // and taps every cell that has it; a colour with no palette ball makes selectColour throw.
        for (char colour = 0; view.getRemainNum() > 0; colour++) {
            selectColour(act, colour);
            for (int r = 0; r < 24; r++) {
                for (int c = 0; c < 24; c++) {
                    if (pieces[r][c] == colour) tapCell(view, r, c);
                }
            }
        }
        // Finishing the last cell starts the turntable screen.
        assertTrue(run(() -> shadowOf(act).peekNextStartedActivity() != null, 300));
        assertEquals(TurntableActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // The work row is marked finished with the value 1.
        assertEquals(1, new WorkRepository().getWork(wid).getFinished());
        // The gallery copy is looked up by the picture id saved in pid.
        PictureRecord gallery = new GalleryRepository().findByPicId(pid);
        assertNotNull(gallery);
        // The copy must sit directly in the app's files/gallery folder and be non-empty.
        assertEquals(new File(app.getFilesDir(), "gallery"), new File(gallery.getPath()).getParentFile());
        assertTrue(new File(gallery.getPath()).length() > 0);
    }

    @Test
    public void tipExtraStartsTheTutorial() throws Exception {
        throughSplash();
        // The "tip" extra set to true makes the editor run its tutorial on start.
        CrossStitchActivity act = Robolectric.buildActivity(CrossStitchActivity.class,
                new Intent(app, CrossStitchActivity.class).putExtra("tip", true)).setup().get();
        ViewGroup root = act.findViewById(R.id.root);
        // Waits until the first tutorial message is visible anywhere under the root.
        assertTrue(run(() -> hasText(root, app.getString(R.string.tip_msg_1)), 300));
        assertTrue(hasText(root, app.getString(R.string.tip_skip)));
        // Back stays disabled while the tutorial runs.
        assertFalse(act.findViewById(R.id.back).isEnabled());
    }

    /** The setting lives on in the app object across tests: back to its default. */
    @After
    public void stitchModeBack() {
        AppSettings.INSTANCE.getStitchMode().setValue(true);
    }

    /** Home (after a first launch when asked) with stitch mode off, then a tap on free4, the last free picture. */
    private CrossStitchActivity open(boolean firstLaunch) throws InterruptedException {
        // Only a first launch passes the splash and stores start; otherwise the stored intent is
        // reused.
        if (firstLaunch) start = throughSplash();
        // Set before home is built, so the free picture opens the classic editor.
        AppSettings.INSTANCE.getStitchMode().setValue(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        run(() -> false, 5);
        // tapLastFree asserts that the classic editor is the screen being started.
        CrossStitchActivity act = Robolectric.buildActivity(CrossStitchActivity.class, tapLastFree(main, CrossStitchActivity.class)).setup().get();
        RecyclerView palette = act.findViewById(R.id.recycler_view);
        // Waits until the palette adapter is set and has laid out balls, which marks the end of
        // loading.
        assertTrue(run(() -> palette.getAdapter() != null && palette.getChildCount() > 0, 300));
        run(() -> false, 10); // the control panel slides in, then input is taken
        return act;
    }

    /**
     * Clicks the zoom-in button, then lets five rounds of run pass before any cell is tapped.
     */
    private static void zoomIn(CrossStitchActivity act) throws InterruptedException {
        act.findViewById(R.id.zoom_in).performClick();
        run(() -> false, 5);
    }

    private Intent tapLastFree(MainActivity main, Class<?> screen) {
        RecyclerView list = main.findViewById(R.id.free_recycler_view);
        // The last adapter position holds free4; its holder must already be laid out, or
        // findViewHolderForAdapterPosition returns null.
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.mask).performClick();
        // Takes the intent that the mask click started; getNextStartedActivity also removes it
        // from the shadow's queue.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Defaults to -1 if the extra is missing.
        pid = next.getLongExtra("pid", -1);
        return next;
    }

    private ProgressRecord awaitWork() throws InterruptedException {
        // Waits until a work row exists for pid, then runs three more rounds before reading it
        // again.
        assertTrue(run(() -> new WorkRepository().findLatestWork(pid) != null, 100));
        run(() -> false, 3);
        return new WorkRepository().findLatestWork(pid);
    }

    /**
     * Counts the true cells in the stored 24 x 24 fill grid of the work's data.
     */
    private static int filledCells(ProgressRecord work) {
        int n = 0;
        for (boolean[] row : new WorkRepository().getWorkData(work.getDataId()).getFillGrid(24, 24)) {
            for (boolean filled : row) if (filled) n++;
        }
        return n;
    }

    /**
     * Returns {row, column} of the first unfilled cell of the given colour in row-major order, and
     * fails the test if there is none.
     */
    private static int[] otherCellOf(CrossStitchView3 view, int colour) {
        char[][] pieces = view.getWorkData().getPieceGrid(24, 24);
        boolean[][] filled = view.getWorkData().getFillGrid(24, 24);
        for (int r = 0; r < 24; r++) {
            for (int c = 0; c < 24; c++) if (pieces[r][c] == colour && !filled[r][c]) return new int[]{r, c};
        }
        throw new AssertionError();
    }

    /** Taps the palette ball of this colour. */
    private static void selectColour(CrossStitchActivity act, int colour) {
        RecyclerView palette = act.findViewById(R.id.recycler_view);
        // Only balls currently attached to the RecyclerView can be found; a ball that is not laid
        // out makes this throw.
        for (int i = 0; i < palette.getChildCount(); i++) {
            View child = palette.getChildAt(i);
            if (child instanceof ColorBallView && ((ColorBallView) child).position == colour) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no ball " + (int) colour);
    }

    private static void tapCell(CrossStitchView3 view, int row, int column) {
        // For a single cell, buildMovePoints yields the cell's corner in view coordinates; tapping
        // 2 px inside keeps the touch within that cell.
        float[] corner = view.buildMovePoints(new int[][]{{row, column}}).get(0);
        tap(view, corner[0] + 2, corner[1] + 2);
    }

    private static void tap(View view, float x, float y) {
        // Both events share the same down time; the up event comes 50 ms later at the same point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Depth-first search that matches only a visible TextView with exactly this text; any other
     * leaf view returns false.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE && text.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
