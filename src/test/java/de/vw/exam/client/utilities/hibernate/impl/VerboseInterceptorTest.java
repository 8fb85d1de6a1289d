/*
 * Runs a plain Hibernate session with a DbVerboseInterceptorImpl and checks that its save and load
 * calls are printed to standard output. Output is captured by replacing System.out with a stream
 * over a byte buffer, which is restored in finally before the text is checked.
 */
package de.vw.exam.client.utilities.hibernate.impl;

import static org.junit.Assert.assertTrue;

import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.TestDb;
import de.vw.exam.client.utilities.hibernate.example.Item;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;

import org.hibernate.Session;
import org.junit.Test;

/**
 * Job 19: the verbose interceptor prints what Hibernate does.
 */
public class VerboseInterceptorTest {

	@SuppressWarnings("deprecation")
	@Test
	public void callsArePrinted() throws Exception {
		TestDb.start();
		DbConnection connection = TestDb.connect("verboseinterceptor");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush is on, so everything printed is in the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			Session session = connection.getSessionFactory().openSession(new DbVerboseInterceptorImpl());
			session.beginTransaction();
			Serializable id = session.save(new Item("verbose"));
			session.getTransaction().commit();
			// Clearing the session makes the following get load from the database, which triggers
			// the onLoad output.
			session.clear();
			session.get(Item.class, id);
			session.close();
		} finally {
			// Restores the console even if the session code throws, and disposes of the
			// connection.
			System.setOut(out);
			connection.dispose();
		}
		String text = printed.toString();
		assertTrue(text, text.contains("DbModelInterceptorImpl#onSave"));
		assertTrue(text, text.contains("DbModelInterceptorImpl#onLoad"));
		assertTrue(text, text.contains("verbose"));
	}
}
