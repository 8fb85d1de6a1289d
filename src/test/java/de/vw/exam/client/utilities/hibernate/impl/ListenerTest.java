/*
 * Checks that a session listener named in a project property and one named in the model's
 * configuration are both created, registered on a new connection and called for every session
 * event. Both listener classes write into the shared static EVENTS list through record, which also
 * checks that each event came from the first session seen. The test clears EVENTS and expected
 * after schema creation. It then drives one session through creation, a user change, a save, a
 * reload and a close, and compares the whole recorded sequence.
 */
package de.vw.exam.client.utilities.hibernate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.TestDb;
import de.vw.exam.client.utilities.hibernate.example.ExampleModelPlugin;
import de.vw.exam.client.utilities.hibernate.example.Item;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionListener;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionOnPreFlushListener;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionOnPreLoadListener;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionOnSaveListener;
import de.vw.exam.client.utilities.util.user.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.hibernate.type.Type;
import org.junit.Test;

/**
 * Job 13: listeners named by the project and the configuration are created, registered and called.
 */
public class ListenerTest {

	/**
	 * Shared by both listener instances and the test, so the order of entries is the order of
	 * calls across both listeners; the test clears it before each phase it checks.
	 */
	static final List<String> EVENTS = new ArrayList<>();

	/**
	 * The first session any listener reports; it is reset to null so that the next reported
	 * session becomes the reference.
	 */
	static DbSession expected;

	/**
	 * Adds the event text, with a suffix when the session differs from the first one seen; for
	 * example, a second session's close is stored as "sessionClosed of another session", and the
	 * exact-list assertion would then fail.
	 */
	private static void record(String event, DbSession session) {
		if (expected == null) {
			expected = session;
		}
		EVENTS.add(event + (session == expected ? "" : " of another session"));
	}

	/** Named in the project property. */
	public static class RecordingListener implements DbSessionListener, DbSessionOnPreLoadListener, DbSessionOnSaveListener,
			DbSessionOnPreFlushListener {

		/**
		 * Registers the one instance for all four kinds of event, so each kind is recorded once
		 * per instance.
		 */
		@Override
		public void registerAt(DbConnection connection) {
			connection.addSessionListener(this);
			connection.addSessionOnPreLoadListener(this);
			connection.addSessionOnSaveListener(this);
			connection.addSessionOnPreFlushListener(this);
		}

		/**
		 * Removes the instance from the same four lists that registerAt added it to.
		 */
		@Override
		public void cancelRegistrationAt(DbConnection connection) {
			connection.removeSessionListener(this);
			connection.removeSessionOnPreLoadListener(this);
			connection.removeSessionOnSaveListener(this);
			connection.removeSessionOnPreFlushListener(this);
		}

		@Override
		public void sandBoxNameChanged(DbSession session) {
			// not asked for here
		}

		@Override
		public void userNameChanged(DbSession session) {
			record("userNameChanged " + session.getUserName(), session);
		}

		@Override
		public void sessionCreated(DbSession session) {
			record("sessionCreated", session);
		}

		@Override
		public void sessionClosed(DbSession session) {
			record("sessionClosed", session);
		}

		@Override
		public boolean onPreLoad(DbSession session, Object object, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
			record("onPreLoad " + object.getClass().getSimpleName(), session);
			// Returns false after recording; the test only needs the call itself.
			return false;
		}

		@Override
		public boolean onSave(DbSession session, Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
			record("onSave " + entity.getClass().getSimpleName(), session);
			return false;
		}

		@Override
		public void onPreFlush(DbSession session, Iterator<Object> entities) {
			// Records whether the flush had any entities, so "onPreFlush true" shows that the
			// flush carried the saved or loaded item.
			record("onPreFlush " + entities.hasNext(), session);
		}
	}

	/** Named in the configuration. */
	public static class ConfiguredListener extends RecordingListener {

		/**
		 * Overridden only here, so creation is the one event the two listeners record under
		 * different texts; every other event appears twice with the same text.
		 */
		@Override
		public void sessionCreated(DbSession session) {
			record("configured sessionCreated", session);
		}
	}

	@Test
	public void namedListenersAreCalled() throws Exception {
		ExampleModelPlugin model = TestDb.start();
		// Names the listener class in the model's configuration, in addition to the one named in
		// the project property below.
		model.dbListeners = ConfiguredListener.class.getName();
		IProject project = TestDb.project("listeners");
		DbFactory.setProjectProperty(project, DbConnection.PROPERTYKEY_DBLISTENERS, RecordingListener.class.getName());
		DbConnection connection = DbFactory.createDbConnection(project, null);
		try {
			connection.createSchema(null);
			// Creating the schema may fire events, so the list and the reference session are reset
			// only afterwards.
			EVENTS.clear();
			expected = null;

			DbSession session = connection.createSession();
			// The new session must be the first one reported to any listener.
			assertEquals(session, expected);
			// One creation event from each of the two registered listeners.
			assertEquals(2, EVENTS.size());
			assertTrue(EVENTS.toString(), EVENTS.contains("sessionCreated") && EVENTS.contains("configured sessionCreated"));
			EVENTS.clear();
			session.setUserInfo(new UserInfo("examiner"), DbConnectionImpl.AUTHORIZATION);
			// Keeps the session open after the first commit so a second transaction can reload the
			// item.
			session.setAutoCloseAtCommit(false);
			session.beginTransaction();
			Item item = new Item("listened");
			session.save(item);
			session.commitTransaction();
			session.beginTransaction();
			// Evicting the item forces the query to load it again, which triggers onPreLoad.
			session.getSession().evict(item);
			Item loaded = (Item) session.getNamedQuery("itemsByName").setParameter("name", "listened").uniqueResult();
			// MaintainingIPersistentObjectListener hands the session to the loaded entity
			assertEquals(session, loaded.getDbSession());
			session.commitTransaction();
			session.close();
			// Each event appears twice, once per listener, and none carries the other-session
			// suffix: two for the user change, then save and flush in the first transaction, load
			// and flush in the second, then close.
			assertEquals("[userNameChanged examiner, userNameChanged examiner, onSave Item, onSave Item, onPreFlush true, onPreFlush true, "
					+ "onPreLoad Item, onPreLoad Item, onPreFlush true, onPreFlush true, sessionClosed, sessionClosed]", EVENTS.toString());
		} finally {
			connection.dispose();
		}
	}
}
