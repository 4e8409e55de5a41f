package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.CrossStitchActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.view.ColorBallView;
import com.evnelia.app.cross.stitch.view.CrossStitchView3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Classic mode on free4 (24 x 24, transparent cells): the progress tip at each slot, and shields on a continued work. */
@RunWith(RobolectricTestRunner.class)
public class ClassicTipTest extends AppTest {
    private final int coins = Item.COIN.count(), shields = Item.SHIELD.count();
    private Intent start;
    private CrossStitchActivity act;
    private CrossStitchView3 view;
    private int filled;

    @Test
    public void eachProgressSlotTipsOnceAndNoneAfterTheLast() throws Exception {
        open(true);
        View tip = act.findViewById(R.id.progress_reward_tip);
        assertEquals(192, fillUntil(() -> tip.getVisibility() == View.VISIBLE, 576)); // a third of 576 cells
        claim();
        assertEquals(384, fillUntil(() -> tip.getVisibility() == View.VISIBLE, 576)); // two thirds, the last slot
        claim();
        assertEquals(500, fillUntil(() -> tip.getVisibility() == View.VISIBLE, 500)); // no tip after the last slot
    }

    @Test
    public void shieldsSavedWithTheWorkAreOnWhenItIsContinued() throws Exception {
        open(true);
        selectColour(1);
        act.findViewById(R.id.protect).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.positive).performClick(); // 50 coins
        selectColour(5); // beyond the 5 colours of the picture record: the transparent cells have a letter too
        act.findViewById(R.id.protect).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.free).performClick(); // one shield in stock
        assertEquals(coins - 50, Item.COIN.count());
        act.findViewById(R.id.back).performClick();
        assertTrue(run(act::isFinishing, 100));

        open(false);
        for (int colour : new int[]{1, 5}) {
            selectColour(colour);
            assertTrue(view.isProtectMode());
            assertFalse(act.findViewById(R.id.protect).isEnabled());
        }
        selectColour(2);
        assertFalse(view.isProtectMode());
        assertTrue(act.findViewById(R.id.protect).isEnabled());
    }

    /** Items and settings live on in the app objects across tests: back to what they were. */
    @After
    public void restore() {
        Item.COIN.getValue().setValue(coins);
        Item.SHIELD.getValue().setValue(shields);
        AppSettings.INSTANCE.getStitchMode().setValue(true);
    }

    /** Home (after a first launch when asked) with stitch mode off, a tap on free4, the last free picture, zoom in once. */
    private void open(boolean firstLaunch) throws InterruptedException {
        if (firstLaunch) start = throughSplash();
        AppSettings.INSTANCE.getStitchMode().setValue(false);
        MainActivity main = start(MainActivity.class, start).get();
        run(() -> false, 5);
        RecyclerView list = main.findViewById(R.id.free_recycler_view);
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.mask).performClick();
        act = start(CrossStitchActivity.class, shadowOf(main).getNextStartedActivity()).get();
        RecyclerView palette = act.findViewById(R.id.recycler_view);
        assertTrue(run(() -> palette.getAdapter() != null && palette.getChildCount() > 0, 300));
        run(() -> false, 10); // the control panel slides in, then input is taken
        view = act.findViewById(R.id.cross_stitch);
        act.findViewById(R.id.zoom_in).performClick();
        run(() -> false, 5);
    }

    /** Fills cells with their own colour, colour by colour, until done or until filled cells; gives the number filled. */
    private int fillUntil(BooleanSupplier done, int until) {
        char[][] pieces = view.getWorkData().getPieceGrid(24, 24);
        boolean[][] right = view.getWorkData().getFillGrid(24, 24);
        for (int colour = 0; colour < 6; colour++) {
            for (int cell = 0; cell < 576; cell++) {
                if (pieces[cell / 24][cell % 24] != colour || right[cell / 24][cell % 24]) continue;
                if (filled == until || done.getAsBoolean()) return filled;
                if (view.getSelectedCharPos() != colour) selectColour(colour);
                tapCell(cell / 24, cell % 24);
                shadowOf(Looper.getMainLooper()).idle();
                filled++;
            }
        }
        return filled;
    }

    /** One cell more, then the work info (check button) and the reward it offers for the slot. */
    private void claim() throws InterruptedException {
        fillUntil(() -> false, filled + 1); // the info offers a slot once progress is past it
        act.findViewById(R.id.check).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.receive).performClick();
        run(() -> false, 10);
    }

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

    private void tapCell(int row, int column) {
        float[] corner = view.buildMovePoints(new int[][]{{row, column}}).get(0);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, corner[0] + 2, corner[1] + 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, corner[0] + 2, corner[1] + 2, 0));
    }
}
