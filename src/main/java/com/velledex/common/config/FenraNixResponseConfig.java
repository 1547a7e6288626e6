package com.velledex.common.config;

import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.util.text.TextBuilders;
import app.preferences.Assertions;

import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

/**
 * Used to detect blocked traffic to be used for blocked traffic detection
 */
public class FenraNixResponseConfig implements MoboConfigBase {
    private int tlsRecordType = -1;
    
    private int statusCode = -1;
    private boolean handshakeOnly = false;
    private boolean excludeBrowser = true;
    private String bodyRegex;
    private Pattern bodyPattern;

    /**
     * Default 303 still applies through getStatusCode whenever statusCode is negative.
     */
    @Deprecated
    private int blockedHttpStatusCode = HttpURLConnection.HTTP_SEE_OTHER;
    private HeaderMatchConfig[] blockedHeaders = new HeaderMatchConfig[0];
    
    public FenraNixResponseConfig() {
        
    }
    
    public FenraNixResponseConfig(int blockedHttpStatusCode, HeaderMatchConfig[] blockedHeaders) {
        this.blockedHttpStatusCode = blockedHttpStatusCode;
        this.blockedHeaders = blockedHeaders;
    }
    
    public HeaderMatchConfig[] getBlockedHeaders() {
        return this.blockedHeaders;
    }

    public String getBodyRegex() {
        return this.bodyRegex;
    }
    
    /**
     * A non-negative statusCode wins; otherwise falls back to blockedHttpStatusCode, 303 by
     * default.
     */
    public int getStatusCode() {
        return (statusCode >= 0) ? statusCode : blockedHttpStatusCode; // old behavior   
    }
    
    /**
     * TLS form: compares the byte at position with tlsRecordType. Requires tlsRecordType to be
     * non-negative. When handshakeOnly is set, only handshake data can match.
     */
    public boolean isBlocked(ByteBuffer byteBuffer, int position, boolean isHandshake) {
        if (handshakeOnly && !isHandshake) {
            return false;
        }
        
        Assertions.checkCondition(tlsRecordType >= 0);
        
        return byteBuffer.get(position) == tlsRecordType;
    }
    
    public boolean isExcludeBrowser() {
        return excludeBrowser;
    }
    
    
    public boolean isHandshakeOnly() {
        return handshakeOnly;
    }
    
    public void setBlockedHeaders(HeaderMatchConfig[] blockedHeaders) {
        this.blockedHeaders = blockedHeaders;
    }
    
    /**
     * Compiles the regex that will be matched against the response body
     * @param bodyRegex the regex for the response body
     * @throws IllegalStateException if cannot parse regex (ie: expression is malformed)
     */
    public void setBodyRegex(String bodyRegex) throws IllegalStateException {
        try {
            this.bodyPattern = Pattern.compile(bodyRegex);
            this.bodyRegex = bodyRegex;
        } catch (Exception e) {
            throw new IllegalStateException(TextBuilders.concatTwo("Invalid body regex for ", bodyRegex));
        }
    }
    
    public void setExcludeBrowser(boolean excludeBrowser) {
        this.excludeBrowser = excludeBrowser;
    }
    
    public void setHandshakeOnly(boolean isHandshake) {
        handshakeOnly = isHandshake;
    }
    
    
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    
    /**
     * @throws IllegalStateException if FenraNixResponseConfig
     * has both http config and https config
     */
    public void validate() throws IllegalArgumentException {
        // A TLS record type cannot be combined with a status code, header or body rule.
        if (this.tlsRecordType>=0 && (this.statusCode>=0 || this.blockedHeaders.length>0 || null != this.bodyRegex)) {
            throw new IllegalStateException("Can't mix http with https");
        } 
        
        if (null != this.blockedHeaders) {
            for (HeaderMatchConfig hmc : this.blockedHeaders) {
                hmc.validate();
            }
        }
        
        if (null != this.bodyRegex) {
            setBodyRegex(this.bodyRegex);
        }
    }
    
    /**
     * 
     * @param httpRequest only used with excludeBrowser flag
     * @param excludeBrowserResult to be set if excludeBrowser flag is set
     */
    public boolean isBlocked(HttpResponse httpResponse, HttpRequest httpRequest, boolean[] excludeBrowserResult) {
        // At least one HTTP rule, a status code, a header or a body regex, must be set.
        Assertions.checkCondition(statusCode >= 0 || blockedHeaders.length>0 || null != bodyRegex);
        
        if (null == httpResponse) {
            return false;
        }
        
        // if status code is set, then it must match to be blocked
        int statusCode = getStatusCode();
        
        // A response without a status line passes this check.
        if (statusCode >= 0) {
            if (null != httpResponse.getStatusLine() && 
                    httpResponse.getStatusLine().getStatusCode() != statusCode)
            {
                return false;
            }
        }
        
        // if blocked headers were set and the response has headers, then at least one blocked header needs to match
        if (null != blockedHeaders && blockedHeaders.length > 0 && null != httpResponse.getHeaders()) {
            boolean anyMatch = false;
            
            HttpHeaders httpHeaders = httpResponse.getHeaders();
            
            for (HeaderMatchConfig bhc : this.blockedHeaders) {
                if (bhc.isMatch(httpHeaders)) {
                    anyMatch = true;
                    break;
                }
            }
            
            if (!anyMatch) return false;
        }
        
        // must check for browser prior to body regex matching
        // if the flag is set, the result is false for a browser user agent and true otherwise
        if (excludeBrowser && null != excludeBrowserResult && null != httpRequest && null != httpRequest.getHeaders()) {
            String ua = httpRequest.getHeaders().getValue(HttpHeaders.HttpHeaderType.USER_AGENT);
            
            if (null != ua && MoboConfigInstance.get().getGlobal().isBrowserUserAgent(ua)) {
                excludeBrowserResult[0] = false;
            } else {
                excludeBrowserResult[0] = true;
            }
        }
        
        // must match body last
        return bodyPattern == null || httpResponse.getBody() == null || 
                bodyPattern.matcher(httpResponse.getBodyString()).matches();
    }    
}
