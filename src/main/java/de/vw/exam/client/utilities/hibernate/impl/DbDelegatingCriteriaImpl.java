/*
 * Wraps a Hibernate Criteria so that every query it runs is bracketed by pushing and then popping
 * its owning DbSessionImpl on that session's DbConnectionImpl. The four execution methods (list,
 * both scroll variants and uniqueResult) push before calling the delegate and pop in a finally
 * block, while every other method only forwards to the delegate. Builder methods return this
 * wrapper, and createCriteria wraps the Hibernate sub-criteria in a new instance bound to the same
 * session. As a result, queries built by chaining or through sub-criteria still run inside the
 * push/pop bracket.
 */
package de.vw.exam.client.utilities.hibernate.impl;

import java.util.List;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.transform.ResultTransformer;

/**
 * A wrapper for <code>org.hibernate.Criteria</code>s that pushes the wrapping session on the connection's
 * session stack while a query is executed.
 * 
 */
public class DbDelegatingCriteriaImpl implements Criteria {
	/** The Hibernate <code>Criteria</code> delegate of this instance. */
	protected final Criteria delegate;

	/** The non-Hibernate session this criteria belongs to. */
	protected final DbSessionImpl session;

	/** The connection of the session. */
	protected final DbConnectionImpl connection;

	/**
	 * Create a wrapping Criteria.
	 * 
	 * @param session
	 *            the non-Hibernate <code>Session</code> that is currently using the Hibernate delegate
	 * @param delegate
	 *            the Hibernate criteria to use
	 */
	public DbDelegatingCriteriaImpl(DbSessionImpl session, Criteria delegate) {
		this.delegate = delegate;
		this.session = session;
		// The connection is looked up once, here. A null session fails with a
		// NullPointerException, and a connection that is not a DbConnectionImpl fails with a
		// ClassCastException, both before any query can run.
		this.connection = (DbConnectionImpl) session.getDbConnection();
	}

	public List<?> list() throws HibernateException {
		try {
			// The pop sits in finally so the session is popped even when the delegate throws. Push
			// and pop pass the same label string, and the scroll and uniqueResult methods below
			// follow the same pattern.
			connection.pushSession(session, "DbDelegatingCriteriaImpl.list()");
			return delegate.list();
		} finally {
			connection.popSession(session, "DbDelegatingCriteriaImpl.list()");
		}
	}

	public ScrollableResults scroll() throws HibernateException {
		try {
			connection.pushSession(session, "DbDelegatingCriteriaImpl.scroll()");
			return delegate.scroll();
		} finally {
			connection.popSession(session, "DbDelegatingCriteriaImpl.scroll()");
		}
	}

	public ScrollableResults scroll(ScrollMode scrollMode) throws HibernateException {
		try {
			connection.pushSession(session, "DbDelegatingCriteriaImpl.scroll(ScrollMode)");
			return delegate.scroll(scrollMode);
		} finally {
			connection.popSession(session, "DbDelegatingCriteriaImpl.scroll(ScrollMode)");
		}
	}

	public Object uniqueResult() throws HibernateException {
		try {
			connection.pushSession(session, "DbDelegatingCriteriaImpl.uniqueResult()");
			return delegate.uniqueResult();
		} finally {
			connection.popSession(session, "DbDelegatingCriteriaImpl.uniqueResult()");
		}
	}

	public Criteria createCriteria(String associationPath) throws HibernateException {
		// Hibernate's sub-criteria is wrapped with the same session rather than returned directly,
		// so a query executed through the sub-criteria also pushes and pops this session.
		return new DbDelegatingCriteriaImpl(session, delegate.createCriteria(associationPath));
	}

	public Criteria createCriteria(String associationPath, int joinType) throws HibernateException {
		return new DbDelegatingCriteriaImpl(session, delegate.createCriteria(associationPath, joinType));
	}

	public Criteria createCriteria(String associationPath, String alias) throws HibernateException {
		return new DbDelegatingCriteriaImpl(session, delegate.createCriteria(associationPath, alias));
	}

	public Criteria createCriteria(String associationPath, String alias, int joinType)
			throws HibernateException {
		return new DbDelegatingCriteriaImpl(session, delegate.createCriteria(associationPath, alias, joinType));
	}

	public Criteria add(Criterion criterion) {
		// Returning this instead of the delegate's return value keeps a chained call such as
		// add(c).addOrder(o).list() on the wrapper, so the final list() still goes through the
		// push/pop bracket. Every setter below does the same.
		delegate.add(criterion);
		return this;
	}

	public Criteria addOrder(Order order) {
		delegate.addOrder(order);
		return this;
	}

	public Criteria createAlias(String associationPath, String alias) throws HibernateException {
		// createAlias changes the delegate in place, so no new wrapper is needed, unlike
		// createCriteria.
		delegate.createAlias(associationPath, alias);
		return this;
	}

	public Criteria createAlias(String associationPath, String alias, int joinType) throws HibernateException {
		delegate.createAlias(associationPath, alias, joinType);
		return this;
	}

	public String getAlias() {
		// A plain read of the delegate, so no session push is needed.
		return delegate.getAlias();
	}

	public Criteria setCacheMode(CacheMode cacheMode) {
		delegate.setCacheMode(cacheMode);
		return this;
	}

	public Criteria setCacheRegion(String cacheRegion) {
		delegate.setCacheRegion(cacheRegion);
		return this;
	}

	public Criteria setCacheable(boolean cacheable) {
		delegate.setCacheable(cacheable);
		return this;
	}

	public Criteria setComment(String comment) {
		delegate.setComment(comment);
		return this;
	}

	public Criteria setFetchMode(String associationPath, FetchMode mode) throws HibernateException {
		delegate.setFetchMode(associationPath, mode);
		return this;
	}

	public Criteria setFetchSize(int fetchSize) {
		delegate.setFetchSize(fetchSize);
		return this;
	}

	public Criteria setFirstResult(int firstResult) {
		delegate.setFirstResult(firstResult);
		return this;
	}

	public Criteria setFlushMode(FlushMode flushMode) {
		delegate.setFlushMode(flushMode);
		return this;
	}

	public Criteria setLockMode(LockMode lockMode) {
		delegate.setLockMode(lockMode);
		return this;
	}

	public Criteria setLockMode(String alias, LockMode lockMode) {
		delegate.setLockMode(alias, lockMode);
		return this;
	}

	/**
	 * The limit is only stored on the delegate and takes effect when one of the execution methods
	 * above runs the query.
	 */
	public Criteria setMaxResults(int maxResults) {
		delegate.setMaxResults(maxResults);
		return this;
	}

	public Criteria setProjection(Projection projection) {
		delegate.setProjection(projection);
		return this;
	}

	public Criteria setResultTransformer(ResultTransformer resultTransformer) {
		delegate.setResultTransformer(resultTransformer);
		return this;
	}

	public Criteria setTimeout(int timeout) {
		delegate.setTimeout(timeout);
		return this;
	}

}
