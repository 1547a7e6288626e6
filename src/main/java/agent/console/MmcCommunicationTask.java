package agent.console;

import android.content.Context;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.model.AgentConfig;
import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.statistics.MmcRegistrationEvent;
import com.velledex.manager.utilities.DeviceGuid;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import agent.commands.AccountStore;
import agent.commands.AgentTaskProcessor;
import app.account.match.AccountMatchMarker;
import app.agent.CacheStore;
import app.agent.TelephonyDeviceInfo;
import app.agent.ReportFileProvider;
import app.agent.ResponseListener;
import app.cache.files.ReaderOpener;
import app.entity.StorageService;
import app.extras.GsonJsonParser;
import app.preferences.Clock;
import app.preferences.ControlMessenger;
import app.preferences.PreferenceService;
import app.util.ZipUtil;
import data.node.JsonParser;
import datausage.store.SyncCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The MMC engine that ManagementConsoleManager runs once a round: registers the agent with the
 * console (preBootstrap, bootstrapCheckin), asks whether the client is enabled, fetches the agent
 * message and hands its tasks to AgentTaskProcessor, then posts the task results and the queued
 * statistics lines with postLogs.
 */
public class MmcCommunicationTask {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(MmcCommunicationTask.class.getSimpleName());

    /** postLogs payload key of the statistics lines queued by StatisticsCollector. */
    public static final String STATISTICS_LOG_TYPE = "statistics";

    public static final Object prebootstrapLock = new Object();

    /** Key parts handed out by the console in its preBootstrap reply; null until then. */
    public static String[] prebootstrapValues;

    /** Key parts built from the configuration when the console gave none. */
    public static String[] bootstrapConfig;

    public final Clock clock;
    public final ConnectionState connectionState;
    public final PreferencesManager preferencesManager;
    public final StatisticsCollector statisticsCollector;
    public final TelephonyDeviceInfo deviceInfo;
    public final PreferenceService preferences;
    public final ControlMessageSender messageSender;
    public final StorageService storageService;
    public final SyncCallback blacklistManager;
    public final AccountStore accountStore;
    public final ReaderOpener settingsStore;
    public final PostLogScheduler scheduler;
    public final MmcIntervals intervals;
    public final ResponseListener eventBus;
    public final CacheStore accountCache;
    public final XmlSerializer serializer;
    public final ReportFileProvider reportFileProvider;
    public final Context context;
    public final JsonParser settingsReader = new GsonJsonParser();

    /**
     * The arguments typed Object are parts of the cache manager that the engine doesn't use.
     */
    public MmcCommunicationTask(Clock clock, ConnectionState connectionState, PreferencesManager preferencesManager, StatisticsCollector statisticsCollector,
                                TelephonyDeviceInfo deviceInfo, PreferenceService preferences, Object cacheUsageManager, ControlMessageSender messageSender,
                                StorageService storageService, Object domainBlacklist, Object domainStatisticDataSource, SyncCallback blacklistManager,
                                AccountManager accountManager, AccountMatchMarker accountLookup, ReaderOpener settingsStore, Object sessionTracker,
                                PostLogScheduler scheduler, MmcIntervals intervals, ResponseListener eventBus, Object usageDataSource,
                                Object reportDataSource, CacheStore accountCache, XmlSerializer serializer, ReportFileProvider reportFileProvider,
                                Context context, Object cacheLogger) {
        this.clock = clock;
        this.connectionState = connectionState;
        this.preferencesManager = preferencesManager;
        this.statisticsCollector = statisticsCollector;
        this.deviceInfo = deviceInfo;
        this.preferences = preferences;
        this.messageSender = messageSender;
        this.storageService = storageService;
        this.blacklistManager = blacklistManager;
        this.settingsStore = settingsStore;
        this.accountStore = new AccountStore(accountManager, accountLookup, settingsStore, accountCache);
        this.scheduler = scheduler;
        this.intervals = intervals;
        this.eventBus = eventBus;
        this.accountCache = accountCache;
        this.serializer = serializer;
        this.reportFileProvider = reportFileProvider;
        this.context = context;
    }

    /**
     * Registered once the console has handed out an agent GUID ("0" or blank means not yet).
     */
    public boolean isRegistered() {
        final String agentGuid = preferencesManager.getActualPreferences().getManagementConsoleAgentGuid();
        return agentGuid != null && !agentGuid.trim().isEmpty() && !"0".equals(agentGuid);
    }

    /**
     * One round with the console. Returns null to stop the console thread; otherwise the state
     * whose connection type decides the sleep until the next round.
     */
    public NextPostTime runMmcTasks(final NextPostTime state, final ManagementConsoleManager console) {
        if (console.stopping) {
            return null;
        }
        state.useCachedTime = false;
        state.connectionType = connectionState.connectionType;
        final String address = preferences.getString(MelvinorPreference.MMC_ADDRESS);
        if (!connectionState.enabled || address == null || address.trim().isEmpty()) {
            LOG.info("runMmcTasks - no console to talk to, enabled={}, address={}", connectionState.enabled, address);
            return state;
        }
        try {
            if (!isRegistered()) {
                if (prebootstrapValues == null) {
                    preBootstrap(address);
                }
                register(address, console);
                if (!isRegistered()) {
                    return state;
                }
            }
            checkClientEnabled(address, console);
            getAgentMessage(address, console);
        } catch (Exception e) {
            LOG.warn("runMmcTasks - console request failed", e);
        }
        final Preferences prefs = preferencesManager.getActualPreferences();
        if (isRegistered() && (!console.utilTaskResults.isEmpty() || scheduler.shouldPostLogs(connectionState.connectionType, prefs))) {
            postLogs(address, console);
        }
        state.lastPostTime = scheduler.lastPostAttempt;
        return state;
    }

    public final Map<String, String> buildHeaders(final String agentGuid) {
        final Map<String, String> headers = ControlMessenger.buildHeaders(agentGuid);
        String ownerGuid = preferencesManager.getActualPreferences().getManagementConsoleOwnerGuid();
        // "0" is the stored value of an agent no owner has claimed yet
        if (ownerGuid == null || ownerGuid.isEmpty() || "0".equals(ownerGuid)) {
            ownerGuid = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
        }
        headers.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
        headers.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
        if (connectionState.connectionType != null) {
            headers.put(AgentRequestHeader.CONNECTION_TYPE.getToken(), connectionState.connectionType.name());
        }
        return headers;
    }

    /**
     * Sends a request that expects a reply and checks its response code.
     */
    public final AgentControlMessage request(final String method, final String address, final Map<String, String> headers) throws Exception {
        final AgentControlMessage response = (AgentControlMessage) messageSender.send(method, address, headers, null, true, clock.now(), new AgentControlMessage());
        if (response == null || !"200".equals(response.getResponseCode())) {
            throw new IllegalStateException(method + " failed, response code: " + (response == null ? null : response.getResponseCode()));
        }
        return response;
    }

    /**
     * Asks the console for the key parts; a reply without them keeps the configured ones.
     */
    public final void preBootstrap(final String address) {
        try {
            final AgentControlMessage response = request(AgentControlMessage.METHOD_PRE_BOOTSTRAP, address, buildHeaders("0"));
            if (response.getContentText() != null && !response.getContentText().isEmpty()) {
                final Object parts = serializer.deserialize(response.getContentText());
                if (parts instanceof String[] && ((String[]) parts).length >= 5) {
                    synchronized (prebootstrapLock) {
                        prebootstrapValues = (String[]) parts;
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("preBootstrap failed: {}", e.toString());
        }
    }

    /**
     * Checks in with the console, which answers with the agent GUID (and may name the owner).
     */
    public final void register(final String address, final ManagementConsoleManager console) throws Exception {
        final Map<String, String> headers = buildHeaders("0");
        headers.put(AgentRequestHeader.PHONE_NUMBER.getToken(), DeviceGuid.getOrCreate(deviceInfo.getDeviceId(), ManagementConsoleManager.phoneNumber, preferences).value);
        final AgentControlMessage response = request(AgentControlMessage.METHOD_BOOTSTRAP_CHECKIN, address, headers);
        final String agentGuid = response.getAgentGuid();
        if (agentGuid == null || agentGuid.trim().isEmpty() || "0".equals(agentGuid)) {
            LOG.warn("bootstrapCheckin - no agent GUID in the reply");
            eventBus.onFailure(MmcRegistrationEvent.NOT_REGISTERED);
            return;
        }
        final Preferences prefs = preferencesManager.getActualPreferences();
        prefs.setManagementConsoleAgentGuid(agentGuid);
        final String ownerGuid = (String) response.getRecognizedHeaders().get(AgentRequestHeader.OWNER_GUID);
        if (ownerGuid != null && !ownerGuid.isEmpty()) {
            prefs.setManagementConsoleOwnerGuid(ownerGuid);
            preferences.putString(MelvinorPreference.MMC_OWNER_GUID, ownerGuid);
        }
        preferencesManager.savePreferences(prefs);
        preferences.putString(MelvinorPreference.MMC_AGENT_GUID, agentGuid);
        LOG.warn("Registered with the MMC, agent GUID: {}", agentGuid);
        eventBus.onFailure(MmcRegistrationEvent.REGISTERED);
        synchronized (console) {
            console.notifyAll();
        }
    }

    /**
     * The console's "updated" header says whether the client is enabled.
     */
    public final void checkClientEnabled(final String address, final ManagementConsoleManager console) {
        try {
            final AgentControlMessage response = request(AgentControlMessage.METHOD_CHECK_CLIENT_ENABLED, address, buildHeaders(console.preferences.getManagementConsoleAgentGuid()));
            final String enabled = (String) response.getRecognizedHeaders().get(AgentRequestHeader.UPDATED);
            if (enabled != null && !enabled.isEmpty()) {
                console.setDisableAll(!Boolean.valueOf(enabled));
            }
        } catch (Exception e) {
            LOG.warn("checkClientEnabled failed: {}", e.toString());
        }
    }

    /**
     * Fetches the agent message and runs its tasks; each result is recorded on the console.
     */
    public final void getAgentMessage(final String address, final ManagementConsoleManager console) throws Exception {
        final Preferences prefs = preferencesManager.getActualPreferences();
        final AgentControlMessage response = request(AgentControlMessage.METHOD_GET_AGENT_MESSAGE, address, buildHeaders(prefs.getManagementConsoleAgentGuid()));
        final String text = response.getContentText();
        if (text == null || text.isEmpty()) {
            return;
        }
        final AgentMessage message = (AgentMessage) serializer.deserialize(text);
        final AgentTaskProcessor processor = new AgentTaskProcessor(console, new AgentConfig(), accountStore, prefs, preferencesManager, preferences,
                settingsStore, blacklistManager, settingsReader, accountCache);
        processor.processTaskList(message.getAgentTaskList(), null);
    }

    /**
     * Posts each recorded task result, then the queued statistics lines.
     */
    public final void postLogs(final String address, final ManagementConsoleManager console) {
        final String agentGuid = preferencesManager.getActualPreferences().getManagementConsoleAgentGuid();
        while (true) {
            final AgentUtilTaskResult result;
            synchronized (console.utilTaskResults) {
                if (console.utilTaskResults.isEmpty()) {
                    break;
                }
                result = console.utilTaskResults.removeLast();
            }
            ControlMessenger.postLogs(storageService, preferencesManager, preferences, result, agentGuid, address, LOG, serializer, new AgentControlMessage());
        }
        final List<String> lines = new ArrayList<>();
        for (String line; (line = statisticsCollector.pendingStatLines.poll()) != null; ) {
            lines.add(line);
        }
        if (!lines.isEmpty()) {
            try {
                final HashMap<String, List<String>> payload = new HashMap<>();
                payload.put(STATISTICS_LOG_TYPE, lines);
                final byte[] content = ZipUtil.gzipCompress(serializer.serialize(payload));
                final Map<String, String> headers = buildHeaders(agentGuid);
                headers.put(AgentRequestHeader.CONTENT_TYPE.getToken(), AgentControlMessage.CONTENT_TYPE_APPLICATION_ZIP);
                headers.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(content.length));
                messageSender.send(AgentControlMessage.METHOD_POST_LOGS, address, headers, content, false, clock.now(), new AgentControlMessage());
            } catch (Exception e) {
                // The lines are dropped, as postLogs drops what it fails to send.
                LOG.error("Posting statistics failed", e);
            }
        }
        scheduler.lastPostAttempt = clock.now();
        final Preferences prefs = preferencesManager.getActualPreferences();
        prefs.setLastMmcPostTime(scheduler.lastPostAttempt);
        try {
            preferencesManager.savePreferences(prefs);
        } catch (ObjectManagerException e) {
            LOG.warn("Unable to save the last post time", e);
        }
    }
}
