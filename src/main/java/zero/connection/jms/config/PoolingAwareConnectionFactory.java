/*
 * Reuses JMS connections. createConnection pops idle connections pooled under the same user name
 * and password, skipping any whose ActiveMQ transport has failed, and otherwise opens a new one
 * and records its credentials. returnConnection pushes a connection back under those credentials.
 * Both methods synchronize on the factory, which guards both maps.
 */
package zero.connection.jms.config;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;

/**
 * Keeps returned connections, by the credentials they were made with, for the next caller with
 * the same credentials; one whose broker link has failed is dropped.
 */
public class PoolingAwareConnectionFactory {
	private final ConnectionFactory _connectionFactory;
	/**
	 * Keys are Arrays.asList(userName, password), whose equals compares the elements, so equal
	 * strings share one deque. Because push and pop both work at the head, the most recently
	 * returned connection is reused first.
	 */
	private final Map<List<String>, Deque<Connection>> _idleConnections = new HashMap<List<String>, Deque<Connection>>();
	/**
	 * Weak keys let a connection that is never returned and no longer referenced drop out of this
	 * map.
	 */
	private final Map<Connection, List<String>> _credentials = new WeakHashMap<Connection, List<String>>();

	public PoolingAwareConnectionFactory(ConnectionFactory connectionFactory) {
		_connectionFactory = connectionFactory;
	}

	public synchronized Connection createConnection(String userName, String password) throws JMSException {
		List<String> credentials = Arrays.asList(userName, password);
		Deque<Connection> idle = _idleConnections.get(credentials);
		while ((idle != null) && !idle.isEmpty()) {
			Connection connection = idle.pop();
			// Assumes the wrapped factory makes ActiveMQConnection, or this throws
			// ClassCastException; a failed connection is discarded and the loop tries the next.
			if (!((ActiveMQConnection) connection).isTransportFailed()) {
				return connection;
			}
		}
		// A null userName uses the no-argument call, so the password is then ignored.
		Connection connection = (userName == null) ? _connectionFactory.createConnection() : _connectionFactory.createConnection(userName, password);
		_credentials.put(connection, credentials);
		return connection;
	}

	public synchronized void returnConnection(Connection connection) {
		List<String> credentials = _credentials.get(connection);
		// Only connections made by this factory have credentials here; any other is ignored.
		if (credentials != null) {
			_idleConnections.computeIfAbsent(credentials, key -> new ArrayDeque<Connection>()).push(connection);
		}
	}
}
