package de.vw.exam.client.utilities.util.log;

import de.vw.exam.client.utilities.util.plugin.AbstractBasicPlugin;

import org.eclipse.core.runtime.Platform;

/**
 * Reads the Eclipse trace options (<tt>/debug/...</tt>) of a plug-in.
 */
public class Tracer {

	private static final String LEVEL_OPTION = "/debug/level"; //$NON-NLS-1$

	private final String pluginName;

	public Tracer(AbstractBasicPlugin plugin) {
		this.pluginName = plugin.getSymbolicName();
	}

	private String getOption(String option) {
		return Platform.getDebugOption(pluginName + option);
	}

	/**
	 * @return whether the option is set to <tt>true</tt>
	 */
	public boolean isEnabled(String option) {
		return Boolean.parseBoolean(getOption(option));
	}

	/**
	 * @return the level the option names, or <code>null</code>
	 */
	public TraceLevel getLevel(String option) {
		String value = getOption(option);
		if (value == null) {
			return null;
		}
		try {
			return TraceLevel.valueOf(value.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * @return the plug-in's general trace level, or <code>null</code>
	 */
	public TraceLevel getLevel() {
		return getLevel(LEVEL_OPTION);
	}

	public boolean isDebug() {
		return TraceLevel.DEBUG.includedBy(getLevel());
	}

	public boolean isDetail() {
		return TraceLevel.DETAIL.includedBy(getLevel());
	}
}
