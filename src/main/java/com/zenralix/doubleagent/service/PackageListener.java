package com.zenralix.doubleagent.service;

/**
 * Receives the engine's package events. Each callback does nothing by default; subclasses
 * override the ones they need.
 */
public abstract class PackageListener
{
	public void onPackageStarted(int uid, String packageName)
	{
	}

	public void onPackageStopped(int uid, String packageName)
	{
	}

	public void onPackageAdded(String packageName)
	{
	}

	public void onPackageRemoved(String packageName)
	{
	}

	public void onPackageChanged(String packageName)
	{
	}

	public void onPackageVisibilityChanged(int uid, String packageName, boolean visible)
	{
	}

	public void onPackageEnabledChanged(int uid, String packageName, boolean enable)
	{
	}

	public void onPackageDataCleared(String packageName)
	{
	}

	public void onPackageRestricted(String packageName, boolean restricted)
	{
	}
}
