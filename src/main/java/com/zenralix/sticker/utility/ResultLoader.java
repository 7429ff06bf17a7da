package com.zenralix.sticker.utility;

import android.content.Context;
import android.support.v4.content.a;

public abstract class ResultLoader<D> extends a<D> {

	D data;

	public ResultLoader(Context context) {
		super(context);
	}

	@Override
	public void b(D data) {
		if (k() && this.data != null) {
			releaseResources(this.data);
		}
		// Old data is released only after super.b has received the new value.
		D oldData = this.data;
		this.data = data;
		if (i()) {
			super.b(this.data);
		}
		// Invalidata the old data
		if (oldData != null) {
			releaseResources(oldData);
		}
	}

	@Override
	protected void m() {
		if (data != null) {
			b(data);
		}

		// Loads when t() returns true or nothing is held yet.
		if (t() || data == null) {
			o();
		}
	}

	@Override
	public void a(D data) {
		super.a(data);
		// Data passed to a() is released once the super call returns.
		releaseResources(data);
	}

	@Override
	protected void s() {
		super.s();

		q();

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
