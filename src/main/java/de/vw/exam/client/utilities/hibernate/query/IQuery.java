/*
 * Abstraction for running one query string and returning its results.
 */
package de.vw.exam.client.utilities.hibernate.query;

import java.util.List;

import org.hibernate.HibernateException;

/**
 * Executes one query.
 */
public interface IQuery {

	List<?> execute(String query) throws HibernateException;

}
