/*
 * A generic reference holder whose volatile field makes a set visible to later get calls in other
 * threads. It accepts null.
 */
package de.vw.exam.shared.common.types;

/**
 * A value handed between threads.
 */
public class ByRef<T> {

	private volatile T value;

	public ByRef(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
