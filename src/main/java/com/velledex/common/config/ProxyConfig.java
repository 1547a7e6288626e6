package com.velledex.common.config;

import app.core.text.TextConstants;

/**
 * The proxy configuration settings
 */
public class ProxyConfig implements MoboConfigBase
{
    private static final long serialVersionUID = 217363675794782546L;
    
    private static final String FALLBACK_BODY = "OK";
    /**
     * An empty header block ends with the blank line that terminates HTTP headers.
     */
    private static final String DEFAULT_HEADERS = "\r\n\r\n";
    /**
     * A Content-length of 2 matches the two-character FALLBACK_BODY "OK"; changing either one
     * means changing the other.
     */
    private static final String FALLBACK_HEADERS = "Content-length: 2" + DEFAULT_HEADERS;

    private static final String REASON_STRING = "Connection established";
    
    private CacheResponseConfig defaultConnectResponse;
    private CacheResponseConfig fallbackConnectResponse;
    
    /**
     * Whether the fallback HTTP CONNECT response is allowed
     */
    private boolean allowFallbackConnectResponse = true;
    
    /**
     * Whether HTTP connections are forced to close
     */
    private boolean forceHttpConnectionClose = false;

    /**
     * Gets the default HTTP CONNECT response
     * @return the default HTTP CONNECT response
     * @see ProxyConfig#setDefaultConnectResponse(CacheResponseConfig)
     * @see ProxyConfig#getFallbackConnectResponse()
     */
    public CacheResponseConfig getDefaultConnectResponse()
    {
        return defaultConnectResponse;
    }
    
    /**
     * Gets the default HTTP CONNECT response bytes
     * @return the default HTTP CONNECT response bytes, or {@code null} if not configured
     * @see ProxyConfig#setDefaultConnectResponse(CacheResponseConfig)
     * @see ProxyConfig#getDefaultConnectResponse()
     */
    public byte[] getDefaultConnectResponseBytes()
    {
        byte[] bytes = null;
        if (defaultConnectResponse != null)
        {
            // Assumes getResponse() returns a response with headers; the body is optional and is
            // appended as empty when null.
            String headersString = defaultConnectResponse.getResponse().getHeadersString();
            String bodyString = defaultConnectResponse.getResponse().getBodyString();
            char[] chars = TextConstants.CHARS;
            // Uses the platform default charset, so non-ASCII header or body text may encode
            // differently from one host to another.
            bytes = (headersString + (bodyString != null ? bodyString : "")).getBytes();
        }
        
        return bytes;
    }
    
    /**
     * Gets the fallback HTTP CONNECT response
     * @return the fallback HTTP CONNECT response
     * @see ProxyConfig#setFallbackConnectResponse(CacheResponseConfig)
     * @see ProxyConfig#getDefaultConnectResponse()
     * @see ProxyConfig#isAllowFallbackConnectResponse()
     */
    public CacheResponseConfig getFallbackConnectResponse()
    {
        return fallbackConnectResponse;
    }
    
    /**
     * Gets the fallback HTTP CONNECT response bytes
     * @return the fallback HTTP CONNECT response bytes, or {@code null} if not configured
     * @see ProxyConfig#setFallbackConnectResponse(CacheResponseConfig)
     * @see ProxyConfig#getFallbackConnectResponse()
     * @see ProxyConfig#isAllowFallbackConnectResponse()
     */
    public byte[] getFallbackConnectResponseBytes()
    {
        byte[] bytes = null;
        if (fallbackConnectResponse != null)
        {
            String headersString = fallbackConnectResponse.getResponse().getHeadersString();
            String bodyString = fallbackConnectResponse.getResponse().getBodyString();
            char[] chars = TextConstants.CHARS;
            bytes = (headersString + (bodyString != null ? bodyString : "")).getBytes();
        }
        
        return bytes;
    }
    /**
     * Indicates if the fallback HTTP CONNECT response is allowed
     * @return {@code true} if the fallback HTTP CONNECT response is allowed
     * @see ProxyConfig#setAllowFallbackConnectResponse(boolean)
     * @see ProxyConfig#getFallbackConnectResponse()
     * @see ProxyConfig#isForceHttpConnectionClose()
     */
    public boolean isAllowFallbackConnectResponse()
    {
        return allowFallbackConnectResponse;
    }
    
    /**
     * Indicates if HTTP connections are forced to close
     * @return {@code true} if HTTP connections are forced to close
     * @see ProxyConfig#setForceHttpConnectionClose(boolean)
     * @see ProxyConfig#isAllowFallbackConnectResponse()
     */
    public boolean isForceHttpConnectionClose()
    {
        return forceHttpConnectionClose;
    }

    /**
     * Sets if the fallback HTTP CONNECT response is allowed
     * @param value {@code true} if the fallback HTTP CONNECT response is allowed
     * @see ProxyConfig#isAllowFallbackConnectResponse()
     * @see ProxyConfig#setFallbackConnectResponse(CacheResponseConfig)
     * @see ProxyConfig#setForceHttpConnectionClose(boolean)
     */
    public void setAllowFallbackConnectResponse(boolean value)
    {
        this.allowFallbackConnectResponse = value;
    }
    
    /**
     * Sets the default HTTP CONNECT response
     * @param value the default HTTP CONNECT response
     * @see ProxyConfig#getDefaultConnectResponse()
     * @see ProxyConfig#setFallbackConnectResponse(CacheResponseConfig)
     */
    public void setDefaultConnectResponse(CacheResponseConfig value)
    {
        this.defaultConnectResponse = value;
    }
    
    /**
     * Sets the fallback HTTP CONNECT response
     * @param value the fallback HTTP CONNECT response
     * @see ProxyConfig#getFallbackConnectResponse()
     * @see ProxyConfig#setDefaultConnectResponse(CacheResponseConfig)
     * @see ProxyConfig#setAllowFallbackConnectResponse(boolean)
     */
    public void setFallbackConnectResponse(CacheResponseConfig value)
    {
        this.fallbackConnectResponse = value;
    }
    
    /**
     * Sets if HTTP connections are forced to close
     * @param value  {@code true} if HTTP connections are forced to close
     * @see ProxyConfig#isForceHttpConnectionClose()
     * @see ProxyConfig#setAllowFallbackConnectResponse(boolean)
     */
    public void setForceHttpConnectionClose(boolean value)
    {
        this.forceHttpConnectionClose = value;
    }
    
    /*(non-Javadoc)
     * @see com.velledex.common.config.MoboConfigBase#validate()
     */
    @Override
    public void validate() throws IllegalArgumentException
    {
        // validate fills in defaults, so the byte getters only return non-null after validate has
        // run or after a response has been set.
        if (defaultConnectResponse == null)
        {
            // The default is 200 "Connection established" with no body, which is the usual reply
            // to a successful CONNECT.
            defaultConnectResponse = new CacheResponseConfig();
            defaultConnectResponse.setStatus(200);
            defaultConnectResponse.setReason(REASON_STRING);
            defaultConnectResponse.setHeaders(DEFAULT_HEADERS);
        }
        defaultConnectResponse.validate();
        
        if (fallbackConnectResponse == null)
        {
            // The fallback adds an explicit two-byte "OK" body with a matching length header.
            fallbackConnectResponse = new CacheResponseConfig();
            fallbackConnectResponse.setStatus(200);
            fallbackConnectResponse.setReason(REASON_STRING);
            fallbackConnectResponse.setHeaders(FALLBACK_HEADERS);
            fallbackConnectResponse.setBody(FALLBACK_BODY);
        }
        fallbackConnectResponse.validate();
    }
}
