/*
 * Singleton holding the product's display name and a host name derived from it; toString returns
 * the display name.
 */
package com.velledex.common.manager;

/**
 * Represent information about the Product and its hostName
 * 
 */
public enum ProductInfo {
    INSTANCE;
    private static final String NAME_DEFAULT = "Example Accelerator";
    /**
     * Strips each run of characters other than letters, digits and hyphens, then lowercases:
     * "Example Accelerator" becomes "exampleaccelerator".
     */
    private String _hostName = NAME_DEFAULT.replaceAll("[^a-zA-Z0-9-]+", "").toLowerCase();
    private String _name = NAME_DEFAULT;

    public String getHostName() {
        return _hostName;
    }

    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
