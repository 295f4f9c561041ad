/*
 * Opens a connection through the pooling factory, taking the user name and password from a
 * credentials map and wrapping any JMSException in a ConnectionException.
 */
package zero.connection.jms.config;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;

import zero.core.connection.ConnectionException;

public class ConnectionHelper {
	/**
	 * Connects as credentials' userName and password, or without credentials when there are none.
	 */
	public static Connection createConnection(PoolingAwareConnectionFactory connectionFactory, Map<?, ?> credentials) throws ConnectionException {
		try {
			if (credentials == null) {
				return connectionFactory.createConnection(null, null);
			}
			// A map without a userName entry passes null, so the factory connects without
			// credentials; a non-String value throws ClassCastException.
			return connectionFactory.createConnection((String) credentials.get("userName"), (String) credentials.get("password"));
		} catch (JMSException e) {
			throw new ConnectionException(e.getMessage(), e);
		}
	}
}
