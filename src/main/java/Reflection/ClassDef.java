package Reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Binds the static {@code *Def} fields of a mirror class to the members of the same name in the
 * real class; a member that cannot be found leaves its field null.
 */
public final class ClassDef {

    private ClassDef() {
    }

    /** Looks the real class up by binary name; returns null when it is absent. */
    public static Class<?> init(Class<?> mirror, String realClassName) {
        Class<?> real;
        try {
            real = Class.forName(realClassName, false, ClassDef.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
        return init(mirror, real);
    }

    /** Binds the mirror to the given class and returns it; returns null when it is null. */
    public static Class<?> init(Class<?> mirror, Class<?> real) {
        if (real == null) {
            return null;
        }
        for (Field field : mirror.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                continue;
            }
            Object value = null;
            try {
                value = bind(field, real);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // absent or inaccessible member: the field stays null
            }
            if (value == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(null, value);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // the mirror field cannot be written: leave it as it is
            }
        }
        return real;
    }

    private static Object bind(Field field, Class<?> real) throws ReflectiveOperationException {
        Class<?> type = field.getType();
        String name = field.getName();
        MethodInfo info = field.getAnnotation(MethodInfo.class);
        Class<?>[] params = info == null ? null : info.value();
        if (type == Class.class && "Class".equals(name)) {
            return real;
        } else if (type == FieldDef.class) {
            return new FieldDef<>(findField(real, name, false));
        } else if (type == StaticFieldDef.class) {
            return new StaticFieldDef<>(findField(real, name, true));
        } else if (type == MethodDef.class) {
            return new MethodDef<>(findMethod(real, name, params, false));
        } else if (type == StaticMethodDef.class) {
            return new StaticMethodDef<>(findMethod(real, name, params, true));
        } else if (type == CtorDef.class) {
            return new CtorDef<>(findCtor(real, params));
        }
        return null;
    }

    private static Field findField(Class<?> real, String name, boolean isStatic)
            throws NoSuchFieldException {
        for (Class<?> c = real; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (Modifier.isStatic(f.getModifiers()) == isStatic) {
                    f.setAccessible(true);
                    return f;
                }
            } catch (NoSuchFieldException ignored) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(real.getName() + "." + name);
    }

    private static Method findMethod(Class<?> real, String name, Class<?>[] params, boolean isStatic)
            throws NoSuchMethodException {
        for (Class<?> c = real; c != null; c = c.getSuperclass()) {
            if (params != null) {
                try {
                    Method m = c.getDeclaredMethod(name, params);
                    if (Modifier.isStatic(m.getModifiers()) == isStatic) {
                        m.setAccessible(true);
                        return m;
                    }
                } catch (NoSuchMethodException ignored) {
                    // try the superclass
                }
            } else {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) == isStatic) {
                        m.setAccessible(true);
                        return m;
                    }
                }
            }
        }
        throw new NoSuchMethodException(real.getName() + "." + name);
    }

    private static Constructor<?> findCtor(Class<?> real, Class<?>[] params)
            throws NoSuchMethodException {
        Constructor<?> ctor;
        if (params != null) {
            ctor = real.getDeclaredConstructor(params);
        } else {
            Constructor<?>[] all = real.getDeclaredConstructors();
            if (all.length == 0) {
                throw new NoSuchMethodException(real.getName() + ".<init>");
            }
            ctor = all[0];
        }
        ctor.setAccessible(true);
        return ctor;
    }

    /**
     * Turns a reflective failure into an unchecked exception; an exception thrown by the called
     * member itself is passed on as it is when it is unchecked.
     */
    static RuntimeException unchecked(Throwable t) {
        if (t instanceof InvocationTargetException && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new IllegalStateException(t);
    }
}
