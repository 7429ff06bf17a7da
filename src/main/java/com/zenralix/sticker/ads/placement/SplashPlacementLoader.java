/*
 * Splash-screen placement for page id 2. It keeps the startup image named in the placement info
 * cached in ImageCache and hands back the cached bitmap synchronously. getSplashBitmap starts a
 * background check that saves the current URL in PrefsStore and downloads the image when the URL
 * has changed or its cache entry is missing. Meanwhile it returns whatever bitmap is cached under
 * the URL already saved. The saved URL is updated before the download finishes, so a call soon
 * after a URL change can return null until the image arrives.
 */
package com.zenralix.sticker.ads.placement;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zenralix.sticker.VolleyManager;
import com.zenralix.sticker.utility.ImageCache;
import com.zenralix.sticker.utility.PrefsStore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashPlacementLoader extends PlacementLoader {

    private Context context;
    private final String splashUrlKey = "splash_url";

    public SplashPlacementLoader(Context context) {
        super(context, 2);
        this.context = context;
    }

    /**
     * Returns an empty string when page 2 has no placement policy, which skips the background
     * refresh.
     */
    private String getStartUpUrl() {
        return getPlacementPolicy() != null ? getPlacementPolicy().getInfo().getStartUp() : "";
    }

    /**
     * Parses the policy's expire time as a 14-digit yyyyMMddHHmmss value in the device's time
     * zone. A missing policy or a parse failure gives 0.
     */
    private long getExpireMillis() {
        long expireMills = 0;
        if (getPlacementPolicy() != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date date = formatter.parse(String.valueOf(getPlacementPolicy().getExpireTime()));
                expireMills = date.getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return expireMills;
    }

    /**
     * The request is posted to the main looper because Volley's ImageLoader.get must be called
     * there. Download errors are ignored, and the new URL is already saved in prefs by then.
     */
    private void cacheSplashImage(final String imageUrl, final String lastImageUrl) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VolleyManager.getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                        if (response != null) {
                            if (!TextUtils.isEmpty(response.getRequestUrl())) {
                                if (response.getBitmap() != null) {
                                    // The previous image is evicted only after the new bitmap has
                                    // arrived, so a failed download leaves it cached.
                                    if (!TextUtils.isEmpty(lastImageUrl)) {
                                        ImageCache.getInstance().remove(lastImageUrl);
                                    }
                                    ImageCache.getInstance().put(imageUrl, response.getBitmap(), getExpireMillis());
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    public Bitmap getSplashBitmap() {
        new Thread(){
            @Override
            public void run() {
                String curStartUpUrl = getStartUpUrl();
                if (!TextUtils.isEmpty(curStartUpUrl)) {
                    String lastStartUpUrl = PrefsStore.getInstance().getString(splashUrlKey);
                    try {
                        // Downloads on a URL change, or when the current URL's entry is gone, for
                        // example after it has expired.
                        if (!TextUtils.equals(curStartUpUrl, lastStartUpUrl) ||
                                ImageCache.getInstance().get(curStartUpUrl) == null) {
                            PrefsStore.getInstance().putString(splashUrlKey, curStartUpUrl);
                            cacheSplashImage(curStartUpUrl, lastStartUpUrl);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        Bitmap splashBitmap = null;
        try {
            // Read on the caller's thread, so it may see the URL before or after the background
            // thread rewrites it.
            String lastStartUpUrl = PrefsStore.getInstance().getString(splashUrlKey);
            if (!TextUtils.isEmpty(lastStartUpUrl)) {
                splashBitmap = ImageCache.getInstance().get(lastStartUpUrl);
                if (splashBitmap != null) {
                    return splashBitmap;
                }
            }
        } catch (Throwable e) {
            splashBitmap = null;
        }
        return splashBitmap;
    }
}
