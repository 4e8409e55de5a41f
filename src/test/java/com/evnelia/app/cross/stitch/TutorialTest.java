package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.CrossStitchActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.view.ColorBallView;
import com.evnelia.app.cross.stitch.view.StitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Supplier;

import kotlin.Pair;

/**
 * The interactive tutorial in stitch mode (tutorial 2, asset tipData2): its eight steps driven as a user would, through
 * the overlay that takes every touch, and its ends: from home it saves the work, from classic mode it offers to keep
 * stitch mode, and a replay whose picture gets finished closes unsaved. The walk from home runs on a phone's width; the
 * others on a screen wide enough that step 2 asks for every cell of its colour (13 columns of 34 dp after the step-1
 * zoom), which the replay's last stitches rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w450dp-h900dp")
public class TutorialTest extends AppTest {
    private static final int[] STEP = {0, R.string.tutorial_msg_1, R.string.tutorial_msg_2, R.string.tutorial_msg_3,
            R.string.tutorial_msg_4, R.string.tutorial_msg_5, R.string.tutorial_msg_6, R.string.tutorial_msg_7,
            R.string.tutorial_msg_8};
    private static final long RECORD_BITS = 8 | 16 | 32; // what the tutorial screens write into recordState
    private long recordBefore;
    private StitchActivity act;
    private ViewGroup root;
    private StitchView board;
    private int top;

    @Before
    public void keepSettings() {
        for (long bit = 8; bit <= 32; bit <<= 1) {
            if (AppSettings.INSTANCE.getRecordState().hasFlag(bit)) recordBefore |= bit;
        }
        AppSettings.INSTANCE.getVideoTutorial().setValue(false); // the interactive tutorial instead of the clips
    }

    @After
    public void restoreSettings() {
        closeScreens(); // the screens leave before the settings go back
        AppSettings.INSTANCE.getRecordState().removeFlag(RECORD_BITS);
        AppSettings.INSTANCE.getRecordState().addFlag(recordBefore);
        AppSettings.INSTANCE.getVideoTutorial().setValue(true);
        AppSettings.INSTANCE.getStitchMode().setValue(true);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void homeTutorialWalksAllStepsSavesTheWorkAndCloses() throws Exception {
        AppSettings.INSTANCE.getRecordState().removeFlag(32L); // no tutorial work stored yet
        MainActivity main = show(MainActivity.class, throughSplash());
        main.onGotoTutorial(); // the first picture tapped under the home tutorial
        int works = new WorkRepository().listWorks().size();
        open(shadowOf(main).getNextStartedActivity());
        walkSevenSteps();
        assertStep(8);
        assertTrue(run(() -> new WorkRepository().listWorks().size() == works + 1, 50)); // saved once allowed
        ProgressRecord saved = new WorkRepository().listWorks().get(0);
        assertEquals(new PictureRepository().findFirstPictureOfType().getId().longValue(), saved.getPicId());
        assertEquals(board.getRemainCount(), saved.getRemainNum());
        assertTrue(AppSettings.INSTANCE.getRecordState().hasFlag(32L));
        tap(board.getWidth() / 2f, top + board.getHeight() / 2f);
        run(() -> false, 5);
        assertFalse(shows(STEP[8]));
        assertFalse(shows(R.string.tip_skip));
        assertTrue(act.findViewById(R.id.back).isEnabled());
    }

    @Test
    public void classicModeTutorialEndsOfferingToKeepStitchMode() throws Exception {
        throughSplash();
        AppSettings.INSTANCE.getRecordState().addFlag(16L); // an install from before stitch mode
        AppSettings.INSTANCE.getStitchMode().setValue(false);
        long pid = new PictureRepository().findFirstPictureOfType().getId();
        CrossStitchActivity classic = show(CrossStitchActivity.class, new Intent(app, CrossStitchActivity.class).putExtra("pid", pid));
        assertTrue(run(() -> ((ViewGroup) classic.findViewById(R.id.recycler_view)).getChildCount() > 0, 300));
        run(() -> false, 10); // the control panel slides in, then input is taken
        classic.findViewById(R.id.upgrade).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(run(() -> shadowOf(classic).peekNextStartedActivity() != null, 100));
        open(shadowOf(classic).getNextStartedActivity());
        walkSevenSteps();
        Dialog finish = ShadowDialog.getLatestDialog();
        assertTrue(run(finish::isShowing, 5));
        assertEquals(app.getString(R.string.tutorial_finish_message_2), ((TextView) finish.findViewById(R.id.msg)).getText().toString());
        assertFalse(run(() -> shows(STEP[8]), 5)); // the dialog instead of the last step
        finish.findViewById(R.id.confirm).performClick();
        assertTrue(act.isFinishing());
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(StitchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("transmit.flags", 0) & 64); // stitch mode again, without the tutorial
        assertTrue(AppSettings.INSTANCE.getStitchMode().getValue());
    }

    @Test
    public void replayedTutorialPictureFinishedEndsWithoutSaving() throws Exception {
        MainActivity main = show(MainActivity.class, throughSplash());
        main.findViewById(R.id.menu_tips).performClick(); // the drawer's tutorial entry
        int works = new WorkRepository().listWorks().size();
        open(shadowOf(main).getNextStartedActivity());
        walkSevenSteps();
        assertStep(8);
        tap(board.getWidth() / 2f, top + board.getHeight() / 2f);
        run(() -> false, 5);
        tapCells(() -> board.collectUnfilledPoints(6)); // the cells the mistakes left: the last of the picture
        Dialog finish = ShadowDialog.getLatestDialog();
        assertTrue(run(finish::isShowing, 5));
        assertEquals(app.getString(R.string.tutorial_finish_message), ((TextView) finish.findViewById(R.id.msg)).getText().toString());
        finish.findViewById(R.id.confirm).performClick();
        assertTrue(act.isFinishing());
        assertEquals(works, new WorkRepository().listWorks().size());
    }

    private <T extends android.app.Activity> T show(Class<T> screen, Intent intent) throws InterruptedException {
        T shown = start(screen, intent).get();
        run(() -> false, 5);
        return shown;
    }

    /** Opens the stitch screen for the tutorial and waits for its first step. */
    private void open(Intent intent) throws InterruptedException {
        act = show(StitchActivity.class, intent);
        root = act.findViewById(R.id.root);
        board = act.findViewById(R.id.cross_stitch);
        assertStep(1);
        top = ((View) board.getParent()).getTop();
    }

    /** Steps 1 to 7, each done as its message asks, each followed by the next message. */
    private void walkSevenSteps() throws InterruptedException {
        Rect circle = board.cellRectToPixels(new Rect(37, 19, 54, 38)); // the highlighted circle of tutorial 2
        tap(circle.exactCenterX(), top + circle.exactCenterY()); // 1: zoom in
        assertStep(2);
        tapCells(() -> board.collectUnfilledPoints(16)); // 2: the cells the hand taps
        assertStep(3);
        drag(); // 3: move the board
        assertStep(4);
        ViewGroup palette = act.findViewById(R.id.recycler_view);
        for (int i = 0; i < palette.getChildCount(); i++) {
            View ball = palette.getChildAt(i);
            if (ball instanceof ColorBallView && ((ColorBallView) ball).position == 5) tap(ball); // 4: the colour pointed at
        }
        assertEquals(6, board.getCurSelectedPos());
        assertStep(5);
        tapCells(() -> board.collectUnfilledPoints(6)); // 5: the path of that colour
        assertStep(6);
        tap(act.findViewById(R.id.mistake)); // 6: find the mistakes
        assertStep(7);
        tapCells(board::getVisibleErrorPiecePositions); // 7: the wrong stitches pointed at
    }

    private void assertStep(int n) throws InterruptedException {
        assertTrue("step " + n, run(() -> shows(STEP[n]), 50));
    }

    /** Whether the overlay shows the text. */
    private boolean shows(int text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE
                    && ((TextView) child).getText().toString().equals(app.getString(text))) return true;
        }
        return false;
    }

    /** Taps the first of the cells (row, column) on show until none is left, as the board moves under the taps. */
    private void tapCells(Supplier<List<Pair<Integer, Integer>>> cells) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            draw();
            if (cells.get().isEmpty()) return;
            Pair<Integer, Integer> cell = cells.get().get(0);
            float x = Math.min(Math.max(board.columnCenterX(cell.getSecond()), 1), board.getWidth() - 1); // a cell cut by the edge: its visible part
            float y = Math.min(Math.max(board.rowCenterY(cell.getFirst()), 1), board.getHeight() - 1);
            tap(x, top + y);
        }
        throw new AssertionError(cells.get());
    }

    private void tap(View view) throws InterruptedException {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        for (View v = view; v != root; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        tap(x, y);
    }

    /** A touch on the overlay, which takes every touch during the tutorial. */
    private void tap(float x, float y) throws InterruptedException {
        draw();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(() -> false, 1);
    }

    /** One finger moved 150 px up and left across the board, then lifted after a stop. */
    private void drag() throws InterruptedException {
        draw();
        float x = board.getWidth() / 2f, y = top + board.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x - i * 15, y - i * 15, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, x - 150, y - 150, 0)); // held still: no fling
    }

    /** Draws the board as the screen shows it: the tutorial's checks see the cells of the last drawing. */
    private void draw() {
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
