/*
 * Holds the NotificationService that PluginServiceClient passes to the package-private
 * constructor.
 */
package com.zenralix.multidroid.service;

import com.zenralix.doubleagent.service.NotificationService;

public class NotificationDelegate {

	private NotificationService notificationService;

	NotificationDelegate(NotificationService notificationService)
	{
		this.notificationService = notificationService;
	}

}
