package de.vw.exam.client.utilities.hibernate;

import de.vw.exam.client.utilities.hibernate.listener.DbSessionListener;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionOnPreFlushListener;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionOnPreLoadListener;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionOnSaveListener;
import de.vw.exam.client.utilities.util.user.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.hibernate.SessionFactory;

/**
 * Think of a DbConnection more as a DbConnectionManager.
 * 
 * A DbConnection should provide a session to query data from the database.
 * 
 * Warning: The session is currently outside of any transaction, so it can not be used directly for the query, but must
 * be enclosed in a transaction. Use a TxCallable to do so.
 * 
 * TODO: There is one more topic about the TxCallable: Think about a possible conversion of a single TxCallable into a
 * workflow.
 * 
 * @see IEntity
 * @see DbSession
 */
public interface DbConnection extends ISessionFactory {

  /**
   * Evaluated when the interface is first initialized. The status constants below take it as their
   * plugin id, so the hibernate plugin must already be started by then.
   */
  String HIBERNATE_PLUGIN_NAME = HibernatePlugin.getPlugin().getSymbolicName();

  /**
   * An empty string, for convenience
   */
  String EMPTY_STRING = "";

  /**
   * The schema prefix in the sql file
   */
  String SCHEMA_PREFIX = "&SCHEMA.";

  /**
   * The user name placeholder in the sql file
   */
  String USER_NAME_PLACEHOLDER = "&USER";

  /**
   * Key to get the user from a properties object.
   */
  String PROPERTYKEY_USER = "USER";

  /**
   * Key to get the password from a properties object.
   */
  String PROPERTYKEY_PWD = "PWD";

  /**
   * Key to get the host name from a properties object.
   */
  String PROPERTYKEY_HOST = "HOST";

  /**
   * Key to get the port from a properties object.
   */
  String PROPERTYKEY_PORT = "PORT";

  /**
   * Key to get either an Oracle service or an SID from a properties object.
   * 
   * @see DbConnectionProperties
   */
  String PROPERTYKEY_SERVICE_OR_SID = "SERVICE_OR_SID";

  /**
   * Key to get the used schema from a properties object.
   * 
   */
  String PROPERTYKEY_SCHEMA = "SCHEMA";

  /**
   * Key to get the used kind of database from a properties object.
   * 
   */
  String PROPERTYKEY_DBKIND = "DBKIND";

  /**
   * Key to get the used hibernate.dbconnection plugin bundle version from a properties object.
   * 
   */
  String PROPERTYKEY_DBPLUGINBUNDLENAME = "DBPLUGINBUNDLENAME";

  /**
   * Key to get the programmatic listener extension point ids.
   * 
   */
  String PROPERTYKEY_DBLISTENERS = "CONFIG_PROPERTY_DBLISTENERS";

  /**
   * The extension point id for the database listeners
   */
  String CONFIG_PROPERTY_DBLISTENERS = "de.vw.exam.client.utilities.hibernate.DbListeners";

  /**
   * The key for the project specific database kind (like orcl or derb).
   * 
   * Possibly, this value is used for programmatic access to all schema constants
   * 
   */
  String CONFIG_PROPERTY_DBKIND = "de.vw.exam.client.utilities.hibernate.DbKind";

  /**
   * The key for the project specific database plugin
   */
  String CONFIG_PROPERTY_MODELPLUGIN = "de.vw.exam.client.utilities.hibernate.ModelPlugin";

  /**
   * The key for the schema migration flag
   */
  String CONFIG_PROPERTY_DO_MIGRATION = "de.vw.exam.client.utilities.hibernate.forceschemamigration";

  /**
   * The key for the schema validation flag
   */
  String CONFIG_PROPERTY_DO_SCHEMA_VALIDATION = "de.vw.exam.client.utilities.hibernate.schema.validation";

  // ================================== trace settings ===========================================
  String TRACE_CONNECTION = "/debug/TraceConnectionActivities";
  String TRACE_DDL = "/debug/TraceExecutedDDL";
  String TRACE_SQL = "/debug/TraceExecutedSQL";

  // ================================== connection status codes ===========================================
  final int STATUS_CODE_INITIALIZING = 8;
  /**
   * All predefined statuses carry ERROR severity, including initializing and schema-maintained.
   * Callers therefore tell them apart by code, not by severity. The codes run from 8 to 16, and a
   * new code must not reuse any of them.
   */
  public static final IStatus STATUS_INITIALIZING = new Status(IStatus.ERROR, HIBERNATE_PLUGIN_NAME, STATUS_CODE_INITIALIZING,
      Translated.statusMessageConnectionInitializing, null);
  final int STATUS_CODE_SCHEMA_MAINTAINED = 9;
  public static final IStatus STATUS_SCHEMA_MAINTAINED = new Status(IStatus.ERROR, HIBERNATE_PLUGIN_NAME, STATUS_CODE_SCHEMA_MAINTAINED,
      Translated.progressStepMaintainingSchema, null);
  final int STATUS_CODE_DISPOSED = 10;
  public static final IStatus STATUS_DISPOSED = new Status(IStatus.ERROR, HIBERNATE_PLUGIN_NAME, STATUS_CODE_DISPOSED,
      Translated.statusMessageConnectionDisposed, null);
  /**
   * Codes 11, 13 and 15 have no shared status instance here. A status with one of these codes has
   * to be built where it is needed.
   */
  final int STATUS_CODE_DISCONNECTED = 11;

  final int STATUS_CODE_NO_SCHEMA = 12;
  /**
   * This status shares its message with STATUS_UNKNOWN_SCHEMA_VERSION, so only the code tells a
   * missing schema apart from an unknown schema version.
   */
  public static final IStatus STATUS_NO_SCHEMA = new Status(IStatus.ERROR, HIBERNATE_PLUGIN_NAME, STATUS_CODE_NO_SCHEMA,
      Translated.statusMessageConnectionSchemaMismatch, null);
  final int STATUS_CODE_WRONG_SCHEMA_VERSION = 13;
  final int STATUS_CODE_UNKNOWN_SCHEMA_VERSION = 14;
  public static final IStatus STATUS_UNKNOWN_SCHEMA_VERSION = new Status(IStatus.ERROR, HIBERNATE_PLUGIN_NAME, STATUS_CODE_UNKNOWN_SCHEMA_VERSION,
      Translated.statusMessageConnectionSchemaMismatch, null);
  final int STATUS_CODE_OTHER_PLUGIN_SCHEMA = 15;
  final int STATUS_CODE_SCHEMA_ID_GENERATOR_FAULTY = 16;
  public static final IStatus STATUS_SCHEMA_ID_GENERATOR_FAULTY = new Status(IStatus.ERROR, HIBERNATE_PLUGIN_NAME, STATUS_CODE_SCHEMA_ID_GENERATOR_FAULTY,
      Translated.statusMessageConnectionIdGeneratorFaulty, null);

  // =================================== listener management ===============================================
  public void addSessionListener(DbSessionListener sessionListener);

  public void removeSessionListener(DbSessionListener sessionListener);

  public void addSessionOnPreLoadListener(DbSessionOnPreLoadListener sessionOnPreLoadListener);

  public void removeSessionOnPreLoadListener(DbSessionOnPreLoadListener sessionOnPreLoadListener);

  public void addSessionOnSaveListener(DbSessionOnSaveListener sessionOnSaveListener);

  public void removeSessionOnSaveListener(DbSessionOnSaveListener sessionOnSaveListener);

  public void addSessionOnPreFlushListener(DbSessionOnPreFlushListener sessionOnPreFlushListener);

  public void removeSessionOnPreFlushListener(DbSessionOnPreFlushListener sessionOnPreFlushListener);

  // =================================== connection query methods ===============================================
  /**
   * Check whether connection is established or not
   * 
   * @return true if database connection is established, false else
   * @throws TxRuntimeException
   *           if the connection test is not successful.
   */
  public boolean isConnected();

  public boolean isInError();

  public IStatus getStatus();
  
  public IStatus setStatus(IStatus status);

  // =================================== schema methods ===============================================
  /**
   * Create schema. If the schema is not present, an exception will be thrown.
   * 
   * @param monitor
   */
  public void createSchema(IProgressMonitor monitor);

  public List<String> getExistingRelevantTables();

  /**
   * Execute an SQL script from an URL.
   * 
   * @param url
   *          the SQL script URL
   * @throws IOException
   * @throws SQLException
   */
  public void executeScript(URL url, boolean createSchema, IProgressMonitor monitor) throws IOException, SQLException;

  /**
   * Execute an SQL script.
   * 
   * @param inputStream
   *          the SQL script
   * @param monitor
   * @throws IOException
   * @throws SQLException
   */
  public void executeScript(InputStream inputStream, String name, boolean createSchema, SubMonitor monitor) throws IOException, SQLException;

  public String getSchemaPrefix();

  /**
   * Get the actual name of the schema
   */
  public String getSchemaName();

  /**
   * Replace the schema placeholder within the given sql instruction.
   * 
   * @param schema
   *          The schema to replace the placeholder.
   * @param sqlInstruction
   *          The sql instruction with or without placeholders
   * @return The sql instruction with native schema names.
   */
  public String replaceSchemaPlaceholder(String schema, String sqlInstruction);

  /**
   * Replace the user place holder in the sql script.
   * 
   * @param user
   *          The user name to replace the placeholder.
   * @param fileContent
   *          The sql content to fix.
   * @return The sql content with the replaced user name, only.
   */
  public String replaceUserPlaceholder(String user, String fileContent);

  // =================================== other methods ===============================================
  /**
   * Dispose this connection
   * 
   */
  public void dispose();

  /**
   * the unique key of the database
   * 
   * @return unique key of the database if exists, otherwise null
   */
  public String getUniqueKey();

  /**
   * @param uniqueKey
   */
  public void setUniqueKey(String uniqueKey);

  /**
   * Get the project associated to this connection.
   * 
   */
  public IProject getProject();

  /**
   * Get the associated project name
   */
  public String getProjectName();

  /**
   * Get the plugin which holds the hbm mapping files and provides the model feature.
   * 
   * @return The model plugin.
   * @throws IncompatibleVersionException
   *           Thrown if the model requires a different hibernate model plugin version than it is provided.
   */
  public IHibernateModelPlugin getModelPlugin();

  /**
   * Get the HostName
   */
  public String getDbHostName();

  /**
   * Get the schema kind
   */
  public String getDbSchemaKind();

  /**
   * Get the requested plugin version
   * 
   * @return the requested plugin version
   */
  public String getDbPluginFullVersion();

  /**
   * @return the session factory
   * @deprecated The session needs to be in a thread-local context.
   */
  @Deprecated
  public SessionFactory getSessionFactory();

  /**
   * @return the current session, if present, or null
   * @deprecated The session needs to be in a thread-local context.
   */
  @Deprecated
  public DbSession getCurrentSession();

  /**
   * Create a session associated to this TX. There is no default user/user info set, therefore the user name and other
   * information will be null by default.
   * 
   * @return a session using this connection
   */
  @Override
  public DbSession createSession();

  /**
   * Set the user name and password for the creation of the schema service
   * 
   * @param userName
   *          The user name
   * @param authorization
   *          The authorization
   * @deprecated Use {@link #setDefaultUserInfo(UserInfo, String)} instead.
   */
  @Deprecated
  public void setDefaultUser(String userName, String authorization);

  /**
   * Set the user name, id and password for the creation of the schema service
   * 
   * @param userInfo
   *          The user information
   * @param authorization
   *          The authorization
   */
  public void setDefaultUserInfo(UserInfo userInfo, String authorization);

  /**
   * @return the default user info
   */
  public UserInfo getDefaultUserInfo();

  public DbKind getDbKind();

  /**
   * This method is used internally to push new sessions on the stack.
   * 
   * @param session
   * @param purpose
   */
  public void pushSession(DbSession session, String purpose);

  /**
   * This method is used internally to pop sessions on the stack.
   * 
   * @param session
   * @param purpose
   */
  public void popSession(DbSession session, String purpose);

  /**
   * This method is used internally to peek (get without removal) the last session on the stack.
   * 
   * @param purpose
   * @return the peeked session
   */
  public DbSession peekSession(String purpose);
}
