/*
 * Tests for stitch mode's tools and dialogs. Each test opens the Free picture and acts through
 * StitchActivity's buttons, the board's touch handling, the app's settings and the work
 * repository. Before each test, letter labels are turned on, smart mode off and the error option
 * on, and the earlier letter, smart-lock and lens values are kept. After each test those three are
 * restored, smart mode, the thumbnail and stitch mode are set on, and the error option is set off.
 * Purchases are checked by reading coin or shield counts before and after. Saved works are read
 * back once findLatestWork returns one. Board snapshots drawn into bitmaps measure how many pixels
 * the magnifier changes.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.CrossStitchActivity;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.view.ColorBallView;
import com.evnelia.app.cross.stitch.view.StitchView;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.util.DebugConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stitch mode, more jobs on StitchTest's picture: shield, find mistakes, smart palette, settings, remove ads, work info
 * and milestone claim, tap to recentre, magnifier, preview switch. Native graphics, as in StitchTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StitchMoreTest extends StitchScreenTest {
    /**
     * Values held by each test before seed changes them, for settingsBack to restore.
     */
    private boolean letters, lock, lens;

    @Before
    public void seed() throws Exception {
        letters = AppSettings.INSTANCE.getLetterNumber().getValue();
        // Letters are on at the start, so the settings test can switch them to numbers and see the
        // symbols change.
        AppSettings.INSTANCE.getLetterNumber().setValue(true);
        lock = AppSettings.INSTANCE.getLockSmartMode().getValue();
        lens = AppSettings.INSTANCE.getLensSwitch().getValue();
        // Smart mode starts off, so the palette test can turn it on with one click and check that
        // it became true.
        AppSettings.INSTANCE.getSmartMode().setValue(false);
        AppSettings.INSTANCE.getExistsErrorOpt().setValue(true);
    }

    @After
    public void settingsBack() {
        AppSettings.INSTANCE.getSmartMode().setValue(true);
        AppSettings.INSTANCE.getExistsErrorOpt().setValue(false);
        AppSettings.INSTANCE.getLetterNumber().setValue(letters);
        AppSettings.INSTANCE.getLockSmartMode().setValue(lock);
        AppSettings.INSTANCE.getShowThumbnail().setValue(true);
        AppSettings.INSTANCE.getStitchMode().setValue(true);
        AppSettings.INSTANCE.getLensSwitch().setValue(lens);
    }

    @Test
    public void shieldBoughtWithCoinsKeepsTheColourOffOtherCells() throws Exception {
        openNew();
        zoomIn();
        pick(1);
        int coins = Item.COIN.count();
        act.findViewById(R.id.protect).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.positive).performClick();
        // The coin shield costs 50 coins.
        assertEquals(coins - 50, Item.COIN.count());
        // With colour 1 selected and shielded, a tap on the first cell of colour 2 must change
        // neither count, while a tap on the first cell of colour 1 stitches it.
        tap(cell(2, 0));
        assertEquals(0, board.getErrorCount());
        assertEquals(total, board.getRemainCount());
        tap(cell(1, 0));
        assertEquals(total - 1, board.getRemainCount());
    }

    @Test
    public void freeShieldIsUsedAndSavedWithTheWork() throws Exception {
        openNew();
        zoomIn();
        pick(2);
        int shields = Item.SHIELD.count();
        act.findViewById(R.id.protect).performClick();
        // The free option spends one shield item instead of coins.
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.free).performClick();
        assertEquals(shields - 1, Item.SHIELD.count());
        // Waits for the work to be saved before reading its flags.
        assertTrue(run(() -> new WorkRepository().findLatestWork(picture.getId()) != null, 100)); // saved at once
        ProgressRecord work = new WorkRepository().findLatestWork(picture.getId());
        // The flags are indexed by colour number minus one, as the palette balls are, so shielded
        // colour 2 is index 1 and colour 1 is index 0.
        boolean[] shielded = new WorkRepository().getWorkData(work.getDataId()).getProtecteFlags(colours);
        assertTrue(shielded[1]);
        assertFalse(shielded[0]);
    }

    @Test
    public void mistakeBannerScrollsToTheWrongStitch() throws Exception {
        openNew();
        zoomIn();
        pick(1);
        int[] wrong = cell(2, 0);
        // From a quarter of the way down, finds the first row whose cell a quarter of the way
        // across has a colour above 1, which is a wrong cell while colour 1 is selected. If no row
        // has one, the first cell of colour 2 is used.
        for (int r = pieceOf.length / 4; r < pieceOf.length; r++) { // a wrong cell away from the edges
            if (pieceOf[r][pieceOf[0].length / 4] > 1) {
                wrong = new int[]{r, pieceOf[0].length / 4};
                break;
            }
        }
        tap(wrong);
        assertEquals(1, board.getErrorCount());
        float size = cellWidth();
        // Before the banner is clicked, the wrong cell lies more than three cell widths from the
        // board's centre; afterwards it must be within one.
        assertTrue(distance(wrong) > 3 * size);
        act.findViewById(R.id.mistake).performClick();
        run(() -> false, 10);
        assertTrue(distance(wrong) < size);
    }

    @Test
    public void smartPaletteListsOnlyVisibleColours() throws Exception {
        openNew();
        zoomIn();
        // With smart mode off, every colour has a ball.
        assertEquals(colours, balls().size());
        act.findViewById(R.id.ctrl_panel).performClick();
        run(() -> false, 10);
        assertTrue(AppSettings.INSTANCE.getSmartMode().getValue());
        assertTrue(act.findViewById(R.id.ctrl_panel).isSelected());
        assertEquals(colours, balls().size()); // the list is locked: all colours stay
        RecyclerView palette = act.findViewById(R.id.recycler_view);
        // Adapter position 1 holds the lock button; clicking it clears the lock setting.
        palette.findViewHolderForAdapterPosition(1).itemView.performClick(); // the lock button
        run(() -> false, 10);
        assertFalse(AppSettings.INSTANCE.getLockSmartMode().getValue());
        List<ColorBallView> shown = balls();
        // Once unlocked, fewer balls than colours must show; the message adds the colours seen on
        // screen.
        assertTrue(shown.size() + " of " + colours + " " + visibleColours(), shown.size() < colours);
        for (ColorBallView ball : shown) {
            boolean visible = false;
            for (int r = 0; r < pieceOf.length; r++) {
                for (int c = 0; c < pieceOf[r].length; c++) {
                    // A ball's position plus one is its colour number in pieceOf.
                    if (pieceOf[r][c] == ball.position + 1 && onScreen(r, c)) visible = true;
                }
            }
            assertTrue(visible);
        }
    }

    @Test
    public void numberLabelsChosenInSettingsRelabelTheBoard() throws Exception {
        openNew();
        String[] before = StitchView.symbols();
        act.findViewById(R.id.setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.setting_number).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        TextView first = choose.findViewById(R.id.choose1);
        String numbers = app.getString(R.string.number_letter_choose_number);
        (first.getText().toString().equals(numbers) ? first : choose.findViewById(R.id.choose2)).performClick();
        choose.findViewById(R.id.done).performClick();
        assertFalse(AppSettings.INSTANCE.getLetterNumber().getValue());
        run(() -> false, 3); // listeners hear of it through the main looper
        // The symbol at index 1 must differ once numbers replace letters.
        assertNotEquals(before[1], StitchView.symbols()[1]);
    }

    @Test
    public void settingsSwitchSavesAndOpensClassicMode() throws Exception {
        SharedPreferencesUtil.putInt(app, "debug_config_version_code", 40); // an install older than level 43 keeps the switch
        SharedPreferencesUtil.putInt(app, "debug_config_first_version_code", 40);
        // Re-reads the debug configuration after the stored version codes are changed.
        DebugConfig.init(app);
        openNew();
        zoomIn();
        pick(1);
        // One stitch before switching, so the saved work must show total - 1 cells remaining.
        tap(cell(1, 0));
        shadowOf(app).clearNextStartedActivities();
        act.findViewById(R.id.setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.switch_opt).performClick();
        // Waits until the switch has started another activity, which must be the classic
        // CrossStitchActivity.
        assertTrue(run(() -> shadowOf(app).peekNextStartedActivity() != null, 100));
        assertEquals(CrossStitchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(total - 1, new WorkRepository().findLatestWork(picture.getId()).getRemainNum());
        assertFalse(AppSettings.INSTANCE.getStitchMode().getValue());
    }

    @Test
    public void removeAdsForThisWorkCosts500Coins() throws Exception {
        openNew();
        int coins = Item.COIN.count();
        act.findViewById(R.id.noads).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.positive).performClick();
        // Removing ads for this work costs 500 coins and hides the noads button.
        assertEquals(coins - 500, Item.COIN.count());
        assertEquals(View.GONE, act.findViewById(R.id.noads).getVisibility());
        assertTrue(run(() -> new WorkRepository().findLatestWork(picture.getId()) != null, 100));
        assertTrue(new WorkRepository().findLatestWork(picture.getId()).isAdRemoved());
    }

    @Test
    public void workInfoBallSelectsTheColourNearestToFinish() throws Exception {
        openNew();
        // left[p] counts the cells of colour p; left[0] counts blank cells and is left out of the
        // minimum.
        int[] left = new int[colours + 1];
        for (int[] row : pieceOf) for (int p : row) left[p]++;
        int fewest = Integer.MAX_VALUE;
        for (int p = 1; p <= colours; p++) fewest = Math.min(fewest, left[p]);
        // If the selected colour has the fewest cells, colours are picked from the last one down
        // until it no longer does.
        for (int p = colours; left[board.getCurSelectedPos()] == fewest; p--) pick(p); // start on another colour
        act.findViewById(R.id.check).performClick();
        // The assert compares cell counts, so any colour tied for the fewest cells satisfies it.
        ShadowDialog.getLatestDialog().findViewById(R.id.ball_view_1).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(fewest, left[board.getCurSelectedPos()]);
    }

    @Test
    public void previewSwitchHidesAndShowsThePreview() throws Exception {
        openNew();
        zoomIn();
        View frame = (View) act.findViewById(R.id.preview).getParent();
        assertEquals(View.VISIBLE, frame.getVisibility());
        act.findViewById(R.id.preview_switch).performClick();
        assertFalse(AppSettings.INSTANCE.getShowThumbnail().getValue());
        // The frame becomes INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, frame.getVisibility());
        act.findViewById(R.id.preview_switch).performClick();
        assertEquals(View.VISIBLE, frame.getVisibility());
    }

    @Test
    public void longPressShowsTheMagnifier() throws Exception {
        AppSettings.INSTANCE.getLensSwitch().setValue(true);
        openNew();
        zoomIn();
        int[] blank = null; // a cell without a stitch near the middle, so the press stitches nothing
        // Walks out from the middle row: d = 0, 1, 2, 3, 4, 5 gives rows mid, mid, mid + 1, mid -
        // 1, mid + 2, mid - 2, and so on until a blank on-screen cell is found.
        for (int d = 0; blank == null; d++) {
            int r = pieceOf.length / 2 + d / 2 * (d % 2 == 0 ? 1 : -1);
            for (int c = 0; c < pieceOf[r].length && blank == null; c++) {
                if (pieceOf[r][c] == 0 && onScreen(r, c)) blank = new int[]{r, c};
            }
        }
        Bitmap before = snapshot();
        float x = board.columnCenterX(blank[1]), y = board.rowCenterY(blank[0]);
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        run(() -> false, 10);
        Bitmap held = snapshot();
        assertEquals(total, board.getRemainCount());
        // More pixels than ten cells' area must differ while the finger is held.
        assertTrue(changed(before, held) > 10 * cellWidth() * cellWidth()); // the loupe covers many cells
        // Release comes 1100 ms after the press, without movement.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, x, y, 0));
        run(() -> false, 10);
        // After release, fewer pixels than one cell's area may differ from the first snapshot.
        assertTrue(changed(before, snapshot()) < cellWidth() * cellWidth()); // and goes on release
    }

    /**
     * Counts pixels that differ, iterating over a's size; both bitmaps come from snapshot, so they
     * have the same size.
     */
    private static int changed(Bitmap a, Bitmap b) {
        int changed = 0;
        for (int i = 0; i < a.getWidth(); i++) {
            for (int j = 0; j < a.getHeight(); j++) {
                if (a.getPixel(i, j) != b.getPixel(i, j)) changed++;
            }
        }
        return changed;
    }

    private Bitmap snapshot() {
        // Draws the board at its current size into a new ARGB_8888 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void quickTapOnTheWholePictureZoomsToThatPlace() throws Exception {
        openNew();
        // This test skips zoomIn, so the tap lands on the whole picture; the chosen cell is a
        // quarter of the way down and across.
        int[] place = {pieceOf.length / 4, pieceOf[0].length / 4};
        tap(place);
        run(() -> false, 10);
        // The tap must bring the board to the detail zoom with the cell within one cell width of
        // the centre, without stitching it.
        assertTrue(board.canShowTips());
        assertTrue(distance(place) < cellWidth());
        assertEquals(total, board.getRemainCount());
    }

    private Set<Integer> visibleColours() {
        // A TreeSet keeps the colours sorted for the failure message.
        Set<Integer> seen = new TreeSet<>();
        for (int r = 0; r < pieceOf.length; r++) {
            for (int c = 0; c < pieceOf[r].length; c++) {
                if (pieceOf[r][c] != 0 && onScreen(r, c)) seen.add(pieceOf[r][c]);
            }
        }
        return seen;
    }

    private boolean onScreen(int r, int c) {
        float x = board.columnCenterX(c), y = board.rowCenterY(r);
        // A cell counts as on screen when its centre lies inside the board's bounds, edges
        // included.
        return x >= 0 && y >= 0 && x <= board.getWidth() && y <= board.getHeight();
    }

    /** How far the cell's centre is from the board's centre. */
    private double distance(int[] cell) {
        return Math.hypot(board.columnCenterX(cell[1]) - board.getWidth() / 2f, board.rowCenterY(cell[0]) - board.getHeight() / 2f);
    }
}
