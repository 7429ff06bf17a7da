package com.zenralix.doubleagent;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Handles one method of a hooked service. beforeInvoke runs before the call: it may change the
 * arguments in place, or answer the call itself by calling setResult and returning true, in which
 * case the service is not called. Otherwise the service is called and afterInvoke may replace its
 * result. The default handler changes nothing.
 */
public class BaseInvocationHandler {

    /** Package of the app hosted in this process; passThrough() puts the host's in its place. */
    static volatile String clientPackage;

    private final ThreadLocal<Object> result = new ThreadLocal<Object>();

    private boolean checked;

    /** Returns true when the call is answered here, with the value given to setResult. */
    protected boolean beforeInvoke(Object proxy, Method method, Object[] args, Context context) {
        return false;
    }

    /** Returns the result that the caller gets; by default the service's own. */
    protected Object afterInvoke(Object proxy, Method method, Object[] args, Object result, Context context) {
        return result;
    }

    /** The answer of a call that beforeInvoke takes over. */
    protected void setResult(Object value) {
        result.set(value);
    }

    Object takeResult() {
        Object value = result.get();
        result.remove();
        return value;
    }

    /** True for handlers made by passThroughChecked(). */
    boolean isChecked() {
        return checked;
    }

    /** Index of the first argument from start on that is an instance of type; -1 when none is. */
    protected static int indexOfArg(Object[] args, Class<?> type, int start) {
        if (args != null) {
            for (int i = Math.max(start, 0); i < args.length; i++) {
                if (type.isInstance(args[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A handler that lets the call go on under the host: every String argument naming the hosted
     * app's package is set to the host's package (context.getPackageName()).
     */
    public static BaseInvocationHandler passThrough() {
        return new PassThroughHandler();
    }

    /**
     * Like passThrough(); in addition a SecurityException of the service (a permission the host
     * was not granted) gives the caller the empty result of the method instead of reaching it.
     */
    public static BaseInvocationHandler passThroughChecked() {
        BaseInvocationHandler handler = new PassThroughHandler();
        handler.checked = true;
        return handler;
    }

    private static class PassThroughHandler extends BaseInvocationHandler {
        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args, Context context) {
            String client = clientPackage;
            if (args != null && client != null && context != null) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof String && TextUtils.equals(client, (String) args[i])) {
                        args[i] = context.getPackageName();
                    }
                }
            }
            return false;
        }
    }
}
