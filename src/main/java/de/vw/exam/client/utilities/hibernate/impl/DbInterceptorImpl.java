/*
 * Acts as a Hibernate Interceptor and as a post-load and load event listener for one
 * DbConnectionImpl. Every Interceptor callback first goes to an optional second interceptor, and
 * its answer is used unless this class adds its own handling. On load, save and pre-flush it also
 * looks up the connection's current session with peekSession and passes the entity data to the
 * connection's listener methods. The event callbacks instead find the DbSessionImpl through the
 * event's Hibernate session. Each hook with its own logic asserts that the connection's
 * interceptor field is this instance, so it must be installed there before Hibernate calls it.
 */
package de.vw.exam.client.utilities.hibernate.impl;

import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IPersistentObject;
import de.vw.exam.client.utilities.hibernate.LazyCollectionIterator;
import de.vw.exam.client.utilities.hibernate.internal.Log;
import de.vw.exam.client.utilities.util.log.Logger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.hibernate.CallbackException;
import org.hibernate.EntityMode;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Transaction;
import org.hibernate.event.EventListeners;
import org.hibernate.event.LoadEvent;
import org.hibernate.event.LoadEventListener;
import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PostLoadEventListener;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.type.Type;

/**
 * A Hibernate Interceptor which delegates to another instance of Interceptor
 */
public class DbInterceptorImpl implements Interceptor, PostLoadEventListener, LoadEventListener {

	/**
	 * Reproducible serial version id for use with java.io.Serializable
	 */
    private static final long serialVersionUID = -2454467785240927051L;

	/**
	 * Standard class-wide logger instance
	 */
	private static final Logger LOG = Log.logger();

	/**
	 * The Interceptor to which this Interceptor delegates
	 */
	private final Interceptor otherInterceptor;

	/**
	 * The DbConnectionImpl which owns this DbInterceptorImpl
	 */
	protected final transient DbConnectionImpl connection;

	/**
	 * Create a new Interceptor instance that delegates to the given Interceptor and communicates
	 * with the given DbConnectionImpl
	 * 
	 * @param otherInterceptor the Interceptor to which this implementation delegates callbacks
	 * @param connection the DbConnectionImpl which owns this Interceptor
	 */
	public DbInterceptorImpl(Interceptor otherInterceptor, DbConnectionImpl connection) {
		// otherInterceptor may be null; each forwarding method checks for that and then returns
		// the Interceptor default (null, false, or the unchanged SQL).
		this.otherInterceptor = otherInterceptor;
		this.connection = connection;
	}

	/**
	 * Add this Interceptor to the given (Hibernate SessionFactory Impl)'s listener list of post-load events
	 * 
	 * @param sessionFactoryImpl the instance to which this Interceptor will be added to listen to PostLoadEvent callbacks
	 */
	@SuppressWarnings("deprecation")
	public void addToListeners(SessionFactoryImpl sessionFactoryImpl) {
		// Only the post-load listener array is replaced, so registration as a LoadEventListener
		// happens elsewhere; calling this twice appends this instance twice and onPostLoad then
		// runs twice per event.
		EventListeners eventListeners = sessionFactoryImpl.getEventListeners();

		PostLoadEventListener[] postLoadListeners = after(this, eventListeners.getPostLoadEventListeners());
		eventListeners.setPostLoadEventListeners(postLoadListeners);
	}

	/**
	 * Rebuild the given array including the given element at the end of it
	 * 
	 * @param element the element to add to the end of the array
	 * @param array the array to which element should be added
	 * @return a value equivalent to array with element appended to the end
	 */
	private static <T> T[] after(T element, T[] array) {
		// copyOf pads the extra slot with null, which is then overwritten; for example an array of
		// 2 listeners becomes 3 with this at index 2, an empty array becomes a single element, and
		// a null array throws NullPointerException.
		T[] copy = Arrays.copyOf(array, array.length + 1);
		copy[array.length] = element;
		return copy;
	}

	@Override
	public void afterTransactionBegin(Transaction tx) {
		// The transaction callbacks only forward and add no session or listener handling.
		if (this.otherInterceptor != null) {
			this.otherInterceptor.afterTransactionBegin(tx);
		}
	}

	@Override
	public void afterTransactionCompletion(Transaction tx) {
		if (this.otherInterceptor != null) {
			this.otherInterceptor.afterTransactionCompletion(tx);
		}
	}

	@Override
	public void beforeTransactionCompletion(Transaction tx) {
		if (this.otherInterceptor != null) {
			this.otherInterceptor.beforeTransactionCompletion(tx);
		}
	}

	@Override
	public int[] findDirty(Object entity, Serializable id,	Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
		// The result is the delegate's array or null either way; under the Interceptor contract,
		// null makes Hibernate run its own dirty check.
		int[] foundDirty = null;
		if (this.otherInterceptor != null) {
			foundDirty = this.otherInterceptor.findDirty(entity, id, currentState, previousState, propertyNames, types);
			if (foundDirty != null) {
				return (foundDirty);
			}
		}
		return (foundDirty);
	}

	@Override
	public Object getEntity(String entityName, Serializable id) throws CallbackException {
		// Returning null lets Hibernate resolve the entity itself when no delegate supplies one.
		Object entity = null;
		if (this.otherInterceptor != null) {
			entity = this.otherInterceptor.getEntity(entityName, id);
		}
		return (entity);
	}

	@Override
	public String getEntityName(Object object) throws CallbackException {
		String entityName = null;
		if (this.otherInterceptor != null) {
			entityName = this.otherInterceptor.getEntityName(object);
		}
		return (entityName);
	}

	@Override
	public Object instantiate(String entityName, EntityMode entityMode, Serializable id) throws CallbackException {
		// A null result makes Hibernate create the instance with its default instantiation.
		Object instantiate = null;
		if (this.otherInterceptor != null) {
			instantiate = this.otherInterceptor.instantiate(entityName, entityMode, id);
		}
		return (instantiate);
	}

	@Override
	public Boolean isTransient(Object entity) {
		// A null Boolean tells Hibernate to decide transience by its own rules.
		Boolean wasTransient = null;
		if (this.otherInterceptor != null) {
			wasTransient = this.otherInterceptor.isTransient(entity);
		}
		return (wasTransient);
	}

	@Override
	public void onCollectionRecreate(Object collection, Serializable key) throws CallbackException {
		if (this.otherInterceptor != null) {
			this.otherInterceptor.onCollectionRecreate(collection, key);
		}
	}

	@Override
	public void onCollectionRemove(Object collection, Serializable key) throws CallbackException {
		if (this.otherInterceptor != null) {
			this.otherInterceptor.onCollectionRemove(collection, key);
		}
	}

	@Override
	public void onCollectionUpdate(Object collection, Serializable key) throws CallbackException {
		if (this.otherInterceptor != null) {
			this.otherInterceptor.onCollectionUpdate(collection, key);
		}
	}

	@Override
	public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException {
		if (this.otherInterceptor != null) {
			this.otherInterceptor.onDelete(entity, id, state, propertyNames, types);
		}
	}

	
	@Override
	public boolean onFlushDirty(Object entity, Serializable id,	Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) throws CallbackException {
		// False, meaning the state array was not changed, is returned when there is no delegate.
		boolean modified = false;
		if (this.otherInterceptor != null) {
			modified = this.otherInterceptor.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
		}
		return (modified);
	}

	@Override
	public boolean onLoad(Object entity, Serializable id, Object[] state,
			String[] propertyNames, Type[] types) throws CallbackException {
		// The delegate runs first; its answer can only be raised to true by the listeners, never
		// cleared, so either side changing state makes Hibernate re-read the array.
		boolean modified = false;
		if (this.otherInterceptor != null) {
			modified = this.otherInterceptor.onLoad(entity, id, state, propertyNames, types);
		}
		
		// Eclipse's Assert.isTrue throws AssertionFailedException when false, so a mismatch stops
		// the load before any listener runs.
		Assert.isTrue(this.connection.interceptor == this);

		// With no current session the listeners are skipped, an error is logged, and the
		// delegate's answer is returned as is.
		DbSession session = this.connection.peekSession("DbInterceptorImpl.onLoad()");
		if (session != null) {
			if (this.connection.callListenersOnPreLoad(session, entity, id, state, propertyNames, types)) {
				modified = true;
			}
		}
		else {
			LOG.error("DbInterceptorImpl.onLoad called when no session is active");
		}
		
		return (modified);
	}

	public void onPostLoad(PostLoadEvent event) {
		Assert.isTrue(this.connection.interceptor == this);
		
		// The session comes from the event rather than from peekSession, and the entity and id are
		// only recorded on it with addPostLoad.
		DbSessionImpl session = DbSessionImpl.getDbSession(event.getSession());
		if (session != null) {
			session.addPostLoad(event.getEntity(), event.getId());
		}
		else {
			LOG.error("DbInterceptorImpl.onPostLoad called when no session is active");
		}
	}

	/**
	 * Implements a method of LoadEventListener,
	 * attaching loaded persistent objects to the DbSession of the event
	 */
	public void onLoad(LoadEvent event, LoadType loadType) throws HibernateException {
		Assert.isTrue(this.connection.interceptor == this);
		
		DbSessionImpl session = DbSessionImpl.getDbSession(event.getSession());
		if (session != null) {
			Object result = event.getResult();
			// The initialized check runs before the type test, and a null result fails instanceof;
			// uninitialized proxies are not given the session, so only fully loaded objects get
			// setDbSession.
			boolean initialized = Hibernate.isInitialized(result);
			if (result instanceof IPersistentObject) {
				IPersistentObject po = (IPersistentObject) result;

				if (initialized) { // Only initialized objects are attached to the session
					po.setDbSession(session);
				}
			}
		}
		else {
			LOG.error("DbInterceptorImpl.onLoad called when no session is active");
		}
	}

	@Override
	public String onPrepareStatement(String sql) {
		// Without a delegate the SQL is returned unchanged.
		String onPrepareStatement = sql;
		if (this.otherInterceptor != null) {
			onPrepareStatement = this.otherInterceptor.onPrepareStatement(sql);
		}
		return (onPrepareStatement);
	}

	@Override
	public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException {
		// Same order as onLoad: delegate first, then the save listeners can only switch modified
		// to true.
		boolean modified = false;
		if (this.otherInterceptor != null) {
			modified = this.otherInterceptor.onSave(entity, id, state, propertyNames, types);
		}
		
		Assert.isTrue(this.connection.interceptor == this);

		DbSession session = this.connection.peekSession("DbInterceptorImpl.onSave()");
		if (session != null) {
			if (this.connection.callListenersOnSave(session, entity, id, state, propertyNames, types)) {
				modified = true;
			}
		}
		else {
			LOG.error("DbInterceptorImpl.onSave called when no session is active");
		}
		return (modified);
	}

	@Override
	public void preFlush(Iterator entities) throws CallbackException {
		// The entities iterator is wrapped once and the same wrapper is shared by the delegate and
		// the pre-flush listeners; it is created only when at least one of them needs it.
		LazyCollectionIterator lazy = null;
		if (this.otherInterceptor != null) {
			lazy = new LazyCollectionIterator(entities);
			this.otherInterceptor.preFlush(lazy);
		}

		Assert.isTrue(this.connection.interceptor == this);

		DbSession session = this.connection.peekSession("DbInterceptorImpl.preFlush()");
		if (session != null) {
			// This branch builds the wrapper when there was no delegate to create it above.
			if (lazy == null) {
				lazy = new LazyCollectionIterator(entities);
			}
			this.connection.callListenersOnPreFlush(session, lazy);
		}
		else {
			LOG.error("DbInterceptorImpl.preFlush called when no session is active");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void postFlush(Iterator entities) throws CallbackException {
		// postFlush only forwards to the delegate and calls reset() on the wrapper afterwards; it
		// does no session lookup and calls no connection listeners.
		if (this.otherInterceptor != null) {
			LazyCollectionIterator lazy = new LazyCollectionIterator(entities);
			this.otherInterceptor.postFlush(lazy);
			lazy.reset();
		}
	}

}
