package Reflection;

import java.lang.reflect.Method;

/**
 * A static method of the real class, bound by {@link ClassDef#init}.
 */
public class StaticMethodDef<T> {
    private final Method method;

    StaticMethodDef(Method method) {
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object... args) {
        try {
            return (T) method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw ClassDef.unchecked(e);
        }
    }
}
