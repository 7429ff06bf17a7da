/*
 * Process-wide cache of arbitrary objects keyed by string. It is created lazily through a holder
 * class and backed by an LruCache that evicts the least recently used entry.
 */
package com.zenralix.sticker.utility;

import android.util.LruCache;

public class MemoryCache
{
    private LruCache<String,Object> cache;

    private static class InstanceHolder
    {
        public static final MemoryCache INSTANCE = new MemoryCache();
    }

    private MemoryCache()
    {
        super();
        cache = new LruCache<String,Object>(100)
        {

            @Override
            protected int sizeOf(String key,Object value)
            {
                // Delegating to itemSize keeps the per-entry weight in one overridable place.
                return itemSize(key,value);
            }

            protected int itemSize(String key,Object value)
            {
                // Every entry weighs 1, so the limit of 100 is an entry count: the 101st put
                // evicts the least recently used key.
                return 1;
            }

        };
    }

    public static MemoryCache getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    public void put(String key,Object value)
    {
        cache.put(key,value);
    }

    public Object remove(String key)
    {
        return cache.remove(key);
    }

    public Object get(String key)
    {
        return cache.get(key);
    }
}
