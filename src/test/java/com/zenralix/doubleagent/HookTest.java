package com.zenralix.doubleagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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
import java.util.List;

/**
 * Installs MountHook on a storage service binder and calls the service through the binder that
 * the ServiceManager cache then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class HookTest {

    private final List<String> serviceCalls = new ArrayList<>();
    private final IBinder serviceBinder = new Binder();

    /** The storage service: records each call and answers String methods with "/real". */
    private IInterface storageService() {
        return (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IStorageManager.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("asBinder")) {
                            return serviceBinder;
                        }
                        serviceCalls.add(method.getName());
                        return method.getReturnType() == String.class ? "/real" : null;
                    }
                });
    }

    private IStorageManager installedMountService() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new MountHook(context, storageService()).install());
        IBinder binder = Reflection.android.os.ServiceManager.sCache.get().get(MountHook.MOUNT_SERVICE);
        return IStorageManager.Stub.asInterface(binder);
    }

    @After
    public void removeHook() {
        Reflection.android.os.ServiceManager.sCache.get().remove(MountHook.MOUNT_SERVICE);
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
        assertSame(storage.asBinder(), Reflection.android.os.ServiceManager.sCache.get().get(MountHook.MOUNT_SERVICE));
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
        assertEquals("[getMountedObbPath]", serviceCalls.toString());
    }
}
