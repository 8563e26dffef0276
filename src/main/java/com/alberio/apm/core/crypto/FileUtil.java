package com.alberio.apm.core.crypto;

import android.content.Context;

import com.alberio.apm.core.ApmLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers for the SDK's cache and log files.
 */
public final class FileUtil {

    private static final String TAG = "FileUtil";

    private FileUtil() {
    }

    /**
     * The app's cache directory, where report and ANR files wait for upload.
     */
    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * The app's private files directory, under which diagnosis logs are kept.
     */
    public static String getRootDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete()) {
            ApmLog.w(TAG, "delete failed: " + file.getPath());
        }
    }

    /**
     * Writes the first length bytes to the file at path, replacing what it held. Errors are
     * logged; callers check that the file exists afterwards.
     */
    public static void writeBytesToFile(byte[] bytes, int length, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path, false);
            out.write(bytes, 0, length);
            out.flush();
        } catch (IOException e) {
            ApmLog.e(TAG, "write file error: " + e.getMessage());
            if (out != null && !new File(path).delete()) {
                ApmLog.w(TAG, "delete failed: " + path);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
