/*
 * Saves an Item and a Note, changes the item's name by plain SQL behind Hibernate, and reloads
 * both through DbConnectionUtil with a ReloadingCallable. The fresh copies come from a different
 * session and show the database's value. A reload empties the callable, and the last calls check
 * the two cases that give nothing back.
 */
package de.vw.exam.client.utilities.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import de.vw.exam.client.utilities.hibernate.example.Item;
import de.vw.exam.client.utilities.hibernate.example.Note;
import de.vw.exam.client.utilities.util.log.Logger;

import java.util.List;

import org.junit.Test;

/**
 * Job 17: fresh copies of entities from a new session of the project's connection.
 */
public class ReloadTest {

	private static final Logger LOG = new Logger("ReloadTest");

	@Test
	public void entitiesAreReloaded() throws Exception {
		TestDb.start();
		DbConnection connection = TestDb.connect("reload");
		try {
			Item item = new Item("old name");
			Note note = new Note("note");
			TestDb.save(connection, item, note);
			DbSession session = item.getDbSession();
			// The update bypasses the session, so only a real reload can show "new name".
			TestDb.sql("update reload.item set name = 'new name'");

			ReloadingCallable callable = new ReloadingCallable();
			callable.add(Item.class, item);
			// add takes a single entity or an array of them.
			callable.add(Note.class, new Note[] { note });
			List<IEntity> fresh = DbConnectionUtil.reloadFromProjectDbConnection(connection, callable, LOG);
			assertEquals(2, fresh.size());
			// The order of the result is not relied on.
			Item reloaded = (Item) (fresh.get(0) instanceof Item ? fresh.get(0) : fresh.get(1));
			assertNotSame(item, reloaded);
			assertEquals("new name", reloaded.getName());
			assertNotSame(session, reloaded.getDbSession());
			// The reload consumed the entries, so the callable is empty afterward.
			assertEquals(0, callable.size());

			// the mistakes it checks: nothing to reload, no connection
			assertTrue(DbConnectionUtil.reloadFromProjectDbConnection(connection, callable, LOG).isEmpty());
			callable.add(Item.class, item);
			// With a null connection the result is empty rather than an exception, though the
			// callable holds an entry again.
			assertTrue(DbConnectionUtil.reloadFromProjectDbConnection(null, callable, LOG).isEmpty());
		} finally {
			connection.dispose();
		}
	}
}
