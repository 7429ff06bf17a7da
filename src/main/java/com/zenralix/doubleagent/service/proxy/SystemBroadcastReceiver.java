package com.zenralix.doubleagent.service.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenralix.doubleagent.service.DAActivityManagerService;

/**
 * The boot receiver (enabled only when the user asks for apps to start at boot): bringing up the
 * engine's service restores the plugins' processes and hands each virtual user its own
 * boot-completed broadcast.
 */
public class SystemBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		DAActivityManagerService.getInstance(context);
	}
}
