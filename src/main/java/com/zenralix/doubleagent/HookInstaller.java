/*
 * Each system service comes from getService, gets its own hook object, and is put in place by that
 * hook's install(). Some framework classes keep a reference of their own (the activity manager
 * singleton, NotificationManager's static service), so those are overwritten with the hook's proxy
 * as well. The media provider and the Instrumentation are not ServiceManager services, so they are
 * reached through ActivityThread's fields directly. A second run of install() skips services that
 * are already hooked, provider records that already hold a proxy, and an Instrumentation that is
 * already a CallbackInstrumentation.
 */
package com.zenralix.doubleagent;

import Reflection.android.app.ActivityManager;
import Reflection.android.app.ActivityThread;
import Reflection.android.app.NotificationManager;
import Reflection.android.os.ServiceManager;
import Reflection.android.util.Singleton;

import android.app.Instrumentation;
import android.content.ContentProviderClient;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.provider.MediaStore;

import com.zenralix.doubleagent.client.CallbackInstrumentation;
import com.zenralix.doubleagent.config.LBELog;
import com.zenralix.doubleagent.service.DAClientConfig;

import java.util.Map;

/**
 * Puts the engine's hooks in place. install() runs in a process that hosts an app: the service
 * hooks, the media provider hook and the CallbackInstrumentation. installForLollipop() runs in
 * the host's own process, which only needs the activity manager hook. A hook that cannot be put
 * in place is logged and skipped; the others still go in.
 */
public class HookInstaller {

    /** Keeps the media provider acquired, so the hooked provider record stays in ActivityThread. */
    private static ContentProviderClient mediaClient;

    public static void install(Context context, DAClientConfig config) {
        // Set first, so it is in place before any hook below is installed and can be called.
        BaseInvocationHandler.clientPackage = config.packageName;
        IInterface service;
        // getService gives null for a service that is already hooked or cannot be resolved, so
        // that service is skipped and the rest still go in.
        if ((service = getService(Context.ACTIVITY_SERVICE)) != null) {
            installActivityManager(new ActivityManagerHook(context, service));
        }
        if ((service = getService(NotificationHook.NOTIFICATION_SERVICE)) != null) {
            NotificationHook hook = new NotificationHook(context, service);
            // NotificationManager keeps its own cached service, which is only replaced when the
            // hook installed and the reflective field resolved.
            if (hook.install() && NotificationManager.sService != null) {
                NotificationManager.sService.set(hook.getProxy());
            }
        }
        if ((service = getService(LocationHook.LOCATION_SERVICE)) != null) {
            new LocationHook(context, service).install();
        }
        if ((service = getService(MountHook.MOUNT_SERVICE)) != null) {
            new MountHook(context, service).install();
        }
        if ((service = getService(ContextHubServiceHook.SERVICE_NAME)) != null) {
            new ContextHubServiceHook(context, service).install();
        }
        installMediaProvider(context);
        installInstrumentation();
    }

    public static void installForLollipop(Context context) {
        IInterface service = getService(Context.ACTIVITY_SERVICE);
        if (service != null) {
            installActivityManager(new ActivityManagerHook(context, service));
        }
    }

    /** The interface of a ServiceManager service not hooked yet, or null. */
    static IInterface getService(String name) {
        // A service already in HookManager's registry gives null, so a hook is never built around
        // another hook's proxy.
        if (HookManager.getHook(name) != null || ServiceManager.getService == null) {
            return null;
        }
        try {
            IBinder binder = ServiceManager.getService.invoke(name);
            if (binder == null) {
                return null;
            }
            // For example, the descriptor "android.app.IActivityManager" gives the class
            // "android.app.IActivityManager$Stub", whose static asInterface turns the raw binder
            // into the typed interface the hooks wrap.
            Class<?> stub = Class.forName(binder.getInterfaceDescriptor() + "$Stub");
            return (IInterface) stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
        } catch (Exception e) {
            // Any failure here, such as a missing Stub class or a failed reflective call, makes
            // this service be skipped rather than stopping install().
            LBELog.w("Unable to hook service %s: %s", name, e);
            return null;
        }
    }

    /** The activity manager is also kept in ActivityManager's singleton, which is set too. */
    private static void installActivityManager(ActivityManagerHook hook) {
        if (!hook.install()) {
            return;
        }
        try {
            Object singleton = ActivityManager.IActivityManagerSingleton == null ? null
                    : ActivityManager.IActivityManagerSingleton.get();
            // If either reflective handle did not resolve, only the ServiceManager cache entry set
            // by install() carries the hook.
            if (singleton != null && Singleton.mInstance != null) {
                Singleton.mInstance.set(singleton, hook.getProxy());
            }
        } catch (RuntimeException e) {
            LBELog.w("Unable to hook the activity manager singleton: %s", e);
        }
    }

    /** Puts a ContentResolverHook in front of the media provider record of this process. */
    private static void installMediaProvider(Context context) {
        if (ActivityThread.mProviderMap == null || ActivityThread.ProviderClientRecord.mProvider == null) {
            return;
        }
        try {
            if (mediaClient == null) {
                // The client is acquired once and kept in a static field; this happens before the
                // provider map is read, so the media provider's record can be found in it.
                mediaClient = context.getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY);
            }
            Map<Object, Object> providers = ActivityThread.mProviderMap.get(ActivityThread.currentActivityThread.invoke());
            if (providers == null) {
                return;
            }
            // The map is iterated while holding its own monitor.
            synchronized (providers) {
                for (Object record : providers.values()) {
                    String[] names = ActivityThread.ProviderClientRecord.mNames.get(record);
                    IInterface provider = ActivityThread.ProviderClientRecord.mProvider.get(record);
                    // A provider that is already a proxy class has been wrapped before, so it is
                    // left as it is.
                    if (names == null || provider == null || java.lang.reflect.Proxy.isProxyClass(provider.getClass())) {
                        continue;
                    }
                    for (String name : names) {
                        if (MediaStore.AUTHORITY.equals(name)) {
                            ContentResolverHook hook = new ContentResolverHook(context, provider);
                            if (hook.install()) {
                                ActivityThread.ProviderClientRecord.mProvider.set(record, hook.getProxy());
                            }
                            // A record can list several authorities; once the media authority
                            // matches, the rest of that record's names are not checked.
                            break;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            LBELog.w("Unable to hook the media provider: %s", e);
        }
    }

    /** Puts CallbackInstrumentation in front of the process's Instrumentation. */
    private static void installInstrumentation() {
        if (ActivityThread.mInstrumentation == null || ActivityThread.currentActivityThread == null) {
            return;
        }
        Object thread = ActivityThread.currentActivityThread.invoke();
        if (thread == null) {
            return;
        }
        Instrumentation current = ActivityThread.mInstrumentation.get(thread);
        // An Instrumentation that is already a CallbackInstrumentation would otherwise be wrapped
        // in itself on a repeated install.
        if (current != null && !(current instanceof CallbackInstrumentation)) {
            // The current instance is handed to CallbackInstrumentation first, and only then is
            // CallbackInstrumentation's instance stored back into ActivityThread.
            CallbackInstrumentation.install(current);
            ActivityThread.mInstrumentation.set(thread, CallbackInstrumentation.getInstance());
        }
    }
}
