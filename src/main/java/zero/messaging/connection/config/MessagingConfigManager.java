/*
 * Keeps one MessagingConnectionConfig per broker URL in a process-wide singleton and chooses the
 * broker to use. getHomeBrokerConnectionConfig reads the home broker, and the failover list when
 * asked, from the global context. It returns the first config whose pooled factory opens a
 * connection without credentials. The probe connection goes straight back into that config's pool,
 * so the next credential-less createConnection can reuse it. Each config builds an ActiveMQ
 * factory with queue prefetch 0 and unlimited redeliveries.
 */
package zero.messaging.connection.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

import zero.connection.jms.config.ConnectionHelper;
import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;

public class MessagingConfigManager {
	private static final MessagingConfigManager _instance = new MessagingConfigManager();

	// one config per broker URL, so its connection pool lasts from tick to tick
	private final Map<String, MessagingConnectionConfig> _configs = new HashMap<String, MessagingConnectionConfig>();

	public static MessagingConfigManager getConnectionConfigManager() {
		return _instance;
	}

	/**
	 * Returns the config of the home broker, or with failover of the first failover broker, whose
	 * connection opens.
	 */
	public MessagingConnectionConfig getHomeBrokerConnectionConfig(boolean failover) throws ConnectionException {
		// The home broker comes first, then the failovers in list order; a missing home entry adds
		// null, which the loop skips.
		List<Object> urls = new ArrayList<Object>();
		urls.add(GlobalContext.zget("/config/messaging/client/homeBroker"));
		if (failover) {
			// The list must be a List, or this throws ClassCastException; the empty list is passed
			// as the default for a missing entry.
			urls.addAll((List<?>) GlobalContext.zget("/config/messaging/client/failoverBrokers", Collections.emptyList()));
		}

		// Thrown only when no URL is set; otherwise each failing broker replaces it. For example,
		// with a home broker and two failovers that all fail, the last failover's exception is
		// thrown.
		ConnectionException failure = new ConnectionException("no broker is set at /config/messaging/client/homeBroker", null);
		for (Object url : urls) {
			if (url != null) {
				MessagingConnectionConfig config = getConnectionConfig((String) url);
				PoolingAwareConnectionFactory connectionFactory = config.getConnectionFactory();
				try {
					connectionFactory.returnConnection(ConnectionHelper.createConnection(connectionFactory, null));
					return config;
				} catch (ConnectionException e) {
					failure = e;
				}
			}
		}
		throw failure;
	}

	/**
	 * Synchronized because the plain HashMap is shared by all callers; the same URL string always
	 * yields the same config, and so the same pool.
	 */
	private synchronized MessagingConnectionConfig getConnectionConfig(String url) {
		return _configs.computeIfAbsent(url, MessagingConnectionConfig::new);
	}

	public static class MessagingConnectionConfig {
		private final String _url;
		private final PoolingAwareConnectionFactory _connectionFactory;

		MessagingConnectionConfig(String url) {
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(url);
			// With the default prefetch receiveNoWait just after createConsumer misses a waiting message, and after 6 rollbacks the broker would dead-letter the probed message.
			connectionFactory.getPrefetchPolicy().setQueuePrefetch(0);
			connectionFactory.getRedeliveryPolicy().setMaximumRedeliveries(-1);
			_url = url;
			_connectionFactory = new PoolingAwareConnectionFactory(connectionFactory);
		}

		public PoolingAwareConnectionFactory getConnectionFactory() {
			return _connectionFactory;
		}

		public Destination getDestination(String name, boolean topic) {
			// Builds the destination from the name alone and does no lookup on the broker.
			return topic ? new ActiveMQTopic(name) : new ActiveMQQueue(name);
		}

		@Override
		public String toString() {
			return _url;
		}
	}
}
