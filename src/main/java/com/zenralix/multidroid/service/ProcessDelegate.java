/*
 * Forwards process updates from the host to the NetworkHelper passed to the constructor, with the
 * package name first and the virtual uid second.
 */
package com.zenralix.multidroid.service;

import com.zenralix.doubleagent.service.NetworkHelper;

public class ProcessDelegate {



	private NetworkHelper processService;

	public ProcessDelegate(NetworkHelper processService)
	{
		this.processService = processService;
	}

	public void updateProcess(String packageName, int virtualUid)
	{
		processService.updateProcess(packageName, virtualUid);
	}
}
