/*
 * Runs the plug-in outside the application: main starts the Equinox host, registers
 * ExampleModelPlugin with DbFactory, stores database settings in a workspace project, opens a
 * DbConnection, creates the schema when none exists, saves two items and reads them in a second
 * session. createProject is also what the tests use to point a project at a schema, and the
 * constants here give TestDb its JDBC settings. The host is stopped in the finally block, so a
 * failing step still shuts Equinox down.
 */
package de.vw.exam.client.utilities.hibernate.example;

import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbKind;
import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Starts the plug-in in its host, connects a workspace project to PostgreSQL, saves two items and reads them back.
 * The database settings come from the system properties exam.db.host, .port, .name, .schema, .user, .password.
 */
public class Example {

	/**
	 * Each setting is read once when the class loads; a -D flag changes it, otherwise the default
	 * applies.
	 */
	public static final String HOST = System.getProperty("exam.db.host", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String PORT = System.getProperty("exam.db.port", "5432"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String DATABASE = System.getProperty("exam.db.name", "exam"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String SCHEMA = System.getProperty("exam.db.schema", "public"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String USER = System.getProperty("exam.db.user", "exam"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final String PASSWORD = System.getProperty("exam.db.password", "exam"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Creates (or opens) the workspace project and stores the database settings in it, as the application does.
	 */
	public static IProject createProject(String name, String schema) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// create fails on an existing project, so it runs only when the project is missing; open
		// then runs in both cases, since an existing project may be closed.
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		// Each value overwrites what an earlier call stored, so calling again with the same name
		// points the project at the new schema.
		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_DBKIND, DbKind.POSTGRESQL.toString());
		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_HOST, HOST);
		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_PORT, PORT);
		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_SERVICE_OR_SID, DATABASE);
		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_SCHEMA, schema);
		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_USER, USER);
		// The password goes through encryptProjectProperty so that it can be read back with
		// decryptProjectProperty.
		DbFactory.encryptProjectProperty(project, DbConnection.PROPERTYKEY_PWD, PASSWORD);
		// This names the bundle under which main and TestDb.start register the model, which ties
		// the project to ExampleModelPlugin.
		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_DBPLUGINBUNDLENAME, ExampleModelPlugin.BUNDLE_NAME);
		return project;
	}

	public static void main(String[] args) throws Exception {
		EclipseHost.start();
		try {
			DbFactory.addHibernateModelPlugin(ExampleModelPlugin.BUNDLE_NAME, new ExampleModelPlugin());
			IProject project = createProject("example", SCHEMA); //$NON-NLS-1$

			NullProgressMonitor monitor = new NullProgressMonitor();
			DbConnection connection = DbFactory.createDbConnection(project, monitor);
			// Only a missing schema is repaired here; other error codes pass through to the
			// printed status.
			if (connection.getStatus().getCode() == DbConnection.STATUS_CODE_NO_SCHEMA) {
				System.out.println("Creating the schema: " + connection.getStatus().getMessage()); //$NON-NLS-1$
				connection.createSchema(monitor);
			}

			DbSession session = connection.createSession();
			session.beginTransaction();
			Item first = new Item("first item"); //$NON-NLS-1$
			Item second = new Item("second item"); //$NON-NLS-1$
			session.save(first);
			session.save(second);
			session.commitTransaction();

			// A second session reads the rows, so the values come from the database rather than
			// from the first session's objects.
			DbSession reading = connection.createSession();
			reading.beginTransaction();
			System.out.println("Read back: " + reading.get(Item.class, first.getId())); //$NON-NLS-1$
			System.out.println("Read back: " + reading.get(Item.class, second.getId())); //$NON-NLS-1$
			reading.commitTransaction();
			System.out.println("Connection status: " + connection.getStatus()); //$NON-NLS-1$

			connection.dispose();
		} finally {
			EclipseHost.stop();
		}
	}
}
