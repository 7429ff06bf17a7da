package com.zenralix.sticker.utility;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import java.io.File;

/**
 * Screen-size conversions plus the device, network and storage queries the app reports or
 * checks. Lookups that fail return an empty string or false instead of throwing.
 */
public class DensityUtils {

	/** Below this height in dp the screen counts as small. */
	private static final int SMALL_SCREEN_HEIGHT_DP = 600;

	/**
	 * The debug flag: on when the external file debug_tracker_strategy.json exists.
	 */
	public static boolean isDebugTrackerEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& new File(Environment.getExternalStorageDirectory(), "debug_tracker_strategy.json").exists();
	}

	/** Rounded to the nearest pixel. */
	public static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int dp2px(Context context, float dp) {
		return dpToPx(context, dp);
	}

	public static boolean isSmallScreen() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return metrics.heightPixels / metrics.density < SMALL_SCREEN_HEIGHT_DP;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isNetworkAvailable(Context context) {
		return isConnected(context);
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isWifiConnected(Context context) {
		return isConnected(context) && isWifi(context);
	}

	public static boolean isMobileConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * True on a mobile connection whose APN names the carrier's WAP proxy.
	 */
	@SuppressWarnings("deprecation")
	public static boolean needsProxy(Context context) {
		return isMobileConnected(context) && !TextUtils.isEmpty(Proxy.getDefaultHost());
	}

	/** Always true before API 24, which has no way to ask. */
	public static boolean isNotificationEnabled(Context context) {
		if (Build.VERSION.SDK_INT < 24) {
			return true;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return nm == null || nm.areNotificationsEnabled();
	}

	public static boolean isExternalStorageReady(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free bytes on external storage, 0 when it can't be read. */
	public static long getAvailableExternalSize(Context context) {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			return stat.getAvailableBytes();
		} catch (Exception e) {
			return 0L;
		}
	}

	public static String getAndroidId(Context context) {
		try {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	@SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm == null ? null : tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			// No READ_PHONE_STATE permission, or not allowed on this API level.
			return "";
		}
	}

	/** The IMEI, or the Android ID when there is none. */
	public static String getDeviceId(Context context) {
		String imei = getImei(context);
		return TextUtils.isEmpty(imei) ? getAndroidId(context) : imei;
	}

	/**
	 * Read through Play services when they are present; blocks, so call it off the main thread.
	 */
	public static String getAdvertisingId(Context context) {
		try {
			Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
			Object id = info.getClass().getMethod("getId").invoke(info);
			return id == null ? "" : id.toString();
		} catch (Throwable e) {
			return "";
		}
	}

	public static String getUserAgent(Context context) {
		try {
			return WebSettings.getDefaultUserAgent(context);
		} catch (Exception e) {
			String agent = System.getProperty("http.agent");
			return agent == null ? "" : agent;
		}
	}

	/** MD5 of the installed apk, or null when it can't be read. */
	public static String getFileMd5(PackageInfo packageInfo) {
		if (packageInfo == null || packageInfo.applicationInfo == null) {
			return null;
		}
		return FileHasher.md5File(new File(packageInfo.applicationInfo.sourceDir));
	}

	public static String getSignatureMd5(Context context) {
		return DigestUtils.getSignatureHash(context.getPackageName(), context, "MD5");
	}

	/** Tags this install in API requests: the device's id. */
	public static String getClientTag(Context context) {
		return getDeviceId(context);
	}

	/** The screen as width x height @ density dpi. */
	public static String getScreenInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels + "@" + dm.densityDpi;
	}
}
