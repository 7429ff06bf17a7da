/*
 * Lazily created singleton that connects the host app to DAActivityManagerService. The constructor
 * fetches the core service first and then wraps each of its sub-services in a package-private
 * delegate, so those delegates can be built only here. The remaining methods forward straight to
 * the core service or its package registry.
 */
package com.zenralix.multidroid.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenralix.doubleagent.service.DAActivityManagerService;
import com.zenralix.doubleagent.service.VirtualPackageManager;

public class PluginServiceClient {

	private static PluginServiceClient instance;

	/**
	 * The first call's context builds the instance; later contexts are ignored.
	 */
	public static PluginServiceClient getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new PluginServiceClient(context);
		}
		return instance;
	}


	private PluginManager packageHandler;
	private NotificationDelegate notificationDelegate;
	private AccountDelegate accountDelegate;
	private AccountWrapper accountWrapper;
	private DAOtherObserverManager badgeManager;
	private ProcessDelegate processDelegate;
	private DADownloadManager downloadManager;
	private PluginEventDelegate pluginEventDelegate;
	private PluginDelegate pluginDelegate;

    private DAActivityManagerService coreService;

    private PluginServiceClient(Context context)
    {
        // Must come first, since every delegate below is built from a getter on coreService.
        coreService = DAActivityManagerService.getInstance(context);
        packageHandler = new PluginManager(coreService.getPackageRegistry());
        notificationDelegate = new NotificationDelegate(coreService.getNotificationService());
        accountDelegate = new AccountDelegate(coreService.getAccountSyncHelper());
        accountWrapper = new AccountWrapper(coreService.getAccountHelper());
        badgeManager = new DAOtherObserverManager(coreService.getAlarmScheduler());
        processDelegate = new ProcessDelegate(coreService.getNetworkHelper());
        downloadManager = new DADownloadManager(coreService.getDownloadHelper());
        pluginEventDelegate = new PluginEventDelegate(coreService.getPluginHelper());
        pluginDelegate = new PluginDelegate(coreService.getPluginManager());
    }

    public void dispatchIntent(int origUid, Intent intent)
    {
        coreService.startActivityForUser(origUid, intent);
    }

    public void stopPackage(int uid, String packageName)
    {
        coreService.forceStopPackage(uid, packageName);
    }

    public static boolean isInitialized()
    {
        return instance != null;
    }

    /**
     * Same answer as isInitialized: true once getInstance has run, with no further check.
     */
    public static boolean isConnected()
    {
        return isInitialized();
    }

    /**
     * The package registry of the virtual users.
     */
    public VirtualPackageManager getService()
    {
        return coreService.getPackageRegistry();
    }

	public PluginManager getPackageHandler()
	{
		return packageHandler;
	}

	/**
	 * Returns the same PluginManager object as getPackageHandler.
	 */
	public PluginManager getPluginManager()
	{
		return packageHandler;
	}

    public void stopAll()
    {
        coreService.killAllProcesses();
    }

    public void stopService()
    {
        // Stopping the service kills every process through killAllProcesses.
        stopAll();
    }

    public void launchPlugin(int uid, Intent intent)
    {
        // The null third argument selects a different startActivityForUser overload from
        // dispatchIntent's two-argument call.
        coreService.startActivityForUser(uid, intent, null);
    }

    public void launchPlugin(int uid, String packageName)
    {
        coreService.launchPackage(uid, packageName);
    }

    /**
     * Installs the package for the user from the app on the device unless it already is
     * installed; true when it is installed afterwards.
     */
    public boolean ensureInstalled(int uid, String packageName, String processName)
    {
        VirtualPackageManager registry = coreService.getPackageRegistry();
        // Short-circuits: when already installed, no install is attempted; otherwise only
        // INSTALL_SUCCEEDED counts as success.
        return registry.isPackageInstalled(uid, packageName)
                || registry.installPackage(uid, packageName) == VirtualPackageManager.INSTALL_SUCCEEDED;
    }

    public void markLaunched(int uid, String packageName)
    {
        coreService.getPackageRegistry().markLaunched(uid, packageName);
    }

	public ProcessDelegate getProcessHandler()
	{
		return processDelegate;
	}

    public boolean hasPermission(int origUid, String packageName, String permission)
    {
        // checkPermission takes the permission before the package name, the reverse of this
        // method's parameters.
        return coreService.getPackageRegistry().checkPermission(origUid, permission, packageName) == PackageManager.PERMISSION_GRANTED;
    }

    public void clearPackage(int origUid, String packageName)
    {
        // Clearing forwards to cleanupDeadProcess for that uid and package.
        coreService.cleanupDeadProcess(origUid, packageName);
    }
}
