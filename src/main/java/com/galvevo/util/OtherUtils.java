/*
 * Assorted helpers used across the screens. They cover an OkHttp client with 60-second timeouts,
 * bitmap decoding from resources, and date arithmetic and formatting in Locale.US. Also here are a
 * height animation for expanding or collapsing a view, saving a bitmap to the gallery, and speech
 * recognition of a recording. Every helper that formats or parses a date builds its own
 * SimpleDateFormat per call, so no formatter state is shared between threads. Day spans use the
 * fixed DAY constant of 86,400,000 milliseconds.
 */
package com.galvevo.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.galvevo.stub.SpeechRecognizer;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Server times (createTime, time, invalid, learning, alltime) are in seconds.
 */
public class OtherUtils {
    /**
     * DAY is a long, so 30 * DAY (2,592,000,000) is computed in long arithmetic and does not
     * overflow as an int would.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    public static OkHttpClient initOkHttp() {
        // Each call builds a new client with its own connection pool, with 60 s for connect, read
        // and write, against HttpUtils' 10 s.
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream in = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static Bitmap bitmapDecodeImage(int resId, Context context) {
        // Decodes with default options, unlike readBitMap.
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Today as yyyy-MM-dd.
     */
    public static String getTimeByCalendar() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String beforeSevendates() {
        // Subtracts seven fixed 24-hour spans from the current time before formatting.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 7 * DAY));
    }

    public static int getCurrentMonthDay() {
        // Gives the number of days in the current month, such as 28 or 29 for February, not
        // today's day of the month.
        return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Whole days from now to target, both "yyyy-MM-dd HH:mm:ss"; for example "12".
     */
    public static String dateDiff(String now, String target) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            // Integer division truncates toward zero, so a target 36 hours later gives "1" and 36
            // hours earlier gives "-1". A string that will not parse gives "0".
            return String.valueOf((format.parse(target).getTime() - format.parse(now).getTime()) / DAY);
        } catch (ParseException e) {
            return "0";
        }
    }

    public static String dateToString(long seconds, String pattern) throws ParseException {
        // seconds * 1000 turns server seconds into the milliseconds Date expects; an invalid
        // pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * Compares two yyyy-MM-dd dates: 1 when the first is later, -1 when earlier, 0 when equal.
     */
    public static int compare_date(String first, String second) {
        // Plain string comparison, which follows date order because zero-padded yyyy-MM-dd sorts
        // the same way. signum turns the character difference into -1, 0 or 1.
        return Integer.signum(first.compareTo(second));
    }

    /**
     * True when the yyyy-MM-dd dates are at most 30 days apart.
     */
    public static boolean Differ30(String start, String end) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            // abs makes the order of the two arguments irrelevant. Exactly 30 days apart still
            // counts, and a date that will not parse gives false.
            return Math.abs(format.parse(end).getTime() - format.parse(start).getTime()) <= 30 * DAY;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * For example 3720 seconds -> "1时2分".
     */
    public static String formatTime(long seconds) {
        // Minutes are those left after whole hours, and leftover seconds are dropped, so 59 gives
        // 0时0分.
        return seconds / 3600 + "时" + seconds % 3600 / 60 + "分";
    }

    /**
     * A paper created within the last seven days is new.
     */
    public static boolean showNew(long createTime) {
        // createTime is in seconds and is scaled to milliseconds. A paper from 6 days ago is new,
        // one from 8 days ago is not, and a missing time of 0 is never new.
        return System.currentTimeMillis() - createTime * 1000 < 7 * DAY;
    }

    public static String getModifiedTime(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // A missing file gives "" rather than a date.
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(file.lastModified()));
    }

    public static String exLog(Throwable ex) {
        StringWriter writer = new StringWriter();
        // Gives the full trace, including causes, as one string for logging.
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void showView(View view, int height) {
        animateHeight(view, 0, height);
    }

    public static void hideView(View view, int height) {
        animateHeight(view, height, 0);
    }

    private static void animateHeight(View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        // Each frame sets the layout height directly, so the view must already have LayoutParams.
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = (int) animation.getAnimatedValue();
            view.setLayoutParams(params);
        });
        // Both directions take 300 ms: showView grows from 0 to height and hideView shrinks back
        // to 0. Neither one changes visibility.
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Saves the picture as a JPEG under <external>/image/ and tells the gallery about it.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        // The folder is made first so FileOutputStream can create the file, and the current-millis
        // name keeps successive saves apart.
        File file = new File(FileUtil.checkDirPath(Environment.getExternalStorageDirectory().getPath() + "/image/"),
                System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            // When the write fails, the method returns before the gallery broadcast.
            return;
        }
        // ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the new file so it shows
        // up in gallery apps.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * What was said in the recording at path, as JSON array text of candidates, e.g. ["hello"];
     * "[]" when nothing is recognised. Blocking.
     */
    public static String turnWordToString(String path) {
        // The recogniser's result is wrapped in a JSONArray and serialised back to text.
        return new JSONArray(SpeechRecognizer.recognize(path)).toString();
    }
}
