/*
 * Hooks mkdirs on the "mount" system service. On KitKat and later, the directory is created inside
 * this process and the call ends with 0 if it exists afterwards, -1 otherwise. Older releases go
 * to the parent handler.
 */
package com.zenralix.doubleagent;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import java.io.File;
import java.lang.reflect.Method;

public class MountHook extends HookManager {
	public static final String MOUNT_SERVICE = "mount";
	
	/*
	 * Creates the directory locally and answers with 0 on success, -1 otherwise.
	 */
	private static class MkdirsHook extends BaseInvocationHandler {

		@Override
		protected boolean beforeInvoke(Object proxy, Method method,
				Object[] args, Context context) {
			boolean intercepted;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				intercepted = true;
				// The path comes from the second argument. A directory that already exists gives 0
				// without calling mkdirs.
				File dir = new File((String) args[1]);
				if (!dir.exists())
					dir.mkdirs();
				setResult(dir.exists() ? 0 : -1);
			} else {
				intercepted = super.beforeInvoke(proxy, method, args, context);
			}
			return intercepted;
		}
	}

	protected MountHook(Context context, IInterface base) {
		super(context, base, MOUNT_SERVICE);
	}

	@Override
	protected void registerHooks() {
		methodHooks.put("mkdirs", new MkdirsHook());
	}

	@Override
	protected boolean isEnabled() {
		return true;
	}

}
