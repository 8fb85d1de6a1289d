/*
 * A mutable pair with public fields and Object's equals, so two pairs compare by identity.
 */
package de.vw.exam.shared.common.util.datatypes;

/**
 * Two values.
 */
public class Pair<A, B> {

	public A t1;

	public B t2;

	public Pair(A t1, B t2) {
		this.t1 = t1;
		this.t2 = t2;
	}
}
