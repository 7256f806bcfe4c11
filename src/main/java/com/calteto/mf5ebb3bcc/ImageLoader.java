/*
 * Sets an image view to a cached bitmap at once, or to the placeholder while a new thread
 * downloads and decodes the URL and posts the result back to the main thread. Results go into a
 * shared MemoryCache, failed ones as null too, so a failed URL is fetched again the next time it
 * is shown.
 */
package com.calteto.mf5ebb3bcc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows list images: the placeholder at once, the image from its URL once loaded off the main
 * thread. A recycled row may have been given another URL by then, so each view keeps the URL it
 * last asked for as its tag, and only that URL's image is shown in it.
 */
public class ImageLoader {

    private MemoryCache memoryCache = new MemoryCache();
    private Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderId) {
        // The tag is set before any early return, so a load still running for this view's previous
        // URL fails the tag check and can't overwrite the view.
        imageView.setTag(url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(placeholderId);
        // Not live: the row has no URL and keeps the placeholder.
        if (url == null || url.isEmpty()) {
            return;
        }
        new Thread() {
            public void run() {
                final Bitmap loaded = loadBitmap(url);
                memoryCache.put(url, loaded);
                handler.post(new Runnable() {
                    public void run() {
                        // A null result leaves the placeholder in place.
                        if (loaded != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        }.start();
    }

    public void clearCache() {
        memoryCache.clear();
    }

    private Bitmap loadBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // decodeStream returns null for data it cannot decode, which the caller treats
                // like a failed download.
                return BitmapFactory.decodeStream(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
