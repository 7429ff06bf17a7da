package com.zenralix.doubleagent;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import com.zenralix.doubleagent.config.LBELog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Puts a hook in front of one system service, keyed by the service's name. A subclass fills
 * methodHooks in registerHooks() with a handler per method name; install() then wraps the service
 * object in a proxy of its interfaces and its binder in one whose queryLocalInterface gives that
 * proxy, and puts the binder into the ServiceManager cache, so a call on the service reaches the
 * handler before (and its result after) the real service. Methods without a handler go straight
 * to the service.
 */
public abstract class HookManager implements InvocationHandler {

    /** Hooks added through addHook, by service name and method name. */
    private static final Map<String, Map<String, MethodHook>> addedHooks = new HashMap<String, Map<String, MethodHook>>();

    /** Installed hook per service name. */
    private static final Map<String, HookManager> installed = new HashMap<String, HookManager>();

    protected final Context hostContext;
    protected final IInterface base;
    protected final String serviceName;
    protected final Map<String, BaseInvocationHandler> methodHooks = new ConcurrentHashMap<String, BaseInvocationHandler>();

    private IInterface proxy;
    private IBinder binder;

    protected HookManager(Context context, IInterface base, String serviceName) {
        this.hostContext = context;
        this.base = base;
        this.serviceName = serviceName;
    }

    /** Puts a handler per hooked method name into methodHooks. */
    protected abstract void registerHooks();

    protected abstract boolean isEnabled();

    /**
     * Adds a hook for one method of a service. When the service is hooked already the hook takes
     * effect at once; otherwise when it is installed.
     */
    public static void addHook(String service, String method, MethodHook hook) {
        HookManager manager;
        synchronized (HookManager.class) {
            Map<String, MethodHook> hooks = addedHooks.get(service);
            if (hooks == null) {
                hooks = new HashMap<String, MethodHook>();
                addedHooks.put(service, hooks);
            }
            hooks.put(method, hook);
            manager = installed.get(service);
        }
        if (manager != null) {
            hook.attach(manager.base);
            manager.methodHooks.put(method, hook);
        }
    }

    /** The installed hook of a service, or null. */
    public static synchronized HookManager getHook(String service) {
        return installed.get(service);
    }

    /** The service interface with the hooks in front of it. */
    public synchronized IInterface getProxy() {
        if (proxy == null) {
            Set<Class<?>> interfaces = new HashSet<Class<?>>();
            for (Class<?> c = base.getClass(); c != null; c = c.getSuperclass()) {
                for (Class<?> i : c.getInterfaces()) {
                    interfaces.add(i);
                }
            }
            interfaces.add(IInterface.class);
            proxy = (IInterface) Proxy.newProxyInstance(HookManager.class.getClassLoader(),
                    interfaces.toArray(new Class<?>[interfaces.size()]), this);
        }
        return proxy;
    }

    /** The service binder whose queryLocalInterface gives getProxy(); all else goes to the real one. */
    public synchronized IBinder asBinder() {
        if (binder == null) {
            final IInterface hooked = getProxy();
            final IBinder real = base.asBinder();
            final Set<String> names = new HashSet<String>();
            for (Class<?> i : hooked.getClass().getInterfaces()) {
                names.add(i.getName());
            }
            binder = (IBinder) Proxy.newProxyInstance(HookManager.class.getClassLoader(),
                    new Class<?>[] { IBinder.class }, new InvocationHandler() {
                        @Override
                        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                            if ("queryLocalInterface".equals(method.getName()) && args != null
                                    && names.contains(args[0])) {
                                return hooked;
                            }
                            if (method.getDeclaringClass() == Object.class) {
                                return invokeObjectMethod(self, method, args, real);
                            }
                            return callThrough(method, real, args);
                        }
                    });
        }
        return binder;
    }

    /**
     * Registers the hooks and puts the hooked binder in place of the service's in the
     * ServiceManager cache. Returns false when the hook is not enabled.
     */
    public boolean install() {
        if (!isEnabled()) {
            return false;
        }
        registerHooks();
        List<Map.Entry<String, MethodHook>> added = new ArrayList<Map.Entry<String, MethodHook>>();
        synchronized (HookManager.class) {
            installed.put(serviceName, this);
            Map<String, MethodHook> hooks = addedHooks.get(serviceName);
            if (hooks != null) {
                added.addAll(hooks.entrySet());
            }
        }
        for (Map.Entry<String, MethodHook> entry : added) {
            entry.getValue().attach(base);
            methodHooks.put(entry.getKey(), entry.getValue());
        }
        Map<String, IBinder> cache = Reflection.android.os.ServiceManager.sCache == null ? null
                : Reflection.android.os.ServiceManager.sCache.get();
        if (cache != null) {
            cache.put(serviceName, asBinder());
        }
        return true;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return invokeObjectMethod(self, method, args, base);
        }
        if ("asBinder".equals(method.getName()) && (args == null || args.length == 0)) {
            return asBinder();
        }
        BaseInvocationHandler handler = methodHooks.get(method.getName());
        if (handler == null) {
            return callThrough(method, base, args);
        }
        if (handler.beforeInvoke(self, method, args, hostContext)) {
            return handler.takeResult();
        }
        Object result;
        try {
            result = callThrough(method, base, args);
        } catch (SecurityException e) {
            if (!handler.isChecked()) {
                throw e;
            }
            LBELog.w("%s.%s refused: %s", serviceName, method.getName(), e.getMessage());
            result = emptyResult(method.getReturnType());
        }
        return handler.afterInvoke(self, method, args, result, hostContext);
    }

    /** Calls the method on target, passing on what the method itself throws. */
    static Object callThrough(Method method, Object target, Object[] args) throws Throwable {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static Object invokeObjectMethod(Object self, Method method, Object[] args, Object target) throws Throwable {
        if ("equals".equals(method.getName())) {
            return self == args[0];
        } else if ("hashCode".equals(method.getName())) {
            return System.identityHashCode(self);
        }
        return callThrough(method, target, args);
    }

    /** The value a method answers with when its call is dropped: zero, false or null. */
    static Object emptyResult(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        } else if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == char.class) {
            return (char) 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        } else if (type == double.class) {
            return 0d;
        } else if (type == byte.class) {
            return (byte) 0;
        } else if (type == short.class) {
            return (short) 0;
        }
        return 0;
    }
}
