/*
 * Helpers for local paths: one makes a folder, the other turns a content or file Uri into a
 * filesystem path.
 */
package com.galvevo.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtil {

    /**
     * Makes the folder if it is missing and returns its path.
     */
    public static String checkDirPath(String dirPath) {
        // mkdirs also creates missing parents and does nothing when the folder already exists.
        new File(dirPath).mkdirs();
        return dirPath;
    }

    public static String getRealFilePathFromUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        // A Uri with no scheme, or with the file scheme, already holds the path.
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        String path = null;
        // Other schemes are looked up in the provider's DATA column. A null cursor, no row or a
        // null value all give null.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
