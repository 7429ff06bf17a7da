/*
 * Supplies host-side string settings, boolean flags, notification resource ids and a low-memory
 * check, plus a way to wrap a plugin's PendingIntent for a given virtual user and package.
 */
package com.zenralix.doubleagent.service;

import android.app.PendingIntent;

/**
 * Settings and hooks the host application supplies to the engine (VirtualSettings.setConfigProvider).
 */
public interface HostConfig {
    String getMainSetting();

    String getAltSetting();

    PendingIntent wrapPendingIntent(int vuid, String packageName, int requestCode, String resultWho, PendingIntent request);

    boolean isMainFlagEnabled();

    boolean isAltFlagEnabled();

    boolean isExtraFlagEnabled();

    int getNotificationTitleRes();

    int getNotificationIconRes();

    String getExtraSetting();

    String getOptionalSetting();

    String getFallbackSetting();

    boolean isLowMemoryDevice();
}
