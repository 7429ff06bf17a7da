package com.zenralix.doubleagent;

import android.content.Context;
import android.os.Bundle;
import android.os.IInterface;

import com.zenralix.doubleagent.config.LBELog;

import java.lang.reflect.Method;

/**
 * Proxy for the auth manager service that makes requests name the client package instead of the
 * host.
 */
public class AuthServiceProxy extends BaseServiceProxy {
	public final static String CLIENT_PACKAGE_NAME_KEY = "clientPackageName"; // String
	public final static String ANDROID_PACKAGE_NAME_KEY = "androidPackageName"; // String

	public final static String AUTH_SERVICE_DESCRIPTOR = "com.google.android.auth.IAuthManagerService";

	public AuthServiceProxy(Context hostContext, Context clientContext, IInterface hostService) {
		super(hostContext, clientContext, hostService, AUTH_SERVICE_DESCRIPTOR);
		handler = new AuthInvocationHandler();
	}

	private class AuthInvocationHandler extends BaseInvocationHandler {

		@Override
		protected boolean beforeInvoke(Object proxy, Method method, Object[] args, Context context) {
			logCall(method, args);
			if (args != null && args.length > 0) {
				// Bundles are changed in place, so the caller's objects see the new package name
				// too.
				for (int i = 0; i < args.length; i++) {
					if (args[i] instanceof Bundle) {
						Bundle bundle = (Bundle) args[i];
						if (bundle.containsKey(ANDROID_PACKAGE_NAME_KEY)) {
							bundle.putString(ANDROID_PACKAGE_NAME_KEY, clientContext.getPackageName());
						}
						if (bundle.containsKey(CLIENT_PACKAGE_NAME_KEY)) {
							bundle.putString(CLIENT_PACKAGE_NAME_KEY, clientContext.getPackageName());
						}
					}
				}
			}
			// Logged again after the rewrite so the log shows arguments both before and after.
			logCall(method, args);
			return super.beforeInvoke(proxy, method, args, context);
		}

		@Override
		protected Object afterInvoke(Object proxy, Method method, Object[] args, Object result, Context context) {
			if (result instanceof Bundle) {
				((Bundle) result).size();
			}
			// The result may carry auth tokens, so only its type is logged.
			LBELog.i("%s->%s", method.toString(), result == null ? null : result.getClass().getSimpleName());
			return super.afterInvoke(proxy, method, args, result, context);
		}

		/**
		 * Writes each argument's toString(), so any value in the arguments reaches the log.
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
