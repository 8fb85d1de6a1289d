/*
 * Wraps a Hibernate Query so that every call that actually runs the query (executeUpdate, iterate,
 * list, both scroll variants and uniqueResult) is bracketed by pushSession and popSession on the
 * connection of the owning DbSessionImpl. The connection is read from the session once, in the
 * constructor, and kept for the wrapper's lifetime. Parameter, paging, cache and mode setters pass
 * their arguments straight to the wrapped query and hand back this wrapper, not the delegate's
 * return value. Metadata getters forward with no session bracket. Callers should keep using the
 * wrapper returned from setters so that execution still goes through the bracket.
 */
package de.vw.exam.client.utilities.hibernate.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.CacheMode;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.Type;

/**
 * A Query implementation that delegates all calls to another Query
 */
public class DbDelegatingQueryImpl implements Query {

	/**
	 * The Query which this class delegates to
	 */
	private final Query delegate;

	/**
	 * The DbSession to which this Query belongs
	 */
	protected final DbSessionImpl session;

	/**
	 * The DbConnection from which the DbSession originated. Cached from the session instance.
	 */
	protected final DbConnectionImpl connection;

	/**
	 * Create a new delegating Query which calls the given delegate as the actual implementation
	 *
	 * @param session the DbSession to which this Query belongs
	 * @param delegate the un-wrapped Query implementation
	 */
	public DbDelegatingQueryImpl(final DbSessionImpl session, final Query delegate) {
		this.delegate  = delegate;
		this.session   = session;
		// The cast requires the session's getDbConnection() to return a DbConnectionImpl,
		// otherwise construction fails with ClassCastException; a null session fails here with
		// NullPointerException before any query method can run.
		this.connection = (DbConnectionImpl)session.getDbConnection();
	}

	/**
	 * The affected-row count is returned unchanged from the delegate; popSession in the finally
	 * block runs whether the delegate returns or throws, and also when pushSession itself throws,
	 * because the push sits inside the try.
	 */
	@Override
	public int executeUpdate() throws HibernateException {
		try {
			// Every execution method passes the same label text to its pushSession and its
			// matching popSession, so a rename must change both strings together.
			connection.pushSession(session, "DbDelegatingQueryImpl.executeUpdate()");
			return (delegate.executeUpdate());
		}
		finally {
			connection.popSession(session, "DbDelegatingQueryImpl.executeUpdate()");
		}
	}

	/**
	 * The metadata getters need no session on the connection, so they forward directly without
	 * pushSession and popSession.
	 */
	@Override
	public String[] getNamedParameters() throws HibernateException {
		return delegate.getNamedParameters();
	}

	@Override
	public String getQueryString() {
		return delegate.getQueryString();
	}

	@Override
	public String[] getReturnAliases() throws HibernateException {
		return delegate.getReturnAliases();
	}

	@Override
	public Type[] getReturnTypes() throws HibernateException {
		return delegate.getReturnTypes();
	}

	/**
	 * Only the call to the delegate's iterate() is bracketed; popSession runs as soon as the
	 * Iterator is returned, so elements the caller reads from it later are fetched after the pop.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Iterator iterate() throws HibernateException {
		try {
			connection.pushSession(session, "DbDelegatingQueryImpl.iterate()");
			return (delegate.iterate());
		}
		finally {
			connection.popSession(session, "DbDelegatingQueryImpl.iterate()");
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List list() throws HibernateException {
		try {
			connection.pushSession(session, "DbDelegatingQueryImpl.list()");
			return (delegate.list());
		}
		finally {
			connection.popSession(session, "DbDelegatingQueryImpl.list()");
		}
	}

	/**
	 * As with iterate(), the bracket covers only opening the ScrollableResults; rows the caller
	 * scrolls through afterwards are read outside it.
	 */
	@Override
	public ScrollableResults scroll() throws HibernateException {
		try {
			connection.pushSession(session, "DbDelegatingQueryImpl.scroll()");
			return (delegate.scroll());
		}
		finally {
			connection.popSession(session, "DbDelegatingQueryImpl.scroll()");
		}
	}

	/**
	 * The ScrollMode is passed through unchanged, including null, so the delegate alone decides
	 * how it is handled.
	 */
	@Override
	public ScrollableResults scroll(ScrollMode scrollMode) throws HibernateException {
		try {
			connection.pushSession(session, "DbDelegatingQueryImpl.scroll(ScrollMode)");
			return (delegate.scroll(scrollMode));
		}
		finally {
			connection.popSession(session, "DbDelegatingQueryImpl.scroll(ScrollMode)");
		}
	}

	/**
	 * Each setter returns this rather than the delegate's own return value, so a chain such as
	 * setInteger(0, 5).setMaxResults(10).list() ends on this wrapper's list() and keeps the
	 * push/pop bracket; returning the delegate would skip it.
	 */
	@Override
	public Query setBigDecimal(int position, BigDecimal number) {
		delegate.setBigDecimal(position, number);
		return (this);
	}

	@Override
	public Query setBigDecimal(String name, BigDecimal number) {
		delegate.setBigDecimal(name, number);
		return (this);
	}

	@Override
	public Query setBigInteger(int position, BigInteger number) {
		delegate.setBigInteger(position, number);
		return (this);
	}

	@Override
	public Query setBigInteger(String name, BigInteger number) {
		delegate.setBigInteger(name, number);
		return (this);
	}

	@Override
	public Query setBinary(int position, byte[] val) {
		delegate.setBinary(position, val);
		return (this);
	}

	@Override
	public Query setBinary(String name, byte[] val) {
		delegate.setBinary(name, val);
		return (this);
	}

	@Override
	public Query setBoolean(int position, boolean val) {
		delegate.setBoolean(position, val);
		return (this);
	}

	@Override
	public Query setBoolean(String name, boolean val) {
		delegate.setBoolean(name, val);
		return (this);
	}

	@Override
	public Query setByte(int position, byte val) {
		delegate.setByte(position, val);
		return (this);
	}

	@Override
	public Query setByte(String name, byte val) {
		delegate.setByte(name, val);
		return (this);
	}

	@Override
	public Query setCacheMode(CacheMode cacheMode) {
		delegate.setCacheMode(cacheMode);
		return (this);
	}

	/**
	 * Cache settings are stored only on the delegate; this wrapper keeps no copy of them.
	 */
	@Override
	public Query setCacheRegion(String cacheRegion) {
		delegate.setCacheRegion(cacheRegion);
		return (this);
	}

	@Override
	public Query setCacheable(boolean cacheable) {
		delegate.setCacheable(cacheable);
		return (this);
	}

	@Override
	public Query setCalendar(int position, Calendar calendar) {
		delegate.setCalendar(position, calendar);
		return (this);
	}

	@Override
	public Query setCalendar(String name, Calendar calendar) {
		delegate.setCalendar(name, calendar);
		return (this);
	}

	@Override
	public Query setCalendarDate(int position, Calendar calendar) {
		delegate.setCalendarDate(position, calendar);
		return (this);
	}

	@Override
	public Query setCalendarDate(String name, Calendar calendar) {
		delegate.setCalendarDate(name, calendar);
		return (this);
	}

	@Override
	public Query setCharacter(int position, char val) {
		delegate.setCharacter(position, val);
		return (this);
	}

	@Override
	public Query setCharacter(String name, char val) {
		delegate.setCharacter(name, val);
		return (this);
	}

	@Override
	public Query setComment(String comment) {
		delegate.setComment(comment);
		return (this);
	}

	@Override
	public Query setDate(int position, Date date) {
		delegate.setDate(position, date);
		return (this);
	}

	@Override
	public Query setDate(String name, Date date) {
		delegate.setDate(name, date);
		return (this);
	}

	@Override
	public Query setDouble(int position, double val) {
		delegate.setDouble(position, val);
		return (this);
	}

	@Override
	public Query setDouble(String name, double val) {
		delegate.setDouble(name, val);
		return (this);
	}

	@Override
	public Query setEntity(int position, Object val) {
		delegate.setEntity(position, val);
		return (this);
	}

	@Override
	public Query setEntity(String name, Object val) {
		delegate.setEntity(name, val);
		return (this);
	}

	@Override
	public Query setFetchSize(int fetchSize) {
		delegate.setFetchSize(fetchSize);
		return (this);
	}

	/**
	 * Paging values are forwarded unchecked; for example setFirstResult(20) followed by
	 * setMaxResults(10) asks the delegate for rows 21 to 30, and any rejection of negative values
	 * is left to the delegate.
	 */
	@Override
	public Query setFirstResult(int firstResult) {
		delegate.setFirstResult(firstResult);
		return (this);
	}

	@Override
	public Query setFloat(int position, float val) {
		delegate.setFloat(position, val);
		return (this);
	}

	@Override
	public Query setFloat(String name, float val) {
		delegate.setFloat(name, val);
		return (this);
	}

	@Override
	public Query setFlushMode(FlushMode flushMode) {
		delegate.setFlushMode(flushMode);
		return (this);
	}

	@Override
	public Query setInteger(int position, int val) {
		delegate.setInteger(position, val);
		return (this);
	}

	@Override
	public Query setInteger(String name, int val) {
		delegate.setInteger(name, val);
		return (this);
	}

	@Override
	public Query setLocale(int position, Locale locale) {
		delegate.setLocale(position, locale);
		return (this);
	}

	@Override
	public Query setLocale(String name, Locale locale) {
		delegate.setLocale(name, locale);
		return (this);
	}

	@Override
	public Query setLockMode(String alias, LockMode lockMode) {
		delegate.setLockMode(alias, lockMode);
		return (this);
	}

	@Override
	public Query setLong(int position, long val) {
		delegate.setLong(position, val);
		return (this);
	}

	@Override
	public Query setLong(String name, long val) {
		delegate.setLong(name, val);
		return (this);
	}

	@Override
	public Query setMaxResults(int maxResults) {
		delegate.setMaxResults(maxResults);
		return (this);
	}

	/**
	 * A HibernateException thrown by the delegate while binding propagates unchanged, and the
	 * wrapper holds no state that could be left half-updated.
	 */
	@Override
	public Query setParameter(int position, Object val) throws HibernateException {
		delegate.setParameter(position, val);
		return (this);
	}

	@Override
	public Query setParameter(String name, Object val) throws HibernateException {
		delegate.setParameter(name, val);
		return (this);
	}

	@Override
	public Query setParameter(int position, Object val, Type type) {
		delegate.setParameter(position, val, type);
		return (this);
	}

	@Override
	public Query setParameter(String name, Object val, Type type) {
		delegate.setParameter(name, val, type);
		return (this);
	}

	/**
	 * The collection is handed over as is; empty or null collections are handled, or rejected, by
	 * the delegate.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Query setParameterList(String name, Collection vals)	throws HibernateException {
		delegate.setParameterList(name, vals);
		return (this);
	}

	@Override
	public Query setParameterList(String name, Object[] vals) throws HibernateException {
		delegate.setParameterList(name, vals);
		return (this);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Query setParameterList(String name, Collection vals,	Type type) throws HibernateException {
		delegate.setParameterList(name, vals, type);
		return (this);
	}

	@Override
	public Query setParameterList(String name, Object[] vals,  Type type) throws HibernateException {
		delegate.setParameterList(name, vals, type);
		return (this);
	}

	/**
	 * The values and types arrays are forwarded as a pair, and the delegate checks that their
	 * lengths match.
	 */
	@Override
	public Query setParameters(Object[] values, Type[] types) throws HibernateException {
		delegate.setParameters(values, types);
		return (this);
	}

	@Override
	public Query setProperties(Object bean) throws HibernateException {
		delegate.setProperties(bean);
		return (this);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Query setProperties(Map bean) throws HibernateException {
		delegate.setProperties(bean);
		return (this);
	}

	@Override
	public Query setReadOnly(boolean readOnly) {
		delegate.setReadOnly(readOnly);
		return (this);
	}

	/**
	 * The transformer is applied by the delegate when the query runs, which then happens inside
	 * the bracketed execution methods of this wrapper.
	 */
	@Override
	public Query setResultTransformer(ResultTransformer transformer) {
		delegate.setResultTransformer(transformer);
		return (this);
	}

	@Override
	public Query setSerializable(int position, Serializable val) {
		delegate.setSerializable(position, val);
		return (this);
	}

	@Override
	public Query setSerializable(String name, Serializable val) {
		delegate.setSerializable(name, val);
		return (this);
	}

	@Override
	public Query setShort(int position, short val) {
		delegate.setShort(position, val);
		return (this);
	}

	@Override
	public Query setShort(String name, short val) {
		delegate.setShort(name, val);
		return (this);
	}

	@Override
	public Query setString(int position, String val) {
		delegate.setString(position, val);
		return (this);
	}

	@Override
	public Query setString(String name, String val) {
		delegate.setString(name, val);
		return (this);
	}

	@Override
	public Query setText(int position, String val) {
		delegate.setText(position, val);
		return (this);
	}

	@Override
	public Query setText(String name, String val) {
		delegate.setText(name, val);
		return (this);
	}

	@Override
	public Query setTime(int position, Date date) {
		delegate.setTime(position, date);
		return (this);
	}

	@Override
	public Query setTime(String name, Date date) {
		delegate.setTime(name, date);
		return (this);
	}

	/**
	 * The timeout is stored only on the delegate and applies when one of the bracketed execution
	 * methods runs.
	 */
	@Override
	public Query setTimeout(int timeout) {
		delegate.setTimeout(timeout);
		return (this);
	}

	@Override
	public Query setTimestamp(int position, Date date) {
		delegate.setTimestamp(position, date);
		return (this);
	}

	@Override
	public Query setTimestamp(String name, Date date) {
		delegate.setTimestamp(name, date);
		return (this);
	}

	/**
	 * Exceptions from the delegate, such as Hibernate's error when more than one row matches,
	 * propagate to the caller only after popSession has run in the finally block.
	 */
	@Override
	public Object uniqueResult() throws HibernateException {
		try {
			connection.pushSession(session, "DbDelegatingQueryImpl.uniqueResult()");
			return (delegate.uniqueResult());
		}
		finally {
			connection.popSession(session, "DbDelegatingQueryImpl.uniqueResult()");
		}
	}

}
