package com.zenralix.doubleagent.service.proxy;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started for a plugin process (startNotificationRemover): it goes to the foreground under the
 * notification id the stub services use and leaves it at once, which takes that notification
 * down with it, then stops.
 */
public class ServiceNotificationRemover extends Service
{
	/** The id under which the stub services of plugin processes go to the foreground. */
	public static final int NOTIFICATION_ID = 1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			startForeground(NOTIFICATION_ID, new Notification());
			stopForeground(true);
		}
		catch(RuntimeException e)
		{
			// Android refuses foreground starts from the background on newer releases.
			e.printStackTrace();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
