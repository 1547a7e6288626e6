package com.velledex.agent.messaging.model;

/**
 * A url pattern whose cached copies are to be flushed.
 */
public class UrlExpiration {

    private String urlPattern;

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }
}
