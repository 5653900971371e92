/*
 * Gives Volley's image loader an in-memory LRU cache of bitmaps keyed by URL, sized in kilobytes
 * so that large bitmaps push out older ones.
 */
package com.peltevan.tswifi.untils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class AMApCloudImageCache implements ImageLoader.ImageCache {
    /**
     * The limit is 5 * 1024 KB (5 MB); sizeOf counts each bitmap in KB.
     */
    final LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(5 * 1024) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    @Override
    public Bitmap getBitmap(String url) {
        // A null or empty url skips the lookup and reports a miss.
        return url != null && !url.equals("") ? mImageCache.get(url) : null;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        // An entry already cached for the url is kept, not replaced.
        if (url != null && bitmap != null && getBitmap(url) == null) {
            mImageCache.put(url, bitmap);
        }
    }
}
