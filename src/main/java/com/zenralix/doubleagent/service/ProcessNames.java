package com.zenralix.doubleagent.service;

/**
 * Names a plugin process shows (argv0, DDM) when Constants.DECORATE_PROCESS_NAME is on: the
 * app's process name with the engine slot it runs in, as in "com.app:remote:P3".
 */
public class ProcessNames
{
	public static String decorate(String processName, int vpid)
	{
		if(processName == null || vpid < 0)
		{
			return processName;
		}
		return processName + ":P" + vpid;
	}
}
