/*
 * Settings for an ad load made through Builder: a listener, a requested count that defaults to 1,
 * and filters keyed by ad network id.
 */
package com.zenralix.sticker;

import java.util.HashMap;

public class AdLoaderConfig {

	private int count = 1;

	private AdLoadListener listener;

	/**
	 * Keyed by network id; getFilter returns null for a network with no entry.
	 */
	private HashMap<Integer, AdFilter<? extends AdItem>> filters = new HashMap<>();

	private boolean loading = false;

	public AdLoadListener getListener() {
		return listener;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Returns null for an ad network with no registered filter.
	 */
	public AdFilter<? extends AdItem> getFilter(int adNetwork) {
		return filters.get(adNetwork);
	}


	public static class Builder {

		/**
		 * build returns this same object, so Builder calls made after build still change the
		 * config it returned.
		 */
		private AdLoaderConfig config = new AdLoaderConfig();

		public Builder setListener(AdLoadListener listener) {
			config.listener = listener;
			return this;
		}

		public AdLoaderConfig build() {
			return config;
		}
	}
}
