package de.vw.exam.client.utilities.hibernate.impl;

import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbKind;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IHibernateModelPlugin;
import de.vw.exam.client.utilities.hibernate.LazyCollectionIterator;
import de.vw.exam.client.utilities.hibernate.MaintainingIPersistentObjectListener;
import de.vw.exam.client.utilities.hibernate.SharedTableHiLoGenerator;
import de.vw.exam.client.utilities.hibernate.Translated;
import de.vw.exam.client.utilities.hibernate.events.AttributeValueNotifier;
import de.vw.exam.client.utilities.hibernate.internal.Log;
import de.vw.exam.client.utilities.hibernate.listener.DbListener;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionListener;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionOnPreFlushListener;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionOnPreLoadListener;
import de.vw.exam.client.utilities.hibernate.listener.DbSessionOnSaveListener;
import de.vw.exam.client.utilities.hibernate.persister.ByteArrayPersister;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.log.TraceLevel;
import de.vw.exam.client.utilities.util.log.Tracer;
import de.vw.exam.client.utilities.util.project.ProjectHelper;
import de.vw.exam.client.utilities.util.user.Login;
import de.vw.exam.client.utilities.util.user.UserInfo;
import de.vw.exam.client.utilities.util.util.SystemTools;
import de.vw.exam.client.utilities.util.util.TextUtil;
import de.vw.exam.client.utilities.util.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.SWT;
import org.hibernate.CallbackException;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.HibernateSettingsPatcher;
import org.hibernate.cfg.Settings;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.connection.ConnectionProviderFactory;
import org.hibernate.connection.DriverManagerConnectionProvider;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.impl.SessionImpl;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.type.Type;

/**
 * Hibernate based implementation of a {@link DbConnection} for one Eclipse project.
 */
@SuppressWarnings("javadoc")
public class DbConnectionImpl implements DbConnection {
    
    /**
     * Tuned automatically in {@link #useConnectionToAskForProperties(Connection)} for Oracle databases
     */
    public static final String C3P0_MAX_STATEMENTS_PER_CONNECTION = "c3p0.maxStatementsPerConnection"; //$NON-NLS-1$ //NO-105
    
    /**
     * Platform line separator. It ends each line of the second-level cache report and joins a
     * status message to the migration question in validateByApplication.
     */
    private static final String NL = System.getProperty("line.separator"); //$NON-NLS-1$ //NO-105
    
    /**
     * Class name of Hibernate's DriverManagerConnectionProvider. It is written as provider_class
     * into connectionProperties, so the session factory and every ad-hoc connectivity check start
     * with this simple provider. The provider actually wanted is installed later by
     * setIntendedConnectionProvider.
     */
    private static final String SIMPLE_CONNECTION_PROVIDER_NAME = DriverManagerConnectionProvider.class.getName();
    
    /**
     * Tracer whose enabled paths and level decide which debug output this class produces.
     */
    private static final Tracer TRC = Log.tracer();
    
    private static final Logger LOG = Log.logger();
    
    /**
     * Returns this thread's holder for this connection. With create false the result may be null,
     * and peekSession checks for that. With create true an empty holder is stored first. The push
     * methods pass true. The pop methods pass false and rely on an earlier push on the same
     * thread.
     */
    public KeptThreadLocally getKeptThreadLocally(boolean create) {
        KeptThreadLocally result = sessionThreadLocal.get();
        if( result == null && create ) {
            result = new KeptThreadLocally();
            sessionThreadLocal.set(result);
        }
        return result;
    }

    
    /**
     * Compared by equals in setDefaultUserInfo. A call passing any other string returns without
     * changing the default user.
     */
    static final String AUTHORIZATION = "2x2-A0,#78"; //$NON-NLS-1$ //NO-119

    /**
     * Evaluated once when the class loads, so tellTimeFor keeps its decision even if the tracer
     * level changes later.
     */
    private static boolean traceTiming = TraceLevel.DEBUG.includedBy(TRC.getLevel());

    /**
     * Read once at class load, like the other static trace flags below.
     */
    private static boolean traceSecondLevelCacheSize = TRC.isEnabled("/debug/TraceConnectionSecondLevelCacheSize"); //$NON-NLS-1$

    /**
     * Size tracing implies cache tracing, so either path makes initializeSynchronized log the
     * cache report after building the factory.
     */
    private static boolean traceSecondLevelCache = traceSecondLevelCacheSize ||
                                                   TRC.isEnabled("/debug/TraceConnectionSecondLevelCache"); //$NON-NLS-1$

    /**
     * When set, or when session activity tracing is on, getCurrentSession and createSession record
     * the calling code in each new session.
     */
    private static boolean sessionKeepCallStack = TRC.isEnabled(DbSession.KEEP_SESSION_CALLER);

    /**
     * Passed to SystemTools.determineCaller to ask for the full call stack instead of a single
     * caller.
     */
    private static boolean sessionFullCallStack = TRC.isEnabled("/debug/SessionFullCallStack"); //$NON-NLS-1$

    /**
     * These "tables" are used to determine the type of the old schema, e.g. which
     * plugin wrote it.
     * <p>
     * For each row, the first element is the indicator table,
     * the second and all other elements are plugin names whose schema contains that table.
     * The <i>existence</i> of the first element in the database schema
     * indicates the satisfaction of the other elements.
     * <p>
     * This is used to derive a {@link DbConnection#getDbSchemaKind() Schema kind} and
     * the plugin assumed due to the tables in the schema.
     */
    public static final String[][] INDICATOR_TABLES = new String[][]{
        new String[]{"ExamModel", "de.exam.datamodel"},
        new String[]{"reportmodel", "de.vw.exam.client.report.datamodel"},
        new String[]{"hibernate_unique_key", "de.exam.datamodel", "de.vw.exam.client.report.datamodel", "Unknown Plugin based on Hibernate"},
    };
    
    /**
     * Given to SchemaExport as the delimiter in createSchema. readNextSql also uses it as the
     * statement terminator it strips from the last line of a statement outside begin blocks.
     */
    public static final String SQL_LINETERMINATOR = ";"; //$NON-NLS-1$ //NO-105

    /**
     * Use {@link #getProject()} and {@link #getProjectName()} instead
     * <p>
     * The project this database connection belongs to
     */
    private final IProject project;

    /** for performance reasons */
    private String projectName;

    /**
     * Set in initializeSynchronized from the connection URL, with every "localhost" replaced by
     * this machine's name, followed by '/' and the user name. For example
     * ".../localhost:5432/exam" on host "ws17" with user "app" becomes ".../ws17:5432/exam/app".
     * setUniqueKey can change it, and getProjectName returns it when there is no project.
     */
    private String uniqueKey;

    /**
     * Null until initialization. It is taken from the project's DBKIND property or from the DbKind
     * configuration property, and it selects driver, dialect, URL form and the cursor tuning.
     */
    private DbKind dbKind = null;

    /**
     * calculateProjectPropertiesAndDbKind overwrites this with the project's HOST value. That
     * value is defaulted to "localhost" for every kind except ORACLE_SERVICE.
     */
    private String dbHostName = "localhost";  //$NON-NLS-1$ //NO-105

    /**
     * Reset to empty by each validateHibernateSchema call. It is then set to the first indicator
     * table whose first plugin name equals the model plugin's name.
     */
    private String dbSchemaKind = "";  //$NON-NLS-1$

    /**
     * The internal Hibernate {@link Interceptor},
     * wrapping the foreign Interceptor given to the constructor.
     */
    protected final DbInterceptorImpl interceptor;

    /**
     * Null until initializeSynchronized builds it. dispose() closes it and sets it back to null.
     * getSchemaName, toString, validateHibernateSchema and isConnectedImpl each check for null
     * before using it.
     */
    private SessionFactoryImpl sessionFactory;

    /**
     * Resolved by initialize from a bundle name. When null, schema validation by the application,
     * model maintenance and the created() callback are all skipped.
     */
    private IHibernateModelPlugin modelPlugin = null;

    /**
     * Built on the mapped configuration during initialization. createSchema depends on it, so it
     * can only run after initialize got that far.
     */
    private SchemaExport schemaExport = null;

    /**
     * The Configuration whose mappings are built, kept for the schema validation by {@link DbSchemaValidator}.
     * 
     * @see SharedTableHiLoGenerator
     */
    private Configuration schemaValidatorConfiguration = null;
    

    /**
     * Plugin inferred from which indicator tables exist. It is recomputed on every
     * validateHibernateSchema call, where it decides between the other-plugin status and
     * STATUS_NO_SCHEMA when validation fails.
     */
    private String assumedPluginDueToTablesInSchema = null;

    /**
     * @see DbConnection#getExistingRelevantTables()
     */
    private final List<String> existingRelevantTables = new ArrayList<>();

    /**
     * Receives JVM, OSGi and Eclipse style keys such as "user.home". These are only printed and
     * included in getAllProperties; they are never given to Hibernate or to a provider.
     */
    private final Properties commonProperties = new Properties();

    /**
     * Receives Hibernate keys except provider_class, datasource and the c3p0 and proxool pool
     * keys, plus all non-system keys. It becomes the configuration's property set and configures
     * every DriverManager provider created here.
     */
    private final Properties connectionProperties = new Properties();

    /**
     * Receives every Hibernate key, pool keys included, plus all non-system keys.
     * setIntendedConnectionProvider builds the real connection provider from it, and the cursor
     * tuning writes into it.
     */
    private final Properties connectionProviderProperties = new Properties();

    /**
     * The last provider_class value seen by distributeProperties. It is installed as the factory's
     * provider once a connection has succeeded.
     */
    private String intendedConnectionProvider = null;

    /**
     * Starts as the logged-in user. Only an authorized setDefaultUserInfo call replaces it.
     */
    private UserInfo defaultUserInfo = Login.instance().getUserInfo();

    /**
     * Starts at STATUS_INITIALIZING. Changes go through setStatus, while several methods compare
     * the current value by identity with the STATUS_* constants.
     */
    private final AtomicReference<IStatus> status = new AtomicReference<>(STATUS_INITIALIZING);

    /**
     * The lock is shared among all {@link DbSession}s for one {@link DbConnection}; it is acquired by the constructor.
     */
    public final ReentrantLock lock = new ReentrantLock();

    /**
     * Per instance, so each connection keeps its own per-thread session stack. The static CONTEXT
     * map instead keys the current session by connection.
     */
    private final ThreadLocal<KeptThreadLocally> sessionThreadLocal = new ThreadLocal<>();

    /*
     * Current session per connection of the current thread
     */
    private static final ThreadLocal<Map<DbConnectionImpl, DbSessionImpl>> CONTEXT = new ThreadLocal<>();

    /*
     * Various listeners; use only synchronized access
     */

    private final Set<DbSessionListener> sessionListener = new HashSet<>();

    /**
     * Pre-load listeners may alter the loaded state; callListenersOnPreLoad reports whether any of
     * them did.
     */
    private final Set<DbSessionOnPreLoadListener> sessionOnPreLoadListener = new HashSet<>();

    /**
     * Save listeners all run; the earliest failure is rethrown after the last one.
     */
    private final Set<DbSessionOnSaveListener> sessionOnSaveListener = new HashSet<>();

    /**
     * Pre-flush listeners each receive the same iterator, reset before every call.
     */
    private final Set<DbSessionOnPreFlushListener> sessionOnPreFlushListener = new HashSet<>();

    /**
     * Passed to AttributeValueNotifier.notifyValuesChanged whenever the status, unique key or
     * default user changes.
     */
    private AttributeValueNotifier attributeValueNotifier;

    /**
     * The trailing dot belongs to the placeholder because the schema prefix carries its own dot.
     * With schema "EX", "create table &SCHEMA.T" becomes "create table EX.T"; without a schema it
     * becomes "create table T".
     */
    private static final Pattern PATTERN_SCHEMA = Pattern.compile("&SCHEMA.", Pattern.LITERAL);

    /**
     * Matched literally and replaced by the connection user name in executed scripts.
     */
    private static final Pattern PATTERN_USER = Pattern.compile("&USER", Pattern.LITERAL);

    /**
     * Placeholder for an object's string form in listener error messages. logError swaps it for
     * String.valueOf(object) the first time a listener fails.
     */
    public static final String ELLIPSIS = "..."; //$NON-NLS-1$

    /**
     * The lock taken at the end of the constructor stays held by the constructing thread.
     * ReentrantLock counts holds, so the lock/unlock pair in isConnectedImpl on that thread leaves
     * this hold in place.
     */
    public DbConnectionImpl(IProject theProject, Interceptor foreignInterceptor) {
        this.project = theProject;
        // Cached so toString-free code paths and messages have a name even without a project.
        this.projectName = project != null ? project.getName() : "<not a project>"; //$NON-NLS-1$

        // The wrapper is given this connection so interceptor callbacks can reach its listener
        // sets.
        this.interceptor = new DbInterceptorImpl(foreignInterceptor, this);
        // Guards the back reference that the listener dispatch relies on.
        Assert.isTrue(interceptor.connection == this);

        if (doTraceConnectionActivity()) {
            LOG.debug("Created " + toString()); //$NON-NLS-1$
        }

        lock.lock();

    }

    /**
     * Will annotate the given {@link IProgressMonitor} with a number of sub tasks
     */
    public boolean initialize(Configuration configuration, Properties props, final IProgressMonitor monitor) {
        
        /*
         * The modelPlugin needed within method initializeSynchronized()
         */
        String bundleName = configuration.getProperties().getProperty("de.vw.exam.client.utilities.hibernate.ModelPlugin");
        // The bundle name is looked up in order: the configuration property, then the caller's
        // properties, then the project's DBPLUGINBUNDLENAME. The first non-null value wins.
        if( bundleName == null && props != null ) {
            bundleName = props.getProperty("de.vw.exam.client.utilities.hibernate.ModelPlugin");
        }
        if( bundleName == null && project != null ) {
            bundleName = DbFactory.getProjectProperty(project, "DBPLUGINBUNDLENAME");
        }
        // The result may be null, and the amount of monitored work below depends on that.
        this.modelPlugin = DbFactory.getHibernateModelPlugin(bundleName);

        // The model plugin adds 31 work units: 30 for validateByApplication and 1 for created().
        // The total is 47 with a plugin and 16 without.
        int itemsToRun = 16 + (modelPlugin != null ? 31 : 0);
        SubMonitor sub = SubMonitor.convert(monitor, Translated.progressStepCreatingDbConnection, itemsToRun);

        boolean isConnected = false;
        
        // Single unit for the connection state step shown to the user.
        SubMonitor child = sub.newChild(1);
        child.setTaskName(Translated.progressStepCheckingConnectionState);
        // Resolved before entering the configuration monitor. It is used to make the unique key
        // name this machine instead of "localhost".
        final String hostname = SystemTools.getHostName();
        
        // The shared Configuration's properties and interceptor are swapped during initialization.
        // validateHibernateSchema synchronizes on the same object through
        // schemaValidatorConfiguration.
        synchronized(configuration) {

            // The configuration's own property set, saved so the finally block can put it back
            // after connectionProperties has replaced it.
            Properties properties = configuration.getProperties();

            try {
                
                /*
                 * Inject the name of the ModelPlugin
                 */
                if( bundleName != null ) {
                    // Written into the configuration's original property set, so the resolved name
                    // stays in the configuration after the finally block restores it.
                    properties.setProperty("de.vw.exam.client.utilities.hibernate.ModelPlugin", bundleName);
                }

                // Null means the project is closed or lacks a database kind; initialize then
                // returns false with no further step. Otherwise the value is the connectivity
                // result.
                Boolean initializeSynchronized = initializeSynchronized(configuration, props, sub, hostname);
                if( initializeSynchronized == null ) {
                    return false;
                }
                isConnected = initializeSynchronized;
                
            }
            catch (Exception e) {
                // Any failure is logged and reported as false. The finally block still restores
                // the configuration.
                LOG.error("Exception while initializing DbConnection", e); //$NON-NLS-1$
                return false;
            }
            finally {
                // Restoring the original properties and clearing the interceptor leave the shared
                // configuration as other callers expect it.
                configuration.setProperties(properties);
                configuration.setInterceptor(null);
            }
        }

        // Runs outside the configuration monitor. created() is called even when the database could
        // not be reached.
        if( modelPlugin != null ) {
            
            child = sub.newChild(30);
            child.setTaskName(Translated.progressStepValidatingSchemaByApplication);
            if( isConnected && modelPlugin != null ) {
                long start = System.currentTimeMillis();
                // Skipped when not connected, because the plugin would have to query the database.
                validateByApplication(child);
                tellTimeFor(start, "validateByApplication()");
            }

            child = sub.newChild(1);
            child.setTaskName(Translated.progressStepCreatedDbConnection);
            long start = System.currentTimeMillis();
            modelPlugin.created(this, child);
            tellTimeFor(start, "IHibernateModelPlugin.created()");
        }

        if( doTraceConnectionActivity() ) {
            LOG.debug( "Initialized " + toString() );
        }

        // True also when the database was unreachable, since only setup failures return false.
        // Callers learn about connectivity through the status or isConnected().
        return true;
    }

    /**
     * Property sources are merged in this order: configuration first, then project-derived values,
     * then the caller's properties, so later sources override earlier ones key by key. It returns
     * null when the project cannot be used, otherwise the connectivity result. The steps before
     * buildSessionFactory must stay in this order, because mapping, generator target and
     * validation all read connectionProperties.
     */
    private Boolean initializeSynchronized(Configuration configuration, Properties props, SubMonitor sub, final String hostname) throws HibernateException {
        
        // Single work unit for the property and connectivity phase.
        SubMonitor child = sub.newChild(1);
        child.setTaskName(Translated.progressStepCheckingConnectionState);
        
        // The first pass fills all three property sets from the configuration.
        distributeProperties(configuration.getProperties());
        
        // Project values such as URL, driver, dialect, user and password are written into
        // connectionProperties.
        if( ! calculateProjectPropertiesAndDbKind(connectionProperties) ) {
            return null;
        }
        // The second pass copies the project-derived values into the provider properties, and
        // records provider_class if the project supplied one.
        distributeProperties(connectionProperties);
        
        // Caller properties are distributed last, so they override both earlier sources.
        if( props != null ) {
            distributeProperties(props);
        }

        /*
         * Has to be done _after_ distributeProperties()
         */
        connectionProperties.setProperty("hibernate.connection.provider_class", SIMPLE_CONNECTION_PROVIDER_NAME); //$NON-NLS-1$
        // The same provider is also stored under the key without the "hibernate." prefix,
        // "connection.provider_class", so both spellings name the simple provider.
        connectionProperties.setProperty("hibernate.connection.provider_class".substring("hibernate.".length()),  //$NON-NLS-1$//$NON-NLS-2$
                                         SIMPLE_CONNECTION_PROVIDER_NAME);
        // With pool_size 1 the DriverManager provider keeps at most one pooled connection while
        // the factory is built.
        connectionProperties.setProperty("hibernate.connection.pool_size", "1"); //$NON-NLS-1$ //$NON-NLS-2$

        // Printed to standard output. The copies made by withoutPassword keep the password out of
        // the printout.
        TextUtil.printPropertiesSorted(System.out, commonProperties, "genericProperties", null, -1);
        TextUtil.printPropertiesSorted(System.out, withoutPassword(connectionProperties), "importantProperties", null, -1);
        TextUtil.printPropertiesSorted(System.out, withoutPassword(connectionProviderProperties), "connectionProviderProperties", null, -1);

        // From here on, the configuration reads the connection properties prepared above.
        configuration.setProperties(connectionProperties);
        
        // Only without a project is dbKind still null here. DbKind.valueOf throws for a missing or
        // unknown name, and initialize's catch turns that into a false result.
        if( dbKind == null ) {
            String dbKindName = connectionProperties.getProperty("de.vw.exam.client.utilities.hibernate.DbKind");
            this.dbKind = DbKind.valueOf(dbKindName);
        }
        // The persister learns the database kind before any mapping or session uses it.
        ByteArrayPersister.setDbKind(dbKind);
        
        // Listeners are registered before the first session is created, so its sessionCreated
        // event reaches them.
        createAndRegisterSessionListeners(connectionProperties);
        
        // Passing true lets an Oracle kind tune the statement cache from the server's cursor
        // limit. The lock taken inside is reentrant for the constructing thread.
        boolean isConnected = isConnectedImpl(true); // might change "STATUS_INITIALIZING" to something else
        
        // String.replace replaces every "localhost" in the URL, not only the host part.
        this.uniqueKey = connectionProperties.getProperty("hibernate.connection.url").replace("localhost", hostname) + //$NON-NLS-1$ //$NON-NLS-2$
                         '/' + connectionProperties.getProperty("hibernate.connection.username"); //$NON-NLS-1$

        // Three work units cover the schema validation.
        child = sub.newChild(3);
        // Is needed for successful DbSchemaValidator.validate()
        configuration.buildMappings();
        
        // Kept for later validations after reconnection, createSchema and DDL scripts, which run
        // without a session factory.
        this.schemaValidatorConfiguration = configuration;
        
        /*
         * Tell the id generator which connection the session factory is built for
         */
        SharedTableHiLoGenerator.buildingSessionFactoryFor(this);
        
        // Built after buildMappings so createSchema can export the mapped tables.
        this.schemaExport = new SchemaExport(configuration);

        /*
         * With this, a SessionFactoryImpl is not needed for this validation
         */
        if( status.get() == STATUS_INITIALIZING ) {
            // Skipped when the connectivity check has already moved the status away from
            // initializing, for example to disconnected. The factory is still null here, so a
            // successful validation does not yet set OK or open a session.
            validateHibernateSchema(child, false);
        }

        // Ten units for building the session factory, usually the longest step.
        child = sub.newChild(10);
        child.setTaskName(Translated.progressStepCreatingSessionFactory);

        long start = System.currentTimeMillis();
        
        // Set just before building, so the factory and every session it opens use this
        // connection's interceptor. initialize clears it from the configuration afterwards.
        configuration.setInterceptor(interceptor);

        // Cast to the implementation class because settings and the connection provider are
        // reached through it later.
        this.sessionFactory = (SessionFactoryImpl)configuration.buildSessionFactory();
        Assert.isTrue(sessionFactory.getInterceptor() == interceptor);
        
        // The report needs the built factory's persisters to tell cached classes from cacheable
        // ones.
        if( traceSecondLevelCache ) {
            traceSecondLevelCache(configuration);
        }

        // Clears the generator's target once the factory exists.
        SharedTableHiLoGenerator.buildingSessionFactoryFor(null);
        // Reports the elapsed time if timing tracing is on.
        tellTimeFor(start, "Configuration.buildSessionFactory()");

        // Hooks the interceptor into the factory's event listeners.
        interceptor.addToListeners(sessionFactory);

        if( isConnected ) {
            // Without a connection, the factory keeps the single-connection provider until
            // isConnectedImpl detects a reconnection and installs the intended one.
            setIntendedConnectionProvider();
        }

        if( status.get() == STATUS_INITIALIZING ) {
            /*
             * status STATUS_NO_SCHEMA signals -- at least for the time being -- that createSchema() must be called before createFirstSession()
             * can be called
             */
            setStatus(Status.OK_STATUS);
        }
        
        // No first session is opened while the status is an error, for example after a failed
        // schema validation.
        if( isConnected && ! isInError() ) {
            createFirstSession();
        }
        // Reports whether the database answered during this initialization.
        return isConnected;
    }

    /**
     * Copy of the given properties without the connection password, for printing.
     */
    private static Properties withoutPassword(Properties properties) {
        // A fresh copy, so the live connectionProperties keep the password.
        Properties result = new Properties();
        result.putAll(properties);
        result.remove("hibernate.connection.password"); //$NON-NLS-1$
        return result;
    }


    /**
     * Keeps the simple provider in connectionProperties for the ad-hoc checks and names the
     * intended provider in the provider properties. intendedConnectionProvider must be non-null
     * here, because Properties rejects null values.
     */
    private void setIntendedConnectionProvider() throws HibernateException {
        connectionProperties.setProperty("hibernate.connection.provider_class", SIMPLE_CONNECTION_PROVIDER_NAME); //$NON-NLS-1$
        connectionProviderProperties.setProperty("hibernate.connection.provider_class", intendedConnectionProvider); //$NON-NLS-1$

        // Before the factory exists, only the properties change.
        if( sessionFactory != null ) {
            Settings settings = sessionFactory.getSettings();
            // The factory's current provider is closed before the replacement is installed.
            settings.getConnectionProvider().close();
            /*
             * Replace the simple provider used so far by the intended one
             */
            ConnectionProvider good = ConnectionProviderFactory.newConnectionProvider(connectionProviderProperties);
            // Settings has no public setter for the provider, so the patcher installs it.
            HibernateSettingsPatcher.setConnectionProvider(settings, good);
        }
    }

    /**
     * Logs one line per entity class and per collection, telling whether Hibernate caches it or
     * could cache it in the given region. A derived class reports its root class's region because
     * caching is configured on the root. All lines are sorted and logged as one debug message.
     */
    private void traceSecondLevelCache(Configuration configuration) {
        List<String> msgs = new ArrayList<>(1000);
        Iterator<PersistentClass> classes = configuration.getClassMappings();
        while( classes.hasNext() ) {
            PersistentClass model = classes.next();
            RootClass rootClass = model.getRootClass();
            String name = model.getEntityName();
            String rootName = rootClass.getEntityName();
            String cacheRegion = rootClass.getCacheRegionName();
            // The persister shows whether a cache is actually configured, which picks the "is
            // cached" or "could be cached" wording.
            EntityPersister entityPersister = sessionFactory.getEntityPersister(name);
            boolean hasCache = entityPersister.hasCache();
            
            String msg;
            if( model instanceof RootClass ) {
                msg = hasCache ? "Root class \"{0}\" is cached in region \"{2}\"{3}" :
                                 "Root class \"{0}\" could be cached in region \"{2}\"{3}";
            }
            else {
                msg = hasCache ? "Derived class \"{0}\" is cached with its root class \"{1}\" in region \"{2}\"{3}" :
                                 "Derived class \"{0}\" could be cached with its root class \"{1}\" in region \"{2}\"{3}";
            }
            // Index 3 is the line separator, so each message ends its own line.
            msg = MessageFormat.format(msg, name, rootName, cacheRegion, NL);
            msgs.add(msg);
        }
        
        Iterator<Collection> collections = configuration.getCollectionMappings();
        while( collections.hasNext() ) {
            Collection model = collections.next();
            // A collection's role names it in the factory, for example an owning entity name
            // followed by a property name.
            String name = model.getRole();
            String cacheRegion = model.getCacheRegionName();
            CollectionPersister collectionPersister = sessionFactory.getCollectionPersister(name);
            boolean hasCache = collectionPersister.hasCache();
            String msg = hasCache ? "Collection \"{0}\" is cached in region \"{1}\"{2}" :
                                    "Collection \"{0}\" could be cached in region \"{1}\"{2}";
            msg = MessageFormat.format(msg, name, cacheRegion, NL);
            msgs.add(msg);
        }
        
        // Capacity is a guess of 200 characters per message.
        StringBuilder b = new StringBuilder(msgs.size() * 200);
        String[] array = msgs.toArray(new String[msgs.size()]);
        // Whole-text sorting groups the lines by their first word: "Collection" lines come before
        // "Derived", which come before "Root".
        Arrays.sort(array);
        for( String msg : array ) {
            b.append(msg);
        }
        LOG.debug(b.toString());
    }

    /**
     * Opens a session, tells session listeners about sandbox and user names, and runs an empty
     * transaction to prove the session works. The session is not closed here. Each call opens
     * another session, and failures are only logged.
     */
    private void createFirstSession() {
        try {
            DbSession session = createSession();
            callListenersSandBoxNameChanged(session);
            callListenersUserNameChanged(session);
            session.beginTransaction();
            session.commitTransaction();
            // The first created session is kept open
        }
        catch (Exception e) {
            LOG.error("Error in first session", e);
        }
    }
    
    /**
     * Later putAll calls win. For example, provider_class holds the simple provider in
     * connectionProperties but the intended one in the provider properties, and the result shows
     * the intended one.
     */
    public Properties getAllProperties() {
        Properties result = new Properties();
        result.putAll(connectionProperties);
        result.putAll(commonProperties);
        result.putAll(connectionProviderProperties);
        return result;
    }

    /**
     * Sorts each key into the three property sets. For example, "hibernate.dialect" goes to both
     * connection and provider sets. "hibernate.c3p0.max_size" and
     * "hibernate.connection.datasource" go only to the provider set. "user.home" goes only to the
     * common set. An unprefixed "foo.bar" goes to both connection and provider sets.
     */
    private void distributeProperties(Properties properties) {
        for(String key : properties.stringPropertyNames() ) {
            String value = properties.getProperty(key);
            
            // Hibernate keys are handled here; the else branch below covers all other keys.
            if( key.startsWith("hibernate.") ) { //$NON-NLS-1$
                // provider_class is held back from connectionProperties so the ad-hoc checks keep
                // the simple provider.
                if( key.equals("hibernate.connection.provider_class") ) //$NON-NLS-1$
                    this.intendedConnectionProvider = value;
                else
                // For c3p0:
                // hibernate.c3p0.min_size
                // hibernate.c3p0.max_size
                // hibernate.c3p0.timeout
                // hibernate.c3p0.max_statements
                // hibernate.c3p0.acquire_increment
                // hibernate.c3p0.idle_test_period
                    if( ! key.equals("hibernate.connection.datasource") && //$NON-NLS-1$
                        ! key.startsWith("hibernate.c3p0.") && //$NON-NLS-1$
                        ! key.startsWith("hibernate.proxool.")  //$NON-NLS-1$
                        ) {
                        // The DriverManager provider used for checks and scripts gets no pool or
                        // datasource keys.
                        connectionProperties.setProperty(key, value);
                    }
                // In any case:
                connectionProviderProperties.setProperty(key, value);
            }
            else
                if( key.startsWith("java.") || //$NON-NLS-1$
                    key.startsWith("osgi.") || //$NON-NLS-1$
                    key.startsWith("org.osgi.") || //$NON-NLS-1$
                    key.startsWith("sun.") || //$NON-NLS-1$
                    key.startsWith("awt.") || //$NON-NLS-1$
                    key.startsWith("file.") || //$NON-NLS-1$
                    key.startsWith("line.") || //$NON-NLS-1$
                    key.startsWith("os.") || //$NON-NLS-1$
                    key.startsWith("path.") || //$NON-NLS-1$
                    key.startsWith("user.") || //$NON-NLS-1$
                    key.startsWith("org.eclipse.equinox.") || //$NON-NLS-1$
                    key.startsWith("eclipse.") //$NON-NLS-1$
                ) {
                    // System keys never reach Hibernate or a provider.
                    commonProperties.setProperty(key, value);
                }
                else {
                    // Every other key goes to both the connection and the provider sets.
                    connectionProperties.setProperty(key, value);
                    connectionProviderProperties.setProperty(key, value);
                }
        }
    }

    /**
     * Loops between the model plugin's schema check and its repair. A valid schema runs
     * maintainModel and ends the loop. An invalid schema after a maintenance pass also ends the
     * loop. Otherwise only Hibernate statuses coded no-schema or wrong-version can lead to
     * maintainSchema, which sets STATUS_SCHEMA_MAINTAINED and loops once more. Because the next
     * pass sees that status, maintainSchema runs at most once per call. Any exception sets
     * STATUS_UNKNOWN_SCHEMA_VERSION.
     */
    private void validateByApplication(IProgressMonitor monitor) {
        // The monitor may be null when called after a reconnection. SubMonitor.convert accepts
        // null.
        SubMonitor sub = SubMonitor.convert(monitor, Translated.progressStepValidatingSchemaByApplication, 50);
        while( true ) {
            // The message is updated before each plugin call, so a logged failure names the step
            // that threw.
            String logMsg = "Error during modelPlugin.isSchemaValid()"; //$NON-NLS-1$
            try {
                SubMonitor child = sub.newChild(1);
                // Captured before isSchemaValid, so the following check sees whether this pass
                // follows a maintenance pass.
                IStatus lastStatus = getStatus();
                boolean isValid = modelPlugin.isSchemaValid(this, child);
                if( isValid ) {
                    child = sub.newChild(49);
                    child.setTaskName(Translated.progressStepMaintainingModel);
                    logMsg = "Error during modelPlugin.maintainModel()"; //$NON-NLS-1$
                    modelPlugin.maintainModel(this, child);
                    // Only statuses from the Hibernate plugin are cleared; a status set by another
                    // plugin during maintenance stays.
                    if( getStatus().getPlugin().equals(DbConnection.HIBERNATE_PLUGIN_NAME) ) {
                        // Maintainance removes all messages.
                        setStatus(Status.OK_STATUS);
                    }
                    break;
                }
                if( lastStatus == STATUS_SCHEMA_MAINTAINED ) {
                    /*
                     * Schema is still not valid after maintenance; do not ask a second time.
                     */
                    break;
                }
                
                // Only handle schema errors
                IStatus theStatus = getStatus();
                // Statuses from other plugins are left to those plugins.
                if( ! theStatus.getPlugin().equals(DbConnection.HIBERNATE_PLUGIN_NAME) ) {
                    break;
                }
                
                // But only for selected codes
                boolean doMigration;
                String userMessage;
                String title;
                
                // Only STATUS_CODE_NO_SCHEMA and STATUS_CODE_WRONG_SCHEMA_VERSION lead to a
                // question; any other code ends the loop.
                int code = theStatus.getCode();
                // The project name stands for the connection in the question text.
                String name = projectName; // For the time being
                
                if( code == STATUS_CODE_NO_SCHEMA ) {
                    userMessage = Translated.validationAskDeleteRecreateSchema;
                    userMessage = MessageFormat.format(userMessage, name);
                    title = Translated.validationEmptyOrWrongDatabaseSchema;
                }
                else
                    if( code == STATUS_CODE_WRONG_SCHEMA_VERSION ) {
                        userMessage = Translated.validationAskMigrateSchema;
                        userMessage = MessageFormat.format(userMessage, name);
                        // For an old schema, the status text precedes the question so the user
                        // sees the version details.
                        userMessage = theStatus.getMessage() + NL + userMessage;
                        title = Translated.validationOldDatabaseSchema;
                    }
                    else
                        break;

                /*
                 * 0 Decline, no further stuff.
                 */
                String whatToDo = connectionProperties.getProperty("de.vw.exam.client.utilities.hibernate.forceschemamigration");
                // "false" in any case declines without asking. "true" accepts without asking. Any
                // other value, or none, shows a dialog, and only when the plugin supports implicit
                // maintenance; otherwise the migration is declined.
                if( Boolean.FALSE.toString().equalsIgnoreCase(whatToDo) ) {
                    // Line breaks are collapsed so the question is logged on one line.
                    LOG.warn("Automatically answered NO to '" + userMessage.replaceAll("[\r\n]+", " ") + "'");
                    doMigration = false;
                }
                else
                    /*
                     * 1 Accept, and no confirmation.
                     */
                    if( Boolean.TRUE.toString().equalsIgnoreCase(whatToDo) ) {
                        LOG.warn("Automatically answered OK to '" + userMessage.replaceAll("[\r\n]+", " ") + "'");
                        doMigration = true;
                    }
                    else
                        /*
                         * 2 Ask to confirm the accept with a message
                         */
                        if( modelPlugin != null && modelPlugin.supportsImplicitMaintenance() ) {
                            // The dialog can be opened from any thread; only the OK button
                            // accepts.
                            doMigration = MessageDialogs.messageBoxAnyThread(title, userMessage, SWT.OK | SWT.CANCEL | SWT.ICON_ERROR) == SWT.OK;
                            // Confirm the migration of an old schema by asking for the database password
                            if( doMigration && code == STATUS_CODE_WRONG_SCHEMA_VERSION ) {
                                
                                // A version migration needs a second confirmation by entering the
                                // database password.
                                String userName = connectionProperties.getProperty("hibernate.connection.username");
                                String url = connectionProperties.getProperty("hibernate.connection.url");
                                // A missing URL is shown as empty.
                                if( url == null ) {
                                    url = "";
                                }
                                int subIndex = url.indexOf("?");
                                if( subIndex != -1 ) {
                                    url = url.substring(0, subIndex);
                                }
                                
                                String pwd = connectionProperties.getProperty("hibernate.connection.password");
                                doMigration = MessageDialogs.askDatabasePassword(userName, pwd, url);
                            }
                        }
                        else {
                            String msg = "Plugin does not support to answer OK to '";
                            LOG.debug(msg + userMessage.replaceAll("[\r\n]+", " ") + "'");
                            doMigration = false;
                        }
                
                if( doMigration ) {
                    // Resizing to 150 and taking 100 for maintenance leaves 50 units for the next
                    // pass of the loop.
                    sub.setWorkRemaining(150);
                    child = sub.newChild(100);
                    child.setTaskName(Translated.progressStepMaintainingSchema);
                    logMsg = "Error during modelPlugin.maintainSchema()"; //$NON-NLS-1$
                    modelPlugin.maintainSchema(this, child);
                    // This status marks the next pass so it does not ask again.
                    setStatus(STATUS_SCHEMA_MAINTAINED);
                    // and loop again!
                }
                else {
                    break;
                }
            }
            catch (Exception e) {
                // Any failure, including one from a dialog, ends validation with an
                // unknown-version status.
                LOG.error(logMsg, e);
                setStatus(STATUS_UNKNOWN_SCHEMA_VERSION);
                break;
            }
        }
    }

    /**
     * Registers listener classes given by name. MaintainingIPersistentObjectListener is always
     * included. Names come from the DbListeners property, split on blanks, commas, semicolons and
     * quotes, and the set drops duplicates. For example " a.B, c.D;'e.F'" yields "", a.B, c.D and
     * e.F; the empty name is skipped. HashSet order leaves the registration order unspecified.
     */
    private void createAndRegisterSessionListeners(Properties cfgProps) {
        String listenerProperty = cfgProps.getProperty("de.vw.exam.client.utilities.hibernate.DbListeners"); //$NON-NLS-1$

        Set<String> listenerSet = new HashSet<>();

        // Included even when the property is absent.
        listenerSet.add(MaintainingIPersistentObjectListener.class.getName());
        if( listenerProperty != null ) {
            String[] split = listenerProperty.split("[ ,;'\"]+"); //$NON-NLS-1$ //NO-305
            Collections.addAll(listenerSet, split);
        }
        // It is already registered
        listenerSet.remove(DbInterceptorImpl.class.getName());

        for(String listenerClassName : listenerSet) {
            // Trimming and skipping empty names also covers the empty first element that split
            // produces for a leading separator.
            listenerClassName = listenerClassName.trim();
            if( listenerClassName.isEmpty() ) {
                continue;
            }

            Exception ex = null;
            try {
                // Each class must be loadable, be a DbListener and have an accessible no-argument
                // constructor. Each failure type below is logged, and the remaining names are
                // still tried.
                Class<?> rawClazz = Class.forName(listenerClassName);
                Class<? extends DbListener> clazz = rawClazz.asSubclass(DbListener.class);
                DbListener listener = clazz.newInstance();
                // The listener adds itself to whichever listener sets it needs.
                listener.registerAt(this);
            }
            catch (ClassCastException e) {
                ex = e;
            }
            catch (ClassNotFoundException e) {
                ex = e;
            }
            catch (InstantiationException e) {
                ex = e;
            }
            catch (IllegalAccessException e) {
                ex = e;
            }
            if( ex != null ) {
                LOG.error("Cannot create and register DbListener " + listenerClassName + ':', ex);
            }
            else
                if( TRC.isDebug() ) {
                    LOG.debug("Created and registered DbListener " + listenerClassName);
                }
        }
    }

    @Override
    public boolean isConnected() {
        // Passing false skips the cursor tuning that only initialization performs.
        return isConnectedImpl(false);
    }

    /**
     * Returns false at once once disposed, without touching the database. Otherwise it tests a
     * fresh DriverManager connection and the factory's provider under the shared lock. Only
     * SQLException counts as disconnection and sets a disconnected status; other exceptions
     * propagate. When the previous status was the Hibernate plugin's disconnected code and the
     * test succeeds, it installs the intended provider, opens a first session, sets OK, and
     * revalidates the schema at both levels.
     */
    private boolean isConnectedImpl(boolean useConnectionToAskForProperties) throws HibernateException {
        IStatus oldStatus = getStatus();
        if( oldStatus == STATUS_DISPOSED )
            return false;

        /*
         * After a disconnection, the schema dependent actions are executed again as soon as the database can be accessed.
         */
        boolean oldWasDisconnected = (oldStatus.getCode() == STATUS_CODE_DISCONNECTED) &&
                                     oldStatus.getPlugin().equals(DbConnection.HIBERNATE_PLUGIN_NAME);

        // Stays null when nothing is to change, so a plain successful check leaves the status
        // untouched.
        IStatus newStatus = null;
        boolean result = false;
        lock.lock();
        try {
            // A new provider for each check. It uses connectionProperties, so it is always the
            // simple DriverManager provider, and it is closed in the finally block.
            ConnectionProvider connectionProvider = new DriverManagerConnectionProvider();
            connectionProvider.configure(connectionProperties);
            try {
                this.testConnectivity(connectionProvider, useConnectionToAskForProperties);
                /*
                 * Check connectivity of the sessionFactory pool (which is config'd
                 * separately)
                 */
                if( sessionFactory != null ) {
                    Settings settings = sessionFactory.getSettings();
                    ConnectionProvider settingsCP = settings.getConnectionProvider();
                    // The factory's provider is configured from other properties, so it is tested
                    // separately. Before the factory exists this step is skipped.
                    testConnectivity(settingsCP, false);
                }

                if( oldWasDisconnected ) {
                    // OK is set only when recovering from a disconnection.
                    newStatus = Status.OK_STATUS;
                }
                result = true;
            }
            catch (SQLException e) {
                String string = "Database Connection should be established, but it is not due to " +
                                e.getMessage() +
                                " for " + toString();
                LOG.error(string, e);
                // The status carries the driver's message.
                newStatus = DbFactory.makeStatusDisconnected(e.getMessage());
            }
            finally {
                // Closing the provider releases its pooled connection.
                connectionProvider.close();
            }

            if( oldWasDisconnected && result ) {
                // Done while still holding the lock, so the provider swap and the first session
                // follow the successful check directly.
                setIntendedConnectionProvider();
                createFirstSession();
            }
        }
        finally {
            lock.unlock();
        }

        if( newStatus != null ) {
            // The status is set after the lock is released, so status observers run without
            // holding it.
            setStatus(newStatus);
        }

        /*
         * Report the reconnection and validate again
         */
        if( oldWasDisconnected && result ) {
            String string = "Database Connection is now (re-) established for " + toString();
            // Logged at error level, like the disconnection message.
            LOG.error(string);
            long start;
            start = System.currentTimeMillis();
            // A null monitor means no progress is reported. On success with a factory present,
            // this sets OK and opens a first session.
            validateHibernateSchema(null, false);
            tellTimeFor(start, "validateHibernateSchema()");

            if( modelPlugin != null ) {
                start = System.currentTimeMillis();
                validateByApplication(null);
                tellTimeFor(start, "validateByApplication()");
            }
        }

        return result;
    }

    /**
     * Gets a connection, touches its metadata and optionally tunes properties from it, then rolls
     * back. SQLExceptions from these steps reach the caller. An error while closing is only
     * logged, and a connection already closed is not closed again.
     */
    private void testConnectivity(ConnectionProvider connectionProvider, boolean useConnectionToAskForProperties) throws SQLException {
        Connection connection = null;
        try {
            connection = connectionProvider.getConnection();
            // Asking for metadata forces the driver to actually talk to the server.
            connection.getMetaData();

            if( useConnectionToAskForProperties ) {
                this.useConnectionToAskForProperties(connection);
            }

            // Ends any transaction that the tuning query may have opened.
            connection.rollback();
        }
        finally {
            try {
                if (connection != null && !connection.isClosed()) {
                    connectionProvider.closeConnection(connection);
                }
            }
            catch (SQLException e) {
                String msg = "Error closing JDBC Connection for ";
                LOG.error(msg + toString(), e);
            }
        }
    }

    /**
     * Only for ORACLE_SERVICE and ORACLE_SID: reads the server's open_cursors limit and sets the
     * provider's maxStatementsPerConnection to 80 percent of it. For example, 300 gives 240 and 1
     * gives 0. If the query fails, the failure is logged at detail level and an existing value
     * stays. If no value exists at all, 250 is used. Other kinds are left unchanged. dbKind must
     * be set before the call.
     */
    private void useConnectionToAskForProperties(Connection connection) throws SQLException {
        switch( dbKind ) {
            case ORACLE_SERVICE :
            case ORACLE_SID :
                String propName = C3P0_MAX_STATEMENTS_PER_CONNECTION; //$NON-NLS-1$
                Properties props = connectionProviderProperties;
                // Kept only for the log line that reports the old and new values.
                String origProp = props.getProperty(propName);
                String newProp = null;
                Statement statement = null;
                try {
                    statement = connection.createStatement();
                    ResultSet rs = null;
                    try {
                        String sql = "select value from v$parameter where name = 'open_cursors'"; //$NON-NLS-1$
                        statement.execute(sql);
                        rs = statement.getResultSet();
                        rs.next();
                        int openCurs = rs.getInt(1);
                        /*
                         * Use 80 percent of the open cursors for cached statements
                         */
                        int newOpenCurs = openCurs * 80;
                        // Integer division rounds down, so small limits can give 0.
                        newOpenCurs /= 100;
                        // A negative product is clamped to zero.
                        if( newOpenCurs < 0 ) {
                            newOpenCurs = 0;
                        }
                        newProp = String.valueOf(newOpenCurs);
                        if( origProp != null ) {
                            LOG.info("Automatic tuning of ", propName, " from ", origProp, " to ", newProp);
                        }
                        else {
                            LOG.info("Automatic tuning of ", propName, " to ", newProp);
                        }
                        props.setProperty(propName, newProp);
                    }
                    catch (SQLException e) {
                        String msg = "Unable to determine v$parameter 'open_cursors'";
                        if( TRC.isDetail() ) {
                            LOG.detail(msg, e);
                        }
                    }
                    finally {
                        if( rs != null ) {
                            rs.close();
                            rs = null;
                        }
                    }
                }
                finally {
                    if( statement != null ) {
                        statement.close();
                        statement = null;
                    }

                    // Checked after the query, whether it succeeded or not, so the property always
                    // ends up with a value.
                    String prop = props.getProperty(propName);
                    if( prop == null ) {
                        /*
                         * Fallback if open_cursors could not be determined
                         */
                        String value = "250"; //$NON-NLS-1$
                        props.setProperty(propName, value);
                    }
                }
                // Ends the Oracle case; the default case below leaves the properties alone.
                break;

            default :
                break;
        }
    }

    @Override
    public boolean isInError() {
        // IStatus severities rise from OK through INFO, WARNING and ERROR to CANCEL, so both ERROR
        // and CANCEL count as in error.
        return getStatus().getSeverity() >= IStatus.ERROR;
    }
    
    @Override
    public IStatus getStatus() {
        return status.get();
    }
    
    @Override
    public IStatus setStatus(IStatus newValue) {
        // Null stands for OK.
        IStatus newStatus = newValue;
        if( newStatus == null ) {
            newStatus = Status.OK_STATUS;
        }
        // Atomic swap, so each caller gets exactly the status it replaced; dispose() uses this to
        // detect a repeated call.
        IStatus oldStatus = status.getAndSet(newStatus);
        // Observers are notified only when the status changes by equals, not on every call.
        if( ! oldStatus.equals(newStatus) ) {
            
            if( doTraceConnectionActivity() ) {
                StringBuilder b = new StringBuilder();
                toStringId(b);
                b.append(" - Changing connection status from '");
                b.append(oldStatus);
                b.append("' to '");
                b.append(newStatus);
                b.append('\'');
                LOG.debug(b.toString());
            }
            AttributeValueNotifier.notifyValuesChanged(attributeValueNotifier, this);
        }
        return oldStatus;
    }

    @Override
    public void createSchema(IProgressMonitor monitor) {

        @SuppressWarnings("hiding") boolean reallyDoSomething = true;

        // Three work units, of which export and validation use one each.
        SubMonitor sub = SubMonitor.convert(monitor, Translated.progressStepCreatingDatabaseSchema, 3);
        try {
            long start = System.currentTimeMillis();

            // SchemaExport runs this import file after creating the tables.
            this.schemaExport.setImportFile("sql/empty.sql"); //$NON-NLS-1$
            // Statements in the export script are ended with the same terminator that readNextSql
            // recognises.
            this.schemaExport.setDelimiter(SQL_LINETERMINATOR);
            sub.newChild(1);
            boolean doTrace = doTraceExecutedDDL();
            if( reallyDoSomething ) {
                // The first flag prints the DDL when DDL tracing is on; the second executes it
                // against the database.
                schemaExport.create(doTrace, true);
            }

            tellTimeFor(start, "SchemaExport.create()");

            SubMonitor childOfChild = sub.newChild(1);
            // Validates all tables, not just the indicators; the status follows the result.
            validateHibernateSchema(childOfChild, true);
        }
        catch (HibernateException e) {
            LOG.error("Schema creation failed for " + toString(), e);
            // The failure is logged with the connection description and rethrown to the caller.
            throw e;
        }
    }

    @Override
    public void executeScript(final URL url, final boolean isDDLFile, IProgressMonitor monitor) throws IOException, SQLException {

        boolean reallyDoSomething = true;

        // The task label shows the script's URL.
        String task = MessageFormat.format(Translated.progressStepExecutingSqlFile, url);

        SubMonitor sub = SubMonitor.convert(monitor, task, 100);

        /*
         * First count the statements, staying cancelable
         */
        sub.newChild(5);
        // The script is read twice: once to count statements for progress, then again to execute
        // them.
        InputStream stream = url.openStream();
        try {
            Reader importFileReader = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(importFileReader, 64 * 1024);

            int count = 0;
            while( true ) {
                String sql = readNextSql(reader);
                if( sql == null ) {
                    break;
                }
                count++;
                // The cancel check runs every 64 statements to keep counting fast. Cancelling
                // returns without executing anything, and the finally block closes the stream.
                if( count % 64 == 0 ) {
                    if( sub.isCanceled() ) {
                        return;
                    }
                }
            }
            if( sub.isCanceled() ) {
                return;
            }
            // The counting stream is closed before the variable is reused, and the finally block
            // closes the second stream.
            stream.close();
            stream = url.openStream();
            // About five percent more than the statement count. For example, 200 statements leave
            // 210 units, and the executing method ticks one unit per statement.
            sub.setWorkRemaining(count * 105 / 100);
            
            // DDL scripts follow DDL tracing and other scripts follow SQL tracing.
            boolean verbose = isDDLFile ? doTraceExecutedDDL() : doTraceExecutedSQL();
            String urlString = url.toString();

            if( reallyDoSomething ) {
                // Execution runs on the reopened stream. Statement failures outside ignore mode
                // arrive as a HibernateException.
                executeScript(stream, urlString, verbose, sub);
            }
            
            // One unit is left for the optional validation.
            sub.setWorkRemaining(1);
            if( isDDLFile && ! sub.isCanceled() ) {
                // After DDL changes the schema is validated in full, unless the user cancelled.
                validateHibernateSchema(sub.newChild(1), true);
            }
        }
        finally {
            stream.close();
        }
    }

    /**
     * Finds which indicator tables exist and infers from them which plugin wrote the schema. On
     * success with a factory present, it sets OK and opens a first session. On a Hibernate failure
     * it sets the other-plugin status or STATUS_NO_SCHEMA. The inference runs in a finally block,
     * so both outcomes can use it. testAllTables asks the validator to check every mapped table.
     */
    private void validateHibernateSchema(SubMonitor sub, boolean testAllTables) {
        
        if( sub != null ) {
            sub.setTaskName(Translated.progressStepValidatingSchemaByHibernate);
        }
        
        // The list is filled again below with the indicator tables found.
        this.existingRelevantTables.clear();

        List<String> indicatorTables = new ArrayList<>();

        // Plugins named by any row processed so far, used to spot a plugin's first row.
        Set<String> seenPlugins = new HashSet<>();
        // Plugins whose every indicator row has its table present.
        List<String> satisfiedPlugins = new ArrayList<>();
        // Plugins with at least one indicator row whose table is present.
        List<String> partlySatisfiedPlugins = new ArrayList<>();

        assumedPluginDueToTablesInSchema = null;
        
        // Null without a model plugin, in which case no row matches and the schema kind stays
        // empty.
        String modelPluginName = modelPlugin != null ? modelPlugin.getName() : null;
        this.dbSchemaKind = ""; //$NON-NLS-1$
        
        /*
         * With this, a SessionFactoryImpl is not needed to do this validation
         */
        try {
            // Shares the configuration monitor with initialize, because the configuration's
            // properties are swapped here.
            synchronized(schemaValidatorConfiguration) {

                // The generator target is cleared at the end only when this call reports true.
                boolean cleanupGenerator = SharedTableHiLoGenerator.buildingSessionFactoryFor(this);
                // Saved so the finally block can restore them.
                Properties properties = schemaValidatorConfiguration.getProperties();
                
                // Each row's table is offered to the validator.
                for(String[] row : INDICATOR_TABLES) {
                    String tableName = row[0];
                    indicatorTables.add(tableName);
                    // Matches only a row's first plugin name. With the report datamodel plugin the
                    // kind is "reportmodel". With "de.exam.datamodel" it is "ExamModel", because
                    // that row comes before "hibernate_unique_key".
                    if( row[1].equals(modelPluginName)  ) {
                        /*
                         * So there is to be only one indicator per plugin
                         */
                        if( dbSchemaKind.isEmpty() ) {
                            dbSchemaKind = tableName;
                        }
                    }
                }
                
                try {
                    // The validator connects with this connection's settings.
                    schemaValidatorConfiguration.setProperties(connectionProperties);
    
                    DbSchemaValidator schemaValidator = new DbSchemaValidator(schemaValidatorConfiguration);
                    
                    /*
                     * validate() adjusts the 'indicatorTables' parameter
                     */
                    schemaValidator.validate(indicatorTables, testAllTables);
                }

                finally {
                    // Runs even when validation throws, so the found tables and the assumed plugin
                    // are ready for the catch block.
                    this.existingRelevantTables.addAll(indicatorTables);
                    
                    // Table "hibernate_unique_key" alone leaves "ExamModel" and "reportmodel"
                    // missing. Their plugins are seen first on missing rows, so they become only
                    // partly satisfied on the last row, and "Unknown Plugin based on Hibernate" is
                    // the only satisfied plugin. With "ExamModel" present as well,
                    // "de.exam.datamodel" is satisfied too and wins when it is the model plugin.
                    for(String[] row : INDICATOR_TABLES) {
                        String tableName = row[0];
                        boolean contains = indicatorTables.contains(tableName);
                        
                        for(int i=1; i < row.length; i++) {
                            String pluginName = row[i];
                            // True only on the first row naming this plugin.
                            boolean seenFirstTime = seenPlugins.add(pluginName);
                            if( contains ) {
                                // A plugin counts as satisfied only if the first row naming it has
                                // its table present; a later row cannot add it.
                                if( partlySatisfiedPlugins.add(pluginName) ) {
                                    if( seenFirstTime ) {
                                        satisfiedPlugins.add(pluginName);
                                    }
                                }
                            }
                            else {
                                // A later row with a missing table withdraws the plugin again.
                                satisfiedPlugins.remove(pluginName);
                            }
                        }
                    }

                    // The model plugin is preferred, otherwise the first plugin in row order.
                    if( ! satisfiedPlugins.isEmpty() ) {
                        if( satisfiedPlugins.contains(modelPluginName) ) {
                            assumedPluginDueToTablesInSchema = modelPluginName;
                        }
                        else {
                            assumedPluginDueToTablesInSchema = satisfiedPlugins.get(0);
                        }
                    }
                    else
                        if( ! partlySatisfiedPlugins.isEmpty() ) {
                            // A partial match counts as the model plugin's own only if no other
                            // plugin matched partly; otherwise the first other plugin is assumed.
                            boolean own = partlySatisfiedPlugins.remove(modelPluginName);
                            if( own && partlySatisfiedPlugins.isEmpty() ) {
                                assumedPluginDueToTablesInSchema = modelPluginName;
                            }
                            else {
                                assumedPluginDueToTablesInSchema = partlySatisfiedPlugins.get(0);
                            }
                        }
                    
                    // The configuration gets back its own properties after the validator ran.
                    schemaValidatorConfiguration.setProperties(properties);
                    
                    if( cleanupGenerator ) {
                        SharedTableHiLoGenerator.buildingSessionFactoryFor(null);
                    }
                }
            }
            
            // Before the factory is built, success leaves the status to initializeSynchronized.
            if( sessionFactory != null ) {
                setStatus(Status.OK_STATUS);
                createFirstSession();
            }
        }
        catch (HibernateException e) {
            // The validator signals an invalid or missing schema by a HibernateException, handled
            // here instead of being thrown.
            LOG.warn("Schema is not valid for " + toString() + ". Hibernate throws " + e.toString(), e);

            /*
             * Tables of another plugin indicate a schema of that plugin
             */
            if( assumedPluginDueToTablesInSchema != null && ! assumedPluginDueToTablesInSchema.equals(modelPluginName) ) {
                // Another plugin's tables mean the database holds a schema of that plugin. Without
                // a model plugin, any assumed plugin leads here.
                IStatus newStatus = DbFactory.makeStatusOtherPluginSchema(modelPluginName, assumedPluginDueToTablesInSchema);
                setStatus(newStatus);
            }
            else {
                // No tables, or only this plugin's own, count as a missing or incomplete schema.
                setStatus(STATUS_NO_SCHEMA);
            }
        }
    }

    @Override
    public List<String> getExistingRelevantTables() {
        /* Not copied */
        return existingRelevantTables;
    }

    @Override
    public void executeScript(InputStream executedStream, String fileName, boolean verbose, SubMonitor sub) throws IOException, SQLException {
        // Start time for the duration that tellTimeFor logs.
        long start = System.currentTimeMillis();

        LOG.info("Executing import script: " + fileName);

        // Empty before the factory exists or without a default schema, so placeholders then leave
        // unqualified names.
        String schema = getSchemaPrefix();
        String userName = connectionProperties.getProperty("hibernate.connection.username");

        // Scripts run on their own DriverManager connection, not on the factory's provider.
        ConnectionProvider connectionProvider = new DriverManagerConnectionProvider();
        connectionProvider.configure(connectionProperties);
        Connection hiberConn = null;

        Throwable t = null;
        try {
            hiberConn = connectionProvider.getConnection();
            // Each statement commits by itself, so statements already run stay even if a later one
            // fails.
            hiberConn.setAutoCommit(true);
            Statement statement = null;
            String sql = null;
            // Control statements in the script turn ignore mode on and off.
            boolean ignoreErrors = false;

            String msg = "Error executing script; SQL is ";

            try {
                statement = hiberConn.createStatement();

                Reader importFileReader = new InputStreamReader(executedStream);
                BufferedReader reader = new BufferedReader(importFileReader, 64 * 1024);
                // The caller owns the stream; it is not closed here.
                sql = readNextSql(reader);
                while( sql != null ) {
                    // The schema is replaced before the user, each quoted so '$' or '\' in the
                    // values stays literal.
                    sql = replaceSchemaPlaceholder(schema, sql);
                    sql = replaceUserPlaceholder(userName, sql);

                    if( verbose ) {
                        LOG.debug("Scripted SQL: " + sql);
                    }

                    // The control statements are compared case-insensitively with the terminator
                    // already stripped. For example "exam sql errors ignore;" turns ignore mode
                    // on.
                    if( "EXAM SQL ERRORS IGNORE".equalsIgnoreCase(sql) ) {
                        ignoreErrors = true;
                        msg = "Could not execute statement in script (error ignored!); SQL is ";
                    }
                    else
                        if( "EXAM SQL ERRORS ON".equalsIgnoreCase(sql) ) {
                            // Restores stopping at the first failing statement.
                            ignoreErrors = false;
                            msg = "Error executing script; SQL is ";
                        }
                        else
                            if( ignoreErrors ) {
                                // In ignore mode a failure is logged at info level and the script
                                // goes on; warnings are cleared so they do not pile up.
                                try {
                                    statement.execute(sql);
                                }
                                catch (HibernateException e) { // z.B. org.hibernate.exception.SQLGrammarException
                                    LOG.info(msg + sql, e);
                                }
                                catch (SQLException e) {
                                    LOG.info(msg + sql, e);
                                }
                                statement.clearWarnings();
                            }
                            else {
                                // Outside ignore mode an exception leaves the loop, and the
                                // remaining statements are skipped.
                                statement.execute(sql);
                            }

                    // One unit per statement, control statements included.
                    sub.worked(1);

                    sql = readNextSql(reader);
                }
            }
            catch (Exception e) {
                // Kept so it can be rethrown after the cleanup.
                t = e;
                LOG.error(msg + sql, e);
            }
            finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
        finally {
            try {
                try {
                    // Close failures are logged, and they are rethrown only if nothing failed
                    // before.
                    connectionProvider.closeConnection(hiberConn);
                }
                catch (Exception e) {
                    if (t == null) {
                        t = e;
                    }
                    LOG.error("closing connection", e); //$NON-NLS-1$
                }
            }
            finally {
                try {
                    // The provider is closed even if closing the connection failed.
                    connectionProvider.close();
                }
                catch (Exception e) {
                    if (t == null) {
                        t = e;
                    }
                    LOG.error("closing connection provider", e); //$NON-NLS-1$
                }
            }
            // The duration is reported also when the script failed.
            tellTimeFor(start, "DbConnection.executeScript(" + fileName + ')');
        }
        
        // Any recorded failure, from a statement or from closing, reaches the caller wrapped with
        // its message.
        if( t != null ) {
            throw new HibernateException("Migration failed due to an exception: " + t.getMessage(), t);
        }
    }

    @Override
    public String getSchemaPrefix() {
        // For example, schema "EX" gives "EX."; no schema gives "".
        String schema = getSchemaName();
        if (!schema.isEmpty()) {
            schema += '.';
        }
        return schema;
    }

    @Override
    public String getSchemaName() {
        // Null before the session factory is built or after dispose.
        String schema = null;
        if( sessionFactory != null ) {
            schema = sessionFactory.getSettings().getDefaultSchemaName();
        }
        // A blank name is treated like no name, so callers never get null.
        if( schema == null || schema.isEmpty() ) {
            return ""; //$NON-NLS-1$
        }
        return schema;
    }

    @Override
    public String replaceSchemaPlaceholder(String schemaPrefix, String sql) {
        // Escaping keeps '$' and '\' in the prefix from being read as group references by
        // replaceAll.
        schemaPrefix = Matcher.quoteReplacement(schemaPrefix);
        return PATTERN_SCHEMA.matcher(sql).replaceAll(schemaPrefix);
    }

    @Override
    public String replaceUserPlaceholder(String userName, String sql) {
        // Same escaping as for the schema prefix.
        userName = Matcher.quoteReplacement(userName);
        return PATTERN_USER.matcher(sql).replaceAll(userName);
    }

    private static String readNextSql(BufferedReader reader) throws IOException {
        String next;

        StringBuilder collected = new StringBuilder();
        // Block mode lasts only for the current statement, because the flag is local.
        boolean isBegin = false;
        final String blank = " "; //$NON-NLS-1$

        while( (next = reader.readLine()) != null ) {
            // Checked before trimming, so an indented "begin" does not start block mode, while
            // "BEGIN" or "beginning" does.
            if( next.toLowerCase().startsWith("begin") ) { //$NON-NLS-1$
                isBegin = true;
            }
            String trimmed = next.trim();
            if( trimmed.isEmpty() ) {
                continue;
            }
            if( trimmed.startsWith("--") || trimmed.startsWith("//") || trimmed.startsWith("/*") ) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                continue;
            }

            // Outside block mode a trailing ';' ends the statement, and only that one character is
            // removed.
            if( !isBegin && trimmed.endsWith(SQL_LINETERMINATOR) ) {
                trimmed = trimmed.substring(0, trimmed.length() - 1);
                collected.append(blank);
                collected.append(trimmed);
                break;
            }
            // Block mode ends only at "end;", which stays in the text.
            if( isBegin && trimmed.toLowerCase().endsWith("end;") ) { //$NON-NLS-1$
                collected.append(blank);
                collected.append(trimmed);
                break;
            }
            // Lines without a terminator are collected and the loop continues.
            collected.append(blank);
            collected.append(trimmed);
        }
        // Only skipped lines or an exhausted reader leave nothing collected.
        if( collected.length() == 0 ) {
            return null;
        }

        /*
         * A blank was prepended
         */
        collected.delete(0, blank.length());

        return collected.toString();
    }

    /**
     * Called only from {@link #initializeSynchronized(Configuration, Properties, SubMonitor, String)}.
     */
    private boolean calculateProjectPropertiesAndDbKind(Properties properties) {
        // Without a project there is nothing to derive; the configuration must then supply the
        // DbKind property.
        if( project == null ) {
            return true;
        }

        // A closed project cannot give its properties.
        if( !ProjectHelper.isOpen(project) ) {
            LOG.error("Closed Project cannot be used: " + project.getName());
            return false;
        }

        // The project's DBKIND value takes precedence over the configured one. An unknown name
        // makes valueOf throw, which initialize turns into a false result.
        String dbKindName = getProjectProperty("DBKIND");
        if( dbKindName == null ) {
            dbKindName = properties.getProperty("de.vw.exam.client.utilities.hibernate.DbKind");
        }
        if( dbKindName != null ) {
            this.dbKind = DbKind.valueOf(dbKindName);
            // Written back so initializeSynchronized and later readers see the chosen kind.
            properties.setProperty("de.vw.exam.client.utilities.hibernate.DbKind", dbKindName);
        }
        if( dbKind == null ) {
            LOG.error("Project must define DbKind: " + project.getName());
            return false;
        }

        // Driver and dialect always follow the kind, replacing any configured values.
        properties.setProperty("hibernate.connection.driver_class", dbKind.getJDBCDriver());  //$NON-NLS-1$
        properties.setProperty("hibernate.dialect", dbKind.getDialect());  //$NON-NLS-1$

        String host = getProjectProperty("HOST");
        String port = getProjectProperty("PORT");

        // ORACLE_SERVICE gets no default host or port. Other kinds fall back to "localhost" and
        // the kind's default port.
        if( dbKind != DbKind.ORACLE_SERVICE ) {
            if( Util.isEmpty(host) ) {
                host = "localhost"; //$NON-NLS-1$
            }
            if( Util.isEmpty(port) ) {
                port = Integer.toString(dbKind.getDefaultPort());
            }
        }

        this.dbHostName = host;
        
        String serviceOrSid = getProjectProperty("SERVICE_OR_SID");
        String schema = getProjectProperty("SCHEMA");

        // The kind builds the URL from host, port, service or SID, and schema.
        String url = dbKind.getURL(host, port, serviceOrSid, schema);
        properties.setProperty("hibernate.connection.url", url); //$NON-NLS-1$

        properties.setProperty("hibernate.default_schema", schema);

        String userName = getProjectProperty("USER");
        // User and password are set only when the project defines them, so configured values
        // otherwise remain.
        if( Util.isFilled(userName) ) {

            properties.setProperty("hibernate.connection.username", userName);  //$NON-NLS-1$
        }

        // The password is read through the factory's decryption, not as a plain project property.
        String pass = DbFactory.decryptProjectProperty(project, "PWD");
        if( Util.isFilled(pass) ) {
            properties.setProperty("hibernate.connection.password", pass);  //$NON-NLS-1$
        }

        // Project listeners come first, followed by the configured ones. For example "a.B" and
        // "c.D" give "a.B c.D".
        String listeners = getProjectProperty("CONFIG_PROPERTY_DBLISTENERS");
        if( Util.isFilled(listeners) ) {
            String existing = properties.getProperty("de.vw.exam.client.utilities.hibernate.DbListeners");
            if( Util.isFilled(existing) ) {
                listeners += ' ' + existing;
            }
            properties.setProperty("de.vw.exam.client.utilities.hibernate.DbListeners", listeners);
        }
        
        return true;
    }

    public String getProjectProperty(String key) {
        // Reads the value from this connection's project.
        return DbFactory.getProjectProperty(project, key);
    }

    private void tellTimeFor(long start, String method) {
        // Elapsed milliseconds since start, logged only when timing was enabled at class load.
        if( traceTiming ) {
            long time = System.currentTimeMillis() - start;
            LOG.debug("It took " + TextUtil.time2String(time, true) + " to execute " + method + " for " + toString());
        }
    }

    /**
     * The above pushed, but not finally popped Session
     */
    @Override
    public DbSessionImpl peekSession(String purpose) {
        // Returns the newest entry's session that is still reachable, transaction entries
        // included. Entries whose session has been garbage collected are skipped. ArrayDeque
        // iterates from the head, where push inserts. Null means this thread has pushed nothing on
        // this connection.
        KeptThreadLocally keptThreadLocally = getKeptThreadLocally(false);
        ActiveSessionQueue queue = keptThreadLocally == null ? null : keptThreadLocally.sessionQueue;
        if( queue == null ) {
            return null;
        }
        /*
         * Search for first available reference
         */
        for( QueuedActiveSession queued : queue.queue ) {
            if( queued == null ) {
                return null;
            }
            DbSessionImpl session = queued.session.get();
            if( session != null ) {
                return session;
            }
        }
        return null;
    }

    @Override
    public void popSession(DbSession session, String purpose) {
        KeptThreadLocally keptThreadLocally = getKeptThreadLocally(false);
        // Requires an earlier push on this thread, because the holder is not created here.
        ActiveSessionQueue queue = keptThreadLocally.sessionQueue;
        QueuedActiveSession queued;
        DbSession popped;
        // Transaction entries above the session are discarded. For example, with Tx(S2), S2, S1
        // from the top, popSession(S2) removes Tx(S2) and S2. An empty queue makes pop throw
        // NoSuchElementException.
        do {
            queued = queue.pop();
            popped = queued.session.get();
        }
        while( queued.transactionQueued );
        // Sessions must be popped in the reverse order of their pushes.
        Assert.isLegal(popped == session, "push/pop Session out of order");
    }

    @Override
    public void pushSession(DbSession session, String purpose) {
        // The holder and its queue are created on the first push of this thread.
        KeptThreadLocally keptThreadLocally = getKeptThreadLocally(true);
        ActiveSessionQueue queue = keptThreadLocally.sessionQueue;
        if( queue == null ) {
            queue = new ActiveSessionQueue();
            keptThreadLocally.sessionQueue = queue;
        }
        // The cast requires sessions made by this implementation.
        queue.push((DbSessionImpl)session);
    }

    public void popTransaction(DbSessionImpl session, String purpose) {
        KeptThreadLocally keptThreadLocally = getKeptThreadLocally(false);
        ActiveSessionQueue queue = keptThreadLocally.sessionQueue;
        // Only the top entry is considered. If it is a session entry, or a transaction of another
        // session, nothing is removed.
        QueuedActiveSession queued = queue.peekFirst();
        if( queued != null && queued.transactionQueued ) {
            if( queued.session.get() == session ) {
                queue.pop();
            }
        }
    }

    public void pushTransaction(DbSessionImpl session, String purpose) {
        KeptThreadLocally keptThreadLocally = getKeptThreadLocally(true);
        ActiveSessionQueue queue = keptThreadLocally.sessionQueue;
        if( queue == null ) {
            queue = new ActiveSessionQueue();
            keptThreadLocally.sessionQueue = queue;
        }
        // Transaction entries are counted by the queue so it always knows how many it holds.
        queue.pushTransaction(session);
    }

    /**
     * Logs a listener failure with the object's text, computed at most once per notification. The
     * first failure turns the ellipsis into String.valueOf(object), and later failures reuse the
     * returned text. If toString itself throws, the ellipsis stays and the next failure tries
     * again.
     */
    private static String logError(String objectString, Object object, Exception e, String methodName) {
        String result = objectString;
        try {
            if( ELLIPSIS.equals(result) ) {
                result = String.valueOf(object);
            }
        }
        catch (Exception e1) {
            // keep the ellipsis
        }
        String msg = "Exception in " + methodName + '(' + result + ')';
        LOG.error(msg, e);
        return result;
    }

    public void callListenersSessionCreated(DbSession session) {
        /*
         * Für aussagekräftige Fehlermeldungen
         */
        String objectString = ELLIPSIS;
        // A snapshot array, so listeners may add or remove listeners while being notified; a
        // failing listener does not stop the others.
        DbSessionListener[] sessionListeners = getSessionListeners();
        for(DbSessionListener listener : sessionListeners) {
            try {
                listener.sessionCreated(session);
            }
            catch (Exception e) {
                objectString = logError(objectString, session, e, "DbSessionListener.sessionCreated");
            }
        }
    }

    public void callListenersSessionClosed(DbSession session) {
        /*
         * Für aussagekräftige Fehlermeldungen
         */
        String objectString = ELLIPSIS;
        // Same snapshot and failure handling as for session creation.
        DbSessionListener[] sessionListeners = getSessionListeners();
        for(DbSessionListener listener : sessionListeners) {
            try {
                listener.sessionClosed(session);
            }
            catch (Exception e) {
                objectString = logError(objectString, session, e, "DbSessionListener.sessionClosed");
            }
        }
    }

    public void callListenersSandBoxNameChanged(DbSession session) {
        /*
         * Für aussagekräftige Fehlermeldungen
         */
        String objectString = ELLIPSIS;
        // Sent for the first session and whenever a session's sandbox name changes.
        DbSessionListener[] sessionListeners = getSessionListeners();
        for(DbSessionListener listener : sessionListeners) {
            try {
                listener.sandBoxNameChanged(session);
            }
            catch (Exception e) {
                objectString = logError(objectString, session, e, "DbSessionListener.sandBoxNameChanged");
            }
        }
    }

    public void callListenersUserNameChanged(DbSession session) {
        /*
         * Für aussagekräftige Fehlermeldungen
         */
        String objectString = ELLIPSIS;
        // Failures are logged per listener; the caller never sees them.
        DbSessionListener[] sessionListeners = getSessionListeners();
        for(DbSessionListener listener : sessionListeners) {
            try {
                listener.userNameChanged(session);
            }
            catch (Exception e) {
                objectString = logError(objectString, session, e, "DbSessionListener.userNameChanged");
            }
        }
    }

    public boolean callListenersOnPreLoad(DbSession session,
                                          Object entity,
                                          Serializable id,
                                          Object[] state,
                                          String[] propertyNames,
                                          Type[] types) {

        /*
         * Für aussagekräftige Fehlermeldungen
         */
        String objectString = ELLIPSIS;

        // Every listener runs even after one reports a change; the result is true if any listener
        // returned true.
        boolean modified = false;

        DbSessionOnPreLoadListener[] sessionOnPreLoadListeners = getSessionOnPreLoadListeners();
        for(DbSessionOnPreLoadListener listener : sessionOnPreLoadListeners) {
            try {
                if( listener.onPreLoad(session, entity, id, state, propertyNames, types) ) {
                    modified = true;
                }
            }
            catch (Exception e) {
                // Failures are only logged, so loading goes on.
                objectString = logError(objectString, entity, e, "DbSessionOnPreLoadListener.onLoad");
            }
        }

        return modified;
    }

    public boolean callListenersOnSave(DbSession session,
                                       Object entity,
                                       Serializable id,
                                       Object[] state,
                                       String[] propertyNames,
                                       Type[] types) {

        /*
         * The exception thrown after all listeners ran; if there are several, only the earliest one.
         */
        CallbackException ex = null;

        /*
         * Für aussagekräftige Fehlermeldungen
         */
        String objectString = ELLIPSIS;

        // True if any listener changed the state to be saved.
        boolean modified = false;

        DbSessionOnSaveListener[] sessionOnSaveListeners = getSessionOnSaveListeners();
        for(DbSessionOnSaveListener listener : sessionOnSaveListeners) {
            try {
                if( listener.onSave(session, entity, id, state, propertyNames, types) ) {
                    modified = true;
                }
            }
            catch (CallbackException e) {
                // Only the earliest failure is kept; other exceptions are wrapped as
                // CallbackException.
                if( ex == null ) {
                    ex = e;
                }
                objectString = logError(objectString, session, e, "DbSessionOnSaveListener.onSave");
            }
            catch (Exception e) {
                if( ex == null ) {
                    ex = new CallbackException(e.getMessage(), e);
                }
                objectString = logError(objectString, entity, e, "DbSessionOnSaveListener.onSave");
            }
        }

        if( ex != null ) {
            // Thrown only after every listener has had its turn.
            throw ex;
        }

        return modified;
    }

    public void callListenersOnPreFlush(DbSession session, LazyCollectionIterator<Object> iterator) throws CallbackException {

        /*
         * The exception thrown after all listeners ran; if there are several, only the earliest one.
         */
        CallbackException ex = null;

        /*
         * Für aussagekräftige Fehlermeldungen
         */
        String objectString = ELLIPSIS;

        DbSessionOnPreFlushListener[] sessionOnPreFlushListeners = getSessionOnPreFlushListeners();
        for(DbSessionOnPreFlushListener listener : sessionOnPreFlushListeners) {
            try {
                // Reset before each listener, so each sees the whole collection from the start.
                iterator.reset();
                listener.onPreFlush(session, iterator);
            }
            catch (CallbackException e) {
                if( ex == null ) {
                    ex = e;
                }
                objectString = logError(objectString, session, e, "DbSessionOnPreFlushListener.onPreFlush");
            }
            catch (Exception e) {
                if( ex == null ) {
                    // A non-callback exception is wrapped with its message and kept as the cause.
                    ex = new CallbackException(e.getMessage(), e);
                }
                objectString = logError(objectString, session, e, "DbSessionOnPreFlushListener.onPreFlush");
            }
        }

        if( ex != null ) {
            // Thrown after all listeners ran, so none is skipped.
            throw ex;
        }
    }

    public static boolean doTraceConnectionActivity() {
        // Checked on every call, unlike the static flags set at class load.
        return TRC.isEnabled(TRACE_CONNECTION);
    }

    public static boolean doTraceExecutedDDL() {
        // Also decides whether SchemaExport prints the DDL.
        return TRC.isEnabled(TRACE_DDL);
    }

    public static boolean doTraceExecutedSQL() {
        return TRC.isEnabled(TRACE_SQL);
    }

    /*
     * Listener management methods
     */

    @Override
    public void addSessionListener(DbSessionListener listener) {
        // The set ignores duplicates by equals, so adding a listener twice registers it once.
        addListenerSyncd(listener, sessionListener);
    }

    @Override
    public void removeSessionListener(DbSessionListener listener) {
        removeListenerSyncd(listener, sessionListener);
    }

    @Override
    public void addSessionOnPreLoadListener(DbSessionOnPreLoadListener listener) {
        addListenerSyncd(listener, sessionOnPreLoadListener);
    }

    @Override
    public void removeSessionOnPreLoadListener(DbSessionOnPreLoadListener listener) {
        removeListenerSyncd(listener, sessionOnPreLoadListener);
    }

    @Override
    public void addSessionOnSaveListener(DbSessionOnSaveListener listener) {
        addListenerSyncd(listener, sessionOnSaveListener);
    }

    @Override
    public void removeSessionOnSaveListener(DbSessionOnSaveListener listener) {
        removeListenerSyncd(listener, sessionOnSaveListener);
    }

    @Override
    public void addSessionOnPreFlushListener(DbSessionOnPreFlushListener listener) {
        addListenerSyncd(listener, sessionOnPreFlushListener);
    }

    @Override
    public void removeSessionOnPreFlushListener(DbSessionOnPreFlushListener listener) {
        removeListenerSyncd(listener, sessionOnPreFlushListener);
    }

    public DbSessionListener[] getSessionListeners() {
        // Returns a typed snapshot that callers may iterate without holding the set's monitor.
        return getArraySyncd(sessionListener, DbSessionListener.class);
    }

    public DbSessionOnPreLoadListener[] getSessionOnPreLoadListeners() {
        return getArraySyncd(sessionOnPreLoadListener, DbSessionOnPreLoadListener.class);
    }

    public DbSessionOnSaveListener[] getSessionOnSaveListeners() {
        return getArraySyncd(sessionOnSaveListener, DbSessionOnSaveListener.class);
    }

    public DbSessionOnPreFlushListener[] getSessionOnPreFlushListeners() {
        return getArraySyncd(sessionOnPreFlushListener, DbSessionOnPreFlushListener.class);
    }

    @Override
    public void dispose() {
        // The atomic swap makes a second dispose() see STATUS_DISPOSED and return. After that,
        // isConnected returns false without touching the database.
        if( setStatus(STATUS_DISPOSED) == STATUS_DISPOSED ) {
            /*
             * Already disposed
             */
            return;
        }

        // Each listener is told to cancel its registration before the sets are emptied.
        cleanupListeners(sessionListener);
        cleanupListeners(sessionOnPreLoadListener);
        cleanupListeners(sessionOnSaveListener);
        cleanupListeners(sessionOnPreFlushListener);
        boolean doTraceConnectionActivity = DbConnectionImpl.doTraceConnectionActivity();
        // The factory is captured before the connection is removed from DbFactory.
        SessionFactoryImpl sf = sessionFactory;

        /*
         * Remove out of DbFactory, it is never needed again
         */
        DbFactory.removeDbConnection(this, true);

        // Once cleared, internalCreateSession fails its assertion for new sessions.
        if( sf != null && !sf.isClosed() ) {
            sf.close();
            this.sessionFactory = null;
        }

        if( doTraceConnectionActivity ) {
            LOG.debug("Disposed ", toString());
        }
    }

    private static <T extends DbListener> void addListenerSyncd(T listener, Set<T> set) {
        synchronized( set ) {
            // Each set is its own monitor, so different listener kinds do not block each other.
            set.add(listener);
        }
    }

    private static <T extends DbListener> void removeListenerSyncd(T listener, Set<T> set) {
        synchronized( set ) {
            set.remove(listener);
        }
    }

    private static <T extends DbListener> T[] getArraySyncd(Set<T> set, Class<T> cls) {
        T[] array = null;
        synchronized( set ) {
            @SuppressWarnings("unchecked") // Logic
            T[] newArray = (T[])Array.newInstance(cls, set.size());
            array = set.toArray(newArray);
        }
        return array;
    }

    private void cleanupListeners(Set<? extends DbListener> set) {
        synchronized( set ) {
            while( ! set.isEmpty() ) {
                // A fresh iterator each round means removals made while a listener cancels its
                // registration cannot disturb the loop. The same thread may re-enter this set's
                // monitor.
                DbListener listener = set.iterator().next();
                listener.cancelRegistrationAt(this);
                set.remove(listener);
            }
        }
    }

    @Override
    public String getUniqueKey() {
        return uniqueKey;
    }

    @Override
    public void setUniqueKey(String uniqueKey) {
        // An empty or missing key is rejected.
        DbSessionImpl.assertIsFilled(uniqueKey, "Connection unique key must be given");
        // Observers are notified only when the key actually changes.
        if( ! Objects.equals(this.uniqueKey, uniqueKey) ) {
            if( doTraceConnectionActivity() ) {
                StringBuilder b = new StringBuilder();
                toStringId(b);
                b.append(" - Changing connection key from '");
                b.append(this.uniqueKey);
                b.append("' to '");
                b.append(uniqueKey);
                b.append('\'');
                LOG.debug(b.toString());
            }
            this.uniqueKey = uniqueKey;
            AttributeValueNotifier.notifyValuesChanged(attributeValueNotifier, this);
        }
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public String getProjectName() {
        // Without a project this returns the unique key rather than the placeholder kept in
        // projectName.
        return project != null ? project.getName() : uniqueKey;
    }

    @Override
    public IHibernateModelPlugin getModelPlugin() {
        return modelPlugin;
    }

    @Override
    public String getDbHostName() {
        return dbHostName;
    }

    @Override
    public String getDbSchemaKind() {
        return dbSchemaKind;
    }

    @Override
    public String getDbPluginFullVersion() {
        if( modelPlugin != null ) {
            return modelPlugin.getPluginFullVersion();
        }
        // Empty string without a model plugin.
        return ""; //$NON-NLS-1$
    }

    @Override
    @Deprecated
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * The per-thread map is created only when createMap is true, so plain lookups leave threads
     * without one.
     */
    private static Map<DbConnectionImpl, DbSessionImpl> currentSessionMap(boolean createMap) {
        Map<DbConnectionImpl, DbSessionImpl> sessionMap;
        sessionMap = CONTEXT.get();
        if( sessionMap == null && createMap ) {
            sessionMap = new HashMap<>();
            CONTEXT.set(sessionMap);
        }
        return sessionMap;
    }

    public DbSessionImpl existingCurrentSession() {
        Map<DbConnectionImpl, DbSessionImpl> sessionMap = currentSessionMap(false);
        if( sessionMap == null ) {
            return null;
        }
        // Looks up an existing session only and never creates one.
        return sessionMap.get(this);
    }

    @Override
    public DbSessionImpl getCurrentSession() {
        // Reuses this thread's session for this connection; otherwise opens one and registers it
        // as current.
        DbSessionImpl current = existingCurrentSession();
        if( current == null ) {
            String caller = null;
            if( sessionKeepCallStack || DbSessionImpl.doTraceSessionActivity() ) {
                // The depth of 2 skips the frames of this class to reach the caller of
                // getCurrentSession.
                caller = SystemTools.determineCaller(2, sessionFullCallStack);
            }

            current = internalCreateSession(caller);

            Map<DbConnectionImpl, DbSessionImpl> sessionMap = currentSessionMap(true);
            sessionMap.put(this, current);
        }
        else
            if( DbSessionImpl.doTraceSessionActivity() ) {
                LOG.debug("Returning current Session " + current.toString());
            }

        return current;
    }

    /**
     * Unregisters only the exact session that is current for this connection; another session
     * leaves the map unchanged.
     */
    public void removeAsCurrentSession(DbSession session) {
        Map<DbConnectionImpl, DbSessionImpl> sessionMap = currentSessionMap(false);

        if( sessionMap == null ) {
            return;
        }

        if( sessionMap.get(this) == session ) {
            sessionMap.remove(this);
        }

        // Drop the empty thread local map
        if( sessionMap.isEmpty() ) {
            // Empty maps are dropped so a thread without current sessions holds no map.
            CONTEXT.set(null);
        }
    }

    @Override
    public DbSessionImpl createSession() {
        String caller = null;
        if( sessionKeepCallStack || DbSessionImpl.doTraceSessionActivity() ) {
            caller = SystemTools.determineCaller(2, sessionFullCallStack);
        }

        // A session made here is not registered as the thread's current session.
        return internalCreateSession(caller);
    }

    private DbSessionImpl internalCreateSession(String caller) {
        /*
         * @see dispose()
         */
        if( sessionFactory == null ) {
            // Fails before the session factory is built and after dispose() cleared it.
            String msg = "Cannot create a new DbSession for a disposed DbConnection: ";
            Assert.isNotNull(sessionFactory, msg + this);
        }
        
        // The factory and each session must use this connection's interceptor, because listener
        // dispatch goes through it.
        Assert.isTrue(sessionFactory.getInterceptor() == interceptor);
        SessionImpl session = (SessionImpl)sessionFactory.openSession();
        Assert.isTrue(session.getInterceptor() == interceptor);
        DbSessionImpl current = new DbSessionImpl(this, session, caller);

        // Each Hibernate session maps to one wrapper, held by weak reference.
        Assert.isLegal(DbSessionImpl.OTHER_OBJECTS.get(session) == null, "session.otherObject must be null"); //$NON-NLS-1$
        DbSessionImpl.OTHER_OBJECTS.put(session, current.getAsWeakReference());

        // Listeners see the session before any status is copied into it.
        callListenersSessionCreated(current);

        IStatus newStatus = getStatus();
        // A non-OK connection status, such as a missing schema, is passed on to the new session.
        if( ! newStatus.isOK() ) {
            current.setStatus(newStatus);
        }

        return current;
    }

    @Override
    @Deprecated
    public void setDefaultUser(String defaultUserName, String authorization) {
        // Same check as setDefaultUserInfo, with only a name given.
        setDefaultUserInfo(new UserInfo(defaultUserName), authorization);
    }

    @Override
    public void setDefaultUserInfo(UserInfo userInfo, String authorization) {
        // Without the matching value the call has no effect and reports nothing.
        if( ! AUTHORIZATION.equals(authorization) ) {
            // Not authorized
            return;
        }

        String user = userInfo.getName();
        String userSID = userInfo.getUserSID();
        String domain = userInfo.getDomain();

        UserInfo oldInfo = defaultUserInfo;

        // The name, SID and domain are compared; each must be non-null because equals is called on
        // them.
        boolean changed = ! user.equals(oldInfo.getName());
        changed = changed || ! userSID.equals(oldInfo.getUserSID());
        changed = changed || ! domain.equals(oldInfo.getDomain());

        if( changed ) {
            if( doTraceConnectionActivity() ) {
                StringBuilder b = new StringBuilder();
                toStringId(b);
                b.append(" - Changing default user from '");
                b.append(oldInfo.getNameAtDomain());
                b.append("' to '");
                b.append(userInfo.getNameAtDomain());
                b.append('\'');
                LOG.debug(b.toString());
            }
            // A new UserInfo is built from the argument, and observers are notified.
            defaultUserInfo = new UserInfo(userInfo);
            AttributeValueNotifier.notifyValuesChanged(attributeValueNotifier, this);
        }
    }

    @Override
    public UserInfo getDefaultUserInfo() {
        // Returns a new UserInfo built from the stored one.
        return new UserInfo(defaultUserInfo);
    }

    @Override
    public DbKind getDbKind() {
        return dbKind;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // The identity part is shared with the status and trace messages.
        toStringId(b);

        b.append(" key='");
        b.append(uniqueKey);

        b.append("' user='");
        b.append(defaultUserInfo.getNameAtDomain());

        b.append("' sandbox='");
        // The schema is added only once the factory and its settings exist.
        if( sessionFactory != null && sessionFactory.getSettings() != null ) {
            b.append("' schema='");
            b.append(sessionFactory.getSettings().getDefaultSchemaName());
        }
        b.append("'");

        b.append(" using (");
        b.append(") status='");
        b.append(getStatus().toString());

        return b.toString();
    }

    public void toStringId(StringBuilder b) {
        b.append("DbConnection@"); //$NON-NLS-1$
        // Object's identity hash tells apart connections for the same project.
        b.append(Integer.toHexString(super.hashCode()));

        if( project != null ) {
            b.append(" project='");
            b.append(project.getName());
            b.append("'");
        }
    }

    /*
     * Various Helper classes and their methods
     */

    protected static final class ActiveSessionQueue {

        /**
         * Used as a stack: push and pop work at the head, so the newest entry comes first.
         */
        public ArrayDeque<QueuedActiveSession> queue = new ArrayDeque<>();

        /**
         * Counts transaction entries; pop decrements it for each one it removes.
         */
        public int transactionsQueued = 0;

        public QueuedActiveSession peekFirst() {
            return queue.peekFirst();
        }

        public QueuedActiveSession pop() {
            // Throws NoSuchElementException when empty.
            QueuedActiveSession popped = queue.pop();
            if( popped.transactionQueued ) {
                transactionsQueued--;
            }
            return popped;
        }

        public void push(DbSessionImpl session) {
            QueuedActiveSession queued = new QueuedActiveSession();
            // The entry holds the session only weakly, together with its creator text for
            // messages.
            queued.session = session.getAsWeakReference();
            queued.sessionCreator = session.creator;
            queue.push(queued);
        }

        public void pushTransaction(DbSessionImpl session) {
            QueuedActiveSession queued = new QueuedActiveSession();
            queued.session = session.getAsWeakReference();
            queued.sessionCreator = session.creator;
            queued.transactionQueued = true;
            // Counted before pushing so the count matches the entries.
            transactionsQueued++;
            queue.push(queued);
        }

        @Override
        public String toString() {
            if( queue == null ) {
                return "Queue size=0";
            }
            StringBuilder b = new StringBuilder();
            b.append("Queue size=");
            b.append(queue.size());
            b.append(": ");
            b.append(queue);
            return b.toString();
        }

    }

    protected static final class KeptThreadLocally {
        /**
         * Null until this thread's first push on this connection.
         */
        public ActiveSessionQueue sessionQueue = null;
    }

    protected static final class QueuedActiveSession {

        /**
         * Weak, so the stack does not keep closed sessions alive; peekSession skips collected
         * ones.
         */
        public WeakReference<DbSessionImpl> session;

        /**
         * Distinguishes transaction entries from plain session entries.
         */
        public boolean transactionQueued = false;

        public String sessionCreator;

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(transactionQueued ? "TransXn-" : "Session-");
            // A collected session shows as "null closed DbSession".
            DbSessionImpl dbSessionImpl = session.get();
            if( dbSessionImpl != null ) {
                dbSessionImpl.toStringId(b);
            }
            else {
                b.append("null closed DbSession");
            }
            if( sessionCreator != null ) {
                b.append(" created by ");
                b.append(sessionCreator);
            }
            return b.toString();
        }
    }
}
