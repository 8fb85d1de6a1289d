/*
 * Listener that, on each pre-load and save event it receives, hands IPersistentObject entities the
 * DbSession involved. Registration adds it to both listener lists of a DbConnection, and
 * cancellation removes it from both.
 */
package de.vw.exam.client.utilities.hibernate;

import de.vw.exam.client.utilities.hibernate.listener.DbSessionOnPreLoadListener;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionOnSaveListener;

import java.io.Serializable;

import org.hibernate.CallbackException;
import org.hibernate.type.Type;

/**
 * Hands the session to persistent objects when they are loaded or saved.
 */
public class MaintainingIPersistentObjectListener
implements DbSessionOnPreLoadListener, DbSessionOnSaveListener
{

	@Override
	public void registerAt(DbConnection connection)
	{
		// Both additions happen under the connection's monitor, so code also synchronizing on that
		// connection sees both registrations or neither.
		synchronized (connection)
		{
			connection.addSessionOnPreLoadListener(this);
			connection.addSessionOnSaveListener(this);
		}
	}

	@Override
	public void cancelRegistrationAt(DbConnection connection)
	{
		synchronized (connection)
		{
			connection.removeSessionOnPreLoadListener(this);
			connection.removeSessionOnSaveListener(this);
		}
	}

	@Override
	public boolean onPreLoad(DbSession session, Object entity, Serializable id, Object[] state,
			String propertyNames[], Type stypes[])
			throws CallbackException
	{
		if (entity instanceof IPersistentObject)
		{
			((IPersistentObject) entity).setDbSession(session);
		}
		// Returns false after only setting the session; the state array is left unchanged.
		return false;
	}

	@Override
	public boolean onSave(DbSession session, Object entity, Serializable id, Object[] state,
			String[] propertyNames, Type[] types)
			throws CallbackException
	{
		if (entity instanceof IPersistentObject)
		{
			((IPersistentObject) entity).setDbSession(session);
		}
		return false;
	}

}
