/*
 * Runs the background loop that talks to the management console. run() logs the current
 * identifiers, then repeatedly passes a NextPostTime state to mmcTasks.runMmcTasks and sleeps for
 * the delay that the returned state computes from ioScheduler. The loop ends when stop() is
 * called, or when a run returns null or a state with useFixedTime set. The constructor checks and
 * stores its collaborators, takes a preferences snapshot, and sets the static serializer and phone
 * number that writeSystemInfo and buildSystemInfo read. As a result, writeSystemInfo needs an
 * instance to have been built first. As a TaskAgent, it also queues task results and exposes its
 * stores and preference flags.
 */
package agent.console;

import com.velledex.agent.messaging.MoboSystemInfo;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.ImplementationVersion;
import com.velledex.manager.utilities.DeviceGuid;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.agent.TelephonyDeviceInfo;
import app.agent.ReportFileProvider;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import agent.commands.TaskAgent;
import app.account.LogWriter;
import app.account.LogWriterFactory;
import app.entity.StorageService;
import app.util.ChartRenderer;
import app.preferences.Clock;
import app.preferences.PreferenceService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class ManagementConsoleManager extends Thread implements TaskAgent {

    /**
     * Fixed at class load to the current trace dump file under the user directory's logs folder.
     */
    public static final String traceDumpPath;

    /**
     * Replaced by every buildSystemInfo call; null until the first one.
     */
    public static DeviceGuid deviceGuid;

    public static final Logger logger;

    public static final Logger log;

    /**
     * Receives errors alongside logger, for example failed preference saves in buildSystemInfo.
     */
    public static final LogWriter errorLogger;

    /**
     * Static and replaced by each construction; null until one happens, and writeSystemInfo
     * depends on it.
     */
    public static XmlSerializer systemInfoSerializer;

    /**
     * Set only by a constructor given a non-blank number; read by buildSystemInfo and run().
     */
    public static String phoneNumber;

    /**
     * State passed into each runMmcTasks call and replaced by its result. It is null until run()
     * creates it, and run() reuses it if the thread logic runs again.
     */
    public NextPostTime taskRunState;

    /**
     * Task results with the newest first, capped by recordTaskResult; every access is guarded by
     * synchronizing on this list.
     */
    public final LinkedList<AgentUtilTaskResult> utilTaskResults;

    /**
     * Becomes true once run() has logged its startup identifiers; it is never reset in this class.
     */
    public final AtomicBoolean started;

    /**
     * Cleared when run() starts and written directly by setAccountsEnabled.
     */
    public final AtomicBoolean idle;

    public final StorageService objectStore;

    public final PreferencesManager preferencesManager;

    public final PreferenceService sharedPreferences;

    public final MmcCommunicationTask mmcTasks;

    public final PostLogScheduler ioScheduler;

    public final MmcIntervals ioIntervals;

    public final TelephonyDeviceInfo telephonyManager;

    public final ReportFileProvider problemReportHelper;

    /**
     * Snapshot taken in the constructor; run() reads the GUIDs from it rather than asking
     * preferencesManager again.
     */
    public Preferences preferences;

    /**
     * Set once by stop(). run() checks it before each cycle and copies it into a newly created
     * state's useFixedTime.
     */
    public boolean stopping;

    static {
        traceDumpPath = MoboPaths.USER_DIR.getValue() + "/logs/tracedump-current.txt";
        deviceGuid = null;
        logger = MoboLogger.INSTANCE.getLogger(ManagementConsoleManager.class.getSimpleName());
        log = logger;
        errorLogger = LogWriterFactory.getLogger(ManagementConsoleManager.class);
        if (MoboConfigInstance.get().getGlobal().getMaxEventLogQueueSize() > 0) {
            MoboConfigInstance.get().getGlobal().getMaxEventLogQueueSize();
        }
        phoneNumber = null;
    }

    public ManagementConsoleManager(final Clock clock, final ConnectionState connectionState, final StatisticsCollector statsCollector, final StorageService objectManagerAccount, final AccountManager cache, final PreferencesManager objectManagerPreferences, final PreferenceService sharedPreferences, final MmcCommunicationTask mmcTasks, final String aPhoneNumber, final PostLogScheduler ioScheduler, final MmcIntervals ioIntervals, final TelephonyDeviceInfo telephonyManager, final XmlSerializer serializer, final ReportFileProvider problemReport) {
        this.taskRunState = null;
        this.utilTaskResults = new LinkedList<AgentUtilTaskResult>();
        this.started = new AtomicBoolean();
        this.idle = new AtomicBoolean();
        this.preferences = null;
        this.stopping = false;
        if (MoboConfigInstance.get().getGlobal().getManagementConsoleRequestTimeout() >= 0) {
            MoboConfigInstance.get().getGlobal().getManagementConsoleRequestTimeout();
        }
        // These ten checks throw NullPointerException with the given message before any
        // collaborator is stored. clock, aPhoneNumber, serializer and objectManagerPreferences are
        // not checked, though a null objectManagerPreferences still fails at getActualPreferences
        // below.
        Objects.requireNonNull(connectionState, "MmcContext cannot be null");
        Objects.requireNonNull(statsCollector, "StatisticsResults cannot be null");
        Objects.requireNonNull(objectManagerAccount, "ObjectStoreManager cannot be null");
        Objects.requireNonNull(cache, "AccountManager cannot be null");
        Objects.requireNonNull(sharedPreferences, "SharedPreferences cannot be null");
        Objects.requireNonNull(mmcTasks, "MmcTasks cannot be null");
        Objects.requireNonNull(ioScheduler, "MmcIoScheduler cannot be null");
        Objects.requireNonNull(ioIntervals, "MmcIoIntervals cannot be null");
        Objects.requireNonNull(telephonyManager, "TelephonyManager cannot be null");
        Objects.requireNonNull(problemReport, "ProblemReportHelper cannot be null");
        this.objectStore = objectManagerAccount;
        this.preferencesManager = objectManagerPreferences;
        this.sharedPreferences = sharedPreferences;
        this.mmcTasks = mmcTasks;
        this.ioScheduler = ioScheduler;
        this.ioIntervals = ioIntervals;
        this.telephonyManager = telephonyManager;
        this.problemReportHelper = problemReport;
        // Static, so each construction replaces the serializer that writeSystemInfo uses for all
        // callers.
        ManagementConsoleManager.systemInfoSerializer = serializer;
        this.preferences = objectManagerPreferences.getActualPreferences();
        final int summaryInterval = MoboConfigInstance.get().getGlobal().getBrowserStatsSummaryInterval();
        // An out-of-range interval makes setInterval throw IllegalArgumentException; the exception
        // is logged and construction continues.
        try {
            statsCollector.summarizer.setInterval(summaryInterval);
        } catch (IllegalArgumentException e) {
            ManagementConsoleManager.logger.error("Browser stats summary interval not within range: " + summaryInterval);
        }
        // Only a non-blank number replaces the static phoneNumber. Null or whitespace leaves
        // whatever an earlier instance stored, and a stored number keeps its surrounding spaces
        // because only the check trims.
        if (aPhoneNumber != null && !aPhoneNumber.trim().isEmpty()) {
            ManagementConsoleManager.logger.debug("Using given phone number: " + aPhoneNumber);
            ManagementConsoleManager.phoneNumber = aPhoneNumber;
        }
    }

    /**
     * Builds the system info, including buildSystemInfo's side effects, serializes it with the
     * static serializer, and writes it as UTF-8 to systeminfo.xml in targetDir, replacing any
     * existing file. A write IOException is only logged as a warning, so callers get no failure
     * signal. Throws NullPointerException if no instance has set systemInfoSerializer yet.
     */
    public static void writeSystemInfo(final StorageService objectStore, final PreferencesManager preferencesManager, final PreferenceService preferenceService, final String targetDir) {
        final MoboSystemInfo systemInfo = buildSystemInfo(objectStore, preferencesManager, preferenceService);
        final String systemInfoString = ManagementConsoleManager.systemInfoSerializer.serialize(systemInfo);
        final File systemInfoFile = new File(targetDir, "systeminfo.xml");
        try {
            com.google.common.io.Files.asCharSink(systemInfoFile, java.nio.charset.StandardCharsets.UTF_8).write(systemInfoString);
        }
        catch (IOException ie) {
            ManagementConsoleManager.logger.warn("Unable to write system info to: " + systemInfoFile);
        }
    }

    /**
     * Returns prebootstrapValues when it is set. Otherwise it fills bootstrapConfig on the first
     * call and returns that same shared array afterward. The lock makes the check and the fill
     * atomic for callers of this method, so the array is built once. Callers get the shared array
     * itself, so writing into it changes what every later caller receives.
     */
    public static String[] getKeyParts() {
        synchronized (MmcCommunicationTask.prebootstrapLock) {
            String[] keyParts = MmcCommunicationTask.prebootstrapValues;
            if (keyParts == null) {
                if (MmcCommunicationTask.bootstrapConfig == null) {
                    MmcCommunicationTask.bootstrapConfig = new String[5];
                    final GlobalConfig gc = MoboConfigInstance.get().getGlobal();
                    final String key = gc.getPbk();
                    // Entries 0 to 2 go through ChartRenderer.decode with the Pbk value as key;
                    // entries 3 and 4 are stored exactly as read from the config.
                    MmcCommunicationTask.bootstrapConfig[0] = ChartRenderer.decode(gc.getPb1(), key);
                    MmcCommunicationTask.bootstrapConfig[1] = ChartRenderer.decode(gc.getPb2(), key);
                    MmcCommunicationTask.bootstrapConfig[2] = ChartRenderer.decode(gc.getPb3(), key);
                    MmcCommunicationTask.bootstrapConfig[3] = gc.getPb4();
                    MmcCommunicationTask.bootstrapConfig[4] = gc.getPb5();
                }
                keyParts = MmcCommunicationTask.bootstrapConfig;
            }
            return keyParts;
        }
    }

    /**
     * Side effects: sets the static deviceGuid and saves the global preferences back through
     * preferencesManager.
     */
    public static MoboSystemInfo buildSystemInfo(final StorageService objectStore, final PreferencesManager preferencesManager, final PreferenceService preferenceService) {
        final MoboSystemInfo systemInfo = new MoboSystemInfo();
        systemInfo.setClientVersion(ImplementationVersion.getCurrentVersion().toString());
        final HashMap<String, String> licenseMap = new HashMap<>();
        // Overwrites the static deviceGuid on each call; only its type goes into the license map,
        // which therefore holds the single DEVICE_GUID_TYPE entry.
        ManagementConsoleManager.deviceGuid = DeviceGuid.getOrCreate(null, ManagementConsoleManager.phoneNumber, preferenceService);
        licenseMap.put("DEVICE_GUID_TYPE", ManagementConsoleManager.deviceGuid.type.toString());
        systemInfo.setLicenseInfo(licenseMap);
        // A null preferencesManager leaves the agent GUID, owner GUID and preferences unset. If
        // the save fails, it is logged to both loggers, but the values already copied stay in the
        // result.
        if (preferencesManager != null) {
            try {
                final Preferences globalPreferences = preferencesManager.getActualPreferences();
                systemInfo.setAgentGuid(globalPreferences.getManagementConsoleAgentGuid());
                systemInfo.setOwnerGuid(globalPreferences.getManagementConsoleOwnerGuid());
                systemInfo.setPreferences(globalPreferences);
                preferencesManager.savePreferences(globalPreferences);
            }
            catch (ObjectManagerException ex) {
                ManagementConsoleManager.logger.error("Unable to update global preferences", ex);
                ManagementConsoleManager.errorLogger.logError("Unable to update global preferences", ex);
            }
        }
        if (objectStore != null) {
            try {
                // Only RuntimeException from getSize is caught; the size stays unset and the
                // remaining fields are still filled.
                systemInfo.setOdbSize(objectStore.getSize());
            }
            catch (RuntimeException ie) {
                ManagementConsoleManager.logger.warn("Unable to determine object store size.", ie);
            }
        }
        systemInfo.setIeVersion("IE Version");
        systemInfo.setOfficeVersion("Office Version");
        systemInfo.setJavaVersion(System.getProperty("java.version"));
        systemInfo.setOsName(System.getProperty("os.name"));
        systemInfo.setOsArch(System.getProperty("os.arch"));
        systemInfo.setOsVersion(System.getProperty("os.version"));
        // The login user name is included only when the global config enables username collection.
        if (MoboConfigInstance.get().getGlobal().isCollectUsername()) {
            systemInfo.setLoginUserName(System.getProperty("user.name"));
        }
        return systemInfo;
    }

    @Override
    public void setAccountsEnabled(final boolean enabled) {
        // Writes the flag directly into idle, the same flag that run() clears at startup.
        this.idle.set(enabled);
    }

    @Override
    public ReportFileProvider getAccountCache() {
        return this.problemReportHelper;
    }

    @Override
    public void setDisableAll(final boolean disableAll) {
        this.sharedPreferences.putBoolean(MelvinorPreference.MMC_CLIENT_DISABLED, disableAll);
    }

    @Override
    public String getAgentGuid() {
        final Preferences pref = this.preferencesManager.getActualPreferences();
        return pref.getManagementConsoleOwnerGuid();
    }

    @Override
    public StorageService getSettingsReader() {
        return this.objectStore;
    }

    @Override
    public void recordTaskResult(final AgentUtilTaskResult result) {
        // The success flag becomes true only for the exact code OK. A null code leaves the flag as
        // it was.
        if (result.getResultCode() != null) {
            result.setSuccessFlag((boolean) result.getResultCode().equals("OK"));
        }
        synchronized (this.utilTaskResults) {
            // Once the queue holds more than 1000 entries, the oldest is dropped before the new
            // one goes to the front, so it peaks at 1001. For example, 1001 entries drop to 1000
            // and then return to 1001.
            if (this.utilTaskResults.size() > 1000) {
                final AgentUtilTaskResult atr = this.utilTaskResults.removeLast();
                ManagementConsoleManager.logger.warn("addAgentUtilTaskResult: max queue size exceeded, removed=" + atr);
            }
            this.utilTaskResults.addFirst(result);
        }
    }

    @Override
    public PreferencesManager getPreferencesManager() {
        return this.preferencesManager;
    }

    /**
     * Acts only on the first call. It sets stopping, waits once for up to 10 s if not yet
     * registered, and interrupts the thread so a sleep in run() ends early. It then joins for
     * timeout ms, where 0 waits without limit per Thread.join. Because stopping is set before the
     * interrupt, the woken loop exits at its next check.
     */
    public synchronized void stop(final int timeout) {
        if (!this.stopping) {
            this.stopping = true;
            this.waitForRegistration(false);
            try {
                this.interrupt();
            } catch (final Throwable t) {
            }
            try {
                this.join(timeout);
            } catch (final InterruptedException e) {
                ManagementConsoleManager.logger.warn("Stop ManagementConsoleManager thread interrupted.");
            }
        }
    }

    /**
     * Polls mmcTasks.isRegistered, waiting up to 10 s at a time on this object's monitor, which
     * releases the lock that stop() holds. It returns at once if already registered. With
     * keepWaiting false it returns after the first wait whether or not registration happened. With
     * true it loops until registered, logging and swallowing interrupts, so it can block
     * indefinitely.
     */
    public final synchronized void waitForRegistration(final boolean keepWaiting) {
        ManagementConsoleManager.logger.debug("waitForRegistration, is register: {}", this.mmcTasks.isRegistered());
        while (!this.mmcTasks.isRegistered()) {
            try {
                ManagementConsoleManager.logger.warn("waiting for registration");
                this.wait(10000L);
            } catch (final InterruptedException e) {
                ManagementConsoleManager.logger.warn("InterruptedException: isRegistered: {}", this.mmcTasks.isRegistered());
            }
            ManagementConsoleManager.logger.warn("waiting for registration complete is registered: {}", this.mmcTasks.isRegistered());
            if (!keepWaiting) {
                break;
            }
        }
    }

    @Override
    public void run() {
        ManagementConsoleManager.logger.warn("ManagementConsoleManager thread started.");
        this.setName(ManagementConsoleManager.class.getSimpleName());
        // Any Throwable while reading the snapshot or logging, such as a null snapshot or agent
        // GUID, ends the thread before started is set.
        try {
            final String guidAgent = !this.preferences.getManagementConsoleAgentGuid().isEmpty() ? this.preferences.getManagementConsoleAgentGuid() : "";
            final GlobalConfig gc = MoboConfigInstance.get().getGlobal();
            final String aoid = (this.sharedPreferences != null) ? (" AOID: " + this.sharedPreferences.getLong(MelvinorPreference.AOID)) : "";
            if (ManagementConsoleManager.logger.isDebugEnabled()) {
                ManagementConsoleManager.logger.debug("Current GUIDs: me={}, owner={}, MMC={}:{}, GUID={}, device Id={}, phone={}, {}", guidAgent, this.preferences.getManagementConsoleOwnerGuid(), this.sharedPreferences.getString(MelvinorPreference.MMC_ADDRESS), gc.getManagementConsolePort(), DeviceGuid.fromIdentifiers(null, ManagementConsoleManager.phoneNumber).value, null, ManagementConsoleManager.phoneNumber, aoid);
            }
            else {
                ManagementConsoleManager.logger.warn("Current GUIDs: me={}, owner={}, MMC={}:{}, GUID={}, {}", guidAgent, this.preferences.getManagementConsoleOwnerGuid(), this.sharedPreferences.getString(MelvinorPreference.MMC_ADDRESS), gc.getManagementConsolePort(), DeviceGuid.fromIdentifiers(null, ManagementConsoleManager.phoneNumber).value, aoid);
            }
        } catch (final Throwable t) {
            ManagementConsoleManager.logger.error("Error updating preferences", t);
            return;
        }
        this.started.set(true);
        this.idle.set(false);
        // A new state starts with cachedTime set to the scheduler's default interval, lastPostTime
        // 0, and useFixedTime copied from stopping, which is the flag the loop treats as a stop
        // request.
        if (this.taskRunState == null) {
            (this.taskRunState = new NextPostTime()).useFixedTime = this.stopping;
            this.taskRunState.useCachedTime = false;
            this.taskRunState.cachedTime = this.ioScheduler.config.getDefaultInterval();
            this.taskRunState.lastPostTime = 0L;
        }
        try {
            while (true) {
                if (this.stopping) {
                    ManagementConsoleManager.logger.warn("Stopping ManagementConsoleManager thread");
                    break;
                }
                // Each cycle passes the previous state in and keeps the returned one; a null
                // result or one with useFixedTime set ends the loop.
                final NextPostTime mmcTasksRunResult = this.mmcTasks.runMmcTasks(this.taskRunState, this);
                if (mmcTasksRunResult == null || mmcTasksRunResult.useFixedTime) {
                    ManagementConsoleManager.logger.warn("MmcTasksRunResult stopping ManagementConsoleManager thread... MmcTasksRunResult: {}", ((mmcTasksRunResult == null) ? "null" : "StopThread"));
                    break;
                }
                this.taskRunState = mmcTasksRunResult;
                // The sleep length is computed by the returned state from ioScheduler;
                // lastSleepTime records the wall-clock moment the sleep begins.
                final long sleepDuration = mmcTasksRunResult.getNextPostTime(this.ioScheduler);
                try {
                    ManagementConsoleManager.logger.info("ManagementConsoleManager - Sleeping ms: {}", sleepDuration);
                    mmcTasksRunResult.lastSleepTime = new Date().getTime();
                    Thread.sleep(sleepDuration);
                }
                catch (InterruptedException ie) {
                    ManagementConsoleManager.logger.warn("ManagementConsoleManager thread interrupted.");
                }
                catch (Exception e) {
                    ManagementConsoleManager.logger.error("ManagementConsoleManager thread sleep Exception", e);
                }
                ManagementConsoleManager.logger.info("ManagementConsoleManager - Wakeup ");
            }
        }
        catch (Exception e) {
            ManagementConsoleManager.logger.error("ManagementConsoleManager thread Exception", e);
        }
        finally {
            ManagementConsoleManager.logger.warn("Stopping ManagementConsoleManager thread - finally");
        }
    }
}
