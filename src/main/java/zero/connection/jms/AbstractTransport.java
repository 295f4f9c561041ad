package zero.connection.jms;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;

import zero.core.logging.LogHelper;

public abstract class AbstractTransport {
	/**
	 * Logs the provider's exception linked to e, when there is one, on the logger named className.
	 */
	public static void logLinkedException(Level level, String className, String methodName, JMSException e) {
		Exception linked = e.getLinkedException();
		if (linked != null) {
			LogHelper.log(Logger.getLogger(className), level, className, methodName, "{0}", new Object[]{ linked }, linked);
		}
	}
}
