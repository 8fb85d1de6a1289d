/*
 * Checks how a DbConnection judges the schema it finds: empty, created by the model, foreign
 * because of another plug-in's indicator table, or of the model's own kind. Each test gets a fresh
 * schema and project through TestDb, builds the connection from the project and reads its status,
 * its relevant tables and its schema kind.
 */
package de.vw.exam.client.utilities.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.vw.exam.client.utilities.hibernate.example.ExampleModelPlugin;

import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * Job 8: the schema's status, its creation and the tables that tell whose schema it is.
 */
public class SchemaTest {

	@Test
	public void emptySchemaIsCreated() throws Exception {
		TestDb.start();
		DbConnection connection = DbFactory.createDbConnection(TestDb.project("empty"), null);
		// An empty schema yields STATUS_CODE_NO_SCHEMA, which counts as an error.
		assertEquals(DbConnection.STATUS_CODE_NO_SCHEMA, connection.getStatus().getCode());
		assertTrue(connection.isInError());
		assertEquals("[]", connection.getExistingRelevantTables().toString());

		connection.createSchema(null);
		assertTrue(connection.getStatus().isOK());
		// Only the hi/lo id table is listed as relevant, not the model's item and note tables, and
		// the plain model has an empty schema kind.
		assertEquals("[hibernate_unique_key]", connection.getExistingRelevantTables().toString());
		assertEquals("", connection.getDbSchemaKind());

		// a missing table found by the validation after a DDL script: the id table tells of some Hibernate plug-in
		TestDb.sql("drop table empty.note");
		URL script = SchemaTest.class.getResource("script.sql");
		// true asks for validation after the script; with note dropped it fails, and the id table
		// alone makes it report an unknown Hibernate-based plug-in with code 15, the code
		// makeStatusOtherPluginSchema gives.
		connection.executeScript(script, true, null);
		assertEquals(15, connection.getStatus().getCode());
		assertTrue(connection.getStatus().getMessage().contains("Unknown Plugin based on Hibernate"));
		connection.dispose();
	}

	@Test
	public void tablesOfAnotherPlugin() throws Exception {
		TestDb.start();
		IProject project = TestDb.project("otherplugin");
		// A table named ExamModel marks the schema as another plug-in's, so the connection reports
		// code 15 and names that plug-in.
		TestDb.sql("create table otherplugin.ExamModel (id int)");
		DbConnection connection = DbFactory.createDbConnection(project, null);
		assertEquals(15, connection.getStatus().getCode());
		assertTrue(connection.getStatus().getMessage(), connection.getStatus().getMessage().contains("de.exam.datamodel"));
		assertEquals("[ExamModel]", connection.getExistingRelevantTables().toString());
		connection.dispose();
	}

	@Test
	public void ownIndicatorTableGivesTheSchemaKind() throws Exception {
		ExampleModelPlugin model = TestDb.start();
		// Renaming the freshly registered model after start works because getName reads the
		// volatile field on each call.
		model.name = "de.vw.exam.client.report.datamodel";
		IProject project = TestDb.project("ownkind");
		TestDb.sql("create table ownkind.reportmodel (id int)");
		DbConnection connection = DbFactory.createDbConnection(project, null);
		connection.createSchema(null);
		assertTrue(connection.getStatus().isOK());
		// Under that name the reportmodel table counts as the model's own indicator, so the schema
		// is accepted and its kind is that table's name.
		assertEquals("reportmodel", connection.getDbSchemaKind());
		assertEquals("[reportmodel, hibernate_unique_key]", connection.getExistingRelevantTables().toString());
		connection.dispose();
	}
}
