/*
 * Tests the rendering of a finished work's fill replay into an mp4 and the two ways it leaves the
 * app. The first runs through My works into a content provider that records MediaStore inserts.
 * The second runs through the share screen into a chooser. Both create a finished work with
 * ImportShareTest.finishedWork, tap through the video choice, wait for the rendering, and then
 * check the shared cache file as well as where it went.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.ShareActivity;
import com.evnelia.app.cross.stitch.navigation.FragmentFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;

/** A finished work's fill replay rendered to mp4: saved to the album from My works, shared from the share screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppTest {
    /**
     * Both tests expect the rendering to land in this cache file and check that it is not empty.
     */
    private final File video = new File(app.getCacheDir(), "video/p.mp4");

    /**
     * Robolectric has no real encoder, so one for video/avc is registered with 4 MiB (4 << 20)
     * buffers that copy each input buffer to the output.
     */
    @Before
    public void setUp() {
        // an encoder with room for a whole frame
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, (in, out) -> out.put(in)));
    }

    @Test
    public void myWorksSaveAsVideoPutsMp4IntoMovies() throws Exception {
        // Registers HomeMoreTest.Media for the "media" authority, so the inserted rows collect in
        // its saved list.
        Robolectric.setupContentProvider(HomeMoreTest.Media.class, "media");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, throughSplash()).setup().get();
        run(() -> false, 5);
        ImportShareTest.finishedWork(app, null, System.currentTimeMillis()); // the newest of My works

        main.findViewById(R.id.menu_my_work).performClick();
        run(() -> false, 5);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[1]);
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        // Opens the more menu of the item at adapter position 1, where the newest work is
        // expected.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.more_save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_2).performClick(); // video
        // The second recorded row is the video, and it counts as saved only once IS_PENDING reads
        // 0. The rendering may take up to 600 rounds.
        assertTrue(run(() -> HomeMoreTest.Media.saved.size() > 1
                && HomeMoreTest.Media.saved.get(1).containsKey(MediaStore.MediaColumns.IS_PENDING)
                && HomeMoreTest.Media.saved.get(1).getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0, 600));

        ContentValues values = HomeMoreTest.Media.saved.get(1);
        assertEquals("Movies/CrossStitch", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("video/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".mp4"));
        assertTrue(video.length() > 0);
        // The provider keeps the written bytes in files/media/1, which must be as long as the
        // rendered file.
        assertEquals(video.length(), new File(app.getFilesDir(), "media/1").length());
    }

    @Test
    public void shareAsVideoRendersMp4AndOpensVideoChooser() throws Exception {
        long pid = ImportShareTest.finishedWork(app, null, System.currentTimeMillis());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class).putExtra("pid", pid)).setup().get();
        run(() -> false, 5);
        share.findViewById(R.id.share_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_2).performClick(); // video
        // Waits for the rendering to end in a started activity.
        assertTrue(run(() -> shadowOf(share).peekNextStartedActivity() != null, 600));

        assertTrue(video.length() > 0);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is served through the app's FileProvider, and its path ends in the rendered
        // file's name.
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/p.mp4"));
    }
}
