/*
 * Runs on a timer to check whether a named queue holds messages and, if it does, kicks a receiver
 * for it. onTimer reads the queue and task names from the event context. queueHasMessages then
 * reads the depth from local context data or probes the home broker over JMS, and kickReceiver
 * passes the queue name to Kicker.kick. The failure list and the probe marker are static and
 * shared by every instance. queueDepth is per instance and is set only by the local check.
 */
package zero.messaging.kicker;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;

import zero.connection.jms.AbstractTransport;
import zero.connection.jms.config.ConnectionHelper;
import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.kicker.Kicker;
import zero.messaging.connection.config.MessagingConfigManager;

public class QueueKicker {
	private final static String CLASS_NAME = QueueKicker.class.getName();
	/**
	 * The logger is bound to the package's "messages" resource bundle, so keys such as CWPZA5300
	 * are resolved there.
	 */
	private static Logger _logger = Logger.getLogger(CLASS_NAME, QueueKicker.class.getPackage().getName() + ".messages");
	
	// event data key holding the queue name:
	public static final String QUEUE_NAME = "queueName";

	/**
	 * Context key under which local queue depths are published.
	 */
	protected static final String QUEUE_DEPTH_HANDLER_KEY = "/tmp/messaging/_queueDepths";
	
	// kicker names whose last home broker lookup failed
	private static Vector<String> homeBrokerFailureList = new Vector<String>();
	
	// records how the queue was checked: 0 locally, 1 via the remote broker
	private static int kickerTestProbe = -1;
	
	/**
	 * depth found by the last local check, used in stats logging
	 */
	private int queueDepth;

	/**
	 * Needs the event data in GlobalContext under /event/; without a queue name it only logs a
	 * severe message. It takes three timestamps: start 1000, polled 1040 and end 1100 log as poll
	 * 40, kick 60 and total 100.
	 */
	public void onTimer() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onTimer", "ENTRY this:{0}", new Object[]{ this });
		}
		
		String queueName = (String) GlobalContext.zget("/event/" + QUEUE_NAME);
		// The task name is this kicker's identity in the home broker failure list.
		String kickerName = (String) GlobalContext.zget("/event/_taskName"); 

		if (queueName == null) {			
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onTimer", "CWPZA5300", new Object[]{ "/event/" + QUEUE_NAME });
		} else {
			boolean sentSuccessfulKick = false;

			long startClock = System.currentTimeMillis();
			
			boolean foundMessages = queueHasMessages(kickerName, queueName);
			
			if (foundMessages) {
				long polledClock = System.currentTimeMillis();
				
				sentSuccessfulKick = kickReceiver(queueName);
				
				long endClock = System.currentTimeMillis();
				if (_logger.isLoggable(Level.FINE)) {
					// queueDepth is only updated by queueHasMessagesLocal, so after a remote check
					// it still holds an earlier local value or 0.
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onTimer", 
								  "STATS {0} kicker={1} queue={2} " +
								  "depth,clock,poll,kick,total='{'{3,number,#},{4,number,#},{5,number,#},{6,number,#},{7,number,#}'}'", 
								  new Object[]{ this, kickerName, queueName, 
								  				queueDepth, 
								  				startClock, polledClock-startClock, endClock-polledClock, endClock-startClock });					
				}
            }
			
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onTimer", "KICKER:{0} kickerName:{1} queueName:{2} foundMessages:{3} sentSuccessfulKick:{4}", new Object[]{ this, kickerName, queueName, foundMessages, sentSuccessfulKick } );

			// Only a kick that Kicker reports as successful sets the immediate reschedule flag; an
			// empty queue or a failed kick leaves it unset.
			if (sentSuccessfulKick) {
				// ask the scheduler to run this kicker again immediately:
				GlobalContext.zput("/event/_immediateReschedule", Boolean.TRUE);
			}
		}
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onTimer", "EXIT this:{0}", new Object[]{ this });
		}
	}

	/**
	 * Returns false whenever the remote path fails, so an error looks the same as an empty queue
	 * to onTimer.
	 */
	private boolean queueHasMessages(
			String kickerName,
			String queueName) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "queueHasMessages", "ENTRY this:{0} queueName:{1}", new Object[]{ this, queueName });
		}
		
		boolean result = false;

		// kickerStrategy defaults to 0
		int kickerStrategy = ((Long) GlobalContext.zget("/config/messaging/client/kickerStrategy", 0L)).intValue();
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, 
						  "queueHasMessages", "this:{0} kickerStrategy:{1}", 
						  new Object[]{ this, kickerStrategy });
		}

		// The local path needs both conditions: strategy 0 with no depth data goes remote, and any
		// other strategy goes remote even when depth data is present.
		if ((kickerStrategy == 0) && canUseLocalBroker()) {
			result = queueHasMessagesLocal(queueName);
		} else {
			try {

				// A kicker passes true until its lookup fails once, then passes false until a
				// later lookup succeeds and removes it from the list.
				MessagingConfigManager.MessagingConnectionConfig connectionConfig = MessagingConfigManager.getConnectionConfigManager().getHomeBrokerConnectionConfig(
						/**
						 * if this kicker has failed previously,
						 * attempt the home broker without failover
						 */
						!homeBrokerFailureList.contains(kickerName)
				);
				/**
				 * if we get here - no exception from getHomeBroker...
				 *   it means something worked, and we can remove any prior failed attempt
				 */
				homeBrokerFailureList.remove(kickerName);

				// Only the lookup can throw ConnectionException here; queueHasMessagesRemote
				// handles its own errors and returns false.
				result = queueHasMessagesRemote(queueName, connectionConfig, kickerStrategy);

			} catch (ConnectionException e) {
				/** 
				 * the first failure for a kicker is silent;
				 * repeated failures are logged
				 */
				if (homeBrokerFailureList.contains(kickerName)){
					// The list outlives each tick, so the second failure in a row is the first one
					// logged; result stays false either way.
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "queueHasMessages", "CWPZA5301", new Object[]{ e }, e );
				}
				/**
				 * remember the failure for this kicker until a lookup succeeds
				 */
				if (!homeBrokerFailureList.contains(kickerName)) homeBrokerFailureList.add(kickerName);
			}
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "queueHasMessages", "EXIT this:{0} result:{1}", new Object[]{ this, result });
		}
		
		return result;
	}
	
	/**
	 * True if we can retrieve queue depths locally,
	 * i.e. queue depth data is present in the context.
	 */
	protected static boolean canUseLocalBroker() {
		// Any non-null value under the key counts as local depth data.
		boolean result = (GlobalContext.zget(QUEUE_DEPTH_HANDLER_KEY, null) != null);
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "canUseLocalBroker", "result:{0}", new Object[]{ result });
		}
		
		return result;
	}
	
	
	/**
	 * must have canUseLocalBroker() == true on entry
	 */
	protected boolean queueHasMessagesLocal(String queueName) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "queueHasMessagesLocal", "ENTRY queueName:{0}", new Object[]{ queueName });
		}
		
		kickerTestProbe = 0;
		
		// Example: queue "orders" reads "/tmp/messaging/_queueDepths#orders". A missing entry
		// yields 0 and so false, and a stored value must be an Integer or the cast throws.
		int depth = (Integer) GlobalContext.zget(QUEUE_DEPTH_HANDLER_KEY + '#' + queueName, 0);
		boolean result = (depth > 0); 
		
		/**
		 * kept for the stats logging in onTimer
		 */
		this.queueDepth = depth;
		
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "queueHasMessagesLocal", "EXIT queueName:{0} depth:{1} result:{2}", new Object[]{ queueName, depth, result });
		
		return result;
	}
	
	/**
	 * Probes by receiving in a transacted session and then rolling back, so a found message is not
	 * consumed.
	 */
	private boolean queueHasMessagesRemote(
			String queueName, 
			MessagingConfigManager.MessagingConnectionConfig connectionConfig, 
			int kickerStrategy) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, 
						  "queueHasMessagesRemote", "ENTRY this:{0} queueName:{1} connectionConfig:{2} kickerStrategy:{3}", 
						  new Object[]{ this, queueName, connectionConfig, kickerStrategy });
		}

		boolean result = false;
		
		// Credentials may be absent, in which case null is passed on, or a Map; any other type
		// logs CWPZA5305 and returns false without connecting.
		Object config = GlobalContext.zget("/config/messaging/client/kickerCredentials");
		if ((config == null) || (config instanceof Map)) {
			Connection connection = null;
			PoolingAwareConnectionFactory connectionFactory = null;

			try {
				connectionFactory = connectionConfig.getConnectionFactory();
				connection = ConnectionHelper.createConnection(connectionFactory, (Map) config);

				Queue queue = (Queue) connectionConfig.getDestination(queueName, false);

				// In a transacted session JMS ignores the acknowledge mode; the transaction is
				// what allows the rollback below.
				Session session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
				try {
					// A JMS connection delivers no messages to consumers until it is started.
					connection.start();
					
					kickerTestProbe = 1;
					
					try {
						MessageConsumer consumer = session.createConsumer(queue);
						try {
							// receiveNoWait returns null when no message is immediately available,
							// which counts as an empty queue.
							result = (consumer.receiveNoWait() != null);
						} finally {
							consumer.close();
						}
					} finally {
						// The rollback puts any received message back on the queue, and it also
						// runs when creating the consumer or receiving throws.
						session.rollback();
					}
				} finally {
					session.close();
				} 
			} catch (ConnectionException ce) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", "CWPZA5301", new Object[]{ ce }, ce);
				// On a failure the connection is closed rather than pooled, and it is nulled so
				// the pool return below is skipped.
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (JMSException e) {
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", "CWPZA5303", new Object[]{ e }, e);
					AbstractTransport.logLinkedException(Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", e);
				} finally {
					connection = null;
				}
			} catch (JMSException e) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", "CWPZA5302", new Object[]{ e }, e);
				AbstractTransport.logLinkedException(Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", e);
				// Same cleanup as for ConnectionException: close, then null so the pool return
				// below is skipped.
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (JMSException ex){
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", "CWPZA5304", new Object[]{ ex }, ex);
					AbstractTransport.logLinkedException(Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", ex);
				} finally {
					connection = null;
				}
			}

			// Only a connection that got through without an exception is handed back to the
			// factory's pool.
			if (connection != null) {
				connectionFactory.returnConnection(connection);
			}
		} else {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", "CWPZA5305", new Object[]{ "/config/messaging/client/kickerCredentials" });
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "queueHasMessages", "EXIT this:{0} result:{1}", new Object[]{ this, result });
		}
		
		return result;
	}

	/**
	 * The map key is QUEUE_NAME, the same key onTimer reads from event data, and Kicker.kick's
	 * boolean decides whether onTimer asks for an immediate reschedule.
	 */
	private boolean kickReceiver(String queueName) {		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "kickReceiver", "ENTRY this:{0} queueName:{1}", new Object[]{ this, queueName });
		}
		
		Map<String, String> kickData = new HashMap<String,String>();		
		kickData.put(QUEUE_NAME, queueName);		

		boolean success = Kicker.kick(kickData);
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "kickReceiver", "EXIT this:{0} success:{1}", new Object[]{ this, success });
		}
		
		return success;
	}
}
