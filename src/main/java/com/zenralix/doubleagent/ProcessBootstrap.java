package com.zenralix.doubleagent;

import Reflection.com.android.internal.os.BinderInternal;

import com.zenralix.doubleagent.config.LBELog;

/**
 * Last step of setting up a plugin process, once its hooks are in place: extra binder threads
 * join the pool, so the server's calls into this process (ClientCallback) are served while the
 * app's own threads are busy.
 */
public class ProcessBootstrap
{
	private static final int BINDER_THREADS = 2;
	private static boolean started;

	public static synchronized void start()
	{
		if(started)
		{
			return;
		}
		started = true;
		for(int i = 0; i < BINDER_THREADS; i++)
		{
			Thread thread = new Thread("DAClientBinder_" + i)
			{
				@Override
				public void run()
				{
					try
					{
						BinderInternal.joinThreadPool.invoke();
					}
					catch(Throwable e)
					{
						LBELog.w("Unable to start binder thread: %s", getName());
					}
				}
			};
			thread.setDaemon(true);
			thread.start();
		}
	}
}
