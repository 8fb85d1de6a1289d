package de.vw.exam.client.utilities.util.util;

import java.io.PrintStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Text conversions.
 */
public class TextUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	private TextUtil() {
	}

	/**
	 * @return the bytes as upper case hex digits, two per byte
	 */
	public static String getHexString(byte[] bytes) {
		StringBuilder b = new StringBuilder(bytes.length * 2);
		for (byte x : bytes) {
			b.append(HEX[(x >> 4) & 0xF]).append(HEX[x & 0xF]);
		}
		return b.toString();
	}

	/**
	 * @return the bytes that {@link #getHexString(byte[])} wrote
	 */
	public static byte[] hexStringToByteArray(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/**
	 * @return the bytes as text in the platform's encoding, as {@link String#getBytes()} wrote them
	 */
	public static String byteArray2String(byte[] bytes) {
		return new String(bytes);
	}

	/**
	 * Prints the properties sorted by key under the title, each line after the prefix (if any) and each value cut to
	 * maxLength characters (unless negative).
	 */
	public static void printPropertiesSorted(PrintStream out, Properties props, String title, String prefix, int maxLength) {
		String indent = prefix == null ? "  " : prefix; //$NON-NLS-1$
		out.println(title + ':');
		for (String key : new TreeSet<>(props.stringPropertyNames())) {
			String value = props.getProperty(key);
			if (maxLength >= 0 && value.length() > maxLength) {
				value = value.substring(0, maxLength) + "..."; //$NON-NLS-1$
			}
			out.println(indent + key + '=' + value);
		}
	}

	/**
	 * @return the duration as <tt>[h:]m:ss</tt>, with milliseconds if asked
	 */
	public static String time2String(long ms, boolean withMillis) {
		long s = ms / 1000;
		String result = (s >= 3600 ? (s / 3600) + ":" : "") + String.format("%d:%02d", (s / 60) % 60, s % 60); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return withMillis ? result + String.format(".%03d", ms % 1000) : result; //$NON-NLS-1$
	}
}
