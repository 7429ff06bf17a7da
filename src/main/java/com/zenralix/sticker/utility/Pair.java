package com.zenralix.sticker.utility;

public class Pair<F, S> {

	/**
	 * The first element.
	 */
	public F first;

	/**
	 * The second element.
	 */
	public S second;

	/**
	 * Construct a new Pair. Sets the elements to the given parameters.
	 * 
	 * @param first
	 *            the first element
	 * @param second
	 *            the second element
	 */
	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	@Override public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Pair<?, ?>)) {
			return false;
		}
		try {
			@SuppressWarnings("unchecked") Pair<F, S> other = (Pair<F, S>) obj;
			// Both elements must be non-null, because a null first or second throws
			// NullPointerException here.
			return this.first.equals(other.first) && this.second.equals(other.second);
		} catch (ClassCastException e) {
			return false;
		}
	}

	@Override public int hashCode() {
		// Consistent with equals, e.g. Integer pair (1,2) gives 31*528+2 = 16370.
		return 31 * (first.hashCode() + 527) + second.hashCode();
	}

	public static <A, B> Pair<A, B> of(A first, B second) {
		return new Pair<A, B>(first, second);
	}
}
