package com.zenralix.doubleagent.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenralix.doubleagent.service.DAPackage;
import com.zenralix.doubleagent.service.VirtualPackageManager;

import java.io.File;

/**
 * The server's package registry as this process sees it. The record of the process's own package
 * arrives with the config and is answered locally; other packages are asked of the server.
 */
public class PackageManagerClient
{
	private static PackageManagerClient sInstance;
	private static DAPackage sOwnPackage;

	/**
	 * Only the first call takes effect, like AccountManagerClient.initialize.
	 */
	public static void init(VirtualPackageManager packageService)
	{
		if(sInstance == null)
		{
			sInstance = new PackageManagerClient(packageService);
		}
	}

	public static PackageManagerClient getInstance()
	{
		return sInstance;
	}

	public static void applyPackageData(DAPackage packageData)
	{
		sOwnPackage = packageData;
	}

	/**
	 * withComponents adds the package's activities, services, providers and receivers. The answer
	 * goes through this process's PackageManager, so it is the plugin's view of the package.
	 */
	public static PackageInfo getPackageInfo(boolean withComponents, String packageName) throws PackageManager.NameNotFoundException
	{
		int flags = withComponents ? PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
				| PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS : 0;
		return DAClientManager.getContext().getPackageManager().getPackageInfo(packageName, flags);
	}

	/**
	 * The folder that holds install session sessionId's files; create makes it if missing.
	 */
	public static String getInstallSessionPath(boolean create, int sessionId)
	{
		Context context = DAClientManager.getContext();
		File dir = new File(new File(context.getFilesDir(), "install_sessions"), String.valueOf(sessionId));
		if(create && !dir.exists())
		{
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	private final VirtualPackageManager packageService;

	private PackageManagerClient(VirtualPackageManager packageService)
	{
		this.packageService = packageService;
	}

	public DAPackage getPackage(String packageName)
	{
		if(sOwnPackage != null && TextUtils.equals(packageName, DAClientManager.getPackageName()))
		{
			return sOwnPackage;
		}
		return packageService.getPackage(DAClientManager.getUid(), packageName);
	}
}
