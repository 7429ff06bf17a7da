package com.zenralix.doubleagent.service.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the engine's service when it comes up: a started service keeps the host process,
 * which holds the engine, from being dropped first, and the system restarts it when it is.
 */
public class KeepAliveService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
