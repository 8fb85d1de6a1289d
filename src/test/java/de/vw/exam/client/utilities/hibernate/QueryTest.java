/*
 * Saves two items, then runs each query form of one DbSession (non-flushing HQL, named queries,
 * criteria and native SQL) and checks that the entities returned are attached to that session.
 * After the rollback it reads the names again through DatabaseQuery on the connection.
 */
package de.vw.exam.client.utilities.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.vw.exam.client.utilities.hibernate.example.Item;
import de.vw.exam.client.utilities.hibernate.query.DatabaseQuery;

import java.util.List;

import org.hibernate.criterion.Restrictions;
import org.junit.Test;

/**
 * Job 12: queries of a session; what they return is attached to the session.
 */
public class QueryTest {

	@Test
	public void queriesReturnAttachedEntities() throws Exception {
		TestDb.start();
		DbConnection connection = TestDb.connect("queries");
		try {
			TestDb.save(connection, new Item("alpha"), new Item("beta"));

			DbSession session = connection.createSession();
			session.beginTransaction();
			Item alpha = (Item) session.createQueryNonFlushing("from Item where name = :name").setParameter("name", "alpha").uniqueResult();
			assertSame(session, alpha.getDbSession());
			Item beta = (Item) session.getNamedQuery("itemsByName").setParameter("name", "beta").list().get(0);
			assertSame(session, beta.getDbSession());
			// The same named query without flushing returns the very instance already loaded, as
			// the session holds one object per row.
			assertSame(beta, session.getNamedQueryNonFlushing("itemsByName").setParameter("name", "beta").uniqueResult());
			assertSame(alpha, session.createCriteria(Item.class).add(Restrictions.eq("name", "alpha")).uniqueResult());
			// &SCHEMA is replaced by the connection's schema, here "queries", where TestDb.connect
			// created the item table.
			assertEquals("[alpha, beta]", session.createSQLQuery("select name from &SCHEMA.item order by name").list().toString());

			session.rollbackTransaction();

			// DatabaseQuery runs HQL by entity name on the connection itself, outside the test's
			// session.
			List<?> names = new DatabaseQuery(connection).execute("select name from Item order by name");
			assertEquals("[alpha, beta]", names.toString());
		} finally {
			connection.dispose();
		}
	}
}
