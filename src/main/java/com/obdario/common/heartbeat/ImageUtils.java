package com.obdario.common.heartbeat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes photos small enough to send: at most 1280 px on the long side, as JPEG.
 */
public class ImageUtils {
    private static final int MAX_SIDE = 1280;

    /**
     * Writes a compressed copy beside the photo and answers its path; the photo's own path when it
     * cannot be read or written.
     */
    public static String compressImage(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the size is read and no pixels are allocated.
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        // Halves until the long side fits: 4000 px needs sample 4, since 4000 / 4 = 1000. An
        // unreadable file reports -1 and keeps sample 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        // The name is added to the whole path, so "a.png" gives "a.png.compressed.jpg"; a file
        // already there is overwritten.
        File out = new File(path + ".compressed.jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // Quality 80 of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            return out.getAbsolutePath();
        } catch (IOException e) {
            return path;
        }
    }
}
