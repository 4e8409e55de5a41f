package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.GroupActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.dao2.DownloadTaskRepository;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.fragment.HomeFragment;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.navigation.FragmentFactory;
import com.ixtafen.util.DownloadUtil;
import com.ixtafen.util.StaticFileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The pack feed of the content server (start/content, served on loopback) brings a new pack into the app. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueSyncTest extends AppTest {

    @Test
    public void newPackFromFeedIsStoredThenItsImagesDownloaded() throws Exception {
        // Folder of the served picture files, the reference for every downloaded copy.
        File content = new File("start/content/CrossStitchJoy/pictures");
        try (StaticFileServer server = new StaticFileServer(new File("start/content"), 0)) {
            // DownloadUtil reads the base URL from this property; it is cleared in finally so
            // later tests do not reach this server.
            System.setProperty(DownloadUtil.BASE_PROPERTY, server.getBaseUrl());
            Intent start = throughSplash();
            // the config stand-in answers config_version 0 and config_language 0: stored versions below them
            AppConfig.configVersion = -1;
            AppConfig.languageVersion = -1;
            // The main screen is built only after the stored versions are lowered.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();

            // feed fetched, pack 32 stored, its cover downloaded once the Newest list takes it in
            assertTrue(run(() -> {
                PackRecord p = new GroupRepository().findByUniqueId(32);
                return p != null && !p.getCover().startsWith("gs://") && AppConfig.languageVersion == 2;
            }, 300));
            assertEquals(new File("start/content/CrossStitchJoy/cross_stitch_joy.json").length(),
                    new File(app.getFilesDir(), "config/cross_stitch_joy.json").length());
            PackRecord pack = new GroupRepository().findByUniqueId(32);
            assertEquals(0, pack.getEnable());
            assertEquals(200, pack.getPrice());
            assertDownloaded(pack.getCover(), "source_bitmap/tulips_cover.jpg", new File(content, "tulips_cover.jpg"));
            List<WorkRecord> pictures = new PictureRepository().listByGroup(pack.getId());
            assertEquals(2, pictures.size());
            DownloadTaskRepository tasks = new DownloadTaskRepository();
            // Two tasks per picture: index 2i holds the pixels PNG task and 2i + 1 the source JPG
            // task.
            long[] taskIds = new long[4];
            for (int i = 0; i < 2; i++) {
                String url = "http://cdn.example/CrossStitchJoy/pictures/tulip" + (i + 1);
                // Before the pack is opened, both picture paths are still placeholders that name
                // their download task.
                taskIds[2 * i] = taskOf(pictures.get(i).getPixelsBitmap());
                assertEquals(url + ".png", tasks.findTask(taskIds[2 * i]).getUrl());
                taskIds[2 * i + 1] = taskOf(pictures.get(i).getSrcBitmap());
                assertEquals(url + ".jpg", tasks.findTask(taskIds[2 * i + 1]).getUrl());
            }

            // the new pack heads Newest under its name from language.json; opening it downloads its pictures
            HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[0]);
            // The Newest fragment's root view is the RecyclerView itself.
            RecyclerView newest = (RecyclerView) home.getALLFragment().getView();
            assertEquals("Tulips", ((TextView) newest.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name_text)).getText().toString());
            // The mask over the first row takes the click; GroupActivity is then set up by hand
            // from the intent the main screen started.
            newest.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mask).performClick();
            Robolectric.buildActivity(GroupActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            assertTrue(run(() -> new PictureRepository().listByGroup(pack.getId()).stream()
                    .noneMatch(p -> p.getPixelsBitmap().startsWith("gs://") || p.getSrcBitmap().startsWith("gs://")), 300));
            pictures = new PictureRepository().listByGroup(pack.getId());
            for (int i = 0; i < 2; i++) {
                WorkRecord picture = pictures.get(i);
                String name = "tulip" + (i + 1);
                assertDownloaded(picture.getPixelsBitmap(), "pixels_bitmap/" + name + ".png", new File(content, name + ".png"));
                assertDownloaded(picture.getSrcBitmap(), "source_bitmap/" + name + ".jpg", new File(content, name + ".jpg"));
                assertEquals(24, picture.getWidth());
                assertEquals(24, picture.getHeight());
            }
            // Finished downloads remove their task rows, so none of the four ids is found any
            // more.
            for (long id : taskIds) assertNull(tasks.findTask(id));
        } finally {
            System.clearProperty(DownloadUtil.BASE_PROPERTY);
        }
    }

    /**
     * The path must be exactly files/<expected>, and the local file must have the served file's
     * size.
     */
    private void assertDownloaded(String path, String expected, File served) {
        assertEquals(new File(app.getFilesDir(), expected).getAbsolutePath(), path);
        assertEquals(served.length(), new File(path).length());
    }

    private static long taskOf(String path) {
        assertTrue(path, path.startsWith("gs://"));
        return Long.parseLong(path.substring(5));
    }
}
