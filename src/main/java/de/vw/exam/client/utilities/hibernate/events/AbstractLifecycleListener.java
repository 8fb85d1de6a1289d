package de.vw.exam.client.utilities.hibernate.events;

/**
 * A base implementation of <code>ILifecycleListener</code> that provides empty methods.
 */
public abstract class AbstractLifecycleListener implements ILifecycleListener {
	/**
	 * Do nothing by default.
	 * 
	 * {@inheritDoc}
	 */
	public void objectCreated(Object container, Object newObject) {
	}

	/**
	 * Do nothing by default.
	 * 
	 * {@inheritDoc}
	 */
	public void objectDisposed(Object container, Object disposedObject) {
	}
}
