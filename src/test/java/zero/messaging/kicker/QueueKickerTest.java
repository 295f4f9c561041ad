/*
 * Tests QueueKicker against an in-process, non-persistent ActiveMQ broker. Each test sets the
 * global-context paths for brokers, strategy, credentials and published depths, runs timer ticks
 * through tick(), and checks three things: the kicks the receiver recorded, the messages logged by
 * QueueKicker's logger, and whether the tick asked for an immediate reschedule. The broker, the
 * log list and MessagingConfigManager's singleton with its connection pools all persist across
 * tests.
 */
package zero.messaging.kicker;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.context.GlobalContext;
import zero.kicker.Kicker;
import zero.messaging.connection.config.MessagingConfigManager;

public class QueueKickerTest {
	private static BrokerService _broker;
	private static String _brokerUrl;
	/**
	 * JUnit creates a new instance for each test, so this list starts empty; _logged is static
	 * because its handler is installed once.
	 */
	private final List<Map<String, String>> _kicks = new ArrayList<Map<String, String>>();
	private static final List<String> _logged = new ArrayList<String>();

	@BeforeClass
	public static void startBroker() throws Exception {
		_broker = newBroker();
		// Port 0 lets the OS choose a free port; the connect URI read after start holds the real
		// one.
		_brokerUrl = _broker.getTransportConnectors().get(0).getConnectUri().toString();
		Logger.getLogger(QueueKicker.class.getName()).addHandler(new Handler() {
			// Stores the raw message key rather than the formatted text, which lets tests compare
			// keys such as CWPZA5300.
			public void publish(LogRecord record) { _logged.add(record.getMessage()); }
			public void flush() { }
			public void close() { }
		});
	}

	private static BrokerService newBroker() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:0");
		broker.start();
		return broker;
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		_broker.stop();
	}

	@Before
	public void setUp() {
		// The context is static, so leftover failover lists or credentials from an earlier test
		// would otherwise change this one.
		for (String key : Arrays.asList("failoverBrokers", "kickerStrategy", "kickerCredentials")) {
			GlobalContext.zput("/config/messaging/client/" + key, null);
		}
		GlobalContext.zput("/config/messaging/client/homeBroker", _brokerUrl);
		GlobalContext.zput(QueueKicker.QUEUE_DEPTH_HANDLER_KEY, null);
		// ArrayList.add returns true, so every kick counts as accepted.
		Kicker.receiver = kickData -> _kicks.add(kickData);
		_logged.clear();
	}

	private boolean tick(String kickerName, String queueName) {
		GlobalContext.zput("/event/" + QueueKicker.QUEUE_NAME, queueName);
		GlobalContext.zput("/event/_taskName", kickerName);
		// Cleared first, so a true left over from an earlier tick is not read back.
		GlobalContext.zput("/event/_immediateReschedule", null);
		new QueueKicker().onTimer();
		return Boolean.TRUE.equals(GlobalContext.zget("/event/_immediateReschedule"));
	}

	private static Connection connect() throws Exception {
		// A plain connection outside the kicker's pool, with the default prefetch.
		Connection connection = new ActiveMQConnectionFactory(_brokerUrl).createConnection();
		connection.start();
		return connection;
	}

	private static void send(String queueName) throws Exception {
		Connection connection = connect();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createProducer(session.createQueue(queueName)).send(session.createTextMessage("work"));
		connection.close();
	}

	@Test
	public void probesTheBrokerWithoutConsuming() throws Exception {
		send("probed");
		// Eight probes, more than the six rollbacks noted in MessagingConfigManager, and each one
		// must kick.
		for (int i = 0; i < 8; i++) {
			assertTrue(tick("kicker", "probed"));
		}
		assertEquals(Collections.nCopies(8, Collections.singletonMap(QueueKicker.QUEUE_NAME, "probed")), _kicks);
		Connection connection = connect();
		MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new ActiveMQQueue("probed"));
		// The single message is still on the queue after all the probes.
		assertNotNull(consumer.receive(5000));
		connection.close();

		assertFalse(tick("kicker", "empty"));
		assertEquals(8, _kicks.size());
	}

	@Test
	public void usesPublishedDepthsUnlessStrategyIsRemote() {
		// The published depth for orders triggers a kick without the broker; a queue missing from
		// the map gets none.
		GlobalContext.zput(QueueKicker.QUEUE_DEPTH_HANDLER_KEY, Collections.singletonMap("orders", 2));
		assertTrue(tick("kicker", "orders"));
		assertFalse(tick("kicker", "unlisted"));
		assertEquals(1, _kicks.size());

		// the broker's orders queue is empty
		GlobalContext.zput("/config/messaging/client/kickerStrategy", 1L);
		// With strategy 1 the broker is asked, and it finds orders empty.
		assertFalse(tick("kicker", "orders"));
		assertEquals(1, _kicks.size());
	}

	@Test
	public void reportsMissingQueueName() {
		assertFalse(tick("kicker", null));
		assertEquals(Arrays.asList("CWPZA5300"), _logged);
		assertTrue(_kicks.isEmpty());
	}

	@Test
	public void reportsAFailedProbe() throws Exception {
		// a connection closed while it sat in the pool makes the probe fail
		PoolingAwareConnectionFactory factory = MessagingConfigManager.getConnectionConfigManager().getHomeBrokerConnectionConfig(false).getConnectionFactory();
		// The lookup above left its probe connection in this same cached pool, and this call pops
		// it.
		Connection connection = factory.createConnection(null, null);
		connection.close();
		factory.returnConnection(connection);
		assertFalse(tick("kicker", "closed"));
		assertEquals(Arrays.asList("CWPZA5302"), _logged);
	}

	@Test
	public void reportsCredentialsThatAreNotAMap() throws Exception {
		send("guarded");
		// Credentials that are not a Map block the kick even though a message waits.
		GlobalContext.zput("/config/messaging/client/kickerCredentials", "secret");
		assertFalse(tick("kicker", "guarded"));
		assertEquals(Arrays.asList("CWPZA5305"), _logged);
		assertTrue(_kicks.isEmpty());
	}

	@Test
	public void failsOverAgainOnceALookupSucceeds() throws Exception {
		send("failover");
		GlobalContext.zput("/config/messaging/client/homeBroker", "tcp://localhost:1");
		// The first failing tick for this kicker name logs nothing; only the second logs
		// CWPZA5301.
		assertFalse(tick("failing", "failover"));
		assertTrue(_logged.isEmpty());
		assertFalse(tick("failing", "failover"));
		assertEquals(Arrays.asList("CWPZA5301"), _logged);

		GlobalContext.zput("/config/messaging/client/homeBroker", _brokerUrl);
		assertTrue(tick("failing", "failover"));

		GlobalContext.zput("/config/messaging/client/homeBroker", "tcp://localhost:1");
		GlobalContext.zput("/config/messaging/client/failoverBrokers", Arrays.asList(_brokerUrl));
		// The home broker is unreachable again, and the failover list reaches the real broker.
		assertTrue(tick("failing", "failover"));
		assertEquals(2, _kicks.size());
	}

	@Test(timeout = 10000)
	public void failsOverWhenTheHomeBrokerStops() throws Exception {
		send("stopped");
		BrokerService home = newBroker();
		// A second broker acts as home; the stopped message sits only on the shared failover
		// broker.
		GlobalContext.zput("/config/messaging/client/homeBroker", home.getTransportConnectors().get(0).getConnectUri().toString());
		GlobalContext.zput("/config/messaging/client/failoverBrokers", Arrays.asList(_brokerUrl));
		// No password entry, so connections are pooled under the key kicker and null.
		GlobalContext.zput("/config/messaging/client/kickerCredentials", Collections.singletonMap("userName", "kicker"));
		assertFalse(tick("stopping", "stopped"));
		home.stop();
		// the pooled connections to the stopped broker fail a moment later
		while (!tick("stopping", "stopped")) {
			Thread.sleep(50);
		}
	}

	@Test
	public void poolsConnectionsByCredentials() throws Exception {
		// A private factory, so its pool starts empty, unlike the manager's.
		PoolingAwareConnectionFactory factory = new PoolingAwareConnectionFactory(new ActiveMQConnectionFactory(_brokerUrl));
		Connection connection = factory.createConnection("user", "password");
		factory.returnConnection(connection);
		// Different credentials, so a new connection rather than the pooled one.
		Connection other = factory.createConnection("other", "password");
		assertNotSame(connection, other);
		assertSame(connection, factory.createConnection("user", "password"));
		// Neither connection is in a pool, so the test closes both itself.
		connection.close();
		other.close();
	}
}
