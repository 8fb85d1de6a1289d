package de.vw.exam.client.utilities.hibernate;

import java.io.Serializable;

/**
 * An entity interface for elements which should be saved in the Database. 
 * Interfaces _must_ be used everywhere outside the HibernatePlugin, implementation
 * classes should be avoided.
 */
public interface IEntity extends IPersistentObject {
	
	/**
	 * Returns the Database ID of this Entity
	 * 
	 * @return the id
	 */
	public Serializable getId();

}
