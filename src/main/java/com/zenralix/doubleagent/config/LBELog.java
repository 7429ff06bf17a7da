/*
 * Sends the engine's log messages to android.util.Log under one tag: each level method formats its
 * message first, while error logs its message unformatted along with a throwable.
 */
package com.zenralix.doubleagent.config;

import android.util.Log;

/**
 * Logger of the plugin engine: formats the message with its arguments (String.format) and writes
 * it through android.util.Log under one tag.
 */
public final class LBELog {

    private static final String TAG = "DoubleAgent";

    private LBELog() {
    }

    private static String format(String msg, Object... args) {
        // With no arguments the message is used as it is, so a literal percent sign never reaches
        // String.format; a null message logs as "null".
        if (msg == null || args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        // For example, format("%d apps", 3) gives "3 apps".
        return String.format(msg, args);
    }

    public static void d(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void i(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    public static void w(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    public static void e(String msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    public static void wtf(String msg, Object... args) {
        Log.wtf(TAG, format(msg, args));
    }

    /**
     * The message is not formatted here; Log.e adds the throwable's stack trace.
     */
    public static void error(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
