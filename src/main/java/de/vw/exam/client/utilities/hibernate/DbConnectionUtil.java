/*
 * Reloads entities through the project's current connection: from the old connection it takes the
 * project, gets that project's connection from DbFactory, opens a session with a transaction, runs
 * the callable and then rolls back. Caught failures are logged and leave an empty result.
 */
package de.vw.exam.client.utilities.hibernate;

import de.vw.exam.client.utilities.util.log.Logger;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;

public class DbConnectionUtil {

	private DbConnectionUtil() {
		// hide
	}

	public static List<IEntity> reloadFromProjectDbConnection(final DbConnection oldCon, final ReloadingCallable callable,
			Logger log)
	{
		// Immutable empty list, returned unless the callable completes.
		List<IEntity> ret = Collections.emptyList();
		
		if ((callable != null) && (callable.size() > 0))
		{
			if (null != oldCon)
			{
				IProject project = oldCon.getProject();
				if (null != project)
				{
					DbConnection newCon = DbFactory.getDbConnection(project);
					// A connection whose status is in error is not used.
					if ((null != newCon) && !newCon.isInError())
					{
						DbSession session = null;
						try
						{
							session = newCon.createSession();
							session.beginTransaction();

							try
							{
								ret = callable.call(session);
							} catch (RuntimeException e)
							{
								String msg = "Cannot reload objects";
								log.error(msg, e);
							}
						} catch (RuntimeException e)
						{
							String msg = "Cannot reload, cannot start a new session";
							log.error(msg, e);
						} finally
						{
							if (null != session)
							{
								// The rollback runs after success too, so changes made in this
								// transaction are discarded; only the returned list is kept.
								session.rollbackTransaction();
							}
						}
					}
					else
					{
						String msg = "Cannot reload, object does not have a valid new DbConnection";
						log.error(msg, new NullPointerException(msg));
					}
				}
				else
				{
					String msg = "Cannot reload, object does not have a IProject";
					log.error(msg, new NullPointerException(msg));
				}
			}
			else
			{
				String msg = "Cannot reload without a DbConnection";
				log.error(msg);
			}
		}
		else
		{
			String msg = "No objects to reload";
			log.error(msg);
		}

		return ret;
	}
}
