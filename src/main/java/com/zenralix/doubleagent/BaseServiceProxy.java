package com.zenralix.doubleagent;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Stands between a hosted app and a service that the host bound to (named by its interface
 * descriptor). asBinder() gives the app a binder whose queryLocalInterface(descriptor) answers
 * with a proxy of the app's own copy of the interface; each call on it goes through the
 * subclass's handler (beforeInvoke/afterInvoke) to the host's service object.
 */
public class BaseServiceProxy implements InvocationHandler {
    protected final Context hostContext;
    protected final Context clientContext;
    protected final IInterface hostService;
    protected final String descriptor;
    protected BaseInvocationHandler handler;

    private IInterface proxy;
    private IBinder binder;

    public BaseServiceProxy(Context hostContext, Context clientContext, IInterface hostService, String descriptor) {
        this.hostContext = hostContext;
        this.clientContext = clientContext;
        this.hostService = hostService;
        this.descriptor = descriptor;
    }

    /** A proxy of the interface named by the descriptor, as the hosted app's class loader has it. */
    public synchronized IInterface getProxy() {
        if (proxy == null) {
            Class<?> iface;
            try {
                iface = Class.forName(descriptor, false, clientContext.getClassLoader());
            } catch (ClassNotFoundException e) {
                iface = null;
            }
            Class<?>[] interfaces = iface != null && iface != IInterface.class
                    ? new Class<?>[] { iface, IInterface.class } : hostService.getClass().getInterfaces();
            ClassLoader loader = iface != null ? iface.getClassLoader() : hostService.getClass().getClassLoader();
            proxy = (IInterface) Proxy.newProxyInstance(loader, interfaces, this);
        }
        return proxy;
    }

    /** The binder to hand to the hosted app in place of the service's. */
    public synchronized IBinder asBinder() {
        if (binder == null) {
            final IBinder real = hostService.asBinder();
            binder = (IBinder) Proxy.newProxyInstance(HookManager.class.getClassLoader(),
                    new Class<?>[] { IBinder.class }, new InvocationHandler() {
                        @Override
                        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                            if ("queryLocalInterface".equals(method.getName()) && args != null
                                    && descriptor.equals(args[0])) {
                                return getProxy();
                            }
                            if (method.getDeclaringClass() == Object.class) {
                                return HookManager.invokeObjectMethod(self, method, args, real);
                            }
                            return HookManager.callThrough(method, real, args);
                        }
                    });
        }
        return binder;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return HookManager.invokeObjectMethod(self, method, args, hostService);
        }
        if ("asBinder".equals(method.getName()) && (args == null || args.length == 0)) {
            return asBinder();
        }
        if (handler != null && handler.beforeInvoke(self, method, args, hostContext)) {
            return handler.takeResult();
        }
        Object result = HookManager.callThrough(hostMethod(method), hostService, args);
        return handler != null ? handler.afterInvoke(self, method, args, result, hostContext) : result;
    }

    /** The host service's method of the same name and parameter type names. */
    private Method hostMethod(Method method) throws NoSuchMethodException {
        for (Method m : hostService.getClass().getMethods()) {
            if (m.getName().equals(method.getName()) && Arrays.equals(typeNames(m), typeNames(method))) {
                return m;
            }
        }
        throw new NoSuchMethodException(method.toString());
    }

    private static String[] typeNames(Method method) {
        Class<?>[] types = method.getParameterTypes();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getName();
        }
        return names;
    }
}
