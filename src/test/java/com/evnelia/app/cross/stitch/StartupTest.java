/*
 * Runs the launcher activity with its real worker thread and checks what a first start leaves
 * behind: folders, starting coins, copied images, config files and the picture catalogue.
 * awaitDialog finds the consent and age dialogs by their title text, polling the newest dialog
 * Robolectric recorded. startThroughConsent accepts consent and returns the intent the splash
 * recorded, from which one test builds home. With consent already stored, the splash goes to home
 * with no dialog, and the age notice keeps the start waiting until it is dismissed.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.SplashActivity;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.fragment.LeftMenuFragment;
import com.evnelia.app.cross.stitch.kotlin.Item;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's start as Android runs it: the launcher activity, its worker thread, the consent and age dialogs, home. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTest {

    @Test
    public void firstStartPreparesFilesCoinsAndCatalogue() throws Exception {
        // Setup alone starts the worker; nothing is clicked in this test.
        Robolectric.buildActivity(SplashActivity.class).setup();
        awaitDialog(R.string.ew_policy_title); // shown only once the worker has finished
        File files = app.getFilesDir();
        for (String dir : new String[]{"pixels_bitmap", "fill_bitmap", "source_bitmap"}) {
            assertTrue(dir, new File(files, dir).isDirectory());
        }
        // A fresh install starts with exactly 1000 coins.
        assertEquals(1000, Item.COIN.count());
        // The stored path must be this exact copy, and the copy must not be empty.
        assertCopied(new File(files, "source_bitmap/mystery.jpg"), SharedPreferencesUtil.getString(app, "mystery_path", ""));
        // the default tutorial number is 2
        assertCopied(new File(files, "source_bitmap/tip_img2.jpg"), SharedPreferencesUtil.getString(app, "tip_path", ""));
        // Both config files must exist with content once the worker is done.
        assertTrue(new File(files, "config/language.json").length() > 0);
        assertTrue(new File(files, "config/cross_stitch_joy.json").length() > 0);

        GroupRepository groups = new GroupRepository();
        // The default group holds exactly these four free pictures, in this order.
        assertEquals(Arrays.asList("local://pictures/free15.png", "local://pictures/free19.png",
                "local://pictures/free20.png", "local://pictures/free4.png"), packPictures(groups.findDefaultGroup()));
        PackRecord paid = groups.findByUniqueId(1);
        // The pack with unique id 1 starts with enable set to 0 and holds two flower pictures.
        assertEquals(0, paid.getEnable());
        assertEquals(Arrays.asList("local://pictures/flower1.png", "local://pictures/flower2.png"), packPictures(paid));
        // The paid pack's pixel image is already copied into app files.
        assertTrue(new File(files, "pixels_bitmap/pictures/flower1.png").length() > 0);
    }

    @Test
    public void acceptingConsentStoresItAndOpensMain() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent main = startThroughConsent();
        // Accepting stores the flag that later launches read.
        assertTrue(SharedPreferencesUtil.getBoolean(app, "acceptPolicy", false));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void ageNoticeHoldsStartUntilDismissed() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The age badge opens its notice before consent has shown.
        splash.findViewById(R.id.school_age).performClick();
        AlertDialog age = awaitDialog(R.string.ew_policy_school_age_title);
        // The message is the format string filled with 12.
        assertEquals(app.getString(R.string.ew_policy_school_age_msg, 12), text(age, android.R.id.message));
        // past the 2 s timeout and the worker's end
        run(() -> new File(app.getFilesDir(), "config/cross_stitch_joy.json").exists(), 600);
        run(() -> false, 30);
        // Still the same dialog and no activity started: the notice keeps the splash from moving
        // on.
        assertSame(age, ShadowDialog.getLatestDialog());
        assertTrue(age.isShowing());
        assertNull(shadowOf(app).peekNextStartedActivity());

        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissing the notice lets the start go on to the consent dialog.
        awaitDialog(R.string.ew_policy_title);
    }

    @Test
    public void secondLaunchShowsSplashAdThenMain() throws Exception {
        // Stored consent makes the splash skip the dialog.
        SharedPreferencesUtil.putBoolean(app, "acceptPolicy", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(run(() -> shadowOf(app).peekNextStartedActivity() != null, 600));
        assertNull(ShadowDialog.getLatestDialog()); // no consent dialog
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes itself after starting home.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void homeShowsCoinsInDrawerAndDefaultPack() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, startThroughConsent()).setup().get();
        // The condition never holds, so this only lets time pass for home to load.
        run(() -> false, 5);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.drawer) instanceof LeftMenuFragment);
        // 1000 coins shown with a thousands comma.
        assertEquals("1,000", ((TextView) main.findViewById(R.id.drawer).findViewById(R.id.coins)).getText().toString());
        int pictures = packPictures(new GroupRepository().findDefaultGroup()).size();
        assertTrue(pictures > 0);
        RecyclerView list = main.findViewById(R.id.content).findViewById(R.id.free_recycler_view);
        assertEquals(pictures, list.getAdapter().getItemCount());
    }

    /** Waits for the consent dialog, accepts it and returns the intent of the activity the splash starts. */
    private Intent startThroughConsent() throws InterruptedException {
        AlertDialog consent = awaitDialog(R.string.ew_policy_title);
        // Nothing starts while consent is still pending.
        assertNull(shadowOf(app).peekNextStartedActivity());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start after accepting is polled, since it need not happen inside the click.
        assertTrue(run(() -> shadowOf(app).peekNextStartedActivity() != null, 100));
        assertFalse(consent.isShowing());
        // getNextStartedActivity removes the intent it returns, unlike the peek above.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs until a dialog with this title shows and returns it. */
    private AlertDialog awaitDialog(int title) throws InterruptedException {
        assertTrue(run(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Each check takes the newest dialog and compares its AppCompat title view with the
            // wanted string; a dialog without that view yields null and fails the match.
            return d != null && d.isShowing() && app.getString(title).equals(text(d, androidx.appcompat.R.id.alertTitle));
        }, 600));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null when the dialog has no view with this id, so a missing title just fails the
        // comparison.
        return view == null ? null : view.getText().toString();
    }

    private static void assertCopied(File expected, String path) {
        // The stored path must be the absolute path of the expected file.
        assertEquals(expected.getAbsolutePath(), path);
        assertTrue(path, expected.length() > 0);
    }

    /** The pack's catalogue pictures (the first pack also gets records for drawly/temp*.png, with no asset). */
    private static List<String> packPictures(PackRecord pack) {
        List<String> paths = new ArrayList<>();
        for (WorkRecord work : new PictureRepository().listByGroup(pack.getId())) {
            if (work.getPixelsBitmap().startsWith("local://")) paths.add(work.getPixelsBitmap());
        }
        return paths;
    }
}
