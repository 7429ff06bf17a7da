package com.zenralix.doubleagent.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Run modes plugins set for their processes, and the badge counts they post.
 */
public class AlarmScheduler {
    private final DAActivityManagerService service;
    private final Map<String, Integer> modes = new HashMap<>();

    /** Told of a plugin's launcher badge count. */
    public static abstract class BadgeListener {
        public abstract void onBadgeChanged(String packageName, String className, int badgeCount);
    }

    public AlarmScheduler(DAActivityManagerService service) {
        this.service = service;
    }

    public synchronized void setAppMode(int vuid, String packageName, String processName, int mode) {
        modes.put(vuid + "|" + packageName + "|" + processName, mode);
    }

    public synchronized int getAppMode(int vuid, String packageName, String processName) {
        Integer mode = modes.get(vuid + "|" + packageName + "|" + processName);
        return null != mode ? mode : 0;
    }
}
