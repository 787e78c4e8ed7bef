/*
 * Each public overload ends in the private show, which makes and shows the toast on the main
 * thread: at once when the caller is already there, otherwise posted to the main looper.
 */
package com.galvevo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts that may be asked for from any thread.
 */
public class ToastUtil {

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT, false);
    }

    public static void show(Context context, int resId) {
        // The string is resolved on the calling thread, before any posting.
        show(context, context.getString(resId));
    }

    public static void showLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG, false);
    }

    public static void showCenter(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT, true);
    }

    private static void show(Context context, String text, int duration, boolean center) {
        Runnable toast = () -> {
            // Uses the application context rather than the context passed in. With center true the
            // toast sits in the middle of the screen; otherwise its default position is kept.
            Toast t = Toast.makeText(context.getApplicationContext(), text, duration);
            if (center) {
                t.setGravity(Gravity.CENTER, 0, 0);
            }
            t.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
