package com.zenralix.sticker;

import android.accessibilityservice.AccessibilityService;

/**
 * Lifecycle hooks are no-ops, and subclasses override only what they need. The service is stored
 * but never read in this class.
 */
public abstract class AccessibilityHandler {

    private AccessibilityService service;

    public AccessibilityHandler(AccessibilityService service) {
        this.service = service;
    }

    /**
     * start to work
     */
    public void onStart() {

    }

    /**
     * stop to work
     */
    public void onStop() {

    }

    public void onDestroy() {

    }

    /**
     * the system interrupted the feedback
     */
    public void onInterrupt() {

    }
}
