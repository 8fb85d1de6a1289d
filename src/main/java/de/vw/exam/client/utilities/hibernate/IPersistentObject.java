package de.vw.exam.client.utilities.hibernate;

/**
 * An Object which can be persisted. Currently only directly provides the necessary
 * methods to get the Database Session, just to be extended by wrapping methods
 * as required.
 */
public interface IPersistentObject {

	public static final String EMPTY_STRING = ""; //$NON-NLS-1$

	public DbConnection getDbConnection();

	/**
	 * Handed over by MaintainingIPersistentObjectListener when the object is loaded or saved.
	 */
	public DbSession getDbSession();

	/**
	 * Should be called by the DbSession, called from DbSession.save. If we
	 * just call the method here, order of calls gets mixed up.
	 */
	public void setDbSession(DbSession session);

}
