package com.galvevo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Loads list images in the background, keeping them in memory. A recycled row's ImageView is
 * tagged with the url it now shows, so a late image for an earlier url is not set on it.
 */
public class ImageLoader {
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(40);
    private final Context context;

    public ImageLoader(Context context, ListView listView) {
        this.context = context;
    }

    public void displayImage(ImageView imageView, String url) {
        imageView.setTag(url);
        if (url == null || url.equals("")) {
            return;
        }
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        BitmapUtils.loadBitmap(context, url, 100, 100, bitmap -> {
            if (bitmap == null) {
                return;
            }
            CACHE.put(url, bitmap);
            if (url.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        });
    }
}
