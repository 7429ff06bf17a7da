/*
 * A reusable two-class lookup key: equality and hash depend on both classes in order, so (A, B)
 * and (B, A) differ, and set lets one instance be refilled between lookups.
 */
package com.zenralix.sticker;

/**
 * A mutable key made of two classes.
 */
public class ClassPairKey {
    private Class<?> first;
    private Class<?> second;

    public ClassPairKey() {
    }

    public ClassPairKey(Class<?> first, Class<?> second) {
        set(first, second);
    }

    public void set(Class<?> first, Class<?> second) {
        this.first = first;
        this.second = second;
    }

    /**
     * The printed label reads MultiClassKey, not the class name.
     */
    @Override public String toString() {
        return "MultiClassKey{" +
                "first=" + first +
                ", second=" + second +
                '}';
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassPairKey that = (ClassPairKey) o;

        // Both fields must be non-null here and in hashCode. A key built with the empty
        // constructor and never set throws NullPointerException.
        if (!first.equals(that.first)) return false;
        return second.equals(that.second);

    }

    @Override public int hashCode() {
        int result = first.hashCode();
        result = 31 * result + second.hashCode();
        return result;
    }
}
