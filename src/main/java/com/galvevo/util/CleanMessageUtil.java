/*
 * Measures and empties the app's internal and external cache directories by walking each tree
 * recursively.
 */
package com.galvevo.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * The app's cache: its internal and external cache folders.
 */
public class CleanMessageUtil {

    public static String getTotalCacheSize(Context context) throws Exception {
        // getExternalCacheDir can be null when external storage is unavailable, and folderSize
        // counts that as 0.
        long size = folderSize(context.getCacheDir()) + folderSize(context.getExternalCacheDir());
        return formatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long folderSize(File file) {
        // A missing path counts as 0 and a plain file as its length. A directory sums its
        // children, and an unreadable one, where listFiles returns null, adds nothing.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children are emptied before they are deleted, since File.delete fails on a non-empty
            // directory. The two top cache folders themselves stay.
            deleteContents(child);
            child.delete();
        }
    }

    /**
     * For example 0 -> "0.0k", 2048 -> "2.0k", 3145728 -> "3.0M".
     */
    private static String formatSize(long size) {
        double kb = size / 1024.0;
        // Each unit is kept while the value is under 1024 of it. For example, 1536000 bytes is
        // 1500k, so it goes on to 1500/1024 and prints "1.5M".
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fk", kb);
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1fM", mb);
        }
        return String.format(Locale.US, "%.1fG", mb / 1024);
    }
}
