/*
 * Provides two static file writers: copyFile streams one path's bytes to another, and saveBitmap
 * writes a Bitmap to a file as PNG. copyFile swallows IOException and saveBitmap swallows any
 * Exception, each after printing the stack trace and closing whatever stream was opened. Other
 * throwables are rethrown after closing, so callers get no failure signal from ordinary I/O
 * errors.
 */
package com.ixtafen.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static void copyFile(String srcFile, String destFile) {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(new File(srcFile));
            fileOutputStream = new FileOutputStream(new File(destFile));
            // Copies in 1024-byte chunks. read returns -1 only at end of stream, and a short read
            // writes just count bytes.
            byte[] buffer = new byte[1024];
            while (true) {
                int count = fileInputStream.read(buffer);
                if (count == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, count);
                fileOutputStream.flush();
            }
            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
            try {
                fileOutputStream.close();
            } catch (IOException e2) {
            }
        } catch (IOException e3) {
            // Either stream may still be null here if opening the source or destination failed,
            // hence the null checks before closing.
            e3.printStackTrace();
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        } catch (Throwable th) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
            // Throwables that are not IOException, runtime exceptions included, are rethrown after
            // both streams are closed.
            throw th;
        }
    }

    public static void saveBitmap(Bitmap bit, File file) {
        if (file != null) {
            // An existing file is deleted first, and a null file makes the whole call a no-op.
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                // Writes the whole bitmap through the stream as PNG; the boolean result of
                // compress is not checked.
                bit.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                throw th;
            }
        }
    }
}
