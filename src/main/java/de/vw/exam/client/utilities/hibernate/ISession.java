package de.vw.exam.client.utilities.hibernate;

import java.io.Serializable;

/**
 * A Session for hibernate connections
 * 
 * <p>
 * In general, you should only use methods declared in this interface
 * and no other methods. In a case you find out, that for special
 * reasons you need to use additional methods than currently 
 * provided here, please suggest to "widen" this interface elsewhere.
 */
public interface ISession
{
	/**
	 * starts a new transaction. The transaction is kept 'active',
	 * that is, until {@link #commitTransaction()} or
	 * {@link #rollbackTransaction()} is called.
	 * 
	 * @throws AssertionFailedException if a transaction is already running.
	 */
    public void beginTransaction();
    
    /**
     * checks if a transaction has been started.
     * 
     * @return {@code true} if beginTransaction() was previously called
     * and neither commitTransaction() nor rollbackTransaction() were called.
     */
    public boolean isInsideTransaction();

	/**
	 * Commits all open changes. In detail, the changes as done
	 * together with beginTransaction() to this instance, and also
	 * changes automatically done by the hibernate framework which
	 * are needed to persist to maintain integrity within its
	 * database.
	 * <p>
	 * That is, if you call beginTransaction() and lazy-load a
	 * collection within that transaction block, the result of
	 * that lazy-load will be persisted as well.
	 * 
     * @throws AssertionFailedException if no transaction is active
	 */
	public void commitTransaction();

    /**
     * Discards the changes made since beginTransaction(); afterwards isInsideTransaction() returns
     * false, just as after a commit.
     */
    public void rollbackTransaction();

	/**
	 * Marks the session as read-only.
	 */
	public void setReadOnly();

	/**
	 * Re-loads the properties of given entity in this session.<br> 
	 * <p>
	 * Changes made after an eventually preceding call to
	 * beginTransaction() on the same session is not assured to be
	 * persisted. If you want to assure this, you are advised to
	 * invoke rollbackTransaction() first.
	 * 
	 * @param <T> any entity type
	 * @param obj the entity to reload in this session
	 * 
	 * @throws HibernateException -- for any problem
	 */
	<T extends IEntity> T reload(T obj);

	/**
	 * Obtain a previously saved entity.
	 * 
	 * @param <T> the entity type
	 * 
	 * @param clazz - the class of the entity
	 * @param id - the identifier of the entity
	 * 
	 * @throws HibernateException -- generic exception
	 * 
	 * @return an instance of an entity loaded from this session, or <code>null</code>
	 */
	<T extends IEntity> T get(Class<T> clazz, Serializable id);

	/**
	 * Persists an entity, so if you restart the program this entity
	 * is still available. The entity gets saved inside the current
	 * transaction. For making those changes permanent, see
	 * commitTransaction().
	 * 
	 * @param object the object to save
	 */
	void save(IEntity object);

	/**
	 * Closes the session. This should be the most usual way to clean
	 * up any resources for the previous used session.
	 */
	void close();

}
