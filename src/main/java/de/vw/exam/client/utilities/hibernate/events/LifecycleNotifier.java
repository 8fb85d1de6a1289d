package de.vw.exam.client.utilities.hibernate.events;

import java.util.ArrayList;

/**
 * A base class for own registry for life cycle listeners that is independent of the Eclipse UI framework.
 * 
 */
public class LifecycleNotifier {

	/**
	 * Null initially until the first listener is registered
	 */
	private ArrayList<ILifecycleListener> listeners = null;

	// constructors

	/**
	 * Create an empty notifier.
	 */
	public LifecycleNotifier() {
	}

	// registry and notifyer

	/**
	 * Register a new life cycle listener. If the listener is already known, the additional registration is
	 * ignored.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public synchronized void register(ILifecycleListener listener) {
		// Null is rejected so the notify loops never call a null entry.
		if (listener == null)
			throw new NullPointerException();
		if (listeners == null)
			listeners = new ArrayList<ILifecycleListener>();

		// Duplicates are detected with equals() and ignored. New listeners are always appended, so
		// callbacks run in registration order.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		// cannot change (re-order) existing listeners here
	}

	/**
	 * Unregister an life cycle listener. If the listener is not known, this method does nothing.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public synchronized void unregister(ILifecycleListener listener) {
		if (listeners != null)
			listeners.remove(listener);
	}

	/**
	 * Notify all registered listeners that a new object has been created.
	 * 
	 * @param notifier
	 *            the notifier that is told to inform the listeners
	 * @param immediateContainer
	 *            the container that triggered the creation of the new object
	 * @param newObject
	 *            the new object that is created
	 */
	public static void notifyObjectCreated(LifecycleNotifier notifier, Object immediateContainer,
			Object newObject) {
		// get a copy of the list of listeners to avoid side-effects
		ILifecycleListener[] listeners = null;
		// Unlike AttributeValueNotifier, only a null notifier skips notification. A null newObject
		// or container is still delivered to every listener.
		if (notifier != null) {
			// The list is snapshotted under the lock and the callbacks run outside it. Listeners
			// may therefore change the registry while being notified.
			synchronized (notifier) {
				if (notifier.listeners != null) {
					listeners = new ILifecycleListener[notifier.listeners.size()];
					listeners = notifier.listeners.toArray(listeners);
				}
			}
		}
		if (listeners != null) {
			for (ILifecycleListener listener : listeners) {
				listener.objectCreated(immediateContainer, newObject);
			}
		}
	}

	/**
	 * Notify all registered listeners that the given object will be disposed.
	 * 
	 * @param notifier
	 *            the notifier that is told to inform the listeners
	 * @param immediateContainer
	 *            the container that triggered the disposal of the object
	 * @param disposedObject
	 *            the object being disposed
	 */
	public static void notifyObjectDisposed(LifecycleNotifier notifier, Object immediateContainer,
			Object disposedObject) {
		// get a copy of the list of listeners to avoid side-effects
		ILifecycleListener[] listeners = null;
		// As in notifyObjectCreated, a null disposedObject is still delivered.
		if (notifier != null) {
			synchronized (notifier) {
				if (notifier.listeners != null) {
					listeners = new ILifecycleListener[notifier.listeners.size()];
					listeners = notifier.listeners.toArray(listeners);
				}
			}
		}
		if (listeners != null) {
			for (ILifecycleListener listener : listeners) {
				listener.objectDisposed(immediateContainer, disposedObject);
			}
		}
	}
}
