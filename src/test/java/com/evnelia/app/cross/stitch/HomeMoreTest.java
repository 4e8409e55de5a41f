/*
 * Drives the home screen under Robolectric through its drawer entries, the gallery tab, a bought
 * pack's picture list, the "more" menu of a free picture, the new-pictures notification, a locale
 * change and the prompts shown at start-up. Each test seeds state through the repositories,
 * settings singletons or files, starts home through the inherited start helpers, taps views, and
 * then checks the next intent the activity asked to start, the dialog that came up, or what the
 * repositories and files hold afterwards. The Media provider stands in for the media store so that
 * a saved picture can be read back from its static list and from the files folder. The settings
 * singletons and the default locale outlive each test, so the @After method puts back every value
 * a test here changes.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.GroupActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.PolicyActivity;
import com.evnelia.app.cross.stitch.activity.ShareActivity;
import com.evnelia.app.cross.stitch.activity.SplashActivity;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.activity.TermsActivity;
import com.evnelia.app.cross.stitch.config.SignConfig;
import com.evnelia.app.cross.stitch.dao2.GalleryRepository;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.model.PictureRecord;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;
import com.evnelia.app.cross.stitch.navigation.FragmentFactory;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.ixtafen.policy.EwPolicySDK;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.util.DateUtils;
import com.ixtafen.util.DebugConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * More home jobs: drawer entries (feedback, rate, policy, terms, replay tutorial), the gallery, pictures of a bought
 * pack, a picture's "more" menu, the new-pictures notification, language change and the start-up prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMoreTest extends HomeScreenTest {
    /**
     * Key of the int extra that carries the editor's start flags; the tests check single bits of
     * it, never the whole value.
     */
    private static final String FLAGS = "transmit.flags";
    /**
     * Captured when the test instance is built, before any test calls Locale.setDefault, so
     * restore can put the starting locale back.
     */
    private final Locale locale = Locale.getDefault();

    @Test
    public void feedbackMenuWritesMailToSupport() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.menu_feedback).performClick();
        // getNextStartedActivity removes the intent it returns, so each later read in the same
        // test sees only intents started after this tap.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:" + app.getString(R.string.feedback_email)), mail.getData());
        assertEquals(app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void rateMenuBannerOpensStorePage() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.menu_rate).performClick();
        // The banner is looked up by a view it holds rather than by being the latest dialog,
        // because other dialogs may still be showing.
        Dialog banner = dialogWith(R.id.banner);
        assertEquals(app.getString(R.string.banner_rate_msg), ((TextView) banner.findViewById(R.id.msg)).getText().toString());
        banner.findViewById(R.id.positive).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        // Tapping the positive button must both start the store page and close the banner.
        assertFalse(banner.isShowing());
    }

    @Test
    public void policyAndTermsShowTheirText() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.menu_policy).performClick();
        // The policy screen is started and read before the terms entry is tapped, because web pops
        // the next started intent and would otherwise read the wrong screen.
        assertTrue(web(main, PolicyActivity.class).contains(html(R.string.ew_policy_privacy_body)));
        main.findViewById(R.id.menu_terms).performClick();
        assertTrue(web(main, TermsActivity.class).contains(html(R.string.ew_policy_terms_body)));
    }

    @Test
    public void tipsMenuReplaysTutorialInStitchMode() throws Exception {
        AppSettings.INSTANCE.getVideoTutorial().setValue(false);
        MainActivity main = home();
        main.findViewById(R.id.menu_tips).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StitchActivity.class.getName(), next.getComponent().getClassName());
        // Only bit 64 is checked, so other flag bits may be set too: a value of 192 gives 192 & 64
        // = 64 and passes.
        assertEquals(64, next.getIntExtra(FLAGS, 0) & 64);
    }

    @Test
    public void galleryListsFinishedPicturesAndAddsAnnouncedOnes() throws Exception {
        gallery("a.png");
        MainActivity main = home();
        RecyclerView list = tab(main, R.id.menu_gallery, 2);
        // With one picture in the gallery the adapter reports two rows.
        assertEquals(2, list.getAdapter().getItemCount()); // a spacer row, then the picture
        long second = gallery("b.png");
        // The broadcast names the new gallery row by its id in "gid"; the list is expected to add
        // that row, growing from 2 to 3 rows, without the screen being reopened.
        app.sendBroadcast(new Intent("cross.stitch.03.update_gallery").putExtra("gid", second));
        // With a condition that never holds, run gets no early exit, so the whole count passes
        // before the rows are counted.
        run(() -> false, 5);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void galleryZoomDeleteRemovesThePicture() throws Exception {
        gallery("a.png");
        MainActivity main = home();
        RecyclerView list = tab(main, R.id.menu_gallery, 2);
        View gallery = main.getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[2]).getView();
        // Adapter position 1 is the picture, because position 0 is the spacer row.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        run(() -> false, 5);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.control).getVisibility()); // the zoomed picture's buttons
        // The path is read before deleting so the check further down can confirm the file itself
        // is gone, not only the database row.
        File picture = new File(new GalleryRepository().listGalleries().get(0).getPath());
        assertTrue(picture.exists());
        gallery.findViewById(R.id.file_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(() -> false, 5);
        assertTrue(new GalleryRepository().listGalleries().isEmpty());
        assertFalse(picture.exists());
        // With the last picture gone the zoom controls hide and the empty-gallery view shows.
        assertEquals(View.GONE, gallery.findViewById(R.id.control).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.no_stitch).getVisibility());
    }

    @Test
    public void boughtPackPicturesOpenInEditorWithTheirWork() throws Exception {
        Intent start = throughSplash();
        PackRecord pack = new GroupRepository().findByUniqueId(1);
        // Enabling the pack marks it as bought, so its pictures open in the editor.
        pack.setEnable(1);
        new GroupRepository().update(pack);
        List<WorkRecord> pictures = new PictureRepository().listByGroup(pack.getId());
        ProgressRecord work = new ProgressRecord();
        // Only the second picture gets a saved work, so the two taps below cover a picture with a
        // work and a picture without one.
        work.setPicId(pictures.get(1).getId());
        work.setLastUpdateTime(System.currentTimeMillis());
        long wid = new WorkRepository().insert(work);
        GroupActivity group = openPack(main(start));
        RecyclerView list = group.findViewById(R.id.recycler_view);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mask).performClick();
        Intent first = shadowOf(group).getNextStartedActivity();
        assertEquals(StitchActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(pictures.get(0).getId().longValue(), first.getLongExtra("pid", -1));
        // A picture with no saved work opens with no "wid" extra, so the editor starts a fresh
        // work.
        assertFalse(first.hasExtra("wid"));

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mask).performClick();
        Intent second = shadowOf(group).getNextStartedActivity();
        assertEquals(pictures.get(1).getId().longValue(), second.getLongExtra("pid", -1));
        // Tapping the second picture also sends "pids", which here holds just the first picture's
        // id; the test fixes its exact contents and order.
        assertArrayEquals(new long[]{pictures.get(0).getId()}, second.getLongArrayExtra("pids"));
        // The work id must be the one inserted above.
        assertEquals(wid, second.getLongExtra("wid", -1));
    }

    @Test
    public void moreNewStartsAFreshWorkOfThePicture() throws Exception {
        WorkRecord picture = downloadedTutorialPicture();
        more(main, R.id.more_new);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StitchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(picture.getId().longValue(), next.getLongExtra("pid", -1));
        // "New" starts from the picture alone even though the tutorial picture already has a work.
        assertFalse(next.hasExtra("wid"));
    }

    @Test
    public void moreShareOfUnfinishedWorkOffersToContinueIt() throws Exception {
        WorkRecord picture = downloadedTutorialPicture();
        more(main, R.id.more_share);
        // Share of an unfinished work starts nothing at first; it shows the banner and waits for
        // an answer.
        assertNull(shadowOf(main).peekNextStartedActivity());
        Dialog banner = dialogWith(R.id.banner);
        assertEquals(app.getString(R.string.banner_share_msg), ((TextView) banner.findViewById(R.id.msg)).getText().toString());
        banner.findViewById(R.id.positive).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StitchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(picture.getId().longValue(), next.getLongExtra("pid", -1));
        // Continuing reopens the picture's latest work, read back from the repository here.
        assertEquals(new WorkRepository().findLatestWork(picture.getId()).getId().longValue(), next.getLongExtra("wid", -1));
    }

    @Test
    public void moreShareOfFinishedWorkOpensShareScreen() throws Exception {
        Intent start = throughSplash();
        WorkRecord picture = picture("free15");
        ProgressRecord work = new WorkRepository().findLatestWork(picture.getId());
        // Marking the latest work finished is what sends share to the share screen rather than to
        // the banner.
        work.setFinished(1);
        new WorkRepository().update(work);
        more(main(start), R.id.more_share);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(picture.getId().longValue(), next.getLongExtra("pid", -1));
    }

    @Test
    public void moreSavePutsTheTutorialWorkIntoAlbum() throws Exception {
        // Registers Media under the media store's authority, so the app's media store calls land
        // in this provider and its onCreate empties the list.
        Robolectric.setupContentProvider(Media.class, "media");
        MainActivity main = home();
        // the first tile shows the fill of the work the first launch seeds
        ImageView fill = ((RecyclerView) main.findViewById(R.id.free_recycler_view)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fills);
        // The fill image loads asynchronously, so it is polled for up to 50 rounds before it is
        // compared.
        assertTrue(run(() -> fill.getDrawable() != null, 50));
        // Compares widths only: the drawable's intrinsic width has to match the width of the
        // recent fill file decoded from disk.
        assertEquals(BitmapFactory.decodeFile(picture("free15").getRecentFill()).getWidth(), fill.getDrawable().getIntrinsicWidth());
        more(main, R.id.more_save);
        // Slot 1 is the first insert after onCreate cleared the list; IS_PENDING reads 0 there
        // only once an update has merged into that entry.
        ContentValues values = Media.saved.get(1);
        assertEquals("Pictures/CrossStitch", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(0, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // File "media/1" is where openFile put the bytes written for id 1, so a non-empty file
        // means the image data was written.
        assertTrue(new File(app.getFilesDir(), "media/1").length() > 0);
    }

    @Test
    public void newPicturesNotificationOpensNewestPage() throws Exception {
        throughSplash();
        app.sendBroadcast(new Intent("com.cross.stitch.joy.new_pic").setPackage(app.getPackageName()));
        run(() -> false, 2);
        // The new-pictures notification is expected under id 1.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.notification_msg), shadowOf(shown).getContentText().toString());
        // The tap target is read from the PendingIntent and then started by hand, since tapping
        // the notification starts nothing here.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = main(tap);
        // Page 1 of the pager is the one the notification is meant to open.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void localeChangeReloadsPackNames() throws Exception {
        throughSplash();
        // Overwrites the language file with a map in which pack unique id 1 has a default name and
        // a French name.
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "config/language.json"))) {
            out.write("{\"version\":2,\"group\":{\"1\":{\"def\":\"Flowers\",\"fr\":\"Fleurs\"}},\"category\":{}}");
        }
        PackRecord pack = new GroupRepository().findByUniqueId(1);
        // Before the change the default locale is not French, so the "def" entry is used.
        assertEquals("Flowers", pack.getDisplayName(app));
        Locale.setDefault(Locale.FRANCE);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        run(() -> false, 2);
        // The same pack object gives the French name afterwards, so the name is looked up on each
        // call rather than kept in the record.
        assertEquals("Fleurs", pack.getDisplayName(app));
    }

    @Test
    public void upgradePromptSwitchesToStitchModeAndOpensIt() throws Exception {
        throughSplash();
        // installed as version 40 and run before; this start is the first of the new version
        SharedPreferencesUtil.putInt(app, "debug_config_version_code", 40);
        SharedPreferencesUtil.putInt(app, "debug_config_first_version_code", 40);
        // DebugConfig reads the two stored version codes only when init runs, so it has to run
        // after they are written and before home starts.
        DebugConfig.init(app);
        // Stitch mode starts off so the test can see the prompt switch it on.
        AppSettings.INSTANCE.getStitchMode().setValue(false);
        MainActivity main = main(new Intent(app, MainActivity.class));
        dialogWith(R.id.confirm).findViewById(R.id.confirm).performClick();
        assertTrue(AppSettings.INSTANCE.getStitchMode().getValue());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StitchActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void notificationsBannerOpensNotificationSettings() throws Exception {
        throughSplash();
        // Stores today's day count as the consent sign date; with notifications turned off below,
        // home shows the notification banner.
        SignConfig.INSTANCE.getSignDate().setValue(DateUtils.toDays(EwPolicySDK.getCurrentTime())); // signed today
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainActivity main = main(new Intent(app, MainActivity.class));
        Dialog banner = dialogWith(R.id.banner);
        assertEquals(app.getString(R.string.banner_notification), ((TextView) banner.findViewById(R.id.msg)).getText().toString());
        // The "notification_dialog" flag is already false while the banner is showing, before any
        // button is tapped, so the banner is recorded as shown at the moment it appears.
        assertFalse(SharedPreferencesUtil.getBoolean(app, "notification_dialog", true));
        banner.findViewById(R.id.positive).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next.getAction());
        assertEquals(app.getPackageName(), next.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void homeTutorialTapOnFirstPictureStartsStitchTutorial() throws Exception {
        MainActivity main = firstStart();
        // The tutorial overlay waits for window focus, which Robolectric does not report unless
        // told.
        main.onWindowFocusChanged(true); // the window shows
        run(() -> false, 5);
        ViewGroup tips = main.findViewById(R.id.tip_root);
        assertEquals(View.VISIBLE, text(tips, R.string.tip_home_msg).getVisibility());
        assertTrue(main.isTutorial());
        View first = ((RecyclerView) main.findViewById(R.id.free_recycler_view)).getLayoutManager().getChildAt(0);
        // Starts at the centre of the first tile, then adds each ancestor's left and top up to the
        // overlay, giving the tile's centre in the overlay's coordinates; a 200 by 120 tile at
        // left 16 in a list at left 0 gives x = 100 + 16 + 0 = 116. The loop relies on the overlay
        // being an ancestor of the tile.
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f;
        for (View v = first; v != tips; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        // The down and up pair is sent to the overlay rather than the tile, since the overlay is
        // what receives taps while the tutorial runs.
        touch(tips, MotionEvent.ACTION_DOWN, x, y);
        touch(tips, MotionEvent.ACTION_UP, x, y);
        assertFalse(main.isTutorial());
        assertNull(text(tips, R.string.tip_home_msg));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StitchActivity.class.getName(), next.getComponent().getClassName());
        // Both bits 64 and 128 must be set: a value of 192 masked by 192 gives 192 and passes,
        // while 64 alone would fail.
        assertEquals(64 | 128, next.getIntExtra(FLAGS, 0) & (64 | 128));
    }

    @Test
    public void homeTutorialSkipRemovesOverlay() throws Exception {
        MainActivity main = firstStart();
        ViewGroup tips = main.findViewById(R.id.tip_root);
        assertTrue(main.isTutorial());
        text(tips, R.string.tip_skip).performClick();
        assertFalse(main.isTutorial());
        assertNull(text(tips, R.string.tip_skip));
        assertNull(text(tips, R.string.tip_home_msg));
        // Skipping removes the overlay without starting the editor.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @After
    public void restore() {
        // Puts back the values that tests here change; without this a later test would start with
        // the tutorial, stitch mode, sign date or locale left by an earlier one.
        AppSettings.INSTANCE.getVideoTutorial().setValue(true);
        AppSettings.INSTANCE.getStitchMode().setValue(true);
        SignConfig.INSTANCE.getSignDate().setValue(0);
        Locale.setDefault(locale);
    }

    /** The device's media store as far as saving goes: each new entry is a file files/media/<id>. */
    public static class Media extends ContentProvider {
        /**
         * Index 0 holds null, so ids handed out by insert start at 1 and each id is the entry's
         * index; being static, the list lasts across provider instances and tests.
         */
        static final List<ContentValues> saved = new ArrayList<>(Collections.singletonList(null)); // by id

        /**
         * Clears every entry after the null slot when the provider is set up, so each test that
         * registers it counts ids from 1 again.
         */
        @Override public boolean onCreate() { saved.subList(1, saved.size()).clear(); return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy of the values, so later changes by the caller to its own object do not
            // reach the stored entry.
            saved.add(new ContentValues(values));
            // The new id is the index just filled, for example 1 for the first insert after
            // onCreate.
            return ContentUris.withAppendedId(uri, saved.size() - 1);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the id at the end of the URI to files/media/<id>, creating the folder on first
            // use, and opens it in the requested mode.
            File file = new File(getContext().getFilesDir(), "media/" + ContentUris.parseId(uri));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
            // Merges the new values into the entry for that id, replacing keys it already has; the
            // ContentValues are read by index, so an id not handed out by insert throws.
            saved.get((int) ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        /**
         * Queries always return null, so any lookup against this provider finds nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    /** The very first start with the tutorial switched on: consent accepted, home opened with the first-start flag. */
    private MainActivity firstStart() throws InterruptedException {
        AppSettings.INSTANCE.getVideoTutorial().setValue(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Polls up to 600 rounds for the consent dialog, then accepts it with the positive button.
        assertTrue(run(() -> ShadowDialog.getLatestDialog() != null, 600));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The splash screen starts home after a delay, so the test waits for the intent and then
        // builds home from it.
        assertTrue(run(() -> shadowOf(app).peekNextStartedActivity() != null, 100));
        return main(shadowOf(app).getNextStartedActivity());
    }

    /** The tutorial picture (free15, first in the free list, with the work the first launch leaves) as a downloaded file. */
    private WorkRecord downloadedTutorialPicture() throws InterruptedException {
        Intent start = throughSplash();
        WorkRecord picture = picture("free15");
        // Points the record at the packaged file under files/pixels_bitmap, and the next line
        // checks that the file is really there before the record is saved.
        picture.setPixelsBitmap(new File(app.getFilesDir(), "pixels_bitmap/pictures/free15.png").getPath());
        assertTrue(new File(picture.getPixelsBitmap()).exists());
        new PictureRepository().update(picture);
        // Home is built only after the record is updated, so its list reads the record with the
        // file path set.
        main(start);
        return picture;
    }

    /** Opens the "more" menu of the first free picture and picks an entry. */
    private void more(MainActivity main, int entry) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.free_recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more).performClick();
        // The entries live in a popup window, so they are found through the app's latest popup
        // rather than the activity's views.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        run(() -> false, 2);
    }

    /** A finished picture's gallery copy, as the editor stores it. */
    private long gallery(String name) {
        File file = new File(app.getFilesDir(), "gallery/" + name);
        // Writes an empty 40 by 30 PNG and stores the same size in the record; every row points at
        // picture id 1.
        FileHelper.saveBitmapPng(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), file);
        PictureRecord record = new PictureRecord();
        record.setPath(file.getPath());
        record.setWidth(40);
        record.setHeight(30);
        record.setPicId(1);
        return new GalleryRepository().insert(record);
    }

    /** Starts the screen the last tap asked for and returns the HTML its web view loaded. */
    private String web(MainActivity main, Class<?> screen) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Builds and runs the started screen with its intent, so its web view loads the page.
        android.app.Activity shown = Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), next).setup().get();
        return shadowOf((WebView) shown.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    private String html(int body) {
        // Fills the app name into the body, escapes it as HTML and turns each newline into a
        // break, matching the text the screen is expected to load.
        return TextUtils.htmlEncode(app.getString(body, app.getString(R.string.app_name))).replace("\n", "<br>");
    }

    /** The latest showing dialog that holds this view. */
    private static Dialog dialogWith(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Scans from the newest dialog back and skips closed ones, so a dismissed dialog holding
        // the same view is never returned; if no showing dialog holds the view, the test fails.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) return dialogs.get(i);
        }
        throw new AssertionError("no dialog");
    }

    /** The direct child of the overlay showing this text, or null. */
    private TextView text(ViewGroup parent, int text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Looks only at direct children of the overlay; a null result is how the tests check
            // that a tip was removed.
            if (child instanceof TextView && app.getString(text).contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and the meta state is 0; the coordinates are in the
        // given view's own coordinate space.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
