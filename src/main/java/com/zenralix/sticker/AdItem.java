/*
 * Common base for a loaded ad. Subclasses supply content, view binding, click handling and expiry.
 * The base holds a Bundle of extras and a set of listeners told of clicks and impressions.
 * handleClick routes clicks on app ads through a confirmation dialog when Wi-Fi is off, before
 * onClicked runs. destroy takes the ad out of AdLoadCache and drops its listeners; nested holders
 * carry the views to bind, image URLs with sizes and a rating score.
 */
package com.zenralix.sticker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.zenralix.sticker.utility.DensityUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AdItem {

	/**
	 * Separate from getAdType; it is read and written only through getType and setType.
	 */
	protected int type;

	public enum AdType {

		/**
		 * The type ids come from LevelConstants and are reported as the ad type in statistics
		 * records.
		 */
		APP("app", LevelConstants.LEVEL_ONE), CONTENT("content", LevelConstants.LEVEL_TWO);

		private final String adType;
		private final int typeId;

		AdType(String name, Integer typeId) {
			adType = name;
			this.typeId = typeId;
		}

		@Override
		public String toString() {
			return adType;
		}

		public int getTypeId() {
			return typeId;
		}
	}

	/**
	 * Shared mutable metadata; AdEventReporter reads keys such as pageId and logShow from it and
	 * writes logShow back.
	 */
	protected Bundle extras = new Bundle();
	/**
	 * A set, so a listener added twice is notified once; the synchronized wrapper guards add and
	 * clear made from different threads.
	 */
	protected Set<AdListener> listeners = Collections.synchronizedSet(new HashSet<AdListener>());

	public abstract Drawable getIconDrawable();

	public abstract String getTitle();

	public abstract String getDescription();

	public abstract void bindViews(Context context, View parent, AdViews adViews);

	public abstract String getActionText();

	public interface AdListener {
		void onAdClicked(AdItem adItem);
		void onAdShown(AdItem adItem);
	}

	/**
	 * Returns the field itself, so writes through it change this item's extras.
	 */
	public final Bundle getExtras() {
		return extras;
	}

	public final void addListener(AdListener listener) {
		listeners.add(listener);
	}

	/**
	 * attach view to the composite ad view. call this function to check impression in gdt platform.
	 */
	public abstract View attachView(Context context, View view);

	public abstract void setClickListener(final View view, final Context context);

	protected abstract void onClicked(boolean install, View view);

	public abstract String getPackageName();

	public abstract int getSource();

	public abstract AdType getAdType();

	public abstract boolean isExpired();

	public abstract String getPlacementId();

	public abstract Rating getRating();

	/**
	 * Overrides should call this, so the ad leaves the cache and stops notifying listeners.
	 */
	public void destroy() {
		AdLoadCache.getInstance().removeAd(this);
		listeners.clear();
	}

	/**
	 * 是否是应用广告
	 */
	public boolean isApp() {
		return getAdType() == AdType.APP;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Off Wi-Fi, an app ad shows a confirm dialog and logs that the dialog was shown, and the
	 * dialog's buttons then pick the install flag; on Wi-Fi, or for a content ad, onClicked(true)
	 * runs at once.
	 */
	protected void handleClick(View view, Context context, AdItem adItem) {
		if (!DensityUtils.isWifiConnected(context) && isApp()) {
			String msg = DAApp.getInstance().getString(R.string.confirm_download_dialog_message)
				+ getTitle();
			showDownloadDialog(context, msg, view);
			Map<String, String> info = StatsReporter.buildRecordInfo(adItem).toHashMap();
			StatsReporter.sendEvent("event_ad_confirm_download_dialog_show", info);
		} else {
			onClicked(true, view);
		}
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
			+ "@" + Integer.toHexString(hashCode());
	}

	/**
	 * Builder-style holder for the views an ad fills; titleView and descView have no setters here,
	 * so they can be set only by code in the same package.
	 */
	public static class AdViews {
		View iconView;
		View titleView;
		View descView;
		View imageView;
		View actionView;

		public AdViews setIconView(View iconView) {
			this.iconView = iconView;
			return this;
		}

		public AdViews setImageView(View imageView) {
			this.imageView = imageView;
			return this;
		}

		public AdViews setActionView(View actionView) {
			this.actionView = actionView;
			return this;
		}
	}

	/**
	 * An image URL together with the size to request.
	 */
	public static class ImageInfo {
		private String url;
		private int width;
		private int height;

		public ImageInfo(String url, int width, int height) {
			this.url = url;
			this.width = width;
			this.height = height;
		}

		public String getUrl() {
			return url;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	public static class Rating {
		private double score;

		public double getScore() {
			return score;
		}
	}

	/**
	 * setCancelable(false) blocks back presses and outside taps, so the buttons decide the
	 * outcome: Install calls onClicked(true) and No calls onClicked(false). If showing fails, the
	 * stack trace is printed and onClicked is not called.
	 */
	public void showDownloadDialog(final Context context, String message, final View view) {
		try {
			new android.support.v7.app.AlertDialog.Builder(context).setTitle(R.string.confirm_download)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.action_install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onClicked(true, view);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onClicked(false, view);
						dialog.dismiss();
					}
				})
				.create()
				.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
