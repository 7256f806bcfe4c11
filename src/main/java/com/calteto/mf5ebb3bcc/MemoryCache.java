/*
 * Maps URLs to bitmaps in a synchronized HashMap so the loading threads and the main thread can
 * use it together; nothing is ever removed except by clear.
 */
package com.calteto.mf5ebb3bcc;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL, shared by the threads that load them. A null bitmap may be put too; get gives
 * null for it as for a URL never loaded, so callers load it again.
 */
public class MemoryCache {

    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
