package com.velledex.common.config;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BandwidthManagedExcludedConfig implements MoboConfigBase{

    /**
     * The defaults exclude the two playlist content types unless a configuration replaces the
     * array.
     */
    private String[] contentTypes = {"application/x-mpegurl", "vnd.apple.mpegurl"};
    private String[] domains = new String[0];

    /**
     * Compiles each entry only to prove it is a valid regular expression and discards the result.
     * A null array is accepted. The first bad entry throws, and later entries are not checked.
     */
    private static void validatePatterns(String[] patterns) {
        if (patterns != null) {
            for (String pattern : patterns) {
                try {
                    Pattern.compile(pattern);
                } catch (PatternSyntaxException e) {
                    // The original PatternSyntaxException is dropped, so only the offending string
                    // reaches the caller.
                    throw new IllegalArgumentException("Bad regex: " + pattern);
                }
            }
        }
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
        // Only domains are compiled as regular expressions. Content types are not validated here.
        validatePatterns(domains);
    }
}
