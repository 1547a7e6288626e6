/*
 * Implements LogWriter by turning each call into a MoboLoggingEvent that records the current time,
 * this writer's name and the calling thread's name; both log methods go through buildEvent.
 */
package app.account;

import com.velledex.common.manager.MoboLoggingEvent;

public class LoggingWriter implements LogWriter {

    /**
     * The name comes from LogWriterFactory (a class name) and is copied into every event this
     * writer builds.
     */
    public final String loggerName;
    public final LogListener listener;

    public LoggingWriter(String loggerName, LogListener listener) {
        this.loggerName = loggerName;
        this.listener = listener;
    }

    @Override
    public void logError(String message, Throwable throwable) {
        // The event is built but not dispatched anywhere.
        buildEvent(20000, message, throwable);
    }

    @Override
    public void logInfo(String message) {
        // The event is built but not dispatched anywhere.
        buildEvent(20000, message, null);
    }

    /**
     * Sets every field on the event; when no throwable is given, the exception class name and
     * stack trace become empty strings rather than being left unset, and otherwise Guava renders
     * the whole trace as one string.
     */
    public final MoboLoggingEvent buildEvent(int logLevel, String message, Throwable t) {
        MoboLoggingEvent event = new MoboLoggingEvent();
        event.setMessage(message);
        event.setTimeStamp(System.currentTimeMillis());
        event.setLoggerName(this.loggerName);
        event.setThreadName(Thread.currentThread().getName());
        event.setLogLevel(logLevel);
        if(t != null) {
            event.setExceptionClassName(t.getClass().getName());
            event.setStackTrace(com.google.common.base.Throwables.getStackTraceAsString(t));
        } else {
            event.setExceptionClassName("");
            event.setStackTrace("");
        }
        return event;
    }
}
