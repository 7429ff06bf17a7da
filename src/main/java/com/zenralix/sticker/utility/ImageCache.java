package com.zenralix.sticker.utility;

import android.graphics.Bitmap;

import com.zenralix.sticker.TwoLevelBitmapCache;
import com.zenralix.sticker.VolleyManager;

public class ImageCache {
	private static ImageCache instance;

	private TwoLevelBitmapCache cache;

	/**
	 * Created on first call; synchronized so only one instance wraps the VolleyManager cache.
	 */
	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache(VolleyManager.getBitmapCache());
		}
		return instance;
	}

	public ImageCache(TwoLevelBitmapCache cache) {
		this.cache = cache;
	}

	/**
	 * milliseconds is the time-to-live handed to the cache.
	 */
	public void put(String key, Bitmap bitmap, long milliseconds) {
		cache.putBitmapWithTtl(key, bitmap, milliseconds);
	}

	public void remove(String key) {
		cache.removeBitmap(key);
	}

	public Bitmap get(String key) {
		return cache.getBitmap(key);
	}
}
