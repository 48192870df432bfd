/*
 * Unpacks a zip archive into a folder on a background thread and reports start, progress, success
 * and failure through Lua global callbacks. run sends zipStart, then unzip streams the entries,
 * calling zipProgress as it goes, and ends with either zipSuccess or zipFail.
 */
package com.selvodex.sdk;

import android.util.Log;

import com.selvodex.tool.ZipProgressUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Unpacks an archive into a folder on its own thread. Start, progress, success and failure go to
 * the game's Lua global functions named after the ZipListener methods.
 */
public class UnZipMainThread extends Thread implements ZipProgressUtil.ZipListener {
    private static final String TAG = "UnZipMainThread";
    private final String zipFilePath;
    private final String needUnzip;
    private final int progressSize;
    private final int progressLimit;
    private final int postion;
    private final int count;

    /**
     * Progress runs from postion to postion + progressLimit and is reported every progressSize
     * entries. count is the number of entries to measure against; when it is not above 0 the
     * archive's entries are counted first.
     */
    public UnZipMainThread(String zipFilePath, String needUnzip, int progressSize, int progressLimit,
                           int postion, int count) {
        this.zipFilePath = zipFilePath;
        this.needUnzip = needUnzip;
        this.progressSize = progressSize;
        this.progressLimit = progressLimit;
        this.postion = postion;
        this.count = count;
    }

    @Override
    public void run() {
        zipStart();
        try {
            // A positive count is trusted as given. Otherwise countEntries opens the archive once
            // just to read its entry count before streaming it.
            unzip(count > 0 ? count : countEntries());
            // zipSuccess is sent only when unzip returns without throwing.
            zipSuccess();
        } catch (IOException e) {
            Log.e(TAG, "unzip " + zipFilePath + " failed", e);
            zipFail();
        }
    }

    private int countEntries() throws IOException {
        ZipFile zipFile = new ZipFile(zipFilePath);
        try {
            // ZipFile.size reads the count from the archive's central directory without extracting
            // anything.
            return zipFile.size();
        } finally {
            zipFile.close();
        }
    }

    private void unzip(int total) throws IOException {
        File destDir = new File(needUnzip);
        // The floor of 1 keeps the modulo below from dividing by zero when progressSize is 0 or
        // negative.
        int step = Math.max(progressSize, 1);
        int done = 0;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFilePath));
        try {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Each entry name is resolved relative to the destination folder, so subfolders in
                // the archive are recreated under it.
                File dest = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    mkdirs(dest);
                } else {
                    // Parent folders are created first because entries for files can come before,
                    // or without, their directory entries.
                    mkdirs(dest.getParentFile());
                    copy(zin, dest);
                }
                done++;
                // A report also goes out on the last counted entry, so the final value is reached
                // even when total is not a multiple of step.
                if (done % step == 0 || done == total) {
                    // Example: postion 10, progressLimit 50, total 200, step 20. After 20 entries
                    // it reports 10 + 20*50/200 = 15, and at 200 entries it reports 60. Math.min
                    // holds the value at 60 if the archive has more entries than total.
                    zipProgress(postion + Math.min(done, total) * progressLimit / total);
                }
            }
        } finally {
            zin.close();
        }
        // a file that is no zip archive gives ZipInputStream no entries at all
        if (done == 0) {
            throw new IOException("no entries in " + zipFilePath);
        }
    }

    private static void mkdirs(File dir) throws IOException {
        // An existing folder passes. Otherwise a failed mkdirs throws, and run turns that into
        // zipFail.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
    }

    private static void copy(InputStream in, File dest) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // ZipInputStream returns -1 at the end of the current entry, so this copies exactly
            // one entry. The shared stream stays open for the next entry.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    @Override
    public void zipStart() {
        // Runs on this worker thread and passes an empty string because the callback needs no
        // data.
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("zipStart", "");
    }

    @Override
    public void zipProgress(int progress) {
        // The progress value is sent as its decimal string.
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("zipProgress", String.valueOf(progress));
    }

    @Override
    public void zipSuccess() {
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("zipSuccess", "");
    }

    @Override
    public void zipFail() {
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("zipFail", "");
    }
}
