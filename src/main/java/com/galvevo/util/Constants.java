/*
 * Holds the app's storage paths under <external storage>/galvevo and prepares them. The storage
 * permission is requested when missing, both folders are created, and a database helper is
 * returned.
 */
package com.galvevo.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.galvevo.db.SqlDBHelper;

import java.io.File;

public class Constants {
    private static final String ROOT = Environment.getExternalStorageDirectory().getPath() + "/galvevo";
    // Downloaded media, one folder per paper name.
    public static String FILE_PATH = ROOT + "/files";
    // Recorded answers, one folder per paper name.
    public static String RECORDS_FILE_PATH = ROOT + "/records";
    // Device id, set once the phone-state permission is granted.
    public static String IMEI = "";

    /**
     * The request code the activity gets back in onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void verifyStoragePermissions(Activity activity) {
        // Only write access is checked, but read and write are requested together.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * mkdirs returns false rather than throwing when a folder exists or cannot be made; the result
     * is ignored.
     */
    public static void createFileDirc() {
        new File(FILE_PATH).mkdirs();
        new File(RECORDS_FILE_PATH).mkdirs();
    }

    public static SqlDBHelper createSqlHelperAndRequestPower(Activity activity) {
        // requestPermissions returns without waiting for the user's answer, so the folders are
        // made straight after the request is sent.
        verifyStoragePermissions(activity);
        createFileDirc();
        return new SqlDBHelper(activity);
    }
}
