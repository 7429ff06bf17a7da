package com.zenralix.doubleagent;

import android.os.Debug;

/**
 * Small process-level helpers for plugin processes and the service.
 */
public class ClientUtils {

    /**
     * Stops any method tracing and allocation counting a standalone plugin process was started
     * with.
     */
    public static void disableDebug() {
        Debug.stopMethodTracing();
        Debug.stopAllocCounting();
    }

    /**
     * The engine's own wrapped actions are never handed to a plugin as they are: one that arrives
     * unwrapped is malformed.
     */
    public static boolean isBlockedAction(String action) {
        return null != action && action.startsWith(ProxyIntentUtils.ACTION_PREFIX);
    }

    private ClientUtils() {
    }
}
