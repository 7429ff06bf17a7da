package Reflection;

import java.lang.reflect.Constructor;

/**
 * A constructor of the real class, bound by {@link ClassDef#init}; its parameter types come from
 * {@link MethodInfo}, or else the first declared constructor is taken.
 */
public class CtorDef<T> {
    private final Constructor<?> ctor;

    CtorDef(Constructor<?> ctor) {
        this.ctor = ctor;
    }

    @SuppressWarnings("unchecked")
    public T newInstance(Object... args) {
        try {
            return (T) ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw ClassDef.unchecked(e);
        }
    }
}
