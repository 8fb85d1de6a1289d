package de.vw.exam.shared.common.util;

/**
 * String helpers.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return the string, or "" for <code>null</code>
	 */
	public static String nonNull(String s) {
		return s == null ? "" : s; //$NON-NLS-1$
	}
}
