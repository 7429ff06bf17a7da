package com.zenralix.sticker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxSize entries; adding one more drops the least recently used.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public LruMap(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
