/*
 * Copies every non-directory entry of a zip asset into the app's OBB folder in two passes. The
 * first pass reads the whole archive only to count files and uncompressed bytes for onStart. The
 * second pass writes each entry and reports running totals through onProgress, then onDone gets
 * the file count and how many were skipped. needsInstall compares a stored package update time
 * with the current one; install checks it first and stores the current time only when the archive
 * was read to its end and every file was written.
 */
package com.torlerel.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the embedded cache, the asset torlerel_cache.zip, into the OBB folder. A complete install
 * is recorded against the package's lastUpdateTime, so an update or a partial install is unpacked
 * again on the next launch. install runs on the caller's thread, one call at a time.
 */
public final class TorlerelCacheInstaller {

    private static final String TAG = "TorlerelCache";
    private static final String CACHE_ASSET = "torlerel_cache.zip";
    private static final String PREFS = "torlerel_cache_installer";
    /**
     * Holds the package's lastUpdateTime at the last complete install; when the key is absent,
     * nothing has been installed yet.
     */
    private static final String KEY_INSTALLED_UPDATE_TIME = "installedUpdateTime";

    /**
     * Callbacks run on the thread that calls install. onDone also follows the early return and a
     * read failure, while onStart is skipped when the counting pass fails.
     */
    public interface ProgressListener {
        void onStart(int totalFiles, long totalBytes);

        /**
         * copiedBytes is a running total over the whole archive, not per file, and fileIndex
         * counts from 1 among non-directory entries.
         */
        void onProgress(String relativeName, int fileIndex, int totalFiles, long copiedBytes, long totalBytes);

        /**
         * skipped is total minus the files fully written; on the already-installed path both are
         * 0.
         */
        void onDone(int total, int skipped);
    }

    private TorlerelCacheInstaller() {
    }

    /**
     * Returns false when the asset can't be opened, so a package without the archive never
     * installs. Otherwise it returns true when no time was recorded or the recorded time differs,
     * e.g. stored 1000 and current 2000 after an update.
     */
    public static boolean needsInstall(Context context) {
        try {
            context.getAssets().open(CACHE_ASSET).close();
        } catch (IOException missing) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The contains test matters when lastUpdateTime is 0: without it the default 0 would
        // match, and a cache that was never installed would count as done.
        return !prefs.contains(KEY_INSTALLED_UPDATE_TIME)
                || prefs.getLong(KEY_INSTALLED_UPDATE_TIME, 0L) != packageUpdateTime(context);
    }

    public static synchronized void install(Context context, ProgressListener listener) {
        // A recreated screen waits here for an install still running, then finds it done.
        if (!needsInstall(context)) {
            listener.onDone(0, 0);
            return;
        }
        int total = 0;
        int installed = 0;
        // Becomes true only when both passes finish without an IOException; a failure in either
        // pass leaves it false, so nothing is recorded.
        boolean readAll = false;
        // The one 64 KiB buffer serves both passes and every entry.
        byte[] buffer = new byte[64 * 1024];
        try {
            // Bytes are counted by reading each entry, since a zip entry's declared size can be
            // unknown (-1) before its data is read.
            long totalBytes = 0L;
            try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(CACHE_ASSET))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    total++;
                    for (int count = zip.read(buffer); count != -1; count = zip.read(buffer)) {
                        totalBytes += count;
                    }
                }
            }
            // Fires before the OBB folder is checked, so a listener can get onStart followed
            // straight by onDone with every file skipped.
            listener.onStart(total, totalBytes);

            File root = context.getObbDir();
            // The thrown IOException lands in the outer catch with installed still 0, e.g. 2
            // entries give onDone(2, 2) and no record.
            if (root == null) {
                throw new IOException("The OBB folder is unavailable");
            }
            long copiedBytes = 0L;
            int fileIndex = 0;
            // A ZipInputStream can't rewind, so the asset is opened again for the writing pass.
            try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(CACHE_ASSET))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    fileIndex++;
                    // Backslashes become slashes, so an entry named data\sub\level2.bin lands in
                    // nested folders under the OBB root.
                    String relativeName = entry.getName().replace('\\', '/');
                    File target = new File(root, relativeName);
                    // The mkdirs result is ignored; if the folder can't be made, the
                    // FileOutputStream below throws and that entry is counted as skipped.
                    target.getParentFile().mkdirs();
                    try (OutputStream output = new FileOutputStream(target)) {
                        for (int count = zip.read(buffer); count != -1; count = zip.read(buffer)) {
                            output.write(buffer, 0, count);
                            copiedBytes += count;
                            // Fires once per buffer read of up to 64 KiB, so a large file reports
                            // several times.
                            listener.onProgress(relativeName, fileIndex, total, copiedBytes, totalBytes);
                        }
                        // A file counts as installed only after its whole entry has been copied.
                        installed++;
                    } catch (IOException error) {
                        // A file that can't be written is skipped; the rest go on.
                        Log.w(TAG, "Skipped " + relativeName, error);
                    }
                }
            }
            readAll = true;
        } catch (IOException error) {
            Log.w(TAG, "Could not read the embedded cache", error);
        }

        // Only a complete install is recorded, so a partial one is tried again on the next launch.
        if (readAll && installed == total) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_INSTALLED_UPDATE_TIME, packageUpdateTime(context))
                    .apply();
        }
        // e.g. 2 entries where one target path is an existing directory gives onDone(2, 1).
        listener.onDone(total, total - installed);
    }

    /**
     * Returns -1 when the package can't be found. That value is compared and stored like any other
     * time.
     */
    private static long packageUpdateTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException error) {
            return -1L;
        }
    }
}
