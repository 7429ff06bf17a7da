/*
 * Callback interface through which the service reports package, process, service and activity
 * events and connection changes to the host. It also asks the host for values the service does not
 * compute itself: package icons, a device id, a version, the home action and whether a process may
 * run.
 */
package com.zenralix.doubleagent.service;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Map;

/**
 * Events and queries the service hands to the host application (DAActivityManagerService.registerEventListener).
 */
public interface ServiceEventListener {
    void onPackageStateChanged(String packageName, boolean foreground);

    void onEvent(int userId, Map parameters);

    void onProcessStateChanged(int uid, int pid, String packageName, String action);

    int getPackageIcon(String targetPackageName);

    void onProcessAttached(String targetPackageName);

    void onPackageLaunched(String targetPackageName);

    void onPackageDead(String targetPackageName);

    String getDeviceId();

    void onPackageMarkedLaunched(String packageName);

    boolean isProcessAllowed(int uid, String processName, String packageName);

    void onInstallReferrer(int uid, ComponentName receiverComponent, Intent intent);

    int getVersion();

    void onServiceStopped(ComponentName componentName);

    void onServiceBroughtToFront(ComponentName componentName);

    void onComponentStarted(ComponentName componentName);

    void onConnected();

    void onDisconnected();

    void onActivityLaunched(ComponentName componentName);

    String getHomeAction();
}
