/*
 * Intercepts calls made to the "activity" system service through the HookManager base, which keys
 * replacement handlers by method name in methodHooks. On Lollipop and later, registerHooks adds
 * one handler, for addPackageDependency. The handler treats the first argument as a package name
 * and looks it up through PackageManagerWrapper over the host context. If either PluginHelper or
 * PluginManager reports that package as a plugin app, the handler sets a null result and returns
 * true.
 */
package com.zenralix.doubleagent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IInterface;

import com.zenralix.doubleagent.service.plugin.PluginHelper;
import com.zenralix.doubleagent.service.plugin.PluginManager;
import com.zenralix.doubleagent.utility.PackageManagerWrapper;

import java.lang.reflect.Method;

public class ActivityManagerHook extends HookManager {
    protected ActivityManagerHook(Context context, IInterface iInterface) {
        super(context, iInterface, "activity");
    }

    @Override
    protected void registerHooks() {
        // On API levels below Lollipop no handler is registered, so methodHooks stays empty for
        // this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            methodHooks.put("addPackageDependency", new AddPackageDependencyHook());
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    private class AddPackageDependencyHook extends BaseInvocationHandler {
        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args, Context context) {
            // Acts only when the first argument is a String; a null argument array or any other
            // type falls through to false.
            if (args != null && args[0] instanceof String) {
                try {
                    String packageName = (String) args[0];
                    // GET_META_DATA is requested so that the ApplicationInfo handed to both plugin
                    // checks carries its meta-data bundle.
                    ApplicationInfo applicationInfo = new PackageManagerWrapper(ActivityManagerHook.this.hostContext, -1).getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    if (PluginHelper.isPluginApp(applicationInfo) || PluginManager.isPluginApp(applicationInfo)) {
                        // A plugin package gets null as its result, together with a true return,
                        // instead of leaving the call to go ahead.
                        setResult(null);
                        return true;
                    }
                } catch (Exception e) {
                    // A failed lookup, such as an unknown package, is only printed, and the method
                    // then returns false like any non-plugin package.
                    e.printStackTrace();
                }
            }
            return false;
        }
    }
}
