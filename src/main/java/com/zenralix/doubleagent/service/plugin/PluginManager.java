package com.zenralix.doubleagent.service.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenralix.doubleagent.service.DAActivityManagerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugins for plugin processes: apps on the device whose manifest names a plugin class in the
 * meta-data "doubleagent.plugin", and optionally the one package it is for in
 * "doubleagent.plugin.target". Every process of a matching package loads them.
 */
public class PluginManager implements PluginHost {
    public static final String META_PLUGIN = "doubleagent.plugin";
    public static final String META_TARGET = "doubleagent.plugin.target";

    private final Context context;
    private final DAActivityManagerService service;
    private final List<ApplicationInfo> plugins = new ArrayList<>();

    public PluginManager(Context context, DAActivityManagerService service) {
        this.context = context;
        this.service = service;
    }

    public static boolean isPluginApp(ApplicationInfo info) {
        return null != info && null != info.metaData && info.metaData.containsKey(META_PLUGIN);
    }

    /** Finds the plugin apps on the device. */
    public synchronized void start() {
        plugins.clear();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (isPluginApp(info)) {
                plugins.add(info);
            }
        }
    }

    @Override
    public synchronized PluginConfig[] getPluginConfig(int vuid, String packageName) {
        List<PluginConfig> configs = new ArrayList<>();
        for (ApplicationInfo info : plugins) {
            String target = info.metaData.getString(META_TARGET);
            if (null == target || TextUtils.equals(target, packageName)) {
                configs.add(new PluginConfig(info.packageName, info.metaData.getString(META_PLUGIN)));
            }
        }
        return configs.toArray(new PluginConfig[0]);
    }
}
