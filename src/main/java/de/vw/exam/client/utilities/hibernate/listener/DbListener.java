/*
 * Contract for objects that attach themselves to a DbConnection and later detach again.
 */
package de.vw.exam.client.utilities.hibernate.listener;

import de.vw.exam.client.utilities.hibernate.DbConnection;

public interface DbListener {

  void registerAt(DbConnection connection);

  void cancelRegistrationAt(DbConnection connection);

}
