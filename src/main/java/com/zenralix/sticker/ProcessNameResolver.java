package com.zenralix.sticker;

import com.zenralix.doubleagent.ClientEnvUtils;

public class ProcessNameResolver {

    /**
     * Pass-through to ClientEnvUtils. Neither method here adds logic.
     */
    public static String resolveValue(String fileName, String originValue) {
        return ClientEnvUtils.resolveValue(fileName, originValue);
    }

    public static boolean isFlagEnabled() {
        return ClientEnvUtils.isFlagEnabled();
    }
}
