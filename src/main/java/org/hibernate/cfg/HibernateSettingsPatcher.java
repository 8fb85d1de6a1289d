package org.hibernate.cfg;

import org.hibernate.connection.ConnectionProvider;

/**
 * Replaces the connection provider of built {@link Settings}, whose setter is package-private.
 */
public class HibernateSettingsPatcher {

	private HibernateSettingsPatcher() {
	}

	public static void setConnectionProvider(Settings settings, ConnectionProvider provider) {
		settings.setConnectionProvider(provider);
	}
}
