package de.vw.exam.client.utilities.hibernate.events;

import java.util.ArrayList;

/**
 * A base class for own registry for attribute value change listeners that is independent of the Eclipse UI
 * framework.
 * 
 */
public class AttributeValueNotifier {

	/**
	 * Null initially until the first listener is registered
	 */
	private ArrayList<IAttributeValueListener> listeners = null;

	// constructors

	/**
	 * Create an empty notifier.
	 */
	public AttributeValueNotifier() {
	}

	// registry and notifyer

	/**
	 * Register a new attribute value listener. If the listener is already known, the additional registration
	 * is ignored.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void register(IAttributeValueListener listener) {
		// default: listener is added, not inserted as first
		register(listener, false);
	}

	/**
	 * Register a new attribute value listener. If the listener is already known, the additional registration
	 * is ignored.
	 * 
	 * @param listener
	 *            the listener to add
	 * @param asFirst
	 *            if <code>true</code> then the listener is added at the start of the list, otherwise the
	 *            listener is added at the end of the list
	 */
	public synchronized void register(IAttributeValueListener listener, boolean asFirst) {
		// Null is rejected here so the list never holds null and the notify loops can call every
		// entry without a check.
		if (listener == null)
			throw new NullPointerException();
		// The list is created lazily. Every reader treats a null list as having no listeners.
		if (listeners == null)
			listeners = new ArrayList<IAttributeValueListener>();

		// Duplicates are detected with equals(). A listener that is already registered keeps its
		// position even when asFirst is true.
		if (!listeners.contains(listener)) {
			if (asFirst) {
				listeners.add(0, listener);
			} else {
				listeners.add(listener);
			}
		}
		// cannot change (re-order) existing listeners here
	}

	/**
	 * Unregister an attribute value listener. If the listener is not known, this method does nothing.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public synchronized void unregister(IAttributeValueListener listener) {
		// Does nothing before the first registration. Only the first equal entry is removed, and
		// duplicates never exist.
		if (listeners != null)
			listeners.remove(listener);
	}

	/**
	 * Notify all registered listeners that the value of the given object has changed. This method will do
	 * nothing when the given notifier or the given object is <code>null</code>.
	 * 
	 * @param notifier
	 *            the notifier that is told to inform the listeners
	 * @param changedObject
	 *            the object that has changed
	 */
	public static void notifyValuesChanged(AttributeValueNotifier notifier, Object changedObject) {
		// Both a null notifier and a null changed object skip notification entirely.
		if ((notifier != null) && (changedObject != null)) {
			// get a copy of the list of listeners to avoid side-effects
			IAttributeValueListener[] listeners = null;
			// The list is copied under the notifier's lock and the callbacks run outside it. A
			// listener may therefore register or unregister during a callback without a
			// ConcurrentModificationException. A listener removed meanwhile still receives the
			// current event.
			synchronized (notifier) {
				if (notifier.listeners != null) {
					listeners = new IAttributeValueListener[notifier.listeners.size()];
					listeners = notifier.listeners.toArray(listeners);
				}
			}
			if (listeners != null) {
				for (IAttributeValueListener listener : listeners) {
					listener.valuesChanged(changedObject);
				}
			}
		}
	}

	/**
	 * Notify all registered listeners that the content of the given object has changed. This method will do
	 * nothing when the given notifier or the given container is <code>null</code>.
	 * 
	 * @param notifier
	 *            the notifier that is told to inform the listeners
	 * @param changedContainer
	 *            the container whose contents has changed
	 */
	public static void notifyContentsChanged(AttributeValueNotifier notifier, Object changedContainer) {
		if ((notifier != null) && (changedContainer != null)) {
			// get a copy of the list of listeners to avoid side-effects
			IAttributeValueListener[] listeners = null;
			synchronized (notifier) {
				if (notifier.listeners != null) {
					listeners = new IAttributeValueListener[notifier.listeners.size()];
					listeners = notifier.listeners.toArray(listeners);
				}
			}
			if (listeners != null) {
				for (IAttributeValueListener listener : listeners) {
					listener.contentsChanged(changedContainer);
				}
			}
		}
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
	public static void notifyObjectCreated(AttributeValueNotifier notifier, Object immediateContainer,
			Object newObject) {
		// Only newObject is checked. immediateContainer may be null and is passed on as is.
		if ((notifier != null) && (newObject != null)) {
			// get a copy of the list of listeners to avoid side-effects
			ILifecycleListener[] listeners = null;
			synchronized (notifier) {
				if (notifier.listeners != null) {
					// An ILifecycleListener array can hold the copy because
					// IAttributeValueListener extends ILifecycleListener.
					listeners = new ILifecycleListener[notifier.listeners.size()];
					listeners = notifier.listeners.toArray(listeners);
				}
			}
			if (listeners != null) {
				for (ILifecycleListener listener : listeners) {
					listener.objectCreated(immediateContainer, newObject);
				}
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
	public static void notifyObjectDisposed(AttributeValueNotifier notifier, Object immediateContainer,
			Object disposedObject) {
		if ((notifier != null) && (disposedObject != null)) {
			// get a copy of the list of listeners to avoid side-effects
			ILifecycleListener[] listeners = null;
			synchronized (notifier) {
				if (notifier.listeners != null) {
					listeners = new ILifecycleListener[notifier.listeners.size()];
					listeners = notifier.listeners.toArray(listeners);
				}
			}
			if (listeners != null) {
				for (ILifecycleListener listener : listeners) {
					listener.objectDisposed(immediateContainer, disposedObject);
				}
			}
		}
	}
}
