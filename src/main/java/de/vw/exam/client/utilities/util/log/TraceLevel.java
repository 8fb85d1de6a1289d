package de.vw.exam.client.utilities.util.log;

/**
 * Trace levels, from the least to the most verbose.
 */
public enum TraceLevel {
	INFO, DEBUG, DETAIL;

	/**
	 * @return whether this level is traced when the given level is set
	 */
	public boolean includedBy(TraceLevel level) {
		return level != null && level.ordinal() >= ordinal();
	}
}
