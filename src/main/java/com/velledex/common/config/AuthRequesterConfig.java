/*
 * Groups the settings for proxy authorization: a provider name, a protocol string, the header and
 * value to send on authorizing requests, and the header names and status code that mark a response
 * as unauthorized. Each part starts with defaults and is replaced through setters. Each validate
 * method here returns at once and accepts any state.
 */
package com.velledex.common.config;

/**
 * Settings for proxy authorization requests and for detecting unauthorized responses.
 */
public class AuthRequesterConfig implements MoboConfigBase
{

	private String provider = "prod";
	/**
	 * Holds the lower-case string from SupportedProtocols.toString, here "fixed"; setProtocol
	 * accepts any string without checking it against the enum.
	 */
	private String protocol = SupportedProtocols.FIXED.toString();
	private UnauthorizedDetectionConfig noauth =
		new UnauthorizedDetectionConfig();
	private AuthorizingRequestConfig requests =
		new AuthorizingRequestConfig();

	public UnauthorizedDetectionConfig getNoauth()
	{
		return this.noauth;
	}
	public String getProtocol()
	{
		return this.protocol;
	}
	public String getProvider()
	{
		return this.provider;
	}
	public AuthorizingRequestConfig getRequests()
	{
		return this.requests;
	}
	public void setNoauth(UnauthorizedDetectionConfig noAuth)
	{
		this.noauth = noAuth;
	}
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
	public void setProvider(String provider)
	{
		this.provider = provider;
	}
	public void setRequests(AuthorizingRequestConfig requests)
	{
		this.requests = requests;
	}
	public void validate() throws IllegalArgumentException
	{
		return;
	}

	public static enum SupportedProtocols
	{
		HTTPDIGEST ("httpdigest"),
		CUSTOM ("custom"),
		FIXED ("fixed");

		private final String _name;

		SupportedProtocols(String name)
		{
			_name = name;
		}

		/**
		 * Overridden to return the lower-case form, so toString and name() differ: FIXED gives
		 * "fixed" and "FIXED".
		 */
		public String toString()
		{
			return _name;
		}
	}

	public static class AuthorizingRequestConfig implements MoboConfigBase
	{
		private String header = "x-mobo-proxy-authorization";
		/*Default header value.*/
		private String value = "MoboProxy YOUR_PROXY_AUTH_TOKEN";

		public AuthorizingRequestConfig()
		{
			super();
		}

		public String getHeader()
		{
			return this.header;
		}

		public String getValue()
		{
			return this.value;
		}

		public void setHeader(String header)
		{
			this.header = header;
		}

		public void setValue(String authValue)
		{
			this.value = authValue;
		}

		public void validate() throws IllegalArgumentException
		{
			return;
		}
	}

	public static class UnauthorizedDetectionConfig implements MoboConfigBase
	{
		private String header = "Proxy-Authenticate";
		private String extraHeader = "x-mobo-auth";
		/**
		 * 407 is the HTTP Proxy Authentication Required status, which pairs with the
		 * Proxy-Authenticate header default above.
		 */
		private int statusCode = 407;

		public UnauthorizedDetectionConfig()
		{
			super();
		}

		public String getExtraHeader()
		{
			return this.extraHeader;
		}

		public String getHeader()
		{
			return this.header;
		}

		public int getStatusCode()
		{
			return this.statusCode;
		}

		public void setExtraHeader(String extraHeader)
		{
			this.extraHeader = extraHeader;
		}

		public void setHeader(String header)
		{
			this.header = header;
		}

		public void setStatusCode(int statusCode)
		{
			this.statusCode = statusCode;
		}

		public void validate() throws IllegalArgumentException
		{
			return;
		}
	}


}
