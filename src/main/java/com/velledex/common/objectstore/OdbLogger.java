package com.velledex.common.objectstore;

import com.velledex.utilities.logging.MoboLogger;

import org.neodatis.tool.ILogger;
import org.slf4j.Logger;

/**
 * Routes NeoDatis ODB log calls to the application's SLF4J logger, passing every message through
 * String.valueOf before it is written.
 */
public class OdbLogger implements ILogger {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OdbLogger.class.getName());

    @Override // org.neodatis.tool.ILogger
    public void debug(Object message) {
        LOGGER.debug(String.valueOf(message));
    }

    @Override // org.neodatis.tool.ILogger
    public void error(Object message) {
        LOGGER.error(String.valueOf(message));
    }

    @Override // org.neodatis.tool.ILogger
    public void info(Object message) {
        LOGGER.info(String.valueOf(message));
    }

    @Override // org.neodatis.tool.ILogger
    public void error(Object message, Throwable e) {
        // The throwable is passed through unchanged, so the stack trace is still logged.
        LOGGER.error(String.valueOf(message), e);
    }
}
