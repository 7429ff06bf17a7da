package com.zenralix.sticker.model;

/**
 * Marker for classes serialized to JSON with fastjson; the keys come from each implementer's
 * JSONField names, so no constants are declared here.
 */
public interface JSONConstants {
}
