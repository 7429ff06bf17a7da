/*
 * Holds the client-side state of one hosted process and acts as the binder callback object the
 * server calls into. A process calls create() to set the static singleton, then either
 * init()/attachPackage() for the host, or ensureInitialized(). ensureInitialized() asks the
 * server's content provider for a configuration with an "_initprocess_" call and applies it:
 * package data, user, theme and plugin configs, process identity, then the notification, service,
 * account, sync and hook helpers, and finally plugin and theme loading. The static getters
 * dereference the singleton, so all but getContext() throw NullPointerException before create()
 * runs. Most binder callbacks call checkInitialized() first and then hand off to NotificationStore
 * or ServiceManager.
 */
package com.zenralix.doubleagent.client;

import Reflection.android.app.ActivityThread;
import Reflection.android.ddm.DdmHandleAppName;
import Reflection.android.ddm.DdmHandleAppNameJBMR1;
import Reflection.android.net.ProxyJB;
import Reflection.android.net.ProxyKK;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zenralix.doubleagent.ClientUtils;
import com.zenralix.doubleagent.Constants;
import com.zenralix.doubleagent.HookInstaller;
import com.zenralix.doubleagent.HookManager;
import com.zenralix.doubleagent.MethodHook;
import com.zenralix.doubleagent.ProcessBootstrap;
import com.zenralix.doubleagent.config.LBELog;
import com.zenralix.doubleagent.service.DAClientConfig;
import com.zenralix.doubleagent.service.DAUser;
import com.zenralix.doubleagent.service.PendingResultInfo;
import com.zenralix.doubleagent.service.ProcessNames;
import com.zenralix.doubleagent.service.ServiceBootstrap;
import com.zenralix.doubleagent.service.plugin.PluginConfig;
import com.zenralix.doubleagent.service.plugin.PluginWrapper;
import com.zenralix.doubleagent.service.plugin.ThemeConfig;
import com.zenralix.doubleagent.utility.ProviderUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Extending the client interface stub makes this object reachable over binder; fetchConfig sends
 * it to the server inside a DAClientInfo together with this process's pid.
 */
public class DAClientManager extends ClientCallback.ClientInterfaceStub
{
	/**
	 * Set only by create() and read without synchronization by every static getter.
	 */
	private static DAClientManager sInstance;

	/**
	 * Replaces any earlier instance on every call. A vpid of -1 or lower skips capturing the
	 * current ActivityThread, so getActivityThread() then returns null.
	 */
	public static DAClientManager create(int vpid)
	{
		sInstance = new DAClientManager(vpid);
		if(vpid > -1)
		{
			sInstance.activityThread = ActivityThread.currentActivityThread.invoke();
		}
		return sInstance;
	}

	public static DAClientManager getInstance()
	{
		return sInstance;
	}

	private DAClientManager(int vpid)
	{
		this.vpid = vpid;
	}

	/**
	 * Stays -1 until applyConfig stores the server's value; setProcessInfo renames the process
	 * only when it is 0 or more.
	 */
	private int uid;
	private int vpid;
	private int mode;
	private String processName;
	private String packageName;
	private String tag;
	private boolean notStandalone = true;
	private Object activityThread;
	private String hostPackage;
	private DAUser user;
	private ThemeConfig themeConfig;
	private PluginConfig[] pluginConfigs;
	private boolean aliased;
	private boolean stopping;
	private Context context;
	private ContentProviderClient providerClient;
	/**
	 * Written by init, attachPackage and applyConfig and read under the instance lock by
	 * ensureInitialized, isInitialized and checkInitialized.
	 */
	private volatile boolean initialized;

	/**
	 * Because uid is passed as -1, setProcessInfo leaves the process name unchanged, and
	 * notStandalone true skips disableDebug. The Lollipop hooks are installed only on API 21 and
	 * later.
	 */
	public void init(Context context)
	{
		this.context = context;
		hostPackage = context.getPackageName();
		setProcessInfo(-1, -1, -1, context.getPackageName(), context.getPackageName(), null, true);
		ServiceBootstrap.attach(context.getApplicationContext());
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			HookInstaller.installForLollipop(context);
		}
		initialized = true;
	}

	/**
	 * Records the same host identity as init, but does not attach ServiceBootstrap, install hooks
	 * or store the context.
	 */
	public void attachPackage(Context context)
	{
		hostPackage = context.getPackageName();
		setProcessInfo(-1, -1, -1, context.getPackageName(), context.getPackageName(), null, true);
		initialized = true;
	}

	/**
	 * Any exception in the try block is only logged, and finally still sets initialized, so a
	 * partly applied configuration counts as initialized.
	 */
	private void applyConfig(Context context, DAClientConfig config)
	{
		try
		{
			if(config.packageData != null)
			{
				PackageManagerClient.applyPackageData(config.packageData);
			}

			// With packageName "a" and hostPackage "b", aliased becomes true; nothing here sets it
			// back to false.
			if(!TextUtils.equals(config.packageName, config.hostPackage))
			{
				aliased = true;
			}
			hostPackage = config.hostPackage;

			user = config.user;
			themeConfig = config.themeConfig;
			pluginConfigs = config.pluginConfigs;

			this.context = context;
			providerClient = ProviderUtils.acquireClient(context, Constants.PROVIDER_AUTHORITY);
			// The helpers below start after the identity is stored, so the static getters already
			// return the config's values while they run.
			setProcessInfo(config.uid, config.vpid, config.mode, config.processName, config.packageName, config.tag, config.notStandalone);

			NotificationStore.init(context, config.server);
			ConfigStore.getInstance().load(config.clientSettings);
			PackageManagerClient.init(config.packageService);
			ServiceManager.init(context);
			AccountManagerClient.initialize(config.accountService);
			SyncClient.initialize(config.syncService);
			HookInstaller.install(context, config);
			NotificationStore.getInstance().attach(context);
			// When the server's binder dies, DeathRecipientImpl exits this process.
			config.server.asBinder().linkToDeath(new DeathRecipientImpl(), 0);
			ProcessBootstrap.start();
		}
		catch(Exception e)
		{
			LBELog.error("hook exception", e);
		}
		finally
		{
			initialized = true;
		}


		// Runs after the finally block, so the hook and the plugins are set up even when
		// configuration failed part-way.
		installStartServiceHook(context);

		loadPlugins(context);
	}

	/**
	 * vpid is always sent. vuid, process_name and package_name are added only when uid is 0 or
	 * more and both names are non-null. Returns null when the provider call yields no Bundle.
	 */
	private DAClientConfig fetchConfig(Context context, int uid, String packageName, String processName)
	{
		DAClientConfig config = null;
		Uri uri = Uri.parse("content://" + Constants.PROVIDER_AUTHORITY);
		Bundle args = new Bundle();
		args.putInt("vpid", vpid);
		if(uid >= 0 && processName != null && packageName != null)
		{
			args.putInt("vuid", uid);
			args.putString("process_name", processName);
			args.putString("package_name", packageName);
		}
		args.putParcelable("info", new DAClientInfo(android.os.Process.myPid(), getInstance()));

		Bundle result = ProviderUtils.call(context, uri, "_doubleagent_|_initprocess_", null, args);
		if(result != null)
		{
			// The class loader must be set before getParcelable so the config's classes can be
			// unmarshalled.
			result.setClassLoader(context.getClassLoader());
			// A missing err_code reads as 0 and falls through to reading "config"; only -1 exits.
			if(result.getInt("err_code", 0) == -1)
			{
				// The server reported an error; terminate this process.
				System.exit(0);
			}
			else
			{
				config = result.getParcelable("config");
			}
		}
		return config;
	}

	/**
	 * The lock makes concurrent callers wait for one fetch. If fetchConfig returns null,
	 * initialized stays false, the method returns false, and a later call tries again.
	 */
	public boolean ensureInitialized(Context context, int uid, String packageName, String processName)
	{
		synchronized(this)
		{
			if(!initialized)
			{
				DAClientConfig fetchConfig = fetchConfig(context, uid, packageName, processName);
				if(fetchConfig != null)
					applyConfig(context, fetchConfig);
			}
			return initialized;
		}
	}

	public boolean isInitialized()
	{
		synchronized(this)
		{
			return initialized;
		}
	}

	/**
	 * Returns the "intent" value of the server's reply, or null when the provider call returns no
	 * Bundle.
	 */
	public Intent startActivityViaProvider(Context context, int vuid, Intent intent)
	{
		Intent startIntent = null;
		Uri uri = Uri.parse("content://" + Constants.PROVIDER_AUTHORITY);
		Bundle args = new Bundle();
		args.putInt("vuid", vuid);
		args.putParcelable("intent", intent);
		Bundle result = ProviderUtils.call(context, uri, "_doubleagent_|_start_activity_", null, args);
		if(result != null)
		{
			result.setClassLoader(context.getClassLoader());
			startIntent = result.getParcelable("intent");
		}
		return startIntent;
	}

	/**
	 * Same request shape as startActivityViaProvider, but any reply is ignored.
	 */
	public void startServiceViaProvider(Context context, int vuid, Intent intent)
	{
		Uri uri = Uri.parse("content://" + Constants.PROVIDER_AUTHORITY);
		Bundle args = new Bundle();
		args.putInt("vuid", vuid);
		args.putParcelable("intent", intent);
		ProviderUtils.call(context, uri, "_doubleagent_|_start_service_", null, args);
	}

	/**
	 * The identity fields are written first, so the static getters reflect them even when no
	 * renaming happens.
	 */
	private void setProcessInfo(int uid, int vpid, int mode, String processName, String packageName, String tag, boolean notStandalone)
	{
		this.uid = uid;
		this.vpid = vpid;
		this.mode = mode;
		this.processName = processName;
		this.packageName = packageName;
		this.tag = tag;
		this.notStandalone = notStandalone;

		String shownName = processName;

		// With decoration enabled, the shown name comes from ProcessNames.decorate(processName,
		// vpid), not from the raw process name.
		if(Constants.DECORATE_PROCESS_NAME)
			shownName = ProcessNames.decorate(processName, vpid);

		if(this.uid >= 0)
		{
			Reflection.android.os.Process.setArgV0.invoke(shownName);
			// On JELLY_BEAN_MR1 and later the DDM name setter takes an extra user-id argument,
			// passed as 0.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				DdmHandleAppNameJBMR1.setAppName.invoke(shownName, 0);
			}
			else
			{
				DdmHandleAppName.setAppName.invoke(shownName);
			}
		}
		handleDebugState(notStandalone);
	}

	private void handleDebugState(boolean notStandalone)
	{
		// Debugging is turned off only for processes whose notStandalone flag is false.
		if(!notStandalone)
		{
			ClientUtils.disableDebug();
		}
	}

	/**
	 * Any binder callback that arrives before initialization fails with a RuntimeException, not a
	 * silent no-op.
	 */
	private void checkInitialized()
	{
		synchronized(this)
		{
			if(!initialized)
				throw new RuntimeException("DA Process not initialized!");
		}
	}
	//
	// Public APIs
	//

	public static int getUid()
	{
		return sInstance.uid;
	}

	public static int getVpid()
	{
		return sInstance.vpid;
	}

	public static int getMode()
	{
		return sInstance.mode;
	}

	public static String getProcessName()
	{
		return sInstance.processName;
	}

	public static String getPackageName()
	{
		return sInstance.packageName;
	}

	public static String getTag()
	{
		return sInstance.tag;
	}

	public static boolean isStopping()
	{
		return sInstance.stopping;
	}

	public static DAUser getUser()
	{
		return sInstance.user;
	}

	public static Object getActivityThread()
	{
		return sInstance.activityThread;
	}

	public static boolean isNotStandalone()
	{
		return sInstance.notStandalone;
	}

	public static String getHostPackage()
	{
		return sInstance.hostPackage;
	}

	public static ThemeConfig getThemeConfig()
	{
		return sInstance.themeConfig;
	}

	public static PluginConfig[] getPluginConfigs()
	{
		return sInstance.pluginConfigs;
	}

	public static boolean isAliased()
	{
		return sInstance.aliased;
	}

	/**
	 * The only getter that tolerates a missing singleton; it returns null.
	 */
	public static Context getContext()
	{
		return sInstance == null ? null : sInstance.context;
	}

	//
	// Business API
	//
	private static class DeathRecipientImpl implements IBinder.DeathRecipient
	{
		@Override
		public void binderDied()
		{
			// Runs on the death notification registered in applyConfig.
			LBELog.i("DAClient %s commit to suicide due to DAServer died", getProcessName());
			System.exit(0);
		}
	}

	@Override
	public int stopSelf()
	{
		// stopping is set before services are stopped, so isStopping() already reads true while
		// ServiceManager shuts them down. The return value is always 0.
		checkInitialized();
		LBELog.i("DAClient %s prepare to stop self", getProcessName());
		stopping = true;
		ServiceManager.getInstance().stopAllServices();
		return 0;
	}

	@Override
	public void exitProcess()
	{
		// Does not call checkInitialized, so the server can end the process at any time.
		System.exit(0);
	}

	@Override
	public boolean bindService(IBinder proxy, Intent service, Bundle info)
	{
		checkInitialized();
		return NotificationStore.getInstance().bindService(proxy, service, info);
	}

	@Override
	public boolean bindServices(IBinder proxy, Intent[] services, Bundle info)
	{
		checkInitialized();
		return NotificationStore.getInstance().bindServices(proxy, services, info);
	}

	@Override
	public void unbindService(IBinder target)
	{
		checkInitialized();
		NotificationStore.getInstance().unbindService(target);
	}

	@Override
	public void publishService(String name, IBinder token, Intent service)
	{
		checkInitialized();
		NotificationStore.getInstance().publishService(name, token, service);
	}

	@Override
	public List getRunningServices()
	{
		checkInitialized();
		return ServiceManager.getInstance().getRunningServices();
	}

	@Override
	public boolean checkComponent(ComponentName name, int pid)
	{
		checkInitialized();
		return ServiceManager.getInstance().checkComponent(name, pid);
	}

	@Override
	public void sendPendingResult(ComponentName name, PendingResultInfo info, Intent data)
	{
		checkInitialized();
		NotificationStore.getInstance().sendPendingResult(name, info, data);
	}

	@Override
	public IBinder getProviderBinder(ProviderInfo info)
	{
		checkInitialized();
		return NotificationStore.getInstance().getProviderBinder(info);
	}

	@Override
	public int getRunningUid(String packageName)
	{
		checkInitialized();
		return ServiceManager.getInstance().getRunningUid(packageName);
	}

	@Override
	public void registerService(ClientCallback callback, IBinder token, ComponentName name)
	{
		checkInitialized();
		ServiceManager.getInstance().registerService(name, callback, token);
	}

	@Override
	public void unregisterService(ClientCallback callback, IBinder token)
	{
		checkInitialized();
		ServiceManager.getInstance().unregisterService(callback, token);
	}

	/**
	 * handle only calls MethodHook's own handling; the hook is registered for "startService" under
	 * the "activity" key.
	 */
	private void installStartServiceHook(Context context)
	{
		MethodHook hook = new MethodHook()
		{
            @Override
            protected boolean handle(Object who, Method method, Object[] args, Context context)
            {
                return super.handle(who, method, args, context);
            }
		};
		HookManager.addHook("activity", "startService", hook);
	}

	/**
	 * Plugins load first, then the theme. Each one gets a package context that includes its code,
	 * is instantiated through its no-argument constructor, wrapped in PluginWrapper, attached with
	 * its package info, and started. A failure is printed and the loop moves on to the next entry.
	 */
	private void loadPlugins(Context context)
	{
		PluginConfig[] pluginConfigs = getPluginConfigs();
		if(pluginConfigs!=null && pluginConfigs.length>0)
		{
			for(PluginConfig config:pluginConfigs)
			{
				try
				{
					Context packageContext = context.createPackageContext(config.packageName,Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
					// Reparenting the plugin's class loader makes its lookups delegate first to
					// this app's loader, so classes shared with the host resolve to the same
					// types.
					Reflection.java.lang.ClassLoader.parent.set(packageContext.getClassLoader(),context.getClassLoader());
					Class<?> pluginClass = packageContext.getClassLoader().loadClass(config.className);
					Constructor<?> ctr = pluginClass.getDeclaredConstructor();
					PluginWrapper pluginWrapper = new PluginWrapper(ctr.newInstance());
					pluginWrapper.attach(packageContext, PackageManagerClient.getPackageInfo(false, config.packageName));
					pluginWrapper.start(config.packageName);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		ThemeConfig themeConfig = getThemeConfig();
		if(themeConfig!=null)
		{
			try
			{
				Context packageContext = context.createPackageContext(themeConfig.packageName,Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
				// Same reparenting as for plugins, applied to the theme package's loader.
				Reflection.java.lang.ClassLoader.parent.set(packageContext.getClassLoader(),context.getClassLoader());
				Class<?> pluginClass = packageContext.getClassLoader().loadClass(themeConfig.className);
				Constructor<?> ctr = pluginClass.getDeclaredConstructor();
				PluginWrapper pluginWrapper = new PluginWrapper(ctr.newInstance());
				pluginWrapper.attach(packageContext, PackageManagerClient.getPackageInfo(false, themeConfig.packageName));
				pluginWrapper.start(themeConfig.packageName);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setHttpProxy(String localHost, String port, String excludeList, Uri pacFileUrl)
	{
		// Errors are only logged, so a failed proxy change leaves the previous system properties
		// in place.
		try
		{
			Log.d("AJ_LP", "host:" + localHost + " port:" + port);
			// JELLY_BEAN_MR2 and earlier use the three-argument setter; later versions also pass
			// the PAC file URI.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				ProxyJB.setHttpProxySystemProperty.invoke(localHost, port, excludeList);
			}
			else
			{
				ProxyKK.setHttpProxySystemProperty.invoke(localHost, port, excludeList, pacFileUrl);
			}
			Log.d("AJ_LP", "get system host:" + System.getProperty("http.proxyHost"));
		}
		catch(Exception e)
		{
			Log.d("AJ_LP", "stack:" + Log.getStackTraceString(e));
		}
	}
}
