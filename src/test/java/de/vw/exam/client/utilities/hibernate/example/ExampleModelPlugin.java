package de.vw.exam.client.utilities.hibernate.example;

import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.IHibernateModelPlugin;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.hibernate.cfg.Configuration;

/**
 * The caller's part: a small model plug-in with the entities {@link Item} and {@link Note}.
 */
public class ExampleModelPlugin implements IHibernateModelPlugin {

	public static final String BUNDLE_NAME = "de.vw.exam.client.utilities.hibernate.example"; //$NON-NLS-1$

	/** The plug-in's name, as the indicator tables of DbConnectionImpl name plug-ins. */
	public volatile String name = BUNDLE_NAME;

	/** The schema version found in the database, as a real model reads it from a table; null for the current one. */
	public volatile String dbSchemaVersion;

	/**
	 * Returned by supportsImplicitMaintenance; false unless a test sets it.
	 */
	public volatile boolean implicitMaintenance;

	/** The listener classes the configuration names (property DbListeners), or null. */
	public volatile String dbListeners;

	/**
	 * Tests read these counters to see how often the connection called each hook.
	 */
	public final AtomicInteger schemaMaintained = new AtomicInteger();

	public final AtomicInteger modelMaintained = new AtomicInteger();

	public final AtomicInteger created = new AtomicInteger();

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPluginFullVersion() {
		return "1.0.0"; //$NON-NLS-1$
	}

	@Override
	public String getPluginSchemaVersion() {
		return "1.0"; //$NON-NLS-1$
	}

	@Override
	public boolean supportsImplicitMaintenance() {
		return implicitMaintenance;
	}

	@Override
	public Configuration getConfiguration(IProgressMonitor monitor) {
		// Reads the hibernate.cfg.xml that sits in this class's package.
		Configuration configuration = DbFactory.createConfiguration(null, ExampleModelPlugin.class.getResource("hibernate.cfg.xml")); //$NON-NLS-1$
		// The listener property is overridden only when a test sets dbListeners; otherwise the
		// file's own value applies.
		if (dbListeners != null) {
			configuration.setProperty(DbConnection.CONFIG_PROPERTY_DBLISTENERS, dbListeners);
		}
		return configuration;
	}

	@Override
	public boolean isSchemaValid(DbConnection connection, IProgressMonitor monitor) {
		// A set version stands for an outdated schema: the status becomes wrong-version (code 13)
		// and the schema is reported invalid.
		if (dbSchemaVersion != null) {
			connection.setStatus(DbFactory.makeStatusWrongSchemaVersion(getPluginSchemaVersion(), dbSchemaVersion));
			return false;
		}
		// Valid unless the connection is in error, but the schema-maintained status still counts
		// as valid.
		return !connection.isInError() || connection.getStatus() == DbConnection.STATUS_SCHEMA_MAINTAINED;
	}

	@Override
	public void maintainSchema(DbConnection connection, IProgressMonitor monitor) {
		schemaMaintained.incrementAndGet();
		// The schema is created only when none exists; in every case the simulated old version is
		// cleared afterwards.
		if (connection.getStatus().getCode() == DbConnection.STATUS_CODE_NO_SCHEMA) {
			connection.createSchema(monitor);
		}
		dbSchemaVersion = null;
	}

	@Override
	public void maintainModel(DbConnection connection, IProgressMonitor monitor) {
		modelMaintained.incrementAndGet();
	}

	@Override
	public void created(DbConnection dbConnection, IProgressMonitor monitor) {
		created.incrementAndGet();
	}
}
