/*
 * A single-instance holder for the logging controller, to which every method delegates: loggers,
 * global and per-subtree levels, and log rollover. The constructor creates a default controller by
 * class name unless ChartRenderer reports one is provided. In that case the field stays null until
 * initLogger(LoggerConfig) runs, and any other method called earlier throws NullPointerException.
 */
package com.velledex.utilities.logging;

import com.velledex.logger.LogLevel;

import app.logging.log4j.LoggerConfig;
import app.util.ChartRenderer;

import org.slf4j.Logger;

public enum MoboLogger
{
	INSTANCE;
	
	private LoggerConfig loggerController;
	
	MoboLogger()
	{
	    if (!ChartRenderer.isLoggerConfigProvided())
        {
    		// Any failure is rethrown as IllegalStateException. Because this runs during enum
    		// class initialization, the first access to INSTANCE then fails with
    		// ExceptionInInitializerError.
    		try
    		{
    			// default controller implementation, loaded by name
    			loggerController = (LoggerConfig) Class.forName("f.e.t.a").newInstance();
    		}
    		catch (RuntimeException e)
            {
                throw new IllegalStateException("Unable to initialize loggers.", e);
            }
    		catch (ClassNotFoundException e)
            {
                throw new IllegalStateException("Unable to initialize loggers.", e);
            }
    		catch (InstantiationException e)
            {
                throw new IllegalStateException("Unable to initialize loggers.", e);
            }
    		catch (IllegalAccessException e)
            {
                throw new IllegalStateException("Unable to initialize loggers.", e);
            }
        }
	}
	
	public LogLevel getLogLevel()
	{
		return loggerController.getLevel();
	}
	
	public org.slf4j.Logger getLogger(String name)
	{
		return loggerController.getLogger(name);
	}
	
	/**
	 * Replaces the controller, then logs a debug line through the new one.
	 */
	public void initLogger(LoggerConfig loggerConfig)
	{
		this.loggerController = loggerConfig;
		initLogger();
	}
	
	public void resetLogging()
	{
		loggerController.reapplyLevel();
	}
	
	/**
	 * Only the logger's name is passed on to the controller.
	 */
	public void rollOver(org.slf4j.Logger loggerName) 
	{
		loggerController.rollOver(loggerName.getName());
	}
	
    public void setDefaultLevel(LogLevel logLevel)
    {
    	loggerController.setDefaultLevel(logLevel);		
    }
    
    /**
     * Applies one level through the controller, while the two-argument overload targets a named
     * subtree.
     */
    public void setLoggingLevel(LogLevel logLevel)
    {
    	loggerController.applyLevel(logLevel);
    }
    
	public void setSuffix(String suffix)
	{
		// Only records the suffix in the mobo_log_suffix system property and logs a debug line;
		// the controller is not replaced here.
		System.setProperty("mobo_log_suffix", suffix);
		initLogger();
	}
	
	public void setLoggingLevel(String subTree, LogLevel logLevel)
	{
		loggerController.setLogLevel(subTree, logLevel);
	}

	private void initLogger()
	{
		getLogger(MoboLogger.class.getName()).debug("Initialized logger ");
	}
}
