package com.zenralix.doubleagent;

import android.content.Context;
import android.os.IInterface;

import com.zenralix.doubleagent.config.LBELog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Proxy for the GMS service broker that swaps the host package name for the client's in outgoing
 * calls.
 */
public class GmsServiceProxy extends BaseServiceProxy {
    private static final String GET_SERVICE_REQUEST_CLASS = "com.google.android.gms.common.internal.GetServiceRequest";
    private static final String VALIDATE_ACCOUNT_REQUEST_CLASS = "com.google.android.gms.common.internal.ValidateAccountRequest";

    public final static String GMS_SERVICE_DESCRIPTOR = "com.google.android.gms.common.internal.IGmsServiceBroker";

    public GmsServiceProxy(Context hostContext, Context clientContext, IInterface hostService) {
        super(hostContext, clientContext, hostService, GMS_SERVICE_DESCRIPTOR);
        handler = new GmsInvocationHandler();
    }

    private class GmsInvocationHandler extends BaseInvocationHandler {

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args, Context context) {
            logCall(method, args);
            if (args != null && args.length > 0) {
                // Only the last argument is checked for a request object; it may be null.
                String className = args[args.length - 1] != null ? args[args.length - 1].getClass().getName() : null;
                if (GET_SERVICE_REQUEST_CLASS.equals(className) || VALIDATE_ACCOUNT_REQUEST_CLASS.equals(className)) {
                    args[args.length - 1] = replaceStringField(args[args.length - 1]);
                }
                // Only strings exactly equal to the host package name are replaced; other strings
                // pass through unchanged.
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof String) {
                        if (GmsServiceProxy.this.hostContext.getPackageName().equals(args[i])) {
                            args[i] = clientContext.getPackageName();
                        }
                    }
                }
            }
            logCall(method, args);
            return super.beforeInvoke(proxy, method, args, context);
        }

        // Puts the client package name into the first non-static String field of the request.
        private Object replaceStringField(Object request) {
            Field[] fields = request.getClass().getDeclaredFields();
            for (Field field : fields) {
                // Needed to read and write private fields of the request class.
                field.setAccessible(true);
                int mod = field.getModifiers();
                if ((mod & Modifier.STATIC) != 0) {
                    continue;
                }
                try {
                    if (field.get(request) instanceof String) {
                        field.set(request, clientContext.getPackageName());
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return request;
        }

        /**
         * Writes each argument's toString() to the log, including any request objects.
         */
        private void logCall(Method method, Object[] args) {
            StringBuilder builder = new StringBuilder();
            builder.append("call ");
            builder.append(method.getDeclaringClass().getName());
            builder.append(".");
            builder.append(method.getName());
            builder.append("(");
            if (args != null) {
                for (int j = 0; j < args.length; j++) {
                    Object arg = args[j];
                    if (arg == null) {
                        builder.append("null, ");
                    } else {
                        builder.append(arg.getClass().getSimpleName());
                        builder.append("(");
                        builder.append(arg.toString());
                        builder.append("), ");
                    }
                }
            }
            builder.append(")");
            LBELog.i(builder.toString());
        }
    }
}
