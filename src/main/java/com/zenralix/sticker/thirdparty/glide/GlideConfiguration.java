/*
 * Glide module that points Glide's disk cache at ImageDiskCacheFactory under
 * "image_manager_disk_cache". Below API 19 it also swaps in a single-thread GlideThreadPool as the
 * resize service. It registers no components.
 */
package com.zenralix.sticker.thirdparty.glide;

import android.content.Context;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	public GlideConfiguration() {
	}

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// 524288000 bytes is 500 * 1024 * 1024, a 500 MiB limit.
		builder.setDiskCache(new ImageDiskCacheFactory(context, "image_manager_disk_cache", 524288000));
		// Only below API 19 is the resize service a one-thread GlideThreadPool.
		if (Build.VERSION.SDK_INT < 19) {
			builder.setResizeService(new GlideThreadPool(1, new GlideBlockingQueue()));
		}
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
