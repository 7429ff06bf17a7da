/*
 * Wraps one static field of the real class. get and set pass a null receiver, and access failures
 * come back as unchecked exceptions through ClassDef.unchecked.
 */
package Reflection;

import java.lang.reflect.Field;

/**
 * A static field of the real class, bound by {@link ClassDef#init}.
 */
public class StaticFieldDef<T> {
    private final Field field;

    StaticFieldDef(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        try {
            // The cast to T is unchecked, so a mismatched T only fails where the caller uses the
            // value.
            return (T) field.get(null);
        } catch (IllegalAccessException e) {
            throw ClassDef.unchecked(e);
        }
    }

    public void set(T value) {
        try {
            field.set(null, value);
        } catch (IllegalAccessException e) {
            throw ClassDef.unchecked(e);
        }
    }
}
