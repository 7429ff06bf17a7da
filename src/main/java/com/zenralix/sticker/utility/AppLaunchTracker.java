/*
 * Measures elapsed wall-clock milliseconds per string key through one shared instance.
 * recordLaunch stores a start time, isTimerRunning reports whether one is stored, and stopTimer
 * returns the time since that start.
 */
package com.zenralix.sticker.utility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppLaunchTracker {
	private Map<String, Long> timestamps = Collections.synchronizedMap(new HashMap<>());

	public static AppLaunchTracker getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void recordLaunch(String key) {
		timestamps.put(key, System.currentTimeMillis());
	}

	public boolean isTimerRunning(String key) {
		return timestamps.get(key) != null;
	}

	/**
	 * @return 耗时
	 */
	public long stopTimer(String key) {
		// Removing the start time means a second stopTimer for the same key throws until
		// recordLaunch is called again.
		Long ts = timestamps.remove(key);
		if (ts == null) {
			throw new IllegalStateException("you must call recordLaunch before call stopTimer");
		}
		return System.currentTimeMillis() - ts;
	}

	private static class InstanceHolder {
		public static final AppLaunchTracker INSTANCE = new AppLaunchTracker();
	}
}
