/*
 * Forwards intent support checks to ProxyIntentUtils and adds no logic of its own.
 */
package com.zenralix.sticker;

import android.content.Intent;

import com.zenralix.doubleagent.ProxyIntentUtils;

public class IntentChecker {

    public static boolean isSupportedIntent(Intent intent) {
        return ProxyIntentUtils.isSupportedIntent(intent);
    }

}
