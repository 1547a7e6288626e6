package com.velledex.common.config;

import app.http.headers.UrlMatcher;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * The configuration settings for a non-secure dcp retry prompt html
 */
public class NonSecureDCPRetryPromptHtmlConfig extends CacheResponseConfig
{
    private static final long serialVersionUID = 13674189812428155L;
    
    /**
     * The name of the bypass cookie variable name
     */
    private static final String BYPASS_COOKIE_VAR_NAME = "BYPASS_COOKIE";
    
    /**
     * The default name of the bypass cookie
     */
    private String bypassCookieName = "4CB1314A-52C7-43B8-9E97-DFBEA9EDB9AB";

    /**
     * Creates the value of the cookie that can be used to disable DCP responses
     * @param request the request whose host header supplies the cookie domain
     * @return the cookie value
     */
    private String makeCookieValue(HttpRequest request)
    {
        // Builds a Set-Cookie style value, for example NAME=1;domain=.example.com when the host's
        // base domain is example.com.
        StringBuilder cookieValue = new StringBuilder();
        cookieValue.append(bypassCookieName);
        cookieValue.append("=1");

        // The request must be non-null here; a null request throws NullPointerException.
        String host = request.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST);
        // Without a Host header the cookie carries no domain attribute and is left to the default
        // scope.
        if (host != null)
        {
            String baseDomain = UrlMatcher.getBaseDomain(host);
            // The leading dot widens the cookie to the base domain and its subdomains rather than
            // only the exact host.
            cookieValue.append(";domain=.").append(baseDomain);
        }

        return cookieValue.toString();
    }
    
    /**
     * Make the variables that can be used in the cache response
     * @param url the url
     * @param request the <code>HttpRequest</code> request
     * @return the variables that can be used in the cache response
     */
    private WriteRequestConfig.ParsedRequestValue[] makeVars(String url, HttpRequest request)
    {
        ArrayList<WriteRequestConfig.ParsedRequestValue> vars = new ArrayList<WriteRequestConfig.ParsedRequestValue>();
        // The cookie value is published under the BYPASS_COOKIE variable name, so the response
        // template must refer to that exact name.
        vars.add(new WriteRequestConfig.ParsedRequestValue(BYPASS_COOKIE_VAR_NAME, makeCookieValue(request)));
        
        return vars.toArray(new WriteRequestConfig.ParsedRequestValue[] {});
    }
    
    /**
     * Gets the name of the bypass cookie
     * @return the name of the bypass cookie
     * @see NonSecureDCPRetryPromptHtmlConfig#setBypassCookieName(String)
     */
    public String getBypassCookieName()
    {
        return bypassCookieName;
    }
    
    /**
     * Creates the prompt html to return when a dcp request originally returned a warning
     * @param url the url
     * @param request the <code>HttpRequest</code> request
     * @return the prompt html to return when a dcp request originally returned a warning
     */
    public HttpResponse getPromptHtml(String url, HttpRequest request) throws ParseException
    {
        // The variables are stored on this shared config before the response is built, so
        // calls are serialised to keep each cookie value with its own response.
        synchronized (this)
        {
            setVars(makeVars(url, request));
            
            return getResponse(url, request, 0);
        }
    }
    
    /**
     * Sets the name of the bypass cookie
     * @param value the name of the bypass cookie
     * @see NonSecureDCPRetryPromptHtmlConfig#getBypassCookieName()
     */
    public void setBypassCookieName(String value)
    {
        bypassCookieName = value;
    }
}
