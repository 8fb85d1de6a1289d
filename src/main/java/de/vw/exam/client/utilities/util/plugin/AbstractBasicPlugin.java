package de.vw.exam.client.utilities.util.plugin;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;

/**
 * Base class of the activators of the exam client's plug-ins.
 */
public abstract class AbstractBasicPlugin extends Plugin {

	/**
	 * Returns the symbolic name of this plug-in's bundle. Before the bundle is known (in the
	 * constructor), it is the package of the activator, which the plug-ins are named after.
	 */
	public String getSymbolicName() {
		Bundle bundle = getBundle();
		if (bundle != null) {
			return bundle.getSymbolicName();
		}
		return getClass().getPackage().getName();
	}
}
