package com.zenralix.doubleagent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Prepares a plugin's intent for an activity outside the engine (one not installed for the
 * virtual user), which the device then starts as it is.
 */
public class ActivityRedirector {

    /**
     * Drops the engine's own extras, and starts a new task when the caller is not an activity.
     */
    public static void redirect(int vuid, Context context, Intent intent) {
        intent.removeExtra(ProxyIntentUtils.EXTRA_VUID);
        intent.removeExtra(ProxyIntentUtils.EXTRA_VPID);
        intent.removeExtra(ProxyIntentUtils.EXTRA_INTENT);
        intent.removeExtra(ProxyIntentUtils.EXTRA_INFO);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    private ActivityRedirector() {
    }
}
