/*
 * Two logging switches, both off by default; network property logging is also reported as on
 * whenever Assertions.DEBUG is true, whatever the stored flag says.
 */
package com.velledex.common.config;

import app.preferences.Assertions;

public class DiagnosticsConfig implements MoboConfigBase {
    private boolean logInstalledPackages = false;
    private boolean logNetworkProperties = false;

    public boolean isLogInstalledPackages() {
        return this.logInstalledPackages;
    }

    public boolean isLogNetworkProperties() {
        // While DEBUG is true, setLogNetworkProperties(false) does not change this result.
        return this.logNetworkProperties || Assertions.DEBUG;
    }

    public void setLogInstalledPackages(final boolean logInstalledPackages) {
        this.logInstalledPackages = logInstalledPackages;
    }

    public void setLogNetworkProperties(final boolean logNetworkProperties) {
        this.logNetworkProperties = logNetworkProperties;
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }
}
