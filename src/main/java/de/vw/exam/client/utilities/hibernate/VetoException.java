package de.vw.exam.client.utilities.hibernate;

import org.hibernate.HibernateException;

/**
 * Thrown by a listener to veto a flush; the session is then rolled back.
 */
public class VetoException extends HibernateException {

	private static final long serialVersionUID = 1L;

	public VetoException(String message) {
		super(message);
	}
}
