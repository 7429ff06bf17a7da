/*
 * Wraps one native ad from the ad SDK as an AdItem, fills views from its data, and reports clicks
 * and impressions to the SDK and to listeners. attachView creates an ImpressionChecker for the
 * view. The attach listener posts the checker 500 ms after attach and removes it on detach. The
 * checker polls the view's exposure until every condition holds, then reports the impression and
 * notifies listeners. Image loads from bindViews are kept so destroy can cancel them with the
 * pending check, and the ad expires 30 minutes after construction.
 */
package com.zenralix.sticker;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.zenralix.sticker.utility.Pair;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GdtAd extends AdItem {

	/**
	 * The SDK data object that title, description, images, app flag and clicks are read from or
	 * sent to.
	 */
	private NativeADDataRef adData;
	private long expireTime;

	/**
	 * Bound to the Looper of the thread that builds the ad, so impression checks run on that
	 * thread, and construction needs a thread with a Looper.
	 */
	Handler handler = new Handler();
	private ImpressionChecker impressionChecker;

	/**
	 * On attach, the first check is scheduled after 500 ms; on detach, any pending check is
	 * removed, so none runs while the view is out of a window.
	 */
	View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
		@Override
		public void onViewAttachedToWindow(View v) {
			handler.postDelayed(impressionChecker, 500);
		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			handler.removeCallbacks(impressionChecker);
		}
	};

	/**
	 * Handles for the Volley loads started by bindViews, kept so destroy can cancel them.
	 */
	private List<ImageLoader.ImageContainer> imageRequests = new ArrayList<>();

	public GdtAd(NativeADDataRef adData) {
		this.adData = adData;
		// A wall-clock deadline, so changing the device clock moves the expiry.
		this.expireTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30);
		Log.d("test", "adItem : " + adData.getIconUrl() + "  "  + adData.getImgUrl());
	}

	@Override
	public Drawable getIconDrawable() {
		return DAApp.getInstance().getResources().getDrawable(R.drawable.ad_icon_txgdt);
	}

	public ImageInfo getIconInfo() {
		return new ImageInfo(adData.getIconUrl(), 0, 0);
	}

	public ImageInfo getImageInfo() {
		return new ImageInfo(adData.getImgUrl(), 0, 0);
	}

	@Override
	public String getTitle() {
		return adData.getTitle();
	}

	@Override
	public Rating getRating() {
		return null;
	}

	@Override
	public String getDescription() {
		return adData.getDesc();
	}

	@Override
	public String getActionText() {
		return adData.isAPP() ? DAApp.getInstance().getString(R.string.action_install) : DAApp.getInstance().getString(R.string.ad_action_view);
	}

	@Override
	public void setClickListener(final View view, final Context context) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routes through AdItem.handleClick, so an app ad off Wi-Fi asks for confirmation
				// first.
				handleClick(v, context, GdtAd.this);
			}
		});

	}

	@Override
	public String getPackageName() {
		// Read by reflection; null when no class in the chain yields the field.
		return readPackageNameField(adData);
	}

	@Override
	public int getSource() {
		// Source id 6 is written into records as the ad source and passed to
		// StatsReporter.addAppId.
		return 6;
	}

	@Override
	public boolean isExpired() {
		// True once the wall clock passes expireTime, 30 minutes after the ad was made.
		return System.currentTimeMillis() > expireTime;
	}

	@Override
	public String getPlacementId() {
		// An empty id, which AdEventReporter passes on as the placement in the install record.
		return "";
	}

	@Override
	protected void onClicked(boolean install, View view) {
		// The ad leaves the cache before anything else, so getAds won't return it again even if
		// the user declines.
		AdLoadCache.getInstance().removeAd(this);

		// A declined download stops here: there is no SDK click, no listener call and no download
		// event.
		if (install) {
			Log.d("ps-ad", "adItem : " + adData.getAPPStatus());
			adData.onClicked(view);
			Log.d("ps-ad", "adItem : " + adData.getAPPStatus());
			for (AdListener adListener : listeners) {
				adListener.onAdClicked(GdtAd.this);
			}
			if (isApp()) {
				Map<String, String> info = StatsReporter.buildRecordInfo(GdtAd.this).toHashMap();
				StatsReporter.sendEvent("event_ad_app_start_download", info);
			}
		}
	}

	@Override
	public void destroy() {
		// Cancels pending image loads, the pending check and the listener on the tracked view.
		// Clearing impressionChecker stops a running check from rescheduling itself.
		super.destroy();
		for (ImageLoader.ImageContainer container : imageRequests) {
			container.cancelRequest();
		}
		imageRequests.clear();

		if (impressionChecker != null) {
			handler.removeCallbacks(impressionChecker);
			View v = impressionChecker.getView().get();
			if (v != null) {
				v.removeOnAttachStateChangeListener(attachListener);
			}
		}
		impressionChecker = null;
	}

	@Override
	public View attachView(Context context, View view) {
		// Only the first view gets a checker; later calls add the attach listener to the new view,
		// which then schedules checks of that first view.
		if (impressionChecker == null) {
			impressionChecker = new ImpressionChecker(view);
		}
		view.addOnAttachStateChangeListener(attachListener);
		return view;
	}

	@Override
	public void bindViews(Context context, View parent, AdViews adViews) {
		// Each view is filled only when it is set and is the expected widget type; any other view
		// is left untouched.
		if (adViews.titleView != null && adViews.titleView instanceof TextView) {
			((TextView) adViews.titleView).setText(adData.getTitle());
		}

		if (adViews.descView != null && adViews.descView instanceof TextView) {
			((TextView) adViews.descView).setText(adData.getDesc());
		}

		if (adViews.iconView != null && adViews.iconView instanceof ImageView) {
			adViews.iconView.setTag(getIconInfo().getUrl());
			// Width and height of 0 ask Volley for the image without downscaling; the returned
			// container is kept so destroy can cancel it.
			imageRequests.add(VolleyManager.getImageLoader().get(getIconInfo().getUrl(),
				ImageLoader.getImageListener((ImageView) adViews.iconView, 0, 0),
				getIconInfo().getWidth(), getIconInfo().getHeight()));
		}
		if (adViews.imageView != null && adViews.imageView instanceof ImageView) {
			adViews.imageView.setTag(getImageInfo().getUrl());
			imageRequests.add(VolleyManager.getImageLoader().get(getImageInfo().getUrl(),
				ImageLoader.getImageListener((ImageView) adViews.imageView, 0, 0),
				getImageInfo().getWidth(), getImageInfo().getHeight()));
		}

		if (adViews.actionView != null && adViews.actionView instanceof TextView) {
			((TextView)adViews.actionView).setText(getActionText());
		}
	}

	@Override
	public AdType getAdType() {
		// The SDK's isAPP flag yields exactly one of the two types.
		return adData.isAPP() ? AdType.APP : AdType.CONTENT;
	}

	@Override
	public boolean isApp() {
		// Reads the SDK flag directly, which gives the same answer as getAdType() == APP.
		return adData.isAPP();
	}

	private class ImpressionChecker implements Runnable {
		/**
		 * Counts runs made while the view was still alive and stretches the retry delay.
		 */
		private int checkCount = 0;
		/**
		 * Weak, so a pending check doesn't keep the view alive; once the view is collected, run
		 * does nothing and posts no further check.
		 */
		private WeakReference<View> viewRef;

		public ImpressionChecker(View view) {
			viewRef = new WeakReference<>(view);
		}

		private WeakReference<View> getView() {
			return viewRef;
		}

		@Override
		public void run() {
			Log.d("test", "CheckImpressionAction");
			View view = viewRef.get();
			if (view != null) {
				int exposureFlags = getExposureFlags(view);
				// 0 means every exposure condition holds: the ad leaves the cache, the SDK gets
				// the impression, and listeners are called on a copy of the set. This run posts no
				// further check.
				if (exposureFlags == 0) {
					AdLoadCache.getInstance().removeAd(GdtAd.this);
					adData.onExposured(view);
					Log.d("ps-ad", "adItem : impression");
					List<AdListener> listenerList = new ArrayList<>();
					listenerList.addAll(listeners);
					for (AdListener listener : listenerList) {
						listener.onAdShown(GdtAd.this);
					}

				} else {
					// impressionChecker is null after destroy, so the polling stops there.
					if (impressionChecker != null) {
						// The delay is checkCount/10 seconds with a floor of 1: checks 0 to 19
						// wait 1 s, checks 20 to 29 wait 2 s, and check 100 waits 10 s.
						handler.postDelayed(this, Math.max(1, checkCount / 10) * 1000);
					}
				}
				checkCount++;
			}
		}
	}

	/**
	 * Walks from the runtime class up through its superclasses and returns the first declared
	 * field named "a" read as a String; a missing field or a failed read or cast moves on to the
	 * superclass.
	 */
	private String readPackageNameField(NativeADDataRef adItem) {
		Class<?> clz = adItem.getClass();
		while (clz != null) {
			try {
				Field field = clz.getDeclaredField("a");
				if (!field.isAccessible()) {
					// setAccessible lets a private field be read.
					field.setAccessible(true);
				}
				return (String) field.get(adItem);
			} catch (Exception e) {
				clz = clz.getSuperclass();
			}
		}
		return null;
	}

	/**
	 * Builds a bit mask of reasons the view isn't counted as exposed: 1 screen off, 2 window not
	 * visible, 4 view not visible, 8 a view in the parent chain not visible, 16 under 20 px wide
	 * or high, 32 less than half on screen. A result of 0 means exposed.
	 */
	private int getExposureFlags(View view) {
		int flags = 0;
		PowerManager powerManager = (PowerManager) view.getContext().getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = powerManager.isScreenOn();
		if (!isScreenOn) {
			flags += 1;
		}
		if (view.getWindowVisibility() != View.VISIBLE) {
			flags += 2;
		}
		if (view.getVisibility() != View.VISIBLE) {
			flags += 4;
		}
		View currentView = view;

		// Climbs only while the parent is a View, so the topmost view, whose parent is not a View,
		// is never checked in this loop.
		while (currentView.getParent() != null && currentView.getParent() instanceof View) {
			if (currentView.getVisibility() != View.VISIBLE) {
				flags += 8;
				// The break means flag 8 is added at most once.
				break;
			}
			if (currentView.getParent() == null || !(currentView.getParent() instanceof View)) {
				break;
			}
			currentView = (View) currentView.getParent();
		}

		if (view.getWidth() < 20 || view.getHeight() < 20) {
			flags += 16;
		}

		int[] locInWindow = new int[2];
		// Screen coordinates, compared below against the whole display's size.
		view.getLocationOnScreen(locInWindow);
		Point p = new Point();
		WindowManager windowManager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
		// getRealSize, from API 17, gives the full display size; older versions use the default
		// display's width and height.
		if (Build.VERSION.SDK_INT >= 17) {
			windowManager.getDefaultDisplay().getRealSize(p);
		} else {
			p.set(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
		}

		int screenWidth = p.x;
		int screenHeight = p.y;

		Rect screen = new Rect(0, 0, screenWidth, screenHeight);
		Rect visibleRect = new Rect(locInWindow[0], locInWindow[1], locInWindow[0] + view.getWidth(), locInWindow[1] + view.getHeight());
		// Rect.intersect returns false and leaves visibleRect unchanged when there is no overlap;
		// otherwise it clips visibleRect to the screen.
		final Pair<Boolean, Rect> intersect = new Pair<>(visibleRect.intersect(screen), visibleRect);
		// For example, a 400 px wide view with only 150 px on screen sets flag 32, because 150 is
		// below 200. A view wholly off screen sets it too.
		if (!intersect.first || (intersect.second.width() < view.getWidth() / 2 || intersect.second.height() < view.getHeight() / 2)) {
			flags += 32;
		}
		return flags;
	}
}
