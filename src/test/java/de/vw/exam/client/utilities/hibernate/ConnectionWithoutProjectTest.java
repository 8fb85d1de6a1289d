/*
 * Builds a PostgreSQL connection from a Properties object and a Hibernate Configuration alone,
 * with no workspace project, and checks what the connection reports. Each test gets a fresh schema
 * through properties(), which drops and recreates it in the test database. The same properties go
 * first to DbFactory.createConfiguration and then, with the resulting configuration, to
 * DbFactory.createDbConnection. Each connection is disposed in a finally block, so a failed
 * assertion does not leave it open for the next test.
 */
package de.vw.exam.client.utilities.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.vw.exam.client.utilities.hibernate.example.Example;
import de.vw.exam.client.utilities.hibernate.example.ExampleModelPlugin;

import java.util.Properties;

import org.hibernate.cfg.Configuration;
import org.junit.Test;

/**
 * Job 6: a connection from properties and a Hibernate configuration, without a project.
 */
public class ConnectionWithoutProjectTest {

	@Test
	public void connectionFromPropertiesAndConfiguration() throws Exception {
		// The returned model plug-in is the instance that the assertSame below expects the
		// connection to hand back.
		ExampleModelPlugin model = TestDb.start();
		Properties props = properties("noproject");
		// The bundle name in the properties is how the connection finds the model plug-in without
		// a project; the second test leaves it out.
		props.setProperty(DbConnection.CONFIG_PROPERTY_MODELPLUGIN, ExampleModelPlugin.BUNDLE_NAME);

		Configuration configuration = DbFactory.createConfiguration(props, ExampleModelPlugin.class.getResource("hibernate.cfg.xml"));
		// The schema from properties() must reach the configuration unchanged, and the mapping
		// resource must have registered Item under the bundle's package name.
		assertEquals("noproject", configuration.getProperty("hibernate.default_schema"));
		assertTrue(configuration.getClassMapping(ExampleModelPlugin.BUNDLE_NAME + ".Item") != null);

		DbConnection connection = DbFactory.createDbConnection(props, configuration, null);
		try {
			assertNull(connection.getProject());
			assertSame(model, connection.getModelPlugin());
			assertEquals(DbKind.POSTGRESQL, connection.getDbKind());
			// The schema was just created empty, so the connection starts in the no-schema state;
			// createSchema then brings it to OK.
			assertEquals(DbConnection.STATUS_CODE_NO_SCHEMA, connection.getStatus().getCode());
			connection.createSchema(null);
			assertTrue(connection.getStatus().isOK());
			// The prefix is the default schema plus a dot: "noproject" gives "noproject.".
			assertEquals("noproject.", connection.getSchemaPrefix());
			// Only the part after the last '/' of the unique key is checked, and it must equal the
			// user name.
			assertEquals(Example.USER, connection.getUniqueKey().substring(connection.getUniqueKey().lastIndexOf('/') + 1));
		} finally {
			connection.dispose();
		}
	}

	/**
	 * A model plug-in is optional: without its name the connection is made all the same.
	 */
	@Test
	public void connectionWithoutModelPlugin() throws Exception {
		// Started only for its side effect; this test does not compare the model plug-in instance.
		TestDb.start();
		Properties props = properties("nomodel");
		Configuration configuration = DbFactory.createConfiguration(props, ExampleModelPlugin.class.getResource("hibernate.cfg.xml"));
		DbConnection connection = DbFactory.createDbConnection(props, configuration, null);
		assertNotNull(connection);
		try {
			// Without CONFIG_PROPERTY_MODELPLUGIN there is no plug-in to find, yet the status is
			// the same no-schema state as in the first test.
			assertNull(connection.getModelPlugin());
			assertEquals(DbConnection.STATUS_CODE_NO_SCHEMA, connection.getStatus().getCode());
		} finally {
			connection.dispose();
		}
	}

	private static Properties properties(String schema) throws Exception {
		// Dropping with cascade before creating gives each run an empty schema, so tables left by
		// an earlier run cannot turn the expected no-schema status into OK.
		TestDb.sql("drop schema if exists " + schema + " cascade", "create schema " + schema);
		Properties props = new Properties();
		// Driver, dialect and URL all come from DbKind.POSTGRESQL, so they match the kind named in
		// DBKIND.
		props.setProperty(DbConnection.CONFIG_PROPERTY_DBKIND, DbKind.POSTGRESQL.toString());
		props.setProperty("hibernate.connection.driver_class", DbKind.POSTGRESQL.getJDBCDriver());
		props.setProperty("hibernate.dialect", DbKind.POSTGRESQL.getDialect());
		// The schema argument is null because the PostgreSQL URL does not use it; the schema
		// travels in hibernate.default_schema instead.
		props.setProperty("hibernate.connection.url", DbKind.POSTGRESQL.getURL(Example.HOST, Example.PORT, Example.DATABASE, null));
		props.setProperty("hibernate.connection.username", Example.USER);
		props.setProperty("hibernate.connection.password", Example.PASSWORD);
		props.setProperty("hibernate.default_schema", schema);
		return props;
	}
}
