package com.zenralix.sticker;

import android.content.Context;

/**
 * Entry to the analytics: makes one AnalyticsTracker per API key.
 */
public class Analytics {
    private static Analytics instance;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public AnalyticsTracker createTracker(Context context, String apiKey) {
        return new AnalyticsTracker(context.getApplicationContext(), apiKey);
    }
}
