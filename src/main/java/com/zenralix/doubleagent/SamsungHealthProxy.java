package com.zenralix.doubleagent;

import android.content.Context;
import android.os.Bundle;
import android.os.IInterface;

import com.zenralix.doubleagent.config.LBELog;

import java.lang.reflect.Method;

/**
 * Proxy for the health service that presents calls as coming from the client package.
 */
public class SamsungHealthProxy extends BaseServiceProxy {
	public final static String HEALTH_SERVICE_DESCRIPTOR = "com.samsung.android.sdk.healthdata.IHealth";

	public SamsungHealthProxy(Context hostContext, Context clientContext, IInterface hostService) {
		super(hostContext, clientContext, hostService, HEALTH_SERVICE_DESCRIPTOR);
		handler = new HealthInvocationHandler();
	}

	private class HealthInvocationHandler extends BaseInvocationHandler {

		@Override
		protected boolean beforeInvoke(Object proxy, Method method, Object[] args, Context context) {
			logCall(method, args);
			// A call with no arguments has a null args.
			for (int i = 0; args != null && i < args.length; i++) {
				// A String argument equal to the host package name is replaced; otherwise a
				// Bundle's "packageName" is checked instead.
				if (args[i] instanceof String && SamsungHealthProxy.this.hostContext.getPackageName().equals(args[i])) {
					args[i] = clientContext.getPackageName();
				} else {
					if (args[i] instanceof Bundle) {
						Bundle bundle = (Bundle) args[i];
						String pkgName = bundle.getString("packageName");
						if (pkgName != null && SamsungHealthProxy.this.hostContext.getPackageName().equals(pkgName)) {
							// The bundle is changed in place, so reassigning it into args keeps
							// the same object.
							bundle.putString("packageName", clientContext.getPackageName());
							args[i] = bundle;
						}
					}
				}
			}
			logCall(method, args);
			return super.beforeInvoke(proxy, method, args, context);
		}

		@Override
		protected Object afterInvoke(Object proxy, Method method, Object[] args, Object result, Context context) {
			return super.afterInvoke(proxy, method, args, result, context);
		}

		/**
		 * Writes every argument's toString() to the log, both before and after the rewrite.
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
