package com.zenralix.doubleagent;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.zenralix.doubleagent.client.DAClientManager;
import com.zenralix.doubleagent.config.LBELog;
import com.zenralix.doubleagent.service.HostConfig;
import com.zenralix.doubleagent.utility.PackageManagerWrapper;

import java.util.List;

public class VirtualSettings {
	private final static String PREFS_NAME = "multidroid";
	private static DAClientManager client = null;
	private static int processIndex;
	private static Application application;
	private static HostConfig configProvider;
	public static class NullHostConfig implements HostConfig {

		@Override
		public String getMainSetting() {
			return null;
		}

		@Override
		public String getAltSetting() {
			return null;
		}

		@Override
		public PendingIntent wrapPendingIntent(int vuid, String packageName, int requestCode, String resultWho, PendingIntent request) {
			return null;
		}

		@Override
		public boolean isMainFlagEnabled() {
			return false;
		}

		@Override
		public boolean isAltFlagEnabled() {
			return false;
		}

		@Override
		public boolean isExtraFlagEnabled() {
			return false;
		}

		@Override
		public int getNotificationTitleRes() {
			return 0;
		}

		@Override
		public int getNotificationIconRes() {
			return 0;
		}

		@Override
		public String getExtraSetting() {
			return null;
		}

		@Override
		public String getOptionalSetting() {
			return null;
		}

		@Override
		public String getFallbackSetting() {
			return null;
		}

		@Override
		public boolean isLowMemoryDevice() {
			return false;
		}
	}
	/**
	 * Replaces the host configuration that initialize() reads, so it must be set before
	 * initialize() runs; a null provider makes initialize() throw.
	 */
	public static void setConfigProvider(HostConfig provider) {
		configProvider = provider;
	}

	public static HostConfig getConfigProvider() {
		return configProvider;
	}

	/**
	 * Copies the provider's settings into Constants once, so later provider changes are not seen
	 * unless this runs again.
	 */
	public static void initialize(Application app) {
		application = app;
		Constants.mainSetting = configProvider.getMainSetting();
		Constants.altSetting = configProvider.getAltSetting();
		Constants.mainFlagEnabled = configProvider.isMainFlagEnabled();
		Constants.extraSetting = configProvider.getExtraSetting();
		Constants.optionalSetting = configProvider.getOptionalSetting();
		Constants.fallbackSetting = configProvider.getFallbackSetting();
		prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Must run after initialize(), because the process index is looked up through the stored
	 * Application rather than the Context passed in.
	 */
	public static void initProcess(Context application) {
		processIndex = findProcessIndex(VirtualSettings.application);
		// Service and app processes each get a client bound to their index; any other index,
		// including -1, is treated as the host process.
		if (ClientEnvUtils.isServiceProcess(processIndex)) {
			client = DAClientManager.create(processIndex);
		} else if (ClientEnvUtils.isAppProcess(processIndex)) {
			client = DAClientManager.create(processIndex);
		} else {
			// Return value is unused; the call is made only for its effect before host setup runs.
			new PackageManagerWrapper(application, -1).getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			ClientEnvUtils.initHostProcess();
		}
	}

	/**
	 * Does nothing in the host process, where initProcess() leaves client null.
	 */
	public static void launchClient(Context application) {
		if (client != null) {
			if (ClientEnvUtils.isAppProcess(processIndex)) {
				client.attachPackage(application);
			} else {
				client.ensureInitialized(application, -1, null, null);
			}
		}
	}

	private static SharedPreferences prefs;

	public static SharedPreferences getPrefs() {
		return prefs;
	}

	public static int getProcessIndex() {
		return processIndex;
	}

	/**
	 * Exits the process if the client configuration cannot be retrieved.
	 */
	public static void verifyProcessConfig(Context application) {
		// Only processes that got a client are checked; the host process never exits here.
		if (client != null && !client.ensureInitialized(application, -1, null, null)) {
			LBELog.wtf("Unable to retrieve process configuration! Commit suicide");
			System.exit(0);
		}
	}

	// Reads the index from a process name of the form "<package>:P<index>"; -1 if it has none.
	private static int findProcessIndex(Context application) {
		List<ActivityManager.RunningAppProcessInfo> pies;
		pies = ((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo pie : pies) {
			if (pie.pid == Process.myPid()) {
				String[] pieces = pie.processName.split(":");
				int index = -1;
				// Requires exactly one colon and at least one character after 'P'.
				if (pieces != null && pieces.length == 2 && pieces[1].length() > 1 &&
					pieces[1].charAt(0) == 'P') {
					try {
						index = Integer.parseInt(pieces[1].substring(1));
					} catch (Exception ignored) {
					}
				}
				return index;
			}
		}
		// Exits when no running process matches this pid, so callers never receive -1 from this
		// path.
		LBELog.wtf("Unable to find self process! Commit suicide");
		System.exit(0);
		return -1;
	}

	public static Application getApplication() {
		return application;
	}

	public static boolean isLowMemory(Context context) {
		// Any SDK level at or below JELLY_BEAN always counts as low memory.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// availMem is in bytes; dividing by 1024 twice gives MiB, so 1,363,148,800 bytes (1300
			// MiB) or less counts as low.
			return (mi.availMem / 1024 / 1024) <= 1300;
		}
		return true;
	}

	private VirtualSettings() {
		// Don't instanciate!
	}
}
