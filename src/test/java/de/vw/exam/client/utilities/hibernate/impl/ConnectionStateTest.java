/*
 * Checks how a DbConnection reports and recovers from lost or refused database access, how the
 * default user is guarded, and the texts of DbFactory's status helpers. The connection tests act
 * on PostgreSQL directly through TestDb.sql (revoking a role's login, ending its backends,
 * pointing at a dead port) or install a connection provider that refuses, then read the
 * connection's status code and message. Each test disposes its connection in finally, and the
 * first also drops the role and schema it made.
 */
package de.vw.exam.client.utilities.hibernate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.TestDb;
import de.vw.exam.client.utilities.hibernate.example.Item;
import de.vw.exam.client.utilities.util.user.Login;
import de.vw.exam.client.utilities.util.user.UserInfo;

import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.hibernate.HibernateException;
import org.junit.Test;

/**
 * Job 16: the state of a connection, lost and found again, a refusing connection provider, the default user and the
 * status texts.
 */
public class ConnectionStateTest {

	@Test
	public void connectionIsLostAndFoundAgain() throws Exception {
		TestDb.start();
		// The role owns its own schema; granting the role to the current user lets that user
		// create a schema owned by it.
		TestDb.sql("drop schema if exists flaky cascade", "drop role if exists exam_flaky",
				"create role exam_flaky login password 'flaky'", "grant exam_flaky to current_user",
				"create schema flaky authorization exam_flaky");
		// TestDb.project is used only for a project with settings; schema, user and password are
		// then switched to the flaky role.
		IProject project = TestDb.project("flakyproject");
		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_SCHEMA, "flaky");
		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_USER, "exam_flaky");
		DbFactory.encryptProjectProperty(project, DbConnection.PROPERTYKEY_PWD, "flaky");
		DbConnection connection = DbFactory.createDbConnection(project, null);
		try {
			connection.createSchema(null);
			assertTrue(connection.isConnected());
			assertFalse(connection.isInError());
			Item item = new Item("before the outage");
			TestDb.save(connection, item);

			// nologin stops new logins, and ending the role's backends cuts the connections
			// already open.
			TestDb.sql("alter role exam_flaky nologin",
					"select pg_terminate_backend(pid) from pg_stat_activity where usename = 'exam_flaky'");
			// Nothing else is called first, so isConnected itself finds the connection gone and
			// sets the disconnected status whose message names the role.
			assertFalse(connection.isConnected());
			assertTrue(connection.isInError());
			assertEquals(DbConnection.STATUS_CODE_DISCONNECTED, connection.getStatus().getCode());
			assertTrue(connection.getStatus().getMessage(), connection.getStatus().getMessage().contains("exam_flaky"));

			TestDb.sql("alter role exam_flaky login");
			// Once login is allowed again, isConnected alone finds the database and the status
			// returns to OK.
			assertTrue(connection.isConnected());
			assertTrue(connection.getStatus().isOK());
			DbSession session = connection.createSession();
			session.beginTransaction();
			// The row saved before the outage is still readable through a new session.
			assertEquals("before the outage", session.get(Item.class, item.getId()).getName());
			session.commitTransaction();
		} finally {
			connection.dispose();
			TestDb.sql("drop schema flaky cascade", "drop role exam_flaky");
		}
	}

	@Test
	public void unreachableDatabaseIsDisconnected() throws Exception {
		TestDb.start();
		IProject project = TestDb.project("unreachable");
		// Port 1 has no PostgreSQL, so creating the connection already ends disconnected with the
		// standard prefix.
		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_PORT, "1");
		DbConnection connection = DbFactory.createDbConnection(project, null);
		assertEquals(DbConnection.STATUS_CODE_DISCONNECTED, connection.getStatus().getCode());
		assertTrue(connection.getStatus().getMessage().startsWith("Database is not connected: "));
		assertFalse(connection.isConnected());
		connection.dispose();
	}

	@Test
	public void failingConnectionProviderRefusesWithItsReason() throws Exception {
		TestDb.start();
		Properties props = new Properties();
		// Hibernate's provider_class property names the provider, and a property keyed by that
		// class name carries the reason it refuses with.
		props.setProperty("hibernate.connection.provider_class", FailingConnectionProvider.class.getName());
		props.setProperty(FailingConnectionProvider.class.getName(), "Log in first");
		DbConnection connection = DbFactory.createDbConnection(TestDb.project("failing"), props, null);
		try {
			connection.createSchema(null);
			assertEquals(DbConnection.STATUS_CODE_DISCONNECTED, connection.getStatus().getCode());
			// The provider's reason is appended to the disconnected text.
			assertEquals("Database is not connected: Log in first", connection.getStatus().getMessage());
			DbSession session = connection.createSession();
			try {
				session.beginTransaction();
				fail("the provider refuses connections");
			} catch (HibernateException e) {
				// expected
			}
			// The failed beginTransaction leaves the session invalid and the status unchanged.
			assertFalse(session.isSessionValid());
			assertEquals(DbConnection.STATUS_CODE_DISCONNECTED, connection.getStatus().getCode());
			assertEquals("Database is not connected: Log in first", connection.getStatus().getMessage());
		} finally {
			connection.dispose();
		}
	}

	@Test
	public void defaultUserOnlyWithAuthorization() throws Exception {
		TestDb.start();
		DbConnection connection = TestDb.connect("defaultuser");
		try {
			// With no user set, the default is the logged-in user of Login.
			assertEquals(Login.instance().getUserInfo(), connection.getDefaultUserInfo());
			// A wrong authorization is ignored without error, so the default stays the same.
			connection.setDefaultUserInfo(new UserInfo("intruder"), "guess");
			assertEquals(Login.instance().getUserInfo(), connection.getDefaultUserInfo());
			connection.setDefaultUserInfo(new UserInfo("examiner"), DbConnectionImpl.AUTHORIZATION);
			assertEquals("examiner", connection.getDefaultUserInfo().getName());
			DbSession session = connection.createSession();
			// New sessions take their user name from the default user.
			assertEquals("examiner", session.getUserName());
			session.close();
		} finally {
			connection.dispose();
		}
	}

	@Test
	public void statusTextsComeFromTheMessages() {
		// The reason is trimmed; a blank or null reason gives the bare text with no colon.
		IStatus status = DbFactory.makeStatusDisconnected(" refused ");
		assertEquals(DbConnection.STATUS_CODE_DISCONNECTED, status.getCode());
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals("Database is not connected: refused", status.getMessage());
		assertEquals("Database is not connected", DbFactory.makeStatusDisconnected(" ").getMessage());
		assertEquals("Database is not connected", DbFactory.makeStatusDisconnected(null).getMessage());

		// The first argument is the model's version and the second the database's, so the message
		// names 1.0 as the schema's.
		status = DbFactory.makeStatusWrongSchemaVersion("2.0", "1.0");
		assertEquals(13, status.getCode());
		assertEquals("Database schema version 1.0 does not match version 2.0 of the model", status.getMessage());
		status = DbFactory.makeStatusOtherPluginSchema("mine", "theirs");
		assertEquals(15, status.getCode());
		assertEquals("Database schema belongs to theirs, not to mine", status.getMessage());
	}
}
