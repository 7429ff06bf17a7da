package com.zenralix.sticker.utility;

import android.os.Handler;
import android.os.HandlerThread;

public class DelayedHandlerThread extends HandlerThread {

	private Handler handler;

	/**
	 * Delegate the operation to a private Handler which is created when first
	 * calling {@code postDelayed()} method.
	 */

	public DelayedHandlerThread(String name) {
		super(name);
	}

	public void postDelayed(Runnable r, long delay) {
		ensureHandler();
		handler.postDelayed(r, delay);
	}

	/**
	 * Synchronized so racing first posts build one Handler; start() must have run before
	 * getLooper() yields a looper.
	 */
	private synchronized void ensureHandler() {
		if (handler == null) {
			handler = new Handler(getLooper());
		}
	}
}
