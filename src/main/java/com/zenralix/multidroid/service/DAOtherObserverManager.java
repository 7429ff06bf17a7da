/*
 * Keeps the AlarmScheduler passed in by PluginServiceClient and defines BadgeObserver. The
 * observer's private adapter extends AlarmScheduler.BadgeListener and forwards package, class name
 * and badge count to an overridable no-op.
 */
package com.zenralix.multidroid.service;

import android.support.annotation.Keep;

import com.zenralix.doubleagent.service.AlarmScheduler;

public class DAOtherObserverManager {

	private AlarmScheduler badgeService;

	DAOtherObserverManager(AlarmScheduler badgeService)
	{
		this.badgeService = badgeService;
	}
	
	public static class BadgeObserver
	{
		@Keep
		private class BadgeObserverAdapter extends AlarmScheduler.BadgeListener
		{

			@Override
			public void onBadgeChanged(String packageName, String className, int badgeCount)
			{
				BadgeObserver.this.onBadgeChanged(packageName, className, badgeCount);
			}
		}

		public void onBadgeChanged(String packageName, String className, int badgeCount)
		{
		}
	}
}
