/*
 * Saves one Item with an enum stored by name, an enum stored by code, a byte array and a list of
 * tags with a duplicate, checks the raw columns with JDBC, then loads the item in a new session
 * and compares.
 */
package de.vw.exam.client.utilities.hibernate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.vw.exam.client.utilities.hibernate.example.Grade;
import de.vw.exam.client.utilities.hibernate.example.Item;
import de.vw.exam.client.utilities.hibernate.example.Kind;
import de.vw.exam.client.utilities.hibernate.persister.IdBagImpl;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 15: the custom types saved and read back.
 */
public class TypesTest {

	@Test
	public void customTypesRoundTrip() throws Exception {
		TestDb.start();
		DbConnection connection = TestDb.connect("types");
		try {
			Item item = new Item("typed");
			item.setKind(Kind.TOOL);
			item.setGrade(Grade.POOR);
			// The bytes cover zero, both signs and both ends of the byte range.
			item.setData(new byte[] { 0, 1, -1, 127, -128 });
			item.getTags().addAll(Arrays.asList("red", "blue", "red"));
			TestDb.save(connection, item);

			assertEquals("TOOL", TestDb.query("select kind from types.item"));
			// Kind is stored as its name and Grade as its code, so POOR reads 20.
			assertEquals(20, ((Number) TestDb.query("select grade from types.item")).intValue());
			assertEquals("bytea", TestDb.query("select data_type from information_schema.columns where table_schema = 'types' and column_name = 'data'"));
			// Three distinct tag ids although "red" appears twice, so each element gets its own
			// row id.
			assertEquals(3L, TestDb.query("select count(distinct tag_id) from types.item_tag"));

			DbSession session = connection.createSession();
			session.beginTransaction();
			Item loaded = session.get(Item.class, item.getId());
			assertEquals(Kind.TOOL, loaded.getKind());
			assertEquals(Grade.POOR, loaded.getGrade());
			assertArrayEquals(item.getData(), loaded.getData());
			assertTrue(loaded.getTags() instanceof IdBagImpl);
			// The loaded bag keeps both the order and the duplicate.
			assertEquals("[red, blue, red]", new ArrayList<>(loaded.getTags()).toString());
			session.commitTransaction();
		} finally {
			connection.dispose();
		}
	}
}
