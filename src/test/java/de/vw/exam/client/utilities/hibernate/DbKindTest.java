/*
 * Checks the fixed data of each DbKind, and that Oracle projects described by a ProjectStub
 * instead of a workspace project get as far as an attempted connection. The first test traces the
 * URL format of each kind, including the TNS alias form that ORACLE_SERVICE builds when host and
 * port are both empty or null. The second stores an encrypted password in the stub, expects the
 * factory to decrypt it, and expects a disconnected connection.
 */
package de.vw.exam.client.utilities.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.vw.exam.client.utilities.hibernate.example.ExampleModelPlugin;
import de.vw.exam.client.utilities.hibernate.project.ProjectStub;

import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.Test;

/**
 * Job 3: the kinds of database and the settings of a project without a workspace.
 */
public class DbKindTest {

	@Test
	public void urlsDriversDialectsAndPorts() throws Exception {
		// Every kind ignores the schema "s": PostgreSQL builds //host:port/database, ORACLE_SID
		// host:port:SID and ORACLE_SERVICE //host:port/service.
		assertEquals("jdbc:postgresql://db:5433/exam", DbKind.POSTGRESQL.getURL("db", "5433", "exam", "s"));
		assertEquals("org.postgresql.Driver", DbKind.POSTGRESQL.getJDBCDriver());
		assertEquals(PostgreSQLDialect.class.getName(), DbKind.POSTGRESQL.getDialect());
		assertEquals(5432, DbKind.POSTGRESQL.getDefaultPort());

		assertEquals("jdbc:oracle:thin:@db:1521:ORCL", DbKind.ORACLE_SID.getURL("db", "1521", "ORCL", "s"));
		assertEquals("jdbc:oracle:thin:@//db:1522/EXAM", DbKind.ORACLE_SERVICE.getURL("db", "1522", "EXAM", "s"));
		assertEquals("jdbc:oracle:thin:@EXAMTNS", DbKind.ORACLE_SERVICE.getURL("", "", "EXAMTNS", "s"));
		assertEquals("jdbc:oracle:thin:@EXAMTNS", DbKind.ORACLE_SERVICE.getURL(null, null, "EXAMTNS", "s"));
		for (DbKind kind : new DbKind[] { DbKind.ORACLE_SID, DbKind.ORACLE_SERVICE }) {
			assertEquals(ExamOracleDialect.class.getName(), kind.getDialect());
			assertEquals(1521, kind.getDefaultPort());
			// Loading the driver class by name fails the test if the Oracle JDBC driver is not on
			// the test classpath.
			Class.forName(kind.getJDBCDriver());
		}
		for (DbKind kind : DbKind.values()) {
			// DBKIND stores the enum name, so every name must parse back to the same constant.
			assertEquals(kind, DbKind.valueOf(kind.toString()));
		}
	}

	@Test
	public void oracleProjectsReachTheConnectionAttempt() throws Exception {
		TestDb.start();
		String pwd = DbFactory.encryptString("exam");
		// Port 1 on localhost is not expected to answer, so the connection attempt fails and
		// leaves the status disconnected.
		ProjectStub sid = new ProjectStub(DbKind.ORACLE_SID, ExampleModelPlugin.BUNDLE_NAME, "localhost", 1, "ORCL",
				"exam", "exam", pwd);
		assertEquals("ORACLE_SID", DbFactory.getProjectProperty(sid, DbConnection.PROPERTYKEY_DBKIND));
		assertEquals("exam", DbFactory.decryptProjectProperty(sid, DbConnection.PROPERTYKEY_PWD));

		DbConnection connection = DbFactory.createDbConnection(sid, null);
		assertEquals(DbConnection.STATUS_CODE_DISCONNECTED, connection.getStatus().getCode());
		assertEquals(DbKind.ORACLE_SID, connection.getDbKind());
		assertFalse(connection.isConnected());
		connection.dispose();

		// a TNS alias of the tnsnames.ora in TNS_ADMIN
		ProjectStub tns = new ProjectStub(DbKind.ORACLE_SERVICE, ExampleModelPlugin.BUNDLE_NAME, null, -1, "EXAMTNS",
				"exam", "exam", pwd);
		// With host null and the port -1 stored as "", both are empty, so ORACLE_SERVICE builds
		// the alias URL jdbc:oracle:thin:@EXAMTNS.
		assertEquals("", DbFactory.getProjectProperty(tns, DbConnection.PROPERTYKEY_PORT));
		connection = DbFactory.createDbConnection(tns, null);
		assertEquals(DbConnection.STATUS_CODE_DISCONNECTED, connection.getStatus().getCode());
		connection.dispose();
	}
}
