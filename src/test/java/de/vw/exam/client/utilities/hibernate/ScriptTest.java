/*
 * Runs a script resource on a freshly connected schema and checks its effects with plain JDBC,
 * then feeds a two-statement script from memory whose second statement fails.
 */
package de.vw.exam.client.utilities.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.vw.exam.client.utilities.hibernate.example.Example;

import java.io.ByteArrayInputStream;

import org.eclipse.core.runtime.SubMonitor;
import org.hibernate.HibernateException;
import org.junit.Test;

/**
 * Job 10: SQL scripts with placeholders, blocks and ignored errors.
 */
public class ScriptTest {

	@Test
	public void scriptIsExecuted() throws Exception {
		TestDb.start();
		DbConnection connection = TestDb.connect("scripts");
		try {
			connection.executeScript(ScriptTest.class.getResource("script.sql"), false, null);
			// Row 1 of the script ends up owned by the connecting user, and two rows come from its
			// blocks.
			assertEquals(Example.USER, TestDb.query("select owner from scripts.script_test where id = 1"));
			assertEquals(2L, TestDb.query("select count(*) from scripts.script_test where owner = 'block'"));

			String failing = "insert into &SCHEMA.script_test values (4, 'four');\ninsert into &SCHEMA.no_such_table values (1);\n";
			try {
				// SubMonitor.convert(null) gives a usable monitor for this overload, which takes a
				// stream and a name.
				connection.executeScript(new ByteArrayInputStream(failing.getBytes()), "failing", false, SubMonitor.convert(null));
				fail("a failing statement outside IGNORE ends the script");
			} catch (HibernateException e) {
				// expected
			}
			// The first insert stays although the script failed, so earlier statements are not
			// undone.
			assertEquals("four", TestDb.query("select owner from scripts.script_test where id = 4"));
		} finally {
			connection.dispose();
		}
	}
}
