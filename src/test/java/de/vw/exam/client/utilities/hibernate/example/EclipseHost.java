package de.vw.exam.client.utilities.hibernate.example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The host's part: Equinox in this JVM with the Eclipse bundles of the class path, a temporary workspace, and this
 * plug-in installed from its manifest (target/classes) and started, so that Equinox creates {@code HibernatePlugin}.
 */
public final class EclipseHost {

	private static Framework framework;

	private static Bundle plugin;

	private EclipseHost() {
	}

	/**
	 * Starts the host once per JVM.
	 * 
	 * @return the bundle of this plug-in
	 */
	public static synchronized Bundle start() throws Exception {
		// Only the first call builds the framework; later calls return the same bundle until stop
		// is called.
		if (framework != null) {
			return plugin;
		}
		Path area = Files.createTempDirectory("exam-host"); //$NON-NLS-1$
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, area.resolve("storage").toString()); //$NON-NLS-1$
		config.put("osgi.instance.area", area.resolve("workspace").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// Bundles delegate to the framework's class loader for every package, so they and the
		// tests share the classes of the class path.
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*"); //$NON-NLS-1$
		framework = new EquinoxFactory().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();

		List<Bundle> bundles = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			String name = new File(entry).getName();
			// Eclipse jars only, except the framework jar itself, which already runs as the system
			// bundle; "org.eclipse.osgi-" still admits "org.eclipse.osgi.*" jars.
			if (name.startsWith("org.eclipse.") && !name.startsWith("org.eclipse.osgi-") && name.endsWith(".jar")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// "reference:" installs the jar in place instead of copying it into the storage
				// area.
				bundles.add(context.installBundle("reference:file:" + entry)); //$NON-NLS-1$
			}
		}
		// Everything is installed before anything starts, so dependencies resolve whatever the
		// class-path order; fragments cannot be started.
		for (Bundle bundle : bundles) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}
		// Relative to the working directory; the plug-in's manifest must be found under
		// target/classes.
		plugin = context.installBundle("reference:file:" + new File("target/classes").getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
		plugin.start();
		return plugin;
	}

	/**
	 * Stops the framework (and so every bundle).
	 */
	public static synchronized void stop() throws Exception {
		if (framework != null) {
			framework.stop();
			// Waits at most 10 seconds; a later start builds a new framework.
			framework.waitForStop(10000);
			framework = null;
		}
	}
}
