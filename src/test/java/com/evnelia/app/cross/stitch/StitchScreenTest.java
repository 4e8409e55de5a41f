package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.view.ColorBallView;
import com.evnelia.app.cross.stitch.view.StitchView;

import org.junit.Before;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stitch mode on the Free picture pictures/free4.png: the app started through the splash, the picture's cells decoded
 * as the board numbers its colours, and StitchActivity driven as a user would (open, zoom in, pick a colour, tap a cell).
 */
abstract class StitchScreenTest extends AppTest {
    protected Intent home;
    protected WorkRecord picture;
    /** The picture's cells as the board numbers its colours: 0 = no stitch, else 1.. in order of first sight. */
    protected int[][] pieceOf;
    protected int total;
    protected int colours;
    protected StitchActivity act;
    protected StitchView board;

    @Before
    public void seedFreePicture() throws Exception {
        home = throughSplash();
        for (WorkRecord work : new PictureRepository().listByGroup(new GroupRepository().findDefaultGroup().getId())) {
            if (work.getPixelsBitmap().equals("local://pictures/free4.png")) picture = work;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(app.getAssets().open("pictures/free4.png"));
        Map<Integer, Integer> index = new HashMap<>();
        index.put(0, 0);
        pieceOf = new int[bitmap.getHeight()][bitmap.getWidth()];
        for (int r = 0; r < pieceOf.length; r++) {
            for (int c = 0; c < pieceOf[r].length; c++) {
                int pixel = bitmap.getPixel(c, r);
                if (!index.containsKey(pixel)) index.put(pixel, index.size());
                pieceOf[r][c] = index.get(pixel);
                if (pixel != 0) total++;
            }
        }
        colours = index.size() - 1;
    }

    /** Opens the picture as FreeFragment does for a picture without a work: its id as "pid". */
    protected void openNew() throws InterruptedException {
        open(new Intent(app, StitchActivity.class).putExtra("pid", picture.getId()));
    }

    protected void open(Intent intent) throws InterruptedException {
        act = start(StitchActivity.class, intent).get();
        board = act.findViewById(R.id.cross_stitch);
        assertTrue(run(() -> !balls().isEmpty(), 300)); // the picture loads on a worker thread
        run(() -> false, 10);
    }

    protected void zoomIn() throws InterruptedException {
        act.findViewById(R.id.zoom_in).performClick();
        run(() -> false, 10);
        assertTrue(board.canShowTips()); // stitching needs the detail zoom
    }

    protected float cellWidth() {
        return board.columnCenterX(1) - board.columnCenterX(0);
    }

    /** Clicks the palette ball of colour p (a ball shows colour p as position p - 1). */
    protected void pick(int p) {
        for (ColorBallView ball : balls()) {
            if (ball.position == p - 1) ball.performClick();
        }
        assertEquals(p, board.getCurSelectedPos());
    }

    /** The palette's balls on show. */
    protected List<ColorBallView> balls() {
        ViewGroup palette = act.findViewById(R.id.recycler_view);
        List<ColorBallView> balls = new ArrayList<>();
        for (int i = 0; i < palette.getChildCount(); i++) {
            View child = palette.getChildAt(i);
            if (child instanceof ColorBallView && child.getVisibility() == View.VISIBLE) balls.add((ColorBallView) child);
        }
        return balls;
    }

    /** The n-th cell (row-major) of colour p. */
    protected int[] cell(int p, int n) {
        for (int r = 0; r < pieceOf.length; r++) {
            for (int c = 0; c < pieceOf[r].length; c++) {
                if (pieceOf[r][c] == p && n-- == 0) return new int[]{r, c};
            }
        }
        throw new AssertionError(p);
    }

    protected void tap(int[] cell) {
        float x = board.columnCenterX(cell[1]), y = board.rowCenterY(cell[0]);
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
