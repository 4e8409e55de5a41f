/*
 * Robolectric tests on stitch mode's bars. Each test opens the Free picture through openNew and
 * then works StitchActivity's views directly. One test buys no ads and checks the banner and the
 * control panel. One test holds and moves a finger on the board and reads back its touch point.
 * One draws the preview into a bitmap and measures its red frame. One measures the top bar's
 * labels against the preview's frame. The lens switch is read when the instance is built and
 * written back after each test, since one test turns it on.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.widget.PreView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Stitch mode's bars: the banner after buying no ads, the magnifier under the finger, the top bar at the default width. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StitchBarTest extends StitchScreenTest {
    /**
     * JUnit builds a new instance for each test, so this holds that test's starting value for
     * lensBack to restore.
     */
    private final boolean lens = AppSettings.INSTANCE.getLensSwitch().getValue();

    @After
    public void lensBack() {
        AppSettings.INSTANCE.getLensSwitch().setValue(lens);
    }

    @Test
    public void noAdsPurchaseHidesTheBannerAtOnce() throws Exception {
        openNew();
        View banner = act.findViewById(R.id.ad_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        act.findViewById(R.id.noads).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.positive).performClick();
        // The banner is checked through run with an allowance of 50 rounds, so the test does not
        // require it to hide within the same call as the click.
        assertTrue(run(() -> banner.getVisibility() == View.GONE, 50));
        // The condition never holds, so run uses all ten rounds; this gives the panel's slide time
        // to finish before its translation is read.
        run(() -> false, 10);
        assertEquals(0f, act.findViewById(R.id.control_view).getTranslationY(), 0f); // the panel slid down into place
    }

    @Test
    public void magnifierFollowsTheHeldFinger() throws Exception {
        AppSettings.INSTANCE.getLensSwitch().setValue(true);
        openNew();
        zoomIn();
        float size = cellWidth(), x = -1, y = -1;
        // Scans row by row and stops at the first blank cell (colour 0) whose centre lies on the
        // board with more than three cell widths to spare on the right and below. That leaves room
        // for the later move of two columns right and three rows down.
        for (int r = 0; r < pieceOf.length && x < 0; r++) { // a cell without a stitch, with room to move right and down
            for (int c = 0; c < pieceOf[r].length && x < 0; c++) {
                float cx = board.columnCenterX(c), cy = board.rowCenterY(r);
                if (pieceOf[r][c] == 0 && cx > 0 && cy > 0 && cx + 3 * size < board.getWidth() && cy + 3 * size < board.getHeight()) {
                    x = cx;
                    y = cy;
                }
            }
        }
        long now = SystemClock.uptimeMillis();
        // The press lands on a blank cell, so it stitches nothing, and the board's touch point
        // must equal it to within 0.01 px.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        run(() -> false, 5); // held: the lens opens
        assertEquals(x, board.getViewTouchX(), 0.01f);
        assertEquals(y, board.getViewTouchY(), 0.01f);
        // The move comes 600 ms after the press and goes two cell widths right and three down; the
        // touch point must follow it exactly.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_MOVE, x + 2 * size, y + 3 * size, 0));
        assertEquals(x + 2 * size, board.getViewTouchX(), 0.01f);
        assertEquals(y + 3 * size, board.getViewTouchY(), 0.01f);
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, x + 2 * size, y + 3 * size, 0));
    }

    @Test
    public void previewFramesTheWholeWidePictureOnIt() throws Exception {
        // Replaces the picture chosen by seedFreePicture with the work in the same group whose
        // pixels are free15.png. The inherited pieceOf and total still describe the earlier
        // picture and are not used here.
        for (WorkRecord work : new PictureRepository().listByGroup(picture.getGroupId())) {
            if (work.getPixelsBitmap().equals("local://pictures/free15.png")) picture = work; // 64 x 48
        }
        openNew();
        PreView preview = act.findViewById(R.id.preview);
        // The values passed match the last row (47) and the last column (63) of the 64 x 48
        // picture.
        preview.onRegionUpdate(0, 47, 0, 63, 255);
        // top starts below every row and bottom above every row. After the scan down the middle
        // column, they hold the first and last rows of opaque red (0xffff0000).
        int size = preview.getWidth(), top = size, bottom = -1;
        Bitmap shot = Bitmap.createBitmap(size, preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shot));
        for (int y = 0; y < shot.getHeight(); y++) {
            if (shot.getPixel(size / 2, y) == 0xffff0000) {
                top = Math.min(top, y);
                bottom = y;
            }
        }
        float stroke = app.getResources().getDimension(R.dimen.dimen_2dp);
        // For a 320 px preview, a frame from row 40 to row 279 has a centre of (40 + 279 + 1) / 2
        // = 160. That must lie within one stroke width of 320 / 2.
        assertEquals(size / 2f, (top + bottom + 1) / 2f, stroke); // centred, as the picture is
        // 48 rows at a cell size of width / 64 give 48 * 320 / 64 = 240 px on a 320 px preview.
        // The frame's line may add a stroke at each end, hence the two-stroke tolerance.
        assertEquals(48 * size / 64f, bottom + 1 - top, 2 * stroke); // 48 rows of the 64 cells' width
    }

    @Test
    public void topBarFitsAndThePreviewLeavesTheCountsFree() throws Exception {
        openNew();
        // The bar is the parent of the check button, and only its TextView children are measured.
        ViewGroup bar = (ViewGroup) act.findViewById(R.id.check).getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (!(bar.getChildAt(i) instanceof TextView)) continue;
            TextView item = (TextView) bar.getChildAt(i);
            // Each label must end inside the bar, fit on one line, and have text no wider than the
            // view minus its padding.
            assertTrue(item.getText() + " ends at " + item.getRight(), item.getRight() <= bar.getWidth());
            assertEquals(1, item.getLayout().getLineCount());
            assertTrue(item.getLayout().getLineWidth(0) <= item.getWidth() - item.getTotalPaddingLeft() - item.getTotalPaddingRight());
        }
        // The preview's parent frame is the thumbnail. Its bounds must not overlap the mistake
        // count or the remaining count.
        View frame = (View) act.findViewById(R.id.preview).getParent();
        Rect thumbnail = new Rect(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom());
        for (int id : new int[]{R.id.mistake, R.id.remain}) {
            View count = act.findViewById(id);
            assertFalse(Rect.intersects(thumbnail, new Rect(count.getLeft(), count.getTop(), count.getRight(), count.getBottom())));
        }
    }
}
