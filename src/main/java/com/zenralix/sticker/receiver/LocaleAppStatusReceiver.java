/*
 * Passes activity show and hide broadcasts on to SuspendedManager as component changes. It acts
 * only while PackageUtils.isEnabled holds and the intent carries status, package and class. A
 * "show" status reports the component as visible and "hide" as hidden, always with false as the
 * middle argument. Any other status is ignored.
 */
package com.zenralix.sticker.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenralix.sticker.ui.sticker.suspended.SuspendedManager;
import com.zenralix.sticker.utility.PackageUtils;

public class LocaleAppStatusReceiver extends BroadcastReceiver {
	/**
	 * These public strings are the action and extra keys that senders of the broadcast must use.
	 */
	public static String activityStatusAction = "sticker.intent.action.ACTIVITY_STATUS";

	public static String statusKey = "status";
	public static String packageNameKey = "packageName";
	public static String classNameKey = "className";

	public static String hideValue = "hide";
	public static String showValue = "show";

	public LocaleAppStatusReceiver(){
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent==null)
			return;
		if (!PackageUtils.isEnabled(context))
			return;

		String status = intent.getStringExtra(statusKey);
		String packageName = intent.getStringExtra(packageNameKey);
		String className = intent.getStringExtra(classNameKey);
		// All three extras are needed to build the ComponentName and pick a branch.
		if(packageName==null||className==null||status==null)
			return;

		if (TextUtils.equals(showValue, status)) {
			SuspendedManager.getInstance().onComponentChanged(
					new ComponentName(packageName, className), false,
					true);
		} else if (TextUtils.equals(hideValue, status)) {
			SuspendedManager.getInstance().onComponentChanged(
					new ComponentName(packageName, className), false,
					false);
		}

	}

}
