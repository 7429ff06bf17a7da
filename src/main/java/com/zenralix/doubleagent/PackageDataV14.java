package com.zenralix.doubleagent;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;

/**
 * PackageData over the hidden android.content.pm.PackageParser as API 14 has it: the parser is
 * made for the APK (attachedObject), parsePackage(File, String, DisplayMetrics, int) gives the
 * package, and the generate*Info methods take only the flags. Later versions change the
 * argument lists (argsFor*); the methods are found by name and argument count, since their
 * signatures differ from release to release.
 */
class PackageDataV14 extends PackageData {
    /** Stands for the per-user state argument: made from the parameter's type when called. */
    protected static final Object USER_STATE = new Object();

    protected PackageDataV14(String apkPath, int flags, int mode) {
        super(apkPath, flags, mode);
    }

    /** Parses before the base reads anything from the package. mode goes to the parser as its flags. */
    @Override
    protected void init(int flags, int mode) {
        try {
            attachedObject = createParser();
            packageObject = parse(mode);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to parse " + packageFile, e);
        }
        super.init(flags, mode);
    }

    protected Object createParser() throws Exception {
        return Reflection.android.content.pm.PackageParser.Class.getConstructor(String.class).newInstance(packageFile.getPath());
    }

    protected Object parse(int mode) throws Exception {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();
        return invoke(attachedObject, "parsePackage", packageFile, packageFile.getPath(), metrics, mode);
    }

    protected Object[] argsForComponent(int flags) {
        return new Object[] {flags};
    }

    protected Object[] argsForApplication(int flags) {
        return new Object[] {packageObject, flags};
    }

    protected Object[] argsForPackage(int flags) {
        return new Object[] {packageObject, gids, flags, 0L, 0L};
    }

    @Override
    public void clearCache(int flags) {
    }

    private Object[] prepend(Object first, Object[] rest) {
        Object[] args = new Object[rest.length + 1];
        args[0] = first;
        System.arraycopy(rest, 0, args, 1, rest.length);
        return args;
    }

    @Override
    protected ActivityInfo queryActivity(Object componentObject, int flags) {
        return (ActivityInfo) invokeQuietly("generateActivityInfo", prepend(componentObject, argsForComponent(flags)));
    }

    @Override
    protected ActivityInfo queryReceiver(Object componentObject, int flags) {
        return queryActivity(componentObject, flags);
    }

    @Override
    protected ServiceInfo queryService(Object componentObject, int flags) {
        return (ServiceInfo) invokeQuietly("generateServiceInfo", prepend(componentObject, argsForComponent(flags)));
    }

    @Override
    protected ProviderInfo queryProvider(Object componentObject, int flags) {
        return (ProviderInfo) invokeQuietly("generateProviderInfo", prepend(componentObject, argsForComponent(flags)));
    }

    @Override
    protected ApplicationInfo queryApplicationInfo(int flags) {
        return (ApplicationInfo) invokeQuietly("generateApplicationInfo", argsForApplication(flags));
    }

    @Override
    protected PackageInfo queryPackageInfo(int flags) {
        return (PackageInfo) invokeQuietly("generatePackageInfo", argsForPackage(flags));
    }

    private Object invokeQuietly(String name, Object... args) {
        try {
            return invoke(null, name, args);
        } catch (Exception e) {
            throw new IllegalStateException(name + " failed for " + packageName, e);
        }
    }

    /**
     * Calls the parser method of that name whose parameters take args (USER_STATE matching any
     * object parameter); static methods when receiver is null.
     */
    protected static Object invoke(Object receiver, String name, Object... args) throws Exception {
        for (Method method : Reflection.android.content.pm.PackageParser.Class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != args.length
                    || (receiver == null) != Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] actual = args.clone();
            boolean matches = true;
            for (int i = 0; i < types.length && matches; ++i) {
                if (actual[i] == USER_STATE) {
                    actual[i] = createUserState(types[i]);
                    matches = null != actual[i];
                } else if (null != actual[i]) {
                    matches = box(types[i]).isInstance(actual[i]);
                } else {
                    matches = !types[i].isPrimitive();
                }
            }
            if (matches) {
                return method.invoke(receiver, actual);
            }
        }
        throw new NoSuchMethodException("PackageParser." + name + "/" + args.length);
    }

    /** A default per-user state: the type's DEFAULT constant, or a new instance. */
    private static Object createUserState(Class<?> type) {
        try {
            Field defaultState = type.getField("DEFAULT");
            return defaultState.get(null);
        } catch (Exception e) {
            try {
                return type.newInstance();
            } catch (Exception e2) {
                return null;
            }
        }
    }

    private static Class<?> box(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        return type;
    }

    protected static HashSet<String> noPermissions() {
        return new HashSet<String>();
    }
}
