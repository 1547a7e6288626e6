/*
 * Base for local object servers that holds a fixed name and logs a line with that name when start
 * or stop is called. Subclasses that override start or stop without calling these methods lose
 * those log lines.
 */
package com.velledex.common.objectstore;

import com.velledex.utilities.logging.MoboLogger;

import app.util.text.TextBuilders;

import org.slf4j.Logger;

public abstract class AbstractLocalObjectServer implements LocalObjectServer {
	private static final long serialVersionUID = 4463841056778484561L;

	public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AbstractLocalObjectServer.class.getName());

	/**
	 * Set once by the constructor. getMyName returns it, and both log messages include it.
	 */
	private final String _myName;

	public static final int BACKLOG = 10;

	public AbstractLocalObjectServer(String myName) {
		_myName = myName;
	}

	@Override
	public String getMyName() {
		return _myName;
	}

	@Override
	public void start() {
		LOGGER.info(TextBuilders.newStringBuilder("Started object server: name=").append(_myName).toString());
	}

	@Override
	public void stop() {
		LOGGER.info(TextBuilders.newStringBuilder("Stopped object server: name=").append(_myName).toString());
	}
}
