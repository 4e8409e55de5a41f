/*
 * Drives the cross-stitch game screen under Robolectric on a 24 x 24 free picture, touching cells
 * with synthetic MotionEvents placed from the view's own cell coordinates. Every test calls
 * open(): it passes the splash, opens home, taps the last free picture and zooms in once. The
 * helpers then select palette balls, tap or drag cells, and fill cells colour by colour. Progress
 * is read as 576 minus getRemainNum, and mistakes are counted apart by getErrorNum. Item counts
 * and settings are read into fields when the test instance is made; restore puts them back and
 * tears down both screens.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.CrossStitchActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.dialog.CoinsDialog;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.view.ColorBallView;
import com.evnelia.app.cross.stitch.view.CrossStitchView3;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Classic mode tools beyond ClassicTest: unpicking, finding, shields (kept on a continued work), info, progress rewards, coins, no ads, drag, auto-save, palette, zoom, preview and toolbar labels. */
@RunWith(RobolectricTestRunner.class)
public class ClassicMoreTest extends AppTest {
    /**
     * JUnit makes a fresh instance for each test, so these hold the values as they stand just
     * before that test; restore writes them back.
     */
    private final int coins = Item.COIN.count(), shields = Item.SHIELD.count(), revises = Item.REVISE.count();
    private final boolean smart = AppSettings.INSTANCE.getSmartMode().getValue();
    /**
     * act, game and view are replaced on each tapLastFree, so after a second call they refer to
     * the new game screen.
     */
    private CrossStitchActivity act;
    private ActivityController<MainActivity> home;
    private ActivityController<CrossStitchActivity> game;
    private CrossStitchView3 view;
    /**
     * Picture id from the started intent's "pid" extra (-1 if absent); it is the key for finding
     * the saved work in WorkRepository.
     */
    private long pid;

    /**
     * Two wrong taps are erased together, and the cost is one coin per erased cell.
     */
    @Test
    public void unpickAllErasesTheMistakesForOneCoinEach() throws Exception {
        open();
        mistakeAt(0, 0);
        mistakeAt(0, 1);
        // A mistake raises the error count but does not lower getRemainNum.
        assertEquals(2, view.getErrorNum());
        act.findViewById(R.id.unpick_all).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.positive).performClick();
        assertEquals(0, view.getErrorNum());
        assertEquals(coins - 2, Item.COIN.count());
        assertFalse(view.getWorkData().getFillGrid(24, 24)[0][0]);
        // 576 = 24 x 24: after the unpick, no cell counts as stitched.
        assertEquals(576, view.getRemainNum());
        // Unpicking everything leaves nothing to undo.
        assertFalse(act.findViewById(R.id.undo).isEnabled());
    }

    /**
     * The unpick button switches the view into marking mode; one tap there clears both the mistake
     * and the fill.
     */
    @Test
    public void unpickModeErasesTappedCell() throws Exception {
        open();
        mistakeAt(0, 0);
        act.findViewById(R.id.unpick).performClick();
        assertTrue(view.isMarkingMode());
        tapCell(0, 0);
        assertEquals(0, view.getErrorNum());
        assertFalse(view.getWorkData().getFillGrid(24, 24)[0][0]);
    }

    @Test
    public void mistakeButtonScrollsToTheMistake() throws Exception {
        open();
        // Taken after the zoom in open(), which has already moved the view away from the origin,
        // so a later return to (0, 0) can only come from the mistake button.
        Point before = view.getOffset();
        mistakeAt(0, 0);
        assertNotEquals(new Point(0, 0), before);
        act.findViewById(R.id.mistake).performClick();
        // Ten idle steps of 100 ms let the scroll finish before the offset is read.
        run(() -> false, 10);
        assertEquals(new Point(0, 0), view.getOffset());
    }

    @Test
    public void remainBadgeScrollsToTheUnfilledCell() throws Exception {
        open();
        char[][] pieces = view.getWorkData().getPieceGrid(24, 24);
        // Each pass selects the next colour and taps all its cells except (0, 0), the only cell
        // where r + c > 0 fails; the loop stops once just that cell is left.
        for (int colour = 0; view.getRemainNum() > 1; colour++) { // every cell but (0, 0)
            selectColour(colour);
            for (int r = 0; r < 24; r++) {
                for (int c = 0; c < 24; c++) if (pieces[r][c] == colour && r + c > 0) tapCell(r, c);
            }
        }
        run(() -> false, 10);
        TextView remain = act.findViewById(R.id.remain);
        assertEquals(View.VISIBLE, remain.getVisibility());
        // The badge shows the cross_stitch_remain format filled in with 1, the single unfilled
        // cell.
        assertEquals(String.format(app.getString(R.string.cross_stitch_remain), 1), remain.getText().toString());
        assertNotEquals(new Point(0, 0), view.getOffset());
        remain.performClick();
        run(() -> false, 10);
        assertEquals(new Point(0, 0), view.getOffset());
    }

    @Test
    public void shieldKeepsOtherColoursOffTheSelectedOne() throws Exception {
        open();
        selectColour(0);
        act.findViewById(R.id.protect).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.free).performClick(); // one shield in stock
        assertEquals(shields - 1, Item.SHIELD.count());
        assertTrue(view.isProtectMode());
        // While the selected colour is shielded, the protect button stays disabled.
        assertFalse(act.findViewById(R.id.protect).isEnabled());
        int[] other = cellNotOf(0);
        tapCell(other[0], other[1]);
        // With colour 0 shielded, a tap on a cell of another colour is blocked outright: no
        // mistake is counted and the cell stays empty.
        assertEquals(0, view.getErrorNum());
        assertFalse(view.getWorkData().getFillGrid(24, 24)[other[0]][other[1]]);
    }

    @Test
    public void shieldsSavedWithTheWorkAreOnWhenItIsContinued() throws Exception {
        open();
        selectColour(1);
        act.findViewById(R.id.protect).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.positive).performClick(); // 50 coins
        selectColour(5); // beyond the 5 colours of the picture record: the transparent cells have a letter too
        act.findViewById(R.id.protect).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.free).performClick(); // one shield in stock
        assertEquals(coins - 50, Item.COIN.count());
        act.findViewById(R.id.back).performClick();
        // Back finishes the game screen; isFinishing is polled for up to 100 steps.
        assertTrue(run(act::isFinishing, 100));

        // back on home as the game screen leaves, and the picture tapped again
        game.pause().stop().destroy();
        // tapLastFree left home paused and stopped, so it is restarted and resumed before the
        // picture can be tapped again.
        home.restart().resume();
        tapLastFree();
        // Both shields come back on the continued work: the one bought with coins and the one
        // taken from stock.
        for (int colour : new int[]{1, 5}) {
            selectColour(colour);
            assertTrue(view.isProtectMode());
            assertFalse(act.findViewById(R.id.protect).isEnabled());
        }
        // Colour 2 was never shielded, so selecting it turns protect mode off and enables the
        // button.
        selectColour(2);
        assertFalse(view.isProtectMode());
        assertTrue(act.findViewById(R.id.protect).isEnabled());
    }

    @Test
    public void infoDialogShowsProgressAndJumpsToAColour() throws Exception {
        open();
        int filled = 0;
        char[][] pieces = view.getWorkData().getPieceGrid(24, 24);
        for (int r = 0; r < 24; r++) {
            // Fills every cell of colour 0 and counts them for the expected percentage.
            for (int c = 0; c < 24; c++) if (pieces[r][c] == 0) { tapCell(r, c); filled++; }
        }
        act.findViewById(R.id.check).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Integer division rounds down: for example, 100 filled cells would give 100 * 100 / 576 =
        // 17%.
        assertEquals(filled * 100 / 576 + "%", ((TextView) info.findViewById(R.id.progress_text)).getText().toString());
        String left = ((TextView) info.findViewById(R.id.remain_1)).getText().toString();
        // The dialog's first ball selects a colour other than 0, and its label equals that
        // colour's remaining count with an x in front.
        info.findViewById(R.id.ball_view_1).performClick();
        assertNotEquals(0, view.getSelectedCharPos());
        assertEquals(left, "x" + view.getRemainCount(view.getSelectedCharPos()));
    }

    @Test
    public void eachProgressSlotTipsOnceAndEarnsItsReward() throws Exception {
        open();
        View tip = act.findViewById(R.id.progress_reward_tip);
        // The tip must first appear after exactly 192 fills, neither earlier nor later.
        assertEquals(192, fillUntil(() -> tip.getVisibility() == View.VISIBLE, 576)); // a third of 576 cells
        claim();
        // Claiming the slot pays 80 coins.
        assertEquals(coins + 80, Item.COIN.count());
        assertTrue(run(() -> new WorkRepository().findLatestWork(pid) != null, 100));
        // The first wait lets a work record exist at all; the second waits until the saved flags
        // reflect the claim.
        assertTrue(run(() -> (new WorkRepository().findLatestWork(pid).getRemoveAd() & 2) != 0, 50)); // slot 0 claimed
        // Filling resumes from 193 until the tip appears again at 384 = 2 x 192.
        assertEquals(384, fillUntil(() -> tip.getVisibility() == View.VISIBLE, 576)); // two thirds, the last slot
        claim();
        // After the second claim, progress is 385; the tip stays hidden, so filling runs on to the
        // 500 limit.
        assertEquals(500, fillUntil(() -> tip.getVisibility() == View.VISIBLE, 500)); // no tip after the last slot
    }

    /**
     * Unlike claim(), no extra cell is filled here: at exactly 192, the info dialog's receive
     * button already pays the reward.
     */
    @Test
    public void slotReachedExactlyIsReceivedFromTheInfoAtOnce() throws Exception {
        open();
        View tip = act.findViewById(R.id.progress_reward_tip);
        assertEquals(192, fillUntil(() -> tip.getVisibility() == View.VISIBLE, 576));
        act.findViewById(R.id.check).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.receive).performClick();
        run(() -> false, 10);
        assertEquals(coins + 80, Item.COIN.count());
        assertTrue(run(() -> new WorkRepository().findLatestWork(pid) != null
                && (new WorkRepository().findLatestWork(pid).getRemoveAd() & 2) != 0, 100)); // slot 0 claimed
    }

    @Test
    public void coinsBroadcastPaysExtraCoinsAndShowsThem() throws Exception {
        open();
        SharedPreferencesUtil.setInt(app, "extra_coins", 30);
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent("com.cross.stitch.joy.show_get_coins_dialog_action").setPackage(app.getPackageName()));
        run(() -> false, 2);
        assertEquals(coins + 30, Item.COIN.count());
        // The -1 default separates a removed key from one written back as 0; 0 is expected.
        assertEquals(0, SharedPreferencesUtil.getInt(app, "extra_coins", -1));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof CoinsDialog && shown.isShowing());
        assertEquals("+30", ((TextView) shown.findViewById(R.id.coins)).getText().toString());
    }

    @Test
    public void removeAdsCostsFiveHundredCoinsAndMarksTheWork() throws Exception {
        open();
        // 600 coins, so the 500-coin purchase succeeds and leaves 100 to check.
        Item.COIN.getValue().setValue(600);
        act.findViewById(R.id.noads).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.positive).performClick();
        assertEquals(100, Item.COIN.count());
        assertEquals(View.GONE, act.findViewById(R.id.noads).getVisibility());
        // The work must be saved first; then its record must carry the ad removal.
        assertTrue(run(() -> new WorkRepository().findLatestWork(pid) != null, 100));
        assertTrue(new WorkRepository().findLatestWork(pid).isAdRemoved());
    }

    @Test
    public void dragFillsEveryCellAlongTheWay() throws Exception {
        open();
        // Drags row 0 from column 0 to 6 with whatever colour open() left selected.
        drag(0, 0, 6);
        boolean[][] filled = view.getWorkData().getFillGrid(24, 24);
        for (int c = 0; c <= 6; c++) assertTrue(filled[0][c]);
        assertFalse(filled[0][7]);
        // Each of the 7 dragged cells counts once, either as a right fill (which lowers
        // getRemainNum) or as a mistake.
        assertEquals(7, 576 - view.getRemainNum() + view.getErrorNum());
        act.findViewById(R.id.undo).performClick(); // the whole drag is one step
        assertEquals(576, view.getRemainNum());
        assertEquals(0, view.getErrorNum());
    }

    @Test
    public void tapJustAboveTheGridStitchesNothing() throws Exception {
        open();
        mistakeAt(12, 12); // the mistake count shows, and the grid's top may come down to it
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two fingers go down at the view's centre, move 5000 px downwards and lift, pulling the
        // grid down as far as it will go.
        view.dispatchTouchEvent(StitchGestureTest.twoFingers(t, MotionEvent.ACTION_DOWN, x, y, 40, 1));
        view.dispatchTouchEvent(StitchGestureTest.twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, 40, 2));
        view.dispatchTouchEvent(StitchGestureTest.twoFingers(t + 20, MotionEvent.ACTION_MOVE, x, y, 40, 2));
        view.dispatchTouchEvent(StitchGestureTest.twoFingers(t + 40, MotionEvent.ACTION_MOVE, x, y + 5000, 40, 2)); // the grid's top row comes down
        view.dispatchTouchEvent(StitchGestureTest.twoFingers(t + 60, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y + 5000, 40, 2));
        view.dispatchTouchEvent(StitchGestureTest.twoFingers(t + 60, MotionEvent.ACTION_UP, x, y + 5000, 40, 1));
        run(() -> false, 3);
        // corner gives the cell's top corner, so p[1] - 2 is 2 px above the top row, and p[1] > 2
        // keeps that point inside the view.
        float[] p = corner(0, 0);
        assertTrue(p[1] > 2); // it stops below the mistake count
        // The right colour for (0, 0) is selected, so only the 2 px offset keeps the tap off the
        // cell.
        selectColour(view.getWorkData().getPieceGrid(24, 24)[0][0]);
        t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0] + 2, p[1] - 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0] + 2, p[1] - 2, 0));
        // Remain stays at 576 and the error count stays at the one from (12, 12): the tap neither
        // stitched a cell nor counted a mistake.
        assertEquals(576, view.getRemainNum());
        assertEquals(1, view.getErrorNum());
    }

    @Test
    public void moreThanHundredChangedCellsSaveTheWorkByThemselves() throws Exception {
        open();
        // Five full rows of 24 cells change 120 cells without leaving the screen.
        for (int r = 0; r < 5; r++) drag(r, 0, 23);
        assertTrue(run(() -> new WorkRepository().findLatestWork(pid) != null, 100));
        run(() -> false, 3);
        ProgressRecord work = new WorkRepository().findLatestWork(pid);
        // The saved record accounts for all 120 cells, each as a right fill or as a mistake.
        assertEquals(120, 576 - work.getRemainNum() + work.getErrorNum());
    }

    @Test
    public void smartPaletteDropsFinishedColours() throws Exception {
        // Set before open(), so the palette starts in smart mode; restore puts the earlier setting
        // back.
        AppSettings.INSTANCE.getSmartMode().setValue(true);
        open();
        // Balls shown while every colour still has cells left.
        Set<Integer> all = balls();
        char[][] pieces = view.getWorkData().getPieceGrid(24, 24);
        for (int r = 0; r < 24; r++) {
            for (int c = 0; c < 24; c++) if (pieces[r][c] == 0) tapCell(r, c);
        }
        act.findViewById(R.id.zoom_in).performClick(); // the palette follows what is left on screen
        run(() -> false, 5);
        Set<Integer> shown = balls();
        assertFalse(shown.contains(0));
        assertEquals(1, view.getSelectedCharPos()); // the selection moves on to the first one shown
        act.findViewById(R.id.ctrl_panel).performClick(); // smart palette off: every colour again
        run(() -> false, 5);
        assertFalse(AppSettings.INSTANCE.getSmartMode().getValue());
        assertEquals(all, balls());
        // The smart palette showed fewer balls than the full one.
        assertTrue(all.size() > shown.size());
    }

    @Test
    public void zoomButtonsStepThroughTheThreeViewStates() throws Exception {
        open(); // enlarged
        View in = act.findViewById(R.id.zoom_in), out = act.findViewById(R.id.zoom_out);
        assertFalse(view.isNormalView());
        // After open()'s zoom in, both buttons work; the zoomed state disables zoom in, and the
        // normal state disables zoom out.
        assertTrue(in.isEnabled() && out.isEnabled());
        in.performClick(); // zoomed
        assertFalse(in.isEnabled());
        out.performClick(); // enlarged
        assertTrue(in.isEnabled() && out.isEnabled());
        out.performClick(); // normal
        run(() -> false, 5);
        assertTrue(view.isNormalView());
        assertFalse(out.isEnabled());
        tapCell(0, 0); // a tap in the normal view fills nothing
        assertEquals(576, view.getRemainNum());
    }

    /** Items and settings live on in the app objects across tests: back to what they were. */
    @After
    public void restore() {
        // the screens leave, so their ad and coins listeners do not answer in later tests
        if (game != null) game.pause().stop().destroy();
        // The game screen leaves before home; tapLastFree left home stopped, so destroy alone ends
        // it.
        if (home != null) home.destroy();
        Item.COIN.getValue().setValue(coins);
        Item.SHIELD.getValue().setValue(shields);
        Item.REVISE.getValue().setValue(revises);
        // open() turned stitch mode off; it is set back to true here.
        AppSettings.INSTANCE.getStitchMode().setValue(true);
        AppSettings.INSTANCE.getSmartMode().setValue(smart);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // labels measured with real fonts
    public void previewThumbnailSitsAboveTheToolbarAndEachToolLabelIsWhole() throws Exception {
        open();
        // The thumbnail's frame is the preview's parent; tools is the bottom control view.
        View frame = (View) act.findViewById(R.id.preview).getParent(), tools = act.findViewById(R.id.control_view);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertTrue(frame.getWidth() > 0 && frame.getTop() >= act.findViewById(R.id.top_bar).getBottom());
        // Translation is added on both sides because the control panel slides in, so the frame
        // must end above the toolbar where both are drawn, not only where they are laid out.
        assertTrue(frame.getBottom() + frame.getTranslationY() <= tools.getTop() + tools.getTranslationY());
        for (int id : new int[]{R.id.mistake, R.id.remain}) {
            View count = act.findViewById(id);
            // The mistake and remain counts sit wholly above the thumbnail.
            assertTrue(count.getBottom() <= frame.getTop());
        }
        act.findViewById(R.id.preview_switch).performClick(); // Preview off
        // Turning preview off makes the frame invisible or gone.
        assertNotEquals(View.VISIBLE, frame.getVisibility());
        Set<String> shown = new HashSet<>();
        ViewGroup bar = act.findViewById(R.id.op_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView item = (TextView) bar.getChildAt(i);
            // Only the lines the view can show are counted, so at most getMaxLines.
            int lines = Math.min(item.getLayout().getLineCount(), item.getMaxLines());
            // The last shown line must end inside the text area (the height less top and bottom
            // padding), so no line is cut.
            assertTrue(item.getLayout().getLineBottom(lines - 1) <= item.getHeight() - item.getTotalPaddingTop() - item.getTotalPaddingBottom());
            // Text up to the end of the last shown line must be the whole label, so no words fall
            // past the visible lines.
            String label = item.getText().subSequence(0, item.getLayout().getLineEnd(lines - 1)).toString();
            assertEquals(item.getText().toString(), label);
            // add returns false on a repeat, so every label must be different; the label itself is
            // the failure message.
            assertTrue(label, shown.add(label));
        }
    }

    /** First launch, home with stitch mode off, a tap on free4 (24 x 24, the last free picture), zoom in once. */
    private void open() throws InterruptedException {
        Intent start = throughSplash();
        // Set before MainActivity is built, so the screens read it from the start.
        AppSettings.INSTANCE.getStitchMode().setValue(false);
        home = Robolectric.buildActivity(MainActivity.class, start).setup();
        tapLastFree();
    }

    /** A tap on free4 on home, the game screen opened over it, zoom in once. */
    private void tapLastFree() throws InterruptedException {
        MainActivity main = home.get();
        // Lets the home lists bind their rows before one is looked up.
        run(() -> false, 5);
        RecyclerView list = main.findViewById(R.id.free_recycler_view);
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.mask).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The picture id is kept for the WorkRepository lookups.
        pid = next.getLongExtra("pid", -1);
        // Pause before the game screen is built and stop after it, the order Android follows when
        // one activity opens over another.
        home.pause(); // home goes to the background as the game screen opens over it
        game = Robolectric.buildActivity(CrossStitchActivity.class, next).setup();
        act = game.get();
        home.stop();
        RecyclerView palette = act.findViewById(R.id.recycler_view);
        // The palette gets its adapter and balls after setup; the wait allows up to 300 steps,
        // each idling 100 ms and sleeping 100 ms of real time.
        assertTrue(run(() -> palette.getAdapter() != null && palette.getChildCount() > 0, 300));
        run(() -> false, 10); // the control panel slides in, then input is taken
        view = act.findViewById(R.id.cross_stitch);
        // Every test starts from this zoomed-in state.
        act.findViewById(R.id.zoom_in).performClick();
        run(() -> false, 5);
    }

    /** Fills cells with their own colour, colour by colour, until done or until that many are filled; gives the number filled. */
    private int fillUntil(BooleanSupplier done, int until) {
        // pieces gives each cell's colour, and right marks the cells already filled correctly when
        // the call starts.
        char[][] pieces = view.getWorkData().getPieceGrid(24, 24);
        boolean[][] right = view.getWorkData().getFillGrid(24, 24);
        for (int colour = 0; colour < 6; colour++) {
            // cell runs over all 576 positions: the row is cell / 24 and the column cell % 24, so
            // cell 50 is (2, 2).
            for (int cell = 0; cell < 576; cell++) {
                if (pieces[cell / 24][cell % 24] != colour || right[cell / 24][cell % 24]) continue;
                // The stop check comes before each tap, so the result is exactly until, or the
                // count at which done first held.
                if (576 - view.getRemainNum() == until || done.getAsBoolean()) return 576 - view.getRemainNum();
                // A ball is clicked only when the colour changes.
                if (view.getSelectedCharPos() != colour) selectColour(colour);
                tapCell(cell / 24, cell % 24);
                // Idling the main looper lets the tip's visibility follow this tap before the next
                // check.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Reached only when no unfilled cell of colours 0 to 5 is left.
        return 576 - view.getRemainNum();
    }

    /** One cell more, then the work info (check button) and the reward it offers for the slot. */
    private void claim() throws InterruptedException {
        // With until one above the current count, exactly one more cell is filled.
        fillUntil(() -> false, 576 - view.getRemainNum() + 1); // the info offers a slot once progress is past it
        act.findViewById(R.id.check).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.receive).performClick();
        run(() -> false, 10);
    }

    /** Fills this cell with the next colour than its own. */
    private void mistakeAt(int row, int column) {
        // Needs a ball for colour + 1 on screen; otherwise selectColour fails the test.
        selectColour(view.getWorkData().getPieceGrid(24, 24)[row][column] + 1);
        tapCell(row, column);
    }

    /**
     * Returns the first cell in row order whose colour differs; fails the test if every cell has
     * that colour.
     */
    private int[] cellNotOf(int colour) {
        char[][] pieces = view.getWorkData().getPieceGrid(24, 24);
        for (int r = 0; r < 24; r++) {
            for (int c = 0; c < 24; c++) if (pieces[r][c] != colour) return new int[]{r, c};
        }
        throw new AssertionError();
    }

    /**
     * Searches only the balls attached to the palette right now, so a colour scrolled out of view
     * is not found and the test fails.
     */
    private void selectColour(int colour) {
        RecyclerView palette = act.findViewById(R.id.recycler_view);
        for (int i = 0; i < palette.getChildCount(); i++) {
            View child = palette.getChildAt(i);
            if (child instanceof ColorBallView && ((ColorBallView) child).position == colour) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no ball " + colour);
    }

    /**
     * Positions of the balls currently on screen, not of the whole adapter.
     */
    private Set<Integer> balls() {
        RecyclerView palette = act.findViewById(R.id.recycler_view);
        Set<Integer> found = new HashSet<>();
        for (int i = 0; i < palette.getChildCount(); i++) {
            View child = palette.getChildAt(i);
            if (child instanceof ColorBallView) found.add((int) ((ColorBallView) child).position);
        }
        return found;
    }

    /**
     * The cell's corner point in view coordinates: the tests add 2 px to land inside the cell and
     * subtract 2 px from y to land above it.
     */
    private float[] corner(int row, int column) {
        return view.buildMovePoints(new int[][]{{row, column}}).get(0);
    }

    /**
     * A plain tap: down and up 50 ms apart at the same point, 2 px into the cell.
     */
    private void tapCell(int row, int column) {
        float[] p = corner(row, column);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0] + 2, p[1] + 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0] + 2, p[1] + 2, 0));
    }

    /** One finger down on (row, from), along the row cell by cell to (row, to), and up, with the selected colour. */
    private void drag(int row, int from, int to) {
        // Event time t + 10 * c grows along the row, and the up at t + 500 comes after the last
        // move for any of the 24 columns.
        long t = SystemClock.uptimeMillis();
        float[] p = corner(row, from);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0] + 2, p[1] + 2, 0));
        for (int c = from + 1; c <= to; c++) {
            p = corner(row, c);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * c, MotionEvent.ACTION_MOVE, p[0] + 2, p[1] + 2, 0));
        }
        // Up is sent at the last point reached; when from equals to, no moves are sent.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, p[0] + 2, p[1] + 2, 0));
    }
}
