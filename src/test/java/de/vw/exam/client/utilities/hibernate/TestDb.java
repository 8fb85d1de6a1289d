package de.vw.exam.client.utilities.hibernate;

import de.vw.exam.client.utilities.hibernate.example.EclipseHost;
import de.vw.exam.client.utilities.hibernate.example.Example;
import de.vw.exam.client.utilities.hibernate.example.ExampleModelPlugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.core.resources.IProject;

/**
 * The tests' part of the host: the started plug-in, a fresh model plug-in, and a fresh PostgreSQL schema with a
 * workspace project of the same name per case.
 */
public final class TestDb {

	private TestDb() {
	}

	/**
	 * Starts the host (once) and registers a fresh model plug-in.
	 */
	public static ExampleModelPlugin start() throws Exception {
		EclipseHost.start();
		ExampleModelPlugin model = new ExampleModelPlugin();
		// The plug-in is registered under the same bundle name each time, so every test gets fresh
		// counters and settings.
		DbFactory.addHibernateModelPlugin(ExampleModelPlugin.BUNDLE_NAME, model);
		return model;
	}

	/**
	 * @return a project whose database settings point at the new, empty schema of that name
	 */
	public static IProject project(String schema) throws Exception {
		// The cascade drop and recreate give an empty schema. The name is concatenated unquoted,
		// so it must be a plain identifier, and the project takes the same name.
		sql("drop schema if exists " + schema + " cascade", "create schema " + schema); //$NON-NLS-1$ //$NON-NLS-2$
		return Example.createProject(schema, schema);
	}

	/**
	 * @return the connection of a new project on a new schema, with the model's tables created
	 */
	public static DbConnection connect(String schema) throws Exception {
		DbConnection connection = DbFactory.createDbConnection(project(schema), null);
		// The status after createSchema is not checked here. Callers check it where it matters.
		connection.createSchema(null);
		return connection;
	}

	/**
	 * Saves the entities in a new session of the connection and commits.
	 */
	public static void save(DbConnection connection, IEntity... entities) {
		DbSession session = connection.createSession();
		session.beginTransaction();
		for (IEntity entity : entities) {
			session.save(entity);
		}
		session.commitTransaction();
	}

	public static Connection jdbc() throws SQLException {
		// Plain JDBC, outside Hibernate, with the same settings as the example projects.
		String url = DbKind.POSTGRESQL.getURL(Example.HOST, Example.PORT, Example.DATABASE, null);
		return DriverManager.getConnection(url, Example.USER, Example.PASSWORD);
	}

	public static void sql(String... statements) throws SQLException {
		// Opens one JDBC connection per call and closes it afterwards. Statements run in the given
		// order under JDBC's default auto-commit.
		try (Connection c = jdbc(); Statement s = c.createStatement()) {
			for (String statement : statements) {
				s.execute(statement);
			}
		}
	}

	/**
	 * @return the first column of the first row
	 */
	public static Object query(String sql) throws SQLException {
		try (Connection c = jdbc(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			// Returns null when there is no row.
			return rs.next() ? rs.getObject(1) : null;
		}
	}
}
