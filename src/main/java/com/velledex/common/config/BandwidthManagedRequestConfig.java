package com.velledex.common.config;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BandwidthManagedRequestConfig implements MoboConfigBase{

    private String app;
    /**
     * Both arrays start empty rather than null, so callers iterating them before any setter runs
     * see no entries.
     */
    private String[] contentTypes = new String[0];
    private String[] domains = new String[0];

    /**
     * Compiles each entry only to check its regex syntax. A null array passes. Validation stops at
     * the first bad entry and reports it by text only.
     */
    private static void validatePatterns(String[] patterns) {
        if (patterns != null) {
            for (String pattern : patterns) {
                try {
                    Pattern.compile(pattern);
                } catch (PatternSyntaxException e) {
                    throw new IllegalArgumentException("Bad regex: " + pattern);
                }
            }
        }
    }

    /**
     * Getter for app.
     *
     * @return the app
     */
    public String getApp() {
        return app;
    }


    /**
     * Getter for contentTypes.
     *
     * @return the contentTypes
     */
    public String[] getContentTypes() {
        return contentTypes;
    }


    /**
     * Getter for domains.
     *
     * @return the domains
     */
    public String[] getDomains() {
        return domains;
    }


    /**
     * Setter for app.
     *
     * @param app the app to set
     */
    public void setApp(String app) {
        this.app = app;
    }


    /**
     * Setter for contentTypes.
     *
     * @param contentTypes the contentTypes to set
     */
    public void setContentTypes(String[] contentTypes) {
        this.contentTypes = contentTypes;
    }


    /**
     * Setter for domains.
     *
     * @param domains the domains to set
     */
    public void setDomains(String[] domains) {
        this.domains = domains;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Only domains are checked as regular expressions. The app and content types are not
        // validated.
        validatePatterns(domains);
    }
}
