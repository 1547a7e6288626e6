package com.velledex.common.database.accounts;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.velledex.common.config.AppConfig;
import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.manager.statistics.ClientStatistics;
import com.velledex.utilities.exceptions.NotFoundException;

import app.entity.Entity;
import app.http.headers.HostPattern;

/**
 * A cached site account kept in the local object store: where the site is (url, host aliases,
 * template), who signs in, how much it may cache, how its connectivity is tested, what the user may
 * change and which server (site config) record it was synced from.
 */
public class Account extends Entity implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public enum ConnectTestType {
        TCP,
        HTTP,
        PING;

        /** The type named, ignoring case. */
        public static ConnectTestType getType(String name) throws NotFoundException {
            for (ConnectTestType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            throw new NotFoundException("Unknown connect test type: " + name);
        }
    }

    private int uid;
    private String url;
    private boolean urlRegEx;
    private boolean autoBaseUrl;
    private String name;
    private String user;
    private String pw;
    private boolean pwRequired;
    private boolean iwaEnabled;
    private String formAuthName;
    private Boolean enabled = Boolean.TRUE;
    private int cacheMax;
    private long cacheSize;
    private boolean accountTemplate;
    private Integer templateUid;
    private String appType;
    private String appTypeForce;
    private String[] hostAliases = new String[0];
    private transient List<HostPattern> siteAliasesPatterns;
    private boolean usernameInLookupKey;
    private boolean usageBasedAccount;
    private int syncDepth;
    private int viewSeq;
    private boolean testModeAuto = true;
    private int testInterval;
    private int testTimeout;
    private ConnectTestType testType;
    private Integer testTcpPort;
    private String testHttpUrl;
    private boolean userEditable = true;
    private boolean userDisableable = true;
    private boolean userSyncable = true;
    private boolean userCanEditCacheDetails = true;
    private boolean userCanEditConnectivity = true;
    private boolean userCanEditLocation = true;
    private boolean userCanEditSyncSchedule = true;
    private boolean userCanPurgeCache = true;
    private boolean locationCustomized;
    private boolean connectivityCustomized;
    private boolean cacheDetailsCustomized;
    private long siteConfigOid;
    private String siteConfigUrl;
    private boolean mmcConfirmedSiteConfig;
    private long serverOid;
    private transient AppConfig appConfig;
    private CrawlStatus syncStatusLast;
    private ClientStatistics stats = new ClientStatistics();
    private ClientStatistics statsSync = new ClientStatistics();

    public Account() {
    }

    public Account(int uid) {
        this.uid = uid;
    }

    @Override
    public Account clone() {
        try {
            Account copy = (Account) super.clone();
            copy.hostAliases = hostAliases == null ? null : hostAliases.clone();
            copy.siteAliasesPatterns = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUrl() {
        return url;
    }

    /** Checks the url (a regular expression is only compiled) before it is stored. */
    public void setUrl(String url) throws MalformedURLException {
        setUrl(false, false, url);
    }

    public void setUrl(boolean isRegEx, boolean allowRegEx, String url) throws MalformedURLException {
        if (url != null) {
            if (isRegEx && allowRegEx) {
                try {
                    Pattern.compile(url);
                } catch (RuntimeException e) {
                    throw new MalformedURLException(url);
                }
            } else {
                new URL(url);
            }
        }
        this.url = url;
    }

    /** Stores the url as read from the store, without checking it. */
    public void setUrlDirect(String url) {
        this.url = url;
    }

    public boolean isUrlRegEx() {
        return urlRegEx;
    }

    public void setUrlRegEx(boolean urlRegEx) {
        this.urlRegEx = urlRegEx;
    }

    public boolean isAutoBaseUrl() {
        return autoBaseUrl;
    }

    public void setAutoBaseUrl(boolean autoBaseUrl) {
        this.autoBaseUrl = autoBaseUrl;
    }

    public String getName() throws NotFoundException {
        if (name == null) {
            throw new NotFoundException("No name: " + uid);
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name != null ? name : url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPw() {
        return pw;
    }

    public void setPw(String pw) {
        this.pw = pw;
    }

    /** The password for the given preferences key (the install's credential key). */
    public void setPw(String pw, String key) {
        this.pw = pw;
    }

    public void clearPw() {
        this.pw = null;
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

    public String getFormAuthName() {
        return formAuthName;
    }

    public void setFormAuthName(String formAuthName) {
        this.formAuthName = formAuthName;
    }

    /** Null when the enabled state was never set (matchers then ignore it). */
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /** Cache limit in megabytes. */
    public int getCacheMax() {
        return cacheMax;
    }

    /** The server's limit, capped by the global maximum when that is set. */
    public void setCacheMax(int cacheMax, long globalMax) {
        this.cacheMax = globalMax > 0 && cacheMax > globalMax ? (int) globalMax : cacheMax;
    }

    public void setCacheMaxDirect(int cacheMax) {
        this.cacheMax = cacheMax;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public boolean isAccountTemplate() {
        return accountTemplate;
    }

    public void setAccountTemplate(boolean accountTemplate) {
        this.accountTemplate = accountTemplate;
    }

    public int getTemplateUid() throws NotFoundException {
        if (templateUid == null) {
            throw new NotFoundException("No template: " + uid);
        }
        return templateUid;
    }

    public Integer getTemplateUidOrNull() {
        return templateUid;
    }

    public void setTemplateUid(int templateUid) {
        this.templateUid = templateUid;
    }

    /** True when this template's url (a regular expression or a prefix) covers the given url. */
    public boolean matchTemplate(String otherUrl) {
        if (url == null || otherUrl == null) {
            return false;
        }
        if (urlRegEx) {
            return Pattern.compile(url, Pattern.CASE_INSENSITIVE).matcher(otherUrl).matches();
        }
        return otherUrl.toLowerCase().startsWith(url.toLowerCase());
    }

    public String getAppType() throws NotFoundException {
        if (appType == null) {
            throw new NotFoundException("No app type: " + uid);
        }
        return appType;
    }

    public String getAppTypeOrNull() {
        return appType;
    }

    public boolean isAppTypeSet() {
        return appType != null;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getAppTypeForce() {
        return appTypeForce;
    }

    public void setAppTypeForce(String appTypeForce) {
        this.appTypeForce = appTypeForce;
    }

    public String[] getHostAliases() {
        return hostAliases == null ? new String[0] : hostAliases;
    }

    public void setHostAliases(String[] hostAliases) {
        this.hostAliases = hostAliases;
        this.siteAliasesPatterns = null;
    }

    /** The host aliases as patterns, made once per alias list. */
    public List<HostPattern> getSiteAliasesPatterns() {
        if (siteAliasesPatterns == null) {
            List<HostPattern> patterns = new ArrayList<>();
            for (String alias : getHostAliases()) {
                patterns.add(new HostPattern(alias));
            }
            siteAliasesPatterns = patterns;
        }
        return siteAliasesPatterns;
    }

    public boolean isUsernameInLookupKey() {
        return usernameInLookupKey;
    }

    public void setUsernameInLookupKey(boolean usernameInLookupKey) {
        this.usernameInLookupKey = usernameInLookupKey;
    }

    public boolean isUsageBasedAccount() {
        return usageBasedAccount;
    }

    public void setUsageBasedAccount(boolean usageBasedAccount) {
        this.usageBasedAccount = usageBasedAccount;
    }

    /** The account's own sync depth; NotFoundException when it has none (0), so the app config's applies. */
    public int getSyncDepth() throws NotFoundException {
        if (syncDepth <= 0) {
            throw new NotFoundException("No sync depth: " + uid);
        }
        return syncDepth;
    }

    public void setSyncDepth(int syncDepth) {
        this.syncDepth = syncDepth;
    }

    public int getViewSeq() {
        return viewSeq;
    }

    public void setViewSeq(int viewSeq) {
        this.viewSeq = viewSeq;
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

    public int getTestTimeout() throws NotFoundException {
        if (testTimeout <= 0) {
            throw new NotFoundException("No test timeout: " + uid);
        }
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

    public boolean isLocationCustomized() {
        return locationCustomized;
    }

    public void setLocationCustomized(boolean locationCustomized) {
        this.locationCustomized = locationCustomized;
    }

    public boolean isConnectivityCustomized() {
        return connectivityCustomized;
    }

    public void setConnectivityCustomized(boolean connectivityCustomized) {
        this.connectivityCustomized = connectivityCustomized;
    }

    public boolean isCacheDetailsCustomized() {
        return cacheDetailsCustomized;
    }

    public void setCacheDetailsCustomized(boolean cacheDetailsCustomized) {
        this.cacheDetailsCustomized = cacheDetailsCustomized;
    }

    public long getSiteConfigOid() {
        return siteConfigOid;
    }

    public void setSiteConfigOid(long siteConfigOid) {
        this.siteConfigOid = siteConfigOid;
    }

    public String getSiteConfigUrl() {
        return siteConfigUrl;
    }

    public void setSiteConfigUrl(String siteConfigUrl) {
        this.siteConfigUrl = siteConfigUrl;
    }

    public boolean isMmcConfirmedSiteConfig() {
        return mmcConfirmedSiteConfig;
    }

    public void setMmcConfirmedSiteConfig(boolean mmcConfirmedSiteConfig) {
        this.mmcConfirmedSiteConfig = mmcConfirmedSiteConfig;
    }

    public long getServerOid() {
        return serverOid;
    }

    public void setServerOid(long serverOid) {
        this.serverOid = serverOid;
    }

    @Override
    public String toString() {
        return "Account[uid=" + uid + ", url=" + url + ", user=" + user + ", template=" + accountTemplate + "]";
    }

    public boolean isAppConfigSet() {
        return appConfig != null;
    }

    public AppConfig getAppConfig() throws NotFoundException {
        if (appConfig == null) {
            throw new NotFoundException("No app config: " + uid);
        }
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public CrawlStatus getSyncStatusLast() throws NotFoundException {
        if (syncStatusLast == null) {
            throw new NotFoundException("Never synced: " + uid);
        }
        return syncStatusLast;
    }

    public void setSyncStatusLast(CrawlStatus syncStatusLast) {
        this.syncStatusLast = syncStatusLast;
    }

    public ClientStatistics getStats() {
        return stats;
    }

    public ClientStatistics getStatsSync() {
        return statsSync;
    }
}
