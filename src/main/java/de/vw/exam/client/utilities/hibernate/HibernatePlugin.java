package de.vw.exam.client.utilities.hibernate;

import de.vw.exam.client.utilities.hibernate.internal.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.log.Tracer;
import de.vw.exam.client.utilities.util.plugin.AbstractBasicPlugin;

import java.util.Properties;

import org.eclipse.core.runtime.QualifiedName;
import org.osgi.framework.BundleContext;

/**
 * The Hibernate plugin is intended to provide Hibernate functionality to any 
 * other plugin.
 */
public class HibernatePlugin extends AbstractBasicPlugin {

	// The shared instance
	private static HibernatePlugin _plugin;

	/**
	 * Constructor for HibernatePlugin.
	 */
	public HibernatePlugin() {
		// Published in the constructor because static constants, such as the DbSession statuses,
		// read getPlugin() before start() has run.
		_plugin = this;
		Log.setLogger(new Logger(getSymbolicName()));
	    Log.setTracer(new Tracer(this));
	}

	/**
	 * Returns the shared instance.
	 */
	public static HibernatePlugin getPlugin() {
		return _plugin;
	}
	
	/**
	 * Passes the TNS_ADMIN environment variable on to the Oracle driver.
	 */
	@Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        Properties props = System.getProperties();
        // Copied only when the variable is set; an existing oracle.net.tns_admin property is then
        // overwritten.
        String path = System.getenv("TNS_ADMIN"); //$NON-NLS-1$
        if (path != null) {
        	props.put("oracle.net.tns_admin", path); //$NON-NLS-1$
        }
    }

	/**
	 * This method is called when the plug-in is stopped
	 */
	@Override
	public void stop(BundleContext context)
		throws Exception
	{
		super.stop(context);
		// After stop, getPlugin() returns null and makePropertyName fails with a
		// NullPointerException.
		_plugin = null;
	}
	
	public static QualifiedName makePropertyName(String key)
	{
		String pluginName = getPlugin().getSymbolicName();
		return new QualifiedName(pluginName, key);
	}
	
}
