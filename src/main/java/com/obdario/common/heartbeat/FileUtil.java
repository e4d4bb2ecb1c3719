/*
 * Resolves the app's own storage directories and reads, writes and copies files there. Each
 * directory helper picks an external directory only when isExternalStorageMounted reports the card
 * as mounted, and otherwise falls back to the internal files directory. The lookup and save
 * helpers use only the external files subdirectory and give up when it is unavailable. Temp files
 * go to the cache directory and file paths are built under the downloads directory. Failures come
 * back as null, false or an empty string rather than as exceptions.
 */
package com.obdario.common.heartbeat;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件操作类
 *
 */
public class FileUtil {

    /**
     * Each constant's name is the prefix for createTempFile, so IMG yields temp files whose names
     * start with "IMG".
     */
    public enum FileType {
        IMG,
        AUDIO,
        VIDEO,
        FILE
    }

    /**
     * When external storage is not mounted this returns the internal files directory, not the
     * internal cache directory, so cached data then sits beside permanent files.
     */
    public static File getCacheDir(Context context) {
        File cacheFile = !isExternalStorageMounted() ? context.getApplicationContext().getFilesDir() :
                context.getApplicationContext().getExternalCacheDir();
        return cacheFile;
    }

    public static File getDownloadDir(Context context) {
        File file = !isExternalStorageMounted() ? context.getApplicationContext().getFilesDir() :
                context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return file;
    }

    /**
     * The suffix is null, so File.createTempFile appends ".tmp". deleteOnExit only removes the
     * file when the process exits normally. A null context or any IOException gives null.
     */
    public static File createTempFile(Context context, FileType type) {
        if (context == null) {
            return null;
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile(type.toString(), null, getCacheDir(context));
            tempFile.deleteOnExit();
        } catch (IOException e) {
            return null;
        }
        return tempFile;
    }

    /**
     * Only builds a string and does not create the file. For example, fileName "a.apk" gives
     * "<downloads dir>/a.apk", where that directory falls back to the internal files dir when not
     * mounted. A null context gives "".
     */
    public static String getFilePath(Context con, String fileName) {
        if (con == null) {
            return "";
        }
        return getDownloadDir(con).getAbsolutePath() + "/" + fileName;
    }

    /**
     * Looks only in the external files subdirectory dir and has no internal fallback, so this is
     * false whenever storage is unmounted, even if getFilePath would point at an internal copy.
     */
    public static boolean isFileExists(Context context, String fileName, String dir) {
        if (context == null) {
            return false;
        }
        if (!isExternalStorageMounted()) {
            return false;
        }
        File fielPath = context.getApplicationContext().getExternalFilesDir(dir);
        if (fielPath != null) {
            File file = new File(fielPath, fileName);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Copies in 1444-byte chunks and prints the running total after each one; a 3000-byte file
     * prints 1444, 2888 and 3000. A missing source does nothing. Exceptions are swallowed, so a
     * failed copy can leave a partial target. Both streams are closed separately in finally.
     */
    public static void copyFile(String oldPath, String newPath) {
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                inStream = new FileInputStream(oldPath);
                fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                int length;
                int bytesum = 0;
                while ((length = inStream.read(buffer)) != -1) {
                    bytesum += length;
                    System.out.println(bytesum);
                    fs.write(buffer, 0, length);
                }
            }
        } catch (Exception e) {
        } finally {
            if (inStream != null)
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            if (fs != null)
                try {
                    fs.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * Performs the same lookup as isFileExists but returns the File itself, or null when the
     * context is null, storage is unmounted or the file is absent.
     */
    public static File findExternalFile(Context context, String fileName, String dir) {
        if (context == null) {
            return null;
        }
        if (isExternalStorageMounted()) {
            File fielPath = context.getApplicationContext().getExternalFilesDir(dir);
            if (fielPath != null) {
                File file = new File(fielPath, fileName);
                if (file.exists()) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * createNewFile returns false when the file already exists, so an existing file is never
     * overwritten and the result is null. The data is written only when this call created the
     * file. An IOException is logged and gives null.
     */
    public static File saveFile(Context con, byte[] data, String fileName, String dir) {
        if (con == null) {
            return null;
        }
        if (isExternalStorageMounted()) {
            File fielPath = con.getApplicationContext().getExternalFilesDir(dir);
            if (fielPath != null) {
                File file = new File(fielPath, fileName);
                try {
                    if (file.createNewFile()) {
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(data);
                        fos.flush();
                        fos.close();
                        return file;
                    }
                } catch (IOException e) {
                    Log.e("FileUtil", "create file error" + e);
                    return null;
                }

            }
        }
        return null;
    }


    /**
     * Only MEDIA_MOUNTED counts, so a read-only card is treated as unavailable. Every false result
     * also writes an error log line.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            Log.e("FileUtil", "ExternalStorage not mounted");
            return false;
        }
    }

}
