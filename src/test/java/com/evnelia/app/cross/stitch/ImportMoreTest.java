/*
 * Checks the import screen on a photo written where the album leaves its crop: the 90-degree
 * rotate, reset and free rotation through the degree scale, the quantized preview's size and
 * colour count, the filter list with dithering, and paying for the import with coins or a free
 * import. Every check reads the preview bitmap out of the edit view by reflection, and next()
 * waits until a new bitmap object replaces the one seen before, so each step is compared with the
 * preview it produced. Native graphics mode makes the pixel reads real, and setUp and tearDown
 * save and restore the import and coin counts the payment tests change.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.CrossStitchActivity;
import com.evnelia.app.cross.stitch.activity.ImportPhotoActivity;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.activity.TurntableActivity;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.evnelia.app.cross.stitch.widget.EditPhotoView;
import com.google.android.material.tabs.TabLayout;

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
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/** The import screen: rotating the photo, the quantized preview, the filters, and paying for the import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportMoreTest extends AppTest {
    /**
     * Import items and coins as each test starts, put back when it ends.
     */
    private int imports, coins;

    @Before
    public void setUp() {
        imports = Item.IMPORT.count();
        coins = Item.COIN.count();
    }

    @After
    public void tearDown() {
        // Restoring both keeps the counts the payment tests set from reaching the next test.
        Item.IMPORT.updateValue(imports);
        Item.COIN.updateValue(coins);
    }

    @Test
    public void rotateByNinetyResetAndRotateFreely() throws Exception {
        // top-left quarter red, the rest blue
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // On 300 by 200 pixels the red block is x below 150 and y below 100, the top-left quarter.
        for (int x = 0; x < 150; x++) for (int y = 0; y < 100; y++) photo.setPixel(x, y, Color.RED);
        ImportPhotoActivity screen = open(photo);
        Bitmap before = preview(screen);
        // Fractions keep the checks independent of the preview's pattern size.
        assertTrue(red(before, 0.25f, 0.25f) && !red(before, 0.75f, 0.25f));

        screen.findViewById(R.id.rotate).performClick(); // 90° clockwise: the red quarter goes top right
        // Turned clockwise, point (x, y) of a 300 by 200 image goes to (199 - y, x) of a 200 by
        // 300 one, so red covers x from 100 and y below 150, and (0.75, 0.25) falls inside it.
        Bitmap turned = next(screen, before);
        assertTrue(red(turned, 0.75f, 0.25f) && !red(turned, 0.25f, 0.25f));

        screen.findViewById(R.id.reset).performClick();
        // Reset undoes the turn, bringing red back to the top left.
        Bitmap reset = next(screen, turned);
        assertTrue(red(reset, 0.25f, 0.25f) && !red(reset, 0.75f, 0.25f));

        // dragging the scale nine ticks (5° each) turns it 45°: the red quarter becomes the top wedge
        View scale = screen.findViewById(R.id.degree_scale_view);
        // One tick is width/19: with a 380-pixel scale x0 is 95 and dx is 180, 20 pixels to a
        // tick.
        float x0 = scale.getWidth() / 4f, dx = 9 * scale.getWidth() / 19f;
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, x0}, {MotionEvent.ACTION_MOVE, x0 + dx}, {MotionEvent.ACTION_UP, x0 + dx}}) {
            // Each event is obtained at y 5 with no meta state; down, move and up make one drag.
            scale.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) e[0], e[1], 5, 0));
        }
        Bitmap free = next(screen, reset);
        // After 45 degrees the red corner points up, so a point near the top centre is red while
        // the old top-left sample is not.
        assertTrue(red(free, 0.5f, 0.125f) && !red(free, 0.25f, 0.25f));
    }

    @Test
    public void previewHasAtMostChosenOpaqueColoursAtPatternSize() throws Exception {
        ImportPhotoActivity screen = open(gradient());
        // Tapping the start of the colour bar picks its lowest count, 8.
        tap(screen.findViewById(R.id.seek_bar_colors), 0f);
        run(() -> false, 5);
        int colorNum = Integer.parseInt(text(screen, R.id.text_colors));
        assertEquals(8, colorNum);
        Bitmap preview = preview(screen);
        // The stitches label reads the preview's width x height, so the preview has one pixel per
        // stitch.
        assertEquals(text(screen, R.id.text_stitches), preview.getWidth() + " x " + preview.getHeight());
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < preview.getWidth(); x++) for (int y = 0; y < preview.getHeight(); y++) colours.add(preview.getPixel(x, y));
        // Every colour must be fully opaque, and more than one but no more than 8 may appear.
        for (int c : colours) assertEquals(255, Color.alpha(c));
        assertTrue(colours.size() > 1 && colours.size() <= colorNum);
    }

    @Test
    public void filtersListedAndDitherDithersThePreview() throws Exception {
        ImportPhotoActivity screen = open(gradient());
        Bitmap none = preview(screen);
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab 1 shows the filter list.
        run(() -> false, 3);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        int[] names = {R.string.filter_none, R.string.filter_dither, R.string.filter_amaro, R.string.filter_brannan,
                R.string.filter_hudson, R.string.filter_inkwell, R.string.filter_lomofi};
        assertEquals(names.length, list.getAdapter().getItemCount());
        Bitmap last = none;
        for (int i = 1; i < names.length; i++) {
            // Scrolling first makes sure row i has a view holder to click.
            list.scrollToPosition(i);
            run(() -> false, 2);
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(app.getString(names[i]), ((TextView) item.findViewById(R.id.text)).getText().toString());
            item.findViewById(R.id.mask).performClick();
            // last is the preview before this click, so next waits for the bitmap this filter
            // made.
            Bitmap shown = next(screen, last);
            assertEquals(View.VISIBLE, item.findViewById(R.id.select).getVisibility());
            if (i == 1) assertTrue(changes(shown) > 2 * changes(none)); // error diffusion scatters the colours
            else assertTrue(shown.sameAs(none)); // the host's GPU filter gives back its input
            // Each filter is compared with the unfiltered preview, not with the previous filter's.
            last = shown;
        }
    }

    @Test
    public void tooFewCoinsOpensLuckySpin() throws Exception {
        Item.IMPORT.updateValue(0);
        // No free import and 100 coins, too few to pay.
        Item.COIN.updateValue(100);
        ImportPhotoActivity screen = open(gradient());
        screen.findViewById(R.id.done).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        run(() -> false, 3);
        // The lucky spin starts instead of the editor, and the 100 coins stay.
        assertEquals(TurntableActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(100, Item.COIN.count());
    }

    @Test
    public void freeImportSpendsAnItemNotCoins() throws Exception {
        Item.IMPORT.updateValue(1);
        Item.COIN.updateValue(1000);
        ImportPhotoActivity screen = open(gradient());
        screen.findViewById(R.id.done).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // With a free import left the coin button is hidden and the free button pays.
        assertEquals(View.GONE, dialog.findViewById(R.id.positive).getVisibility());
        dialog.findViewById(R.id.free).performClick();
        // The editor is polled for, up to 50 rounds, before the intent is read.
        assertTrue(run(() -> shadowOf(screen).peekNextStartedActivity() != null, 50));
        // Which editor opens follows the stitch mode setting.
        Class<?> editor = AppSettings.INSTANCE.getStitchMode().getValue() ? StitchActivity.class : CrossStitchActivity.class;
        assertEquals(editor.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, Item.IMPORT.count());
        assertEquals(1000, Item.COIN.count());
    }

    /** The crop the album leaves, then the import screen with its first preview. */
    private ImportPhotoActivity open(Bitmap photo) throws Exception {
        // The photo is written to the cache file the import screen loads when it starts.
        FileHelper.saveBitmapPng(photo, new File(app.getCacheDir(), "images/import_photo.png"));
        ActivityController<ImportPhotoActivity> controller = Robolectric.buildActivity(ImportPhotoActivity.class).setup();
        // Window focus is given as on a device before the wait for the first preview.
        controller.windowFocusChanged(true);
        ImportPhotoActivity screen = controller.get();
        assertTrue(run(() -> preview(screen) != null, 50));
        return screen;
    }

    private static Bitmap gradient() {
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Red rises across x and green down y with blue fixed at 128; pixel (150, 100) is (127,
        // 127, 128), smooth shades that quantizing must reduce.
        for (int x = 0; x < 300; x++) for (int y = 0; y < 200; y++) photo.setPixel(x, y, Color.rgb(x * 255 / 300, y * 255 / 200, 128));
        return photo;
    }

    /** The quantized bitmap the edit view shows, or null while it shows the photo. */
    private static Bitmap preview(ImportPhotoActivity screen) {
        try {
            // importedBitmap is private, so it is read by reflection; a missing field fails the
            // test through the AssertionError.
            Field f = EditPhotoView.class.getDeclaredField("importedBitmap");
            f.setAccessible(true);
            return (Bitmap) f.get(screen.findViewById(R.id.edit_photo_view));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Bitmap next(ImportPhotoActivity screen, Bitmap old) throws InterruptedException {
        // Object identity, not content, tells a new preview from the old one, since a new bitmap
        // can look the same.
        assertTrue(run(() -> preview(screen) != null && preview(screen) != old, 50));
        Bitmap shown = preview(screen);
        // Read again after the wait, the shown bitmap is asserted to be a different object.
        assertNotSame(old, shown);
        return shown;
    }

    private static boolean red(Bitmap b, float fx, float fy) {
        // Fractions scale to the bitmap's size, 0.25 of 300 being pixel 75, and red only has to
        // outweigh blue, so quantized shades still count.
        int c = b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight()));
        return Color.red(c) > Color.blue(c);
    }

    /** How often a pixel differs from its right-hand neighbour. */
    private static int changes(Bitmap b) {
        int n = 0;
        // A W by H bitmap gives at most H times (W - 1), and scattered dithered pixels raise the
        // count.
        for (int y = 0; y < b.getHeight(); y++) for (int x = 1; x < b.getWidth(); x++) if (b.getPixel(x, y) != b.getPixel(x - 1, y)) n++;
        return n;
    }

    private static void tap(SeekBar bar, float fraction) {
        // With padding 10 on each side and width 220 the track is 200 pixels, so fraction 0.1
        // lands at x 30.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down then up at the bar's vertical centre make one tap.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
    }

    private static String text(ImportPhotoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
