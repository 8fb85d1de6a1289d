package de.vw.exam.client.utilities.hibernate.example;

import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IEntity;

import java.io.Serializable;

/**
 * An entity of the example model with a hi/lo id; it knows the session that loaded or saved it.
 */
public abstract class AbstractEntity implements IEntity {

	private Long id;

	/**
	 * Not serialized with the entity; a deserialized entity has no session, and getDbConnection
	 * then returns null.
	 */
	private transient DbSession dbSession;

	@Override
	public Serializable getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public DbConnection getDbConnection() {
		// Null while no session is attached, for example for a new entity that has not been saved
		// yet.
		return dbSession != null ? dbSession.getDbConnection() : null;
	}

	@Override
	public DbSession getDbSession() {
		return dbSession;
	}

	@Override
	public void setDbSession(DbSession session) {
		this.dbSession = session;
	}
}
