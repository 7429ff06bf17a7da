/*
 * Subclasses flatten themselves into string key/value pairs through toHashMap.
 */
package com.zenralix.sticker.model;

import java.util.Map;

public abstract class BaseRecord {
    public abstract Map<String, String> toHashMap();
}
