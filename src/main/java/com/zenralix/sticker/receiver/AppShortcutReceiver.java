/*
 * Handles the create-shortcut broadcast for an installed package and pins a home-screen shortcut
 * with that app's label and icon. The package comes from a parcelled PackageInfo or, if none, is
 * looked up by name. The shortcut's intent carries the launch uid and package name to a component
 * chosen by pickLauncherComponent. On one specific launcher package, that method spreads shortcuts
 * over twenty numbered launcher classes, tracked in the static launcherSlots array. After creating
 * a shortcut it can show a toast and always reports the creation.
 */
package com.zenralix.sticker.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenralix.sticker.R;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.ui.LaunchDelegateActivity;
import com.zenralix.sticker.utility.AppShortcutUtils;
import com.zenralix.sticker.utility.LogUtils;
import com.zenralix.sticker.utility.PackageUtils;

import java.util.List;

public class AppShortcutReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (TextUtils.equals(action, "com.zenralix.emotion.ACTION_CREATE_APP_SHORTCUT")) {
			// A parcelled PackageInfo wins; the name extra is used to look one up only when none
			// was sent.
			PackageInfo packageInfo = intent.getParcelableExtra("EXTRA_SINGLE_PACKAGE");
			String packageName = intent.getStringExtra("EXTRA_SINGLE_PACKAGE_NAME");
			if (packageInfo == null && !TextUtils.isEmpty(packageName))
				packageInfo = PackageUtils.getPackageInfo(context, packageName, 0);
			// -1 when the extra is absent, and it is forwarded unchanged in the launch intent.
			int launchUid = intent.getIntExtra("EXTRA_LAUNCH_UID", -1);
			boolean toastOutcome = intent.getBooleanExtra("EXTRA_TOAST_RESULT", false);

			if (packageInfo != null) {
				// The name taken from PackageInfo replaces the extra, so the two can never
				// disagree further on.
				packageName = packageInfo.packageName;
				String label = AppShortcutUtils.getShortcutLabel(packageInfo);
				Bitmap bitmap = AppShortcutUtils.getShortcutIcon(context, packageInfo);
				// Without both a label and an icon nothing is created, toasted or reported.
				if (bitmap != null && label != null) {
					Intent launcherIntent = new Intent();
					launcherIntent.setAction("com.zenralix.emoticon.ACTION_LAUNCH_PACKAGE");
					launcherIntent.setComponent(pickLauncherComponent(context));
					launcherIntent.putExtra("EXTRA_LAUNCH_UID", launchUid);
					launcherIntent.putExtra("EXTRA_LAUNCH_PACKAGE", packageName);
					AppShortcutUtils.createShortcut(context, bitmap, label, launcherIntent);
					// 给用户一个明确的反馈
					if (toastOutcome)
						Toast.makeText(context, R.string.toast_add_shortcut_success, Toast.LENGTH_SHORT).show();
					// 上报结果
					CharSequence appLabel = PackageUtils.getAppLabel(packageInfo);
					String appName = appLabel == null ? null : appLabel.toString();
					StatsReporter.reportShortcutCreated(packageName, appName, packageInfo.versionName);
				}
			}
		}
	}

	/**
	 * Static and shared by all receiver instances, but it is rebuilt from the existing shortcuts
	 * on every pick. The length of 20 bounds the usable suffixes to 0–19.
	 */
	private static boolean[] launcherSlots = new boolean[20];
	static {
		clearSlots();
	}

	private static void clearSlots() {
		for (int i = 0; i < launcherSlots.length; i++)
			launcherSlots[i] = false;
	}

	// On the nubia launcher each shortcut gets its own numbered launcher component
	private ComponentName pickLauncherComponent(Context context) {
		// Any other launcher package sends every shortcut to the single LaunchDelegateActivity.
		if (!TextUtils.equals("cn.nubia.launcher", AppShortcutUtils.getLauncherPackage(context.getPackageManager())))
			return new ComponentName(context, LaunchDelegateActivity.class);
		List<String> shortcutClassNames = AppShortcutUtils.getShortcutClassNames(context);
		// Clearing first makes the slots reflect only the shortcuts that exist now, not earlier
		// picks.
		clearSlots();
		for (String className : shortcutClassNames) {
			try {
				// Stripping the prefix leaves the suffix, e.g. prefix + "3" gives 3 and marks slot
				// 3. Names without a numeric suffix throw and are skipped, as are numbers outside
				// 0–19.
				int suffix = Integer.parseInt(className.replace("com.zenralix.emotion.AppShortcutLauncher", ""));
				if (suffix > -1 && suffix < launcherSlots.length)
					launcherSlots[suffix] = true;
			} catch (NumberFormatException e) {
			}
		}
		// Picks the lowest free slot: with slots 0 and 1 taken, i ends at 2 and the component
		// becomes the prefix plus "2".
		int i = 0;
		for (i = 0; i < launcherSlots.length; ++i)
			if (!launcherSlots[i])
				break;
		// every slot is taken
		if (i >= launcherSlots.length)
			i = -1;
		LogUtils.d("mdl", " index:%d", i);
		if (i > -1)
			return new ComponentName(context, "com.zenralix.emotion.AppShortcutLauncher" + i);

		// Reached only when all twenty slots are taken.
		return new ComponentName(context, LaunchDelegateActivity.class);
	}
}
