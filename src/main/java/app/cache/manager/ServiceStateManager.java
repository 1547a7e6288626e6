/*
 * Implements the cache manager's control hooks on Android. It schedules a wake-up broadcast for
 * auto-reenable and decides whether to reenable from the enabled state and the screen. It also
 * starts problem report and client-enabled checks as background tasks. Three periodic checks are
 * rate-limited by a next-due timestamp in preferences. Each timestamp is compared with the current
 * time under its own lock, so concurrent callers see at most one due result per interval. flush
 * makes all of these checks due at once.
 */
package app.cache.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import agent.console.XmlSerializer;
import app.agent.ReportFileProvider;
import app.cache.config.ConnectionDetailsManager;
import app.entity.StorageService;
import app.preferences.PreferenceService;
import app.util.text.TextBuilders;
import app.account.match.AccountMatcher;
import data.node.JsonParser;

public class ServiceStateManager implements CacheManagerControl {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ServiceStateManager.class.getSimpleName());

    public final PreferenceService preferences;
    public final ConnectionStore statsReporter;
    public final ConnectionDetailsManager settings;
    public final Context context;
    public final ServiceDescriptor clientController;
    public final StorageService preferencesManager;
    public final ReportFileProvider uniqueIdProvider;
    public final JsonParser configRegistry;
    public final XmlSerializer timeProvider;
    public final TelephonyDeviceInfo scheduler;

    /**
     * Each lock serialises the read-and-update of one check's due time: stateLock for problem
     * reports, idleLock for the client-enabled check and statusLock for the status check.
     */
    public final Object stateLock = new Object();
    public final Object idleLock = new Object();
    public final Object statusLock = new Object();

    @Inject
    public ServiceStateManager(
            Context context,
            PreferenceService preferences,
            StorageService preferencesManager,
            ConnectionDetailsManager settings,
            TelephonyDeviceInfo connectionExecutor,
            ServiceDescriptor classResolver,
            ConnectionStore clientDispatcher,
            JsonParser registry,
            XmlSerializer timeProvider,
            ReportFileProvider uniqueIdentifierProvider
    ) {
        this.context = context;
        this.preferences = preferences;
        this.preferencesManager = preferencesManager;
        this.settings = settings;
        this.scheduler = connectionExecutor;
        this.statsReporter = clientDispatcher;
        this.clientController = classResolver;
        this.configRegistry = registry;
        this.timeProvider = timeProvider;
        this.uniqueIdProvider = uniqueIdentifierProvider;
    }

    @Override
    public void getStatus() {
        // Triggers initialization through the service descriptor. disconnect calls this after
        // reenabling.
        clientController.initialize();
    }

    @Override
    public void connect() {
        // The delay comes from the global config. The alarm fires at wall-clock now plus this
        // delay and wakes the device if it is asleep.
        long autoReenableDelayMillis = MoboConfigInstance.get().getGlobal().getAutoReenableDelayMillis();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The broadcast is restricted to this app's package and uses request code 0, so every call
        // builds the same intent.
        PendingIntent delayedIntent = AccountMatcher.getBroadcastPendingIntent(context, 0,
                new Intent("com.velledex.cacheengine.AUTOREENABLE").setPackage(context.getPackageName()),
                0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + autoReenableDelayMillis, delayedIntent);
        // Logged in whole seconds using integer division: 90000 ms shows as 90, and 1500 ms shows
        // as 1.
        LOG.warn(TextBuilders.newStringBuilder("Auto-reenable scheduled in ").append(autoReenableDelayMillis/1000).append(" seconds").toString());
    }

    @Override
    public void disconnect() {
        // The helper only carries this manager, the preferences and the store. Its logger is used
        // for the messages below.
        AutoReenableHelper helper = new AutoReenableHelper(this, preferences, statsReporter);
        // Reenabling is considered only when isRunning reports false, which means the preferences
        // manager lookup threw.
        if (!isRunning()) {
            // hasUnexpectedShutdown is true while the screen is off, and that is the condition for
            // reenabling now.
            if (helper.state.hasUnexpectedShutdown()) {
                AutoReenableHelper.LOG.warn("Auto-reenabling service");
                // ENABLED is written first; then the store is started, and getStatus triggers
                // initialization.
                helper.prefs.putBoolean(MelvinorPreference.ENABLED, true);
                helper.controller.start();
                helper.state.getStatus();
            } else {
                AutoReenableHelper.LOG.warn("Device not idle, delaying reenable");
                // With the screen on, the reenable is deferred by scheduling the alarm again, so
                // the attempt repeats after the configured delay.
                helper.state.connect();
            }
        } else {
            AutoReenableHelper.LOG.warn("Skipping auto-reenable (enabled=true)");
        }
    }

    @Override
    public boolean isRunning() {
        try {
            // Only whether get throws matters. The value is discarded, and any exception yields
            // false.
            preferencesManager.getPreferencesManager().get();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public boolean isEnabled() {
        long nowTS = System.currentTimeMillis();
        synchronized (stateLock) {
            // The check is due when now is past the stored time. The next due time is written
            // before returning true, so later calls get false until that time.
            if (nowTS > preferences.getLong(MelvinorPreference.PROBLEMREPORTCHECK_TIME)) {
                long nextCheck;
                try {
                    // For example, with a 3600000 ms interval checked at time T, the next due time
                    // is T plus 3600000. Without a config, the stored time becomes -1.
                    nextCheck = System.currentTimeMillis() + MoboConfigInstance.get().getGlobal().getCheckForProblemReportMillis();
                } catch (IllegalStateException e) {
                    nextCheck = -1;
                }
                preferences.putLong(MelvinorPreference.PROBLEMREPORTCHECK_TIME, nextCheck);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void pause() {
        // Runs ProblemReportCheck off the calling thread, with this manager as its control and
        // null as the final argument.
        final ProblemReportCheck collectReportTask = new ProblemReportCheck(this, preferencesManager, settings, preferences, configRegistry, timeProvider, uniqueIdProvider, null);
        new AsyncTaskRunner(collectReportTask).execute();
    }

    @Override
    public boolean isConnected() {
        boolean enabled = false;

        // The status check time lives in the default shared preferences, not in PreferenceService.
        SharedPreferences backportPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        long current = System.currentTimeMillis();
        synchronized (statusLock) {
            // A missing key defaults to now, and now is not greater than itself. The check is
            // therefore not due until some time has been stored, for example by flush.
            if (current > backportPrefs.getLong(MelvinorPreference.STATUSCHECK_TIME.getKey(), current)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                long nextCheck;

                try {
                    nextCheck = System.currentTimeMillis() + MoboConfigInstance.get().getGlobal().getStatusCheckMillis();
                } catch (IllegalStateException e) {
                    nextCheck = -1;
                }

                // commit writes synchronously before statusLock is released, so the next caller
                // waiting on the lock reads the new time.
                prefs.edit().putLong(MelvinorPreference.STATUSCHECK_TIME.getKey(), nextCheck).commit();
                enabled = true;
            }
        }

        return enabled;
    }

    @Override
    public String getVersion() {
        String version;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error("Getting the WelviZa version", e);
            version = "unknown";
        }
        return version;
    }

    @Override
    public boolean isAvailable() {
        // Availability is decided entirely by the service descriptor.
        return clientController.isEnabled();
    }

    @Override
    public void resume() {
        // Runs ClientEnabledChecker asynchronously with this manager, the settings, the
        // preferences and the telephony info.
        ClientEnabledChecker task = new ClientEnabledChecker(this, settings, preferences, scheduler);
        new AsyncTaskRunner(task).execute();
    }

    @Override
    public void flush() {
        // Makes all periodic checks due now; -1 disables a check
        long nowCheck = System.currentTimeMillis();
        // A non-positive override interval stores -1 for the client-enabled check; otherwise it
        // stores now.
        int overrideInterval = preferences.getInt(MelvinorPreference.OVERRIDE_UPDATE_CHECK_INTERVAL);
        long statusCheckTime = -1;
        preferences.putLong(MelvinorPreference.CLIENTENABLEDCHECK_TIME, overrideInterval <= 0 ? -1L : nowCheck);

        long problemReportCheckTime = System.currentTimeMillis();
        try {
            // The interval value is discarded. The call only tests whether a config is available:
            // a missing config throws IllegalStateException and leaves -1.
            MoboConfigInstance.get().getGlobal().getCheckForProblemReportMillis();
        } catch (IllegalStateException e) {
            problemReportCheckTime = -1;
        }
        preferences.putLong(MelvinorPreference.PROBLEMREPORTCHECK_TIME, problemReportCheckTime);

        SharedPreferences backportPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        long statusCheckNow = System.currentTimeMillis();
        try {
            // The same availability test for the status check. statusCheckTime stays -1 if the
            // config lookup throws.
            MoboConfigInstance.get().getGlobal().getStatusCheckMillis();
            statusCheckTime = statusCheckNow;
        } catch (IllegalStateException e) {
            // no config available, the status check stays disabled
        }
        // Stored in the default shared preferences, where isConnected reads it.
        backportPrefs.edit().putLong(MelvinorPreference.STATUSCHECK_TIME.getKey(), statusCheckTime).commit();
    }

    @Override
    public boolean isPaused() {
        long nowTS = System.currentTimeMillis();
        synchronized (idleLock) {
            if (nowTS > preferences.getLong(MelvinorPreference.CLIENTENABLEDCHECK_TIME)) {
                // The override interval is given in minutes
                int overrideInterval = preferences.getInt(MelvinorPreference.OVERRIDE_UPDATE_CHECK_INTERVAL);
                // Converts minutes to milliseconds. An interval of 5 puts the next check 300000 ms
                // ahead; zero or a negative value stores -1.
                long nextCheck = overrideInterval > 0 ? System.currentTimeMillis() + overrideInterval * 60 * 1000 : -1;
                preferences.putLong(MelvinorPreference.CLIENTENABLEDCHECK_TIME, nextCheck);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean hasUnexpectedShutdown() {
        // True while the screen is off. disconnect treats this as the device being idle enough to
        // reenable.
        return !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    @Override
    public void clearState() {
        // Runs the same task with the same arguments as pause, on its own AsyncTaskRunner.
        final ProblemReportCheck clearStateTask = new ProblemReportCheck(this,
                preferencesManager,
                settings,
                preferences,
                configRegistry,
                timeProvider,
                uniqueIdProvider,
                null);
        new AsyncTaskRunner(clearStateTask).execute();
    }
}
