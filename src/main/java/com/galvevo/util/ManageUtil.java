package com.galvevo.util;

import android.app.Activity;
import android.os.Build;
import android.content.Intent;

import com.galvevo.activity.LoadActivity;
import com.galvevo.activity.LoginActivity;
import com.galvevo.service.PreferencesService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the open activities so that a session end can close them all.
 */
public class ManageUtil {
    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity old = iterator.next();
            if (old.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && old.isDestroyed())) {
                iterator.remove();
            }
        }
        activities.add(activity);
    }

    public static synchronized void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * The process was restarted onto this screen (App.flag is still -1): start again from
     * LoadActivity.
     */
    public static void protectApp(Activity activity) {
        Intent intent = new Intent(activity, LoadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Ends the stored session and opens log-in; may be called from a worker thread.
     */
    public static void reLogin(Activity activity) {
        activity.runOnUiThread(() -> {
            new PreferencesService(activity).save("", "", "", "", "", "");
            finishAll();
            activity.startActivity(new Intent(activity, LoginActivity.class));
        });
    }
}
