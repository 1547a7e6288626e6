package app.account.config;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.AppConfigId;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestMatcherConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.servers.ReservedAccount;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpResponse;

import agent.accounts.AccountManager;
import agent.commands.AccountStore;
import agent.commands.TaskHost;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.slf4j.Logger;

public class AccountHelper {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AccountHelper.class.getName());

    /**
     * Returns true as soon as one response rule matches. A missing rule list is logged and counts
     * as no match.
     */
    public static boolean matchesResponses(AppConfigId appId, HttpResponse response) {
        if(appId.getResponses() != null) {
            boolean b = false;
            for(RequestMatcherConfig config : appId.getResponses()) {
                if(config.isMatch(true, null, response.getHeadersString(), response.getBodyString())) {
                    b = true;
                    break;
                }
            }
            return b;
        }
        else {
            LOG.error("Missing header-based app ID");
            return false;
        }
    }

    public static void createAccount(final String url, final boolean usageBasedAccount,
                                     final Preferences preferences, final TaskHost accountStore) throws MalformedURLException {
        final Account account = new Account();
        applyDefaults(account);
        int syncDepth;
        try {
            syncDepth = account.getSyncDepth();
        } catch(NotFoundException e) {
            // Accounts without their own sync depth take the one from their resolved app config.
            syncDepth = resolveAppConfig(account).getSync().getDepth();
        }
        account.setSyncDepth(syncDepth);
        int testInterval = account.isTestModeAuto() ?
                resolveAppConfig(account).getTestInterval() : account.getTestInterval();
        // Clamps the interval to the global offline minimum. With a value of 5 and a minimum of
        // 15, the result is 15.
        testInterval = Math.max(testInterval, MoboConfigInstance.get().getGlobal().getTestIntervalMinOffline());
        account.setTestInterval(testInterval);
        account.setUrl(url);
        account.setAutoBaseUrl(true);
        if(usageBasedAccount) {
            account.setUsageBasedAccount(true);
        }
        ((AccountStore) accountStore).addAccount(account);
    }

    public static AppConfig matchAppConfig(final Account account, final HttpResponse response) throws NotFoundException {
        URL queryUrl;
        try {
            queryUrl = new URL(account.getUrl());
        }
        catch(MalformedURLException e) {
            // An unparsable URL is a broken account, not a missing app, so it is not reported as
            // NotFoundException.
            throw new IllegalStateException("URL is invalid: " + account.getUrl());
        }
        // check the cached app ID first, then all app IDs
        try {
            return findMatchingApp(queryUrl, response,
                    new AppConfig[]{resolveAppConfig(account)});
        }
        catch(NotFoundException e) {
            LOG.debug("App no longer matches: app=" + resolveAppConfig(account).getName() + ": acct=" + account);
            // check all app IDs
            return findMatchingApp(queryUrl, response, MoboConfigInstance.get().getApps());
        }
    }

    /**
     * Candidates are tried in array order and the first match wins. Entries with neither ID set
     * are skipped.
     */
    public static AppConfig findMatchingApp(final URL queryUrl, final HttpResponse response,
                                            final AppConfig[] candidates) throws NotFoundException {
        for(AppConfig candidate : candidates) {
            if((candidate.getId() != null || candidate.getConfigId() != null) &&
                    (matchesId(queryUrl, response, candidate.getId()) || matchesId(queryUrl, response, candidate.getConfigId()))) {
                return candidate;
            }
        }
        throw new NotFoundException("No matching App found: url=" + queryUrl + " response=" + response);
    }

    public static Account getAccountByUid(final AccountManager accountMgr, final int uid) throws NotFoundException {
        Account account;
        try {
            account = accountMgr.getByUidIncludingReserved(uid);
        }
        catch(Exception e) {
            // Passes NotFoundException through unchanged and wraps every other failure in one.
            if(e instanceof NotFoundException) {
                throw(NotFoundException)e;
            }
            throw new NotFoundException(e);
        }
        return account;
    }

    /**
     * Precedence is the account's own config, then the forced app type, then the app type, then
     * the default app. The default is also used when none of these is set or the account is null.
     */
    public static AppConfig resolveAppConfig(final Account account) {
        AppConfig appConfig;
        final MoboConfig moboConfig = MoboConfigInstance.get();
        if(account == null) {
            appConfig = moboConfig.getDefaultApp();
        }
        else if(!account.isAppConfigSet() && account.getAppTypeForce() == null &&
                !account.isAppTypeSet()) {
            appConfig = moboConfig.getDefaultApp();
        }
        else {
            try {
                appConfig = account.getAppConfig();
            } catch(NotFoundException e) {
                try {
                    appConfig = moboConfig.getApp(account.getAppTypeForce());
                } catch(NotFoundException e1) {
                    try {
                        appConfig = moboConfig.getApp(account.getAppType());
                    } catch(NotFoundException e2) {
                        appConfig = moboConfig.getDefaultApp();
                    }
                }
            }
        }
        return appConfig;
    }

    public static void applyAppConfig(final Account account, final AppConfig appConfig) {
        account.setAppType(appConfig.getName());
        // Old aliases are replaced only when the app defines some. An app with none keeps the
        // account's aliases.
        if(appConfig.getHostAliases().length > 0) {
            if(account.getHostAliases().length > 0) {
                LOG.warn("Clearing out old host aliases: " + Arrays.toString(account.getHostAliases()));
            }
            account.setHostAliases(appConfig.getHostAliases());
        }
        try {
            account.setTestType(Account.ConnectTestType.getType(appConfig.getTestType()));
        }
        catch(NotFoundException e) {
            LOG.error("Invalid test type: app=" + appConfig);
        }
        // This only turns the flag on and never clears it.
        if(appConfig.isUsernameInLookupKey()) {
            LOG.warn("Enabling username-based caching: previous value=" + account.isUsernameInLookupKey());
            account.setUsernameInLookupKey(true);
        }
    }

    public static boolean hasServerOid(final Account account) {
        return account.getServerOid() != 0;
    }

    /**
     * Treats every uid between the first and last ReservedAccount ordinals, inclusive, as
     * reserved.
     */
    public static boolean isReservedUid(final int uid) {
        final ReservedAccount[] reservedAccounts = ReservedAccount.values();
        return uid >= reservedAccounts[0].ordinal() && uid <= reservedAccounts[reservedAccounts.length-1].ordinal();
    }

    public static boolean matchesUser(final AppConfig appConfig, final Account account, final String username) {
        String user = username;
        // A null username is compared as the empty string.
        if(user == null) {
            user = "";
        }
        if(appConfig.isUsernameIgnoreCase()) {
            return account.getUser().equalsIgnoreCase(user);
        }
        else {
            return account.getUser().equals(user);
        }
    }

    public static boolean matchesId(final URL url, final HttpResponse response, final AppConfigId appId) {
        boolean ret = false;
        if(appId != null) {
            boolean bAppIdFound = false;
            try {
                if(url != null && AppConfigId.AppIdMode.DOMAIN.matches(appId.getMode())) {
                    boolean bDomain;
                    try {
                        // The domain is a regular expression. A bad pattern or null host counts as
                        // no match instead of throwing.
                        bDomain = url.getHost().matches(appId.getDomain());
                    }
                    catch(RuntimeException e) {
                        bDomain = false;
                    }
                    if(bDomain) {
                        if(!appId.hasResponses()) {
                            bAppIdFound = true;
                        }
                        else {
                            bAppIdFound = matchesResponses(appId, response);
                            // domain matched but its responses did not
                            if(!bAppIdFound) {
                                // When the domain matches but its responses do not, the header
                                // check is skipped and the result is false.
                                return ret;
                            }
                        }
                    }
                }
                if(!bAppIdFound && response != null) {
                    if(AppConfigId.AppIdMode.HEADER.matches(appId.getMode())) {
                        bAppIdFound = matchesResponses(appId, response);
                    }
                }
                if(bAppIdFound) {
                    ret = true;
                }
            }
            catch(NotFoundException nfe) {
            }
        }
        return ret;
    }

    public static void applyDefaults(final Account value) {
        final MoboConfig moboConfig = MoboConfigInstance.get();
        value.setAutoBaseUrl(moboConfig.getGlobal().getAutoBaseDefault());
        value.setUsernameInLookupKey(moboConfig.getDefaultApp().isUsernameInLookupKey());
        value.setCacheMax(moboConfig.getGlobal().getDynamicCacheDefaultMaxMB(),
                moboConfig.getGlobal().getMaxSize());
    }

    /**
     * Copies settings onto the given account and returns it. Identity, URL and user are not
     * copied.
     */
    public static Account copySettings(final Account account, final Account original) {
        // which account this was copied from
        if(original.isAccountTemplate()) {
            // The template link is recorded only when copying from a template.
            account.setTemplateUid(original.getUid());
        }
        account.setEnabled(original.isEnabled());
        account.setUserEditable(original.isUserEditable());
        account.setUserDisableable(original.isUserDisableable());
        account.setUserSyncable(original.isUserSyncable());
        account.setUserCanEditCacheDetails(original.isUserCanEditCacheDetails());
        account.setUserCanEditConnectivity(original.isUserCanEditConnectivity());
        account.setUserCanEditLocation(original.isUserCanEditLocation());
        account.setUserCanEditSyncSchedule(original.isUserCanEditSyncSchedule());
        account.setUserCanPurgeCache(original.isUserCanPurgeCache());
        account.setAutoBaseUrl(original.isAutoBaseUrl());
        account.setPwRequired(original.isPwRequired());
        account.setIwaEnabled(original.isIwaEnabled());
        account.setTestModeAuto(original.isTestModeAuto());
        account.setTestInterval(original.getTestInterval());
        try {
            account.setTestTimeout(original.getTestTimeout());
        }
        catch(NotFoundException nfe) {}
        account.setTestType(original.getTestType());
        account.setTestTcpPort(original.getTestTcpPort());
        account.setTestHttpUrl(original.getTestHttpUrl());
        final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        // Caps the copied cache maximum at the current global maximum size.
        account.setCacheMax(original.getCacheMax(), globalConfig.getMaxSize());
        account.setHostAliases(original.getHostAliases());
        return account;
    }
}
