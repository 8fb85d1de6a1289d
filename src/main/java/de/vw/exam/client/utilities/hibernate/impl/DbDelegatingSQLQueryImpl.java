/*
 * Extends the delegating query wrapper to native SQL queries by holding its own SQLQuery-typed
 * reference to the same object passed to the superclass. Running the query still uses the
 * inherited push/pop bracket, and SQL-specific builder calls (entity, join, scalar,
 * synchronisation and result-set-mapping setup) are forwarded and return this wrapper so chains
 * stay on it.
 */
package de.vw.exam.client.utilities.hibernate.impl;

import org.hibernate.LockMode;
import org.hibernate.MappingException;
import org.hibernate.SQLQuery;
import org.hibernate.type.Type;

/**
 * A SQLQuery implementation that delegates all calls to another SQLQuery
 */
public class DbDelegatingSQLQueryImpl extends DbDelegatingQueryImpl implements SQLQuery {

	/**
	 * The SQLQuery which this class delegates to
	 */
	private final SQLQuery delegate;

	/**
	 * Create a new delegating SQLQuery which calls the given delegate as the actual implementation
	 * @param session the DbSession to which this SQLQuery belongs
	 * @param delegate the un-wrapped SQLQuery implementation
	 */
	public DbDelegatingSQLQueryImpl(DbSessionImpl session, SQLQuery delegate) {
		// The superclass keeps the same object in its private Query field, so this class stores it
		// again as an SQLQuery to reach the SQL-only methods; both fields always refer to one
		// instance.
		super(session, delegate);
		this.delegate = delegate;
	}

	/**
	 * Returning this, typed as SQLQuery, lets a chain such as addEntity(...).addScalar(...).list()
	 * keep going through the wrapper and its bracketed list().
	 */
	@Override
	public SQLQuery addEntity(String entityName) {
		delegate.addEntity(entityName);
		return (this);
	}

	@Override
	public SQLQuery addEntity(@SuppressWarnings("rawtypes") Class entityClass) {
		delegate.addEntity(entityClass);
		return (this);
	}

	@Override
	public SQLQuery addEntity(String alias, String entityName) {
		delegate.addEntity(alias, entityName);
		return (this);
	}

	@Override
	public SQLQuery addEntity(String alias, @SuppressWarnings("rawtypes") Class entityClass) {
		delegate.addEntity(alias, entityClass);
		return (this);
	}

	@Override
	public SQLQuery addEntity(String alias, String entityName, LockMode lockMode) {
		delegate.addEntity(alias, entityName, lockMode);
		return (this);
	}

	/**
	 * The LockMode is forwarded together with the alias and class, so lock handling per alias is
	 * left entirely to the delegate.
	 */
	@Override
	public SQLQuery addEntity(String alias, @SuppressWarnings("rawtypes") Class entityClass, LockMode lockMode) {
		delegate.addEntity(alias, entityClass, lockMode);
		return (this);
	}

	@Override
	public SQLQuery addJoin(String alias, String path) {
		delegate.addJoin(alias, path);
		return (this);
	}

	@Override
	public SQLQuery addJoin(String alias, String path, LockMode lockMode) {
		delegate.addJoin(alias, path, lockMode);
		return (this);
	}

	/**
	 * Scalar columns are registered only on the delegate; the wrapper keeps no record of them.
	 */
	@Override
	public SQLQuery addScalar(String columnAlias) {
		delegate.addScalar(columnAlias);
		return (this);
	}

	@Override
	public SQLQuery addScalar(String columnAlias, Type type) {
		delegate.addScalar(columnAlias, type);
		return (this);
	}

	/**
	 * A MappingException thrown by the delegate for an unknown entity propagates unchanged to the
	 * caller.
	 */
	@Override
	public SQLQuery addSynchronizedEntityClass(@SuppressWarnings("rawtypes") Class entityClass) throws MappingException {
		delegate.addSynchronizedEntityClass(entityClass);
		return (this);
	}

	@Override
	public SQLQuery addSynchronizedEntityName(String entityName) throws MappingException {
		delegate.addSynchronizedEntityName(entityName);
		return (this);
	}

	@Override
	public SQLQuery addSynchronizedQuerySpace(String querySpace) {
		delegate.addSynchronizedQuerySpace(querySpace);
		return (this);
	}

	/**
	 * The mapping name is resolved by the delegate, not by this wrapper.
	 */
	@Override
	public SQLQuery setResultSetMapping(String name) {
		delegate.setResultSetMapping(name);
		return (this);
	}

}
