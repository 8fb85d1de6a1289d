/*
 * Declares the session contract layered on ISession, built on Hibernate types. It covers validity,
 * thread and transaction checks with throwing assert variants, and transaction control with
 * commit-time auto-flush and auto-close switches and a rollback-only flag. It also holds user
 * identity, an IStatus slot, entity access and query factories. Shared status constants give the
 * closed, failed-commit and rollback-only outcomes.
 */
package de.vw.exam.client.utilities.hibernate;

import de.vw.exam.client.utilities.util.user.UserInfo;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

public interface DbSession
extends ISession
{
	/**
	 * Debug option key, in the same /debug/ form used for the id generator's trace level.
	 */
	public static final String TRACE_SESSION = "/debug/TraceSessionLifetimeActivities"; //$NON-NLS-1$

	public static final String KEEP_SESSION_CALLER = "/debug/SessionKeepCallStack"; //$NON-NLS-1$

	/**
	 * All three status constants are built when the interface is first initialized and call
	 * HibernatePlugin.getPlugin(), which holds an instance only between the plugin's construction
	 * and stop(), so the interface must be first used inside that window. They share the plugin's
	 * symbolic name and differ only in severity and message.
	 */
	public static final IStatus STATUS_CLOSED = new Status(IStatus.OK, HibernatePlugin.getPlugin().getSymbolicName(),
			Translated.statusMessageSessionClosed, null);

	public static final IStatus STATUS_COMMIT_FAILED = new Status(IStatus.ERROR, HibernatePlugin.getPlugin().getSymbolicName(),
			Translated.statusMessageSessionCommitFailed, null);

	public static final IStatus STATUS_ROLLBACK_ONLY = new Status(IStatus.WARNING, HibernatePlugin.getPlugin().getSymbolicName(),
			Translated.statusMessageSessionRollbackOnly, null);

	
	/**
	 * Returns the DbConnection tied to this session; IPersistentObject exposes both this
	 * connection and the session.
	 */
	public DbConnection getDbConnection();
	
	public void toStringId(StringBuilder buffer);
	
	public boolean isSessionValidForCurrentThread();

	public boolean isSessionValid();

	public boolean isSessionForCurrentThread();
	
	@Override
	public boolean isInsideTransaction();

	public boolean isObjectNewOrDeleted(IEntity entity);

	public void assertSessionIsValidForCurrentThread()
			throws HibernateException;

	public void assertSessionIsValid()
			throws HibernateException;

	public void assertSessionIsForCurrentThread()
			throws HibernateException;

	public void assertOutsideTransaction();

	public void assertInsideTransaction();

	/** @deprecated only use this method, if you have no idea how to
	 * determine the user name at another point in time */
	@Deprecated
	public void setUserName(String name);
	
	public String getUserName();
	
	/** @deprecated only use this method, if you have no idea how to
	 * determine the user name at another point in time */
	@Deprecated
	public void setUserName(String name, String userNameForTransaction);
	
	/** @param userInfo can be null
	 * @param userNameForSession can be null */
	public void setUserInfo(UserInfo userInfo, String userNameForSession);
	
	public UserInfo getUserInfo();
	
	public boolean isInError();

	public IStatus getStatus();

	public void setStatus(IStatus status);

	/**
	 * A weak reference lets holders reach the session without keeping it from garbage collection.
	 */
	public WeakReference<? extends DbSession> getAsWeakReference();

	@Override
	public void close();

	public boolean isOpen();

	public boolean isConnected();

	/**
	 * HibernateException is unchecked, so these throws clauses only document the failure, and
	 * callers are not forced to catch it.
	 */
	@Override
	public <T extends IEntity> T get(Class<T> clazz, Serializable id)
			throws HibernateException;

	@Override
	public void save(IEntity object) throws HibernateException;

	public void update(IEntity object) throws HibernateException;

	public void delete(IEntity object) throws HibernateException;

	public boolean isAutoCloseAtCommit();

	public void setAutoCloseAtCommit(boolean autoClose);

	public boolean isAutoFlushAtCommit();

	public void setAutoFlushAtCommit(boolean autoFlush);

	public void flush() throws HibernateException;

	@Override
	public void beginTransaction() throws HibernateException;

	@Override
	public void commitTransaction() throws HibernateException;

	@Override
	public void rollbackTransaction() throws HibernateException;

	public boolean isRollbackOnly();

	public void setRollbackOnly();

	/** @deprecated try hard to avoid this method */
	@Deprecated
	public Session getSession();

	/** @deprecated avoid using {@link Transaction} directly as abstracted
	 * transaction handling is much more safe */
	@Deprecated
	public Transaction getTransaction();

	/**
	 * The query factories return raw Hibernate Query, SQLQuery and Criteria objects, so callers
	 * work with the Hibernate API directly from here on.
	 */
	public Query createQueryNonFlushing(String queryString) throws HibernateException;

	public SQLQuery createSQLQuery(String sql) throws HibernateException;

	public Query getNamedQuery(String name) throws HibernateException;

	public Query getNamedQueryNonFlushing(String name) throws HibernateException;

	/**
	 * Takes any IEntity subtype, the same bound that get uses for its class argument.
	 */
	public Criteria createCriteria(Class<? extends IEntity> persistentClass);

}
