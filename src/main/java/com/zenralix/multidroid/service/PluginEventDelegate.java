/*
 * Holds the PluginHelper that PluginServiceClient passes in.
 */
package com.zenralix.multidroid.service;

import com.zenralix.doubleagent.service.plugin.PluginHelper;

public class PluginEventDelegate {



    private PluginHelper pluginMonitor;

    PluginEventDelegate(PluginHelper pluginMonitor) {
        this.pluginMonitor = pluginMonitor;
    }
}
