package de.vw.exam.client.utilities.hibernate;

import org.eclipse.osgi.util.NLS;

/**
 * Holder for translated messages. The fields are filled from the resource bundle.
 * 
 */
public class Translated extends NLS {
	/**
	 * Base name of the properties bundle that NLS loads. Each public static String field below is
	 * filled from the key with the same name, so renaming a field also requires renaming its key
	 * in the bundle.
	 */
	private static final String BUNDLE_NAME = "de_vw_exam_client_utilities_hibernate_messages"; //$NON-NLS-1$

	// Messages for connection status line (short desription)

	public static String statusMessageConnectionInitializing;

	public static String statusMessageConnectionDisposed;

	public static String statusMessageConnectionDisconnected;

	public static String statusMessageConnectionDisconnectedKnownReason;

	public static String statusMessageConnectionNoSchema;

	public static String statusMessageConnectionSchemaMismatch;

	public static String statusMessageConnectionSchemaVersionMismatch;

	public static String statusMessageConnectionOtherPluginSchema;

	public static String statusMessageConnectionIdGeneratorFaulty;

	// Messages for session status line (short desription)

	public static String statusMessageSessionClosed;

	public static String statusMessageSessionCommitFailed;

	public static String statusMessageSessionRollbackOnly;

	// Messages for Progress Monitor Job (long descrption)

	public static String jobNameInitializingProjectDbConnection;

	public static String jobErrorInitializingProjectDbConnection;

	public static String progressStepCreatingHibernateConfiguration;

	public static String progressStepCreatingDbConnection;

	public static String progressStepCreatedDbConnection;

	public static String progressStepValidatingSchemaByHibernate;

	public static String progressStepValidatingSchemaByApplication;

	public static String progressStepMaintainingSchema;

	public static String progressStepMaintainingModel;

	public static String progressStepCreatingSessionFactory;

	public static String progressStepCheckingConnectionState;

	public static String progressStepCreatingDatabaseSchema;

	public static String progressStepExecutingSqlFile;

	// Messages for validation dialogs

	public static String validationEmptyOrWrongDatabaseSchema;

	public static String validationOldDatabaseSchema;

	public static String validationAskDeleteRecreateSchema;

	public static String validationAskMigrateSchema;

	/**
	 * Initializes the messages.
	 */
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Translated.class);
	}

	/**
	 * Private constructor to prevent instantiation.
	 */
	private Translated() {
	}
}
