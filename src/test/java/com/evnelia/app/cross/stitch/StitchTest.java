/*
 * Tests the stitch screen by driving a new picture's board through the activity's buttons and taps
 * on cells, then checking the board's counters, the item counts, what the repositories stored and
 * which activity or broadcast follows. Every expected count is derived from pieceOf, the grid of
 * colour indices that the tests take as the picture, and from total and colours. The seed and
 * settingsBack pair switches two AppSettings values for each test and sets them back afterwards.
 * Most tests zoom in first, and then pick a colour before tapping.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.appcompat.app.AlertDialog;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.activity.TurntableActivity;
import com.evnelia.app.cross.stitch.dao2.GalleryRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.model.CanvasState;
import com.evnelia.app.cross.stitch.model.PictureRecord;
import com.evnelia.app.cross.stitch.model.ProgressRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Stitch mode: a Free picture opened as FreeFragment opens it, then stitched, erased, undone, filled with props,
 * saved, reopened and finished. Native graphics: the board draws bitmaps into bitmaps, which the legacy canvas
 * cannot keep up with.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StitchTest extends StitchScreenTest {

    @Before
    public void seed() throws Exception {
        // Off, so the palette offers every colour of the picture, which the ball count check
        // relies on.
        AppSettings.INSTANCE.getSmartMode().setValue(false); // the whole palette, not just the colours on screen
        AppSettings.INSTANCE.getExistsErrorOpt().setValue(true); // wrong stitches, undo, redo and unpick on
    }

    @After
    public void settingsBack() {
        // Puts both settings back to true and false, so later tests in the run do not inherit this
        // class's values.
        AppSettings.INSTANCE.getSmartMode().setValue(true);
        AppSettings.INSTANCE.getExistsErrorOpt().setValue(false);
    }

    @Test
    public void newPictureShowsBoardAndPalette() throws Exception {
        openNew();
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog
        // A fresh board has one row per row of pieceOf and nothing stitched yet, so the remaining
        // count equals the total.
        assertEquals(pieceOf.length, board.getRows());
        assertEquals(pieceOf[0].length, board.getColumns());
        assertEquals(total, board.getTotalCount());
        assertEquals(total, board.getRemainCount());
        // With smart mode off, the palette holds one ball per colour.
        assertEquals(colours, balls().size());
    }

    @Test
    public void zoomButtonsZoomInAndOut() throws Exception {
        openNew();
        float fit = cellWidth();
        // At the fitted zoom the cells are too small for tips, and they are too small again after
        // zooming back out.
        assertFalse(board.canShowTips());
        zoomIn();
        float zoomed = cellWidth();
        assertTrue(zoomed > fit);
        // Zoom out is only activated once the board is zoomed in.
        assertTrue(act.findViewById(R.id.zoom_out).isActivated());
        act.findViewById(R.id.zoom_out).performClick();
        // The condition never holds, so this just waits out all 10 rounds while the zoom-out
        // plays.
        run(() -> false, 10);
        assertTrue(cellWidth() < zoomed);
        assertFalse(board.canShowTips());
    }

    @Test
    public void stitchesAndWrongStitchAreSavedWithPreview() throws Exception {
        openNew();
        zoomIn();
        // right and plain are cells that count under colour 1 and wrong is one that counts as an
        // error, as the asserts below require. plain stays untouched so its colour can be told
        // apart in the preview.
        int[] right = cell(1, 0), wrong = cell(2, 0), plain = cell(1, 1);
        pick(1);
        tap(right);
        tap(wrong);
        // The wrong stitch does not lower the remaining count; it only adds to the error count.
        assertEquals(total - 1, board.getRemainCount());
        assertEquals(1, board.getErrorCount());

        act.findViewById(R.id.save).performClick();
        // Saving ends with an alert dialog, and waiting for it lets the save finish before the
        // repositories are read.
        assertTrue(run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 100));
        ProgressRecord work = new WorkRepository().findLatestWork(picture.getId());
        assertEquals(total - 1, work.getRemainNum());
        assertEquals(1, work.getErrorNum());
        CanvasState data = new WorkRepository().getWorkData(work.getDataId());
        int rows = pieceOf.length, cols = pieceOf[0].length;
        // Both grids are unpacked to the board's rows and columns, so they can be indexed by the
        // same cell pairs.
        boolean[][] fills = data.getFillGrid(rows, cols), errors = data.getErrorGrid(rows, cols);
        assertTrue(fills[right[0]][right[1]] && !errors[right[0]][right[1]]);
        assertTrue(fills[wrong[0]][wrong[1]] && errors[wrong[0]][wrong[1]]);
        // Records which colour the wrong stitch was made with: colour 1, the one picked.
        assertEquals(1, data.getErrorPieceGrid(rows, cols)[wrong[0]][wrong[1]]);
        assertFalse(fills[plain[0]][plain[1]]);
        // The selected palette position is stored with the work.
        assertEquals(1, data.getCharPos());

        assertEquals(work.getFillBitmap(), new PictureRepository().getPicture(picture.getId()).getRecentFill());
        File png = new File(work.getFillBitmap());
        // The preview PNG lives in the app's fill_bitmap folder.
        assertEquals(new File(app.getFilesDir(), "fill_bitmap"), png.getParentFile());
        Bitmap preview = BitmapFactory.decodeFile(png.getPath());
        // Pixels per cell, taking the preview width as a whole multiple of the column count. For
        // example, at 8 px per cell, cell (r, c) is sampled at its centre (c*8+4, r*8+4).
        int size = preview.getWidth() / cols;
        int stitch = preview.getPixel(right[1] * size + size / 2, right[0] * size + size / 2);
        assertNotEquals(stitch, preview.getPixel(plain[1] * size + size / 2, plain[0] * size + size / 2));
        // The source asset has one pixel per cell, so the pixel at (column, row) is the cell's
        // thread colour.
        int thread = BitmapFactory.decodeStream(app.getAssets().open("pictures/free4.png")).getPixel(right[1], right[0]);
        // Shifts 0, 8 and 16 compare blue, green and red. Alpha is not compared, and each channel
        // may be off by up to 8.
        for (int shift = 0; shift < 24; shift += 8) { // the stitch shows its thread's colour, the roof's red
            assertEquals(thread >> shift & 0xFF, stitch >> shift & 0xFF, 8);
        }
    }

    @Test
    public void backSavesAndReopeningRestoresWork() throws Exception {
        openNew();
        zoomIn();
        int[] stitched = cell(2, 0);
        pick(2);
        tap(stitched);
        // Going back saves the work and then finishes, so the wait below makes sure the work
        // exists before it is read.
        act.onBackPressed();
        assertTrue(run(act::isFinishing, 100));
        ProgressRecord work = new WorkRepository().findLatestWork(picture.getId());
        assertNotNull(work);

        // FreeFragment opens a picture with a work by its "pid" and "wid"
        open(new Intent(app, StitchActivity.class).putExtra("pid", picture.getId()).putExtra("wid", work.getId()));
        assertEquals(total - 1, board.getRemainCount());
        // Colour 2 was the one picked before leaving, so the selection is restored with the work.
        assertEquals(2, board.getCurSelectedPos());
        assertTrue(board.getWorkData().getFillGrid(pieceOf.length, pieceOf[0].length)[stitched[0]][stitched[1]]);
        assertTrue(board.canShowTips()); // the zoom was restored too
    }

    @Test
    public void undoAndRedoTakeBackAndRepeatAStitch() throws Exception {
        openNew();
        zoomIn();
        pick(1);
        tap(cell(1, 0));
        assertEquals(total - 1, board.getRemainCount());
        act.findViewById(R.id.undo).performClick();
        assertEquals(total, board.getRemainCount());
        // Redo is activated only after an undo has something to repeat.
        assertTrue(act.findViewById(R.id.redo).isActivated());
        act.findViewById(R.id.redo).performClick();
        assertEquals(total - 1, board.getRemainCount());
    }

    @Test
    public void unpickToolErasesStitches() throws Exception {
        openNew();
        zoomIn();
        int[] right = cell(1, 0), wrong = cell(2, 0);
        pick(1);
        tap(right);
        tap(wrong);
        act.findViewById(R.id.unpick).performClick();
        // The unpick tool clears the colour selection, so taps now erase rather than stitch.
        assertEquals(0, board.getCurSelectedPos());
        tap(right);
        tap(wrong);
        // Erasing the correct stitch restores the remaining count, and erasing the wrong one
        // clears the error count.
        assertEquals(total, board.getRemainCount());
        assertEquals(0, board.getErrorCount());
    }

    @Test
    public void unpickAllRemovesWrongStitchesForCoins() throws Exception {
        openNew();
        zoomIn();
        int[] right = cell(1, 0), wrong = cell(2, 0);
        pick(1);
        tap(right);
        tap(wrong);
        // A second wrong stitch, so unpick all has two to remove and should cost two coins.
        tap(cell(2, 1));
        int coins = Item.COIN.count();
        act.findViewById(R.id.unpick_all).performClick();
        // Unpick all only acts once its confirmation dialog is accepted.
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.positive).performClick();
        assertEquals(coins - 2, Item.COIN.count()); // one coin a wrong stitch
        assertEquals(0, board.getErrorCount());
        // The correct stitch survives; only the wrong ones are removed.
        assertEquals(total - 1, board.getRemainCount());
        boolean[][] fills = board.getWorkData().getFillGrid(pieceOf.length, pieceOf[0].length);
        assertTrue(fills[right[0]][right[1]] && !fills[wrong[0]][wrong[1]]);
        // The condition never holds, so the animation gets all 30 rounds to end before teardown.
        run(() -> false, 30); // the unpick animation plays and goes
    }

    @Test
    public void bucketFillsTheTappedRegion() throws Exception {
        openNew();
        zoomIn();
        act.findViewById(R.id.bucket).performClick();
        // The owned count is read after confirming, so the check below measures only the use of
        // the bucket by the tap.
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.positive).performClick();
        int owned = Item.BUCKET.count();
        // The bucket stays selected until a tap uses it.
        assertTrue(act.findViewById(R.id.bucket).isSelected());
        int[] start = cell(1, 0);
        tap(start);
        // No colour was picked, so the region is measured with the start cell's own colour on a
        // fresh seen grid, and the remaining count drops by its size.
        assertEquals(total - region(start[0], start[1], pieceOf[start[0]][start[1]], new boolean[pieceOf.length][pieceOf[0].length]),
                board.getRemainCount());
        assertEquals(owned - 1, Item.BUCKET.count());
        assertFalse(act.findViewById(R.id.bucket).isSelected());
    }

    @Test
    public void bucketOnTheLastOpenCellOfARegionIsUsedUp() throws Exception {
        openNew();
        zoomIn();
        int[] start = cell(1, 0);
        boolean[][] region = new boolean[pieceOf.length][pieceOf[0].length];
        // The start comes from cell(1, 0), so its region is measured in colour 1.
        int size = region(start[0], start[1], 1, region);
        pick(1);
        for (int r = 0; r < region.length; r++) {
            for (int c = 0; c < region[r].length; c++) {
                // Every cell of the region except the start is stitched by hand, which leaves the
                // start as its only open cell.
                if (region[r][c] && (r != start[0] || c != start[1])) tap(new int[]{r, c});
            }
        }
        act.findViewById(R.id.bucket).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.positive).performClick();
        int owned = Item.BUCKET.count();
        tap(start);
        // Only one cell was left, so the total drop equals the region size, yet the bucket is
        // still used up below.
        assertEquals(total - size, board.getRemainCount());
        assertEquals(owned - 1, Item.BUCKET.count());
        assertFalse(act.findViewById(R.id.bucket).isSelected());
    }

    @Test
    public void bombStitchesTheDiscAroundTheTap() throws Exception {
        openNew();
        zoomIn();
        act.findViewById(R.id.bomb).performClick();
        act.findViewById(R.id.custom_dialog_view).findViewById(R.id.positive).performClick();
        // The disc is every non-zero cell whose squared distance from the centre is under 49. For
        // example, offset (6, 3) gives 36+9=45 and counts, while (7, 0) gives 49 and does not.
        int r0 = pieceOf.length / 2, c0 = pieceOf[0].length / 2, inDisc = 0;
        for (int r = 0; r < pieceOf.length; r++) {
            for (int c = 0; c < pieceOf[r].length; c++) {
                if (pieceOf[r][c] != 0 && (r - r0) * (r - r0) + (c - c0) * (c - c0) < 49) inDisc++;
            }
        }
        tap(new int[]{r0, c0});
        assertEquals(total - inDisc, board.getRemainCount());
        assertFalse(act.findViewById(R.id.bomb).isSelected());
    }

    @Test
    public void finishingAddsGalleryCopyAndAnnouncesIt() throws Exception {
        openNew();
        zoomIn();
        // every cell, colour by colour (taps go to cells off screen too, where the board maps them all the same)
        for (int p = 1; p <= colours; p++) {
            // Picking before each colour's taps makes every stitch correct, so the last one
            // finishes the picture.
            pick(p);
            for (int r = 0; r < pieceOf.length; r++) {
                for (int c = 0; c < pieceOf[r].length; c++) {
                    if (pieceOf[r][c] == p) tap(new int[]{r, c});
                }
            }
            run(() -> false, 3); // lets the automatic save (every 100 stitches) run
        }
        // Finishing starts TurntableActivity, and the wait gives the finish up to 100 rounds.
        assertTrue(run(() -> shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().getComponent().getClassName().equals(TurntableActivity.class.getName()), 100));
        assertEquals(1, new WorkRepository().findLatestWork(picture.getId()).getFinished());
        PictureRecord gallery = new GalleryRepository().findByPicId(picture.getId());
        // The gallery copy is a file that was actually written.
        assertTrue(new File(gallery.getPath()).length() > 0);
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "cross.stitch.03.update_gallery".equals(i.getAction())).findFirst().get();
        // -1 as the default makes a missing gid fail the check.
        assertEquals(gallery.getId().longValue(), sent.getLongExtra("gid", -1));
    }

    /** Size of the 4-connected region of colour p around (r, c). */
    private int region(int r, int c, int p, boolean[][] seen) {
        // Stops at the grid's edge, at cells already counted and at other colours, so each cell
        // adds at most once.
        if (r < 0 || c < 0 || r >= pieceOf.length || c >= pieceOf[r].length || seen[r][c] || pieceOf[r][c] != p) return 0;
        // Marked before recursing, so neighbours cannot count it again. For example, a 2x2 block
        // of p sums to 4, not more.
        seen[r][c] = true;
        return 1 + region(r + 1, c, p, seen) + region(r - 1, c, p, seen) + region(r, c + 1, p, seen) + region(r, c - 1, p, seen);
    }
}
