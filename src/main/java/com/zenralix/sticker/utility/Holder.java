/*
 * Mutable box for one value of any type. It starts as null until setValue replaces it.
 */
package com.zenralix.sticker.utility;

public class Holder<T> {

	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
