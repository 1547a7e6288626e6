/*
 * Describes how an application is identified: a mode string that must name an AppIdMode value, a
 * domain, base object names and optional response matchers. Mode strings are checked
 * case-insensitively both when set and in validate, but they are stored as given.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.ConfigurationException;
import com.velledex.utilities.exceptions.NotFoundException;

public class AppConfigId implements MoboConfigBase
{
	private static final long serialVersionUID = 8195549765508803813L;

	public static enum AppIdMode
	{
		DOMAIN("domain"), HEADER("header");

		private final String _name;

		AppIdMode(String name)
		{
			_name = name;
		}

		/**
		 * Case-insensitive lookup: "Header" returns HEADER, and an unknown value throws
		 * NotFoundException.
		 */
		public static AppIdMode getMode(String value) throws NotFoundException
		{
			for (AppIdMode m : AppIdMode.values())
			{
				if (m.matches(value))
				{
					return m;
				}
			}

			throw new NotFoundException("Invalid app ID mode: " + value);
		}

		public String getName()
		{
			return _name;
		}

		public boolean matches(String value)
		{
			// equalsIgnoreCase returns false for null, so a null value matches no mode.
			return _name.equalsIgnoreCase(value);
		}
	}

	/**
	 * Holds one entry by default; setBaseObjs(null) replaces the array with an empty one rather
	 * than null.
	 */
	private String[] baseObjs = new String[]
	{ "favicon.ico" };
	private String domain;
	private RequestMatcherConfig[] responses;
	private String mode;
	private boolean connTestEnabled = true;

	public String[] getBaseObjs()
	{
		return this.baseObjs;
	}

	public String getDomain()
	{
		return this.domain;
	}

	public String getMode() throws NotFoundException
	{
		if (this.mode == null)
		{
			throw new NotFoundException("No mode specified");
		}
		return this.mode;
	}

	public RequestMatcherConfig[] getResponses()
	{
		return this.responses;
	}

	public boolean hasResponses()
	{
		// True for any non-null array, an empty one included.
		return this.responses != null;
	}

	public boolean isConnTestEnabled()
	{
		return this.connTestEnabled;
	}

	public void setBaseObjs(String[] baseObjs)
	{
		if (baseObjs == null)
		{
			this.baseObjs = new String[0];
		} else
		{
			this.baseObjs = baseObjs;
		}
	}

	public void setConnTestEnabled(boolean connTestEnabled)
	{
		this.connTestEnabled = connTestEnabled;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	/**
	 * Stores the caller's string unchanged, so "DOMAIN" stays in upper case; an unknown name
	 * throws ConfigurationException and leaves the old mode in place.
	 */
	public void setMode(String mode) throws ConfigurationException
	{
		if (validateMode(mode))
		{
			this.mode = mode;
		} else
		{
			throw new ConfigurationException(
					"Unsupported mode: " + mode);
		}
	}

	public void setResponses(RequestMatcherConfig[] responses)
	{
		this.responses = responses;
	}

	@Override
	public void validate()
	{
		// An unset mode passes; only a set but unknown one fails.
		if (mode != null && !validateMode(mode))
		{
			throw new IllegalArgumentException(
					"Unsupported mode: " + this.mode);
		}
	}

	public boolean validateMode(String modeName)
	{
		for (AppIdMode mode : AppIdMode.values())
		{
			if (mode.matches(modeName))
			{
				return true;
			}
		}
		return false;
	}
}
