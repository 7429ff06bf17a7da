package com.zenralix.doubleagent.client;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The services running in this process, with the connections the server reports to them.
 */
public class ServiceManager
{
	private static ServiceManager sInstance;

	public static void init(Context context)
	{
		sInstance = new ServiceManager(context);
	}

	public static ServiceManager getInstance()
	{
		return sInstance;
	}

	private static class ServiceRecord
	{
		final Set<IBinder> connections = new HashSet<IBinder>();
		final long activeSince = SystemClock.elapsedRealtime();
	}

	private final Context context;
	private final Map<ComponentName, ServiceRecord> services = new HashMap<ComponentName, ServiceRecord>();

	private ServiceManager(Context context)
	{
		this.context = context;
	}

	/**
	 * A client connected to service name of this process through token.
	 */
	public void registerService(ComponentName name, ClientCallback callback, IBinder token)
	{
		synchronized(services)
		{
			ServiceRecord record = services.get(name);
			if(record == null)
			{
				record = new ServiceRecord();
				services.put(name, record);
			}
			record.connections.add(token);
		}
	}

	/**
	 * The connection token of the given client went away: it no longer counts for any service.
	 */
	public void unregisterService(ClientCallback callback, IBinder token)
	{
		synchronized(services)
		{
			for(ServiceRecord record : services.values())
			{
				record.connections.remove(token);
			}
		}
	}

	public List getRunningServices()
	{
		List<ActivityManager.RunningServiceInfo> result = new ArrayList<ActivityManager.RunningServiceInfo>();
		synchronized(services)
		{
			for(Map.Entry<ComponentName, ServiceRecord> entry : services.entrySet())
			{
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = entry.getKey();
				info.pid = Process.myPid();
				info.uid = DAClientManager.getUid();
				info.process = DAClientManager.getProcessName();
				info.started = true;
				info.clientCount = entry.getValue().connections.size();
				info.activeSince = entry.getValue().activeSince;
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * Whether service name runs in this process.
	 */
	public boolean checkComponent(ComponentName name, int pid)
	{
		synchronized(services)
		{
			return services.containsKey(name);
		}
	}

	/**
	 * The virtual uid this process runs packageName under, or 0 when that package is not the one
	 * running here.
	 */
	public int getRunningUid(String packageName)
	{
		return TextUtils.equals(packageName, DAClientManager.getPackageName()) ? DAClientManager.getUid() : 0;
	}

	public void stopAllServices()
	{
		List<ComponentName> names;
		synchronized(services)
		{
			names = new ArrayList<ComponentName>(services.keySet());
			services.clear();
		}
		for(ComponentName name : names)
		{
			context.stopService(new Intent().setComponent(name));
		}
	}
}
