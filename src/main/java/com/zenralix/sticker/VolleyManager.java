/*
 * Process-wide holder for one Volley RequestQueue, one ImageLoader and the TwoLevelBitmapCache the
 * loader uses. init creates each missing object in dependency order and leaves existing ones
 * alone, so calling it again does no harm. The getters throw IllegalStateException until init has
 * built their object.
 */
package com.zenralix.sticker;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zenralix.sticker.utility.NetworkConfig;

public class VolleyManager {

    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;
    private static TwoLevelBitmapCache bitmapCache;

    public static void init(Context context) {
        // Any exception ends init early and is swallowed, leaving the objects not yet built as
        // null.
        try {
            if (requestQueue == null) {
                // The HurlStack gets no URL rewriter and uses the SSL socket factory from
                // NetworkConfig.
                requestQueue = Volley.newRequestQueue(context, new HurlStack(null, NetworkConfig.getInstance().getSslSocketFactory()));
            }
            if (bitmapCache == null) {
                // The bitmap cache reuses the queue's disk cache, so it has to be built after the
                // queue.
                bitmapCache = new TwoLevelBitmapCache(context, requestQueue.getCache());
            }
            if (imageLoader == null) {
                imageLoader = new ImageLoader(requestQueue, bitmapCache);
            }
        } catch (Exception e) {
        }
    }

    public static RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            throw new IllegalStateException("RequestQueue not initialized");
        }
        return requestQueue;
    }


    public static ImageLoader getImageLoader() {
        if (imageLoader == null) {
            throw new IllegalStateException("ImageLoader not initialized");
        }
        return imageLoader;
    }

    public static TwoLevelBitmapCache getBitmapCache() {
        if (bitmapCache == null) {
            throw new IllegalStateException("ImageLoader not initialized");
        }
        return bitmapCache;
    }

    public static void clearBitmapCache() {
        if (bitmapCache != null) {
            // Only the memory level is cleared; disk entries stay until they expire or are
            // removed.
            bitmapCache.evictAll();
        }
    }
}
