package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.ShareActivity;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.model.CanvasState;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.navigation.FragmentFactory;
import com.evnelia.app.cross.stitch.util.ByteConverter;
import com.evnelia.app.cross.stitch.util.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.ArrayList;

/** A finished work's fill replay rendered to mp4: saved to the album from My works, shared from the share screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppTest {
    private final File video = new File(app.getCacheDir(), "video/p.mp4");

    @Before
    public void setUp() {
        // an encoder with room for a whole frame
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, (in, out) -> out.put(in)));
    }

    @Test
    public void myWorksSaveAsVideoPutsMp4IntoMovies() throws Exception {
        Robolectric.setupContentProvider(HomeMoreTest.Media.class, "media");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, throughSplash()).setup().get();
        run(() -> false, 5);
        finishedWork();

        main.findViewById(R.id.menu_my_work).performClick();
        run(() -> false, 5);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[1]);
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.more_save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_2).performClick(); // video
        assertTrue(run(() -> HomeMoreTest.Media.saved.size() > 1
                && HomeMoreTest.Media.saved.get(1).containsKey(MediaStore.MediaColumns.IS_PENDING)
                && HomeMoreTest.Media.saved.get(1).getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0, 600));

        ContentValues values = HomeMoreTest.Media.saved.get(1);
        assertEquals("Movies/CrossStitch", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("video/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".mp4"));
        assertTrue(video.length() > 0);
        assertEquals(video.length(), new File(app.getFilesDir(), "media/1").length());
    }

    @Test
    public void shareAsVideoRendersMp4AndOpensVideoChooser() throws Exception {
        long pid = finishedWork();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class).putExtra("pid", pid)).setup().get();
        run(() -> false, 5);
        share.findViewById(R.id.share_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_2).performClick(); // video
        assertTrue(run(() -> shadowOf(share).peekNextStartedActivity() != null, 600));

        assertTrue(video.length() > 0);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/p.mp4"));
    }

    /** A picture with a finished work (pattern, final image, fill order), last touched now. */
    private long finishedWork() {
        Bitmap pixels = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 6; x++) for (int y = 0; y < 4; y++) pixels.setPixel(x, y, x < 3 ? Color.RED : Color.BLUE);
        File pattern = new File(app.getFilesDir(), "pixels_bitmap/p.png");
        FileHelper.saveBitmapPng(pixels, pattern);
        File fill = new File(app.getFilesDir(), "fill_bitmap/p.png");
        FileHelper.saveBitmapPng(Bitmap.createScaledBitmap(pixels, 60, 40, false), fill);
        WorkRecord picture = new WorkRecord();
        picture.setPixelsBitmap(pattern.getPath());
        picture.setWidth(6);
        picture.setHeight(4);
        picture.setGroupId(-1L);
        long pid = new PictureRepository().insert(picture);
        CanvasState data = new CanvasState();
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < 24; i++) order.add(i);
        data.setOrder(ByteConverter.intListToBytes(order));
        WorkRepository works = new WorkRepository();
        ProgressRecord work = new ProgressRecord(4, 6, 2, 0, 0);
        work.setFinished(1);
        work.setPicId(pid);
        work.setDataId(works.saveWorkData(data));
        work.setFillBitmap(fill.getPath());
        work.setLastUpdateTime(System.currentTimeMillis());
        works.insert(work);
        return pid;
    }
}
