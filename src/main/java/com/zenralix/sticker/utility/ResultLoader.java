package com.zenralix.sticker.utility;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class ResultLoader<D> extends AsyncTaskLoader<D> {

	D data;

	public ResultLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		if (isReset() && this.data != null) {
			releaseResources(this.data);
		}
		// Old data is released only after super.deliverResult has received the new value.
		D oldData = this.data;
		this.data = data;
		if (isStarted()) {
			super.deliverResult(this.data);
		}
		// Invalidata the old data, unless the same data was delivered again
		if (oldData != null && oldData != data) {
			releaseResources(oldData);
		}
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}

		// Loads when takeContentChanged() returns true or nothing is held yet.
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	@Override
	public void onCanceled(D data) {
		super.onCanceled(data);
		// Data passed to onCanceled() is released once the super call returns.
		releaseResources(data);
	}

	@Override
	protected void onReset() {
		super.onReset();

		onStopLoading();

		// This runs even when data is null, so releaseResources must accept null.
		releaseResources(this.data);
		if (this.data != null) {
			this.data = null;
		}
	}

	/**
	 * Override in subclass to release resources (eg. file descriptors). The
	 * default implementation does nothing.
	 */
	protected void releaseResources(D oldData) {
	}
}
