package de.vw.exam.client.utilities.hibernate;

/**
 * Represents a unit of work wrapped by a single session object.
 */
public interface SessionCallable<V>
{
	
	/**
	 *
	 * @return a result
	 */
	public V call(DbSession session);
	
}
