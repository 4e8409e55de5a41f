/*
 * Covers importing a photo from the home menu to the editor, and the share screen's outputs: the
 * shared image, the copied link and a work saved to the album. Media is registered as the media
 * provider, so the album lists and opens files the tests write and the save inserts into its
 * static lists, which setUp clears so ids start at 1 in every test. The import test follows the
 * permission request, the album's newest-first list and crop, then the size and colour bars, the
 * coin price and the stored pattern. finishedWork writes the database rows and files of a finished
 * work, and share() opens the share screen on its picture id.
 */
package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.activity.AlbumActivity;
import com.evnelia.app.cross.stitch.activity.CrossStitchActivity;
import com.evnelia.app.cross.stitch.activity.ImportPhotoActivity;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.activity.ShareActivity;
import com.evnelia.app.cross.stitch.activity.StitchActivity;
import com.evnelia.app.cross.stitch.dao2.GroupRepository;
import com.evnelia.app.cross.stitch.dao2.PictureRepository;
import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.Item;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Photo import (menu, album, crop, pattern size and colours, import), sharing, copying the link, saving to the album. */
@RunWith(RobolectricTestRunner.class)
public class ImportShareTest extends AppTest {

    /** The device's MediaStore images, as the media provider serves them: listed by date, opened, and added to. */
    public static class Media extends ContentProvider {
        /**
         * Each file's MediaStore id is its index plus 1; query, openFile and insert all keep this
         * mapping, and the list is static so the tests read what the provider wrote.
         */
        static final List<File> files = new ArrayList<>(); // id = index + 1; date_modified = lastModified
        /**
         * ContentValues given to insert, keyed by the id insert returned and merged into by
         * update.
         */
        static final Map<Long, ContentValues> saved = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<File> sorted = new ArrayList<>(files);
            // Files are sorted by lastModified and reversed when the sort order ends in desc, so
            // files at 1,000,000 and 2,000,000 ms come out newer first.
            sorted.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()) * (sort.endsWith("desc") ? -1 : 1));
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // Ids come from the unsorted list, so a row keeps its id whatever the order.
            for (File f : sorted) cursor.addRow(new Object[]{files.indexOf(f) + 1L, f.getPath()});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseId inverts the id rule: id 2 opens files.get(1).
            File f = files.get((int) ContentUris.parseId(uri) - 1);
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new file is named from the size before adding, so an empty list gets saved0
            // under id 1.
            files.add(new File(getContext().getFilesDir(), "DCIM/saved" + files.size()));
            // The values are copied, so later changes to the caller's object leave the saved
            // record as inserted.
            saved.put((long) files.size(), new ContentValues(values));
            return ContentUris.withAppendedId(uri, files.size());
        }

        @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
            // Update merges into the values saved at insert, so for each key the last write wins,
            // which the IS_PENDING check in the saving test relies on.
            saved.get(ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the static lists restarts ids at 1 for every test.
        Media.files.clear();
        Media.saved.clear();
        // One decode on the test thread before the app's threads decode (native graphics).
        File f = photo("first.png", 2, 2, Color.BLACK, 0);
        try (FileInputStream in = new FileInputStream(f)) { BitmapFactory.decodeFileDescriptor(in.getFD()); }
    }

    @Test
    public void importMenuAsksForPhotoPermissionThenOpensAlbum() throws Exception {
        MainActivity main = home();
        shadowOf(main).clickMenuItem(R.id.menu_import);
        // the system's permission screen opens first, not the album
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        // The first permission asked for must be READ_MEDIA_IMAGES.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);

        // The grant is recorded and the result callback is then called directly with
        // PERMISSION_GRANTED, as the system would after its dialog; only then does the album open.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(AlbumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumListsNewestFirstAndNextSavesChosenCrop() throws Exception {
        // The red photo is older (1,000,000 ms) than the blue one (2,000,000 ms); they get ids 1
        // and 2.
        Media.files.add(photo("old.png", 300, 200, Color.RED, 1_000_000));
        Media.files.add(photo("new.png", 200, 300, Color.BLUE, 2_000_000));
        // Registering under the authority media sends the album's MediaStore queries to Media.
        Robolectric.setupContentProvider(Media.class, "media");
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        // The test waits until both photos are listed, then lets the grid settle.
        assertTrue(run(() -> grid.getAdapter().getItemCount() == 2, 50));
        run(() -> false, 2);
        // newest first: the red photo is second; picking it puts it in the crop view
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img).performClick();
        run(() -> false, 5);
        // Done writes the crop to the cache file the import screen reads, and its centre pixel
        // must be red.
        album.findViewById(R.id.done).performClick();

        Bitmap crop = BitmapFactory.decodeFile(new File(app.getCacheDir(), "images/import_photo.png").getPath());
        assertEquals(Color.RED, crop.getPixel(crop.getWidth() / 2, crop.getHeight() / 2));
        assertEquals(ImportPhotoActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chosenSizeAndColoursAreImportedForCoinsAndOpened() throws Exception {
        // No free imports and 1000 coins, enough for either price.
        Item.IMPORT.updateValue(0);
        Item.COIN.updateValue(1000);
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A gradient gives quantizing many shades to reduce.
        for (int x = 0; x < 300; x++) for (int y = 0; y < 200; y++) photo.setPixel(x, y, Color.rgb(x * 255 / 300, y * 255 / 200, 128));
        FileHelper.saveBitmapPng(photo, new File(app.getCacheDir(), "images/import_photo.png"));
        ActivityController<ImportPhotoActivity> controller = Robolectric.buildActivity(ImportPhotoActivity.class).setup();
        controller.windowFocusChanged(true);
        ImportPhotoActivity screen = controller.get();
        assertTrue(run(() -> !text(screen, R.id.text_colors).isEmpty(), 50)); // first preview done
        SeekBar size = screen.findViewById(R.id.seek_bar_stitches);
        SeekBar colours = screen.findViewById(R.id.seek_bar_colors);
        // Both bars are tapped 10% along their track.
        tap(colours, 0.1f);
        tap(size, 0.1f);
        run(() -> false, 30);
        int progress = size.getProgress();
        // The size bar must not read 10 after the taps.
        assertNotEquals(10, progress);
        String[] wh = text(screen, R.id.text_stitches).split(" x ");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
        // The longest side is 60 stitches plus 10 per step: progress 3 gives 90, so 90 x 60 for
        // this 3:2 photo.
        assertEquals(60 + 10 * progress, Math.max(w, h));
        int colorNum = Integer.parseInt(text(screen, R.id.text_colors));
        // The colour count is 8 plus the colour bar's progress.
        assertEquals(8 + colours.getProgress(), colorNum);

        screen.findViewById(R.id.done).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertTrue(run(() -> shadowOf(screen).peekNextStartedActivity() != null, 50));
        // Imports of 30000 stitches or more cost 800 coins and smaller ones 500: 90 by 60 is 5400,
        // which leaves 500.
        assertEquals(1000 - (w * h >= 30000 ? 800 : 500), Item.COIN.count());
        Intent next = shadowOf(screen).getNextStartedActivity();
        Class<?> editor = AppSettings.INSTANCE.getStitchMode().getValue() ? StitchActivity.class : CrossStitchActivity.class;
        assertEquals(editor.getName(), next.getComponent().getClassName());
        // The record is found by the pid passed to the editor; an imported picture has group -1
        // and its pattern lies in the files dir's pixels_bitmap folder.
        WorkRecord record = new PictureRepository().getPicture(next.getLongExtra("pid", -1));
        assertTrue(record.isImport());
        assertEquals(-1, record.getGroupId());
        assertEquals(new File(app.getFilesDir(), "pixels_bitmap"), new File(record.getPixelsBitmap()).getParentFile());
        Bitmap pattern = BitmapFactory.decodeFile(record.getPixelsBitmap());
        assertEquals(w, pattern.getWidth());
        assertEquals(h, pattern.getHeight());
        // The pattern has one pixel per stitch, and the colour count saved on the record equals
        // its distinct pixels, which may be fewer than chosen but not more.
        int distinct = colours(pattern);
        assertEquals(distinct, record.getColors());
        assertTrue(distinct > 1 && distinct <= colorNum);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareMoreSendsWatermarkedImageThroughFileProvider() throws Exception {
        // The finished work here has no share link.
        ShareActivity share = share(finishedWork(app, null, 1));
        share.findViewById(R.id.share_more).performClick();
        // a finished work offers image or video (the host's encoder counts as able)
        ShadowDialog.getLatestDialog().findViewById(R.id.button_1).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, read back from EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out through the app's FileProvider, whose authority is the package name
        // plus .fileprovider.
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        Bitmap sent;
        // Reading the uri through the content resolver gives the bytes a receiving app gets, and
        // they must match the copy cached as CrossStitch.png.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) { sent = BitmapFactory.decodeStream(in); }
        Bitmap cached = BitmapFactory.decodeFile(new File(app.getCacheDir(), "images/CrossStitch.png").getPath());
        assertTrue(sent.sameAs(cached));
        // the image on screen with the watermark at its bottom right
        Bitmap expected = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.img)).getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        Bitmap mark = BitmapFactory.decodeResource(app.getResources(), R.drawable.share_ic_watermarker);
        // The mark's bottom-right corner is put on the image's: for a 600 by 400 image and a 100
        // by 50 mark it is drawn from (500, 350).
        new Canvas(expected).drawBitmap(mark, expected.getWidth() - mark.getWidth(), expected.getHeight() - mark.getHeight(), null);
        assertTrue(sent.sameAs(expected));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void copyLinkPutsShareTextAndLinkOnClipboard() throws Exception {
        // The link is stored as the picture's share link.
        ShareActivity share = share(finishedWork(app, "https://link.example/w/1", 1));
        share.findViewById(R.id.copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        // The clip is the app tag, a space, the share text, a newline, then the link.
        assertEquals(app.getString(R.string.app_tag) + " " + app.getString(R.string.share_text) + "\nhttps://link.example/w/1",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savingWorkPutsPngIntoPicturesAlbum() throws Exception {
        // Media is registered before home so the save's insert reaches it.
        Robolectric.setupContentProvider(Media.class, "media");
        MainActivity main = home();
        WorkRecord picture = new PictureRepository().listByGroup(new GroupRepository().findDefaultGroup().getId()).get(0);
        File fill = new File(app.getFilesDir(), "fill_bitmap/work.png");
        // A blank 40 by 30 fill for a work on the default group's first picture, stamped with the
        // current time.
        FileHelper.saveBitmapPng(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), fill);
        ProgressRecord work = new ProgressRecord();
        work.setPicId(picture.getId());
        work.setFillBitmap(fill.getPath());
        work.setLastUpdateTime(System.currentTimeMillis());
        new WorkRepository().insert(work);

        main.findViewById(R.id.menu_my_work).performClick();
        run(() -> false, 5);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(FragmentFactory.tabNames[1]);
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        // Position 1 is the work, after the list's spacer row.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.more_save).performClick();
        run(() -> false, 5);

        // Media started empty, so the save's insert got id 1.
        ContentValues values = Media.saved.get(1L);
        assertEquals("Pictures/CrossStitch", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The display name is the app name without spaces, an underscore, 14 digits and .png; the
        // digits are not tied to a particular time here.
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(
                app.getString(R.string.app_name).replace(" ", "") + "_\\d{14}\\.png"));
        // IS_PENDING must read 0 once the inserted values and any updates are merged.
        assertEquals(0, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // The written file is the first in Media.files, saved0, and it is as wide as the screen
        // rather than the 40-pixel fill.
        Bitmap saved = BitmapFactory.decodeFile(Media.files.get(0).getPath());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, saved.getWidth());
    }

    /**
     * A picture with a finished work (its pattern, final image and canvas data), as the stitch screen leaves it, last
     * touched at lastUpdate.
     */
    static long finishedWork(Context app, String shareLink, long lastUpdate) {
        Bitmap pixels = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        // A 6 by 4 pattern whose left three columns are red and right three blue.
        for (int x = 0; x < 6; x++) for (int y = 0; y < 4; y++) pixels.setPixel(x, y, x < 3 ? Color.RED : Color.BLUE);
        File pattern = new File(app.getFilesDir(), "pixels_bitmap/p.png");
        FileHelper.saveBitmapPng(pixels, pattern);
        File fill = new File(app.getFilesDir(), "fill_bitmap/p.png");
        // The final image is the pattern scaled ten times to 60 by 40 without filtering, so each
        // stitch stays a sharp 10-pixel block.
        FileHelper.saveBitmapPng(Bitmap.createScaledBitmap(pixels, 60, 40, false), fill);
        WorkRecord picture = new WorkRecord();
        picture.setPixelsBitmap(pattern.getPath());
        picture.setWidth(6);
        picture.setHeight(4);
        // Group -1 is the group the import test finds on an imported picture.
        picture.setGroupId(-1L);
        picture.setShareLink(shareLink);
        long pid = new PictureRepository().insert(picture);
        CanvasState data = new CanvasState();
        ArrayList<Integer> order = new ArrayList<>();
        // The order lists all 24 cells of the 6 by 4 pattern, 0 to 23, and is stored as bytes.
        for (int i = 0; i < 24; i++) order.add(i);
        data.setOrder(ByteConverter.intListToBytes(order));
        WorkRepository works = new WorkRepository();
        ProgressRecord work = new ProgressRecord(4, 6, 2, 0, 0);
        work.setId(7L); // another id than the canvas data's
        work.setFinished(1);
        work.setPicId(pid);
        // saveWorkData stores the canvas data and returns the id the work points to.
        work.setDataId(works.saveWorkData(data));
        work.setFillBitmap(fill.getPath());
        work.setLastUpdateTime(lastUpdate);
        works.insert(work);
        // The picture id is returned because the share screen is opened by pid.
        return pid;
    }

    private ShareActivity share(long pid) throws InterruptedException {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class).putExtra("pid", pid)).setup().get();
        run(() -> false, 5);
        // The share screen must not have finished itself during setup or the work run after it.
        assertTrue(!share.isFinishing());
        return share;
    }

    private File photo(String name, int w, int h, int color, long modified) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getFilesDir(), "DCIM/" + name);
        FileHelper.saveBitmapPng(bitmap, file);
        // The modified time is what Media's query sorts by.
        file.setLastModified(modified);
        return file;
    }

    /** Taps the seek bar at this fraction of its track, as a finger would. */
    private static void tap(SeekBar bar, float fraction) {
        // Down then up at the bar's vertical centre, at the left padding plus the fraction of the
        // track between the paddings, make the tap.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
    }

    private static int colours(Bitmap bitmap) {
        // Distinct pixel values, compared with the record's colour count.
        Set<Integer> set = new HashSet<>();
        for (int x = 0; x < bitmap.getWidth(); x++) for (int y = 0; y < bitmap.getHeight(); y++) set.add(bitmap.getPixel(x, y));
        return set.size();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first launch (catalogue and coins), then home. */
    private MainActivity home() throws InterruptedException {
        // The first launch's intent starts home, and run then lets home settle before it is
        // returned.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, throughSplash()).setup().get();
        run(() -> false, 5);
        return main;
    }
}
