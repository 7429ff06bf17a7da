package com.zenralix.doubleagent.service.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.lang.reflect.Method;

/**
 * Drives a plugin object loaded from another package's class loader. The plugin's class is not
 * known to this app, so its attach(Context, PackageInfo) and start(String) methods are found by
 * name; a plugin without one of them simply skips that step.
 */
public class PluginWrapper
{
	private final Object plugin;

	public PluginWrapper(Object plugin)
	{
		this.plugin = plugin;
	}

	public void attach(Context context, PackageInfo packageInfo) throws Exception
	{
		invoke("attach", new Class<?>[] { Context.class, PackageInfo.class }, context, packageInfo);
	}

	public void start(String packageName) throws Exception
	{
		invoke("start", new Class<?>[] { String.class }, packageName);
	}

	private void invoke(String name, Class<?>[] types, Object... args) throws Exception
	{
		Method method;
		try
		{
			method = plugin.getClass().getMethod(name, types);
		}
		catch(NoSuchMethodException e)
		{
			return;
		}
		method.invoke(plugin, args);
	}
}
