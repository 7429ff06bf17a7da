/*
 * Glide disk LRU cache factory whose directory is worked out inside a CacheDirectoryGetter rather
 * than in the constructor. The getter builds a File from the sticker directory path and returns
 * the named subdirectory when a cache name is given, or the sticker directory itself otherwise.
 */
package com.zenralix.sticker.thirdparty.glide;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.zenralix.sticker.StickerFileManager;

import java.io.File;

public final class ImageDiskCacheFactory extends DiskLruCacheFactory {

    public ImageDiskCacheFactory(final Context context, final String cacheName, int diskCacheSize) {
        super(new DiskLruCacheFactory.CacheDirectoryGetter() {
			@Override
			public File getCacheDirectory() {
                // Runs when Glide asks for the directory, so it uses whatever path
                // StickerFileManager gives at that time.
                File cacheDirectory = new File(StickerFileManager.getStickerDir(context));
                if (cacheDirectory == null) {
                    return null;
                }

                // Example: the name "image_manager_disk_cache" gives that folder inside the
                // sticker directory.
                if (cacheName != null) {
                    return new File(cacheDirectory, cacheName);
                }

                return cacheDirectory;
			}
		}, diskCacheSize);
    }
}
