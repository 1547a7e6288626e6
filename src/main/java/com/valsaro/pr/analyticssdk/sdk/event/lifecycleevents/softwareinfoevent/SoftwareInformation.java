package com.valsaro.pr.analyticssdk.sdk.event.lifecycleevents.softwareinfoevent;

import java.util.Date;

/**
 * The app's identity and install and launch times, as the last software event gave them.
 */
public class SoftwareInformation {

    private static SoftwareInformation instance;

    public String componentId;
    public String componentVersion;
    public Date installTimestamp;
    public Date upgradeTimestamp;
    public Date firstLaunchTimestamp;
    public Date lastLaunchTimestamp;

    public static synchronized SoftwareInformation getInstance() {
        if (instance == null) {
            instance = new SoftwareInformation();
        }
        return instance;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public void setComponentVersion(String componentVersion) {
        this.componentVersion = componentVersion;
    }

    public void setInstallTimestamp(Date installTimestamp) {
        this.installTimestamp = installTimestamp;
    }

    public void setUpgradeTimestamp(Date upgradeTimestamp) {
        this.upgradeTimestamp = upgradeTimestamp;
    }

    public void setFirstLaunchTimestamp(Date firstLaunchTimestamp) {
        this.firstLaunchTimestamp = firstLaunchTimestamp;
    }

    public void setLastLaunchTimestamp(Date lastLaunchTimestamp) {
        this.lastLaunchTimestamp = lastLaunchTimestamp;
    }
}
