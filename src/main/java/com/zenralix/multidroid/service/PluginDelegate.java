/*
 * Keeps the PluginHost given by PluginServiceClient.
 */
package com.zenralix.multidroid.service;

import com.zenralix.doubleagent.service.plugin.PluginHost;

public class PluginDelegate {




	private PluginHost pluginHost;

	PluginDelegate(PluginHost pluginHost)
	{
		this.pluginHost = pluginHost;
	}
}
