/*
 * Adapts log4j 1.2 to the LoggerConfig contract: loggers are obtained through slf4j, while levels
 * and file rolling act directly on log4j loggers. The current level lives in a field and
 * reapplyLevel pushes it onto the root logger.
 */
package f.e.t;

import app.logging.log4j.LoggerConfig;

import com.velledex.logger.LogLevel;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default logging backend, loaded by name from MoboLogger: slf4j loggers on log4j 1.2, whose
 * root level follows the app's log level.
 */
public class a implements LoggerConfig {
	private LogLevel defaultLevel = LogLevel.WARN;
	private LogLevel level = LogLevel.WARN;

	public a() {
		// The basic console setup is installed only when the root logger has no appenders, so an
		// existing log4j configuration is kept.
		if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
		reapplyLevel();
	}

	static Level toLog4j(LogLevel level) {
		switch (level) {
		case OFF: return Level.OFF;
		case FATAL: return Level.FATAL;
		case ERROR: return Level.ERROR;
		case WARN: return Level.WARN;
		case INFO: return Level.INFO;
		case DEBUG: return Level.DEBUG;
		case TRACE: return Level.TRACE;
		// Any enum constant not listed above maps to ALL.
		default: return Level.ALL;
		}
	}

	@Override
	public LogLevel getLevel() {
		return level;
	}

	@Override
	public Logger getLogger(String name) {
		return LoggerFactory.getLogger(name);
	}

	@Override
	public void reapplyLevel() {
		LogManager.getRootLogger().setLevel(toLog4j(level));
	}

	@Override
	public void rollOver(String loggerName) {
		Enumeration<?> appenders = LogManager.getLogger(loggerName).getAllAppenders();
		// Only RollingFileAppender instances attached to this named logger are rolled, and other
		// appenders are skipped.
		while (appenders.hasMoreElements()) {
			Appender appender = (Appender) appenders.nextElement();
			if (appender instanceof RollingFileAppender) {
				((RollingFileAppender) appender).rollOver();
			}
		}
	}

	@Override
	public void setDefaultLevel(LogLevel level) {
		// The default is stored first, so a later applyLevel(null) falls back to this value.
		this.defaultLevel = level;
		applyLevel(level);
	}

	@Override
	public void applyLevel(LogLevel level) {
		this.level = level == null ? defaultLevel : level;
		reapplyLevel();
	}

	@Override
	public void setLogLevel(String subTree, LogLevel level) {
		// Only the named logger changes, not the tracked level, so reapplyLevel leaves this
		// override in place.
		LogManager.getLogger(subTree).setLevel(toLog4j(level));
	}
}
