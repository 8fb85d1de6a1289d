package de.vw.exam.client.utilities.hibernate.events;

/**
 * An interface for receiving additional object lifecycle information that is fired separately from
 * Hibernate.
 */
public interface ILifecycleListener {
	/**
	 * Notify the listener that the given object was created.
	 * 
	 * @param immediateContainer
	 *            the container that triggered the creation of the new object
	 * @param newObject
	 *            the new object
	 */
	public void objectCreated(Object immediateContainer, Object newObject);

	/**
	 * Notify the listener that the given object was disposed.
	 * 
	 * @param immediateContainer
	 *            the container that triggered the disposal of the object
	 * @param disposedObject
	 *            the object being disposed
	 */
	public void objectDisposed(Object immediateContainer, Object disposedObject);
}
