/*
 * Callback that receives the DbSession and an iterator over entities before a flush; it may throw
 * CallbackException.
 */
package de.vw.exam.client.utilities.hibernate.listener;

import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.Iterator;

import org.hibernate.CallbackException;

public interface DbSessionOnPreFlushListener extends DbListener {

  void onPreFlush(DbSession dbSession, Iterator<Object> entities) throws CallbackException;

}
