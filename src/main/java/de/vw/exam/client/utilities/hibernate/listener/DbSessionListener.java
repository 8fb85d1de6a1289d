/*
 * Callbacks that receive the affected DbSession when a session is created or closed, or when its
 * sandbox name or user name changes.
 */
package de.vw.exam.client.utilities.hibernate.listener;

import de.vw.exam.client.utilities.hibernate.DbSession;

public interface DbSessionListener extends DbListener {

  void sandBoxNameChanged(DbSession session);

  void userNameChanged(DbSession session);

  void sessionCreated(DbSession session);

  void sessionClosed(DbSession session);

}
