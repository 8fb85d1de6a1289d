package de.vw.exam.client.utilities.hibernate.impl;

import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbKind;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IEntity;
import de.vw.exam.client.utilities.hibernate.VetoException;
import de.vw.exam.client.utilities.hibernate.internal.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.log.Tracer;
import de.vw.exam.client.utilities.util.user.UserInfo;
import de.vw.exam.shared.common.util.datatypes.Pair;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.hibernate.CallbackException;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.id.GUIDGenerator;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.UUIDHexGenerator;
import org.hibernate.impl.SessionImpl;

/** internal implementation of {@link DbSession} with all needed functions */
public class DbSessionImpl implements DbSession {
	/** trace facility */
	private final static Tracer TRC = Log.tracer();

	/** log facility */
	private final static Logger LOG = Log.logger();

	/** all known sessions of all {@link DbConnection}s. Needed for error diagnosis only. */
	private final static ConcurrentHashMap<DbSessionImpl, Object> EXISTING_SESSIONS = new ConcurrentHashMap<DbSessionImpl, Object>(50);

	/** The {@link DbSession} of each Hibernate session, kept beside the final {@link SessionImpl}. */
	static final Map<Session, WeakReference<DbSessionImpl>> OTHER_OBJECTS = Collections.synchronizedMap(new WeakHashMap<Session, WeakReference<DbSessionImpl>>());

	/**
	 * The corresponding {@link DbConnection}.
	 */
	private final DbConnectionImpl connection;

	/** The corresponding Hibernate {@link SessionImpl}. */
	private final SessionImpl session;

	/** The creating thread. Is used to ensure that every call stays in the same thread */
	private final WeakReference<Thread> thread;

	/** Information about who has created this session. */
	final String creator;

	/** We'll hand out this weak references. */
	private final WeakReference<DbSessionImpl> weakReference = new WeakReference<DbSessionImpl>(this);

	/** Who can do what */
	private UserInfo userInfo;

	/** Status, whether everything is ok */
	private IStatus status = Status.OK_STATUS;

	/** start of the current transaction, truncated to seconds, or <code>null</code>. */
	private Date transactionTimestamp = null;

	/** 
	 * The global timestamp base for composing different timestamps during one second.
	 * The timestamps have 1000th seconds as their units.
	 */
	private static final AtomicLong LAST_TX_TIMESTAMP_UNIQUE = new AtomicLong(System.currentTimeMillis());

	/** unique timestamp of the current transaction. */
	private long transactionTimestampUnique =  LAST_TX_TIMESTAMP_UNIQUE.getAndIncrement();

	/**
	 * If set, there is a {@link #close()} after {@link #commitTransaction()}.
	 * <p/>
	 * 
	 * @note if you use the same object for several distinct tasks, a {@link #close()} here will
	 * result in false reads on later transactions.
	 * @note if you do not {@link #close()}, all <i>N-1</i> saved objects will lie around in the
	 * Hibernate cache, unknown by you.
	 */
	private boolean autoClose = true;

	/**
	 * If set, there is a {@link #flush()} at {@link #commitTransaction()}.
	 */
	private boolean autoFlush = true;

	/** 
	 * Flag, whether session is marked to be rolled back only.
	 * @see #setRollbackOnly 
	 */
	private boolean rollbackOnly = false;

	/** flag whether the closed handling was done */
	private boolean closed = false;

	/**
	 * This flag is set after each save or deletion of an IEntity. If it is set, a second flush is issued.
	 */
	private boolean needsAnotherFlush = false;

	/** List of objects that are to be deleted on flush() */
	private List<IEntity> toBeDeleted;

	/** Set of objects that are to be deleted on flush(), for fast lookup */
	private Set<IEntity> toBeDeletedSet;

	/** Identifier generator used for all database kinds by default. */
	private static final GUIDGenerator REMOTE_GENERATOR = new GUIDGenerator();

	/** Identifier generator used for {@link DbKind#POSTGRESQL} only. */
	@SuppressWarnings("deprecation")
	private static final UUIDHexGenerator LOCAL_GENERATOR = new UUIDHexGenerator();

	/** This table is used to speed up the right choice. */
	private static final EnumMap<DbKind, IdentifierGenerator> GENERATOR = new EnumMap<DbKind, IdentifierGenerator>(DbKind.class);

	/**
	 * get the dbSession, which was created with the given session
	 * 
	 * @param s
	 *            Hibernate internal session object
	 * @return the {@link DbSession} created with the given session (or <code>null</code>).
	 */
	public static DbSessionImpl getDbSession(Session s) {
		if (s == null)
			return null;
		// The map holds the Hibernate session weakly and the DbSession through a WeakReference, so
		// neither is kept alive by this map. The result can be null after garbage collection.
		WeakReference<DbSessionImpl> otherObject = OTHER_OBJECTS.get(s);
		if (otherObject == null)
			return null;
		return otherObject.get();
	}

	/**
	 * Constructor. Does not start a transaction. Sets the user info to that of the connection.
	 * 
	 * @param connection
	 * @param session
	 * @param creator
	 *            information about who has created this session 
	 */
	public DbSessionImpl(DbConnectionImpl connection, SessionImpl session, String creator) {
		// This fails with a NullPointerException at once when connection is null, before any field
		// is set.
		connection.getClass();

		this.connection = connection;
		this.session = session;
		this.creator = creator;
		this.thread = new WeakReference<Thread>(Thread.currentThread());

		// With MANUAL mode Hibernate never flushes on its own, for example before a query. Writes
		// reach the database only through flush(), so pending deletions and the repeat-flush loop
		// always take part.
		session.setFlushMode(FlushMode.MANUAL);

		this.userInfo = connection.getDefaultUserInfo();

		/* let me know about the world */
		EXISTING_SESSIONS.put(this, "");

		if (doTraceSessionActivity())
			LOG.debug("Created new " + toString());
	}

	/** @return whether we are allowed to trace session activities */
	static public boolean doTraceSessionActivity() {
		return TRC.isEnabled(TRACE_SESSION);
	}

	/** {@inheritDoc} */
	@Override
	public DbConnection getDbConnection() {
		return connection;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInError() {
		// This is true for ERROR and for CANCEL, which has a higher severity value in IStatus.
		return getStatus().getSeverity() >= IStatus.ERROR;
	}

	/** {@inheritDoc} */
	@Override
	public IStatus getStatus() {
		return status;
	}

	/** {@inheritDoc} */
	@Override
	public void setStatus(IStatus newStatus) {
		IStatus s = newStatus;
		if (s == null)
			s = Status.OK_STATUS;

		// Status changes at WARNING or above are always logged at info level; lesser ones are
		// logged at debug level only while tracing. Setting an equal status logs nothing. A null
		// status counts as OK.
		final boolean isSerious = s.getSeverity() >= IStatus.WARNING;
		if (status.equals(s)) {
			// no change
		} else if (isSerious || doTraceSessionActivity()) {
			final StringBuilder sb = new StringBuilder();
			toStringId(sb);
			sb.append(" - Changing session status from '");
			sb.append(status);
			sb.append("' to '");
			sb.append(s);
			sb.append('\'');
			if (isSerious)
				LOG.info(sb.toString());
			else
				LOG.debug(sb.toString());
		}
		status = s;
	}

	/** {@inheritDoc} */
	@Override
	public WeakReference<DbSessionImpl> getAsWeakReference() {
		return weakReference;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSessionValidForCurrentThread() {
		if (isSessionValid() && isSessionForCurrentThread())
			return true;
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSessionValid() {
		return session.isOpen();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSessionForCurrentThread() {
		// The thread is held weakly. Once the creating thread is collected, this returns false for
		// every caller.
		return Thread.currentThread().equals(thread.get());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInsideTransaction() {
		if (!closed && session.getJDBCContext().isTransactionInProgress()) {
			return true;
		}
		return false;
	}

	/*
	 * assertX is for normal operation, where we do not want exceptions.
	 * We do a Assert.isTrue(X indicating OK) , and it will be
	 * a RuntimeException if X indicates not OK.
	 */

	/** {@inheritDoc} */
	@Override
	public void assertSessionIsValidForCurrentThread() {
		assertSessionIsValid();
		assertSessionIsForCurrentThread();
	}

	/** {@inheritDoc} */
	@Override
	public void assertSessionIsValid() {
		Assert.isTrue(isSessionValid(), "Session must be valid");
	}

	/** {@inheritDoc} */
	@Override
	public void assertSessionIsForCurrentThread() {
		Assert.isTrue(isSessionForCurrentThread(), "Session must belong to this thread");
	}

	/** {@inheritDoc} */
	@Override
	public void assertOutsideTransaction() {
		final boolean outside = !isInsideTransaction();
		Assert.isTrue(outside, "Must be outside a transaction");
	}

	/** {@inheritDoc} */
	@Override
	public void assertInsideTransaction() {
		final boolean inside = isInsideTransaction();
		Assert.isTrue(inside, "Must be inside a transaction");
	}

	/**
	 * Assert that the given value is filled with at least 1 character
	 * 
	 * @param value
	 */
	public static void assertIsFilled(String value) {
		final boolean filled = value != null && value.length() > 0;
		Assert.isLegal(filled, "String must contain characters");
	}

	/**
	 * Assert that the given value is filled with at least 1 character
	 * 
	 * @param value
	 * @param msg
	 */
	public static void assertIsFilled(String value, String msg) {
		final boolean filled = value != null && value.length() > 0;
		Assert.isLegal(filled, msg);
	}

	/**
	 * Throws an {@link IllegalArgumentException} if the given object is neither new nor marked for deletion.
	 */
	private void assertObjectIsNewOrDeleted(IEntity object) {
		final boolean valid = isObjectNewOrDeleted(object);
		Assert.isLegal(valid, "Object must be new or deleted");
	}

	/**
	 * @param object
	 * @return whether the condition "object is new or deleted" is fulfilled.
	 */
	@Override
	public boolean isObjectNewOrDeleted(IEntity object) {
		final DbConnection conn = object.getDbConnection();
		// An object counts as new when it has no connection or no id. It also counts when it is
		// registered for deletion here, so save() can undo a pending delete.
		boolean newOrDeleted = conn == null || object.getId() == null || isToBeDeleted(object);
		if (!newOrDeleted) {
			final Serializable id = object.getId();
			// For example, a Long id of 0L is treated as unsaved, the same as a null id.
			if ((id instanceof Number) && (((Number) id).longValue() == 0)) {
				/* a numeric id of 0 counts as not yet saved */
				newOrDeleted = true;
			}
		}
		return newOrDeleted;
	}

	/**
	 * Throws an {@link IllegalArgumentException} if the given object is neither new nor from the same connection as the session.
	 */
	private void assertObjectIsNewOrSameDatabase(IEntity object) {
		final DbConnection conn = object.getDbConnection();
		boolean valid = conn == null || conn == connection;
		Assert.isLegal(valid, "Object must be new or from same database");
	}

	/**
	 * Throws an {@link IllegalArgumentException} if the given object is not from the same connection as the session.
	 */
	private void assertObjectIsSameDatabase(IEntity object) {
		final boolean valid = object.getDbConnection() == connection;
		Assert.isLegal(valid, "Object must be from same database");
	}

	/**
	 * Check we are not called in such a state (fatal error otherwise)
	 * 
	 * @param verb
	 *            name of the attempted operation.
	 */
	public void assertNoDelayLoadListeners(String verb) {
		// A rollback-only session issues no more statements, so the protection does not matter.
		if (rollbackOnly) {
			/* we cannot execute statements anyway */
			return;
		}
		if (delayLoadListenersCount == 0) {
			/* all OK */
			return;
		}

		/*
		 * the session is protected. we may test if the session is on the stack too:
		 * in that case we allow to make recursive calls under the same session
		 */

		if (connection.peekSession("DbSessionImpl.assertNoDelayLoadListeners()") == this) {
			/* the nesting is the current session: OK */
			return;
		}

		/* fatal error, log */
		setRollbackOnly(); // make safe to continue with this session
		final String msg = "cannot " + verb + " while session is protected by " + delayLoadListenersCount
		    + " setDelayLoadListeners(true) call(s)";
		LOG.error(msg + toString());
		Assert.isLegal(false, msg);
	}

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public void setUserName(String userName) {
		throw new UnsupportedOperationException(
		    "Method is not secure, use setUserInfo() instead.");
	}

	/** {@inheritDoc} */
	@Override
	public String getUserName() {
		return userInfo.getName();
	}

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public void setUserName(String defaultUserName, String authorization) {
		setUserInfo(new UserInfo(defaultUserName), authorization);
	}

	/** {@inheritDoc} */
	@Override
	public void setUserInfo(UserInfo newUserInfo, String authorization) {
		/*
		 * each flush has a certain user. If this user would be changed in the
		 * midst of a transaction, half of the transaction has the first user,
		 * the other half the second user. So we just do not allow changes in
		 * the midst of a transaction.
		 */
		assertOutsideTransaction();

		// A wrong authorization is ignored silently, and the user stays as it was.
		if (!DbConnectionImpl.AUTHORIZATION.equals(authorization)) {
			return;
		}

		// Listeners are notified only on a real change. The stored object is built from the given
		// one rather than being the given one itself.
		if (!newUserInfo.equals(userInfo)) {
			userInfo = new UserInfo(newUserInfo);

			/* notify listeners */
			connection.callListenersUserNameChanged(this);
		}
	}

	/** {@inheritDoc} */
	@Override
	public UserInfo getUserInfo() {
		return new UserInfo(userInfo);
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// A repeated close is a no-op. It warns only while tracing.
		if (closed) {
			if (!session.isOpen() && doTraceSessionActivity()) {
				LOG.warn("Closing a session that is already closed: " + toString());
			}
			return;
		}
		try {
			// This must be read before closed is set, because isInsideTransaction() reports false
			// once closed is true.
			final boolean insideTransaction = isInsideTransaction();

			/* mark me, so rollbackTransaction() does not come through here */
			closed = true;

			if (doTraceSessionActivity())
				LOG.debug("Closing " + toString());
			if (insideTransaction) {
				rollbackTransaction();
			}

			setStatus(STATUS_CLOSED);
			connection.removeAsCurrentSession(this);

			EXISTING_SESSIONS.remove(this);
		} finally {
			// The Hibernate session is closed even if the rollback or the bookkeeping throws. In
			// that case the close listeners are not called.
			session.close();
		}
		connection.callListenersSessionClosed(this);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isOpen() {
		assertSessionIsForCurrentThread();
		return session.isOpen();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isConnected() {
		assertSessionIsForCurrentThread();
		return session.isConnected();
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IEntity> T get(Class<T> implementationClass, Serializable id) throws HibernateException {
		assertSessionIsValidForCurrentThread();
		@SuppressWarnings("unchecked")
		T typedObj;
		try {
			connection.pushSession(this, "DbSessionImpl.get(Class,Serializable)");
			typedObj = (T) session.get(implementationClass, id);
		} finally {
			connection.popSession(this, "DbSessionImpl.get(Class,Serializable)");
		}
		if (typedObj != null) {
			typedObj.setDbSession(this);
		}
		return typedObj;
	}

	/** {@inheritDoc} */
	@Override
	public void save(IEntity object) throws HibernateException {
		assertObjectIsNewOrDeleted(object);
		assertSessionIsValidForCurrentThread();
		assertInsideTransaction();
		assertNoDelayLoadListeners("DbSessionImpl.save()");

		object.setDbSession(this); // just in case it was deleted before

		try {
			connection.pushSession(this, "DbSessionImpl.save()");

			// Saving an object that is pending deletion only cancels the deletion; no insert is
			// issued.
			if (isToBeDeleted(object)) {
				removeToBeDeleted(object);
			} else {
				// now, save it
				needsAnotherFlush = true;
				session.save(object);
			}
		} finally {
			connection.popSession(this, "DbSessionImpl.save()");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void update(IEntity object) throws HibernateException {
		assertObjectIsSameDatabase(object);
		assertSessionIsValidForCurrentThread();
		assertInsideTransaction();
		try {
			connection.pushSession(this, "DbSessionImpl.update()");
			session.update(object);
		} finally {
			connection.popSession(this, "DbSessionImpl.update()");
		}

		object.setDbSession(this); // just in case it was deleted before
	}

	/**
	 * mark the object for deletion at the next {@link #flush()}
	 * 
	 * @param object
	 */
	@Override
	public void delete(IEntity object) throws HibernateException {
		assertObjectIsSameDatabase(object);
		assertSessionIsValidForCurrentThread();
		assertInsideTransaction();
		assertNoDelayLoadListeners("DbSessionImpl.delete()");

		// An object without an id was never stored, so deleting it does nothing.
		if (object.getId() != null) {
			addToBeDeleted(object);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isAutoCloseAtCommit() {
		return autoClose;
	}

	/** {@inheritDoc} */
	@Override
	public void setAutoCloseAtCommit(boolean newAutoClose) {
		autoClose = newAutoClose;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isAutoFlushAtCommit() {
		return autoFlush;
	}

	/** {@inheritDoc} */
	@Override
	public void setAutoFlushAtCommit(boolean newAutoFlush) {
		autoFlush = newAutoFlush;
	}

	/** {@inheritDoc} */
	@Override
	public void flush() throws HibernateException {
		assertSessionIsValidForCurrentThread();
		assertInsideTransaction();
		assertNoDelayLoadListeners("DbSessionImpl.flush()");

		try {
			connection.pushSession(this, "DbSessionImpl.flush()");

			String msg = "Flushing session ";

			// Each round issues pending deletions and then flushes. Saves or deletions made during
			// the flush set needsAnotherFlush again and cause one more round. The loop ends only
			// after a round in which nothing new was registered.
			do {
				/*
				 * a flush may lead to further saves or deletions,
				 * so we loop until nobody asks for more
				 */
				needsAnotherFlush = false;

				/* pending deletions are issued before the flush */
				deleteToBeDeletedIEntities();

				if (doTraceSessionActivity())
					LOG.debug(msg + toString());

				msg = "Flushing session once more ";

				session.flush();

				// The pop and push leave the stack depth unchanged between rounds. The single pop
				// in the finally block still matches the push before the loop.
				connection.popSession(this, "DbSessionImpl.flush()");

				connection.pushSession(this, "DbSessionImpl.flush()");

			} while (needsAnotherFlush);
		} catch (CallbackException exception) {
			/*
			 * hibernate may wrap our own exception into this one, so hand out the original veto
			 */
			setRollbackOnly();
			if (exception.getCause() instanceof VetoException) {
				throw (VetoException) exception.getCause();
			}
			throw exception;
		} catch (RuntimeException e) {
			/*
			 * internal errors are fatal, prevent further commit
			 */
			setRollbackOnly();
			throw e;
		} catch (Error e) {
			/*
			 * internal errors are fatal, prevent further commit
			 */
			setRollbackOnly();
			throw e;
		} finally {
			connection.popSession(this, "DbSessionImpl.flush()");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void beginTransaction() throws HibernateException {
		assertSessionIsValidForCurrentThread();
		// The session must use the connection's interceptor both before and after the transaction
		// starts.
		Assert.isTrue(session.getInterceptor() == connection.interceptor);

		final Transaction t = session.getTransaction();

		// If a transaction is already active, no transaction entry is pushed and the timestamps
		// keep their current values.
		if (!t.isActive()) {
			connection.pushTransaction(this, "DbSessionImpl.beginTransaction()");

			// Coins a transaction timestamp in milliseconds that is unique across all sessions. If
			// the last coined value is not behind the clock, the next value is last+1; otherwise
			// it is the clock itself. With last=1000 and clock=1000 this gives 1001; with
			// last=1000 and clock=2500 it gives 2500. The compare-and-set retries when another
			// thread coined a value in between.
			long time = System.currentTimeMillis();
			long knownNextTime, nextTime;
			do {
				knownNextTime = LAST_TX_TIMESTAMP_UNIQUE.get();
				if (knownNextTime-time >= 0)
					// the last-coined timestamp is not in the past, so we cannot take
					// simply the actual timestamp as the next one
					nextTime = knownNextTime+1;
				else
					nextTime = time;
			} while (!LAST_TX_TIMESTAMP_UNIQUE.compareAndSet(knownNextTime, nextTime));
			transactionTimestampUnique = nextTime;
			// Truncates to whole seconds, so 12345 ms gives a Date of 12000 ms. Only
			// transactionTimestampUnique keeps the millisecond part.
			time = time/1000L;
			transactionTimestamp = new Date(time*1000L);

			if (doTraceSessionActivity())
				LOG.debug("Beginning a Transaction in " + toString());

			// Any failure while beginning closes the session, so it accepts no more work. The
			// exception is then rethrown unchanged.
			try {
				t.begin();
			} catch (GenericJDBCException ex) {
				close(); // do not accept more
				connection.isConnected();
				throw ex;
			} catch (JDBCConnectionException ex) {
				close(); // do not accept more
				connection.isConnected();
				throw ex;
			} catch (HibernateException ex) {
				close(); // do not accept more
				throw ex;
			} catch (RuntimeException ex) {
				close(); // do not accept more
				throw ex;
			}
		}

		Assert.isTrue(session.getInterceptor() == connection.interceptor);
	}

	/** {@inheritDoc} */
	@Override
	public void commitTransaction() throws HibernateException {
		boolean success = false;
		boolean closedHere = false;

		final Transaction t = session.getTransaction();
		Assert.isTrue(session.getInterceptor() == connection.interceptor);

		// The transaction entry is popped before any work. It matches the push made when
		// beginTransaction() actually started a transaction.
		connection.popTransaction(this, "DbSessionImpl.commitTransaction()");

		HibernateException ex = null;

		try {
			try {
				connection.pushSession(this, "DbSessionImpl.commitTransaction()");

				assertNoDelayLoadListeners("DbSessionImpl.commitTransaction()");

				// Returning here leaves success false, so the finally block below rolls back,
				// closes and sets STATUS_COMMIT_FAILED. Because ex stays null, nothing is thrown
				// and the auto-close below is not reached.
				if (rollbackOnly) {
					/* we are OK with a rollback */
					return;
				}

				if (isAutoFlushAtCommit())
					flush();

				if (rollbackOnly) {
					/* we are OK with a rollback */
					return;
				}

				if (doTraceSessionActivity())
					LOG.debug("Committing a Transaction in " + toString());
				t.commit();
				success = true;

			} catch (VetoException e) {

				ex = e;

				/* this is an expected exception */
				final String msg = "Saw a VetoException in commit";
				LOG.error(msg, e);

			} catch (HibernateException e) {

				ex = e;

				/* we log this here */
				final String msg = "Saw a HibernateException in commit";
				LOG.error(msg, e);

			} finally {
				if (!success) {
					if (this.isInsideTransaction()) {
						final String msg = "Rolling back failing session in commit";
						LOG.error(msg);
						rollbackTransaction(); /* this implicitly closes!! */
					} else {
						final String msg = "Closing failing session in commit";
						LOG.error(msg);
						close();
					}
					// Both branches close the session, because rollbackTransaction() closes too.
					// This flag keeps the auto-close below from closing it a second time.
					closedHere = true;
					setStatus(STATUS_COMMIT_FAILED);
				}

				connection.popSession(this, "DbSessionImpl.commitTransaction()");

				/* transaction is closed here */
				transactionTimestamp = null;
			}

			// Only successful commits get here. The session stays open when auto-close is off.
			if (isAutoCloseAtCommit() && !closedHere) {
				close();
			}
		} finally {
			/*
			 * calling close crosses application-level code (at least listeners).
			 */
			if (ex != null)
				throw ex;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void rollbackTransaction() {
		final Transaction t = session.getTransaction();
		if (doTraceSessionActivity())
			LOG.debug("Rolling back a Transaction in " + toString());

		// Pending deletions are dropped first, so they cannot leak into a later flush of this
		// object. The session is always closed at the end.
		clearToBeDeletedIEntities();
		t.rollback();
		connection.popTransaction(this, "DbSessionImpl.rollbackTransaction()");

		/* transaction is closed here */
		transactionTimestamp = null;
		close();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRollbackOnly() {
		return rollbackOnly;
	}

	/** {@inheritDoc} */
	@Override
	public void setRollbackOnly() {
		if (doTraceSessionActivity())
			LOG.debug("setRollbackOnly called for " + toString());
		rollbackOnly = true;
		setStatus(STATUS_ROLLBACK_ONLY);
	}

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public Session getSession() {
		return session;
	}

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public Transaction getTransaction() {
		return session.getTransaction();
	}

	/** {@inheritDoc} */
	@Override
	public Query createQueryNonFlushing(String queryString) throws HibernateException {
		assertSessionIsValidForCurrentThread();
		assertInsideTransaction();
		Query query = session.createQuery(queryString);
		// This query will not flush pending changes before it runs, so unflushed saves and
		// deletions are not visible to it.
		query.setFlushMode(FlushMode.MANUAL);
		return new DbDelegatingQueryImpl(this, query);
	}

	/** {@inheritDoc} */
	@Override
	public SQLQuery createSQLQuery(String queryString) throws HibernateException {
		assertSessionIsValidForCurrentThread();
		assertInsideTransaction();
		final String schemaPrefix = connection.getSchemaPrefix();
		final String q = connection.replaceSchemaPlaceholder(schemaPrefix, queryString);
		SQLQuery query = session.createSQLQuery(q);
		return new DbDelegatingSQLQueryImpl(this, query);
	}

	/** {@inheritDoc} */
	@Override
	public Query getNamedQuery(String queryName) throws HibernateException {
		assertSessionIsValidForCurrentThread();
		assertInsideTransaction();
		Query query = session.getNamedQuery(queryName);
		return new DbDelegatingQueryImpl(this, query);
	}

	/** {@inheritDoc} */
	@Override
	public Query getNamedQueryNonFlushing(String queryName) throws HibernateException {
		assertSessionIsValidForCurrentThread();
		assertInsideTransaction();
		Query query = session.getNamedQuery(queryName);
		query.setFlushMode(FlushMode.MANUAL);
		return new DbDelegatingQueryImpl(this, query);
	}

	/** {@inheritDoc} */
	@Override
	public Criteria createCriteria(Class<? extends IEntity> persistentClass) {
		assertSessionIsValidForCurrentThread();
		Criteria result = session.createCriteria(persistentClass);
		return new DbDelegatingCriteriaImpl(this, result);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		toStringId(sb);
		sb.append(" user='");
		sb.append(userInfo.getNameAtDomain());
		if (closed)
			sb.append("' closed");
		else
			sb.append(autoClose ? "' autoClose" : "' manualClose");
		sb.append(autoFlush ? " autoFlush" : " manualFlush");
		if (transactionTimestamp != null) {
			sb.append(" tx=");
			sb.append(Logger.formatTimestamp(transactionTimestampUnique));
		}
		if (creator != null) {
			sb.append(" created by ");
			sb.append(creator);
		}
		if (!getStatus().isOK()) {
			sb.append(" ");
			sb.append(getStatus());
		}
		return sb.toString();
	}

	/** {@inheritDoc} */
	@Override
	public void toStringId(StringBuilder sb) {
		sb.append("DbSession@");
		// Uses Object's identity hash, so the id stays stable whatever equals or hashCode the
		// class defines.
		sb.append(Integer.toHexString(super.hashCode()));
	}

	/**
	 * register an {@link IEntity} to be deleted during one of the next {@link #flush()}s
	 * 
	 * @param e
	 */
	protected void addToBeDeleted(final IEntity e) {
		// Registering the same object twice is ignored. The list keeps the registration order for
		// the delete statements, and the set gives fast lookup.
		if (!isToBeDeleted(e)) {
			/* the deletion needs another flush round */
			needsAnotherFlush = true;
			if (toBeDeleted == null) {
				toBeDeleted = new ArrayList<IEntity>();
			}
			toBeDeleted.add(e);

			if (toBeDeletedSet == null) {
				toBeDeletedSet = new HashSet<IEntity>();
			}
			toBeDeletedSet.add(e);
		}
	}

	/**
	 * @return whether the current object is a to-be-deleted
	 */
	protected boolean isToBeDeleted(final IEntity e) {
		if (toBeDeletedSet == null) {
			/* nothing registered yet */
			return false;
		}
		// Objects without an id are never registered (see delete), so the set lookup is skipped
		// for them.
		if (e.getId() == null) {
			/* unsaved objects are never registered for deletion */
			return false;
		}
		return toBeDeletedSet.contains(e);
	}

	/**
	 * don't delete the given {@link IEntity}
	 * 
	 * @param e
	 * @throws IllegalArgumentException
	 *             if not a to-be-deleted
	 */
	protected void removeToBeDeleted(final IEntity e) throws IllegalArgumentException {
		// Fails when the object was never registered, including when nothing has been registered
		// at all.
		if ((toBeDeletedSet == null) || (!toBeDeletedSet.remove(e))) {
			/* give up */
			throw new IllegalArgumentException("Cannot undo deletion");
		}
		if (toBeDeleted != null) {
			toBeDeleted.remove(e);
		}
	}

	/** issue delete statement for all registered {@link IEntity}s */
	protected void deleteToBeDeletedIEntities() throws HibernateException {
		assertSessionIsValidForCurrentThread();
		assertInsideTransaction();

		if (toBeDeleted == null) {
			return;
		}
		for (IEntity e : toBeDeleted) {
			// If a delete throws, the lists are not cleared. The exception reaches flush(), which
			// marks the session rollback-only.
			session.delete(e);
		}

		clearToBeDeletedIEntities();
	}

	/** get rid of all {@link IEntity}s registered for deletion */
	protected void clearToBeDeletedIEntities() {
		if (toBeDeleted != null) {
			toBeDeleted.clear();
		}
		if (toBeDeletedSet != null) {
			toBeDeletedSet.clear();
		}
	}

	/** Fill the generator table: one generator per database kind */
	static {
		// Every kind gets the default first, so a newly added DbKind needs no entry here. Only
		// POSTGRESQL is overridden afterwards.
		for (DbKind kind : DbKind.values()) {
			/* first the global default */
			GENERATOR.put(kind, REMOTE_GENERATOR);
		}

		/* The following are exceptions */
		GENERATOR.put(DbKind.POSTGRESQL, LOCAL_GENERATOR);
	}

	/**
	 * Counter how many {@link #setDelayLoadListeners} operations were made.
	 */
	private int delayLoadListenersCount = 0;

	/** The post-load events as done via {@link #addPostLoad(Object, Serializable)} */
	private List<Pair<Object,Serializable>> postLoadInfo = null;

	/** Add the given entity to the session for post-load (callback) later. */
	public void addPostLoad(final Object entity, final Serializable id) {
		if (postLoadInfo == null)
			postLoadInfo = new ArrayList<Pair<Object,Serializable>>();
		postLoadInfo.add(new Pair<Object,Serializable>(entity, id));
	}

	/** {@inheritDoc} */
	@Override
	public void setReadOnly() {
		// Only the flush at commit is turned off. An explicit flush() still writes.
		setAutoFlushAtCommit(false);
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IEntity> T reload(T entity) {
		// Loads by the runtime class and id of the given entity. The result is null when the row
		// no longer exists.
		return get((Class<T>) entity.getClass(), entity.getId());
	}

}
