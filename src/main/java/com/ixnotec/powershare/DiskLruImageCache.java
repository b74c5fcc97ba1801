/*
 * Keeps bitmaps as compressed files named by their key in a folder of the app's cache directory.
 * When a put takes the folder past its size limit, the least recently used files are deleted until
 * it fits again; a read marks its file as used.
 */
package com.ixnotec.powershare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class DiskLruImageCache {

    private static final String TAG = "DiskLruImageCache";

    private File cacheFolder;
    private long maxSize;
    private Bitmap.CompressFormat compressFormat;
    private int compressQuality;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
                             Bitmap.CompressFormat compressFormat, int quality) {
        cacheFolder = new File(context.getCacheDir(), uniqueName);
        cacheFolder.mkdirs();
        maxSize = diskCacheSize;
        this.compressFormat = compressFormat;
        this.compressQuality = quality;
    }

    /**
     * Writes the bitmap under key, replacing any earlier one, then trims the folder to its limit.
     */
    public void put(String key, Bitmap data) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(cacheFolder, key));
            data.compress(compressFormat, compressQuality, out);
        } catch (IOException e) {
            Log.w(TAG, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }
        trimToSize();
    }

    /**
     * Returns null when nothing is stored under key.
     */
    public Bitmap getBitmap(String key) {
        File file = new File(cacheFolder, key);
        if (!file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getPath());
    }

    public void clearCache() {
        File[] files = cacheFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public File getCacheFolder() {
        return cacheFolder;
    }

    private void trimToSize() {
        File[] files = cacheFolder.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        // Oldest use first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
