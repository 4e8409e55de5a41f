/*
 * Builds on the stitching-screen test base to check two flows: the wheel's item list, and the spin
 * a large picture's progress unlocks. Every item count is snapshotted before each test and written
 * back after it, so tests that set counts directly leave them as they found them. The second test
 * generates its own photo, so the board size and the share of one colour are known, then fills
 * that colour with one bucket to pass the progress milestones, claims them in order, and follows
 * the wheel's result back into the editor. visibleRedCell picks the cell it taps.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.ImportPhotoActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.TurntableActivity;
import com.evnelia.app.cross.stitch.bean.TurnTableItem;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.dialog.RewardDialog;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.util.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.EnumMap;

/** The lucky wheel's item list, and the spin a large picture's progress reward offers by video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpinMoreTest extends StitchScreenTest {
    /**
     * Filled by keepCounts before each test and read by restore after it.
     */
    private final EnumMap<Item, Integer> counts = new EnumMap<>(Item.class);

    @Before
    public void keepCounts() {
        for (Item item : Item.values()) counts.put(item, item.count());
    }

    @After
    public void restore() {
        for (Item item : Item.values()) item.updateValue(counts.get(item));
    }

    @Test
    public void packagesListsTheOwnedItemCounts() throws Exception {
        // A different count per item makes a swapped or misplaced slot fail.
        Item.IMPORT.updateValue(3);
        Item.BOMB.updateValue(4);
        Item.BUCKET.updateValue(5);
        // The drawer's coin button records the wheel's start; the next line builds the wheel from
        // that intent.
        start(MainActivity.class, home).get().findViewById(R.id.drawer).findViewById(R.id.add_coins).performClick();
        TurntableActivity wheel = start(TurntableActivity.class, shadowOf(app).getNextStartedActivity()).get();
        wheel.findViewById(R.id.packages).performClick();
        Dialog items = ShadowDialog.getLatestDialog();
        assertTrue(items.isShowing());
        Item[] shown = {Item.IMPORT, Item.BOMB, Item.BUCKET}; // shield and unpick only with the error option
        int[] slots = {R.id.item_1, R.id.item_2, R.id.item_3};
        // The second child of each slot is its count label, an x before the count, e.g. x4 for
        // bombs.
        for (int i = 0; i < slots.length; i++) {
            assertEquals("x" + shown[i].count(), ((TextView) ((ViewGroup) items.findViewById(slots[i])).getChildAt(1)).getText().toString());
        }
        assertEquals(View.GONE, items.findViewById(R.id.linear).getVisibility());
        items.findViewById(R.id.cancel).performClick();
        assertFalse(items.isShowing());
    }

    @Test
    public void halfwayOnALargeImportOffersAVideoSpinThatIsCredited() throws Exception {
        start(MainActivity.class, home); // the home screen loads the ads
        // An imported photo, 60% one colour in the middle: at the default size 160 x 106, over 10,000 stitches
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Blue background, then columns 60 to 239 of all 200 rows turn red: 180 of 300 columns,
        // which is the 60%.
        photo.eraseColor(Color.BLUE);
        for (int x = 60; x < 240; x++) for (int y = 0; y < 200; y++) photo.setPixel(x, y, Color.RED);
        // The importer is started with no intent, so it takes the photo from this cache file.
        FileHelper.saveBitmapPng(photo, new File(app.getCacheDir(), "images/import_photo.png"));
        ActivityController<ImportPhotoActivity> importer = start(ImportPhotoActivity.class, null);
        // The controller's setup does not report window focus, so it is sent here before waiting
        // for the preview.
        importer.windowFocusChanged(true);
        TextView colours = importer.get().findViewById(R.id.text_colors);
        assertTrue(run(() -> colours.length() > 0, 100)); // shown with the quantized preview
        Item.IMPORT.updateValue(1);
        importer.get().findViewById(R.id.done).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.free).performClick();
        // The editor's start is recorded only after background work, so it is polled for.
        assertTrue(run(() -> shadowOf(importer.get()).peekNextStartedActivity() != null, 100));
        open(shadowOf(importer.get()).getNextStartedActivity());
        int all = board.getTotalCount();
        // At 160 x 106 the board has 16,960 stitches, inside this range.
        assertTrue(all >= 10000 && all < 30000);

        zoomIn(); // one bucket fills the red band: past both the 80-coin and the spin milestone
        Item.BUCKET.updateValue(1);
        act.findViewById(R.id.bucket).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.free).performClick();
        // The bucket is taken through the dialog's free option, then one tap on a visible red cell
        // floods the band.
        tap(visibleRedCell());
        // With the band about 60% of the board, one fill clears well over half, e.g. about 10,000
        // of 16,960 against the 8,480 needed.
        assertTrue(all - board.getRemainCount() > all / 2);
        // The condition never holds, so the call only lets its budget of 5 pass for progress to
        // settle.
        run(() -> false, 5);

        // Read before claiming, so the 80-coin video reward shows as an exact difference.
        int coins = Item.COIN.count();
        act.findViewById(R.id.check).performClick(); // first the 80 coins, by video
        ShadowDialog.getLatestDialog().findViewById(R.id.receive).performClick();
        assertTrue(run(() -> Item.COIN.count() == coins + 80, 50));
        // With the coin milestone claimed, the next press offers the super wheel.
        act.findViewById(R.id.check).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.super_turntable), ((TextView) info.findViewById(R.id.tip_text)).getText().toString());
        info.findViewById(R.id.view).performClick();

        // The wheel is started from the editor; its intent is kept to hand the result back later.
        Intent spinIntent = shadowOf(act).getNextStartedActivity();
        assertEquals(TurntableActivity.class.getName(), spinIntent.getComponent().getClassName());
        TurntableActivity wheel = start(TurntableActivity.class, spinIntent).get();
        assertTrue(wheel.receivedFlag(262144)); // only the video spin
        View ad = wheel.findViewById(R.id.ad);
        assertTrue(ad.isShown() && ad.isEnabled());
        // Neither the free spin nor the coin spin is on offer.
        assertFalse(wheel.findViewById(R.id.spin).isShown() || wheel.findViewById(R.id.positive).isShown());
        EnumMap<Item, Integer> before = new EnumMap<>(Item.class);
        for (Item item : Item.values()) before.put(item, item.count());
        ad.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the wheel stops within 10 s
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward instanceof RewardDialog && reward.isShowing());
        String prize = ((TextView) reward.findViewById(R.id.text)).getText().toString();
        boolean credited = false;
        for (TurnTableItem unit : TurnTableItem.values()) {
            // No cost is added back here: the video spin takes no coins.
            int gained = unit.getItem().count() - before.get(unit.getItem());
            credited |= gained > 0 && app.getString(unit.getRewardText(), gained).equals(prize);
        }
        // The prize text is the failure message, so a mismatch reports what was shown.
        assertTrue(prize, credited);

        LottieAnimationView played = reward.findViewById(R.id.animation_view);
        // Waits for the prize animation to reach its end before tapping.
        assertTrue(run(() -> played.getProgress() == 1f, 100));
        View content = ((ViewGroup) reward.findViewById(android.R.id.content)).getChildAt(0);
        // A synthetic UP event at (1, 1) on the dialog's root content view.
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)); // closing the prize leaves the wheel
        run(() -> false, 1);
        assertTrue(wheel.isFinishing());
        // Robolectric's Activity.onBackPressed only marks the screen finished; on a device it calls finish(), which hands back the result
        wheel.finish();
        // Delivers the wheel's result code and data to the editor as the framework would for a
        // start made for result.
        shadowOf(act).receiveResult(spinIntent, shadowOf(wheel).getResultCode(), shadowOf(wheel).getResultIntent());
        long pid = act.getIntent().getLongExtra("pid", -1); // the editor marks the spin milestone claimed
        // Polled, because the stored work may update later than the result arrives.
        assertTrue(run(() -> (new WorkRepository().findLatestWork(pid).getRemoveAd() & 4) != 0, 50));
    }

    /** A cell of the red band that the zoomed board shows. */
    private int[] visibleRedCell() {
        // Rows are scanned from the top across the middle half of the columns; the red band spans
        // 20% to 80% of the width, so 25% to 75% lies inside it.
        for (int r = 0; r < board.getRows(); r++) {
            for (int c = board.getColumns() / 4; c < board.getColumns() * 3 / 4; c++) {
                float x = board.columnCenterX(c), y = board.rowCenterY(r);
                // The first cell whose centre falls strictly inside the view is returned, so the
                // tap lands on screen after zooming.
                if (x > 0 && y > 0 && x < board.getWidth() && y < board.getHeight()) return new int[]{r, c};
            }
        }
        // Reached only when the zoom left no red cell on screen.
        throw new AssertionError();
    }
}
