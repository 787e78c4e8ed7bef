/*
 * Maps two request codes to the runtime permissions they ask for and reports a grant through
 * PermissionGrant. requestPermission calls back at once when the permission is already held.
 * Otherwise it shows the system prompt, and the activity must pass the prompt's answer to
 * requestPermissionsResult before the callback can run.
 */
package com.galvevo.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Request codes: 0 records audio, 8 writes external storage.
 */
public class PermissionUtils {
    public static final int CODE_RECORD_AUDIO = 0;
    public static final int CODE_WRITE_EXTERNAL_STORAGE = 8;

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    /**
     * Any code other than CODE_RECORD_AUDIO maps to WRITE_EXTERNAL_STORAGE, so 8 and any unknown
     * code ask for storage.
     */
    private static String permissionOf(int requestCode) {
        return requestCode == CODE_RECORD_AUDIO ? Manifest.permission.RECORD_AUDIO
                : Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    public static void requestPermission(Activity activity, int requestCode, PermissionGrant grant) {
        String permission = permissionOf(requestCode);
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            grant.onPermissionGranted(requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, PermissionGrant grant) {
        // Only the first result is checked, since one permission is asked for; a denial or an
        // empty array calls nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            grant.onPermissionGranted(requestCode);
        }
    }
}
