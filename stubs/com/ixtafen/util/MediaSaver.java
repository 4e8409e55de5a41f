// Publisher helper (util library): puts a bitmap or a file into the shared album
// (Pictures/<album>/<name>, or Movies/<album>/<name> for video), through MediaStore from Android 10,
// as a file plus a media-scan request before that.
package com.ixtafen.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaSaver {
    private interface Writer {
        void write(OutputStream out) throws IOException;
    }

    private static boolean save(Context context, String album, String name, String mime, Writer writer) {
        boolean video = mime != null && mime.startsWith("video");
        String dir = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + File.separator + album);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Uri uri = resolver.insert(collection, values);
                if (uri == null) {
                    return false;
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) {
                        resolver.delete(uri, null, null);
                        return false;
                    }
                    writer.write(out);
                } catch (IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return true;
            }
            File folder = new File(Environment.getExternalStoragePublicDirectory(dir), album);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return false;
            }
            File file = new File(folder, name);
            try (OutputStream out = new FileOutputStream(file)) {
                writer.write(out);
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveBitmap(Context context, Bitmap bitmap, String album, String name, String mime) {
        Bitmap.CompressFormat format = "image/jpeg".equals(mime) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        return save(context, album, name, mime, out -> {
            if (!bitmap.compress(format, 100, out)) {
                throw new IOException("compress failed");
            }
        });
    }

    public static boolean saveFile(Context context, String path, String album, String name, String mime) {
        return save(context, album, name, mime, out -> {
            try (InputStream in = new FileInputStream(path)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        });
    }

    public static boolean saveImage(Context context, Bitmap bitmap, String album, String name, String mime) {
        return saveBitmap(context, bitmap, album, name, mime);
    }

    public static boolean saveImageToAlbum(Context context, Bitmap bitmap, String album, String name, String mime) {
        return saveBitmap(context, bitmap, album, name, mime);
    }

    public static boolean saveVideo(Context context, String path, String album, String name, String mime) {
        return saveFile(context, path, album, name, mime);
    }

    public static boolean saveVideoToAlbum(Context context, String path, String album, String name, String mime) {
        return saveFile(context, path, album, name, mime);
    }
}
