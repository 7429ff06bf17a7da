/*
 * Formats a message with String.format and writes it to the Android log under the given tag, at
 * debug, info or error level. The template and arguments follow String.format rules.
 */
package com.zenralix.sticker.utility;

import android.util.Log;

public class LogUtils {
	public static void d(String tag, String messageTemplate, Object... args) {
		Log.d(tag, String.format(messageTemplate, args));
	}

	public static void logInfo(String tag, String messageTemplate, Object... args) {
		Log.i(tag, String.format(messageTemplate, args));
	}

	public static void logError(String tag, String messageTemplate, Object... args) {
		Log.e(tag, String.format(messageTemplate, args));
	}
}
