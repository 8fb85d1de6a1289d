/*
 * Callback that receives the DbSession, the entity, its id and the parallel arrays of values,
 * property names and types being saved; it returns a boolean and may throw CallbackException.
 */
package de.vw.exam.client.utilities.hibernate.listener;

import de.vw.exam.client.utilities.hibernate.DbSession;

import java.io.Serializable;

import org.hibernate.CallbackException;
import org.hibernate.type.Type;

public interface DbSessionOnSaveListener extends DbListener {

  boolean onSave(DbSession dbSession, Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException;

}
