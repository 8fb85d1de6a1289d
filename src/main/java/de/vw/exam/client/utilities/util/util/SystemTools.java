package de.vw.exam.client.utilities.util.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about this machine and the running code.
 */
public class SystemTools {

	private SystemTools() {
	}

	/**
	 * @return this machine's host name, or <tt>localhost</tt> if it cannot be found
	 */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost"; //$NON-NLS-1$
		}
	}

	/**
	 * @param depth
	 *            the frame to name: 1 is the method calling this one, 2 its caller
	 * @param fullStack
	 *            whether to give the whole stack from there
	 * @return the calling method(s), as <tt>class.method(file:line)</tt>
	 */
	public static String determineCaller(int depth, boolean fullStack) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		int first = Math.min(depth, stack.length - 1);
		if (!fullStack) {
			return stack[first].toString();
		}
		StringBuilder b = new StringBuilder();
		for (int i = first; i < stack.length; i++) {
			b.append(stack[i]).append(System.lineSeparator());
		}
		return b.toString();
	}
}
