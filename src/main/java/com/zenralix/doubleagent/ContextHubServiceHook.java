/*
 * Hooks the "contexthub_service" system service through the HookManager base. It registers a
 * single handler, for registerCallback, which sets the result to 0 and returns true without
 * looking at any of the arguments.
 */
package com.zenralix.doubleagent;

import android.content.Context;
import android.os.IInterface;

import java.lang.reflect.Method;

public class ContextHubServiceHook extends HookManager {
    public static final String SERVICE_NAME = "contexthub_service";

    protected ContextHubServiceHook(Context context, IInterface iInterface) {
        super(context, iInterface, SERVICE_NAME);
    }

    @Override
    protected void registerHooks() {
        methodHooks.put("registerCallback", new RegisterCallbackHook());
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    private class RegisterCallbackHook extends BaseInvocationHandler {
        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args, Context context) {
            // The result is the integer 0 for every call, whatever callback is passed in.
            setResult(0);
            return true;
        }
    }
}
