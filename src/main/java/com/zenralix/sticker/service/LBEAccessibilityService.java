/*
 * Forwards accessibility events to AccessibilityMonitor and exposes the running service through a
 * static instance. onCreate marks it ready and enabled and starts the monitor. Events pass on with
 * the current ready flag only while enabled. onInterrupt and onDestroy stop forwarding, and
 * onDestroy also clears the instance.
 */
package com.zenralix.sticker.service;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.zenralix.sticker.AccessibilityMonitor;

public class LBEAccessibilityService extends AccessibilityService {

	/**
	 * Null before onCreate and after onDestroy, so callers of getInstance must check for null.
	 */
	private static LBEAccessibilityService instance;

	private boolean enabled;
	private boolean ready;
	private AccessibilityMonitor eventHandler;

	public static LBEAccessibilityService getInstance() {
		return instance;
	}

	private void initEventHandler() {
		eventHandler = AccessibilityMonitor.getInstance(this);
	}

	private void setEnabled(boolean value) {
		enabled = value;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ready = true;
		instance = LBEAccessibilityService.this;

		initEventHandler();

		eventHandler.onStart();

		setEnabled(true);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (enabled) {
			// ready is passed on rather than used as a filter. setReady changes it while events
			// keep flowing.
			eventHandler.dispatchEvent(event, ready);
		}
	}

	@Override
	public void onInterrupt() {
		eventHandler.onInterrupt();
		setEnabled(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		eventHandler.onStop();
		setEnabled(false);
	}


	public void setReady(boolean is_ready) {
		ready = is_ready;
	}
}
