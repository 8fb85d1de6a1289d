/*
 * A mutable boolean holder whose volatile field makes a set in one thread visible to toBoolean in
 * another.
 */
package de.vw.exam.shared.common.types;

/**
 * A flag handed between threads.
 */
public class BooleanByRef {

	private volatile boolean value;

	public BooleanByRef(boolean value) {
		this.value = value;
	}

	public void set(boolean value) {
		this.value = value;
	}

	public boolean toBoolean() {
		return value;
	}
}
