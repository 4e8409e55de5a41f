/*
 * Reads jpeg and png images from the external MediaStore on background MultiTask threads and hands
 * results back on the main thread through callbacks. loadPhotos returns every such image, and
 * loadAlbumPhotos the images of one folder. loadAlbums groups all images by parent folder into
 * AlbumBean entries with a count and a cover. Each query sorts by DATE_MODIFIED descending, so
 * lists come out newest first. For a null or empty cursor, loadPhotos delivers an empty list while
 * the other two skip their callback.
 */
package com.evnelia.app.cross.stitch.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evnelia.app.cross.stitch.activity.AlbumActivity;
import com.evnelia.app.cross.stitch.album.callback.PhotoListCallback;
import com.evnelia.app.cross.stitch.album.callback.SelectPhotoListCallback;
import com.evnelia.app.cross.stitch.album.callback.SelectPhotoListListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PhotoLoader {
    public static void loadPhotos(final Context context, final SelectPhotoListListener listener) {
        new MultiTask<Void, Void, ArrayList<SelectPhotoEntity>>() {
            @Override
            protected ArrayList<SelectPhotoEntity> doInBackground(Void... arg0) {
                ArrayList<SelectPhotoEntity> photoArrayList = new ArrayList<>();

                Uri mImageUri  = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = context.getContentResolver();
                // The projection order fixes the column indices read below: 0 is _ID and 1 is
                // DATA, the file path.
                Cursor mCursor = mContentResolver.query(mImageUri,
                        new String[] {
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.DATA }, "mime_type=? or mime_type=?",
                        new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                // A null cursor or zero rows still yields an empty list, so the listener is told
                // there are no photos rather than never called.
                if (mCursor==null){
                    return photoArrayList;
                }
                int count = mCursor.getCount();
                if (count == 0){
                    mCursor.close();
                    return photoArrayList;
                }
                // Rows are visited by index, and only id and url are set on each entity.
                for (int i = 0; i < count; i++) {
                    mCursor.moveToPosition(i);
                    SelectPhotoEntity entity = new SelectPhotoEntity();
                    entity.id = mCursor.getLong(0);
                    entity.url = mCursor.getString(1);
                    photoArrayList.add(entity);
                }
                mCursor.close();
                return photoArrayList;
            }

            @Override
            protected void onPostExecute(ArrayList<SelectPhotoEntity> photoArrayList) {
                super.onPostExecute(photoArrayList);
                if (photoArrayList == null){
                    return;
                }
                // With a null listener the photos are loaded and then discarded.
                if (listener != null){
                    listener.onSelectPhotos(photoArrayList);
                }
            }
        }.executeTask();
    }

    public static void loadAlbumPhotos(final Context context, final AlbumBean albumBean, final SelectPhotoListCallback callback){
        new MultiTask<Void, Void, ArrayList<SelectPhotoEntity>>() {
            @Override
            protected ArrayList<SelectPhotoEntity> doInBackground(Void... voids) {
                // If context or albumBean is null this empty list is returned, and the callback
                // still runs with no photos.
                ArrayList<SelectPhotoEntity> photoArrayList = new ArrayList<>();
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if (context != null && albumBean != null){
                    ContentResolver mContentResolver = context.getContentResolver();
                    Cursor mCursor;
                    // An album whose name equals AlbumActivity.recentFolder is not tied to a
                    // folder: its query has no path filter and every jpeg or png is returned,
                    // newest first.
                    if (AlbumActivity.recentFolder.equals(albumBean.name)){
                        mCursor = mContentResolver.query(mImageUri,
                                new String[] { MediaStore.Images.Media._ID,
                                        MediaStore.Images.Media.DATA }, "mime_type=? or mime_type=?",
                                new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                    } else {
                        // The folder path is passed as a selection argument, not spliced into the SQL
                        mCursor = mContentResolver.query(mImageUri,
                                new String[] { MediaStore.Images.Media._ID,
                                        MediaStore.Images.Media.DATA }, "(mime_type=? or mime_type=?) AND " +
                                        MediaStore.Images.Media.DATA + " LIKE ?",
                                new String[] { "image/jpeg", "image/png", albumBean.folder.getAbsolutePath() + "%" },
                                MediaStore.Images.Media.DATE_MODIFIED + " desc");
                    }

                    // Unlike loadPhotos, a null cursor or empty result returns null here, which
                    // onPostExecute turns into no callback at all.
                    if (mCursor == null){
                        return null;
                    }
                    int count = mCursor.getCount();
                    if (count == 0){
                        mCursor.close();
                        return null;
                    }

                    for (int i = 0; i < count; i++) {
                        mCursor.moveToPosition(i);
                        SelectPhotoEntity entity = new SelectPhotoEntity();
                        entity.id = mCursor.getLong(0);
                        entity.url = mCursor.getString(1);
                        // The LIKE prefix also matches subfolders and sibling folders sharing the
                        // prefix: for folder /sdcard/DCIM, the files /sdcard/DCIM/Camera/a.jpg and
                        // /sdcard/DCIM2/b.jpg pass the query, but their parent paths differ, so
                        // only files directly inside the folder are kept.
                        if (AlbumActivity.recentFolder.equals(albumBean.name) || new File(entity.url).getParentFile().getAbsolutePath().equals(albumBean.folder.getAbsolutePath())){
                            photoArrayList.add(entity);
                        }
                    }
                    mCursor.close();
                }
                return photoArrayList;
            }

            @Override
            protected void onPostExecute(ArrayList<SelectPhotoEntity> selectPhotos) {
                super.onPostExecute(selectPhotos);
                if (selectPhotos == null){
                    return;
                }
                callback.onSelectPhotos(selectPhotos);
            }
        }.executeTask();
    }

    public static void loadAlbums(final Context context, final PhotoListCallback listener) {
        new MultiTask<Void, Void, ArrayList<AlbumBean>>() {
            @Override
            protected ArrayList<AlbumBean> doInBackground(Void... params) {
                ArrayList<AlbumBean> result = new ArrayList<>();
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // A null context gives an empty list, which still reaches the listener; a null or
                // empty cursor gives null and no callback.
                if (context == null){
                    return result;
                }
                ContentResolver cr = context.getContentResolver();
                Cursor c = cr.query(uri, new String[]{MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.DATA}, "mime_type=? or mime_type=?",
                        new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                if (c == null){
                    return null;
                }
                int count = c.getCount();
                if (count == 0) {
                    c.close();
                    return null;
                }
                // Group the photos by their parent folder
                HashMap<String, AlbumBean> folders = new HashMap<>(count);
                // Because rows arrive newest first, the first photo met for a folder becomes its
                // cover and later ones only raise the count; three photos in one folder give count
                // 3 with the newest as cover.
                for (int i = 0; i < count; i++) {
                    c.moveToPosition(i);
                    SelectPhotoEntity entity = new SelectPhotoEntity();
                    entity.id = c.getLong(0);
                    entity.url = c.getString(1);
                    String dir_path = new File(entity.url).getParentFile().getAbsolutePath();
                    if (folders.containsKey(dir_path)) {
                        AlbumBean album = folders.get(dir_path);
                        ++album.count;
                    } else {
                        File dirFile = new File(dir_path);
                        // A folder missing on disk never gets an entry, so its photos are left out
                        // of every album; the check runs again for each such photo since nothing
                        // is stored for it.
                        if (dirFile.exists()) {
                            AlbumBean album = new AlbumBean();
                            album.folder = dirFile;
                            album.name = dirFile.getName();
                            album.count = 1;
                            album.coverPhoto = entity;
                            folders.put(dir_path, album);
                        }

                    }
                }
                c.close();
                // Albums are copied out in HashMap iteration order, which does not follow the date
                // sort, so the order of the resulting albums is unspecified.
                Set<String> s = folders.keySet();
                for (String key : s) {
                    AlbumBean value = folders.get(key);
                    result.add(value);
                }

                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<AlbumBean> albumArrayList) {
                super.onPostExecute(albumArrayList);
                if (albumArrayList == null){
                    return;
                }
                listener.onPhotoListLoaded(albumArrayList);
            }
        }.executeTask();
    }
}
