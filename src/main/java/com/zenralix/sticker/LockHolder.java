/*
 * Supplies one shared object for code to synchronize on.
 */
package com.zenralix.sticker;

public final class LockHolder {
    public static final Object LOCK = new Object();
}
