package com.velledex.common.config;

import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.text.ParseException;

/**
 * A user config that retry prompt settings be applied for DCP enabled non-secure requests
 */
public class NonSecureDCPRetryPromptConfig implements MoboConfigBase
{
    private static final long serialVersionUID = 4754829975971250736L;
    
    /**
     * The configuration settings for the prompt to retry the original request without DCP
     */
    private NonSecureDCPRetryPromptHtmlConfig promptHtml;
    
    /**
     * The set of <code>RequestMatcherConfig</code> that determines which requests can be retried without DCP
     */  
    private RequestMatcherConfig[] retryableRequests;
    
    /**
     * Gets the configuration settings for the prompt to retry the original request without DCP
     * @return any configured <code>NonSecureDCPRetryPromptHtmlConfig</code>
     * @see NonSecureDCPRetryPromptConfig#setPromptHtml(NonSecureDCPRetryPromptHtmlConfig)
     */
    public NonSecureDCPRetryPromptHtmlConfig getPromptHtml()
    {
        return promptHtml;
    }
    
    /**
     * Gets the appropriate retry prompt html
     * @param url the request url
     * @param request the <code>HttpRequest</code> request
     * @return any appropriate configured <code>NonSecureDCPRetryPromptHtmlConfig</code>
     * @see NonSecureDCPRetryPromptConfig#setPromptHtml(NonSecureDCPRetryPromptHtmlConfig)
     */
    public NonSecureDCPRetryPromptHtmlConfig getPromptHtmlForRequest(String url, HttpRequest request)
    {        
        // Stays null unless both a retryable matcher list and prompt settings exist and at least
        // one matcher accepts the request.
        NonSecureDCPRetryPromptHtmlConfig htmlConfig = null;
        
        // With no matchers or no prompt settings, no request is retryable, so callers get null
        // rather than a prompt.
        if (retryableRequests != null && promptHtml != null)
        {
            // The first matching entry wins; the order of the array only matters for how soon the
            // loop stops, since every match yields the same prompt.
            for (RequestMatcherConfig requestConfig : retryableRequests)
            {
                // A null request is still matched on the url alone, with null headers and body.
                final String headers = request == null ? null : request.getHeadersString();
                final String body = request == null ? null : request.getBodyString();
                
                // The leading true is passed to every matcher unchanged; its meaning belongs to
                // RequestMatcherConfig.
                if (requestConfig.isMatch(true, url, headers, body))
                {
                    htmlConfig = promptHtml;
                    break;
                }
            }
        }
        
        return htmlConfig;
    }
    
    /**
     * Gets the set of <code>RequestMatcherConfig</code> that determines if requests can be retried without DCP
     * @return the configured set of <code>RequestMatcherConfig</code>
     * @see NonSecureDCPRetryPromptConfig#setRetryableRequests(RequestMatcherConfig[])
     */
    public RequestMatcherConfig[] getRetryableRequests()
    {
        return retryableRequests;
    }
    
    /**
     * Sets the configuration settings for the prompt to retry the original request without DCP
     * @param promptHtmlConfig the configuration settings for the prompt to retry the original request without DCP
     * @see NonSecureDCPRetryPromptConfig#getPromptHtml()
     */
    public void setPromptHtml(NonSecureDCPRetryPromptHtmlConfig promptHtmlConfig)
    {
        this.promptHtml = promptHtmlConfig;
    }
    
    /**
     * Sets the set of <code>RequestMatcherConfig</code> that determines if requests can be retried without DCP
     * @param requestRegExs the set of <code>RequestMatcherConfig</code> that determines if requests can be retried without DCP
     * @see NonSecureDCPRetryPromptConfig#getRetryableRequests()
     */
    public void setRetryableRequests(RequestMatcherConfig[] requestRegExs)
    {
        // Stores a shallow copy, so later changes to the caller's array do not alter this config;
        // the matcher objects themselves are shared. A null argument throws NullPointerException
        // here.
        this.retryableRequests = requestRegExs.clone();
    }
    
    /*(non-Javadoc)
     * @see com.velledex.common.config.MoboConfigBase#validate()
     */
    @Override
    public void validate()
    {
        // Prompt settings are only required once retryable requests are configured; with no
        // matchers, a missing promptHtml is accepted.
        if (retryableRequests != null)
        {
            for (RequestMatcherConfig requestRegExConfig : retryableRequests)
            {
                // Each matcher is validated before promptHtml is checked, so a bad matcher is
                // reported first.
                requestRegExConfig.validate();
            }
            
            if (promptHtml == null)
            {
                throw new IllegalArgumentException("promptHtml must be configured");
            }
            
            promptHtml.validate();
        }
    }
    
    /**
     * Gets the configured html for the prompt used in a redirect
     * @param url the request url
     * @param request the <code>HttpRequest</code> used to make the prompt html and cookie value
     * @return the configured html for the prompt used in a redirect, <code>null</code> if not configured
     * @see NonSecureDCPRetryPromptConfig#setPromptHtml(NonSecureDCPRetryPromptHtmlConfig)
     */
    public HttpResponse getPromptHtml(String url, HttpRequest request) throws ParseException
    {
        // Unlike getPromptHtmlForRequest, this ignores the matchers and builds a response whenever
        // promptHtml is set.
        HttpResponse response = null;
        
        if (promptHtml != null)
        {
            response = promptHtml.getPromptHtml(url, request);
        }
        
        return response;
    }
}
