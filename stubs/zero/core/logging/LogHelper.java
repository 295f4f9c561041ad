// Stand-in for the runtime's logging helper: logs a LogRecord with the logger's bundle.
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogHelper {
	public static void log(Logger logger, Level level, String className, String methodName, String message, Object[] params) {
		log(logger, level, className, methodName, message, params, null);
	}

	public static void log(Logger logger, Level level, String className, String methodName, String message, Object[] params, Throwable thrown) {
		LogRecord record = new LogRecord(level, message);
		record.setLoggerName(logger.getName());
		record.setResourceBundle(logger.getResourceBundle());
		record.setResourceBundleName(logger.getResourceBundleName());
		record.setSourceClassName(className);
		record.setSourceMethodName(methodName);
		record.setParameters(params);
		record.setThrown(thrown);
		logger.log(record);
	}
}
