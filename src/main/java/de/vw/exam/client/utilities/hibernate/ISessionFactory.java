/*
 * Source of ISession instances for code written against the narrow session interface.
 */
package de.vw.exam.client.utilities.hibernate;

public interface ISessionFactory 
{
	public ISession createSession();
}
