package com.zenralix.doubleagent.service.packageinstaller;

import android.content.Intent;
import android.content.pm.IPackageInstallObserver2;
import android.os.Bundle;

/**
 * Receives the result of an install session, like the framework's PackageInstallObserver:
 * getBinder() is the observer handed to whoever performs the install.
 */
public abstract class InstallStatusListener
{
	private final IPackageInstallObserver2.Stub binder = new IPackageInstallObserver2.Stub()
	{
		@Override
		public void onUserActionRequired(Intent intent)
		{
			InstallStatusListener.this.onUserActionRequired(intent);
		}

		@Override
		public void onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras)
		{
			InstallStatusListener.this.onPackageInstalled(basePackageName, returnCode, msg, extras);
		}
	};

	public IPackageInstallObserver2 getBinder()
	{
		return binder;
	}

	public void onUserActionRequired(Intent intent)
	{
	}

	public void onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras)
	{
	}
}
