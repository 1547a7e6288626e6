/*
 * Keeps one LoggingWriter per fully qualified class name in a shared static map, creating it on
 * first request.
 */
package app.account;

import java.util.HashMap;
import java.util.Map;

public final class LogWriterFactory {
	
	public static final Map<String, LogWriter> loggers = new HashMap<String, LogWriter>();
	public static final LogListener noOpListener = new LogListener() {};

    public static LogWriter getLogger(Class<?> clazz) {
    	String loggerName = clazz.getName();
    	// The lookup and the insert run under one lock on the map, so two threads asking for the
    	// same class get the same writer.
    	synchronized (loggers) {
			LogWriter logger = loggers.get(loggerName);
	    	if (logger == null) {
	    		logger = new LoggingWriter(loggerName, noOpListener);
	    		loggers.put(loggerName, logger);
	    	}
	    	return logger;
		}
    }
}
