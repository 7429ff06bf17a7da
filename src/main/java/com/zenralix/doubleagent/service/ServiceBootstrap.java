package com.zenralix.doubleagent.service;

import android.content.Context;

/**
 * Marks the current process as the engine's host (server) process and keeps its application
 * context for the server side; DAClientManager.init calls it while the server is being built.
 */
public class ServiceBootstrap
{
	private static Context sContext;

	public static void attach(Context context)
	{
		sContext = context;
	}
}
