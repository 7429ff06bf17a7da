/*
 * Starts a native ad request with the SDK and returns at once a collector the caller can block on
 * for the result. loadAds reads ids and counts from the Bundle. It creates the SDK loader with a
 * GdtAdListener as its callback and posts loadAD to the main thread. The listener turns SDK
 * callbacks into addAds or setError on the collector and reports load success or failure with page
 * id and elapsed time.
 */
package com.zenralix.sticker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdLoader {

	public AdCollector<GdtAd> loadAds(Context context, Bundle bundle, AdFilter<GdtAd> filter) throws AdException {
		String appId = bundle.getString("key_gdt_app_id");
		// Checked before any request is made, so a missing id throws straight to the caller
		// instead of going through the collector.
		if (TextUtils.isEmpty(appId)) {
			throw new AdException("no gdt app id", 30000);
		}

		String placementId = bundle.getString("key_gdt_placement_id");
		if (TextUtils.isEmpty(placementId)) {
			throw new AdException("no gdt placement id", 30000);
		}

		final int pageId = bundle.getInt("key_page_id", 0);
		// Defaults to 5 when absent; the same value sizes the collector's latch and is the count
		// asked of the SDK.
		final int expectedCount = bundle.getInt("key_expected_count", 5);
		final GdtAdListener listener = new GdtAdListener(pageId, filter, expectedCount, placementId);
		// Posting to the main looper lets loadAds be called from any thread while the SDK call
		// itself runs on the main thread.
		Handler handler = new Handler(context.getMainLooper());

		final NativeAD nativeAd =
			new NativeAD(context.getApplicationContext(), appId, placementId, listener);
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					nativeAd.loadAD(expectedCount);
				} catch (Exception e) {
					// A throw from loadAD is stored on the collector, so collectAds reports it
					// like any other load failure.
					listener.setError(new AdException(e));
				}
			}
		});
		// Returned before the load finishes; results arrive later through the SDK callbacks.
		return listener;
	}

	public static class GdtAdException extends AdException {

		private int errorCode;

		public GdtAdException(String message, int errorCode) {
			super(message);
			this.errorCode = errorCode;
		}
	}

	public static class GdtAdListener extends AdCollector<GdtAd> implements NativeAD.NativeAdListener {

		public GdtAdListener(int pageId, AdFilter<GdtAd> filter,
							 int expectedCount, String placementId) {
			super(pageId, filter, expectedCount, placementId);
		}

		@Override
		public void onADLoaded(List<NativeADDataRef> list) {
			// Only the first ad of a non-empty list is wrapped and passed on, and the reported ad
			// type is that first ad's.
			if (list != null && list.size() > 0) {
				Map<String, String> map = new HashMap<>();
				map.put("pageId", String.valueOf(getPageId()));
				map.put("loadTime", String.valueOf(getElapsedTime()));
				String adType = list.get(0).isAPP() ? "APP" : "CONTENT";
				map.put("adType", adType);
				StatsReporter.reportGdtAdLoaded(true, map);
				List<GdtAd> ret = new ArrayList<>();
				ret.add(new GdtAd(list.get(0)));
				addAds(ret);
			} else {
				// A null or empty list is stored as an error instead of going through addAds.
				setError(new GdtAdException("gdt ad error unknown reasion", 30000));
			}
		}

		@Override
		public void onNoAD(int errorCode) {
			Map<String, String> map = new HashMap<>();
			map.put("errorCode", String.valueOf(errorCode));
			map.put("pageId", String.valueOf(getPageId()));
			map.put("loadTime", String.valueOf(getElapsedTime()));
			StatsReporter.reportGdtAdLoaded(false, map);
			// The SDK's code goes into the message, while the numeric code passed is 30000, as for
			// the other errors here.
			setError(new GdtAdException("gdt ad error " + errorCode, 30000));
		}

		@Override
		public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
		}

		@Override
		public void onADError(NativeADDataRef nativeADDataRef, int errorCode) {
		}
	}
}
