/*
 * Connects two projects to one schema and checks that a single shared hi/lo generator serves both
 * item and note and both connections. It asks SharedTableHiLoGenerator for its generator infos,
 * saves entities in alternating sessions, compares all ids, and finally resets the generator.
 */
package de.vw.exam.client.utilities.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.vw.exam.client.utilities.hibernate.SharedTableHiLoGenerator.GeneratorInfo;
import de.vw.exam.client.utilities.hibernate.example.Example;
import de.vw.exam.client.utilities.hibernate.example.Item;
import de.vw.exam.client.utilities.hibernate.example.Note;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Job 14: one hi/lo generator shared by the tables with the same settings, across connections.
 */
public class SharedIdsTest {

	@Test
	public void idsAreUniqueAcrossTablesAndConnections() throws Exception {
		TestDb.start();
		DbConnection first = TestDb.connect("sharedids");
		// Example.createProject is called directly so the "sharedids" schema and its tables are
		// not dropped; the second project differs only in name.
		DbConnection second = DbFactory.createDbConnection(Example.createProject("sharedids2", "sharedids"), null);
		try {
			assertTrue(second.getStatus().isOK());
			Collection<GeneratorInfo> infos = SharedTableHiLoGenerator.getGeneratorInfos(first);
			assertEquals(1, infos.size());
			GeneratorInfo info = infos.iterator().next();
			// 11 is the factor the shared generator reports for this model's settings.
			assertEquals(11, info.getFactor());
			assertTrue(info.getIdsAndTables().toString(), info.getIdsAndTables().get("id").containsAll(List.of("item", "note")));

			List<Object> ids = new ArrayList<>();
			// 3 rounds × 2 connections × 4 loops × 2 entities gives 48 ids, all of which must
			// differ.
			for (int round = 0; round < 3; round++) {
				for (DbConnection connection : new DbConnection[] { first, second }) {
					DbSession session = connection.createSession();
					session.beginTransaction();
					for (int i = 0; i < 4; i++) {
						Item item = new Item("item");
						session.save(item);
						Note note = new Note("note");
						session.save(note);
						ids.add(item.getId());
						ids.add(note.getId());
					}
					session.commitTransaction();
				}
			}
			Set<Object> unique = new HashSet<>(ids);
			assertEquals(ids.toString(), 48, unique.size());
			// The generator info read through the second connection reports the last id handed out
			// overall, which is the last note saved there.
			assertEquals(ids.get(ids.size() - 1), SharedTableHiLoGenerator.getGeneratorInfos(second).iterator().next().getLastIdGenerated());

			// After resetTo(first, 1000), the next saved entity gets exactly 1000.
			SharedTableHiLoGenerator.resetTo(first, 1000);
			Note note = new Note("after reset");
			TestDb.save(first, note);
			assertEquals(1000L, note.getId());
		} finally {
			first.dispose();
			second.dispose();
		}
	}
}
