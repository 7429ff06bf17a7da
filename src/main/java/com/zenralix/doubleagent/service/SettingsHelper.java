package com.zenralix.doubleagent.service;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Which virtual users are in use: a user becomes active when a tracked package starts in it,
 * and inactive when it is stopped.
 */
public class SettingsHelper {
    private final DAActivityManagerService service;
    private final SparseArray<Set<String>> startedPackages = new SparseArray<>();

    public SettingsHelper(DAActivityManagerService service) {
        this.service = service;
    }

    public void start() {
    }

    public synchronized void onPackageStarted(int vuid, String packageName) {
        Set<String> packages = startedPackages.get(vuid);
        if (null == packages) {
            packages = new HashSet<>();
            startedPackages.put(vuid, packages);
        }
        packages.add(packageName);
    }

    public synchronized void onUserStopped(int vuid) {
        startedPackages.remove(vuid);
    }

    public synchronized boolean isUserActive(int vuid) {
        Set<String> packages = startedPackages.get(vuid);
        return null != packages && !packages.isEmpty();
    }
}
