/*
 * Starts the plug-in's bundle in an OSGi framework, checks what the activator sets up, then stops
 * and restarts the bundle. After the stop the static plug-in instance must be null; after the
 * restart, the oracle.net.tns_admin system property, cleared beforehand, must equal the TNS_ADMIN
 * environment value.
 */
package de.vw.exam.client.utilities.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.vw.exam.client.utilities.hibernate.example.EclipseHost;
import de.vw.exam.client.utilities.hibernate.internal.Log;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Job 1: Equinox creates and starts the plug-in from its manifest; stopping it clears the shared instance.
 */
public class HibernatePluginTest {

	@Test
	public void startedFromTheManifestAndStopped() throws Exception {
		Bundle bundle = EclipseHost.start();
		HibernatePlugin plugin = HibernatePlugin.getPlugin();
		assertNotNull(plugin);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals("de.vw.exam.client.utilities.hibernate", plugin.getSymbolicName());
		assertSame(bundle, plugin.getBundle());
		assertNotNull(Log.logger());
		// Property names are qualified by the bundle's symbolic name and keep the given key as
		// their local name.
		assertEquals("de.vw.exam.client.utilities.hibernate", HibernatePlugin.makePropertyName("DBKIND").getQualifier());
		assertEquals("DBKIND", HibernatePlugin.makePropertyName("DBKIND").getLocalName());

		bundle.stop();
		assertNull(HibernatePlugin.getPlugin());
		// Cleared so that only the restart can have set the property again.
		System.clearProperty("oracle.net.tns_admin");
		bundle.start();
		assertNotNull(HibernatePlugin.getPlugin());
		// the pom sets TNS_ADMIN for the test run
		assertNotNull(System.getenv("TNS_ADMIN"));
		assertEquals(System.getenv("TNS_ADMIN"), System.getProperty("oracle.net.tns_admin"));
	}
}
