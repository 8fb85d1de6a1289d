/*
 * Runs one HQL query in a new session inside its own transaction and returns the result list, with
 * flushing at commit switched off.
 */
package de.vw.exam.client.utilities.hibernate.query;

import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;

/**
 * Executes a single query against a database.
 */
public class DatabaseQuery implements IQuery {

	private DbConnection connection;

	public DatabaseQuery(DbConnection connection) {
		this.connection = connection;
	}

	
	@Override
	public List<?> execute(String hql) throws HibernateException {
		DbSession session = connection.createSession();

		// no flush when the transaction is committed
		session.setAutoFlushAtCommit(false);
		List<?> result;

		// If list() or the commit throws, the finally block rolls back the still-open transaction
		// before the exception propagates; after a successful commit no rollback happens.
		try {
			session.beginTransaction();
			Query query = session.createQueryNonFlushing(hql);
			result = query.list();
			session.commitTransaction();
		} finally {
			if (session.isInsideTransaction()) {
				session.rollbackTransaction();
			}
		}
		return result;
	}

}
