/*
 * Loads a remote image off the main thread and delivers it through OnBitmapLoaded on the main
 * looper. The whole image is read into memory and decoded twice: once for its size alone, then
 * again at a power-of-two sample size.
 */
package com.galvevo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {

    public interface OnBitmapLoaded {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * Reads the image at url on a worker thread, scaled down to about width x height, and hands
     * it to callback on the main thread; null when it can't be read.
     */
    public static void loadBitmap(Context context, String url, int width, int height, OnBitmapLoaded callback) {
        // The handler is made on the caller's thread but bound to the main looper, so the post
        // reaches the main thread whichever thread calls.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                byte[] data = read(url);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int sample = 1;
                // sample doubles while the next halving still leaves both sides at or above the
                // target. For 1000x800 at 100x100 it goes 2, 4, 8 (125x100) and stops, because 16
                // would give a width of 62.
                while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                    sample *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copied into an effectively final local because the lambda cannot capture bitmap,
            // which is reassigned.
            Bitmap result = bitmap;
            handler.post(() -> callback.onLoaded(result));
        }).start();
    }

    private static byte[] read(String url) throws Exception {
        // Reads to end of stream in 8 KB chunks; try-with-resources closes the stream even on
        // failure.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
