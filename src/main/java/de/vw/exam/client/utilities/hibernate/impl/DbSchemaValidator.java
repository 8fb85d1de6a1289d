/*
 * Checks a Hibernate configuration against a live database over one connection opened from the
 * configuration's own properties. validate first trims the caller's indicator list in place to the
 * tables found in the default schema and catalog. It then checks that each physical mapped table
 * exists with valid columns, and that the sequence or table behind each persistent id generator
 * exists. Depending on testAllTables, fault either rethrows the first problem or collects its
 * message, and the collected messages end as one exception joined with "; ". The connection and
 * its provider are released in the finally block whatever the outcome.
 */
package de.vw.exam.client.utilities.hibernate.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.connection.ConnectionProviderFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.Mapping;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.IdentifierCollection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.Table;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.hibernate.tool.hbm2ddl.TableMetadata;

/**
 * Validates the mapped tables, columns and id generator tables of a {@link Configuration} against the database
 * its properties name, and finds which of some indicator tables exist there.
 */
public class DbSchemaValidator {

	private final Configuration configuration;

	private final Properties properties;

	private final Dialect dialect;

	public DbSchemaValidator(Configuration configuration) {
		this.configuration = configuration;
		this.properties = configuration.getProperties();
		// The dialect is resolved once here and reused for reading metadata, validating columns
		// and building the id generators.
		this.dialect = Dialect.getDialect(properties);
	}

	/**
	 * Leaves in <tt>indicatorTables</tt> only the tables that exist in the default schema, then validates the mapping.
	 * 
	 * @param testAllTables
	 *            whether to check every mapped table and report all faults, instead of ending at the first one
	 * @throws HibernateException
	 *             naming what is missing or wrong
	 */
	public void validate(List<String> indicatorTables, boolean testAllTables) throws HibernateException {
		String schema = properties.getProperty(Environment.DEFAULT_SCHEMA);
		String catalog = properties.getProperty(Environment.DEFAULT_CATALOG);
		// A new provider is built from the properties for this call alone, and the finally block
		// closes it even when getConnection fails.
		ConnectionProvider provider = ConnectionProviderFactory.newConnectionProvider(properties);
		Connection connection = null;
		try {
			connection = provider.getConnection();
			DatabaseMetadata meta = new DatabaseMetadata(connection, dialect);

			// Iterator.remove edits the caller's list, so it must be modifiable. The lookup is
			// unquoted. For example, ["A","B"] where only B exists leaves ["B"].
			Iterator<String> indicators = indicatorTables.iterator();
			while (indicators.hasNext()) {
				if (meta.getTableMetadata(indicators.next(), schema, catalog, false) == null) {
					indicators.remove();
				}
			}

			List<String> faults = new ArrayList<>();
			Mapping mapping = configuration.buildMapping();
			@SuppressWarnings("unchecked")
			Iterator<Table> tables = configuration.getTableMappings();
			while (tables.hasNext()) {
				Table table = tables.next();
				// Tables that Hibernate reports as not physical have no database table to find, so
				// they are skipped.
				if (!table.isPhysicalTable()) {
					continue;
				}
				// A table's own schema or catalog overrides the default, and its quoted flag
				// decides how the metadata lookup matches the name.
				TableMetadata info = meta.getTableMetadata(table.getName(),
						table.getSchema() == null ? schema : table.getSchema(),
						table.getCatalog() == null ? catalog : table.getCatalog(), table.isQuoted());
				// A missing table is raised as the same exception type as a column mismatch, so
				// one catch passes both to fault.
				try {
					if (info == null) {
						throw new HibernateException("Missing table: " + table.getName()); //$NON-NLS-1$
					}
					table.validateColumns(dialect, mapping, info);
				} catch (HibernateException e) {
					fault(faults, e, testAllTables);
				}
			}

			// Each generator key is checked once. Either a sequence or a table of that name
			// satisfies it.
			for (Object key : generatorKeys(schema, catalog)) {
				if (!meta.isSequence(key) && !meta.isTable(key)) {
					fault(faults, new HibernateException("Missing sequence or table: " + key), testAllTables); //$NON-NLS-1$
				}
			}

			// This is reached with faults only in collect mode, because otherwise fault has
			// already thrown.
			if (!faults.isEmpty()) {
				throw new HibernateException(String.join("; ", faults)); //$NON-NLS-1$
			}
		} catch (SQLException e) {
			// Connection or metadata errors are wrapped. The indicator list may already be trimmed
			// by then.
			throw new HibernateException("Cannot validate the schema: " + e.getMessage(), e); //$NON-NLS-1$
		} finally {
			// Errors while closing are swallowed so they cannot replace the validation's result or
			// its exception.
			try {
				if (connection != null) {
					provider.closeConnection(connection);
				}
			} catch (SQLException e) {
				// the validation's result stands
			}
			provider.close();
		}
	}

	/**
	 * In stop-at-first mode the same exception is rethrown and leaves validate through its finally
	 * block. Otherwise only its message is kept.
	 */
	private static void fault(List<String> faults, HibernateException e, boolean testAllTables) {
		if (!testAllTables) {
			throw e;
		}
		faults.add(e.getMessage());
	}

	/**
	 * @return the keys (tables or sequences) of the persistent id generators of the classes and identified
	 *         collections
	 */
	private List<Object> generatorKeys(String schema, String catalog) {
		List<IdentifierGenerator> generators = new ArrayList<>();
		@SuppressWarnings("unchecked")
		Iterator<PersistentClass> classes = configuration.getClassMappings();
		while (classes.hasNext()) {
			PersistentClass pc = classes.next();
			// Only root classes own an identifier, because subclasses share the root's, and the
			// RootClass cast depends on this check.
			if (!pc.isInherited()) {
				generators.add(pc.getIdentifier().createIdentifierGenerator(dialect, catalog, schema, (RootClass) pc));
			}
		}
		@SuppressWarnings("unchecked")
		Iterator<Collection> collections = configuration.getCollectionMappings();
		while (collections.hasNext()) {
			Collection collection = collections.next();
			// Only identified collections carry an identifier of their own, and they get no root
			// class.
			if (collection.isIdentified()) {
				generators.add(((IdentifierCollection) collection).getIdentifier().createIdentifierGenerator(dialect,
						catalog, schema, null));
			}
		}
		List<Object> keys = new ArrayList<>();
		for (IdentifierGenerator generator : generators) {
			// Only persistent generators name a database object. contains uses equals, so a key
			// shared by several mappings is listed once.
			if (generator instanceof PersistentIdentifierGenerator) {
				Object key = ((PersistentIdentifierGenerator) generator).generatorKey();
				if (!keys.contains(key)) {
					keys.add(key);
				}
			}
		}
		return keys;
	}
}
