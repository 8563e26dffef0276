/*
 * Loads a native library by name, and in a debuggable app prefers a copy of "lib<name>.so" found
 * in a per-process folder under the external cache directory. loadLibrary asks copyLibraryToFiles
 * for a path. That step deletes any earlier copy in the files directory, checks the debuggable
 * flag, then copies the file with copyFile. A null or empty result falls back to
 * System.loadLibrary, and either way the caller gets back a path to the library file.
 */
package com.alberio.apm.core.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.alberio.apm.core.crypto.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

public final class LibraryLoader {
    private static final String TAG = "ACC.LibraryLoader";

    // Copies the library from the external cache directory into the app's files directory.
    private static String copyLibraryToFiles(Context context, String so) {
        File dst;
        File dir = context.getFilesDir();
        if (dir == null) {
            return null;
        }
        // An older copy is deleted before the debuggable check, so a non-debuggable app does not
        // keep a copied library from a prior run. A failed delete returns null.
        if ((dst = new File(dir, so)).exists() && !dst.delete()) {
            Log.e(TAG, so + " delete failed");
            return null;
        }
        File src;
        // Only debuggable builds take the library from external storage. Other builds return null
        // here and load the packaged library.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return null;
        }
        String sdCardDir = getSdcardLibraryDir(context);
        if (TextUtils.isEmpty(sdCardDir) || !(src = new File(sdCardDir, so)).exists()) {
            return null;
        }
        try {
            copyFile(src, dst);
            return dst.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "copySoFromSdcardToFiles", e);
            return null;
        }
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static String loadLibrary(Context context, String library) {
        // For example, library "foo" gives "libfoo.so", the file name used both in the cache
        // folder and in the native library directory.
        String so = "lib" + library + ".so";
        String soPath;
        if (TextUtils.isEmpty(soPath = copyLibraryToFiles(context, so))) {
            Log.i(TAG, "load default " + so);
            System.loadLibrary(library);
            // This path is built from nativeLibraryDir rather than reported by System.loadLibrary.
            soPath = getNativeLibraryDir(context) + so;
        } else {
            Log.d(TAG, "copy so success");
            Log.i(TAG, String.format(Locale.US, "load %s from %s", so, soPath));
            System.load(soPath);
        }
        return soPath;
    }

    public static String getSdcardLibraryDir(Context context) {
        File cacheDir = context.getApplicationContext().getExternalCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // The folder is named by the safe process name, so each process looks in its own
        // directory.
        return cacheDir.getAbsolutePath() + "/" + AppUtils.getSafeProcessName(context);
    }

    private static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies the whole source, by its size, starting at destination offset zero, after the
            // new FileOutputStream has truncated dst.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        }
    }

    private static String getNativeLibraryDir(Context context) {
        // The trailing slash lets callers append the file name directly.
        return context.getApplicationInfo().nativeLibraryDir + "/";
    }
}
