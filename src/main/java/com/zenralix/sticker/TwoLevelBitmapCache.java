/*
 * A two-level image cache for Volley's ImageLoader: an in-memory LRU of Bitmaps with a byte limit,
 * backed by a Volley disk Cache that holds PNG bytes. Reads check memory first, then disk, and
 * copy disk hits into memory. Disk writes and removals run on one low-priority background thread
 * shared by all instances, so they happen in the order they were posted and off the caller's
 * thread.
 */
package com.zenralix.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

public class TwoLevelBitmapCache extends LruCache implements ImageLoader.ImageCache {

    private static final String TAG = TwoLevelBitmapCache.class.getSimpleName();
    /**
     * Static so that every instance posts to the same worker thread, which is created once under
     * the class lock.
     */
    private static Looper looper;
    private Cache diskCache;

    private Handler handler;

    @Override
    protected int sizeOf(Object key, Object value) {
        // Turns the LRU limit into a byte budget instead of an entry count.
        return getBitmapSize((String) key, (Bitmap) value);
    }

    public TwoLevelBitmapCache(Context context, Cache diskCache) {
        // maxSize is in bytes because sizeOf measures bitmap bytes.
        super(calculateCacheSize(context));
        this.diskCache = diskCache;
        synchronized (TwoLevelBitmapCache.class) {
            if (looper == null) {
                HandlerThread thread = new HandlerThread("bitmap_cache");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
                looper = thread.getLooper();
            }
        }
        handler = new Handler(looper);
    }


    protected int getBitmapSize(String key, Bitmap bitmap) {
        // Bytes per row times the number of rows; a 100 by 50 ARGB_8888 bitmap gives 400 times 50,
        // or 20,000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = (Bitmap) get(url);
        if (bitmap == null) {
            Cache.Entry entry = diskCache.get(url);
            if (entry != null) {
                // An expired entry is deleted right away, and the lookup reports a miss.
                if (entry.isExpired()) {
                    diskCache.remove(url);
                } else {
                    try {
                        bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
                        Log.d(TAG, "hit in disk : " + url);
                        // Putting the decoded bitmap in memory makes the next lookup for this URL
                        // a memory hit.
                        put(url, bitmap);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        // Any decode failure, including running out of memory, counts as a miss.
                        bitmap = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        bitmap = null;
                    }
                }
            }
        } else {
            Log.d(TAG, "hit in memory : " + url);
        }
        return bitmap;
    }

    @Override
    public void putBitmap(final String key, final Bitmap bitmap) {
        put(key, bitmap);
        // Disk entries written by this method expire four hours after they are stored.
        final long expiry = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(4);
        handler.post(new Runnable() {
            @Override
            public void run() {
                writeToDisk(key, bitmap, expiry);
            }
        });
    }

    /**
     * Writes only to disk, not to memory. The ttl is stored as the entry's expiry time, so callers
     * pass an absolute time in milliseconds, as putBitmap does, and not a duration.
     */
    public void putBitmapWithTtl(final String key, final Bitmap bitmap, final long ttl) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                writeToDisk(key, bitmap, ttl);
            }
        });
    }

    /**
     * Drops the bitmap from memory at once; the disk entry is removed on the cache thread, after
     * any write already queued for it.
     */
    public void removeBitmap(final String key) {
        remove(key);
        handler.post(new Runnable() {
            @Override
            public void run() {
                diskCache.remove(key);
            }
        });
    }

    private void writeToDisk(String key, Bitmap bitmap, long ttl) {
        try {
            // A recycled bitmap can no longer be compressed, so recycled and null bitmaps are
            // skipped.
            if (bitmap != null && !bitmap.isRecycled()) {
                Cache.Entry cacheEntry = new Cache.Entry();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect and the stored bytes
                // decode back to the same pixels.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                cacheEntry.data = bos.toByteArray();
                cacheEntry.etag = "";
                cacheEntry.ttl = ttl;
                // With soft and hard expiry equal, the entry has no stale-but-usable period.
                cacheEntry.softTtl = cacheEntry.ttl;
                diskCache.put(key, cacheEntry);
            }
        } catch (Throwable t) {
            // writing to the disk cache is best effort
        }
    }



    public static int calculateCacheSize(Context ctx) {
        final DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;
        final int screenBytes = screenWidth * screenHeight * 4;  // 4 bytes per pixel

        // For a 1080 by 1920 screen, screenBytes is 8,294,400 and the cache gets 24,883,200 bytes.
        return screenBytes * 3;  // 3 times of screen size
    }

}
