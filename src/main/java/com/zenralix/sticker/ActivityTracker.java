package com.zenralix.sticker;

import android.app.Activity;

/**
 * Reports each screen's start and stop, and counts the app's screens that are started.
 */
public class ActivityTracker {

    private static int startedCount;

    private ActivityTracker() {
    }

    public static void onStart(Activity activity) {
        startedCount++;
        StatsReporter.reportStart(activity);
    }

    public static void onStop(Activity activity) {
        if (startedCount > 0) {
            startedCount--;
        }
        StatsReporter.reportStop(activity);
    }

    /**
     * True while at least one of the app's screens is started.
     */
    public static boolean isForeground() {
        return startedCount > 0;
    }
}
