/*
 * Wraps one instance field of the real class so that a mirror can read and write it on a given
 * object. Access failures come back as unchecked exceptions through ClassDef.unchecked.
 */
package Reflection;

import java.lang.reflect.Field;

/**
 * An instance field of the real class, bound by {@link ClassDef#init}.
 */
public class FieldDef<T> {
    /**
     * ClassDef.findField has already made this field accessible before it is wrapped.
     */
    private final Field field;

    FieldDef(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get(Object receiver) {
        try {
            // The cast to T is unchecked, so a wrong T only fails where the caller uses the value.
            return (T) field.get(receiver);
        } catch (IllegalAccessException e) {
            throw ClassDef.unchecked(e);
        }
    }

    public void set(Object receiver, T value) {
        try {
            field.set(receiver, value);
        } catch (IllegalAccessException e) {
            throw ClassDef.unchecked(e);
        }
    }
}
