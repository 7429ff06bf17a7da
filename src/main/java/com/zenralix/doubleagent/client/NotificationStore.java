package com.zenralix.doubleagent.client;

import android.app.IServiceConnection;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.zenralix.doubleagent.config.LBELog;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DANotificationRecord;
import com.zenralix.doubleagent.service.PendingResultInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This process's link to the server for what the server hands on to it: notification records
 * (posted under the host's ids), service bindings made on a caller's behalf, static receivers the
 * server schedules here, and the providers of the app running here.
 */
public class NotificationStore
{
	private static NotificationStore sInstance;

	public static void init(Context context, DAActivityManager server)
	{
		sInstance = new NotificationStore(context, server);
	}

	public static NotificationStore getInstance()
	{
		return sInstance;
	}

	private final DAActivityManager server;
	private Context context;
	private final Map<IBinder, List<Connection>> connections = new HashMap<IBinder, List<Connection>>();
	private final Map<String, IBinder> publishedServices = new HashMap<String, IBinder>();
	private final Map<String, ContentProvider> providers = new HashMap<String, ContentProvider>();

	private NotificationStore(Context context, DAActivityManager server)
	{
		this.context = context;
		this.server = server;
	}

	/**
	 * Called once the hooks are in place: bindings and providers made from now on use this
	 * context.
	 */
	public void attach(Context context)
	{
		this.context = context;
	}

	//
	// Notifications
	//

	public DANotificationRecord createRecord(String packageName, int id, String tag, Notification notification, ComponentName component, IBinder callback)
	{
		try
		{
			return server.enqueueNotification(DAClientManager.getUid(), packageName, id, tag, notification, component, callback);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public DANotificationRecord findRecord(String packageName, int id, String tag)
	{
		try
		{
			return server.getNotification(DAClientManager.getUid(), packageName, id, tag);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public void removePackage(String packageName)
	{
		cancelRecord(DAClientManager.getUid(), packageName, null, 0);
	}

	/**
	 * The server cancels by package, so tag and id do not narrow it.
	 */
	public void cancelRecord(int uid, String packageName, String tag, int id)
	{
		try
		{
			server.cancelNotification(uid, packageName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//
	// Services bound for another process: proxy is that caller's IServiceConnection
	//

	private class Connection implements ServiceConnection
	{
		final IBinder proxy;
		final Intent service;

		Connection(IBinder proxy, Intent service)
		{
			this.proxy = proxy;
			this.service = service;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			deliver(name, binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			deliver(name, null);
		}

		void deliver(ComponentName name, IBinder binder)
		{
			try
			{
				IServiceConnection.Stub.asInterface(proxy).connected(name, binder, false);
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean bindService(IBinder proxy, Intent service, Bundle info)
	{
		Connection connection = new Connection(proxy, service);
		synchronized(connections)
		{
			List<Connection> list = connections.get(proxy);
			if(list == null)
			{
				list = new ArrayList<Connection>();
				connections.put(proxy, list);
			}
			list.add(connection);
		}
		IBinder published = null;
		if(service.getComponent() != null)
		{
			synchronized(publishedServices)
			{
				published = publishedServices.get(service.getComponent().getClassName());
			}
		}
		// A service that already published its binder answers at once.
		if(published != null)
		{
			connection.deliver(service.getComponent(), published);
			return true;
		}
		return context.bindService(service, connection, Context.BIND_AUTO_CREATE);
	}

	public boolean bindServices(IBinder proxy, Intent[] services, Bundle info)
	{
		boolean result = true;
		for(Intent service : services)
		{
			result &= bindService(proxy, service, info);
		}
		return result;
	}

	public void unbindService(IBinder target)
	{
		List<Connection> list;
		synchronized(connections)
		{
			list = connections.remove(target);
		}
		if(list != null)
		{
			for(Connection connection : list)
			{
				try
				{
					context.unbindService(connection);
				}
				catch(IllegalArgumentException e)
				{
					// Answered from a published binder, never bound through the context.
				}
			}
		}
	}

	/**
	 * Keeps the binder a service of this process published under its class name and hands it to
	 * the connections already waiting for that service.
	 */
	public void publishService(String name, IBinder token, Intent service)
	{
		synchronized(publishedServices)
		{
			publishedServices.put(name, token);
		}
		List<Connection> waiting = new ArrayList<Connection>();
		synchronized(connections)
		{
			for(List<Connection> list : connections.values())
			{
				for(Connection connection : list)
				{
					ComponentName component = connection.service.getComponent();
					if(component != null && name.equals(component.getClassName()))
					{
						waiting.add(connection);
					}
				}
			}
		}
		for(Connection connection : waiting)
		{
			connection.deliver(connection.service.getComponent(), token);
		}
	}

	//
	// Static receivers and providers of the app in this process
	//

	/**
	 * Runs the receiver the server scheduled here, then tells the server it has finished, so the
	 * broadcast's timeout does not fire.
	 */
	public void sendPendingResult(ComponentName name, PendingResultInfo info, Intent data)
	{
		try
		{
			BroadcastReceiver receiver = (BroadcastReceiver) context.getClassLoader().loadClass(name.getClassName()).newInstance();
			data.setExtrasClassLoader(context.getClassLoader());
			receiver.onReceive(context, data);
		}
		catch(Exception e)
		{
			LBELog.error("receiver " + name, e);
		}
		finally
		{
			try
			{
				server.finishReceiver(DAClientManager.getUid(), DAClientManager.getInstance(), info);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the app's provider in this process on first use and keeps it by authority.
	 */
	public IBinder getProviderBinder(ProviderInfo info)
	{
		ContentProvider provider;
		synchronized(providers)
		{
			provider = providers.get(info.authority);
			if(provider == null)
			{
				try
				{
					provider = (ContentProvider) context.getClassLoader().loadClass(info.name).newInstance();
					provider.attachInfo(context, info);
					providers.put(info.authority, provider);
				}
				catch(Exception e)
				{
					LBELog.error("provider " + info.name, e);
					return null;
				}
			}
		}
		return provider.getIContentProvider().asBinder();
	}
}
