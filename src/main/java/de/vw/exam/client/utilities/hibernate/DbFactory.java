package de.vw.exam.client.utilities.hibernate;

import de.vw.exam.client.utilities.hibernate.events.LifecycleNotifier;
import de.vw.exam.client.utilities.hibernate.impl.DbConnectionImpl;
import de.vw.exam.client.utilities.hibernate.internal.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.project.ProjectLifecycleNotifier;
import de.vw.exam.client.utilities.util.util.TextUtil;
import de.vw.exam.shared.common.types.ByRef;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.cfg.Configuration;

/**
 * DbFactory provides static Methods to create Connections via
 * createDbConnection() and to look up already existing connections via
 * getDbConnection() or getDbConnectionUnsafe().
 * <p>
 * This factory also manages the Hibernate-Plugin
 * hierarchy, by keeping track of all known IHibernateModelPlugins.
 * Plugins can be identified by their PluginBundleName.
 */
public class DbFactory {
    /**
     * Internal Logging Utility instance.
     */
    private static final Logger LOG = Log.logger();
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$

    /**
     * Map of identifiable HibernateModelPlugins.
     */
    private static final Map<String, IHibernateModelPlugin> MODEL_PLUGINS = new HashMap<>();

    /**
     * Guarded by connectionsLock. Every read and write of the list happens while holding it.
     */
    private static List<DbConnectionImpl> connections = new ArrayList<>();
    private static ReentrantLock connectionsLock = new ReentrantLock();

    /**
     * Interceptor handed to newly created connections.
     */
    private static Interceptor foreignInterceptor = null;

    /**
     * LifecycleNotifier for emitting DbConnection Created/Disposed events.
     */
    private static volatile LifecycleNotifier lifecycleNotifier = null;

    private static final String TNSNAMES_ORA = "tnsnames.ora"; //$NON-NLS-1$

    private static final String TNS_ADMIN = "TNS_ADMIN"; //$NON-NLS-1$

    /**
     * Secret Key Bytes (placeholder value).
     */
    private static final byte[] KEY_BYTES = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };

    /**
     * IV Spec Bytes (Only useful in Cipher-Mode (CFB, CBC, ...)
     */
    private static final byte[] IV_BYTES = { 0, 1, 2, 3, 0, 0, 0, 1, };

    /**
     * Instance of the Secret Key
     */
    private static SecretKeySpec secretKey = new SecretKeySpec(KEY_BYTES, "DES"); //$NON-NLS-1$
    /**
     * Instance of the IV Parameter Spec (for cipher modes)
     */
    private static IvParameterSpec ivSpec = new IvParameterSpec(IV_BYTES);

    /**
     * Cipher Instance.
     */
    private static Cipher cipher;

    static {
        try {
            // If this fails, the error is logged and cipher stays null.
            cipher = Cipher.getInstance("DES/CTR/NoPadding"); //$NON-NLS-1$
        } catch (Throwable t) {
            LOG.error(t.getMessage(), t);
        }
    }


    /**
     * DbFactory is just a helper library, don't let anybody create instances
     * of it to limit confusion.
     */
    private DbFactory() {
    }


    /**
     * Adds the specified IPluginHibernateModelPlugin to the list of known
     * plugins, identified by the given name.
     *
     * @param pluginBundleName Identifying name (preferrably the registered
     *      bundle name) of the hibernate model plugin
     * @param plugin The plugin implementation to be added to the list of
     *      known plugins.
     */
    public static void addHibernateModelPlugin(String pluginBundleName, IHibernateModelPlugin plugin) {
        synchronized (MODEL_PLUGINS) {
            // An existing plugin registered under the same name is replaced.
            MODEL_PLUGINS.put(pluginBundleName, plugin);
        }
    }


    /**
     * Removes a specific IHibernateModelPlugin from the list of known plugins
     * according to the specified identifier (preferably the Bundle Name).
     *
     * @param pluginBundleName Identifying name of the specific
     *      IPluginHibernatePlugin to be removed from the list.
     */
    public static void removeHibernateModelPlugin(String pluginBundleName) {
        synchronized (MODEL_PLUGINS) {
            MODEL_PLUGINS.remove(pluginBundleName);
        }
    }


    /**
     * Returns the specific HibernateModelPlugin registered for the specified
     * pluginBundleName, or NULL in case there is no plugin supplying this
     * model name.
     * Note: This is not necessarily the same Plugin as used in the Connection
     * to the DB. It's just the current way the code looks up the plugin in use.
     *
     * @param pluginBundleName The name of the plugin bundle for which the need
     *      to find the associated IPluginHibernatePlugin exists.
     * @return The IPluginHibernatePlugin instance that has been associated for
     *      the current identifier, or NULL.
     */
    public static IHibernateModelPlugin getHibernateModelPlugin(String pluginBundleName) {
        IHibernateModelPlugin result;
        synchronized (MODEL_PLUGINS) {
            result = MODEL_PLUGINS.get(pluginBundleName);
        }
        return result;
    }


    /**
     * Returns the LifecycleNotifier present for object creation/disposal
     * events.
     *
     * @return LifecycleNotifier Notifier instance.
     */
    public static synchronized LifecycleNotifier getLifecycleNotifier() {
        // The volatile field is read once into a local. Creation happens under the class monitor,
        // so only one notifier is made.
        LifecycleNotifier notifier = lifecycleNotifier;
        if (notifier == null) {
            notifier = new LifecycleNotifier();
            lifecycleNotifier = notifier;
        }
        return notifier;
    }

    /**
     * Searches and returns the first occurrence of a DbConnection Instance
     * present for the specified IProject. If none exists, returns NULL.
     *
     * @param project The specific project in question.
     * @param waitUnlimited TRUE to wait for the lock on the connection list
     *      without a time limit. FALSE to wait at most 20 seconds, returning
     *      NULL in case the lock could not be acquired in time.
     * @return DbConnection Instance for the specific IProject, or NULL in case
     *      none exists.
     */
    private static DbConnectionImpl getDbConnectionImpl(IProject project, boolean waitUnlimited) {
        DbConnectionImpl result = null;

        if (!waitUnlimited) {
            try {
                // Gives up after 20 seconds and returns null as if no connection existed.
                if (!connectionsLock.tryLock(20L, TimeUnit.SECONDS)) {
                    return null;
                }
            } catch (InterruptedException e) {
                String msg = "Interrupted while waiting for Lock on DbConnections list"; //$NON-NLS-1$
                LOG.debug(msg, e);
                return null;
            }
        } else {
            connectionsLock.lock();
        }

        try {
            for (DbConnectionImpl connection : connections) {
                // The first match wins. Objects.equals lets a null project match the connections
                // created without a project.
                if (Objects.equals(connection.getProject(), project)) {
                    result = connection;
                    break;
                }
            }
        } finally {
            connectionsLock.unlock();
        }
        return result;
    }

    /**
     * Returns the corresponding IHibernateModelPlugin instance for the
     * specified project, according to the stored pluginBundleName.
     * Note: This is not necessarily the same Plugin as used in the Connection to the DB.
     * It's just the current way the code looks up the plugin in use.
     * @param project The specific project in question.
     * @return IHibernateModelPlugin Instance that is known for the specific
     *      project, or NULL.
     */
    public static IHibernateModelPlugin getPlugin(IProject project) {
        // If no bundle name is stored, the lookup is done with a null key.
        String bundleName = getProjectProperty(project, "DBPLUGINBUNDLENAME"); //$NON-NLS-1$
        return getHibernateModelPlugin(bundleName);
    }

    /**
     * Convenience method to notify about a creation of a DbConnection and
     * disposing of it in case its initialization fails.
     * If the specified DbConnection is NULL, this method does nothing.
     *
     * @param connection Instance to be notified of and initialized, if need
     *      be.
     * @param created Flag to determine whether or not the
     *      object should be initialized and its creation notified.
     * @param configuration the Hibernate DB configuration.
     * @param props Properties to be used for creating the connection.
     * @param monitor Progress Monitor
     * @return the specified connection or NULL in case initialization failed.
     */
    private static DbConnectionImpl initializeAndNotifyNewDbConnectionIfNeeded(
            DbConnectionImpl connection //
            , boolean created //
            , Configuration configuration //
            , Properties props //
            , IProgressMonitor monitor) {
        if (connection == null) {
            return null;
        }
        boolean reallyCreated = created;
        if (!reallyCreated) {
            // An existing connection is locked and released only to wait until any initialization
            // still running in another thread has finished. The connection is then returned either
            // way.
            connection.lock.lock();
        }
        DbConnectionImpl result = connection;
        try {
            if (reallyCreated) {
                if (!connection.initialize(configuration, props, monitor)) {
                    // Removed with tell=false because its creation was never announced, so no
                    // disposed event may follow.
                    removeDbConnection(connection, false);
                    connection.dispose();
                    reallyCreated = false;
                    result = null;
                }
            }
        } finally {
            // When created is true, the current thread must already hold connection.lock, since
            // this method never takes it on that path. Otherwise ReentrantLock.unlock throws
            // IllegalMonitorStateException.
            connection.lock.unlock();
            if (reallyCreated) {
                // Sent only after the unlock, so listeners can lock the connection themselves.
                // Sent only when initialization succeeded.
                LifecycleNotifier.notifyObjectCreated(lifecycleNotifier, null, connection);
            }
        }
        return result;
    }

    /**
     * Returns the already known DbConnection of the specified Resource
     * Project, after waiting until it is safe to use.
     * <p>
     * Holding this object locked can cause deadlocks, but holding it unlocked
     * can cause various types of thread-related problems later.
     * DbConnections are designed to be shared globally.
     * </p>
     *
     * @param project Resource Project whose connection should be returned.
     * @return DbConnection Instance, or NULL in case the project is NULL or
     *      not yet known. Do not leave this one locking.
     */
    public static DbConnection getDbConnection(IProject project) {
        if (project == null) {
            return null;
        }
        DbConnectionImpl result = getDbConnectionImpl(project, true);
        waitUntilSafe(result);
        return result;
    }


    /**
     * Returns the already known DbConnection of the specified Resource
     * Project without waiting until it is safe to use.
     * This method is intended for cases where it is guaranteed to not use the
     * Session from a different thread.
     * DbConnections are designed to be shared globally.
     * Holding this object locked can cause deadlocks, but holding it unlocked
     * can cause various types of thread-related problems later.
     *
     * @param project Resource Project whose connection should be returned
     * @return DbConnection Instance, or NULL in case the project is NULL, not
     *      yet known or the connection list could not be locked in time.
     */
    public static DbConnection getDbConnectionUnsafe(IProject project) {
        if (project == null) {
            return null;
        }
        return getDbConnectionImpl(project, false);
    }


    /**
     * Waits until the lock of the specified connection can be acquired (and
     * releases it again right away), or until the connection got disposed.
     * While waiting on the UI thread, pending events are dispatched.
     *
     * @param connection DbConnection to wait for.
     */
    public static void waitUntilSafe(DbConnection connection) {
        // A null connection, or one of another type, returns immediately.
        if (!(connection instanceof DbConnectionImpl)) {
            return;
        }
        // This lock is only used to wait. It is released right after it is acquired, and the
        // caller never holds it.
        ReentrantLock lock = ((DbConnectionImpl) connection).lock;
        Display display = Display.getCurrent();
        // On the UI thread the wait is short, so pending events keep being dispatched between
        // attempts. Other threads poll once per second.
        long delay = 10L;
        if (display == null) {
            delay = 1000L;
        }
        while (true) {
            try {
                if (lock.tryLock()) {
                    break;
                }
                // While events are pending, the loop dispatches them without sleeping.
                if (display != null && display.readAndDispatch()) {
                    continue;
                }
                try {
                    if (lock.tryLock(delay, TimeUnit.MILLISECONDS)) {
                        break;
                    }
                } catch (InterruptedException e) {
                    LOG.debug("Interrupted while waiting for DbConnection", e); //$NON-NLS-1$
                    // Restores the interrupt flag and returns without having acquired the lock.
                    Thread.currentThread().interrupt();
                    return;
                }
                // A disposed connection may never be released, so the wait ends here without the
                // lock.
                if (connection.getStatus() == DbConnection.STATUS_DISPOSED) {
                    return;
                }
            } catch (Throwable t) {
                Log.logger().error("Unhandled event loop exception while waiting for DbConnection. " //$NON-NLS-1$
                        + t.getMessage(), t);
            }
        }
        lock.unlock();
    }


    /**
     * Shows a Progress Dialog while creating a new DbConnection instance,
     * similar to createDbConnection().
     * This code waits until the creation has finished.
     * For details on how the DbConnection should work, see
     * createDbConnection().
     *
     * @param project Resource Project which this connection should be
     *      established to.
     * @param props Properties to be used for creating the connection.
     * @param shell Shell to bind the Wait-Progressdialog on.
     * @return DbConnection Instance, or NULL.
     * @throws InterruptedException In case the operation was cancelled.
     * @throws InvocationTargetException Indicating the reason of why this
     *      connection could not be established.
     */
    public static DbConnection createDbConnectionShowingProgressDialog(final IProject project //
            , final Properties props //
            , Shell shell) //
            throws InterruptedException //
            , InvocationTargetException {
        final ByRef<DbConnection> result = new ByRef<>(null);
        final IRunnableWithProgress op = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) //
                    throws InvocationTargetException {
                try {
                    result.set(createDbConnection(project, props, monitor));
                } catch (IOException e) {
                    // IOException and HibernateException are wrapped because run may only throw
                    // InvocationTargetException and InterruptedException.
                    throw new InvocationTargetException(e);
                } catch (HibernateException e) {
                    throw new InvocationTargetException(e);
                }
            }
        };
        // fork=true runs the operation outside the UI thread, and cancelable=true lets the user
        // cancel. run blocks until the operation ends, so the result is set before it is read.
        new ProgressMonitorDialog(shell).run(true, true, op);
        return result.get();
    }


    /**
     * Returns a newly created DbConnection object instance for the specified
     * Resource Project, or the already known one.
     * DbConnections are designed to be shared globally.
     *
     * @param project The associated project.
     * @param monitor Progress monitor.
     * @return DbConnection Instance, or NULL.
     * @throws HibernateException In case the hibernate Model Plugin wouldn't
     *      return a valid Configuration or it's SessionFactory creation fails.
     * @throws IOException In case of I/O problems while creating the
     *      configuration.
     */
    public static DbConnection createDbConnection(IProject project, IProgressMonitor monitor) //
            throws HibernateException //
            , IOException {
        return createDbConnection(project, null /* props */, monitor);
    }


    /**
     * Create new DbConnection instance.
     *
     * @param project Resource Project which this connection should be established to
     * @param props Properties to be used for creating the connection
     * @param monitor Progress Monitor
     * @return The newly created connection or the existing one.
     * @throws HibernateException if creating the connection fails
     * @throws IOException if creating the connection fails
     */
    public static DbConnection createDbConnection(IProject project, Properties props, IProgressMonitor monitor) //
            throws HibernateException //
            , IOException {
        Objects.requireNonNull(project);
        String dbKindString = EMPTY_STRING;
        String host = EMPTY_STRING;
        String port = EMPTY_STRING;
        try {
            // Each value is null when the property is not stored. The values stay empty strings
            // only if reading throws.
            dbKindString = project.getPersistentProperty(HibernatePlugin.makePropertyName("DBKIND"));
            host = project.getPersistentProperty(HibernatePlugin.makePropertyName("HOST"));
            port = project.getPersistentProperty(HibernatePlugin.makePropertyName("PORT"));
        } catch (CoreException e) {
            LOG.error(e.getMessage(), e);
        }
        // Check if the environment variable TNS_ADMIN is set
        if (DbKind.ORACLE_SERVICE.toString().equals(dbKindString) //
                && EMPTY_STRING.equals(host) && EMPTY_STRING.equals(port)) {
            // These checks only log warnings. Connection creation continues whatever they find.
            String path = System.getenv(TNS_ADMIN);
            try {
                if (path == null) {
                    String msg = "Environment Variable TNS_ADMIN is not set." //$NON-NLS-1$
                            + " It should point to a directory where the tnsnames.ora file is located." //$NON-NLS-1$
                            + " This is used to read the service description in case you try to connect to oracle via service name."; //$NON-NLS-1$
                    LOG.warn(msg);
                } else {
                    File file = new File(path);
                    boolean readable = file.canRead();
                    // For example, TNS_ADMIN=/opt/oracle is checked as /opt/oracle/tnsnames.ora.
                    File tnsNamesOraFile = new File(path + File.separator + TNSNAMES_ORA);
                    boolean exists = tnsNamesOraFile.exists();
                    if (!readable) {
                        String msg = "Path the Environment Variable TNS_ADMIN is pointing to is not readable."; //$NON-NLS-1$
                        LOG.warn(msg);
                    }
                    // The file is only looked for when the directory is readable, so at most one
                    // of the two warnings is logged.
                    if (readable && !exists) {
                        String msg = "Path the Environment Variable TNS_ADMIN is pointing to is not containing " //$NON-NLS-1$
                                + TNSNAMES_ORA + "."; //$NON-NLS-1$
                        LOG.warn(msg);
                    }
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }

        DbConnectionImpl result = null;
        boolean created = false;
        Configuration configuration = null;
        IProgressMonitor mon = monitor;
        connectionsLock.lock();
        try {
            // The current thread already holds connectionsLock, and ReentrantLock is reentrant, so
            // the 20-second tryLock succeeds at once. Holding the lock across this lookup and the
            // add keeps each project to one connection.
            result = getDbConnectionImpl(project, false);
            if (result == null) {
                // With no plugin registered for the project's bundle name, no connection is
                // created and null is returned.
                IHibernateModelPlugin plugin = getPlugin(project);
                if (plugin != null) {
                    // 30 ticks in total: 1 for building the configuration and 29 for
                    // initialization in initializeAndNotifyNewDbConnectionIfNeeded.
                    SubMonitor sub = SubMonitor.convert(mon, 30);
                    configuration = plugin.getConfiguration(sub.newChild(1));
                    // If the user cancelled while the configuration was built, nothing is added
                    // and the method returns null.
                    if (!sub.isCanceled()) {
                        // No connection yet: create one and keep it in the list
                        result = new DbConnectionImpl(project, foreignInterceptor);
                        connections.add(result);
                        created = true;
                        mon = sub.newChild(29);
                    }
                }
            }
        } finally {
            // Note: this runs every time
            connectionsLock.unlock();
            // Runs after the list lock is released, so initialization does not block lookups of
            // other projects. The connection is already in the list at this point, which keeps a
            // second caller from creating a duplicate for the same project.
            result = initializeAndNotifyNewDbConnectionIfNeeded(result, created, configuration, props, mon);
        }
        return result;
    }

    /**
     * Returns a newly created DbConnection object instance from the
     * specified properties and hibernate configuration.
     *
     * @param props Properties that should be used for creating the connection
     * @param configuration Hibernate db configuration
     * @param monitor Progress Monitor
     * @return DbConnection Instance, or NULL in case initialization failed.
     */
    public static DbConnection createDbConnection(Properties props, Configuration configuration, IProgressMonitor monitor) {
        Objects.requireNonNull(props);

        DbConnectionImpl result = null;
        boolean created = false;
        connectionsLock.lock();
        try {
            // Each call adds a new connection with a null project. The public getters reject a
            // null project, so these connections are never shared through getDbConnection.
            result = new DbConnectionImpl(null, foreignInterceptor);
            connections.add(result);
            created = true;
        } finally {
            connectionsLock.unlock();
            result = initializeAndNotifyNewDbConnectionIfNeeded(result, created, configuration, props, monitor);
        }
        return result;
    }


    /**
     * Returns the specified Property for the specified Project. Relays
     * the call to getPersistentProperty().
     *
     * @param project Resource Project to get the property from.
     * @param propertyName The name of the Property to get.
     * @return String Value of the persistent property.
     */
    public static String getProjectProperty(IProject project, String propertyName) {
        String result = null;
        try {
            QualifiedName qualifiedName = HibernatePlugin.makePropertyName(propertyName);
            result = project.getPersistentProperty(qualifiedName);
        } catch (CoreException e) {
            LOG.error("Accessing project key " + propertyName, e); //$NON-NLS-1$
        }
        return result;
    }


    /**
     * Retrieves and decrypts the the project property to a usable password.
     *
     * @param project Resource Project to get the property from.
     * @param propertyName The name of the Property to get.
     * @return Decrypted String.
     */
    public static String decryptProjectProperty(IProject project, String propertyName) {
        String passwordHex = getProjectProperty(project, propertyName);
        // A missing property gives null, and nothing is decrypted.
        if (passwordHex == null) {
            return null;
        }
        return decryptString(passwordHex);
    }


    /**
     * Decrypts the specified value to a String.
     *
     * @param value The Hex-String value to decrypt.
     * @return decrypted String.
     */
    public static synchronized String decryptString(String value) {
        try {
            // Synchronized because the single static cipher is shared. It is re-initialized with
            // the same key and IV for every call.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // The input is a hex string produced by encryptString.
            byte[] decrypted = cipher.doFinal(TextUtil.hexStringToByteArray(value));
            return TextUtil.byteArray2String(decrypted);
        } catch (InvalidKeyException e) {
            LOG.error("Error decrypting String", e); //$NON-NLS-1$
        } catch (InvalidAlgorithmParameterException e) {
            LOG.error("Error decrypting String", e); //$NON-NLS-1$
        } catch (IllegalBlockSizeException e) {
            LOG.error("Error decrypting String", e); //$NON-NLS-1$
        } catch (BadPaddingException e) {
            LOG.error("Error decrypting String", e); //$NON-NLS-1$
        }
        return null;
    }


    /**
     * Encrypts the the given value and stores it as a Hex-String into the
     * specified propertyName.
     *
     * @param project Resource Project to get the property from.
     * @param propertyName The name of the Property to get.
     * @param newValue The password.
     * @return Hex-String value of that value.
     * @throws CoreException If the property could not be stored.
     */
    public static String encryptProjectProperty(IProject project, String propertyName, String newValue) //
            throws CoreException {
        String cipherString = encryptString(newValue);
        setProjectProperty(project, propertyName, cipherString);
        return cipherString;
    }


    /**
     * Encrypts the the given String value to a Hex-Representation of the
     * encrypted value.
     *
     * @param toEncrypt The password.
     * @return The encrypted value as a Hex-String.
     */
    public static synchronized String encryptString(String toEncrypt) {
        // A null value is encrypted as an empty string.
        String value = (toEncrypt == null) ? EMPTY_STRING : toEncrypt;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            // getBytes uses the platform default charset.
            byte[] plain = value.getBytes();
            // With NoPadding in counter mode, the output is as long as the input. For example, 6
            // plaintext bytes give 6 encrypted bytes.
            byte[] encrypted = new byte[cipher.getOutputSize(plain.length)];
            int ctLength = cipher.update(plain, 0, plain.length, encrypted, 0);
            cipher.doFinal(encrypted, ctLength);
            return TextUtil.getHexString(encrypted);
        } catch (InvalidKeyException e) {
            LOG.error("Error decrypting String", e); //$NON-NLS-1$
        } catch (InvalidAlgorithmParameterException e) {
            LOG.error("Error decrypting String", e); //$NON-NLS-1$
        } catch (IllegalBlockSizeException e) {
            LOG.error("Error decrypting String", e); //$NON-NLS-1$
        } catch (BadPaddingException e) {
            LOG.error("Error decrypting String", e); //$NON-NLS-1$
        } catch (ShortBufferException e) {
            LOG.error("Error decrypting String", e); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Store a Project Property.
     *
     * @param project Resource Project to set the property for.
     * @param key The name of the Property to set
     * @param newValue New Value for the property
     * @throws CoreException The Property could not be stored (also thrown if getPersistentProperty fails)
     */
    public static void setProjectProperty(IProject project, String key, String newValue) //
            throws CoreException {
        QualifiedName qualifiedName = HibernatePlugin.makePropertyName(key);
        String oldValue = project.getPersistentProperty(qualifiedName);
        // Writes and notifies only on an actual change. Setting null when nothing is stored does
        // nothing.
        if (!Objects.equals(oldValue, newValue)) {
            project.setPersistentProperty(qualifiedName, newValue);
            ProjectLifecycleNotifier.notifyPropertyChanged(project, key, oldValue, newValue);
        }
    }

    /**
     * Removes the specified DbConnection from the List of current
     * DbConnection instances.
     * @param dbConnection DbConnection to remove.
     * @param tell Whether or not to emit a lifecycle event.
     */
    public static void removeDbConnection(DbConnection dbConnection, boolean tell) {
        boolean doTell = tell;
        connectionsLock.lock();
        try {
            // Nothing is announced for a connection that was not in the list, so repeated removal
            // emits at most one disposed event.
            if (!connections.remove(dbConnection)) {
                doTell = false;
            }
        } finally {
            connectionsLock.unlock();
        }
        // Notified after the list lock is released, so listeners may call back into this factory.
        if (doTell) {
            // Passes the field as it is, without the getter, so it is null if getLifecycleNotifier
            // was never called.
            LifecycleNotifier.notifyObjectDisposed(lifecycleNotifier, null, dbConnection);
        }
    }


    /**
     * Returns a Status object indicating that the connection
     * got lost or can't be re-established.
     *
     * @param reason Reason of the disconnect, if any.
     * @return Status instance to be used.
     */
    public static IStatus makeStatusDisconnected(String reason) {
        String msg = Translated.statusMessageConnectionDisconnected;
        if (reason != null) {
            String s = reason.trim();
            // A reason that is only whitespace falls back to the generic message. Otherwise the
            // trimmed reason is inserted.
            if (!s.isEmpty()) {
                msg = Translated.statusMessageConnectionDisconnectedKnownReason;
                msg = MessageFormat.format(msg, s);
            }
        }
        return new Status(IStatus.ERROR, DbConnection.HIBERNATE_PLUGIN_NAME //
                , DbConnection.STATUS_CODE_DISCONNECTED, msg, null /* no exception */);
    }


    /**
     * Returns a Status object indicating that the database version
     * is different from the plugin version (most probably a newer or
     * older Plugin version is being used and now tries to connect to a
     * different (un-upgraded) DB).
     *
     * @param pluginVersion Valid version of the plugin schema for this plugin.
     * @param dbVersion Version of the schema in the database.
     * @return Status instance to be used.
     */
    public static IStatus makeStatusWrongSchemaVersion(String pluginVersion, String dbVersion) {
        String msg = Translated.statusMessageConnectionSchemaVersionMismatch;
        // Placeholder {0} receives the database version and {1} the plugin version.
        msg = MessageFormat.format(msg, dbVersion, pluginVersion);
        return new Status(IStatus.ERROR, DbConnection.HIBERNATE_PLUGIN_NAME, //
                DbConnection.STATUS_CODE_WRONG_SCHEMA_VERSION, msg, null /* no exception */);
    }


    /**
     * Returns a Status object indicating that the database has not been
     * initialized using this plugin, but instead has already been initialized
     * using an entirely different plugin (most probably completely different
     * DB, re-used name, obsolete or currently incompatible plugin)
     *
     * @param pluginName Name of this plugin.
     * @param dbName Name found in the database, or null if unknown.
     * @return Status instance to be used.
     */
    public static IStatus makeStatusOtherPluginSchema(String pluginName, String dbName) {
        String msg = Translated.statusMessageConnectionOtherPluginSchema;
        // A null dbName is formatted by MessageFormat as the text "null".
        msg = MessageFormat.format(msg, dbName, pluginName);
        return new Status(IStatus.ERROR, DbConnection.HIBERNATE_PLUGIN_NAME, //
                DbConnection.STATUS_CODE_OTHER_PLUGIN_SCHEMA, msg, null /* no exception */);
    }


    /**
     * Retrieves a DbConnection instance using getDbConnection,
     * polling in a loop until one is returned.
     * In case no DbConnection gets registered for the given project,
     * this method only returns when the thread is interrupted. Use with caution!
     * @param project Project to get an DbConnection for.
     * @return DbConnection instance, or NULL if interrupted.
     */
    public static DbConnection waitForDbConnection(IProject project) {
        Objects.requireNonNull(project);
        while (true) {
            // getDbConnection also waits until the connection is not locked, so a returned
            // connection has finished initializing.
            DbConnection result = getDbConnection(project);
            if (result != null) {
                return result;
            }
            try {
                // Polls every 100 ms. The loop only ends when a connection appears or the thread
                // is interrupted.
                Thread.sleep(100/* ms */);
            } catch (InterruptedException e) {
                LOG.error("Interrupted while waiting for DbConnection of project " + project.getName(), e); //$NON-NLS-1$
                return null;
            }
        }
    }


    /**
     * Creates a hibernate configuration via a specified configuration url.
     *
     * @param props Properties to be used for creating the connection.
     * @param cfgUrl URL to the configuration (hibernate.cfg.xml) resource.
     * @return Configuration Instance.
     */
    public static Configuration createConfiguration(Properties props, URL cfgUrl) {
        Configuration cfg = new Configuration();
        cfg.configure(cfgUrl);
        // Added after configure, so these properties take precedence over values from the cfg.xml
        // file.
        if (props != null && !props.isEmpty()) {
            cfg.addProperties(props);
        }
        return cfg;
    }
}
