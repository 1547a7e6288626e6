package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.common.config.dish.DlpBillingConfig;
import com.velledex.common.config.smf.MccMncBrandsConfig;
import com.velledex.common.config.smf.SSWFWebConfig;
import com.velledex.common.config.smf.SwfUiConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.utils.SimpleDialogConfig;
import com.velledex.utilities.exceptions.NotFoundException;
//IMPORTS

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.DcpServerRegion;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import app.preferences.PreferenceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The "global:" section of the YAML configuration: a plain bean, with the few lookups its callers
 * make over its own values.
 */
public class GlobalConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;

	/** The object database (NeoDatis) file and its credentials. */
	public static class DbConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private String dbFileName = "melvinor.odb";
		private int dbPort = 0;
		private String dbUser = "";
		private String dbPw = "";
		private String dbFileNameOld = "mobo.odb";
		private String[] debugEnable;

		public String getDbFileName() { return dbFileName; }
		public void setDbFileName(String dbFileName) { this.dbFileName = dbFileName; }
		public int getDbPort() { return dbPort; }
		public void setDbPort(int dbPort) { this.dbPort = dbPort; }
		public String getDbUser() { return dbUser; }
		public void setDbUser(String dbUser) { this.dbUser = dbUser; }
		public String getDbPw() { return dbPw; }
		public void setDbPw(String dbPw) { this.dbPw = dbPw; }
		/** The file name the database had before, moved to dbFileName once. */
		public String getDbFileNameOld() { return dbFileNameOld; }
		public void setDbFileNameOld(String dbFileNameOld) { this.dbFileNameOld = dbFileNameOld; }
		/** ODB log ids switched on ("ALL" for every one); null leaves ODB logging off. */
		public String[] getDebugEnable() { return debugEnable; }
		public void setDebugEnable(String[] debugEnable) { this.debugEnable = debugEnable; }

		@Override
		public void validate() throws IllegalArgumentException {
			if (dbFileName == null || dbFileName.isEmpty()) {
				throw new IllegalArgumentException("db.dbFileName missing");
			}
		}
	}

	/** Settings of the local VPN interface. */
	public static class VpnConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;

		/** Holding back packets of new TCP sessions while their handlers are busy. */
		public static class DeferredPacketConfig implements MoboConfigBase {
			private static final long serialVersionUID = 1L;
			private boolean deferPackets = false;
			private int concurrentHandlerLimit = 16;
			private long deferralDelayMS = 100L;

			public boolean isDeferPackets() { return deferPackets; }
			public void setDeferPackets(boolean deferPackets) { this.deferPackets = deferPackets; }
			public int getConcurrentHandlerLimit() { return concurrentHandlerLimit; }
			public void setConcurrentHandlerLimit(int concurrentHandlerLimit) { this.concurrentHandlerLimit = concurrentHandlerLimit; }
			public long getDeferralDelayMS() { return deferralDelayMS; }
			public void setDeferralDelayMS(long deferralDelayMS) { this.deferralDelayMS = deferralDelayMS; }

			@Override
			public void validate() throws IllegalArgumentException {
			}
		}

		private int mtu = 1500;
		private String proxyTestUrl = "http://127.0.0.1:8080/generate_204";
		private DeferredPacketConfig deferredPacketConfig = new DeferredPacketConfig();
		private long vpnTestDelayMS = 1000L;
		private int maxDnsReaderRecreates = 3;
		private boolean promptVpnPermissionOnResume = false;
		private boolean allowIpV6 = false;
		private boolean alwaysAddDns = false;
		private long bondingPauseNetworkIdleMS = 5000L;
		private long bondingPauseReevaluateWaitMS = 1000L;
		private long bondingPauseMaxWaitMS = 5000L;
		private long resumeAfterExitDelayMS = 0L;
		private String sessionName = "VPN";
		private String[] resumeDelayModels = new String[0];

		public int getMtu() { return mtu; }
		public void setMtu(int mtu) { this.mtu = mtu; }
		public String getProxyTestUrl() { return proxyTestUrl; }
		public void setProxyTestUrl(String proxyTestUrl) { this.proxyTestUrl = proxyTestUrl; }
		public DeferredPacketConfig getDeferredPacketConfig() { return deferredPacketConfig; }
		public void setDeferredPacketConfig(DeferredPacketConfig deferredPacketConfig) { this.deferredPacketConfig = deferredPacketConfig; }
		public long getVpnTestDelayMS() { return vpnTestDelayMS; }
		public void setVpnTestDelayMS(long vpnTestDelayMS) { this.vpnTestDelayMS = vpnTestDelayMS; }
		public int getMaxDnsReaderRecreates() { return maxDnsReaderRecreates; }
		public void setMaxDnsReaderRecreates(int maxDnsReaderRecreates) { this.maxDnsReaderRecreates = maxDnsReaderRecreates; }
		public boolean shouldPromptVpnPermissionOnResume() { return promptVpnPermissionOnResume; }
		public boolean isPromptVpnPermissionOnResume() { return promptVpnPermissionOnResume; }
		public void setPromptVpnPermissionOnResume(boolean promptVpnPermissionOnResume) { this.promptVpnPermissionOnResume = promptVpnPermissionOnResume; }
		public boolean allowIpV6() { return allowIpV6; }
		public boolean isAllowIpV6() { return allowIpV6; }
		public void setAllowIpV6(boolean allowIpV6) { this.allowIpV6 = allowIpV6; }
		public boolean isAlwaysAddDns() { return alwaysAddDns; }
		public void setAlwaysAddDns(boolean alwaysAddDns) { this.alwaysAddDns = alwaysAddDns; }
		public long getBondingPauseNetworkIdleMS() { return bondingPauseNetworkIdleMS; }
		public void setBondingPauseNetworkIdleMS(long bondingPauseNetworkIdleMS) { this.bondingPauseNetworkIdleMS = bondingPauseNetworkIdleMS; }
		public long getBondingPauseReevaluateWaitMS() { return bondingPauseReevaluateWaitMS; }
		public void setBondingPauseReevaluateWaitMS(long bondingPauseReevaluateWaitMS) { this.bondingPauseReevaluateWaitMS = bondingPauseReevaluateWaitMS; }
		public long getBondingPauseMaxWaitMS() { return bondingPauseMaxWaitMS; }
		public void setBondingPauseMaxWaitMS(long bondingPauseMaxWaitMS) { this.bondingPauseMaxWaitMS = bondingPauseMaxWaitMS; }
		public long getResumeAfterExitDelayMS() { return resumeAfterExitDelayMS; }
		public void setResumeAfterExitDelayMS(long resumeAfterExitDelayMS) { this.resumeAfterExitDelayMS = resumeAfterExitDelayMS; }
		public String getSessionName() { return sessionName; }
		public void setSessionName(String sessionName) { this.sessionName = sessionName; }
		public String[] getResumeDelayModels() { return resumeDelayModels; }
		public void setResumeDelayModels(String[] resumeDelayModels) { this.resumeDelayModels = resumeDelayModels; }

		/** True when the device model is one that needs a pause before the VPN restarts. */
		public boolean shouldUseResumeDelay(String model) {
			return model != null && resumeDelayModels != null && Arrays.asList(resumeDelayModels).contains(model);
		}

		@Override
		public void validate() throws IllegalArgumentException {
			if (mtu < 576) {
				throw new IllegalArgumentException("vpn.mtu too small: " + mtu);
			}
			if (deferredPacketConfig != null) {
				deferredPacketConfig.validate();
			}
		}
	}



	/** Whether to check the certificates of TLS connections for interception. */
	public static class MitmConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private boolean verifyMITM = false;

		public boolean isVerifyMITM() { return verifyMITM; }
		public void setVerifyMITM(boolean verifyMITM) { this.verifyMITM = verifyMITM; }

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	/** Noticing open Wi-Fi networks and offering to secure them. */
	public static class OpenWifiDetectionConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private boolean enabled = false;
		private String connectConfirmation = "";

		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
		public String getConnectConfirmation() { return connectConfirmation; }
		public void setConnectConfirmation(String connectConfirmation) { this.connectConfirmation = connectConfirmation; }

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	/** Which apps and hosts may use which networks. */
	public static class RestrictNetworkConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private boolean wifi = false;
		private boolean cellular = false;
		private String[] appWhitelist;
		private String[] appBlacklist = new String[0];
		private String hostWhitelistRegex;
		private String hostBlacklistRegex;

		public boolean isWifi() { return wifi; }
		public void setWifi(boolean wifi) { this.wifi = wifi; }
		public boolean isCellular() { return cellular; }
		public void setCellular(boolean cellular) { this.cellular = cellular; }
		public String[] getAppWhitelist() { return appWhitelist; }
		public void setAppWhitelist(String[] appWhitelist) { this.appWhitelist = appWhitelist; }
		public String[] getAppBlacklist() { return appBlacklist; }
		public void setAppBlacklist(String[] appBlacklist) { this.appBlacklist = appBlacklist; }
		public String getHostWhitelistRegex() { return hostWhitelistRegex; }
		public void setHostWhitelistRegex(String hostWhitelistRegex) { this.hostWhitelistRegex = hostWhitelistRegex; }
		public String getHostBlacklistRegex() { return hostBlacklistRegex; }
		public void setHostBlacklistRegex(String hostBlacklistRegex) { this.hostBlacklistRegex = hostBlacklistRegex; }

		@Override
		public void validate() throws IllegalArgumentException {
			if (hostWhitelistRegex != null) Pattern.compile(hostWhitelistRegex);
			if (hostBlacklistRegex != null) Pattern.compile(hostBlacklistRegex);
		}
	}

	/** The product features switched on for this build. */
	public static class FeatureConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private boolean secureEnabled = true;
		private boolean optimizeEnabled = true;
		private boolean bondEnabled = true;
		private boolean blockEnabled = true;

		public boolean isSecureEnabled() { return secureEnabled; }
		public void setSecureEnabled(boolean secureEnabled) { this.secureEnabled = secureEnabled; }
		public boolean isOptimizeEnabled() { return optimizeEnabled; }
		public void setOptimizeEnabled(boolean optimizeEnabled) { this.optimizeEnabled = optimizeEnabled; }
		public boolean isBondEnabled() { return bondEnabled; }
		public void setBondEnabled(boolean bondEnabled) { this.bondEnabled = bondEnabled; }
		public boolean isBlockEnabled() { return blockEnabled; }
		public void setBlockEnabled(boolean blockEnabled) { this.blockEnabled = blockEnabled; }

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	/** How often the add-security notification may be passed over. */
	public static class NotificationsConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private int addSecurityInsecureNetworkProceedWithoutTimes = 3;
		private int addSecuritySecureNetworkProceedWithoutTimes = 3;

		public int getAddSecurityInsecureNetworkProceedWithoutTimes() { return addSecurityInsecureNetworkProceedWithoutTimes; }
		public void setAddSecurityInsecureNetworkProceedWithoutTimes(int times) { this.addSecurityInsecureNetworkProceedWithoutTimes = times; }
		public int getAddSecuritySecureNetworkProceedWithoutTimes() { return addSecuritySecureNetworkProceedWithoutTimes; }
		public void setAddSecuritySecureNetworkProceedWithoutTimes(int times) { this.addSecuritySecureNetworkProceedWithoutTimes = times; }

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	/** The notice shown when the data whitelist changes. */
	public static class OptimizeWhitelistUpdateConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private boolean enabled = false;
		private String notificationDialogTitle = "";

		public boolean getEnabled() { return enabled; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
		public String getNotificationDialogTitle() { return notificationDialogTitle; }
		public void setNotificationDialogTitle(String notificationDialogTitle) { this.notificationDialogTitle = notificationDialogTitle; }

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	/** Ports dropped in the VPN, for all apps ("*") or per app name. */
	public static class PortBlockConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private Map<String, int[]> blockedPorts = new HashMap<String, int[]>();

		public Map<String, int[]> getBlockedPorts() { return blockedPorts; }
		public void setBlockedPorts(Map<String, int[]> blockedPorts) { this.blockedPorts = blockedPorts; }

		public boolean isBlocked(int port) {
			return isBlocked("*", port);
		}

		public boolean isBlocked(String appName, int port) {
			return contains(blockedPorts.get("*"), port) || contains(blockedPorts.get(appName), port);
		}

		private static boolean contains(int[] ports, int port) {
			if (ports != null) {
				for (int p : ports) {
					if (p == port) return true;
				}
			}
			return false;
		}

		@Override
		public void validate() throws IllegalArgumentException {
			if (blockedPorts == null) {
				throw new IllegalArgumentException("blockedPorts missing");
			}
		}
	}

	/** A probe for a captive portal: the URL fetched and the answer an open network gives. */
	public static class CaptivePortalCheckConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private String url = "http://127.0.0.1:8080/generate_204";
		private Map<String, String> requestHeaders;
		private int connectTimeout = 5000;
		private int requestTimeout = 5000;
		private int expectedStatus = 204;
		private String expectedBodyPattern;
		private boolean stopOnMatch = false;

		public String getUrl() { return url; }
		public void setUrl(String url) { this.url = url; }
		public Map<String, String> getRequestHeaders() { return requestHeaders; }
		public void setRequestHeaders(Map<String, String> requestHeaders) { this.requestHeaders = requestHeaders; }
		public int getConnectTimeout() { return connectTimeout; }
		public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
		public int getRequestTimeout() { return requestTimeout; }
		public void setRequestTimeout(int requestTimeout) { this.requestTimeout = requestTimeout; }
		public int getExpectedStatus() { return expectedStatus; }
		public void setExpectedStatus(int expectedStatus) { this.expectedStatus = expectedStatus; }
		public String getExpectedBodyPattern() { return expectedBodyPattern; }
		public void setExpectedBodyPattern(String expectedBodyPattern) { this.expectedBodyPattern = expectedBodyPattern; }
		public boolean isStopOnMatch() { return stopOnMatch; }
		public void setStopOnMatch(boolean stopOnMatch) { this.stopOnMatch = stopOnMatch; }

		/** True when the response is the one an open network gives (status, and body when a pattern is set). */
		public boolean isMatch(HttpResponse response) {
			if (response.getStatusLine().getStatusCode() != expectedStatus) {
				return false;
			}
			return expectedBodyPattern == null
					|| Pattern.compile(expectedBodyPattern, Pattern.DOTALL).matcher(response.getBodyString()).find();
		}

		@Override
		public void validate() throws IllegalArgumentException {
			if (url == null || url.isEmpty()) {
				throw new IllegalArgumentException("captive portal check without url");
			}
		}
	}

	private boolean saveToSdCard = false;
	private boolean enableOnReboot = true;
	private String logLevel = "WARN";
	private boolean enabledDefault = true;
	private int dynamicCacheTotalSizePercentDefault = 0;
	private boolean enableChromeDataCompressionProxyCaching = false;
	private boolean showNotificationBar = true;
	private boolean perSiteShowing = false;
	private boolean useProcReader = false;
	private boolean postUsageStatsDefault = false;
	private boolean statsEnabled = false;
	private boolean autoUpdate = false;
	private String serverRegion = "AUTO";
	private boolean wifiVideoThrottlingEnabled = false;
	private String maxKbps = "0";
	private String debugMode = "0"; // DebugMode ordinal, as every DEBUG_MODE reader parses it
	private boolean licenseActive = false;
	private boolean duplicateResponseDetection = false;
	private boolean hideDataSaver = false;
	private boolean hideSafeWeb = false;
	private boolean hideValroVo = false;
	private boolean hideWifiBoost = false;
	private boolean wifiPrivacy = false;
	private boolean autoSecureMode = false;
	private boolean activateValroVoPurchasing = false;
	private int networksToSecureLevel = 0;
	private boolean allowWifiCompression = false;
	private long updateNotificationIntervalTime = 604800000L;
	private long freePeriod = 0L;
	private String downloadUrl = "http://127.0.0.1:8080/";
	private String upgradeDownloadUrl = "http://127.0.0.1:8080/";
	private String problemReportServerAddress = "127.0.0.1";
	private int problemReportServerPort = 8080;
	private String problemReportServerPostHandler = "/pr";
	private boolean problemReportSSL = false;
	private long problemReportMaxFileSize = 5242880L;
	private boolean forwardAllCellularTraffic = false;
	private boolean protectSecureWifis = false;
	private boolean autoWhitelistSecureWifis = false;
	private boolean wifiCaching = false;
	private long managementConsoleRequestInterval = 3600000L;
	private int managementConsoleRequestTimeout = 30000;
	private int managementConsolePort = 8080;
	private int managementConsoleSSLPort = 8443;
	private boolean useSSL = false;
	private int managementConsoleAgentVersion = 1;
	private String managementConsoleOwnerGuid = "";
	private int mmcMinIntervalCellular = 3600;
	private long mmcRegistrationWaitTimeoutMillis = 30000L;
	private String mmcClientDisableMessage = "";
	private boolean placeShifting = false;
	private long connPollerAlarmInterval = 900000L;
	private long updateCheckMinutes = 1440L;
	private long activityDetectionIntervalMillis = 60000L;
	private boolean enableActivityDetection = false;
	private long autoReenableDelayMillis = 300000L;
	private boolean autoBaseDefault = true;
	private double bandwidthMultiplier = 1.0;
	private String[] browserApps = new String[0];
	private String browserUserAgentRegEx = "(?i).*(mozilla|opera).*";
	private int browserStatsSummaryInterval = 3600;
	private long cacheUsageConsistencyCheckIntervalMS = 86400000L;
	private long cacheUsageMaxLastAccessTimeAgeSeconds = 2592000L;
	private int cacheWarnPercent = 90;
	private long cachedResponseFilesAgeDifferenceThreshold = 0L;
	private String captivePortalUrlStr = "http://127.0.0.1:8080/generate_204";
	private long checkForProblemReportMillis = 3600000L;
	private long checkLicenseBeforeExpirationTimeInMillis = 86400000L;
	private String chromeUserAgentRegEx = ".*Chrome.*";
	private long communicationErrorRetryIntervalInMillis = 3600000L;
	private String[] customDNSProviderNames = new String[0];
	private String[] customDNSProviderPrimaryIPs = new String[0];
	private String[] customDNSProviderSecondaryIPs = new String[0];
	private long dataUsageReportingInterval = 3600000L;
	private int dataUsageResourceTrackingTopSiteLimit = 10;
	private int dataUsageStatisticsCutoffDays = 31;
	private boolean dataUsageStatsEnabled = true;
	private String brand = "";
	private String partner = "";
	private boolean dcpForwardingEnabledDefaultUserSetting = false;
	private long delayForShowingVpnPromptMs = 1000L;
	private long disabledSoftwareUpdateCheckIntervalMillis = 86400000L;
	private long dynamicCacheAllocationInterval = 86400000L;
	private int dynamicCacheDefaultMaxMB = 50;
	private int dynamicCacheDomainFreshnessHours = 72;
	private int dynamicCacheMaxAccountCount = 50;
	private int dynamicCacheMinAccountCount = 5;
	private int dynamicCacheMinSizeMB = 5;
	private int dynamicCacheMinTargetSizeMB = 20;
	private long dynamicCacheRankedAccountLogIntervalMS = 86400000L;
	private long EULAShowDelayMs = 0L;
	private boolean enableDatafileContentDisposition = false;
	private boolean enableDatafileUrl = false;
	private String enableGpsPrompt = "";
	private Map<String, String> excludedAppsVpn = new HashMap<String, String>();
	private long expiredUpdateCheckIntervalMillis = 3600000L;
	private String foregroundNotificationText = "";
	private int freeSpaceReductionThresholdMB = 100;
	private long healthCheckTimeoutMs = 10000L;
	private long heartbeatScreenOffInterval = 900000L;
	private long heartbeatScreenOnInterval = 300000L;
	private String[] incompatibleApps = new String[0];
	private String[] incompatibleForegroundApps = new String[0];
	private String[] incompatibleInstalledApps = new String[0];
	private String[] ipv6BlacklistedModels = new String[0];
	private long internalDcpPollingDelay = 60000L;
	private String jsonUrl = "";
	private long licenseCheckIntervalBeforeExpirationInMillis = 86400000L;
	private long iTuneslicenseCheckIntervalBeforeExpirationInMillis = 86400000L;
	private long licenseResubscribeAttemptIntervalInMillis = 86400000L;
	private int locationRequestMaxUpdates = 1;
	private long locationRequestTimeoutMS = 30000L;
	private int maxConnectionRetries = 3;
	private int maxEventLogQueueSize = 100;
	private int maxLogFiles = 5;
	private int maxServerQuotaRange = 30;
	private long maxSize = 500L;
	private int minFreeSpaceMB = 50;
	private long minVideoSizeThreshold = 0L;
	private Boolean mmcApprovePostDetailedStatsDefault;
	private String modelNameOverride;
	private boolean multiLanguageCache = false;
	private String naiDomain = "localhost";
	private Map<String, String> oemWhitelist = new HashMap<String, String>();
	private Map<String, String> alternateConnectHosts = new HashMap<String, String>();
	private String[] alternateConnectBlacklistHosts = new String[0];
	private Map<String, String> blockedAddresses;
	private String pb1;
	private String pb2;
	private String pb3;
	private String pb4;
	private String pb5;
	private String pbk;
	private Map<Integer, String> procReaderSystemProcesses = new HashMap<Integer, String>();
	private long proxyManagerAlarmInterval = 900000L;
	private int proxyPort = 8888;
	private long retryPurchaseSyncDelay = 60000L;
	private int retryPurchaseSyncTimes = 3;
	private int secondsBeforeNewWifiSession = 300;
	private boolean send502Response = false;
	private int sessionRevalidationIntervalHours = 24;
	private long shutdownFrequencyDisablePeriodMillis = 3600000L;
	private int shutdownFrequencyDisableThreshold = 10;
	private int unexpectedInitializationDisableThreshold = 10;
	private long unexpectedInitializationDisablePeriodMillis = 3600000L;
	private int socVerificationIntevalDays = 30;
	private int sqlimit = 100;
	private long statusCheckMillis = 3600000L;
	private Map<String, String> supportedBillingMethods = new HashMap<String, String>();
	private int testIntervalMinOffline = 0;
	private String[] throttledContentTypes;
	private int[] throttledRates = new int[0];
	private int updateNotificationMaxShowTimes = 3;
	private long updateWaitTime = 60000L;
	private String userAgent = "Mozilla/5.0 (Linux; Android)";
	private String userDir = "";
	private int vpnRestartDelay = 1000;
	private long vpnThreadWaitMS = 5000L;
	private int wifiSessionsReportingPeriodDays = 30;
	private boolean accountFallbackOfflineEnabled = false;
	private boolean accountFallbackOnlineOnly = false;
	private boolean allowTethering = true;
	private boolean browserCheckResponseFilesAgeDifference = false;
	private boolean callMmcOverWiFiOnly = false;
	private boolean callMmcWhenRoaming = false;
	private boolean collectUsername = false;
	private boolean collectionMode = false;
	private boolean domainAccountMatchMode = false;
	private boolean enableProblemReport = true;
	private boolean excludeSelfVpn = true;
	private boolean obfuscateStatUrls = false;
	private boolean postIpAddressToMmc = false;
	private boolean postMmcAccountStats = false;
	private boolean postPhoneNumberToMmc = false;
	private boolean postPhoneNumberToMmcWhenDisabled = false;
	private boolean postStatsToMmcOverWifiOnly = false;
	private boolean postSystemInfoToMmc = false;
	private boolean prDumpAppStats = false;
	private boolean prDumpSysStats = false;
	private boolean promptAccessFineLocation = false;
	private boolean promptReadPhoneState = false;
	private boolean promptUsageAccess = false;
	private boolean reportSyncStats = false;
	private boolean returnCachedHeaders = false;
	private boolean send502ResponseForTunnel = false;
	private boolean sendDcpDisableBroadcast = false;
	private boolean showHiddenSettings = false;
	private boolean skipYamlUpdate = false;
	private boolean softwareUpdateWifiOnly = false;
	private boolean trackWifiApLocation = false;
	private boolean useAkamaiWebApi = false;
	private boolean vpnOperatingMode = true;
	private boolean vpnResumePermissionPrompt = false;
	private boolean usePersistentConnections = true;
	private DbConfig db = new DbConfig();
	private VpnConfig vpn = new VpnConfig();
	private MitmConfig mitmConfig = new MitmConfig();
	private OpenWifiDetectionConfig openWifiDetectionConfig = new OpenWifiDetectionConfig();
	private RestrictNetworkConfig restrictNetworkConfig = new RestrictNetworkConfig();
	private FeatureConfig feature = new FeatureConfig();
	private NotificationsConfig notifications = new NotificationsConfig();
	private OptimizeWhitelistUpdateConfig optimizeWhitelistUpdateConfig;
	private PortBlockConfig tcpBlockConfig = new PortBlockConfig();
	private PortBlockConfig udpBlockConfig = new PortBlockConfig();
	private SimpleDialogConfig usagePermissionPromptConfig = new SimpleDialogConfig();
	private AccountInfoConfig accountInfoConfig = new AccountInfoConfig();
	private AkamaiWebApiConfig akamaiWebApi = new AkamaiWebApiConfig();
	private Map<String, BandwidthManagementConfig> bandwidthManagement;
	private BlacklistConfig blacklistConfig = new BlacklistConfig();
	private DlpBillingConfig dlpBilling = new DlpBillingConfig();
	private ExternalLinks externalLinks = new ExternalLinks();
	private MccMncBrandsConfig mccMncBrandsConfig = new MccMncBrandsConfig();
	private MmcConfig mmcConfig = new MmcConfig();
	private ActivationEmailConfig activationEmailConfig = new ActivationEmailConfig();
	private BrandingConfig brandingConfig = new BrandingConfig();
	private ByteBufferPoolConfig byteBufferPoolConfig = new ByteBufferPoolConfig();
	private PacketTunnelConfig packetTunnel = new PacketTunnelConfig();
	private SimRestrictionConfig simRestrictionConfig = new SimRestrictionConfig();
	private UserMessagingConfig userMessagingConfig = new UserMessagingConfig();
	private CaptivePortalCheckConfig[] captivePortalChecks = { new CaptivePortalCheckConfig() };
	private BillingConfig billingConfig = new BillingConfig();
	private CacheResponseConfig clientAccessPolicy;
	private CacheResponseConfig crossDomain;
	private DataCompressionProxyForwardingConfig dcpForwarding = new DataCompressionProxyForwardingConfig();
	private DataCompressionProxyForwardingAlternateConfig[] dcpForwardingAlternates;
	private WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();
	private DataWhitelistAppConfig[] optimizeAppsWhitelist;
	private DataWhitelistDomainConfig[] optimizeDomainsWhitelist;
	private DiagnosticsConfig diagnosticsConfig = new DiagnosticsConfig();
	private DnsConfig dns = new DnsConfig();
	private FeatureUIConfig featureUI = new FeatureUIConfig();
	private FenraNixDetectionConfig fenraNixDetectionConfig = new FenraNixDetectionConfig();
	private MenuConfig menuConfig = new MenuConfig();
	private RequestResponseConfig[] stubbedRequests;
	private RequestResponseConfig[] chromeDataCompressionProxyCanaryStubs;
	private SetupWizardConfig setupWizardConfig = new SetupWizardConfig();
	private WifiBondingConfig wifiBonding = new WifiBondingConfig();
	private CacheLookupConfig cacheLookup = new CacheLookupConfig();
	private NewFeatureConfig newFeatureConfig;
	private OptimizeConfig optimizeConfig = new OptimizeConfig();
	private Map<String, PermissionRequestDialogConfig> permissionRequestDialogs = new HashMap<String, PermissionRequestDialogConfig>();
	private ProblemReportConfig problemReportConfig = new ProblemReportConfig();
	private SSIDSettingsConfig ssidSettingsConfig = new SSIDSettingsConfig();
	private SSWFWebConfig sswfWebConfig = new SSWFWebConfig();
	private SwfUiConfig swfUiConfig = new SwfUiConfig();
	private ToggleEnabledUIConfig toggleEnabledUIConfig = new ToggleEnabledUIConfig();
	private TrialConfig trial = new TrialConfig();
	private RequestMatcherConfig[] heuristicCacheLifetimeRequests;


	public boolean isSaveToSdCard() {
		return this.saveToSdCard;
	}

	public void setSaveToSdCard(boolean saveToSdCard) {
		this.saveToSdCard = saveToSdCard;
	}

	public boolean isEnableOnReboot() {
		return this.enableOnReboot;
	}

	public void setEnableOnReboot(boolean enableOnReboot) {
		this.enableOnReboot = enableOnReboot;
	}

	public String getLogLevel() {
		return this.logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public boolean isEnabledDefault() {
		return this.enabledDefault;
	}

	public void setEnabledDefault(boolean enabledDefault) {
		this.enabledDefault = enabledDefault;
	}

	public int getDynamicCacheTotalSizePercentDefault() {
		return this.dynamicCacheTotalSizePercentDefault;
	}

	public void setDynamicCacheTotalSizePercentDefault(int dynamicCacheTotalSizePercentDefault) {
		this.dynamicCacheTotalSizePercentDefault = dynamicCacheTotalSizePercentDefault;
	}

	public boolean isEnableChromeDataCompressionProxyCaching() {
		return this.enableChromeDataCompressionProxyCaching;
	}

	public void setEnableChromeDataCompressionProxyCaching(boolean enableChromeDataCompressionProxyCaching) {
		this.enableChromeDataCompressionProxyCaching = enableChromeDataCompressionProxyCaching;
	}

	public boolean isShowNotificationBar() {
		return this.showNotificationBar;
	}

	public void setShowNotificationBar(boolean showNotificationBar) {
		this.showNotificationBar = showNotificationBar;
	}

	public boolean isPerSiteShowing() {
		return this.perSiteShowing;
	}

	public void setPerSiteShowing(boolean perSiteShowing) {
		this.perSiteShowing = perSiteShowing;
	}

	public boolean isUseProcReader() {
		return this.useProcReader;
	}

	public void setUseProcReader(boolean useProcReader) {
		this.useProcReader = useProcReader;
	}

	public boolean isPostUsageStatsDefault() {
		return this.postUsageStatsDefault;
	}

	public void setPostUsageStatsDefault(boolean postUsageStatsDefault) {
		this.postUsageStatsDefault = postUsageStatsDefault;
	}

	public boolean getStatsEnabled() {
		return this.statsEnabled;
	}

	public void setStatsEnabled(boolean statsEnabled) {
		this.statsEnabled = statsEnabled;
	}

	public boolean isAutoUpdate() {
		return this.autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public String getServerRegion() {
		return this.serverRegion;
	}

	public void setServerRegion(String serverRegion) {
		this.serverRegion = serverRegion;
	}

	public boolean isWifiVideoThrottlingEnabled() {
		return this.wifiVideoThrottlingEnabled;
	}

	public void setWifiVideoThrottlingEnabled(boolean wifiVideoThrottlingEnabled) {
		this.wifiVideoThrottlingEnabled = wifiVideoThrottlingEnabled;
	}

	public String getMaxKbps() {
		return this.maxKbps;
	}

	public void setMaxKbps(String maxKbps) {
		this.maxKbps = maxKbps;
	}

	public String getDebugMode() {
		return this.debugMode;
	}

	public void setDebugMode(String debugMode) {
		this.debugMode = debugMode;
	}

	public boolean getLicenseActive() {
		return this.licenseActive;
	}

	public void setLicenseActive(boolean licenseActive) {
		this.licenseActive = licenseActive;
	}

	public boolean isDuplicateResponseDetection() {
		return this.duplicateResponseDetection;
	}

	public void setDuplicateResponseDetection(boolean duplicateResponseDetection) {
		this.duplicateResponseDetection = duplicateResponseDetection;
	}

	public boolean isHideDataSaver() {
		return this.hideDataSaver;
	}

	public void setHideDataSaver(boolean hideDataSaver) {
		this.hideDataSaver = hideDataSaver;
	}

	public boolean isHideSafeWeb() {
		return this.hideSafeWeb;
	}

	public void setHideSafeWeb(boolean hideSafeWeb) {
		this.hideSafeWeb = hideSafeWeb;
	}

	public boolean isHideValroVo() {
		return this.hideValroVo;
	}

	public void setHideValroVo(boolean hideValroVo) {
		this.hideValroVo = hideValroVo;
	}

	public boolean isHideWifiBoost() {
		return this.hideWifiBoost;
	}

	public void setHideWifiBoost(boolean hideWifiBoost) {
		this.hideWifiBoost = hideWifiBoost;
	}

	public boolean isWifiPrivacy() {
		return this.wifiPrivacy;
	}

	public void setWifiPrivacy(boolean wifiPrivacy) {
		this.wifiPrivacy = wifiPrivacy;
	}

	public boolean getAutoSecureMode() {
		return this.autoSecureMode;
	}

	public void setAutoSecureMode(boolean autoSecureMode) {
		this.autoSecureMode = autoSecureMode;
	}

	public boolean isActivateValroVoPurchasing() {
		return this.activateValroVoPurchasing;
	}

	public void setActivateValroVoPurchasing(boolean activateValroVoPurchasing) {
		this.activateValroVoPurchasing = activateValroVoPurchasing;
	}

	public int getNetworksToSecureLevel() {
		return this.networksToSecureLevel;
	}

	public void setNetworksToSecureLevel(int networksToSecureLevel) {
		this.networksToSecureLevel = networksToSecureLevel;
	}

	public boolean getAllowWifiCompression() {
		return this.allowWifiCompression;
	}

	public void setAllowWifiCompression(boolean allowWifiCompression) {
		this.allowWifiCompression = allowWifiCompression;
	}

	public long getUpdateNotificationIntervalTime() {
		return this.updateNotificationIntervalTime;
	}

	public void setUpdateNotificationIntervalTime(long updateNotificationIntervalTime) {
		this.updateNotificationIntervalTime = updateNotificationIntervalTime;
	}

	public long getFreePeriod() {
		return this.freePeriod;
	}

	public void setFreePeriod(long freePeriod) {
		this.freePeriod = freePeriod;
	}

	public String getDownloadUrl() {
		return this.downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getUpgradeDownloadUrl() {
		return this.upgradeDownloadUrl;
	}

	public void setUpgradeDownloadUrl(String upgradeDownloadUrl) {
		this.upgradeDownloadUrl = upgradeDownloadUrl;
	}

	public String getProblemReportServerAddress() {
		return this.problemReportServerAddress;
	}

	public void setProblemReportServerAddress(String problemReportServerAddress) {
		this.problemReportServerAddress = problemReportServerAddress;
	}

	public int getProblemReportServerPort() {
		return this.problemReportServerPort;
	}

	public void setProblemReportServerPort(int problemReportServerPort) {
		this.problemReportServerPort = problemReportServerPort;
	}

	public String getProblemReportServerPostHandler() {
		return this.problemReportServerPostHandler;
	}

	public void setProblemReportServerPostHandler(String problemReportServerPostHandler) {
		this.problemReportServerPostHandler = problemReportServerPostHandler;
	}

	public boolean getProblemReportSSL() {
		return this.problemReportSSL;
	}

	public void setProblemReportSSL(boolean problemReportSSL) {
		this.problemReportSSL = problemReportSSL;
	}

	public long getProblemReportMaxFileSize() {
		return this.problemReportMaxFileSize;
	}

	public void setProblemReportMaxFileSize(long problemReportMaxFileSize) {
		this.problemReportMaxFileSize = problemReportMaxFileSize;
	}

	public boolean isForwardAllCellularTraffic() {
		return this.forwardAllCellularTraffic;
	}

	public void setForwardAllCellularTraffic(boolean forwardAllCellularTraffic) {
		this.forwardAllCellularTraffic = forwardAllCellularTraffic;
	}

	public boolean isProtectSecureWifis() {
		return this.protectSecureWifis;
	}

	public void setProtectSecureWifis(boolean protectSecureWifis) {
		this.protectSecureWifis = protectSecureWifis;
	}

	public boolean isAutoWhitelistSecureWifis() {
		return this.autoWhitelistSecureWifis;
	}

	public void setAutoWhitelistSecureWifis(boolean autoWhitelistSecureWifis) {
		this.autoWhitelistSecureWifis = autoWhitelistSecureWifis;
	}

	public boolean isWifiCaching() {
		return this.wifiCaching;
	}

	public void setWifiCaching(boolean wifiCaching) {
		this.wifiCaching = wifiCaching;
	}

	public long getManagementConsoleRequestInterval() {
		return this.managementConsoleRequestInterval;
	}

	public void setManagementConsoleRequestInterval(long managementConsoleRequestInterval) {
		this.managementConsoleRequestInterval = managementConsoleRequestInterval;
	}

	public int getManagementConsoleRequestTimeout() {
		return this.managementConsoleRequestTimeout;
	}

	public void setManagementConsoleRequestTimeout(int managementConsoleRequestTimeout) {
		this.managementConsoleRequestTimeout = managementConsoleRequestTimeout;
	}

	public int getManagementConsolePort() {
		return this.managementConsolePort;
	}

	public void setManagementConsolePort(int managementConsolePort) {
		this.managementConsolePort = managementConsolePort;
	}

	public int getManagementConsoleSSLPort() {
		return this.managementConsoleSSLPort;
	}

	public void setManagementConsoleSSLPort(int managementConsoleSSLPort) {
		this.managementConsoleSSLPort = managementConsoleSSLPort;
	}

	public boolean getUseSSL() {
		return this.useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public int getManagementConsoleAgentVersion() {
		return this.managementConsoleAgentVersion;
	}

	public void setManagementConsoleAgentVersion(int managementConsoleAgentVersion) {
		this.managementConsoleAgentVersion = managementConsoleAgentVersion;
	}

	public String getManagementConsoleOwnerGuid() {
		return this.managementConsoleOwnerGuid;
	}

	public void setManagementConsoleOwnerGuid(String managementConsoleOwnerGuid) {
		this.managementConsoleOwnerGuid = managementConsoleOwnerGuid;
	}

	public int getMmcMinIntervalCellular() {
		return this.mmcMinIntervalCellular;
	}

	public void setMmcMinIntervalCellular(int mmcMinIntervalCellular) {
		this.mmcMinIntervalCellular = mmcMinIntervalCellular;
	}

	public long getMmcRegistrationWaitTimeoutMillis() {
		return this.mmcRegistrationWaitTimeoutMillis;
	}

	public void setMmcRegistrationWaitTimeoutMillis(long mmcRegistrationWaitTimeoutMillis) {
		this.mmcRegistrationWaitTimeoutMillis = mmcRegistrationWaitTimeoutMillis;
	}

	public String getMmcClientDisableMessage() {
		return this.mmcClientDisableMessage;
	}

	public void setMmcClientDisableMessage(String mmcClientDisableMessage) {
		this.mmcClientDisableMessage = mmcClientDisableMessage;
	}

	public boolean isPlaceShifting() {
		return this.placeShifting;
	}

	public void setPlaceShifting(boolean placeShifting) {
		this.placeShifting = placeShifting;
	}

	public long getConnPollerAlarmInterval() {
		return this.connPollerAlarmInterval;
	}

	public void setConnPollerAlarmInterval(long connPollerAlarmInterval) {
		this.connPollerAlarmInterval = connPollerAlarmInterval;
	}

	public long getUpdateCheckMinutes() {
		return this.updateCheckMinutes;
	}

	public void setUpdateCheckMinutes(long updateCheckMinutes) {
		this.updateCheckMinutes = updateCheckMinutes;
	}

	public long getActivityDetectionIntervalMillis() {
		return this.activityDetectionIntervalMillis;
	}

	public void setActivityDetectionIntervalMillis(long activityDetectionIntervalMillis) {
		this.activityDetectionIntervalMillis = activityDetectionIntervalMillis;
	}

	public boolean isEnableActivityDetection() {
		return this.enableActivityDetection;
	}

	public void setEnableActivityDetection(boolean enableActivityDetection) {
		this.enableActivityDetection = enableActivityDetection;
	}

	public long getAutoReenableDelayMillis() {
		return this.autoReenableDelayMillis;
	}

	public void setAutoReenableDelayMillis(long autoReenableDelayMillis) {
		this.autoReenableDelayMillis = autoReenableDelayMillis;
	}

	public boolean getAutoBaseDefault() {
		return this.autoBaseDefault;
	}

	public void setAutoBaseDefault(boolean autoBaseDefault) {
		this.autoBaseDefault = autoBaseDefault;
	}

	public double getBandwidthMultiplier() {
		return this.bandwidthMultiplier;
	}

	public void setBandwidthMultiplier(double bandwidthMultiplier) {
		this.bandwidthMultiplier = bandwidthMultiplier;
	}

	public String[] getBrowserApps() {
		return this.browserApps;
	}

	public void setBrowserApps(String[] browserApps) {
		this.browserApps = browserApps;
	}

	public String getBrowserUserAgentRegEx() {
		return this.browserUserAgentRegEx;
	}

	public void setBrowserUserAgentRegEx(String browserUserAgentRegEx) {
		this.browserUserAgentRegEx = browserUserAgentRegEx;
	}

	public int getBrowserStatsSummaryInterval() {
		return this.browserStatsSummaryInterval;
	}

	public void setBrowserStatsSummaryInterval(int browserStatsSummaryInterval) {
		this.browserStatsSummaryInterval = browserStatsSummaryInterval;
	}

	public long getCacheUsageConsistencyCheckIntervalMS() {
		return this.cacheUsageConsistencyCheckIntervalMS;
	}

	public void setCacheUsageConsistencyCheckIntervalMS(long cacheUsageConsistencyCheckIntervalMS) {
		this.cacheUsageConsistencyCheckIntervalMS = cacheUsageConsistencyCheckIntervalMS;
	}

	public long getCacheUsageMaxLastAccessTimeAgeSeconds() {
		return this.cacheUsageMaxLastAccessTimeAgeSeconds;
	}

	public void setCacheUsageMaxLastAccessTimeAgeSeconds(long cacheUsageMaxLastAccessTimeAgeSeconds) {
		this.cacheUsageMaxLastAccessTimeAgeSeconds = cacheUsageMaxLastAccessTimeAgeSeconds;
	}

	public int getCacheWarnPercent() {
		return this.cacheWarnPercent;
	}

	public void setCacheWarnPercent(int cacheWarnPercent) {
		this.cacheWarnPercent = cacheWarnPercent;
	}

	public long getCachedResponseFilesAgeDifferenceThreshold() {
		return this.cachedResponseFilesAgeDifferenceThreshold;
	}

	public void setCachedResponseFilesAgeDifferenceThreshold(long cachedResponseFilesAgeDifferenceThreshold) {
		this.cachedResponseFilesAgeDifferenceThreshold = cachedResponseFilesAgeDifferenceThreshold;
	}

	public String getCaptivePortalUrlStr() {
		return this.captivePortalUrlStr;
	}

	public void setCaptivePortalUrlStr(String captivePortalUrlStr) {
		this.captivePortalUrlStr = captivePortalUrlStr;
	}

	public long getCheckForProblemReportMillis() {
		return this.checkForProblemReportMillis;
	}

	public void setCheckForProblemReportMillis(long checkForProblemReportMillis) {
		this.checkForProblemReportMillis = checkForProblemReportMillis;
	}

	public long getCheckLicenseBeforeExpirationTimeInMillis() {
		return this.checkLicenseBeforeExpirationTimeInMillis;
	}

	public void setCheckLicenseBeforeExpirationTimeInMillis(long checkLicenseBeforeExpirationTimeInMillis) {
		this.checkLicenseBeforeExpirationTimeInMillis = checkLicenseBeforeExpirationTimeInMillis;
	}

	public String getChromeUserAgentRegEx() {
		return this.chromeUserAgentRegEx;
	}

	public void setChromeUserAgentRegEx(String chromeUserAgentRegEx) {
		this.chromeUserAgentRegEx = chromeUserAgentRegEx;
	}

	public long getCommunicationErrorRetryIntervalInMillis() {
		return this.communicationErrorRetryIntervalInMillis;
	}

	public void setCommunicationErrorRetryIntervalInMillis(long communicationErrorRetryIntervalInMillis) {
		this.communicationErrorRetryIntervalInMillis = communicationErrorRetryIntervalInMillis;
	}

	public String[] getCustomDNSProviderNames() {
		return this.customDNSProviderNames;
	}

	public void setCustomDNSProviderNames(String[] customDNSProviderNames) {
		this.customDNSProviderNames = customDNSProviderNames;
	}

	public String[] getCustomDNSProviderPrimaryIPs() {
		return this.customDNSProviderPrimaryIPs;
	}

	public void setCustomDNSProviderPrimaryIPs(String[] customDNSProviderPrimaryIPs) {
		this.customDNSProviderPrimaryIPs = customDNSProviderPrimaryIPs;
	}

	public String[] getCustomDNSProviderSecondaryIPs() {
		return this.customDNSProviderSecondaryIPs;
	}

	public void setCustomDNSProviderSecondaryIPs(String[] customDNSProviderSecondaryIPs) {
		this.customDNSProviderSecondaryIPs = customDNSProviderSecondaryIPs;
	}

	public long getDataUsageReportingInterval() {
		return this.dataUsageReportingInterval;
	}

	public void setDataUsageReportingInterval(long dataUsageReportingInterval) {
		this.dataUsageReportingInterval = dataUsageReportingInterval;
	}

	public int getDataUsageResourceTrackingTopSiteLimit() {
		return this.dataUsageResourceTrackingTopSiteLimit;
	}

	public void setDataUsageResourceTrackingTopSiteLimit(int dataUsageResourceTrackingTopSiteLimit) {
		this.dataUsageResourceTrackingTopSiteLimit = dataUsageResourceTrackingTopSiteLimit;
	}

	public int getDataUsageStatisticsCutoffDays() {
		return this.dataUsageStatisticsCutoffDays;
	}

	public void setDataUsageStatisticsCutoffDays(int dataUsageStatisticsCutoffDays) {
		this.dataUsageStatisticsCutoffDays = dataUsageStatisticsCutoffDays;
	}

	public boolean isDataUsageStatsEnabled() {
		return this.dataUsageStatsEnabled;
	}

	public void setDataUsageStatsEnabled(boolean dataUsageStatsEnabled) {
		this.dataUsageStatsEnabled = dataUsageStatsEnabled;
	}

	public String getBrand() {
		return this.brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getPartner() {
		return this.partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public boolean getDcpForwardingEnabledDefaultUserSetting() {
		return this.dcpForwardingEnabledDefaultUserSetting;
	}

	public void setDcpForwardingEnabledDefaultUserSetting(boolean dcpForwardingEnabledDefaultUserSetting) {
		this.dcpForwardingEnabledDefaultUserSetting = dcpForwardingEnabledDefaultUserSetting;
	}

	public long getDelayForShowingVpnPromptMs() {
		return this.delayForShowingVpnPromptMs;
	}

	public void setDelayForShowingVpnPromptMs(long delayForShowingVpnPromptMs) {
		this.delayForShowingVpnPromptMs = delayForShowingVpnPromptMs;
	}

	public long getDisabledSoftwareUpdateCheckIntervalMillis() {
		return this.disabledSoftwareUpdateCheckIntervalMillis;
	}

	public void setDisabledSoftwareUpdateCheckIntervalMillis(long disabledSoftwareUpdateCheckIntervalMillis) {
		this.disabledSoftwareUpdateCheckIntervalMillis = disabledSoftwareUpdateCheckIntervalMillis;
	}

	public long getDynamicCacheAllocationInterval() {
		return this.dynamicCacheAllocationInterval;
	}

	public void setDynamicCacheAllocationInterval(long dynamicCacheAllocationInterval) {
		this.dynamicCacheAllocationInterval = dynamicCacheAllocationInterval;
	}

	public int getDynamicCacheDefaultMaxMB() {
		return this.dynamicCacheDefaultMaxMB;
	}

	public void setDynamicCacheDefaultMaxMB(int dynamicCacheDefaultMaxMB) {
		this.dynamicCacheDefaultMaxMB = dynamicCacheDefaultMaxMB;
	}

	public int getDynamicCacheDomainFreshnessHours() {
		return this.dynamicCacheDomainFreshnessHours;
	}

	public void setDynamicCacheDomainFreshnessHours(int dynamicCacheDomainFreshnessHours) {
		this.dynamicCacheDomainFreshnessHours = dynamicCacheDomainFreshnessHours;
	}

	public int getDynamicCacheMaxAccountCount() {
		return this.dynamicCacheMaxAccountCount;
	}

	public void setDynamicCacheMaxAccountCount(int dynamicCacheMaxAccountCount) {
		this.dynamicCacheMaxAccountCount = dynamicCacheMaxAccountCount;
	}

	public int getDynamicCacheMinAccountCount() {
		return this.dynamicCacheMinAccountCount;
	}

	public void setDynamicCacheMinAccountCount(int dynamicCacheMinAccountCount) {
		this.dynamicCacheMinAccountCount = dynamicCacheMinAccountCount;
	}

	public int getDynamicCacheMinSizeMB() {
		return this.dynamicCacheMinSizeMB;
	}

	public void setDynamicCacheMinSizeMB(int dynamicCacheMinSizeMB) {
		this.dynamicCacheMinSizeMB = dynamicCacheMinSizeMB;
	}

	public int getDynamicCacheMinTargetSizeMB() {
		return this.dynamicCacheMinTargetSizeMB;
	}

	public void setDynamicCacheMinTargetSizeMB(int dynamicCacheMinTargetSizeMB) {
		this.dynamicCacheMinTargetSizeMB = dynamicCacheMinTargetSizeMB;
	}

	public long getDynamicCacheRankedAccountLogIntervalMS() {
		return this.dynamicCacheRankedAccountLogIntervalMS;
	}

	public void setDynamicCacheRankedAccountLogIntervalMS(long dynamicCacheRankedAccountLogIntervalMS) {
		this.dynamicCacheRankedAccountLogIntervalMS = dynamicCacheRankedAccountLogIntervalMS;
	}

	public long getEULAShowDelayMs() {
		return this.EULAShowDelayMs;
	}

	public void setEULAShowDelayMs(long EULAShowDelayMs) {
		this.EULAShowDelayMs = EULAShowDelayMs;
	}

	public boolean getEnableDatafileContentDisposition() {
		return this.enableDatafileContentDisposition;
	}

	public void setEnableDatafileContentDisposition(boolean enableDatafileContentDisposition) {
		this.enableDatafileContentDisposition = enableDatafileContentDisposition;
	}

	public boolean getEnableDatafileUrl() {
		return this.enableDatafileUrl;
	}

	public void setEnableDatafileUrl(boolean enableDatafileUrl) {
		this.enableDatafileUrl = enableDatafileUrl;
	}

	public String getEnableGpsPrompt() {
		return this.enableGpsPrompt;
	}

	public void setEnableGpsPrompt(String enableGpsPrompt) {
		this.enableGpsPrompt = enableGpsPrompt;
	}

	public Map<String, String> getExcludedAppsVpn() {
		return this.excludedAppsVpn;
	}

	public void setExcludedAppsVpn(Map<String, String> excludedAppsVpn) {
		this.excludedAppsVpn = excludedAppsVpn;
	}

	public long getExpiredUpdateCheckIntervalMillis() {
		return this.expiredUpdateCheckIntervalMillis;
	}

	public void setExpiredUpdateCheckIntervalMillis(long expiredUpdateCheckIntervalMillis) {
		this.expiredUpdateCheckIntervalMillis = expiredUpdateCheckIntervalMillis;
	}

	public String getForegroundNotificationText() {
		return this.foregroundNotificationText;
	}

	public void setForegroundNotificationText(String foregroundNotificationText) {
		this.foregroundNotificationText = foregroundNotificationText;
	}

	public int getFreeSpaceReductionThresholdMB() {
		return this.freeSpaceReductionThresholdMB;
	}

	public void setFreeSpaceReductionThresholdMB(int freeSpaceReductionThresholdMB) {
		this.freeSpaceReductionThresholdMB = freeSpaceReductionThresholdMB;
	}

	public long getHealthCheckTimeoutMs() {
		return this.healthCheckTimeoutMs;
	}

	public void setHealthCheckTimeoutMs(long healthCheckTimeoutMs) {
		this.healthCheckTimeoutMs = healthCheckTimeoutMs;
	}

	public long getHeartbeatScreenOffInterval() {
		return this.heartbeatScreenOffInterval;
	}

	public void setHeartbeatScreenOffInterval(long heartbeatScreenOffInterval) {
		this.heartbeatScreenOffInterval = heartbeatScreenOffInterval;
	}

	public long getHeartbeatScreenOnInterval() {
		return this.heartbeatScreenOnInterval;
	}

	public void setHeartbeatScreenOnInterval(long heartbeatScreenOnInterval) {
		this.heartbeatScreenOnInterval = heartbeatScreenOnInterval;
	}

	public String[] getIncompatibleApps() {
		return this.incompatibleApps;
	}

	public void setIncompatibleApps(String[] incompatibleApps) {
		this.incompatibleApps = incompatibleApps;
	}

	public String[] getIncompatibleForegroundApps() {
		return this.incompatibleForegroundApps;
	}

	public void setIncompatibleForegroundApps(String[] incompatibleForegroundApps) {
		this.incompatibleForegroundApps = incompatibleForegroundApps;
	}

	public String[] getIncompatibleInstalledApps() {
		return this.incompatibleInstalledApps;
	}

	public void setIncompatibleInstalledApps(String[] incompatibleInstalledApps) {
		this.incompatibleInstalledApps = incompatibleInstalledApps;
	}

	public String[] getIpv6BlacklistedModels() {
		return this.ipv6BlacklistedModels;
	}

	public void setIpv6BlacklistedModels(String[] ipv6BlacklistedModels) {
		this.ipv6BlacklistedModels = ipv6BlacklistedModels;
	}

	public long getInternalDcpPollingDelay() {
		return this.internalDcpPollingDelay;
	}

	public void setInternalDcpPollingDelay(long internalDcpPollingDelay) {
		this.internalDcpPollingDelay = internalDcpPollingDelay;
	}

	public String getJsonUrl() {
		return this.jsonUrl;
	}

	public void setJsonUrl(String jsonUrl) {
		this.jsonUrl = jsonUrl;
	}

	public long getLicenseCheckIntervalBeforeExpirationInMillis() {
		return this.licenseCheckIntervalBeforeExpirationInMillis;
	}

	public void setLicenseCheckIntervalBeforeExpirationInMillis(long licenseCheckIntervalBeforeExpirationInMillis) {
		this.licenseCheckIntervalBeforeExpirationInMillis = licenseCheckIntervalBeforeExpirationInMillis;
	}

	public long getiTuneslicenseCheckIntervalBeforeExpirationInMillis() {
		return this.iTuneslicenseCheckIntervalBeforeExpirationInMillis;
	}

	public void setITuneslicenseCheckIntervalBeforeExpirationInMillis(long iTuneslicenseCheckIntervalBeforeExpirationInMillis) {
		this.iTuneslicenseCheckIntervalBeforeExpirationInMillis = iTuneslicenseCheckIntervalBeforeExpirationInMillis;
	}

	public long getLicenseResubscribeAttemptIntervalInMillis() {
		return this.licenseResubscribeAttemptIntervalInMillis;
	}

	public void setLicenseResubscribeAttemptIntervalInMillis(long licenseResubscribeAttemptIntervalInMillis) {
		this.licenseResubscribeAttemptIntervalInMillis = licenseResubscribeAttemptIntervalInMillis;
	}

	public int getLocationRequestMaxUpdates() {
		return this.locationRequestMaxUpdates;
	}

	public void setLocationRequestMaxUpdates(int locationRequestMaxUpdates) {
		this.locationRequestMaxUpdates = locationRequestMaxUpdates;
	}

	public long getLocationRequestTimeoutMS() {
		return this.locationRequestTimeoutMS;
	}

	public void setLocationRequestTimeoutMS(long locationRequestTimeoutMS) {
		this.locationRequestTimeoutMS = locationRequestTimeoutMS;
	}

	public int getMaxConnectionRetries() {
		return this.maxConnectionRetries;
	}

	public void setMaxConnectionRetries(int maxConnectionRetries) {
		this.maxConnectionRetries = maxConnectionRetries;
	}

	public int getMaxEventLogQueueSize() {
		return this.maxEventLogQueueSize;
	}

	public void setMaxEventLogQueueSize(int maxEventLogQueueSize) {
		this.maxEventLogQueueSize = maxEventLogQueueSize;
	}

	public int getMaxLogFiles() {
		return this.maxLogFiles;
	}

	public void setMaxLogFiles(int maxLogFiles) {
		this.maxLogFiles = maxLogFiles;
	}

	public int getMaxServerQuotaRange() {
		return this.maxServerQuotaRange;
	}

	public void setMaxServerQuotaRange(int maxServerQuotaRange) {
		this.maxServerQuotaRange = maxServerQuotaRange;
	}

	public long getMaxSize() {
		return this.maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public int getMinFreeSpaceMB() {
		return this.minFreeSpaceMB;
	}

	public void setMinFreeSpaceMB(int minFreeSpaceMB) {
		this.minFreeSpaceMB = minFreeSpaceMB;
	}

	public long getMinVideoSizeThreshold() {
		return this.minVideoSizeThreshold;
	}

	public void setMinVideoSizeThreshold(long minVideoSizeThreshold) {
		this.minVideoSizeThreshold = minVideoSizeThreshold;
	}

	public Boolean getMmcApprovePostDetailedStatsDefault() {
		return this.mmcApprovePostDetailedStatsDefault;
	}

	public void setMmcApprovePostDetailedStatsDefault(Boolean mmcApprovePostDetailedStatsDefault) {
		this.mmcApprovePostDetailedStatsDefault = mmcApprovePostDetailedStatsDefault;
	}

	public String getModelNameOverride() {
		return this.modelNameOverride;
	}

	public void setModelNameOverride(String modelNameOverride) {
		this.modelNameOverride = modelNameOverride;
	}

	public boolean getMultiLanguageCache() {
		return this.multiLanguageCache;
	}

	public void setMultiLanguageCache(boolean multiLanguageCache) {
		this.multiLanguageCache = multiLanguageCache;
	}

	public String getNaiDomain() {
		return this.naiDomain;
	}

	public void setNaiDomain(String naiDomain) {
		this.naiDomain = naiDomain;
	}

	public Map<String, String> getOemWhitelist() {
		return this.oemWhitelist;
	}

	public void setOemWhitelist(Map<String, String> oemWhitelist) {
		this.oemWhitelist = oemWhitelist;
	}

	public Map<String, String> getAlternateConnectHosts() {
		return this.alternateConnectHosts;
	}

	public void setAlternateConnectHosts(Map<String, String> alternateConnectHosts) {
		this.alternateConnectHosts = alternateConnectHosts;
	}

	public String[] getAlternateConnectBlacklistHosts() {
		return this.alternateConnectBlacklistHosts;
	}

	public void setAlternateConnectBlacklistHosts(String[] alternateConnectBlacklistHosts) {
		this.alternateConnectBlacklistHosts = alternateConnectBlacklistHosts;
	}

	public Map<String, String> getBlockedAddresses() {
		return this.blockedAddresses;
	}

	public void setBlockedAddresses(Map<String, String> blockedAddresses) {
		this.blockedAddresses = blockedAddresses;
	}

	public String getPb1() {
		return this.pb1;
	}

	public void setPb1(String pb1) {
		this.pb1 = pb1;
	}

	public String getPb2() {
		return this.pb2;
	}

	public void setPb2(String pb2) {
		this.pb2 = pb2;
	}

	public String getPb3() {
		return this.pb3;
	}

	public void setPb3(String pb3) {
		this.pb3 = pb3;
	}

	public String getPb4() {
		return this.pb4;
	}

	public void setPb4(String pb4) {
		this.pb4 = pb4;
	}

	public String getPb5() {
		return this.pb5;
	}

	public void setPb5(String pb5) {
		this.pb5 = pb5;
	}

	public String getPbk() {
		return this.pbk;
	}

	public void setPbk(String pbk) {
		this.pbk = pbk;
	}

	public Map<Integer, String> getProcReaderSystemProcesses() {
		return this.procReaderSystemProcesses;
	}

	public void setProcReaderSystemProcesses(Map<Integer, String> procReaderSystemProcesses) {
		this.procReaderSystemProcesses = procReaderSystemProcesses;
	}

	public long getProxyManagerAlarmInterval() {
		return this.proxyManagerAlarmInterval;
	}

	public void setProxyManagerAlarmInterval(long proxyManagerAlarmInterval) {
		this.proxyManagerAlarmInterval = proxyManagerAlarmInterval;
	}

	public int getProxyPort() {
		return this.proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public long getRetryPurchaseSyncDelay() {
		return this.retryPurchaseSyncDelay;
	}

	public void setRetryPurchaseSyncDelay(long retryPurchaseSyncDelay) {
		this.retryPurchaseSyncDelay = retryPurchaseSyncDelay;
	}

	public int getRetryPurchaseSyncTimes() {
		return this.retryPurchaseSyncTimes;
	}

	public void setRetryPurchaseSyncTimes(int retryPurchaseSyncTimes) {
		this.retryPurchaseSyncTimes = retryPurchaseSyncTimes;
	}

	public int getSecondsBeforeNewWifiSession() {
		return this.secondsBeforeNewWifiSession;
	}

	public void setSecondsBeforeNewWifiSession(int secondsBeforeNewWifiSession) {
		this.secondsBeforeNewWifiSession = secondsBeforeNewWifiSession;
	}

	public boolean getSend502Response() {
		return this.send502Response;
	}

	public void setSend502Response(boolean send502Response) {
		this.send502Response = send502Response;
	}

	public int getSessionRevalidationIntervalHours() {
		return this.sessionRevalidationIntervalHours;
	}

	public void setSessionRevalidationIntervalHours(int sessionRevalidationIntervalHours) {
		this.sessionRevalidationIntervalHours = sessionRevalidationIntervalHours;
	}

	public long getShutdownFrequencyDisablePeriodMillis() {
		return this.shutdownFrequencyDisablePeriodMillis;
	}

	public void setShutdownFrequencyDisablePeriodMillis(long shutdownFrequencyDisablePeriodMillis) {
		this.shutdownFrequencyDisablePeriodMillis = shutdownFrequencyDisablePeriodMillis;
	}

	public int getShutdownFrequencyDisableThreshold() {
		return this.shutdownFrequencyDisableThreshold;
	}

	public void setShutdownFrequencyDisableThreshold(int shutdownFrequencyDisableThreshold) {
		this.shutdownFrequencyDisableThreshold = shutdownFrequencyDisableThreshold;
	}

	public int getUnexpectedInitializationDisableThreshold() {
		return this.unexpectedInitializationDisableThreshold;
	}

	public void setUnexpectedInitializationDisableThreshold(int unexpectedInitializationDisableThreshold) {
		this.unexpectedInitializationDisableThreshold = unexpectedInitializationDisableThreshold;
	}

	public int getSocVerificationIntevalDays() {
		return this.socVerificationIntevalDays;
	}

	public void setSocVerificationIntevalDays(int socVerificationIntevalDays) {
		this.socVerificationIntevalDays = socVerificationIntevalDays;
	}

	public int getSqlimit() {
		return this.sqlimit;
	}

	public void setSqlimit(int sqlimit) {
		this.sqlimit = sqlimit;
	}

	public long getStatusCheckMillis() {
		return this.statusCheckMillis;
	}

	public void setStatusCheckMillis(long statusCheckMillis) {
		this.statusCheckMillis = statusCheckMillis;
	}

	public Map<String, String> getSupportedBillingMethods() {
		return this.supportedBillingMethods;
	}

	public void setSupportedBillingMethods(Map<String, String> supportedBillingMethods) {
		this.supportedBillingMethods = supportedBillingMethods;
	}

	public int getTestIntervalMinOffline() {
		return this.testIntervalMinOffline;
	}

	public void setTestIntervalMinOffline(int testIntervalMinOffline) {
		this.testIntervalMinOffline = testIntervalMinOffline;
	}

	public String[] getThrottledContentTypes() {
		return this.throttledContentTypes;
	}

	public void setThrottledContentTypes(String[] throttledContentTypes) {
		this.throttledContentTypes = throttledContentTypes;
	}

	public int[] getThrottledRates() {
		return this.throttledRates;
	}

	public void setThrottledRates(int[] throttledRates) {
		this.throttledRates = throttledRates;
	}

	public int getUpdateNotificationMaxShowTimes() {
		return this.updateNotificationMaxShowTimes;
	}

	public void setUpdateNotificationMaxShowTimes(int updateNotificationMaxShowTimes) {
		this.updateNotificationMaxShowTimes = updateNotificationMaxShowTimes;
	}

	public long getUpdateWaitTime() {
		return this.updateWaitTime;
	}

	public void setUpdateWaitTime(long updateWaitTime) {
		this.updateWaitTime = updateWaitTime;
	}

	public String getUserAgent() {
		return this.userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserDir() throws NotFoundException {
		if (this.userDir == null) throw new NotFoundException("userDir not configured");
		return this.userDir;
	}

	public void setUserDir(String userDir) {
		this.userDir = userDir;
	}

	public int getVpnRestartDelay() {
		return this.vpnRestartDelay;
	}

	public void setVpnRestartDelay(int vpnRestartDelay) {
		this.vpnRestartDelay = vpnRestartDelay;
	}

	public long getVpnThreadWaitMS() {
		return this.vpnThreadWaitMS;
	}

	public void setVpnThreadWaitMS(long vpnThreadWaitMS) {
		this.vpnThreadWaitMS = vpnThreadWaitMS;
	}

	public int getWifiSessionsReportingPeriodDays() {
		return this.wifiSessionsReportingPeriodDays;
	}

	public void setWifiSessionsReportingPeriodDays(int wifiSessionsReportingPeriodDays) {
		this.wifiSessionsReportingPeriodDays = wifiSessionsReportingPeriodDays;
	}

	public boolean isAccountFallbackOfflineEnabled() {
		return this.accountFallbackOfflineEnabled;
	}

	public void setAccountFallbackOfflineEnabled(boolean accountFallbackOfflineEnabled) {
		this.accountFallbackOfflineEnabled = accountFallbackOfflineEnabled;
	}

	public boolean isAccountFallbackOnlineOnly() {
		return this.accountFallbackOnlineOnly;
	}

	public void setAccountFallbackOnlineOnly(boolean accountFallbackOnlineOnly) {
		this.accountFallbackOnlineOnly = accountFallbackOnlineOnly;
	}

	public boolean isAllowTethering() {
		return this.allowTethering;
	}

	public void setAllowTethering(boolean allowTethering) {
		this.allowTethering = allowTethering;
	}

	public boolean isBrowserCheckResponseFilesAgeDifference() {
		return this.browserCheckResponseFilesAgeDifference;
	}

	public void setBrowserCheckResponseFilesAgeDifference(boolean browserCheckResponseFilesAgeDifference) {
		this.browserCheckResponseFilesAgeDifference = browserCheckResponseFilesAgeDifference;
	}

	public boolean isCallMmcOverWiFiOnly() {
		return this.callMmcOverWiFiOnly;
	}

	public void setCallMmcOverWiFiOnly(boolean callMmcOverWiFiOnly) {
		this.callMmcOverWiFiOnly = callMmcOverWiFiOnly;
	}

	public boolean isCallMmcWhenRoaming() {
		return this.callMmcWhenRoaming;
	}

	public void setCallMmcWhenRoaming(boolean callMmcWhenRoaming) {
		this.callMmcWhenRoaming = callMmcWhenRoaming;
	}

	public boolean isCollectUsername() {
		return this.collectUsername;
	}

	public void setCollectUsername(boolean collectUsername) {
		this.collectUsername = collectUsername;
	}

	public boolean isCollectionMode() {
		return this.collectionMode;
	}

	public void setCollectionMode(boolean collectionMode) {
		this.collectionMode = collectionMode;
	}

	public boolean isDomainAccountMatchMode() {
		return this.domainAccountMatchMode;
	}

	public void setDomainAccountMatchMode(boolean domainAccountMatchMode) {
		this.domainAccountMatchMode = domainAccountMatchMode;
	}

	public boolean isEnableProblemReport() {
		return this.enableProblemReport;
	}

	public void setEnableProblemReport(boolean enableProblemReport) {
		this.enableProblemReport = enableProblemReport;
	}

	public boolean isExcludeSelfVpn() {
		return this.excludeSelfVpn;
	}

	public void setExcludeSelfVpn(boolean excludeSelfVpn) {
		this.excludeSelfVpn = excludeSelfVpn;
	}

	public boolean isObfuscateStatUrls() {
		return this.obfuscateStatUrls;
	}

	public void setObfuscateStatUrls(boolean obfuscateStatUrls) {
		this.obfuscateStatUrls = obfuscateStatUrls;
	}

	public boolean isPostIpAddressToMmc() {
		return this.postIpAddressToMmc;
	}

	public void setPostIpAddressToMmc(boolean postIpAddressToMmc) {
		this.postIpAddressToMmc = postIpAddressToMmc;
	}

	public boolean isPostMmcAccountStats() {
		return this.postMmcAccountStats;
	}

	public void setPostMmcAccountStats(boolean postMmcAccountStats) {
		this.postMmcAccountStats = postMmcAccountStats;
	}

	public boolean isPostPhoneNumberToMmc() {
		return this.postPhoneNumberToMmc;
	}

	public void setPostPhoneNumberToMmc(boolean postPhoneNumberToMmc) {
		this.postPhoneNumberToMmc = postPhoneNumberToMmc;
	}

	public boolean isPostPhoneNumberToMmcWhenDisabled() {
		return this.postPhoneNumberToMmcWhenDisabled;
	}

	public void setPostPhoneNumberToMmcWhenDisabled(boolean postPhoneNumberToMmcWhenDisabled) {
		this.postPhoneNumberToMmcWhenDisabled = postPhoneNumberToMmcWhenDisabled;
	}

	public boolean isPostStatsToMmcOverWifiOnly() {
		return this.postStatsToMmcOverWifiOnly;
	}

	public void setPostStatsToMmcOverWifiOnly(boolean postStatsToMmcOverWifiOnly) {
		this.postStatsToMmcOverWifiOnly = postStatsToMmcOverWifiOnly;
	}

	public boolean isPostSystemInfoToMmc() {
		return this.postSystemInfoToMmc;
	}

	public void setPostSystemInfoToMmc(boolean postSystemInfoToMmc) {
		this.postSystemInfoToMmc = postSystemInfoToMmc;
	}

	public boolean isPrDumpAppStats() {
		return this.prDumpAppStats;
	}

	public void setPrDumpAppStats(boolean prDumpAppStats) {
		this.prDumpAppStats = prDumpAppStats;
	}

	public boolean isPrDumpSysStats() {
		return this.prDumpSysStats;
	}

	public void setPrDumpSysStats(boolean prDumpSysStats) {
		this.prDumpSysStats = prDumpSysStats;
	}

	public boolean isPromptAccessFineLocation() {
		return this.promptAccessFineLocation;
	}

	public void setPromptAccessFineLocation(boolean promptAccessFineLocation) {
		this.promptAccessFineLocation = promptAccessFineLocation;
	}

	public boolean isPromptReadPhoneState() {
		return this.promptReadPhoneState;
	}

	public void setPromptReadPhoneState(boolean promptReadPhoneState) {
		this.promptReadPhoneState = promptReadPhoneState;
	}

	public boolean isPromptUsageAccess() {
		return this.promptUsageAccess;
	}

	public void setPromptUsageAccess(boolean promptUsageAccess) {
		this.promptUsageAccess = promptUsageAccess;
	}

	public boolean isReportSyncStats() {
		return this.reportSyncStats;
	}

	public void setReportSyncStats(boolean reportSyncStats) {
		this.reportSyncStats = reportSyncStats;
	}

	public boolean isReturnCachedHeaders() {
		return this.returnCachedHeaders;
	}

	public void setReturnCachedHeaders(boolean returnCachedHeaders) {
		this.returnCachedHeaders = returnCachedHeaders;
	}

	public boolean isSend502ResponseForTunnel() {
		return this.send502ResponseForTunnel;
	}

	public void setSend502ResponseForTunnel(boolean send502ResponseForTunnel) {
		this.send502ResponseForTunnel = send502ResponseForTunnel;
	}

	public boolean isSendDcpDisableBroadcast() {
		return this.sendDcpDisableBroadcast;
	}

	public void setSendDcpDisableBroadcast(boolean sendDcpDisableBroadcast) {
		this.sendDcpDisableBroadcast = sendDcpDisableBroadcast;
	}

	public boolean isShowHiddenSettings() {
		return this.showHiddenSettings;
	}

	public void setShowHiddenSettings(boolean showHiddenSettings) {
		this.showHiddenSettings = showHiddenSettings;
	}

	public boolean isSkipYamlUpdate() {
		return this.skipYamlUpdate;
	}

	public void setSkipYamlUpdate(boolean skipYamlUpdate) {
		this.skipYamlUpdate = skipYamlUpdate;
	}

	public boolean isSoftwareUpdateWifiOnly() {
		return this.softwareUpdateWifiOnly;
	}

	public void setSoftwareUpdateWifiOnly(boolean softwareUpdateWifiOnly) {
		this.softwareUpdateWifiOnly = softwareUpdateWifiOnly;
	}

	public boolean isTrackWifiApLocation() {
		return this.trackWifiApLocation;
	}

	public void setTrackWifiApLocation(boolean trackWifiApLocation) {
		this.trackWifiApLocation = trackWifiApLocation;
	}

	public boolean isUseAkamaiWebApi() {
		return this.useAkamaiWebApi;
	}

	public void setUseAkamaiWebApi(boolean useAkamaiWebApi) {
		this.useAkamaiWebApi = useAkamaiWebApi;
	}

	public boolean isVpnOperatingMode() {
		return this.vpnOperatingMode;
	}

	public void setVpnOperatingMode(boolean vpnOperatingMode) {
		this.vpnOperatingMode = vpnOperatingMode;
	}

	public boolean isVpnResumePermissionPrompt() {
		return this.vpnResumePermissionPrompt;
	}

	public void setVpnResumePermissionPrompt(boolean vpnResumePermissionPrompt) {
		this.vpnResumePermissionPrompt = vpnResumePermissionPrompt;
	}

	public boolean getUsePersistentConnections() {
		return this.usePersistentConnections;
	}

	public void setUsePersistentConnections(boolean usePersistentConnections) {
		this.usePersistentConnections = usePersistentConnections;
	}

	public DbConfig getDb() {
		return this.db;
	}

	public void setDb(DbConfig db) {
		this.db = db;
	}

	public VpnConfig getVpn() {
		return this.vpn;
	}

	public void setVpn(VpnConfig vpn) {
		this.vpn = vpn;
	}

	public MitmConfig getMitmConfig() {
		return this.mitmConfig;
	}

	public void setMitmConfig(MitmConfig mitmConfig) {
		this.mitmConfig = mitmConfig;
	}

	public OpenWifiDetectionConfig getOpenWifiDetectionConfig() {
		return this.openWifiDetectionConfig;
	}

	public void setOpenWifiDetectionConfig(OpenWifiDetectionConfig openWifiDetectionConfig) {
		this.openWifiDetectionConfig = openWifiDetectionConfig;
	}

	public RestrictNetworkConfig getRestrictNetworkConfig() {
		return this.restrictNetworkConfig;
	}

	public void setRestrictNetworkConfig(RestrictNetworkConfig restrictNetworkConfig) {
		this.restrictNetworkConfig = restrictNetworkConfig;
	}

	public FeatureConfig getFeature() {
		return this.feature;
	}

	public void setFeature(FeatureConfig feature) {
		this.feature = feature;
	}

	public NotificationsConfig getNotifications() {
		return this.notifications;
	}

	public void setNotifications(NotificationsConfig notifications) {
		this.notifications = notifications;
	}

	public OptimizeWhitelistUpdateConfig getOptimizeWhitelistUpdateConfig() {
		return this.optimizeWhitelistUpdateConfig;
	}

	public void setOptimizeWhitelistUpdateConfig(OptimizeWhitelistUpdateConfig optimizeWhitelistUpdateConfig) {
		this.optimizeWhitelistUpdateConfig = optimizeWhitelistUpdateConfig;
	}

	public PortBlockConfig getTcpBlockConfig() {
		return this.tcpBlockConfig;
	}

	public void setTcpBlockConfig(PortBlockConfig tcpBlockConfig) {
		this.tcpBlockConfig = tcpBlockConfig;
	}

	public PortBlockConfig getUdpBlockConfig() {
		return this.udpBlockConfig;
	}

	public void setUdpBlockConfig(PortBlockConfig udpBlockConfig) {
		this.udpBlockConfig = udpBlockConfig;
	}

	public SimpleDialogConfig getUsagePermissionPromptConfig() {
		return this.usagePermissionPromptConfig;
	}

	public void setUsagePermissionPromptConfig(SimpleDialogConfig usagePermissionPromptConfig) {
		this.usagePermissionPromptConfig = usagePermissionPromptConfig;
	}

	public AccountInfoConfig getAccountInfoConfig() {
		return this.accountInfoConfig;
	}

	public void setAccountInfoConfig(AccountInfoConfig accountInfoConfig) {
		this.accountInfoConfig = accountInfoConfig;
	}

	public AkamaiWebApiConfig getAkamaiWebApi() {
		return this.akamaiWebApi;
	}

	public void setAkamaiWebApi(AkamaiWebApiConfig akamaiWebApi) {
		this.akamaiWebApi = akamaiWebApi;
	}

	public Map<String, BandwidthManagementConfig> getBandwidthManagement() {
		return this.bandwidthManagement;
	}

	public void setBandwidthManagement(Map<String, BandwidthManagementConfig> bandwidthManagement) {
		this.bandwidthManagement = bandwidthManagement;
	}

	public BlacklistConfig getBlacklistConfig() {
		return this.blacklistConfig;
	}

	public void setBlacklistConfig(BlacklistConfig blacklistConfig) {
		this.blacklistConfig = blacklistConfig;
	}

	public DlpBillingConfig getDlpBilling() {
		return this.dlpBilling;
	}

	public void setDlpBilling(DlpBillingConfig dlpBilling) {
		this.dlpBilling = dlpBilling;
	}

	public ExternalLinks getExternalLinks() {
		return this.externalLinks;
	}

	public void setExternalLinks(ExternalLinks externalLinks) {
		this.externalLinks = externalLinks;
	}

	public MccMncBrandsConfig getMccMncBrandsConfig() {
		return this.mccMncBrandsConfig;
	}

	public void setMccMncBrandsConfig(MccMncBrandsConfig mccMncBrandsConfig) {
		this.mccMncBrandsConfig = mccMncBrandsConfig;
	}

	public MmcConfig getMmcConfig() {
		return this.mmcConfig;
	}

	public void setMmcConfig(MmcConfig mmcConfig) {
		this.mmcConfig = mmcConfig;
	}

	public NewFeatureConfig getNewFeatureConfig() {
		return this.newFeatureConfig;
	}

	public void setNewFeatureConfig(NewFeatureConfig newFeatureConfig) {
		this.newFeatureConfig = newFeatureConfig;
	}

	public OptimizeConfig getOptimizeConfig() {
		return this.optimizeConfig;
	}

	public void setOptimizeConfig(OptimizeConfig optimizeConfig) {
		this.optimizeConfig = optimizeConfig;
	}

	public Map<String, PermissionRequestDialogConfig> getPermissionRequestDialogs() {
		return this.permissionRequestDialogs;
	}

	public void setPermissionRequestDialogs(Map<String, PermissionRequestDialogConfig> permissionRequestDialogs) {
		this.permissionRequestDialogs = permissionRequestDialogs;
	}

	public ProblemReportConfig getProblemReportConfig() {
		return this.problemReportConfig;
	}

	public void setProblemReportConfig(ProblemReportConfig problemReportConfig) {
		this.problemReportConfig = problemReportConfig;
	}

	public SSIDSettingsConfig getSsidSettingsConfig() {
		return this.ssidSettingsConfig;
	}

	public void setSsidSettingsConfig(SSIDSettingsConfig ssidSettingsConfig) {
		this.ssidSettingsConfig = ssidSettingsConfig;
	}

	public SSWFWebConfig getSswfWebConfig() {
		return this.sswfWebConfig;
	}

	public void setSswfWebConfig(SSWFWebConfig sswfWebConfig) {
		this.sswfWebConfig = sswfWebConfig;
	}

	public SwfUiConfig getSwfUiConfig() {
		return this.swfUiConfig;
	}

	public void setSwfUiConfig(SwfUiConfig swfUiConfig) {
		this.swfUiConfig = swfUiConfig;
	}

	public ToggleEnabledUIConfig getToggleEnabledUIConfig() {
		return this.toggleEnabledUIConfig;
	}

	public void setToggleEnabledUIConfig(ToggleEnabledUIConfig toggleEnabledUIConfig) {
		this.toggleEnabledUIConfig = toggleEnabledUIConfig;
	}

	public TrialConfig getTrial() {
		return this.trial;
	}

	public void setTrial(TrialConfig trial) {
		this.trial = trial;
	}

	public RequestMatcherConfig[] getHeuristicCacheLifetimeRequests() {
		return this.heuristicCacheLifetimeRequests;
	}

	public void setHeuristicCacheLifetimeRequests(RequestMatcherConfig[] heuristicCacheLifetimeRequests) {
		this.heuristicCacheLifetimeRequests = heuristicCacheLifetimeRequests;
	}


	public long getUnexpectedInitializationDisablePeriodMillis() {
		return this.unexpectedInitializationDisablePeriodMillis;
	}

	public void setUnexpectedInitializationDisablePeriodMillis(long unexpectedInitializationDisablePeriodMillis) {
		this.unexpectedInitializationDisablePeriodMillis = unexpectedInitializationDisablePeriodMillis;
	}

	public ActivationEmailConfig getActivationEmailConfig() {
		return this.activationEmailConfig;
	}

	public void setActivationEmailConfig(ActivationEmailConfig activationEmailConfig) {
		this.activationEmailConfig = activationEmailConfig;
	}

	public BrandingConfig getBrandingConfig() {
		return this.brandingConfig;
	}

	public void setBrandingConfig(BrandingConfig brandingConfig) {
		this.brandingConfig = brandingConfig;
	}

	public ByteBufferPoolConfig getByteBufferPoolConfig() {
		return this.byteBufferPoolConfig;
	}

	public void setByteBufferPoolConfig(ByteBufferPoolConfig byteBufferPoolConfig) {
		this.byteBufferPoolConfig = byteBufferPoolConfig;
	}

	public PacketTunnelConfig getPacketTunnel() {
		return this.packetTunnel;
	}

	public void setPacketTunnel(PacketTunnelConfig packetTunnel) {
		this.packetTunnel = packetTunnel;
	}

	public SimRestrictionConfig getSimRestrictionConfig() {
		return this.simRestrictionConfig;
	}

	public void setSimRestrictionConfig(SimRestrictionConfig simRestrictionConfig) {
		this.simRestrictionConfig = simRestrictionConfig;
	}

	public UserMessagingConfig getUserMessagingConfig() {
		return this.userMessagingConfig;
	}

	public void setUserMessagingConfig(UserMessagingConfig userMessagingConfig) {
		this.userMessagingConfig = userMessagingConfig;
	}

	public CacheLookupConfig getCacheLookup() {
		return this.cacheLookup;
	}

	public void setCacheLookup(CacheLookupConfig cacheLookup) {
		this.cacheLookup = cacheLookup;
	}

	public boolean isBrowserApp(String app) {
		return app != null && browserApps != null && Arrays.asList(browserApps).contains(app);
	}

	public boolean isBrowserUserAgent(String userAgent) {
		return userAgent != null && browserUserAgentRegEx != null && userAgent.matches(browserUserAgentRegEx);
	}

	/** A billing method is supported when supportedBillingMethods names it. */
	public boolean isBillingProviderSupported(ProductBillingMethod method) {
		return method != null && supportedBillingMethods != null && supportedBillingMethods.containsValue(method.name());
	}

	public boolean isIpv6BlacklistedModel(String model) {
		return model != null && ipv6BlacklistedModels != null && Arrays.asList(ipv6BlacklistedModels).contains(model);
	}

	/** The explanation dialog for a runtime permission, or null when none is configured. */
	public PermissionRequestDialogConfig getPermissionRequestDialogConfig(String permission) {
		return permissionRequestDialogs == null ? null : permissionRequestDialogs.get(permission);
	}

	/** Changes whenever the app or domain whitelist changes, so a stored value tells of an update. */
	/** The descriptions of every whitelisted app and domain, apps first. */
	public boolean getUseHeuristicCacheLifetime(boolean caseInsensitive, String url, String headers, String body) {
		try {
			RequestMatcherConfig.getFirstMatch(heuristicCacheLifetimeRequests, caseInsensitive, url, headers, body);
			return true;
		} catch (NotFoundException e) {
			return false;
		}
	}

	public CaptivePortalCheckConfig[] getCaptivePortalChecks() {
		return this.captivePortalChecks;
	}

	public void setCaptivePortalChecks(CaptivePortalCheckConfig[] captivePortalChecks) {
		this.captivePortalChecks = captivePortalChecks;
	}

	public BillingConfig getBillingConfig() {
		return this.billingConfig;
	}

	public void setBillingConfig(BillingConfig billingConfig) {
		this.billingConfig = billingConfig;
	}

	public CacheResponseConfig getClientAccessPolicy() {
		return this.clientAccessPolicy;
	}

	public void setClientAccessPolicy(CacheResponseConfig clientAccessPolicy) {
		this.clientAccessPolicy = clientAccessPolicy;
	}

	public CacheResponseConfig getCrossDomain() {
		return this.crossDomain;
	}

	public void setCrossDomain(CacheResponseConfig crossDomain) {
		this.crossDomain = crossDomain;
	}

	public DataCompressionProxyForwardingConfig getDcpForwarding() {
		return this.dcpForwarding;
	}

	public void setDcpForwarding(DataCompressionProxyForwardingConfig dcpForwarding) {
		this.dcpForwarding = dcpForwarding;
	}

	public DataCompressionProxyForwardingAlternateConfig[] getDcpForwardingAlternates() {
		return this.dcpForwardingAlternates;
	}

	public void setDcpForwardingAlternates(DataCompressionProxyForwardingAlternateConfig[] dcpForwardingAlternates) {
		this.dcpForwardingAlternates = dcpForwardingAlternates;
	}

	public WifiPrivacyOnlyProxyForwardingConfig getWifiPrivacyForwardingConfig() {
		return this.wifiPrivacyForwardingConfig;
	}

	public void setWifiPrivacyForwardingConfig(WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardingConfig) {
		this.wifiPrivacyForwardingConfig = wifiPrivacyForwardingConfig;
	}

	public DataWhitelistAppConfig[] getOptimizeAppsWhitelist() {
		return this.optimizeAppsWhitelist;
	}

	public void setOptimizeAppsWhitelist(DataWhitelistAppConfig[] optimizeAppsWhitelist) {
		this.optimizeAppsWhitelist = optimizeAppsWhitelist;
	}

	public DataWhitelistDomainConfig[] getOptimizeDomainsWhitelist() {
		return this.optimizeDomainsWhitelist;
	}

	public void setOptimizeDomainsWhitelist(DataWhitelistDomainConfig[] optimizeDomainsWhitelist) {
		this.optimizeDomainsWhitelist = optimizeDomainsWhitelist;
	}

	public DiagnosticsConfig getDiagnosticsConfig() {
		return this.diagnosticsConfig;
	}

	public void setDiagnosticsConfig(DiagnosticsConfig diagnosticsConfig) {
		this.diagnosticsConfig = diagnosticsConfig;
	}

	public DnsConfig getDns() {
		return this.dns;
	}

	public void setDns(DnsConfig dns) {
		this.dns = dns;
	}

	public FeatureUIConfig getFeatureUI() {
		return this.featureUI;
	}

	public void setFeatureUI(FeatureUIConfig featureUI) {
		this.featureUI = featureUI;
	}

	public FenraNixDetectionConfig getFenraNixDetectionConfig() {
		return this.fenraNixDetectionConfig;
	}

	public void setFenraNixDetectionConfig(FenraNixDetectionConfig fenraNixDetectionConfig) {
		this.fenraNixDetectionConfig = fenraNixDetectionConfig;
	}

	public MenuConfig getMenuConfig() {
		return this.menuConfig;
	}

	public void setMenuConfig(MenuConfig menuConfig) {
		this.menuConfig = menuConfig;
	}

	public RequestResponseConfig[] getStubbedRequests() {
		return this.stubbedRequests;
	}

	public void setStubbedRequests(RequestResponseConfig[] stubbedRequests) {
		this.stubbedRequests = stubbedRequests;
	}

	public RequestResponseConfig[] getChromeDataCompressionProxyCanaryStubs() {
		return this.chromeDataCompressionProxyCanaryStubs;
	}

	public void setChromeDataCompressionProxyCanaryStubs(RequestResponseConfig[] chromeDataCompressionProxyCanaryStubs) {
		this.chromeDataCompressionProxyCanaryStubs = chromeDataCompressionProxyCanaryStubs;
	}

	public SetupWizardConfig getSetupWizardConfig() {
		return this.setupWizardConfig;
	}

	public void setSetupWizardConfig(SetupWizardConfig setupWizardConfig) {
		this.setupWizardConfig = setupWizardConfig;
	}

	public WifiBondingConfig getWifiBonding() {
		return this.wifiBonding;
	}

	public void setWifiBonding(WifiBondingConfig wifiBonding) {
		this.wifiBonding = wifiBonding;
	}

	public boolean isOptimizeWhitelistConfigured() {
		return (optimizeAppsWhitelist != null && optimizeAppsWhitelist.length > 0)
				|| (optimizeDomainsWhitelist != null && optimizeDomainsWhitelist.length > 0);
	}

	/** Changes whenever the app or domain whitelist changes, so a stored value tells of an update. */
	public int getDataWhitelistConfigHashCode() {
		return 31 * Arrays.hashCode(optimizeAppsWhitelist) + Arrays.hashCode(optimizeDomainsWhitelist);
	}

	/** The descriptions of every whitelisted app and domain, apps first. */
	public List<String> getDataWhitelistDescriptions() {
		List<String> descriptions = new ArrayList<String>();
		if (optimizeAppsWhitelist != null) {
			for (DataWhitelistAppConfig app : optimizeAppsWhitelist) descriptions.addAll(app.getDescriptions());
		}
		if (optimizeDomainsWhitelist != null) {
			for (DataWhitelistDomainConfig domain : optimizeDomainsWhitelist) descriptions.addAll(domain.getDescriptions());
		}
		return descriptions;
	}

	/** The whitelist entry for the app (uid) or, failing that, the domain of a request; null when neither is listed. */
	public DataWhitelistConfig getDataWhitelistConfig(Integer uid, String host, HttpRequest request) {
		if (optimizeAppsWhitelist != null && uid != null) {
			for (DataWhitelistAppConfig app : optimizeAppsWhitelist) {
				if (app.isWhitelistedApp(uid)) return app;
			}
		}
		if (optimizeDomainsWhitelist != null && host != null) {
			for (DataWhitelistDomainConfig domain : optimizeDomainsWhitelist) {
				if (domain.isWhitelistedDomain(host, request)) return domain;
			}
		}
		return null;
	}

	public RequestResponseConfig getStubbedRequestConfig(boolean caseInsensitive, String url, String headers, String body)
			throws NotFoundException {
		return (RequestResponseConfig) RequestMatcherConfig.getFirstMatch(stubbedRequests, caseInsensitive, url, headers, body);
	}

	public RequestResponseConfig getChromeDataCompressionProxyCanaryStubConfig(boolean caseInsensitive, String url,
			String headers, String body) throws NotFoundException {
		return (RequestResponseConfig) RequestMatcherConfig.getFirstMatch(chromeDataCompressionProxyCanaryStubs,
				caseInsensitive, url, headers, body);
	}

	/**
	 * The forwarding config for the current network, as a copy the caller may change: the Secure
	 * Wi-Fi config on a Wi-Fi network that is to be secured (any when networksToSecure is "0", else
	 * only open ones, or secured ones too with protectSecureWifis), else the first alternate that
	 * matches the connection, else the data-compression config. Forwarding is off while the user has
	 * the service off; for an alternate or data compression also while the network is not ready or
	 * compression is not enabled, and when roaming unless place shifting is on; for data compression
	 * on Wi-Fi unless it is allowed.
	 */
	public DataCompressionProxyForwardingConfig getDataCompressionProxyForwardingConfig(ConnectionType connectionType,
			boolean isSecure, String securityType, boolean isReady, boolean isRoaming, boolean wifiPrivacy,
			DcpServerRegion serverRegion, boolean allowWifiCompression, String networksToSecure, boolean isEnabled,
			boolean protectSecureWifis, boolean placeShifting, PreferenceService preferences, boolean userEnabled) {
		boolean wifi = connectionType == ConnectionType.WIFI;
		DataCompressionProxyForwardingConfig result = null;
		if (wifi && wifiPrivacy && wifiPrivacyForwardingConfig != null
				&& ("0".equals(networksToSecure) || !isSecure || protectSecureWifis)) {
			result = new WifiPrivacyOnlyProxyForwardingConfig(wifiPrivacyForwardingConfig);
			result.setEnableForwarding(true);
		} else if (dcpForwardingAlternates != null) {
			for (DataCompressionProxyForwardingAlternateConfig alternate : dcpForwardingAlternates) {
				if (alternate.isMatch(connectionType, isSecure, securityType, isSecure ? "1" : "0")) {
					result = new DataCompressionProxyForwardingAlternateConfig(alternate);
					break;
				}
			}
		}
		if (result == null) {
			result = new DataCompressionProxyForwardingConfig(dcpForwarding);
			if (wifi && !allowWifiCompression) {
				result.setEnableForwarding(false);
			}
		}
		boolean secureWifi = result instanceof WifiPrivacyOnlyProxyForwardingConfig;
		if (!userEnabled || (!secureWifi && (!isReady || !isEnabled || (isRoaming && !placeShifting)))) {
			result.setEnableForwarding(false);
		}
		if (serverRegion != null) {
			result.setServerRegion(serverRegion);
		}
		return result;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		MoboConfigBase[] parts = { billingConfig, dcpForwarding, wifiPrivacyForwardingConfig, diagnosticsConfig, dns, featureUI, menuConfig, setupWizardConfig, wifiBonding, brandingConfig, byteBufferPoolConfig, packetTunnel, simRestrictionConfig, userMessagingConfig, db, vpn, mitmConfig, openWifiDetectionConfig, restrictNetworkConfig, feature, notifications, optimizeWhitelistUpdateConfig, cacheLookup, tcpBlockConfig, udpBlockConfig, accountInfoConfig, akamaiWebApi, blacklistConfig, dlpBilling, externalLinks, mccMncBrandsConfig, mmcConfig, newFeatureConfig, optimizeConfig, problemReportConfig, ssidSettingsConfig, sswfWebConfig, swfUiConfig, toggleEnabledUIConfig, trial };
		for (MoboConfigBase part : parts) {
			if (part != null) part.validate();
		}
		if (browserUserAgentRegEx != null) Pattern.compile(browserUserAgentRegEx);
	}
}
