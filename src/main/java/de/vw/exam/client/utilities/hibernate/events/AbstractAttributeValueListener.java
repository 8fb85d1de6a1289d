package de.vw.exam.client.utilities.hibernate.events;

/**
 * A base implementation of <code>IAttributeValueListener</code> that provides empty methods.
 */
public abstract class AbstractAttributeValueListener extends AbstractLifecycleListener implements
		IAttributeValueListener {

	/**
	 * Do nothing by default.
	 * 
	 * {@inheritDoc}
	 */
	public void valuesChanged(Object changedObject) {
	}

	/**
	 * Do nothing by default.
	 * 
	 * {@inheritDoc}
	 */
	public void contentsChanged(Object container) {
	}
}
