package de.vw.exam.client.utilities.hibernate.events;

/**
 * An interface for receiving additional attribute value changes that are fired separately from Hibernate.
 */
public interface IAttributeValueListener extends ILifecycleListener {
	/**
	 * Notify the listener that the value of the given object has changed.
	 * 
	 * @param changedObject
	 *            the object whose value has changed
	 */
	public void valuesChanged(Object changedObject);

	/**
	 * Notify the listener that the content of the given object has changed.
	 * 
	 * @param changedContainer
	 *            the container whose contents has changed
	 */
	public void contentsChanged(Object changedContainer);
}
