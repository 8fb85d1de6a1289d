/*
 * Both tests treat null as empty, and isFilled is the exact negation of isEmpty, so a blank " "
 * counts as filled.
 */
package de.vw.exam.client.utilities.util.util;

/**
 * Null-or-empty tests.
 */
public class Util {

	private Util() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isFilled(String s) {
		return !isEmpty(s);
	}
}
