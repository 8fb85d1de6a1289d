package de.vw.exam.client.utilities.hibernate.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;

/**
 * A {@link ConnectionProvider} that intentionally fails for the cases we need to ask for a user name and password.
 * 
 */
public class FailingConnectionProvider implements ConnectionProvider {
		
    /**
     * The reason we throw the error
     */
    public String reason = null;
    
    /**
     * Create a connection provider with a un-specified exception reason. 
     */
    public FailingConnectionProvider() {

    }

    /**
     * Create a connection provider with the given exception reason. 
     * @param reason the message of the thrown exception
     */
    public FailingConnectionProvider(String reason) {
        this.reason = reason;
    }
        
    /* (non-Javadoc)
     * @see org.hibernate.connection.ConnectionProvider#configure(java.util.Properties)
     */
    @Override
    public void configure(Properties props) throws HibernateException {
        // The property key is this class's fully qualified name. A missing or empty value keeps
        // the reason given to the constructor.
        String message = props.getProperty(FailingConnectionProvider.class.getName());
        if (message != null && !message.isEmpty()) {
            this.reason = message;
        }
    }

    /* (non-Javadoc)
     * @see org.hibernate.connection.ConnectionProvider#getConnection()
     */
    @Override
    public Connection getConnection() throws SQLException {
        // Every request fails with the stored reason as its message. That message is null when
        // neither the constructor nor the configuration supplied one.
        throw new SQLException(this.reason);
    }

    /* (non-Javadoc)
     * @see org.hibernate.connection.ConnectionProvider#closeConnection(java.sql.Connection)
     */
    @Override
    public void closeConnection(Connection conn) {   
    }

    /* (non-Javadoc)
     * @see org.hibernate.connection.ConnectionProvider#close()
     */
    @Override
    public void close() throws HibernateException { 
    }

    /* (non-Javadoc)
     * @see org.hibernate.connection.ConnectionProvider#supportsAggressiveRelease()
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean supportsAggressiveRelease() {
        return false;
    }

}
