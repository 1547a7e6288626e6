/*
 * Collects and sends problem reports. buildParams gathers the user name, host name, description
 * and a freshly created error ZIP. postReport turns those into an ordered multipart field map and
 * assembles the upload URL from preferences and global config. It then either uploads
 * synchronously through ReportUploader or hands the encoded body to an MmcRequestListener.
 * sendSilentReport reads the owner and agent GUIDs from preferences and calls postReport, and
 * sendReportAsync runs that on a new thread.
 */
package app.agent;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.SupportRequestDialog;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import agent.console.MmcRequestListener;
import app.entity.StorageService;
import app.preferences.Callback;
import app.preferences.PreferenceService;
import app.util.text.TextBuilders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

public final class ProblemReportSender {

    /**
     * The logger.
     */
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(
            ProblemReportSender.class.getName());

    /**
     * Send the report on a background thread.
     *
     * @param description     The problem description
     * @param preferences     the preferences
     * @param storageService  the storage service
     * @param zippedFileGuard the ZIP file guard
     * @param requestListener request listener
     */
    public static void sendReportAsync(final String description,
                                       final PreferenceService preferences,
                                       final StorageService storageService,
                                       final ReportFileProvider zippedFileGuard,
                                       final MmcRequestListener requestListener) {
        // Parameters, including the ZIP file, are built on the calling thread before the worker
        // starts, so the caller waits for the ZIP to be created.
        final ReportParams params = buildParams(description, preferences, storageService, zippedFileGuard);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker passes a null listener, so postReport uploads directly through
                // ReportUploader.submitReport.
                sendSilentReport(params, preferences, null);
            }
        });
        // Nothing waits for the thread or reads its result; success is visible only in the log.
        t.start();
    }

    public static ReportParams buildParams(String description,
                                           PreferenceService preferenceService,
                                           StorageService storageService,
                                           ReportFileProvider zippedFileGuard) {

        ReportParams reportParams = new ReportParams();
        reportParams.userName = getUserName();
        // The email slot carries the host name, which is empty unless posting the IP address is
        // enabled in config.
        reportParams.email = getHostName();
        reportParams.description = description;
        LOGGER.warn("buildParams params username={}, email={}, description={}",
                reportParams.userName, reportParams.email, description);
        // The ZIP is requested with logs included; it is null if the provider's file does not
        // exist afterwards.
        reportParams.errorZip = createErrorZipFile(storageService, zippedFileGuard, preferenceService);

        return reportParams;
    }

    public static File createErrorZipFile(final StorageService storageService,
                                          final ReportFileProvider zippedFileGuard,
                                          final PreferenceService preferenceService) {
        return findErrorZipFile(storageService, zippedFileGuard, preferenceService, true);
    }

    /**
     * Exceptions from the storage service getters are swallowed, leaving that manager null for the
     * provider. zippedFileGuard must be non-null, and the returned File is checked with exists()
     * so the result is either an existing file or null.
     */
    public static File findErrorZipFile(final StorageService storageService,
                                        final ReportFileProvider zippedFileGuard,
                                        final PreferenceService preferenceService,
                                        final boolean includeLogs) {
        AccountManager manager = null;
        PreferencesManager preferencesManager = null;
        if (storageService != null) {
            try {
                manager = storageService.getAccountManager();
            } catch (Exception e) {
                // ignored
            }
            try {
                preferencesManager = storageService.getPreferencesManager();
            } catch (Exception e) {
                // ignored
            }
        }
        File errorZip = zippedFileGuard.createErrorZip(storageService, manager, preferencesManager, preferenceService, includeLogs);
        return errorZip.exists() ? errorZip : null;
    }

    /**
     * Find out the host name.
     *
     * @return the host name or "" if not available
     */
    public static String getHostName() {

        // Gated by config: with IP posting off, no lookup is made and "" is returned.
        if (!MoboConfigInstance.get().getGlobal().isPostIpAddressToMmc()) {
            return "";
        }
        InetAddress address = null;
        try {
            address = InetAddress.getLocalHost();
        } catch (UnknownHostException ignore) {
        }
        // An unresolvable local host also yields "".
        return address != null ? address.getHostName() : "";
    }

    /**
     * Find out the user name.
     *
     * @return the user name
     */
    public static String getUserName() {
        // May be null if the property is not set; postReport replaces null with "".
        return System.getProperty("user.name");
    }

    /**
     * Build the problem report and send it.
     *
     * @param params          the report params
     * @param mmcOwnerGuid    the owner GUID
     * @param mmcAgentGuid    the agent GUID
     * @param preferences     the preferences
     * @param requestListener request listener
     * @param sslInitializer  callback to setup SSL
     * @param userInitiated   <code>true</code> if the user requested the report, <code>false</code> otherwise
     * @return SUCCESS if the report was sent or queued, FAILURE otherwise
     */
    public static SupportRequestDialog.PostResult postReport(final ReportParams params, final String mmcOwnerGuid,
                                                             final String mmcAgentGuid,
                                                             final PreferenceService preferences,
                                                             final MmcRequestListener requestListener,
                                                             final Callback<Socket> sslInitializer,
                                                             final boolean userInitiated) {
        // Setup the datalist
        Map<String, Object> entries = new LinkedHashMap<String, Object>();
        // The map is a LinkedHashMap, so the multipart parts go out in the order they are put
        // here, and null text values become "" so each of these fields is still sent.
        entries.put("name", params.userName != null ? params.userName : "");
        entries.put("email", params.email != null ? params.email : "");
        entries.put("requestingUser", "");
        String username = System.getProperty("user.name");
        entries.put("username", (null == username ? "" : username));
        entries.put("desc", params.description != null ? params.description : "");
        entries.put("moreinfo", params.moreInfo != null ? params.moreInfo : "");
        // The extra pr_email field is added only for a non-empty preference value, and the
        // preference must not be null.
        if(!preferences.getString(MelvinorPreference.PR_EMAIL).isEmpty()){
            entries.put("pr_email",preferences.getString(MelvinorPreference.PR_EMAIL));
            LOGGER.warn("prEmail: {} added to email key: {}",preferences.getString(MelvinorPreference.PR_EMAIL),"pr_email");
        }

        //add the generated error zip file
        if (params.errorZip != null) {
            // A File value is encoded by ReportUploader as a file part rather than a text field.
            entries.put("errorzip", params.errorZip);
        }

        // assemble the URL
        boolean useSSL = preferences.getBoolean(MelvinorPreference.PROBLEM_REPORT_SSL);
        StringBuilder buff = TextBuilders.newStringBuilder(TextBuilders.concatTwo(useSSL ? "https" : "http", "://"));
        buff.append(preferences.getString(MelvinorPreference.ADMIN_URL));
        if (useSSL) {
            buff.append(':').append(MoboConfigInstance.get().getGlobal().getProblemReportServerPort());
        }
        buff.append(MoboConfigInstance.get().getGlobal().getProblemReportServerPostHandler());
        String ownerGuid = mmcOwnerGuid;
        // An unregistered device, meaning an empty or null owner GUID, falls back to the
        // configured console owner GUID.
        if (mmcOwnerGuid == null || mmcOwnerGuid.length() == 0) {
            ownerGuid = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
            TextBuilders.warnConcat("Device not yet registered, using default MCOG: ", ownerGuid, LOGGER);
        }
        // Empty or null GUIDs add no path segment, so no doubled slash appears.
        if (ownerGuid != null && ownerGuid.length() > 0) {
            buff.append('/').append(ownerGuid);
        }
        if ((mmcAgentGuid != null) && (mmcAgentGuid.length() > 0)) {
            buff.append('/').append(mmcAgentGuid);
        }
        String location = buff.toString();
        LOGGER.warn("prEmail: Sending support request to {}",location);

        if (LOGGER.isDebugEnabled()) {
            StringBuilder dbgBuilder = TextBuilders.newStringBuilder("Owner GUID: ");
            dbgBuilder.append(ownerGuid);
            dbgBuilder.append("  Agent GUID: ").append(mmcAgentGuid);
            dbgBuilder.append("\n").append("name: ").append(entries.get("name")).append("\n");
            dbgBuilder.append("email: ").append(entries.get("email")).append("\n");
            dbgBuilder.append("requestingUser: ").append(entries.get("requestingUser")).append("\n");
            dbgBuilder.append("username: ").append(entries.get("username")).append("\n");
            dbgBuilder.append("desc: ").append(entries.get("desc")).append("\n");
            dbgBuilder.append("moreinfo: ").append(entries.get("moreinfo")).append("\n");
            LOGGER.debug(dbgBuilder.toString());
        }


        try {
            URL url = new URL(location);
            // The boundary is derived from the current time's hash.
            String boundary = "ExampleFileUploadRandStr" + new Date().hashCode();
            final ByteArrayOutputStream bos = ReportUploader.buildMultipartBody(entries, boundary);
            final int bufferLength = bos.size();

            byte[] body = bos.toByteArray();
            final Map<String, String> headers = new HashMap<String, String>();
            String contentType = "multipart/form-data; boundary=" + '"' + boundary + '"';
            headers.put("Content-Type", contentType);
            headers.put("Content-Length", String.valueOf(bufferLength));
            // Without a listener the upload happens now with a 1200000 ms (20 minute) timeout.
            // submitReport encodes the map again itself, so the body built above is not sent on
            // this path.
            if (requestListener == null) {
                return ReportUploader.submitReport(url, entries, sslInitializer, 1200000);
            }
            ReportUploader.LOGGER.warn("Background upload of problem report to {}", url);
            // The listener receives the already-encoded body and headers plus a tag: "CCPA" if
            // that key is present, otherwise "PR_USER" for user-initiated reports and "PR" for
            // others.
            requestListener.onResponse(url, headers, body, System.currentTimeMillis(),
                    entries.containsKey("isCCPA") ? "CCPA" :
                            (userInitiated ? "PR_USER" : "PR"));
        } catch (FileNotFoundException fnfe) {
            ReportUploader.LOGGER.error("Zip data file was not found, aborting.", fnfe);
            return SupportRequestDialog.PostResult.FAILURE;
        } catch (IOException ex) {
            ReportUploader.LOGGER.warn("Communication error, retry later.", ex);
            return SupportRequestDialog.PostResult.FAILURE;
        }
        // On the listener path SUCCESS means the report was handed off, not that the server
        // accepted it.
        return SupportRequestDialog.PostResult.SUCCESS;
    }

    /**
     * Send a silent report.
     *
     * @param params          the report params
     * @param preferences     the preferences
     * @param requestListener request listener
     */
    public static boolean sendSilentReport(final ReportParams params,
                                           final PreferenceService preferences,
                                           final MmcRequestListener requestListener) {
        final String mmcAgentGuid = preferences.getString(MelvinorPreference.MMC_AGENT_GUID);
        final String mmcOwnerGuid = preferences.getString(MelvinorPreference.MMC_OWNER_GUID);
        LOGGER.warn("sendSilentPR params username={}, email={}, description={}, agentGuid={}, ownersGuid={}",
                params.userName, params.email, params.description, mmcAgentGuid, mmcOwnerGuid);

        boolean success = false;
        try {
            // Silent reports are never marked user-initiated and pass no SSL initializer.
            if (postReport(params, mmcOwnerGuid, mmcAgentGuid, preferences, requestListener, null, false)
                    .equals(SupportRequestDialog.PostResult.SUCCESS)) {
                LOGGER.warn("sendSilentPR: PR sent on completion");
                success = true;
            } else {
                LOGGER.warn("sendSilentPR: PR failed on completion");
            }
        } catch (Exception ex) {
            LOGGER.error(TextBuilders.newStringBuilder("sendSilentPR: Unable to send PR: ").append(ex.getMessage()).toString());
        }
        return success;
    }

    /**
     * Problem report parameters.
     */
    public static class ReportParams {
        /**
         * The user name.
         */
        public String userName;

        /**
         * The email address.
         */
        public String email;

        /**
         * The description.
         */
        public String description;

        /**
         * The more info.
         */
        public String moreInfo;

        /**
         * The error ZIP file.
         */
        public File errorZip;
    }
}
