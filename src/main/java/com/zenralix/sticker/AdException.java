/*
 * Unchecked exception for ad loading failures, optionally carrying a numeric code that the
 * constructors without one leave at 0.
 */
package com.zenralix.sticker;

public class AdException extends RuntimeException {

	public int errorCode;

	public AdException() {
		super();
	}

	public AdException(String detailMessage) {
		super(detailMessage);
	}

	public AdException(Throwable throwable) {
		super(throwable);
	}

	public AdException(String detailMessage, int errorCode) {
		super(detailMessage);
		this.errorCode = errorCode;
	}
}
