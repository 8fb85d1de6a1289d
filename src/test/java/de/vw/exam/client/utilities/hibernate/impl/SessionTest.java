/*
 * Exercises database sessions obtained from a connection: saving, updating, loading, deleting,
 * flushing, committing and rolling back, how auto-close and auto-flush at commit change the
 * outcome, and how a session reports its status. Every test gets a fresh connection from connect
 * and disposes of it afterwards. Results are checked through separate SQL queries in TestDb, so
 * each assertion sees what was actually written to the database. Further tests cover failing
 * commits, a flush veto from a listener, changing the user only with the right authorization, and
 * the current session being bound to its thread.
 */
package de.vw.exam.client.utilities.hibernate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.TestDb;
import de.vw.exam.client.utilities.hibernate.VetoException;
import de.vw.exam.client.utilities.hibernate.example.Item;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionOnPreFlushListener;
import de.vw.exam.client.utilities.util.user.UserInfo;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.AssertionFailedException;
import org.hibernate.HibernateException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 11: sessions and their transactions.
 */
public class SessionTest {

	/**
	 * Created anew for each test by connect and released by dispose.
	 */
	private DbConnection connection;

	@Before
	public void connect() throws Exception {
		TestDb.start();
		connection = TestDb.connect("sessions");
	}

	@After
	public void dispose() {
		connection.dispose();
	}

	/**
	 * Reads the name through a separate query instead of the session, so the result shows only
	 * what reached the database.
	 */
	private Object name(Item item) throws Exception {
		return TestDb.query("select name from sessions.item where id = " + item.getId());
	}

	@Test
	public void saveGetUpdateDelete() throws Exception {
		DbSession session = connection.createSession();
		assertFalse(session.isInsideTransaction());
		session.beginTransaction();
		assertTrue(session.isInsideTransaction());
		Item item = new Item("saved");
		session.save(item);
		assertSame(session, item.getDbSession());
		session.commitTransaction();
		// By default a commit also closes the session, so it is no longer valid afterwards.
		assertFalse("closed at commit", session.isSessionValid());
		assertSame(DbSession.STATUS_CLOSED, session.getStatus());
		assertEquals("saved", name(item));

		// update of the detached item
		DbSession other = connection.createSession();
		// Without this the commit below would close the session and the later transaction could
		// not run on it.
		other.setAutoCloseAtCommit(false);
		other.beginTransaction();
		item.setName("updated");
		other.update(item);
		other.commitTransaction();
		assertTrue(other.isSessionValid());
		assertEquals("updated", name(item));

		other.beginTransaction();
		Item loaded = other.get(Item.class, item.getId());
		// Reloading an object already in the session returns the same instance.
		assertSame(loaded, other.reload(loaded));
		assertSame(other, loaded.getDbSession());
		loaded.setName("flushed at commit");
		other.delete(loaded);
		assertTrue(other.isObjectNewOrDeleted(loaded));
		// The delete has not been flushed yet, so SQL in the same session still finds the one row.
		assertEquals(1, other.createSQLQuery("select id from &SCHEMA.item").list().size());
		other.flush();
		// After the explicit flush, the row is gone inside the still-open transaction.
		assertEquals(0, other.createSQLQuery("select id from &SCHEMA.item").list().size());
		// The rollback restores the row and leaves the session invalid even though auto-close at
		// commit is off, so the rename to "flushed at commit" is never stored.
		other.rollbackTransaction();
		assertFalse(other.isSessionValid());
		assertEquals("updated", name(item));
	}

	@Test
	public void rollbackAndManualFlush() throws Exception {
		Item item = new Item("kept");
		TestDb.save(connection, item);

		DbSession session = connection.createSession();
		session.beginTransaction();
		session.save(new Item("rolled back"));
		session.rollbackTransaction();
		// Only the "kept" item exists; the rolled-back insert left no row.
		assertEquals(1L, TestDb.query("select count(*) from sessions.item"));

		session = connection.createSession();
		// With auto-flush off, the commit writes nothing, so the change to the loaded item is
		// lost.
		session.setAutoFlushAtCommit(false);
		session.beginTransaction();
		session.get(Item.class, item.getId()).setName("not flushed");
		session.commitTransaction();
		assertEquals("kept", name(item));

		session = connection.createSession();
		session.beginTransaction();
		session.save(new Item("rollback only"));
		// Marking the transaction rollback-only makes the commit below end in COMMIT_FAILED
		// without throwing, and the saved item is not stored.
		session.setRollbackOnly();
		assertSame(DbSession.STATUS_ROLLBACK_ONLY, session.getStatus());
		session.commitTransaction();
		assertSame(DbSession.STATUS_COMMIT_FAILED, session.getStatus());
		assertEquals(1L, TestDb.query("select count(*) from sessions.item"));
	}

	@Test
	public void failingCommitAndVeto() throws Exception {
		Item item = new Item("first");
		TestDb.save(connection, item);

		DbSession session = connection.createSession();
		session.beginTransaction();
		Item twin = new Item("twin");
		// Giving the twin the stored item's id makes the replicated insert clash at commit, which
		// throws a HibernateException.
		twin.setId((Long) item.getId());
		session.getSession().replicate(twin, org.hibernate.ReplicationMode.EXCEPTION);
		try {
			session.commitTransaction();
			fail("a duplicate id fails the commit");
		} catch (HibernateException e) {
			assertSame(DbSession.STATUS_COMMIT_FAILED, session.getStatus());
			assertFalse(session.isSessionValid());
		}
		// After the failed commit the connection holds no session.
		assertNull(connection.peekSession("failed commit"));

		// A pre-flush listener that always throws, so the commit fails when it flushes and the
		// exception reaches the caller unchanged.
		DbSessionOnPreFlushListener veto = new DbSessionOnPreFlushListener() {
			@Override
			public void onPreFlush(DbSession dbSession, Iterator<Object> entities) {
				throw new VetoException("not today");
			}

			@Override
			public void registerAt(DbConnection c) {
				c.addSessionOnPreFlushListener(this);
			}

			@Override
			public void cancelRegistrationAt(DbConnection c) {
				c.removeSessionOnPreFlushListener(this);
			}
		};
		veto.registerAt(connection);
		session = connection.createSession();
		session.beginTransaction();
		session.save(new Item("vetoed"));
		try {
			session.commitTransaction();
			fail("the listener vetoes");
		} catch (VetoException e) {
			assertEquals("not today", e.getMessage());
		} finally {
			// Unregistered in finally so the veto does not reach any later session on this
			// connection.
			veto.cancelRegistrationAt(connection);
		}
		assertSame(DbSession.STATUS_COMMIT_FAILED, session.getStatus());
		// Still one row: neither the duplicate nor the vetoed item was stored.
		assertEquals(1L, TestDb.query("select count(*) from sessions.item"));
	}

	@Test
	public void userInfoOnlyWithAuthorization() {
		DbSession session = connection.createSession();
		String user = session.getUserName();
		// A wrong authorization string is ignored without an error and the user name stays as it
		// was.
		session.setUserInfo(new UserInfo("intruder"), "guess");
		assertEquals(user, session.getUserName());
		session.setUserInfo(new UserInfo("examiner"), DbConnectionImpl.AUTHORIZATION);
		assertEquals("examiner", session.getUserInfo().getName());
		session.beginTransaction();
		try {
			// Inside a transaction the user cannot be changed, even with the right authorization;
			// the call fails with an AssertionFailedException.
			session.setUserInfo(new UserInfo("later"), DbConnectionImpl.AUTHORIZATION);
			fail("no change inside a transaction");
		} catch (AssertionFailedException e) {
			// expected
		}
		session.rollbackTransaction();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void currentSessionAndOtherThreads() throws Exception {
		DbSession current = connection.getCurrentSession();
		assertSame(current, connection.getCurrentSession());
		assertSame(current, DbSessionImpl.getDbSession(current.getSession()));
		// A session opened directly from the factory has no DbSession attached, so the lookup
		// gives null.
		assertNull(DbSessionImpl.getDbSession(connection.getSessionFactory().openSession()));

		AtomicReference<Throwable> refused = new AtomicReference<>();
		// Using the current session from another thread is refused with an
		// AssertionFailedException, which the thread stores for the check below.
		Thread thread = new Thread(() -> {
			try {
				current.get(Item.class, 1L);
			} catch (Throwable t) {
				refused.set(t);
			}
		});
		thread.start();
		// Joining before the check makes sure the thread has finished and its result is visible.
		thread.join();
		assertTrue(refused.get() instanceof AssertionFailedException);

		current.close();
		// Once the current session is closed, the next call returns a new one.
		DbSession next = connection.getCurrentSession();
		assertNotSame(current, next);
		assertNotNull(next);
		next.close();
	}
}
