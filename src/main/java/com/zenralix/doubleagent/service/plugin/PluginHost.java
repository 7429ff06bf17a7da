package com.zenralix.doubleagent.service.plugin;

/**
 * Supplies the plugins a package's processes load (multidroid.service.PluginDelegate holds it).
 */
public interface PluginHost {
    PluginConfig[] getPluginConfig(int vuid, String packageName);
}
