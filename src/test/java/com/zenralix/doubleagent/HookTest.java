package com.zenralix.doubleagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.ILocationManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.storage.IStorageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Installs hooks on service binders and calls the services through the binders that the
 * ServiceManager cache then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class HookTest {

    private final List<String> serviceCalls = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    /** A service that records each call as name+args and then answers through answer. */
    private IInterface service(Class<?> type, final InvocationHandler answer) {
        final IBinder binder = new Binder();
        return (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("asBinder")) {
                            return binder;
                        }
                        serviceCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                        return answer.invoke(proxy, method, args);
                    }
                });
    }

    private static Map<String, IBinder> serviceCache() {
        return Reflection.android.os.ServiceManager.sCache.get();
    }

    private IStorageManager installedMountService() {
        assertTrue(new MountHook(context, service(IStorageManager.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getReturnType() == String.class ? "/real" : null;
            }
        })).install());
        return IStorageManager.Stub.asInterface(serviceCache().get(MountHook.MOUNT_SERVICE));
    }

    @After
    public void removeHooks() {
        serviceCache().remove(MountHook.MOUNT_SERVICE);
        serviceCache().remove(LocationHook.LOCATION_SERVICE);
        BaseInvocationHandler.clientPackage = null;
    }

    @Test
    public void mountHookAnswersMkdirsItselfAndPassesOtherCalls() throws Exception {
        IStorageManager storage = installedMountService();
        File dir = new File(Files.createTempDirectory("hook").toFile(), "a/b");

        storage.mkdirs("com.example.app", dir.getPath());

        assertTrue(dir.isDirectory());
        assertEquals("[]", serviceCalls.toString());
        assertEquals("/real", storage.getPrimaryStorageUuid());
        assertEquals("[getPrimaryStorageUuid]", serviceCalls.toString());
        assertSame(storage.asBinder(), serviceCache().get(MountHook.MOUNT_SERVICE));
    }

    @Test
    public void addedMethodHookOverridesOrRewritesTheResult() throws Exception {
        IStorageManager storage = installedMountService();
        final boolean[] override = { true };
        HookManager.addHook(MountHook.MOUNT_SERVICE, "getMountedObbPath", new MethodHook() {
            @Override
            protected boolean shouldOverride(Object target, Method method, Object[] args, Context context) {
                return override[0];
            }

            @Override
            protected Object onMethodResult(Object target, Method method, Object[] args, Object result, Context context) {
                return result == null ? null : result + "/" + args[0];
            }
        });

        assertNull(storage.getMountedObbPath("x.obb"));
        assertEquals("[]", serviceCalls.toString());
        override[0] = false;
        assertEquals("/real/x.obb", storage.getMountedObbPath("x.obb"));
        assertEquals("[getMountedObbPath[x.obb]]", serviceCalls.toString());
    }

    @Test
    public void serviceProxiesPassCallsWithNoOrNullArguments() throws Exception {
        IStorageManager host = (IStorageManager) service(IStorageManager.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return "/real";
            }
        });

        assertEquals("/real", ((IStorageManager) new SamsungHealthProxy(context, context, host).getProxy()).getPrimaryStorageUuid());
        assertEquals("/real", ((IStorageManager) new GmsServiceProxy(context, context, host).getProxy()).getMountedObbPath(null));
        assertEquals("[getPrimaryStorageUuid, getMountedObbPath[null]]", serviceCalls.toString());
    }

    @Test
    public void locationCallsGoOnUnderTheHostPackage() throws Exception {
        BaseInvocationHandler.clientPackage = "com.example.app";
        final Location fix = new Location("gps");
        assertTrue(new LocationHook(context, service(ILocationManager.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (!"gps".equals(args[0])) {
                    throw new SecurityException("no permission for " + args[0]);
                }
                return fix;
            }
        })).install());
        ILocationManager location = ILocationManager.Stub.asInterface(serviceCache().get(LocationHook.LOCATION_SERVICE));

        assertSame(fix, location.getLastLocation("gps", null, "com.example.app", null));
        // A provider the service refuses gives no fix instead of the exception.
        assertNull(location.getLastLocation("network", null, "com.example.app", null));
        String host = context.getPackageName();
        assertEquals("[getLastLocation[gps, null, " + host + ", null], getLastLocation[network, null, " + host + ", null]]",
                serviceCalls.toString());
    }
}
