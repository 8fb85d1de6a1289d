package de.vw.exam.client.utilities.util.project;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;

/**
 * Tells the registered listeners about changes of projects.
 */
public class ProjectLifecycleNotifier {

	/**
	 * Told of a changed project property.
	 */
	public interface IProjectPropertyListener {
		void propertyChanged(IProject project, String key, String oldValue, String newValue);
	}

	private static final CopyOnWriteArrayList<IProjectPropertyListener> LISTENERS = new CopyOnWriteArrayList<>();

	private ProjectLifecycleNotifier() {
	}

	/**
	 * Registers the listener; an already known listener is registered once only.
	 */
	public static void register(IProjectPropertyListener listener) {
		LISTENERS.addIfAbsent(listener);
	}

	public static void unregister(IProjectPropertyListener listener) {
		LISTENERS.remove(listener);
	}

	public static void notifyPropertyChanged(IProject project, String key, String oldValue, String newValue) {
		for (IProjectPropertyListener listener : LISTENERS) {
			listener.propertyChanged(project, key, oldValue, newValue);
		}
	}
}
