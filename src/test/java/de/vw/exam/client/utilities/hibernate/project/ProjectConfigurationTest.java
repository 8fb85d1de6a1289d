/*
 * Checks that a project's database properties are written to its configuration file, can be read
 * and changed there, and are copied back into the project. A new project has no file. Syncing from
 * the project creates it with the schema and the password. Writing a property to the file leaves
 * the project property unchanged until the file is synced back into the project.
 */
package de.vw.exam.client.utilities.hibernate.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.TestDb;
import de.vw.exam.client.utilities.hibernate.example.Example;
import de.vw.exam.client.utilities.hibernate.project.configuration.ProjectConfigurationHelper;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * Job 18: a project's properties kept in its configuration file.
 */
public class ProjectConfigurationTest {

	@Test
	public void propertiesGoToTheFileAndBack() throws Exception {
		TestDb.start();
		IProject project = TestDb.project("configured");
		assertFalse(ProjectConfigurationHelper.isProjectConfigurationFileExisting(project));
		// Without a file there is nothing to read, so the lookup gives null.
		assertNull(ProjectConfigurationHelper.readReportPropertyFromConfigurationFile(project, "HOST"));

		ProjectConfigurationHelper.syncProjectConfigurationFromOpenedProjectToFile(project);
		assertTrue(ProjectConfigurationHelper.getProjectConfigurationFile(project).isFile());
		assertEquals("configured", ProjectConfigurationHelper.readReportPropertyFromConfigurationFile(project, "SCHEMA"));
		// The password restored from the file matches the one stored in the project.
		assertEquals(DbFactory.getProjectProperty(project, "PWD"), ProjectConfigurationHelper.restoreFromFile(project).getPwd());

		ProjectConfigurationHelper.writeReportPropertyIntoConfigurationFile(project, "HOST", "dbhost");
		assertEquals("dbhost", ProjectConfigurationHelper.readReportPropertyFromConfigurationFile(project, "HOST"));
		// Writing to the file alone leaves the project's host unchanged.
		assertEquals(Example.HOST, DbFactory.getProjectProperty(project, DbConnection.PROPERTYKEY_HOST));

		// Copies the file's values into the project, so the new host arrives and the schema stays
		// the same.
		ProjectConfigurationHelper.syncProjectConfigurationFromFileToClosedProject(project);
		assertEquals("dbhost", DbFactory.getProjectProperty(project, DbConnection.PROPERTYKEY_HOST));
		assertEquals("configured", DbFactory.getProjectProperty(project, DbConnection.PROPERTYKEY_SCHEMA));
	}
}
