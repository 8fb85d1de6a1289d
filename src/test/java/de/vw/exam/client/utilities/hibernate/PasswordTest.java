/*
 * Checks the password cipher of DbFactory and the project properties that carry it, then that a
 * property listener hears only real changes. The first test works on plain strings, then on a
 * project whose encrypted property it reads back both raw and decrypted; the second registers a
 * listener on the static ProjectLifecycleNotifier around two identical writes.
 */
package de.vw.exam.client.utilities.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.vw.exam.client.utilities.hibernate.example.Example;
import de.vw.exam.client.utilities.util.project.ProjectLifecycleNotifier;
import de.vw.exam.client.utilities.util.project.ProjectLifecycleNotifier.IProjectPropertyListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * Job 4: the protected password and the changes of project properties.
 */
public class PasswordTest {

	@Test
	public void passwordsAreEncryptedAndDecrypted() throws Exception {
		String hex = DbFactory.encryptString("Geheim-1");
		assertNotEquals("Geheim-1", hex);
		// The cipher text is exactly 16 uppercase hex digits, so the stored form is hex rather
		// than the plain text.
		assertTrue(hex.matches("[0-9A-F]{16}"));
		assertEquals("Geheim-1", DbFactory.decryptString(hex));
		// A null input encrypts to something that decrypts to the empty string, not to null.
		assertEquals("", DbFactory.decryptString(DbFactory.encryptString(null)));

		TestDb.start();
		IProject project = TestDb.project("passwords");
		String stored = DbFactory.encryptProjectProperty(project, DbConnection.PROPERTYKEY_PWD, "other");
		// encryptProjectProperty returns the value it stored, which is the raw property text read
		// back.
		assertEquals(stored, DbFactory.getProjectProperty(project, DbConnection.PROPERTYKEY_PWD));
		assertEquals("other", DbFactory.decryptProjectProperty(project, DbConnection.PROPERTYKEY_PWD));
		// A key never set decrypts to null, unlike the encrypted null above, which gives "".
		assertNull(DbFactory.decryptProjectProperty(project, "UNSET"));
	}

	@Test
	public void onlyChangedPropertiesAreTold() throws Exception {
		TestDb.start();
		IProject project = TestDb.project("told");
		List<String> told = new ArrayList<>();
		IProjectPropertyListener listener = (p, key, oldValue, newValue) -> told.add(p.getName() + ' ' + key + ' ' + oldValue + "->" + newValue);
		ProjectLifecycleNotifier.register(listener);
		try {
			DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_HOST, "elsewhere");
			// The second write stores the value already there, so it must not notify.
			DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_HOST, "elsewhere");
		} finally {
			// Unregistering in finally keeps the static listener from hearing later tests' writes
			// even when a set fails.
			ProjectLifecycleNotifier.unregister(listener);
		}
		// Exactly one entry is expected; its old value is Example.HOST because TestDb.project
		// stored it when creating the project.
		assertEquals("[told HOST " + Example.HOST + "->elsewhere]", told.toString());
		assertEquals("elsewhere", DbFactory.getProjectProperty(project, DbConnection.PROPERTYKEY_HOST));
	}
}
