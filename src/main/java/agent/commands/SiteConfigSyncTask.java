/*
 * Synchronizes the agent's local accounts and global preferences with a configuration payload
 * received as JSON. configure parses the CT_JSON argument into the settings field, and execute
 * reads that field at once, so configure must run first. execute may first fetch and apply a YAML
 * configuration. It then updates the allow-local-accounts preference, confirms or removes
 * unconfirmed local accounts, merges each server account into a local one through
 * copyServerAccount, and removes local accounts the server no longer lists. Finally it applies the
 * template's cache and encryption settings, matching local and server accounts throughout by an
 * AccountKey of site-config oid and server oid, with site-config oid 0 as a fallback.
 */
package agent.commands;

import com.velledex.agent.messaging.model.Account;
import com.velledex.agent.messaging.model.AgentConfigTemplate;
import com.velledex.agent.messaging.model.CacheMode;
import com.velledex.agent.messaging.model.ConfigurationSettings;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.ImplementationVersion;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.cache.files.UrlDownloader;
import app.account.LogWriter;
import app.account.LogWriterFactory;
import app.account.config.AccountHelper;
import app.agent.AgentUtils;
import app.http.headers.UrlMatcher;
import app.util.ChartRenderer;
import agent.console.MmcRequestListener;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Uses the inherited taskAgent as the source of the preferences manager and casts the inherited
 * taskHost to AccountStore for every account operation, so execute throws ClassCastException if
 * taskHost is not an AccountStore.
 */
public class SiteConfigSyncTask extends AbstractTaskDelegate {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SiteConfigSyncTask.class.getSimpleName());
    public static final LogWriter DIAG_LOG = LogWriterFactory.getLogger(SiteConfigSyncTask.class);

    /**
     * Null until configure runs; execute dereferences it on its first line.
     */
    public ConfigurationSettings settings;
    /**
     * Optional; when non-null it is passed to the version and YAML URL lookups and receives the
     * DEBUG_MODE value derived from the template's cache mode.
     */
    public PreferenceService debugSettings = null;
    /**
     * When set and ChartRenderer.isIos() is true, both YAML methods skip the download, pass the
     * URL to this listener's onError and return true.
     */
    public MmcRequestListener iosYamlHandler = null;

    public SiteConfigSyncTask() {
    }

    /**
     * Copies server-managed fields onto a local account, which counts as new while its serverOid
     * is still 0. The oids, permission flags, password-required flag, IWA flag and app type are
     * overwritten on every call. Location, connectivity-test and cache settings are overwritten
     * only for a new account or when the user may not, or did not, customize them, and then their
     * customized flag is reset. Throws RuntimeException if the URL setter rejects the server URL.
     */
    public static void copyServerAccount(Account server, com.velledex.common.database.accounts.Account local) throws MalformedURLException {
        // Must be read before setServerOid below changes it; a fresh account with serverOid 0 that
        // receives serverOid 42 still counts as new for every later check.
        boolean newAccount = local.getServerOid() == 0;
        local.setSiteConfigOid(server.getSiteConfigOid());
        local.setServerOid(server.getServerOid());
        local.setViewSeq(server.getViewSeq());
        local.setUserEditable(server.isUserEditable());
        local.setUserDisableable(server.isUserDisableable());
        local.setUserSyncable(server.isUserSyncable());
        local.setUserCanEditCacheDetails(server.isUserCanEditCacheDetails());
        local.setUserCanEditConnectivity(server.isUserCanEditConnectivity());
        local.setUserCanEditLocation(server.isUserCanEditLocation());
        local.setUserCanEditSyncSchedule(server.isUserCanEditSyncSchedule());
        local.setUserCanPurgeCache(server.isUserCanPurgeCache());
        // The enabled state is copied on first sync or whenever the user may not disable the
        // account, so a user's own disable choice survives only while disabling is allowed.
        if (newAccount || !server.isUserDisableable()) {
            local.setEnabled(server.isEnabled());
        }

        // Location is kept only when the account already exists, the user may edit its location
        // and the location is marked customized; any other combination overwrites it.
        if (newAccount || !server.isUserCanEditLocation() || !local.isLocationCustomized()) {
            local.setSiteConfigUrl(server.getUrl());

            try {
                String serverUrl = server.getUrl();
                // Regex URLs use the three-argument setter with both flags true; plain URLs use
                // the one-argument form.
                if (server.isUrlRegEx()) {
                    local.setUrl(true, true, serverUrl);
                    local.setUrlRegEx(true);
                } else {
                    local.setUrl(serverUrl);
                    local.setUrlRegEx(false);
                }
            } catch (MalformedURLException e) {
                LOG.error("Validation mismatch for url", e);
                // The checked exception is rethrown unchecked, so execute handles it in its
                // RuntimeException branch for this account and moves on to the next one.
                throw new RuntimeException("Validation mismatch for url.");
            }

            String name = server.getName();
            // A null or empty server name clears the local name instead of storing an empty
            // string.
            if (!StringUtils.isEmpty(name)) {
                local.setName(name);
            } else {
                local.setName(null);
            }
            local.setAccountTemplate(server.isAccountTemplate());
            local.setAutoBaseUrl(server.isAutoBaseUrl());

            // Aliases are replaced only when the server sends at least one; a null or empty list
            // leaves the existing local aliases unchanged.
            if (server.getHostAliases() != null && server.getHostAliases().size() > 0) {
                List<String> urls = server.getHostAliases();
                String[] strings = urls == null ? new String[0] : urls.toArray(new String[0]);
                local.setHostAliases(strings);
            }
            // Resetting the mark means the next sync overwrites the location again until the user
            // edits it.
            local.setLocationCustomized(false);
        } else {
            LOG.info("Acct: oid=" + local.getServerOid() + " url/location customized, not updating");
        }

        local.setPwRequired(server.isPwRequired());
        // When the server no longer requires a password, the stored user and password are cleared
        // as well.
        if (!server.isPwRequired()) {
            local.setUser(null);
            local.clearPw();
        }
        local.setIwaEnabled(server.isIwaEnabled());
        // When form-based auth is off, the local form auth name is left as it is.
        if (server.isUseFormBasedAuth()) {
            local.setFormAuthName(server.getFormBasedAuthConfigName());
        }

        // Connectivity settings are kept only for an existing account whose user may edit
        // connectivity and has customized it; otherwise all test settings below are taken from the
        // server.
        if (!newAccount && server.isUserCanEditConnectivity() && local.isConnectivityCustomized()) {
            LOG.info("Acct: oid=" + local.getServerOid() + " connectivity test customized, not updating");
        } else {
            local.setTestModeAuto(server.isTestModeAuto());
            local.setTestInterval(server.getTestInterval());
            local.setTestTimeout(server.getTestTimeout());

            Account.ConnectTestType serverTestType = server.getTestType();
            com.velledex.common.database.accounts.Account.ConnectTestType localTestType = null;
            if (serverTestType != null) {
                // Converted by constant name; a server constant with no local counterpart makes
                // valueOf throw IllegalArgumentException, which reaches execute's RuntimeException
                // branch.
                localTestType = com.velledex.common.database.accounts.Account.ConnectTestType.valueOf(serverTestType.name());
            }
            local.setTestType(localTestType);

            // A null port leaves the local TCP port unchanged, whereas a null test type above is
            // stored as null.
            Integer testTcpPort = server.getTestTcpPort();
            if (testTcpPort != null) {
                local.setTestTcpPort(testTcpPort);
            }

            local.setTestHttpUrl(server.getTestHttpUrl());
            local.setConnectivityCustomized(false);
        }
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        // By operator precedence this reads newAccount || ((!editable || !customized) &&
        // percentDefault <= 0). For example, an existing, non-customized account with a dynamic
        // percent default of 10 keeps its cache max. A new account always gets the server's
        // cacheMax together with the global max size.
        if (newAccount
                || (!server.isUserCanEditCacheDetails() || !local.isCacheDetailsCustomized())
                && global.getDynamicCacheTotalSizePercentDefault() <= 0) {
            local.setCacheMax(server.getCacheMax(), global.getMaxSize());
            local.setCacheDetailsCustomized(false);
        } else {
            LOG.info("Acct: oid=" + local.getServerOid() + " cache size customized, not updating");
        }

        // Copied on every call, whatever the customized flags say.
        local.setAppTypeForce(server.getAppTypeForce());
    }

    /**
     * The account phase sits in try/finally, so refreshIfUpdated runs and siteConfigsReceived is
     * saved even if account processing throws. The template phase then reloads preferences and
     * saves them a second time. Returns null on every path that completes.
     */
    @Override
    public String execute(String agentGuid, PreferenceService preferences) {
        LOG.info("Non-template config settings: " + settings.toString());

        // YAML failures are logged here and do not stop the account sync.
        if (!MoboConfigInstance.get().getGlobal().isSkipYamlUpdate()) {
            String ownerGuid = taskAgent.getPreferencesManager().getActualPreferences().getManagementConsoleOwnerGuid();
            try {
                processYamlUpdate(ownerGuid);
            } catch (IOException e) {
                LOG.error("Error processing YML update.", e);
            }
        }
        // This instance is changed during the account phase and saved in the finally block.
        Preferences prefs = taskAgent.getPreferencesManager().getActualPreferences();
        try {
            // Only a non-null server value that differs from the current preference triggers an
            // immediate save.
            if (settings.getSiteConfigAllowUserSites() != null &&
                    prefs.isAllowLocalAccounts() != settings.getSiteConfigAllowUserSites().booleanValue()) {
                LOG.warn("Allow local sites: "+ settings.getSiteConfigAllowUserSites());
                prefs.setAllowLocalAccounts(settings.getSiteConfigAllowUserSites());
                try {
                    taskAgent.getPreferencesManager().savePreferences(prefs);
                } catch (ObjectManagerException e) {
                    LOG.error("Unable to update global preferences", e);
                }
            }

            List<Account> serversAccounts = settings.getServerAccounts();
            if (serversAccounts == null) {
                serversAccounts = new ArrayList<>();
            }

            // Template accounts are included, so they are confirmed, matched and removed by the
            // same rules as ordinary accounts.
            List<com.velledex.common.database.accounts.Account> allAccounts = ((AccountStore) taskHost).getAllAccountsIncludingTemplates();

            // Confirm or remove accounts that are not yet confirmed
            boolean modified = false;
            for (Iterator<com.velledex.common.database.accounts.Account> it = allAccounts.iterator(); it.hasNext();) {
                com.velledex.common.database.accounts.Account localAccount = it.next();

                // matchesServerAccount sets the confirmed flag on each account it matches, so a
                // matched account is skipped here while that flag stays set.
                if (localAccount.isMmcConfirmedSiteConfig()) {
                    continue;
                }

                // A match also gives the account its server and site-config oids, and it is handed
                // to applyTemplateUpdate with a null original; an unmatched account is removed.
                if (matchesServerAccount(localAccount, serversAccounts)) {
                    LOG.info("Confirmed account " + localAccount.toString() + " as managed account: siteConfigOid=" + localAccount.getSiteConfigOid() + " serverOid=" + localAccount.getServerOid() );
                    ((AccountStore) taskHost).applyTemplateUpdate(localAccount, null, allAccounts);
                } else {
                    LOG.warn("Removing unconfirmed account: " + localAccount.toString());
                    ((AccountStore) taskHost).removeAccount(localAccount, allAccounts);
                }
                modified = true; // reload the list only if something changed
            }

            // Reloading after a confirmation or removal keeps removed accounts out of the key map
            // built below.
            if (modified) {
                allAccounts = ((AccountStore) taskHost).getAllAccountsIncludingTemplates();
            }

            // On a duplicate key the later account in the list wins, so all accounts with
            // site-config oid 0 and server oid 0 collapse onto the single key (0, 0).
            Map<AccountKey, com.velledex.common.database.accounts.Account> localAccountMap = new HashMap<>();
            for (com.velledex.common.database.accounts.Account account : allAccounts) {
                AccountKey key = new AccountKey(account.getSiteConfigOid(), account.getServerOid());
                localAccountMap.put(key, account);
            }

            Set<AccountKey> accountKeys = new HashSet<>();
            // Read after the possible update above, so it reflects the server's allow-user-sites
            // value when one was sent.
            boolean allowLocalAccounts = prefs.isAllowLocalAccounts();
            for (Account server: serversAccounts) {
                AccountKey serverAcctKey = new AccountKey(server.getSiteConfigOid(), server.getServerOid());
                com.velledex.common.database.accounts.Account localAcct = localAccountMap.get(serverAcctKey);
                try {
                    if (localAcct == null) {
                        // Fallback for a locally created account whose site-config oid is 0:
                        // server key (7, 42) misses, then (0, 42) is tried, and copyServerAccount
                        // later sets that account's site-config oid to 7.
                        localAcct = localAccountMap.get(new AccountKey(0, server.getServerOid()));
                    }
                    if (localAcct == null) {
                        LOG.warn("Received new account: " + server);
                        localAcct = new com.velledex.common.database.accounts.Account();
                        AccountHelper.applyDefaults(localAcct);
                        copyServerAccount(server, localAcct);

                        // New accounts start disabled when a dynamic cache percent default is set,
                        // overriding the enabled value copied from the server.
                        if (MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault() > 0) {
                            localAcct.setEnabled(Boolean.FALSE);
                        }
                        ((AccountStore) taskHost).addAccount(localAcct);
                    } else {
                        LOG.debug("Received existing account: " + server);
                        // Keep a snapshot of the original.
                        com.velledex.common.database.accounts.Account origLocalAccount =
                                (com.velledex.common.database.accounts.Account) localAcct.clone();
                        // The clone taken above is passed to applyTemplateUpdate alongside the
                        // updated account.
                        copyServerAccount(server, localAcct);
                        ((AccountStore) taskHost).applyTemplateUpdate(localAcct, origLocalAccount, allAccounts);
                    }
                } catch (MalformedURLException ex) {
                    // A failure on one account is logged and skipped; its key is still recorded
                    // below, so the matching local account escapes the removal pass.
                    LOG.warn("Incoming account has malformed url: " + server.getServerOid());
                } catch (RuntimeException ex) {
                    LOG.warn("Error processing incoming account: " + server.getServerOid(), ex);
                }
                accountKeys.add(serverAcctKey);
            }

            // Remove accounts
            for (com.velledex.common.database.accounts.Account localAcct: allAccounts) {
                // Accounts that matched by fallback were rekeyed in place during the loop above,
                // so their current keys are compared here.
                if (localAcct.getServerOid() > 0) {  // skip accounts without a server oid
                    AccountKey accountKey = new AccountKey(localAcct.getSiteConfigOid(), localAcct.getServerOid());
                    if (!accountKeys.contains(accountKey)) {
                        // For local Accounts SiteConfig on server must be 0 for the matching account
                        AccountKey serverAcctKey2 = new AccountKey(0, localAcct.getServerOid());
                        // An account survives if either its exact key or (0, serverOid) was sent;
                        // for example, local (7, 42) is kept when the server sent (0, 42).
                        if (!accountKeys.contains(serverAcctKey2)) {

                            LOG.warn("Removing account: " + localAcct);
                            ((AccountStore) taskHost).removeAccount(localAcct, allAccounts);
                        }
                    }
                }
            }
            // Only when local accounts are disallowed and the delete flag is exactly TRUE is every
            // account with serverOid 0 and template uid 0 removed; a missing template uid counts
            // as 0.
            if (!allowLocalAccounts) {
                // If we don't allow local accounts get rid of them.
                Boolean disallowed = settings.getSiteConfigDeleteDisallowedUserSites();
                if (Boolean.TRUE.equals(disallowed)) {
                    // These sites are unconfirmed and were not created by template so have serverOid==0 and templateOid==0
                    for (com.velledex.common.database.accounts.Account acct : allAccounts) {
                        int tOid = 0;
                        try {
                            tOid = acct.getTemplateUid();
                        } catch (NotFoundException e) {
                            // No template uid; treated as 0.
                        }
                        if (acct.getServerOid() == 0 && tOid == 0) {
                            ((AccountStore) taskHost).removeAccount(acct, allAccounts);
                        }
                    }
                }

            }
        } finally {
            ((AccountStore) taskHost).refreshIfUpdated();

            // Set even when the account phase threw, since this runs in the finally block.
            prefs.setSiteConfigsReceived(true);
            try {
                taskAgent.getPreferencesManager().savePreferences(prefs);
            } catch (ObjectManagerException e) {
                LOG.error("Unable to update global preferences", e);
                DIAG_LOG.logError("Unable to update global preferences", e);
            }
        }

        // Now the template, which also means loading prefs again.
        prefs = taskAgent.getPreferencesManager().getActualPreferences();

        // Without a template, the reloaded preferences are saved below unchanged.
        AgentConfigTemplate template = settings.getConfigTemplate();
        if (template != null) {
            LOG.warn("Got settings: " + template.toString());

            prefs.setConfirmPwUpdate(template.isConfirmPwUpdate());
            taskAgent.setDisableAll(template.isClientsDisabled());

            // The previous mode is kept so the DEBUG_MODE logic below can detect a transition.
            Preferences.CacheModeOptions cacheMode = prefs.getCacheMode();
            CacheMode serverCacheMode = template.getCacheMode();
            if (serverCacheMode != null) {
                try {
                    // Mapped by constant name; an unknown name throws before setCacheMode runs, so
                    // the previous mode stays and only a warning is logged.
                    prefs.setCacheMode(Preferences.CacheModeOptions.valueOf(serverCacheMode.name()));
                    if (this.debugSettings != null) {
                        Preferences.CacheModeOptions currentCacheMode = prefs.getCacheMode();
                        // Entering or staying in MEASURE_ONLY writes DEBUG_MODE 1 and logs only on
                        // a change. Leaving MEASURE_ONLY writes 0, and other transitions leave
                        // DEBUG_MODE untouched.
                        if (currentCacheMode == Preferences.CacheModeOptions.MEASURE_ONLY) {
                            // 1 = DebugMode.PASSTHROUGH_ONLY
                            this.debugSettings.putString(MelvinorPreference.DEBUG_MODE, Integer.toString(1));
                            if (!cacheMode.equals(prefs.getCacheMode())) {
                                LOG.warn("Set DEBUG_MODE to PASSTHROUGH_ONLY");
                            }
                        } else if (!cacheMode.equals(prefs.getCacheMode()) && cacheMode == Preferences.CacheModeOptions.MEASURE_ONLY) {
                            // 0 = DebugMode.NORMAL
                            this.debugSettings.putString(MelvinorPreference.DEBUG_MODE, Integer.toString(0));
                            LOG.warn("Set DEBUG_MODE to NORMAL");
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    LOG.warn("No cache mode value of: " + serverCacheMode.name());
                }
            }

            // Local cache encryption can only be switched on here, never off; setEncryptCacheMMC
            // below always mirrors the template.
            boolean encryptUpdate = !prefs.isEncryptCache() && template.isEncryptCache();
            if (encryptUpdate) {
                prefs.setEncryptCache(template.isEncryptCache());
            }

            prefs.setEncryptCacheMMC(template.isEncryptCache());
        }

        try {
            // Runs whether or not a template was present, persisting the reloaded preferences.
            taskAgent.getPreferencesManager().savePreferences(prefs);
        } catch (ObjectManagerException e) {
            LOG.error("Unable to update global preferences", e);
        }

        return null;
    }

    @Override
    public void configure(Map<String, Object> args) {
        // The cast throws ClassCastException if CT_JSON holds a non-String value.
        String csJsonStr = (String) args.get("CT_JSON");
        LOG.debug("configureTask - csJsonStr=" + csJsonStr);
        // Fills the settings field that execute requires, using the inherited settingsReader.
        settings = settingsReader.getAs(csJsonStr, ConfigurationSettings.class);
    }

    /**
     * Scans the list of account matching by name and url, and add missing serverOid and siteConfigOid
     * if there is a match.
     *
     * @return true on matching, otherwise false.
     */
    public final boolean matchesServerAccount(com.velledex.common.database.accounts.Account localAccount, List<Account> servers) {
        // Servers are checked in list order and the first match wins; an empty list returns false,
        // so execute removes the account.
        for (Account server: servers) {
            // An exact oid-pair match only sets the confirmed flag, since the oids already agree.
            boolean found = server.getServerOid() == localAccount.getServerOid() && server.getSiteConfigOid() == localAccount.getSiteConfigOid();
            if (found) {
                localAccount.setMmcConfirmedSiteConfig(true);
                return true;
            }

            // Prefers the URL last copied from the server over the local URL the user may have
            // edited.
            String localUrl = (localAccount.getSiteConfigUrl() != null) ? localAccount.getSiteConfigUrl() : localAccount.getUrl();
            if (UrlMatcher.isSameUrl(server.getUrl(), localUrl)) {
                boolean sameName;
                try {
                    String myname = localAccount.getName();
                    // Names must match exactly; if getName throws NotFoundException, the account
                    // matches only when the server name is null or empty.
                    sameName = myname.equals(server.getName());
                } catch (NotFoundException e) {
                    sameName = server.getName() == null || server.getName().length() == 0;
                }
                if (sameName) {
                    found = true;
                }
            }
            if (found) {
                localAccount.setMmcConfirmedSiteConfig(true);
                // After a URL-and-name match the account adopts the server's oids, so execute's
                // key lookup can then find it.
                localAccount.setServerOid(server.getServerOid());
                localAccount.setSiteConfigOid(server.getSiteConfigOid());
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads the YAML at url into memory and returns applyYaml's result, unless the iOS handler
     * takes the URL instead. Download failures are logged to both loggers and rethrown as an
     * IOException whose message contains the URL.
     */
    public boolean downloadAndApplyYaml(String url) throws IOException {
        if (ChartRenderer.isIos() && iosYamlHandler != null) {
           iosYamlHandler.onError(url);
           return true;
        }
        UrlDownloader downloader = new UrlDownloader();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ClosingStreamCopier streamCtr = new ClosingStreamCopier();
        byte[] yamlData;
        try {
            // The returned size is only logged; applyYaml receives whatever bytes were written
            // into baos.
            long uncompressedSize = downloader.download(url, streamCtr, baos);
            LOG.warn("Downloaded url=" + url + " uncompressed size=" + uncompressedSize);
            yamlData = baos.toByteArray();
            LOG.debug("yamlData=" + yamlData.length);
        } catch (IOException e) {
            String logMsg ="Error downloading YML file: " + "url=" + url + " reason=" + e.getMessage();
            LOG.info(logMsg);
            DIAG_LOG.logInfo(logMsg);
            throw new IOException(logMsg, e);
        }
        return MoboConfigInstance.applyYaml(yamlData);
    }

    /**
     * Downloads the YAML configuration for the given owner and applies it.
     */
    public final boolean processYamlUpdate(String ownerGuid) throws IOException {
        // Called from execute unless the global config skips YAML updates; the owner GUID selects
        // both the version lookup and the download URL.
        LOG.warn ("Process new YAML from MMC - ownerGuid={}", ownerGuid);
        String resourceVersion = null;
        try {
            // Informational only: any exception leaves resourceVersion null, which affects only
            // the log lines.
            resourceVersion = ImplementationVersion.INSTANCE.getLatest(ownerGuid, debugSettings).toString();
        } catch (Exception e) {
            LOG.info("Unable to verify resource group client version for yaml update={}", e.getMessage());
        }

        // Read from the manifest of the package of AgentUtils; Package.getImplementationVersion
        // returns null when that entry is absent.
        String currYmlVersion = AgentUtils.class.getPackage().getImplementationVersion();
        String downloadUrl = ImplementationVersion.INSTANCE.getYMLUrl(ownerGuid, debugSettings);

        LOG.info("processYamlUpdateInternal: resource group version={}, client's version={}, downloadURL={}",
                resourceVersion, currYmlVersion, downloadUrl);

        // Downloads directly unless running on iOS with a handler set.
        if (!ChartRenderer.isIos() || iosYamlHandler == null) {
            byte[] ymlBuffer;
            try {
                ymlBuffer = AgentUtils.fetchResponse(downloadUrl).getBody();
                LOG.info("YML Download complete: clientVer="+currYmlVersion+",serverVer="+resourceVersion+", downloadUrl: "+downloadUrl);
            } catch (FileNotFoundException fne) {
                // FileNotFoundException means no custom YAML exists, so the method returns false
                // without throwing, unlike other I/O errors.
                LOG.warn("No custom YML at: " +downloadUrl );
                return false;
            } catch (IOException e) {
                String e2str = "Error downloading YML file: " + "url=" + downloadUrl + " reason=" + e.getMessage();
                LOG.info(e2str);
                DIAG_LOG.logInfo(e2str);
                throw new IOException(e2str, e);
            }
            return MoboConfigInstance.applyYaml(ymlBuffer);
        } else {

            LOG.info("processYamlUpdateInternal: iOS downloadYaml={}", downloadUrl);
            // No download happens on this path; the URL is passed to the handler and true is
            // returned.
            iosYamlHandler.onError(downloadUrl);
            return true;
        }
    }

    /**
     * Map and set key pairing site-config oid and server oid; equals and hashCode use the same two
     * fields, so keys built from equal values find each other in the HashMap and HashSet used by
     * execute.
     */
    public static class AccountKey {
        public final long siteConfigOid;
        public final long serverOid;

        public AccountKey(long siteConfigOid, long serverOid) {
            this.siteConfigOid = siteConfigOid;
            this.serverOid = serverOid;
        }

        @Override
        public boolean equals(Object object) {
            if (object == this) return true;
            if (!(object instanceof AccountKey)) return false;
            AccountKey other = (AccountKey) object;
            return this.siteConfigOid == other.siteConfigOid && this.serverOid == other.serverOid;
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(siteConfigOid).append(serverOid).toHashCode();
        }
    }
}
