package com.zenralix.doubleagent;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;

/**
 * Process names and environment of plugin processes. A process index comes from the ":P<n>"
 * suffix of the process name: 0..99 are app processes, 100 and above service processes.
 */
public class ClientEnvUtils {
    private static Context sContext;
    private static boolean sServer;
    private static boolean sHostProcess;

    public static void initialize(Context context, boolean server) {
        sContext = context;
        sServer = server;
    }

    public static void initHostProcess() {
        sHostProcess = true;
    }

    public static boolean isAppProcess(int index) {
        return index >= 0 && index < 100;
    }

    public static boolean isServiceProcess(int index) {
        return index >= 100;
    }

    /**
     * A null process name is the package's default process; a name starting with ':' is private to
     * the package, so the package name goes in front.
     */
    public static String resolveProcessName(String processName, String packageName) {
        if (TextUtils.isEmpty(processName)) {
            return packageName;
        }
        if (processName.startsWith(":")) {
            return packageName + processName;
        }
        return processName;
    }

    public static String fixProcessName(String processName, String packageName) {
        return resolveProcessName(processName, packageName);
    }

    public static String resolveValue(String value, String fallback) {
        return resolveProcessName(value, fallback);
    }

    public static boolean isFlagEnabled() {
        return Constants.mainFlagEnabled;
    }

    /**
     * The environment a plugin process starts with: this process's variables, then extra on top.
     */
    public static Bundle getEnvironment(Map<String, String> extra) {
        Bundle environment = new Bundle();
        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            environment.putString(entry.getKey(), entry.getValue());
        }
        if (null != extra) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                environment.putString(entry.getKey(), entry.getValue());
            }
        }
        return environment;
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isServer() {
        return sServer;
    }

    public static boolean isHostProcess() {
        return sHostProcess;
    }
}
