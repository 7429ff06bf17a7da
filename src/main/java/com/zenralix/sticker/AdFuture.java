/*
 * Base for an asynchronous ad request exposed as a java.util.concurrent.Future. Both get methods
 * route to the subclass's collectAds. It stores the page, filter and placement together with a
 * start time, so load latency can be read through getElapsedTime. Cancellation is not supported:
 * cancel and isCancelled always return false.
 */
package com.zenralix.sticker;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AdFuture<T extends AdItem> implements Future {

	private int pageId;
	protected AdFilter<T> filter;
	private long startTime;
	private String placementId;

	public AdFuture(int pageId, AdFilter<T> filter, String placementId) {
		this.pageId = pageId;
		this.filter = filter;
		// elapsedRealtime is monotonic, so the measured load time doesn't shift when the wall
		// clock is changed.
		this.startTime = SystemClock.elapsedRealtime();
		this.placementId = placementId;
	}

	public int getPageId() {
		return pageId;
	}

	public long getElapsedTime() {
		return SystemClock.elapsedRealtime() - startTime;
	}

	@Override
	public final boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public final boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public Object get() throws InterruptedException, ExecutionException {
		return awaitAds();
	}

	public List<T> awaitAds() throws InterruptedException, ExecutionException, AdException {
		try {
			// A null timeout means wait with no limit, so a TimeoutException here is treated as
			// impossible and rethrown as an AssertionError.
			return collectAds(null);
		} catch (TimeoutException ignore) {
			throw new AssertionError(ignore);
		}
	}

	@Override
	public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return awaitAdsWithTimeout(timeout, unit);
	}

	public List<T> awaitAdsWithTimeout(long timeout, TimeUnit unit) throws InterruptedException,
		ExecutionException, TimeoutException, AdException {
		// Converted to milliseconds, e.g. 2 SECONDS becomes 2000; convert truncates, so 500
		// MICROSECONDS becomes 0, which collectAds treats as no wait.
		return collectAds(TimeUnit.MILLISECONDS.convert(timeout, unit));
	}

	protected abstract List<T> collectAds(Long timeout) throws InterruptedException, TimeoutException,
		ExecutionException, AdException;

	/**
	 * Hook called for each accepted ad just before it is stored; it does nothing by default.
	 */
	protected void onAdAdded(AdItem adItem) {

	}
}
