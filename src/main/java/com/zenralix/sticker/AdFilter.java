/*
 * Decides which loaded ads to keep: subclasses implement accept, while the final isInstalledAd
 * flags app ads whose package is already on the device.
 */
package com.zenralix.sticker;

import android.content.Context;

import com.zenralix.doubleagent.utility.PackageManagerWrapper;

public abstract class AdFilter<T extends AdItem> {

	private Context context = DAApp.getInstance();

	public final boolean isInstalledAd(T adItem) {
		if (adItem.getAdType() == AdItem.AdType.APP) {
			return isPackageInstalled(adItem.getPackageName());
		}
		return false;
	}



	/**
	 * Any exception from the lookup, including a package that isn't found, counts as not
	 * installed.
	 */
	private boolean isPackageInstalled(String packageName) {
		try {
			return new PackageManagerWrapper(context).getPackageInfo(packageName, 0) != null;
		} catch (Exception e) {
			return false;
		}
	}

	public abstract boolean accept(T adItem);

}
