/*
 * Exercises DbFactory's registry of model plug-ins and its per-project cache of connections
 * against the test database. The first test finds a project's plug-in through the registry, then
 * removes it and finds neither plug-in nor connection. The second follows one connection from
 * creation through schema creation to disposal, recording lifecycle events and the model plug-in's
 * counters. The third shows that a missing DBKIND property or a closed project yields no
 * connection.
 */
package de.vw.exam.client.utilities.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.vw.exam.client.utilities.hibernate.events.ILifecycleListener;
import de.vw.exam.client.utilities.hibernate.example.ExampleModelPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * Jobs 2 and 5: the model plug-in registry and the connections of projects.
 */
public class DbFactoryTest {

	@Test
	public void modelPluginsAreRegisteredByBundleName() throws Exception {
		ExampleModelPlugin model = TestDb.start();
		assertSame(model, DbFactory.getHibernateModelPlugin(ExampleModelPlugin.BUNDLE_NAME));
		IProject project = TestDb.project("registry");
		assertSame(model, DbFactory.getPlugin(project));

		// Removing by bundle name unregisters the plug-in, so the same project afterwards resolves
		// to no plug-in at all.
		DbFactory.removeHibernateModelPlugin(ExampleModelPlugin.BUNDLE_NAME);
		assertNull(DbFactory.getPlugin(project));
		// without a model plug-in there is no connection
		assertNull(DbFactory.createDbConnection(project, null));
	}

	@Test
	public void connectionOfAProject() throws Exception {
		ExampleModelPlugin model = TestDb.start();
		IProject project = TestDb.project("job5");
		List<String> events = new ArrayList<>();
		// Each created or disposed object is recorded by simple class name, so the event list
		// shows both the kind of object and the order of notifications.
		ILifecycleListener listener = new ILifecycleListener() {
			@Override
			public void objectCreated(Object container, Object newObject) {
				events.add("created " + newObject.getClass().getSimpleName());
			}

			@Override
			public void objectDisposed(Object container, Object disposedObject) {
				events.add("disposed " + disposedObject.getClass().getSimpleName());
			}
		};
		DbFactory.getLifecycleNotifier().register(listener);
		try {
			DbConnection connection = DbFactory.createDbConnection(project, null);
			assertEquals(DbConnection.STATUS_CODE_NO_SCHEMA, connection.getStatus().getCode());
			// The counter stays at 1 through the next createDbConnection, because that call
			// returns the cached connection rather than making a new one; only the second real
			// creation below takes it to 2.
			assertEquals(1, model.created.get());
			// Every lookup must return the one cached connection for the project.
			assertSame(connection, DbFactory.createDbConnection(project, null));
			assertSame(connection, DbFactory.getDbConnection(project));
			assertSame(connection, DbFactory.getDbConnectionUnsafe(project));
			assertSame(connection, DbFactory.waitForDbConnection(project));
			assertSame(project, connection.getProject());
			assertEquals("[created DbConnectionImpl]", events.toString());

			connection.createSchema(null);
			assertTrue(connection.getStatus().isOK());
			connection.dispose();
			// assertSame because disposal sets the shared STATUS_DISPOSED object; it also removes
			// the connection from the factory's cache, as the next assertion checks.
			assertSame(DbConnection.STATUS_DISPOSED, connection.getStatus());
			assertNull(DbFactory.getDbConnection(project));
			assertEquals("[created DbConnectionImpl, disposed DbConnectionImpl]", events.toString());

			// on the existing schema the model plug-in maintains its model
			DbConnection again = DbFactory.createDbConnection(project, null);
			assertNotSame(connection, again);
			assertTrue(again.getStatus().isOK());
			// The new connection finds the schema created above, so the plug-in maintains its
			// model once instead of reporting no schema.
			assertEquals(1, model.modelMaintained.get());
			assertEquals(2, model.created.get());
			// Passing true already sends the disposed event, taking the list to 4; the later
			// dispose adds nothing, so this connection's disposal is reported once only.
			DbFactory.removeDbConnection(again, true);
			assertNull(DbFactory.getDbConnection(project));
			assertEquals(4, events.size());
			again.dispose();
			assertEquals(4, events.size());
		} finally {
			// Unregistering in finally stops the listener from collecting events of later tests if
			// an assertion fails.
			DbFactory.getLifecycleNotifier().unregister(listener);
		}
	}

	@Test
	public void noConnectionWithoutDbKindOrWhenClosed() throws Exception {
		TestDb.start();
		IProject project = TestDb.project("nokind");
		// With DBKIND set to null the project has no database kind, and the factory neither
		// creates nor caches a connection.
		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_DBKIND, null);
		assertNull(DbFactory.createDbConnection(project, null));
		assertNull(DbFactory.getDbConnection(project));

		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_DBKIND, DbKind.POSTGRESQL.toString());
		// DBKIND is restored first, so the closed project is the only reason left for the null
		// result.
		project.close(null);
		assertNull(DbFactory.createDbConnection(project, null));
	}
}
