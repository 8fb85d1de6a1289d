package de.vw.exam.client.utilities.hibernate;

import org.hibernate.dialect.PostgreSQLDialect;

/**
 * The kinds of database a project can use. The name is stored as the project property DBKIND.
 */
public enum DbKind {

	/**
	 * Oracle, addressed by a service name, or by a TNS alias when host and port are empty.
	 */
	ORACLE_SERVICE("oracle.jdbc.OracleDriver", ExamOracleDialect.class.getName(), 1521) { //$NON-NLS-1$
		@Override
		public String getURL(String host, String port, String serviceOrSid, String schema) {
			if (isEmpty(host) && isEmpty(port)) {
				return "jdbc:oracle:thin:@" + serviceOrSid; //$NON-NLS-1$
			}
			return "jdbc:oracle:thin:@//" + host + ':' + port + '/' + serviceOrSid; //$NON-NLS-1$
		}
	},

	/**
	 * Oracle, addressed by a SID.
	 */
	ORACLE_SID("oracle.jdbc.OracleDriver", ExamOracleDialect.class.getName(), 1521) { //$NON-NLS-1$
		@Override
		public String getURL(String host, String port, String serviceOrSid, String schema) {
			return "jdbc:oracle:thin:@" + host + ':' + port + ':' + serviceOrSid; //$NON-NLS-1$
		}
	},

	/**
	 * PostgreSQL; the service or SID names the database, the schema is set as <tt>hibernate.default_schema</tt>.
	 */
	POSTGRESQL("org.postgresql.Driver", PostgreSQLDialect.class.getName(), 5432) { //$NON-NLS-1$
		@Override
		public String getURL(String host, String port, String serviceOrSid, String schema) {
			return "jdbc:postgresql://" + host + ':' + port + '/' + serviceOrSid; //$NON-NLS-1$
		}
	};

	private final String jdbcDriver;

	private final String dialect;

	private final int defaultPort;

	private DbKind(String jdbcDriver, String dialect, int defaultPort) {
		this.jdbcDriver = jdbcDriver;
		this.dialect = dialect;
		this.defaultPort = defaultPort;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * @return the JDBC URL of the database
	 */
	public abstract String getURL(String host, String port, String serviceOrSid, String schema);

	public String getJDBCDriver() {
		return jdbcDriver;
	}

	public String getDialect() {
		return dialect;
	}

	public int getDefaultPort() {
		return defaultPort;
	}
}
