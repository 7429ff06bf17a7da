package com.zenralix.doubleagent;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * A hook added from outside a hook class, through HookManager.addHook(service, method, hook).
 * attach gives it the service object it is put on; handle decides before each call whether the
 * call is overridden (by default: when shouldOverride says so, the service is not called and
 * onMethodResult gives the answer); onMethodResult may replace the result of every call.
 */
public class MethodHook extends BaseInvocationHandler {

    private Object target;

    protected void attach(Object targetObject) {
        target = targetObject;
    }

    protected boolean shouldOverride(Object targetObject, Method method, Object[] args, Context context) {
        return false;
    }

    protected Object onMethodResult(Object targetObject, Method method, Object[] args, Object result, Context context) {
        return result;
    }

    protected boolean handle(Object who, Method method, Object[] args, Context context) {
        if (shouldOverride(who, method, args, context)) {
            setResult(onMethodResult(who, method, args, null, context));
            return true;
        }
        return false;
    }

    @Override
    protected boolean beforeInvoke(Object proxy, Method method, Object[] args, Context context) {
        return handle(target, method, args, context);
    }

    @Override
    protected Object afterInvoke(Object proxy, Method method, Object[] args, Object result, Context context) {
        return onMethodResult(target, method, args, result, context);
    }
}
