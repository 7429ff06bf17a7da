package com.zenralix.sticker.utility;

import android.content.pm.ApplicationInfo;

public class MiscUtils {
	public static String nullToEmpty(String s) {
		if (s == null) {
			return "";
		}
		return s;
	}

	public static boolean isSystemApp(ApplicationInfo info) {
		// Application uids below 10000 belong to the platform's reserved system range; preinstalled
		// apps with ordinary uids carry the system flag.
		return info.uid < 10000 || (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
}
