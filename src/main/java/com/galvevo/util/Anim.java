/*
 * Shows a bare ProgressBar in a title-less, transparent Dialog and keeps it in one static field.
 * Each show replaces the previous spinner, and stopAnim dismisses whichever one is current.
 */
package com.galvevo.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * One loading spinner at a time, shown over the given activity.
 */
public class Anim {
    private static Dialog dialog;

    public static void startAnim(Activity activity) {
        show(activity, false);
    }

    public static void startAnimCancellable(Activity activity) {
        show(activity, true);
    }

    public static void stopAnim() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private static void show(Activity activity, boolean cancellable) {
        // Dismissing first means at most one spinner is open, even when show is called twice in a
        // row.
        stopAnim();
        // A finishing activity gets no spinner, and dialog stays null after the stopAnim above.
        if (activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(activity));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only the back key can close the cancellable variant; touching outside never does.
        dialog.setCancelable(cancellable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
