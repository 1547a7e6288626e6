package com.velledex.agent.messaging.model;

import java.util.List;

/**
 * A site account as the console sends it in ConfigurationSettings; SiteConfigSyncTask copies it onto the local account.
 */
public class Account {

    /** Same constant names as the local account's ConnectTestType (mapped by name). */
    public enum ConnectTestType {
        TCP,
        HTTP,
        PING
    }

    private long siteConfigOid;
    private long serverOid;
    private int viewSeq;
    private boolean userEditable;
    private boolean userDisableable;
    private boolean userSyncable;
    private boolean userCanEditCacheDetails;
    private boolean userCanEditConnectivity;
    private boolean userCanEditLocation;
    private boolean userCanEditSyncSchedule;
    private boolean userCanPurgeCache;
    private boolean enabled;
    private String url;
    private boolean urlRegEx;
    private String name;
    private boolean accountTemplate;
    private boolean autoBaseUrl;
    private List<String> hostAliases;
    private boolean pwRequired;
    private boolean iwaEnabled;
    private boolean useFormBasedAuth;
    private String formBasedAuthConfigName;
    private boolean testModeAuto;
    private int testInterval;
    private int testTimeout;
    private ConnectTestType testType;
    private Integer testTcpPort;
    private String testHttpUrl;
    private int cacheMax;
    private String appTypeForce;

    public long getSiteConfigOid() {
        return siteConfigOid;
    }

    public void setSiteConfigOid(long siteConfigOid) {
        this.siteConfigOid = siteConfigOid;
    }

    public long getServerOid() {
        return serverOid;
    }

    public void setServerOid(long serverOid) {
        this.serverOid = serverOid;
    }

    public int getViewSeq() {
        return viewSeq;
    }

    public void setViewSeq(int viewSeq) {
        this.viewSeq = viewSeq;
    }

    public boolean isUserEditable() {
        return userEditable;
    }

    public void setUserEditable(boolean userEditable) {
        this.userEditable = userEditable;
    }

    public boolean isUserDisableable() {
        return userDisableable;
    }

    public void setUserDisableable(boolean userDisableable) {
        this.userDisableable = userDisableable;
    }

    public boolean isUserSyncable() {
        return userSyncable;
    }

    public void setUserSyncable(boolean userSyncable) {
        this.userSyncable = userSyncable;
    }

    public boolean isUserCanEditCacheDetails() {
        return userCanEditCacheDetails;
    }

    public void setUserCanEditCacheDetails(boolean userCanEditCacheDetails) {
        this.userCanEditCacheDetails = userCanEditCacheDetails;
    }

    public boolean isUserCanEditConnectivity() {
        return userCanEditConnectivity;
    }

    public void setUserCanEditConnectivity(boolean userCanEditConnectivity) {
        this.userCanEditConnectivity = userCanEditConnectivity;
    }

    public boolean isUserCanEditLocation() {
        return userCanEditLocation;
    }

    public void setUserCanEditLocation(boolean userCanEditLocation) {
        this.userCanEditLocation = userCanEditLocation;
    }

    public boolean isUserCanEditSyncSchedule() {
        return userCanEditSyncSchedule;
    }

    public void setUserCanEditSyncSchedule(boolean userCanEditSyncSchedule) {
        this.userCanEditSyncSchedule = userCanEditSyncSchedule;
    }

    public boolean isUserCanPurgeCache() {
        return userCanPurgeCache;
    }

    public void setUserCanPurgeCache(boolean userCanPurgeCache) {
        this.userCanPurgeCache = userCanPurgeCache;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isUrlRegEx() {
        return urlRegEx;
    }

    public void setUrlRegEx(boolean urlRegEx) {
        this.urlRegEx = urlRegEx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAccountTemplate() {
        return accountTemplate;
    }

    public void setAccountTemplate(boolean accountTemplate) {
        this.accountTemplate = accountTemplate;
    }

    public boolean isAutoBaseUrl() {
        return autoBaseUrl;
    }

    public void setAutoBaseUrl(boolean autoBaseUrl) {
        this.autoBaseUrl = autoBaseUrl;
    }

    public List<String> getHostAliases() {
        return hostAliases;
    }

    public void setHostAliases(List<String> hostAliases) {
        this.hostAliases = hostAliases;
    }

    public boolean isPwRequired() {
        return pwRequired;
    }

    public void setPwRequired(boolean pwRequired) {
        this.pwRequired = pwRequired;
    }

    public boolean isIwaEnabled() {
        return iwaEnabled;
    }

    public void setIwaEnabled(boolean iwaEnabled) {
        this.iwaEnabled = iwaEnabled;
    }

    public boolean isUseFormBasedAuth() {
        return useFormBasedAuth;
    }

    public void setUseFormBasedAuth(boolean useFormBasedAuth) {
        this.useFormBasedAuth = useFormBasedAuth;
    }

    public String getFormBasedAuthConfigName() {
        return formBasedAuthConfigName;
    }

    public void setFormBasedAuthConfigName(String formBasedAuthConfigName) {
        this.formBasedAuthConfigName = formBasedAuthConfigName;
    }

    public boolean isTestModeAuto() {
        return testModeAuto;
    }

    public void setTestModeAuto(boolean testModeAuto) {
        this.testModeAuto = testModeAuto;
    }

    public int getTestInterval() {
        return testInterval;
    }

    public void setTestInterval(int testInterval) {
        this.testInterval = testInterval;
    }

    public int getTestTimeout() {
        return testTimeout;
    }

    public void setTestTimeout(int testTimeout) {
        this.testTimeout = testTimeout;
    }

    public ConnectTestType getTestType() {
        return testType;
    }

    public void setTestType(ConnectTestType testType) {
        this.testType = testType;
    }

    public Integer getTestTcpPort() {
        return testTcpPort;
    }

    public void setTestTcpPort(Integer testTcpPort) {
        this.testTcpPort = testTcpPort;
    }

    public String getTestHttpUrl() {
        return testHttpUrl;
    }

    public void setTestHttpUrl(String testHttpUrl) {
        this.testHttpUrl = testHttpUrl;
    }

    public int getCacheMax() {
        return cacheMax;
    }

    public void setCacheMax(int cacheMax) {
        this.cacheMax = cacheMax;
    }

    public String getAppTypeForce() {
        return appTypeForce;
    }

    public void setAppTypeForce(String appTypeForce) {
        this.appTypeForce = appTypeForce;
    }
}
