package de.vw.exam.client.utilities.hibernate;

import java.io.IOException;
import java.sql.SQLException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.hibernate.HibernateException;
import org.hibernate.cfg.Configuration;

/**
 * The interface to access the Hibernate model of a server or "referenced" plugin.
 */
public interface IHibernateModelPlugin {

	/**
	 * @return the simple name of this plugin (not the symbolic name) e.g. <tt>Server</tt>
	 */
	public String getName();

	/**
	 * Changes with every release, unlike the schema version below, which stays at the last release
	 * that changed the schema; compare the schema versions to decide whether maintainSchema is
	 * needed.
	 */
	public String getPluginFullVersion();

	/**
	 * The latest full version which modified the schema of this plugin. It
	 * should be a shorted variant of {@link #getPluginFullVersion()}.
	 */
	public String getPluginSchemaVersion();

	/**
	 * Tells callers whether this model may be maintained without an explicit request.
	 */
	public boolean supportsImplicitMaintenance();

	/**
	 * Creates and returns the Hibernate configuration object for this model.
	 * <p>
	 * All classes which will be used in the relational model of the database
	 * should be added to the Hibernate configuration.
	 * <p>
	 * The call may be long-running, so a progress monitor must be passed. If
	 * cancelled, the call should be aborted and a {@link HibernateException}
	 * thrown.
	 */
	public Configuration getConfiguration(IProgressMonitor monitor)
			throws IOException, HibernateException;

	/**
	 * Checks if this model's schema is valid
	 * 
	 * @param connection
	 *            the connection to the database to call
	 * @param monitor
	 *            the monitor
	 * @return {@code true} if valid
	 */
	public boolean isSchemaValid(DbConnection connection, IProgressMonitor monitor);

	/**
	 * Maintains the schema of this model
	 * 
	 * @param connection
	 *            the connection to the database to call
	 */
	public void maintainSchema(DbConnection connection, IProgressMonitor monitor)
			throws IOException, SQLException, HibernateException;

	/**
	 * Maintains this model
	 * 
	 * @param connection
	 *            the connection to the database to call
	 * @param monitor
	 *            the monitor
	 */
	public void maintainModel(DbConnection connection, IProgressMonitor monitor)
			throws HibernateException;

	/**
	 * Reacts on creating an instance
	 * 
	 * @param dbConnection
	 *            the connection to the database to call
	 * @param monitor
	 *            the monitor
	 */
	public void created(DbConnection dbConnection, IProgressMonitor monitor);

}
