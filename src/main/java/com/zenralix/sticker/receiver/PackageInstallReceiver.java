/*
 * Reacts to package added and removed broadcasts, passing the package name from the intent's data
 * URI to handlePackageChange with 1 for added and 2 for removed. On add it reports the event, and
 * for the two package names in isWhitelistedPackage that are not yet supported it records a local
 * install and reports whether the record was new. On remove it deletes matching install rows and,
 * for those two names when supported, tells AppInstallManager. Exceptions inside either branch are
 * caught and ignored.
 */
package com.zenralix.sticker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.SelectionBuilder;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.install.AppInstallManager;
import com.zenralix.sticker.install.AppInstallProvider;
import com.zenralix.sticker.model.AppInstallInfo;
import com.zenralix.sticker.utility.PackageUtils;

public class PackageInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			try {
				// The data URI has the form package:<name>, so the scheme-specific part is the
				// bare package name.
				handlePackageChange(context,
						1,
						intent.getData().getSchemeSpecificPart());
			} catch (Exception e) {
			}
		}

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			try {
				handlePackageChange(context,
						2,
						intent.getData().getSchemeSpecificPart());
			} catch (Exception e) {
			}

		}

	}

	// action 1 means the package was added, anything else that it was removed
	private void handlePackageChange(Context context, int action,
			String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			if (action == 1) {
				StatsReporter.reportPackageEvent("5",
						packageName);

				boolean isNewInstall = false;
				PackageInfo packageInfo = PackageUtils.getPackageInfo(context,
						packageName, 0);
				// A package that can no longer be resolved is reported but gets no install record.
				if (packageInfo != null) {
					if (isWhitelistedPackage(packageName)
							&& !PackageUtils.isPackageSupported(packageName)) {
						// A return value of 0 from addInstallRecord is counted as a new install,
						// and any other value as not new.
						isNewInstall = AppInstallManager.getInstance().addInstallRecord(
								packageName, null, 0) == 0;
						StatsReporter.reportInstall(
								packageName,
								isNewInstall,
								"installTypeLocal");
					}

				}

			} else {
				AppInstallManager appInstallManager = AppInstallManager
						.getInstance();
				// Rows are deleted only when a record exists for the current user id.
				if (appInstallManager
						.queryInstallInfo(packageName, DAApp.getInstance()
								.getUserId()) != null) {
					String selection = SelectionBuilder
							.build("package_name = ?", "install_type in (?, ?)");

					context.getContentResolver()
							.delete(AppInstallProvider.InstallUris.contentUri,
									selection,
									new String[] {
											packageName,
											Integer.toString(AppInstallInfo.TYPE_INSTALL_LOCAL_APP) });
				}
				// Mirrors the add path: the removal notice goes only to packages that are
				// supported, while records are added only for ones that are not.
				if (isWhitelistedPackage(packageName)) {
					if (PackageUtils.isPackageSupported(packageName)) {
						appInstallManager.onPackageRemoved(packageName);
					}
				}
			}
		}
	}

	private boolean isWhitelistedPackage(String packageName) {
		return TextUtils.equals(packageName, "com.tencent.mm")
				|| TextUtils.equals(packageName, "com.tencent.mobileqq");
	}
}
