package app.cache.request;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import app.account.match.DomainUser;
import app.http.headers.UrlMatcher;
import app.preferences.Assertions;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * Represents a request to open a cache handle.
 */
public class OpenCacheRequest
{
	public static final Logger LOG = MoboLogger.INSTANCE
			.getLogger(OpenCacheRequest.class.getSimpleName());

	public final long handle;
	public final long connectionId;

	public final DomainUser cacheInfo;
	public final HttpRequest request;
	public final String url;
	public final String headers;
	public final int cacheOptionFlags;

	/**
	 * Creates an instance for a cache open.
	 *
	 * @param handle           the identifier of the cache handle
	 * @param connectionId     the identifier for the connection
	 * @param cacheOptionFlags filter flags for this connection
	 */
	public OpenCacheRequest(
			final long handle, final long connectionId, final String url, final String domain, final String user,
			final String headers,
			final byte[] body,
			final int cacheOptionFlags) throws ParseException
	{
		this.handle = handle;
		this.connectionId = connectionId;
		String tempUrl = url;
		// encode the url only if it contains space and hence is NOT encoded,
		// ... otherwise there is no point of bothering
		if (url.indexOf(' ') > 0)
		{
			try
			{
				// On an encoding error the raw URL is kept, so the url field may still hold
				// spaces.
				tempUrl = UrlMatcher.encodeQuery(url);
			}
			catch (final UnsupportedEncodingException e)
			{
				//ignore - go ahead with "tempUrl" as it is
				LOG.debug("openCacheRequest", e);
			}
		}
		this.url = tempUrl;
		// Guarded by debug but logs at trace, so the message appears only when trace is also
		// enabled.
		if (LOG.isDebugEnabled())
		{
			LOG.trace("openCacheRequest:  " + tempUrl);
		}

		this.headers = headers;

		request = new HttpRequest(headers);
		request.setBody(body);

		this.cacheOptionFlags = cacheOptionFlags;

		// Domain and user are passed as null here; the domain and user constructor arguments are
		// not used.
		cacheInfo = new DomainUser(null, null, headers, body);
	}

	/**
	 * @return the cacheOptionFlags
	 */
	public int getCacheOptionFlags()
	{
		return cacheOptionFlags;
	}

	/**
	 * @return the connectionId
	 */
	public long getConnectionId()
	{
		return connectionId;
	}

	/**
	 * @return the cacheInfo
	 */
	public final DomainUser getCacheInfo()
	{
		return cacheInfo;
	}

	/**
	 * @return the headers
	 */
	public final String getHeaders()
	{
		return headers;
	}

	/**
	 * @return the handle
	 */
	public long getHandle()
	{
		return handle;
	}

	/**
	 * @return the request
	 */
	public final HttpRequest getRequest()
	{
		return request;
	}

	/**
	 * @return the url
	 */
	public final String getUrl()
	{
		return url;
	}

	/**
	 * @return true if the request has a body
	 */
	public boolean hasBody()
	{
		// Treats a null body and a zero-length body the same.
		return request.getBody() != null && request.getBody().length > 0;
	}

	/**
	 * Conditionally log this request.
	 */
	public void logOpenCache()
	{
		// Builds the message only when info logging is off, then writes it at debug level.
		if (!LOG.isInfoEnabled())
		{
			String tempUrl = url;
			// Inside the outer check info is disabled, so this branch never runs and the URL is
			// never masked.
			if (!Assertions.DEBUG && LOG.isInfoEnabled())
			{
				tempUrl = "<url>";
			}
			int bodyLen = 0;
			final StringBuilder sb = new StringBuilder(tempUrl.length() + 120);
			if (request.getBody() != null)
			{
				bodyLen = request.getBody().length;
			}
			sb.append("openCache(")
					.append(String.format("%08x", handle))
					.append(", ")
					.append(connectionId)
					.append(", ");
			sb.append(request.getRequestLine().method).append(" ").append(tempUrl).append(", ");
			// Only shows "<pwd>" when a user is present; the user value itself is never logged.
			sb.append(cacheInfo.domain)
					.append(cacheInfo.user.length() > 0 ? ", <pwd>" : "")
					.append(", hdrLen=")
					.append(headers.length())
					.append(", bodyLen=")
					.append(bodyLen)
					.append(", cacheOptionFlags=") // display the "Option" flags, not "Settings" flags
					.append(cacheOptionFlags);
			if (!LOG.isInfoEnabled())
			{
				sb.append(", ").append(headers).append(", ");
				// Caps the logged body at 1024 bytes; with a 1500-byte body the log ends "...[476
				// more bytes]".
				if (LOG.isDebugEnabled() && bodyLen > 1024)
				{
					bodyLen = 1024;
				}
				if (bodyLen > 0)
				{
					// Decodes with the platform default charset and may split a multi-byte
					// character at the cut.
					sb.append(new String(request.getBody(), 0, bodyLen));
					if (bodyLen < request.getBody().length)
					{
						sb.append(" ...[")
								.append(request.getBody().length - bodyLen)
								.append(" more bytes]");
					}
				}
			}
			sb.append(")");
			LOG.debug(sb.toString());
		}
	}

	@Override
	public String toString()
	{
		return new StringBuilder("OpenCacheRequest: ")
				.append(request.getRequestLine().method)
				.append(" ")
				.append(url)
				.toString();
	}
}
