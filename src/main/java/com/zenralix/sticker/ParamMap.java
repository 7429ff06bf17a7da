package com.zenralix.sticker;

import java.util.HashMap;

/**
 * The property map of one reported event.
 */
public class ParamMap<K, V> extends HashMap<K, V> {

    public ParamMap() {
        super();
    }

    public ParamMap(int initialCapacity) {
        super(initialCapacity);
    }
}
