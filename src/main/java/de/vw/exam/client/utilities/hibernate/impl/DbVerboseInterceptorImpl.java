/*
 * Logs each Hibernate interceptor callback to standard output and otherwise leaves Hibernate's
 * behaviour unchanged. Each callback builds one message, passes it to tell, and returns the
 * neutral value that the Interceptor contract treats as no intervention: null, false, or the SQL
 * it was given. Callbacks that receive entity state arrays hand them to writeState. writeState
 * renders each property with its type and value and, for flush-time dirty checks, adds the
 * previous value where it differs. The class keeps no fields, so calls do not depend on each
 * other.
 */
package de.vw.exam.client.utilities.hibernate.impl;

import de.vw.exam.client.utilities.hibernate.IEntity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.jdt.annotation.Nullable;
import org.hibernate.CallbackException;
import org.hibernate.EntityMode;
import org.hibernate.Interceptor;
import org.hibernate.Transaction;
import org.hibernate.collection.AbstractPersistentCollection;
import org.hibernate.type.Type;

/**
 * An implementation of {@link org.hibernate.Interceptor} that outputs what happens.
 * for debugging Hibernate.
 */
public class DbVerboseInterceptorImpl implements Interceptor {

	/**
	 * Every message goes through here, so all output carries the same prefix and goes to
	 * System.out rather than a logger.
	 */
	private static void tell(String msg) {
		System.out.println("DbModelInterceptorImpl#" + msg);
	}

	private static void tell(StringBuilder b) {
		tell(b.toString());
	}

	/**
	 * Appends one entry per index of types, so propertyNames and currentState (and previousState
	 * when given) must be at least that long. Save, load and delete pass null for previousState,
	 * so prev stays null and no old value is printed.
	 */
	private static void writeState(StringBuilder b, Type[] types, String propertyNames[], Object[] currentState, @Nullable Object[] previousState) {
		@Nullable Object current = null;
		@Nullable Object prev = null;
		for (int i = 0; i < types.length; i++) {
			current = currentState[i];
			if (previousState != null) {
				prev = previousState[i];
			}
			b.append(types[i].getName());
			b.append(' ');
			b.append(propertyNames[i]);
			// An associated entity is rendered as its class name, '#', and getId() instead of its
			// toString().
			if (current instanceof IEntity) {
				IEntity obj = (IEntity) current;
				b.append(obj.getClass().getName());
				b.append('#');
				b.append(obj.getId());
			} else if (current instanceof AbstractPersistentCollection) {
				AbstractPersistentCollection obj = (AbstractPersistentCollection) current;
				// Only a collection that has already been loaded is printed; an unloaded one gets
				// a fixed marker, so its contents are not read.
				if (obj.wasInitialized()) {
					b.append(" \"");
					b.append(current);
					b.append('"');
				} else {
					b.append(" uninitialized collection ");
				}
			} else {
				b.append(" \"");
				b.append(current);
				b.append('"');
			}
			// The old value is added only when there is one and it differs by identity and by
			// equals. For example, current "Bob" and prev "Rob" appends was "Rob", while equal
			// values add nothing; a null current against a non-null prev counts as changed.
			if (prev != null &&
				(current != prev &&
				 (current == null || !current.equals(prev))))
			{
				b.append(" was \"");
				b.append(prev);
				b.append('"');
			}
		}
	}

	@Override
	public void	afterTransactionBegin(Transaction tx) {
		tell("afterTransactionBegin called for " + tx);
	}

	@Override
	public void	afterTransactionCompletion(Transaction tx) {
		tell("afterTransactionCompletion called for " + tx);
	}

	@Override
	public void	beforeTransactionCompletion(Transaction tx) {
		tell("beforeTransactionCompletion called for " + tx);
	}

	@Override
	public int[] findDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
		// Returning null makes Hibernate use its own dirty check, so this only reports; the
		// message therefore always reads returns "null".
		int[] findDirty = null;

		StringBuilder b = new StringBuilder();
		b.append("findDirty returns \"");
		b.append(Arrays.toString(findDirty));
		b.append("\" for ");
		b.append(entity);
		b.append(" id=");
		b.append(id);
		b.append(" (");
		writeState(b, types, propertyNames, currentState, previousState);
		b.append(')');
		tell(b);

		return findDirty;
	}

	@Override
	public @Nullable
	Object getEntity(String entityName, Serializable id) throws CallbackException {
		// null makes Hibernate resolve the entity itself.
		@Nullable Object entity = null;

		tell( "getEntity returns " + entity + " for \"" + entityName + "\" id=" + id);

		return entity;
	}

	@Override
	public @Nullable
	String getEntityName(Object object) throws CallbackException {
		@Nullable String entityName = null;

		tell("getEntityName returns \"" + entityName + "\" for " + object);

		return entityName;
	}

	@Override
	public @Nullable
	Object instantiate(String entityName, EntityMode entityMode, Serializable id) throws CallbackException {
		// null lets Hibernate create the instance its default way.
		@Nullable Object instantiate = null;
		tell("instantiate returns " + instantiate + " for \"" + entityName + "\" mode=" + entityMode + " id=" + id);
		return instantiate;
	}

	@Override
	public @Nullable
	Boolean isTransient(Object entity) {
		// null leaves the transient-or-persistent decision to Hibernate's own checks.
		@Nullable Boolean wasTransient = null;

		tell("isTransient returns " + wasTransient + " for " + entity);

		return wasTransient;
	}

	@Override
	public void onCollectionRecreate(Object collection, Serializable key) throws CallbackException {
		tell("onCollectionRecreate called for key=" + key + " collection=" + collection);
	}

	@Override
	public void onCollectionRemove(Object collection, Serializable key) throws CallbackException {
		tell("onCollectionRemove called for key=" + key + " collection=" + collection);
	}

	@Override
	public void onCollectionUpdate(Object collection, Serializable key) throws CallbackException {
		tell("onCollectionUpdate called for key=" + key + " collection=" + collection);
	}

	@Override
	public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException {
		StringBuilder b = new StringBuilder()
				.append("onDelete called for ").append(entity)
				.append(" id=").append(id)
				.append(" (");

		writeState(b, types, propertyNames, state, null);
		b.append(')');
		tell(b);
	}

	@Override
	public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) throws CallbackException {
		// false reports that currentState was not modified here.
		boolean onFlushDirty = false;

		StringBuilder b = new StringBuilder()
		.append("onFlushDirty returns ").append(onFlushDirty)
			.append(" for ").append(entity)
			.append(" id=").append(id)
			.append(" (");

		writeState(b, types, propertyNames, currentState, previousState);

		b.append(')');
		tell(b);

		return onFlushDirty;
	}

	@Override
	public boolean onLoad(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException {
		// false reports that the loaded state array was not modified.
		boolean onLoad = false;

		StringBuilder b = new StringBuilder()
		.append("onLoad returns ").append(onLoad)
			.append(" for ").append(entity)
			.append(" id=").append(id)
			.append(" (");

		writeState(b, types, propertyNames, state, null);

		b.append(')');
		tell(b);

		return onLoad;
	}

	@Override
	public @Nullable
	String onPrepareStatement(String sql) {
		// The SQL is passed back untouched, so statements run exactly as Hibernate generated them.
		@Nullable String onPrepareStatement = sql;
		tell("onPrepareStatement returns unmodified \"" + sql + '"');
		return onPrepareStatement;
	}

	@Override
	public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException {
		// false reports that the state array to be saved was not modified.
		boolean onSave = false;

		StringBuilder b = new StringBuilder()
		.append("onSave returns ").append(onSave)
			.append(" for ").append(entity)
			.append(" id=").append(id)
			.append(" (");

		writeState(b, types, propertyNames, state, null);
		b.append(')');

		tell(b);

		return onSave;
	}

	@Override
	public void preFlush(Iterator entities) throws CallbackException {
		StringBuilder b = new StringBuilder()
		.append("preFlush called for");
		// Each entity Hibernate passes is appended after a space; with none, the message ends
		// after "for".
		while (entities.hasNext()) {
			b.append(' ').append(entities.next());
		}
		tell(b);
	}

	@Override
	public void postFlush(Iterator entities) throws CallbackException {
		StringBuilder b = new StringBuilder()
		.append("postFlush called for");
		while (entities.hasNext()) {
			b.append(' ').append(entities.next());
		}
		tell(b);
	}
}
