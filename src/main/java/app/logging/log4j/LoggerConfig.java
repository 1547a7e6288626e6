package app.logging.log4j;

import com.velledex.logger.LogLevel;

import org.slf4j.Logger;

/**
 * The logging backend behind MoboLogger: hands out loggers and sets their levels.
 */
public interface LoggerConfig {
	LogLevel getLevel();

	Logger getLogger(String name);

	/** Applies the current level again, after the backend's configuration was reset. */
	void reapplyLevel();

	/** Starts a new file for the named logger's file output. */
	void rollOver(String loggerName);

	void setDefaultLevel(LogLevel level);

	void applyLevel(LogLevel level);

	void setLogLevel(String subTree, LogLevel level);
}
