package com.evnelia.app.cross.stitch.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Copies assets into the app's files folder and reads and writes bitmaps and serialized objects.
 * Failures are logged, not thrown.
 */
public class FileHelper {
    private static final String TAG = "FileHelper";

    /**
     * Copies assets/asset to files/dir/asset and returns that absolute path.
     */
    public static String copyAssetToFilesDir(Context context, String asset, String dir) {
        return copyAssetToFilesMeasured(context, asset, dir, new Point());
    }

    /**
     * Like copyAssetToFilesDir, and also puts the image's width and height into outSize. A missing
     * asset leaves outSize as it is and no file, but the path is returned all the same.
     */
    public static String copyAssetToFilesMeasured(Context context, String asset, String dir, Point outSize) {
        File file = new File(new File(context.getFilesDir(), dir), asset);
        copyAsset(context, asset, file, outSize);
        return file.getAbsolutePath();
    }

    /**
     * Copies assets/asset to file and puts the image's width and height into outSize; a missing
     * asset leaves outSize as it is and no file.
     */
    public static void copyAsset(Context context, String asset, File file, Point outSize) {
        try {
            byte[] data = Base64DesCodec.readAllBytes(context.getAssets().open(asset));
            file.getParentFile().mkdirs();
            Base64DesCodec.writeBytes(file, data);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            outSize.set(options.outWidth, options.outHeight);
        } catch (IOException e) {
            Log.w(TAG, "copy " + asset + ": " + e);
        }
    }

    /**
     * Decodes at the file's own size (one pixel per stitch for pattern maps); null on failure.
     */
    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as PNG, creating the parent folder when needed.
     */
    public static void saveBitmapPng(Bitmap bitmap, File file) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w(TAG, "save " + file + ": " + e);
        }
    }

    /**
     * Reads one Java-serialized object from an asset; null on failure.
     */
    public static Object readObjectFromAsset(Context context, String asset) {
        try (ObjectInputStream in = new ObjectInputStream(context.getAssets().open(asset))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.w(TAG, "read " + asset + ": " + e);
            return null;
        }
    }

    public static void writeObject(Object object, String path) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(object);
        } catch (IOException e) {
            Log.w(TAG, "write " + path + ": " + e);
        }
    }
}
