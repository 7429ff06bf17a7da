/*
 * Collects ads handed in by a loader callback and lets a caller block for them through a
 * CountDownLatch. The loader's thread calls addAds or setError. Each records its outcome under the
 * object lock and counts the latch down once. A caller of collectAds waits on the latch, then
 * returns the list or throws the stored error. The error and done flags are read before waiting,
 * so a finished collector answers without blocking.
 */
package com.zenralix.sticker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * collect ad with latch
 */
public class AdCollector<T extends AdItem> extends AdFuture<T> {

	private List<T> ads = new ArrayList<>();
	/**
	 * Volatile so that isDone and collectAds, which take no lock, see the value set inside the
	 * synchronized methods.
	 */
	private volatile boolean done = false;
	private AdException error;
	/**
	 * Sized by expectedCount; each addAds or setError call counts it down once.
	 */
	private final CountDownLatch latch;
	protected AdFilter<T> adFilter;

	public AdCollector(int pageId, AdFilter<T> adFilter, int expectedCount, String placementId) {
		super(pageId, adFilter, placementId);
		this.adFilter = adFilter;
		this.latch = new CountDownLatch(expectedCount);
	}

	@Override
	public boolean isDone() {
		return done || error != null;
	}

	@Override
	protected List<T> collectAds(Long timeout) throws InterruptedException, TimeoutException, ExecutionException, AdException {

		if (error != null) {
			throw error;
		}

		if (done) {
			return ads;
		}

		// A null timeout waits with no limit; zero or a negative value skips the wait and only
		// checks the state.
		if (timeout == null) {
			latch.await();
		} else if (timeout > 0) {
			latch.await(timeout, TimeUnit.MILLISECONDS);
		}

		if (error != null) {
			throw error;
		}

		// Reached when the wait ended or was skipped with neither ads nor an error, e.g. a timeout
		// of 0 on a fresh collector.
		if (!done) {
			throw new TimeoutException();
		}

		return ads;
	}

	protected synchronized void addAds(List<T> adItemList) {
		// Only the last rejection is kept, and ads that pass are stored even when others in the
		// same list fail.
		AdException error = null;
		for (T ad : adItemList) {
			if (adFilter != null) {
				if (adFilter.isInstalledAd(ad)) {
					error = new AdException("Ad rejected", 30000);
				} else if (adFilter.accept(ad)) {
					onAdAdded(ad);
					ads.add(ad);
				} else {
					error = new AdException("Ad not accepted", 30000);
				}
			} else {
				onAdAdded(ad);
				ads.add(ad);
			}
		}
		// Any accepted ad counts as success, so a list with one accepted and one rejected ad ends
		// done with one ad and no error.
		if (ads.size() > 0) {
			done = true;
			latch.countDown();
		} else if (error != null) {
			setError(error);
		} else {
			setError(new AdException("no fill", 30000));
		}
	}

	protected synchronized void setError(AdException error) {
		this.error = error;
		latch.countDown();
	}
}
