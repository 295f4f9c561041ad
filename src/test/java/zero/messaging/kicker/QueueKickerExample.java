package zero.messaging.kicker;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import zero.core.context.GlobalContext;
import zero.kicker.Kicker;

/**
 * Plays the runtime around QueueKicker: a broker, a receiver, and the timer that fires the kicker.
 * Arguments: the queue name, then the texts to send to it.
 */
public class QueueKickerExample {
	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:0");
		broker.start();
		String brokerUrl = broker.getTransportConnectors().get(0).getConnectUri().toString();
		GlobalContext.zput("/config/messaging/client/homeBroker", brokerUrl);

		// the receiver's own connection; prefetch 0 so its consumer holds no other message back
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(brokerUrl);
		connectionFactory.getPrefetchPolicy().setQueuePrefetch(0);
		Connection connection = connectionFactory.createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		for (int i = 1; i < args.length; i++) {
			session.createProducer(session.createQueue(args[0])).send(session.createTextMessage(args[i]));
		}

		Kicker.receiver = kickData -> {
			try {
				MessageConsumer consumer = session.createConsumer(session.createQueue(kickData.get(QueueKicker.QUEUE_NAME)));
				TextMessage message = (TextMessage) consumer.receive(1000);
				consumer.close();
				System.out.println("kick: " + kickData + " received: " + ((message == null) ? null : message.getText()));
				return message != null;
			} catch (JMSException e) {
				throw new IllegalStateException(e);
			}
		};

		QueueKicker kicker = new QueueKicker();
		for (int idleTicks = 0; idleTicks < 3; ) {
			GlobalContext.zput("/event/" + QueueKicker.QUEUE_NAME, (args.length > 0) ? args[0] : null);
			GlobalContext.zput("/event/_taskName", "exampleKicker");
			GlobalContext.zput("/event/_immediateReschedule", null);
			kicker.onTimer();
			if (!Boolean.TRUE.equals(GlobalContext.zget("/event/_immediateReschedule"))) {
				System.out.println("tick: no kick");
				idleTicks++;
				Thread.sleep(500);
			}
		}
		broker.stop();
		// the kicker's pooled connections would keep the JVM alive
		System.exit(0);
	}
}
