package Reflection;

import java.lang.reflect.Method;

/**
 * An instance method of the real class, bound by {@link ClassDef#init}.
 */
public class MethodDef<T> {
    private final Method method;

    MethodDef(Method method) {
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object receiver, Object... args) {
        try {
            return (T) method.invoke(receiver, args);
        } catch (ReflectiveOperationException e) {
            throw ClassDef.unchecked(e);
        }
    }
}
