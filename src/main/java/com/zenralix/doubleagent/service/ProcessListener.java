package com.zenralix.doubleagent.service;

/**
 * Told when a package gets its first process for a virtual user, and when its last one goes.
 */
public interface ProcessListener {
    void onPackageStarted(int vuid, String packageName);

    void onPackageStopped(int vuid, String packageName);
}
