/*
 * Process-wide, lazily created registry of loaded ads, capped at 30 entries with the oldest
 * insertion evicted first. Every public method locks the instance. getAds first drops expired ads,
 * calling onExpired for each, and then returns a snapshot list in insertion order.
 */
package com.zenralix.sticker;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AdLoadCache {

	private static AdLoadCache instance;
	/**
	 * Only the keys matter and the value is always 0; re-adding an ad keeps its old position,
	 * because an insertion-ordered LinkedHashMap doesn't reorder on put.
	 */
	private Map<AdItem, Integer> ads = new LinkedHashMap<AdItem, Integer>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<AdItem, Integer> eldest) {
			// Checked after each put: adding the 31st ad evicts the oldest one.
			return size() > 30;
		}
	};

	public synchronized static AdLoadCache getInstance() {
		if (instance == null) {
			instance = new AdLoadCache();
		}
		return instance;
	}

	private AdLoadCache() {
	}

	public synchronized void addAd(AdItem adItem) {
		ads.put(adItem, 0);
		Log.d("ps-ad", "AdLoadCache add " + adItem + " size: " + ads.size() + " " + ads.toString());
	}

	public synchronized void removeAd(AdItem adItem) {
		ads.remove(adItem);
		Log.d("ps-ad", "AdLoadCache remove " + adItem + " size: " + ads.size() + " " + ads.toString());
	}

	public synchronized List<AdItem> getAds() {
		removeExpired();
		return new LinkedList<>(ads.keySet());
	}

	private void removeExpired() {
		Iterator<AdItem> it = ads.keySet().iterator();
		while (it.hasNext()) {
			AdItem item = it.next();
			// Removing through the iterator avoids a ConcurrentModificationException while walking
			// the key set.
			if (item.isExpired()) {
				it.remove();
				// Called while the cache lock is held, which is why the callback must return
				// quickly.
				onExpired(item);
			}
		}
	}

	/**
	 * 回调必须快速返回, 不能在回调里面执行任何的阻塞操作
	 */
	protected void onExpired(AdItem adItem) {}

}
