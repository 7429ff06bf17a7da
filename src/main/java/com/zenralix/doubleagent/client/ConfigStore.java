package com.zenralix.doubleagent.client;

import android.os.Bundle;

/**
 * This process's copy of the client settings the server hands over at setup.
 */
public class ConfigStore
{
	private static final ConfigStore sInstance = new ConfigStore();

	public static ConfigStore getInstance()
	{
		return sInstance;
	}

	private final Bundle settings = new Bundle();

	private ConfigStore()
	{
	}

	/**
	 * Adds the given settings over the ones already held; null leaves them as they are.
	 */
	public synchronized void load(Bundle clientSettings)
	{
		if(clientSettings != null)
		{
			settings.putAll(clientSettings);
		}
	}
}
