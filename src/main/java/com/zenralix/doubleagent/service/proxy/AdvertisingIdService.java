/*
 * Answers advertising-ID queries with the values stored for the virtual user of the calling
 * process. Each bind creates a binder that holds the manager service and its package registry.
 * Both read methods map the caller's process id to a virtual uid and look up that user. When no
 * user is found they fall back to null or to the caller's default. The two per-package methods
 * always refuse with a SecurityException.
 */
package com.zenralix.doubleagent.service.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zenralix.doubleagent.IAdvertisingIdService;
import com.zenralix.doubleagent.service.DAActivityManagerService;
import com.zenralix.doubleagent.service.DAUser;
import com.zenralix.doubleagent.service.VirtualPackageManager;

public class AdvertisingIdService extends Service {

	private static class AdvertisingIdBinder extends IAdvertisingIdService.Stub
	{
		private DAActivityManagerService service;
		private VirtualPackageManager userManager;

		public AdvertisingIdBinder(DAActivityManagerService service) {
			this.service = service;
			this.userManager = service.getPackageRegistry();
		}

		@Override
		public String getAdvertisingId() {
			DAUser userInfo = this.userManager.getUserInfo(this.getCallingVuid());
			return userInfo != null ? userInfo.advertisingId : null;
		}

		@Override
		public boolean isLimitAdTracking(boolean defaultValue) {
			DAUser userInfo = this.userManager.getUserInfo(this.getCallingVuid());
			return userInfo != null ? userInfo.limitAdTracking : defaultValue;
		}

		@Override
		public String getAdvertisingIdForPackage(String packageName) {
			throw new SecurityException("Permission Denied");
		}

		@Override
		public void setLimitAdTracking(String packageName, boolean limit) {
			throw new SecurityException("Permission Denied");
		}

		/**
		 * Maps the binder caller's pid to the uid in the manager's process record; a pid it does
		 * not know yields 0.
		 */
		private int getCallingVuid() {
			int callingPid = Binder.getCallingPid();
			DAActivityManagerService.ProcessRecord record = service.findProcessByPid(callingPid);
			return record != null ? record.uid : 0;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AdvertisingIdBinder(DAActivityManagerService.getInstance(this));
	}

}
