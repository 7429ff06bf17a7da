/*
 * Delegates process-name resolution, a flag check and the main-process check to ClientEnvUtils;
 * the main-process check calls its isHostProcess.
 */
package com.zenralix.sticker;

import com.zenralix.doubleagent.ClientEnvUtils;

public class ProcessNameResolver {

    public static String resolve(String processName, String packageName) {
        return ClientEnvUtils.resolveProcessName(processName, packageName);
    }

    public static boolean isFlagEnabled() {
        return ClientEnvUtils.isFlagEnabled();
    }

    public static boolean isMainProcess() {
        return ClientEnvUtils.isHostProcess();
    }
}
