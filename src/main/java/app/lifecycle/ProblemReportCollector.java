/*
 * Gathers diagnostic files into one zip for problem reports and reports which permissions are
 * still missing. createErrorZip drives the work: it dumps threads, optionally writes traffic
 * statistics as CSV files and system info into the user logs directory, then collects files by
 * directory and name-pattern rules and zips them. Those CSV and system-info files sit in a
 * directory the rules match with .*, so writing them before collection is what puts them in the
 * archive. The usage CSVs need API 23+ and usage access, and their MOBILE rows also need the
 * subscriber ID, which needs phone-state permission.
 */
package app.lifecycle;

import androidx.core.content.ContextCompat;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.datausage.Utils;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.agent.ReportFileProvider;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import agent.console.ManagementConsoleManager;
import app.cache.CacheDirectories;
import app.entity.StorageService;
import app.util.ZipUtil;
import app.preferences.PreferenceService;
import app.preferences.SystemInfoDumper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

public class ProblemReportCollector implements ReportFileProvider {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ProblemReportCollector.class.getSimpleName());

    public final Context context;
    /**
     * Formats the date column of every CSV row. format(Object) takes the long millis as a Number
     * and renders it in the default time zone.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Each row is a directory followed by one or more regexes. A regular file directly in that
     * directory is collected when its whole name matches a pattern and it is below the configured
     * size limit; subdirectories are not walked.
     */
    public static final String[][] reportFileRules = {
            {MoboPaths.BIN_DIR.toString(), ".*\\.yml", ".*\\.dmp", ".*\\.log"},
            {MoboPaths.USER_DIR.toString(), "melvinor.odb.bkup"},
            {MoboPaths.USER_DIR.toString()+"/logs", ".*"},
            {MoboPaths.DATABASE_DIR.toString(), ".*"},
            {MoboPaths.SHARED_PREFS_DIR.toString(), ".*"}
    };

    /**
     * Rows take the form read by collectReportFiles: index 0 is a suffix appended to each
     * account's cache directory and is skipped when null, and index 1 is a regex for file names.
     */
    public static final String[][] accountFileRules = {};

    // We write out a few stats, to ${user_dir}/logs
    public static final String summaryStatsPath = MoboPaths.USER_DIR.getValue() + "/logs/summary-stats.csv";
    /**
     * Because they sit in the logs directory that reportFileRules matches with .*, these stats
     * files are picked up by collectReportFiles when they are under the size limit.
     */
    public static final String dailyStatsPath = MoboPaths.USER_DIR.getValue() + "/logs/daily-stats.csv";
    public static final String appStatsPath = MoboPaths.USER_DIR.getValue() + "/logs/app-stats.csv";

    /**
     * Paths are prefixed with the WINDIR environment value. collectReportFiles adds each one only
     * if it is a regular file at collection time, and the size limit does not apply to them.
     */
    public static final String[] tempLogFiles = {
            System.getenv("WINDIR") + "\\Temp\\nsi.log",
            System.getenv("WINDIR") + "\\Temp\\msi.log",
            System.getenv("WINDIR") + "\\Temp\\gpresult.html",
            System.getenv("WINDIR") + "\\Temp\\filecleaner.log",
            System.getenv("WINDIR") + "\\Temp\\jre32.log",
            System.getenv("WINDIR") + "\\Temp\\jre64.log"
    };

    /**
     * Returned by createErrorZip only after zipFiles completes without throwing.
     */
    public static final File errorZipFile = new File(MoboPaths.USER_DIR + "error.zip");

    public ProblemReportCollector(Context context) {
        this.context = context;
    }

    /**
     * Returns absolute paths in rule order: directory rules first, then account directories, then
     * existing temp logs. A file matching several patterns of one rule is added once per match.
     * Missing or unreadable directories, for which listFiles returns null, are skipped, and an
     * invalid pattern is logged so that only that pattern is skipped.
     */
    public static List<String> collectReportFiles(AccountManager accountManager) {
        final List<String> listRef = new ArrayList<>();

        for (String[] rule : reportFileRules) {
            final File dir = new File(rule[0]);
            final File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Files at or above the configured maximum are left out even when their name
                    // matches.
                    if (file.isFile() && file.length() < MoboConfigInstance.get().getGlobal().getProblemReportMaxFileSize()) {
                        for (int i = 1; i < rule.length; i++) {
                            try {
                                if (file.getName().matches(rule[i])) {
                                    listRef.add(file.getAbsolutePath());
                                }
                            } catch (PatternSyntaxException e) {
                                logger.warn(new StringBuilder("Pattern syntax error: ").append(e.getMessage()).toString());
                            }
                        }
                    }
                }
            }
        }

        if (accountManager != null) {
            Account[] accounts = null;

            try {
                // A failed account lookup leaves accounts null, which skips all account rules but
                // keeps the files already found.
                accounts = accountManager.getAll();
            } catch (ObjectManagerException e) {
                logger.warn("Error retrieving accounts.", e);
            }

            if (accounts != null) {
                for (String[] rule : accountFileRules) {
                    for (Account account : accounts) {
                        String dirName = CacheDirectories.getAccountDirectoryFor(account);
                        if (rule[0] != null) {
                            dirName = new StringBuilder(dirName).append(rule[0]).toString();
                        }

                        final File dir = new File(dirName);
                        // Only existing directories are scanned. A listing refused with
                        // SecurityException is logged and the next account is tried.
                        if (dir.exists()) {
                            try {
                                // matching files are collected by the filter itself, its result is not used
                                dir.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File file) {
                                        if (file.getName().matches(rule[1])) {
                                            listRef.add(file.getAbsolutePath());
                                        }
                                        return false;
                                    }
                                });
                            } catch (SecurityException ex) {
                                logger.warn("Unable to list cache dir for account. error={}, account={}, dir={}", ex, account.getUrl(), dir);
                            }
                        }
                    }
                }
            }
        }

        for (String filename : tempLogFiles) {
            try {
                File file = new File(filename);
                if (file.isFile()) {
                    listRef.add(file.getAbsolutePath());
                }
            } catch (Exception e) {
                logger.warn(new StringBuilder("Couldn't add ").append(filename).append(" to problem report: ").append(e.getMessage()).toString());
            }
        }

        return listRef;
    }

    @Override
    public List<String> getAttachmentNames() {
        List<String> attachments = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (MoboConfigInstance.get().getGlobal().isPromptUsageAccess()) {
                boolean hasPermission = ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    attachments.add("android.permission.READ_PHONE_STATE");
                }
            }
        }

        return attachments;
    }

    @Override
    public boolean isZipEnabled() {
        boolean needPermissions = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (MoboConfigInstance.get().getGlobal().isPromptUsageAccess()) {
                needPermissions = !hasUsageStatsPermission();
            }
        }

        // true while usage access still has to be granted
        return needPermissions;
    }

    @Override
    public File createErrorZip(
            StorageService storageService,
            AccountManager accountManager,
            PreferencesManager preferencesManager,
            PreferenceService preferenceService,
            boolean postToMmc
    ) {
        try {
            // The thread dump comes first. A write failure is logged through the console manager's
            // logger and does not stop the rest of the report.
            SystemInfoDumper.dumpThreads(ManagementConsoleManager.traceDumpPath);
        } catch (IOException e) {
            ManagementConsoleManager.logger.warn(new StringBuilder("Unable to write system info to: ").append(ManagementConsoleManager.traceDumpPath).toString());
        }

        // Summary, daily and app stats are independent: each failure is logged and the next is
        // still tried. App stats need both config flags, since their check sits inside the
        // sys-stats one.
        if (MoboConfigInstance.get().getGlobal().isPrDumpSysStats()) {
            try {
                writeTotalTraffic(summaryStatsPath);
            } catch (IOException e) {
                logger.warn("Error dumping summary stats", e);
            }

            try {
                writeDailyStats(dailyStatsPath);
            } catch (IOException e) {
                logger.warn("Error dumping periodic stats", e);
            }

            if (MoboConfigInstance.get().getGlobal().isPrDumpAppStats()) {
                try {
                    writeAppStats(appStatsPath);
                } catch (IOException e) {
                    logger.warn("Error dumping app stats", e);
                }
            }
        }

        // System info is written only when the caller asks for it and config allows it, and any
        // exception is logged rather than propagated.
        if (postToMmc && MoboConfigInstance.get().getGlobal().isPostSystemInfoToMmc()) {
            try {
                ManagementConsoleManager.writeSystemInfo(storageService, preferencesManager, preferenceService,
                        MoboPaths.USER_DIR.getValue() + "/logs");
            } catch (Exception e) {
                logger.error("Unable to create system info", e);
            }
        }

        File errorZip = null;
        try {
            List<String> reportFiles = collectReportFiles(accountManager);
            // An empty collection produces no zip, so the method returns null; any Throwable while
            // collecting or zipping also yields null.
            if (reportFiles.size() <= 0) {
                logger.error("There are no files to attach");
            } else {
                ZipUtil.zipFiles(errorZipFile, reportFiles, true);
                errorZip = errorZipFile;
            }
        } catch (Throwable ex) {
            logger.error("Error creating zip", ex);
        }

        return errorZip;
    }

    /**
     * Writes one CSV row per installed package, per 30-day window, per network type, and
     * FileWriter replaces any earlier file. A null subscriber ID drops all MOBILE rows.
     * NameNotFoundException or RemoteException stops the remaining packages but keeps the rows
     * already written. The writer is closed in every case, and IOException propagates.
     */
    public void writeAppStats(String appStatsPath) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasUsageStatsPermission()) {
            Writer writer = new FileWriter(appStatsPath);

            try {
                writer.append("date,conn_type,rx,tx,app\n");
                final String subscriberId = getSubscriberId();
                final NetworkStatsManager statsManager = context.getSystemService(NetworkStatsManager.class);
                for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                    writeAppUsage(info, statsManager, subscriberId, writer);
                }
            } catch (PackageManager.NameNotFoundException ex) {
                logger.error("Unable to get installation date", ex);
            } catch (RemoteException ex) {
                logger.error("Unable to get NetworkStatsManager summary", ex);
            } finally {
                writer.close();
            }
        } else {
            logger.warn("Unable to generate daily stats, lacking data usage permission");
        }
    }

    /**
     * Writes a WIFI row, plus a MOBILE row when there is a subscriber ID, for each day from
     * getStatsStartMillis through the day containing the current time. Each writeDayUsage call
     * returns the next day's start, which becomes startMillis, and the loop stops once that value
     * reaches now. For example, a start 60 days before today gives 61 passes: the 60 earlier days
     * plus today.
     */
    public void writeDailyStats(String dailyStatsPath) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasUsageStatsPermission()) {
            Writer writer = new FileWriter(dailyStatsPath);

            try {
                writer.append("date,conn_type,rx,tx\n");
                final String subscriberId = getSubscriberId();
                final NetworkStatsManager statsManager = context.getSystemService(NetworkStatsManager.class);
                long startMillis = getStatsStartMillis();
                long currentTimeMillis = System.currentTimeMillis();
                while (true) {
                    long nextDayStartMillis = writeDayUsage(startMillis, statsManager, subscriberId, writer);
                    if (nextDayStartMillis >= currentTimeMillis) {
                        break;
                    }
                    startMillis = nextDayStartMillis;
                }
            } catch (PackageManager.NameNotFoundException ex) {
                logger.error("Unable to get installation date", ex);
            } catch (RemoteException ex) {
                logger.error("Unable to get NetworkStatsManager summary", ex);
            } finally {
                writer.close();
            }
        } else {
            logger.warn("Unable to generate daily stats, lacking data usage permission");
        }
    }

    public void writeTotalTraffic(String summaryStatsPath) throws IOException {
        // Boot time is wall clock minus elapsed realtime. For example, 1,000,000,000 ms now and
        // 400,000 ms since boot gives 999,600,000. The value is only logged.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        logger.warn(new StringBuilder("Millis since boot: ").append(SystemClock.elapsedRealtime()).append(" bootTime: ").append(bootTime).toString());

        // Needs no usage-access permission and runs on every API level. FileWriter replaces an
        // earlier file at this path.
        Writer writer = new FileWriter(summaryStatsPath);

        try {
            writer.append("conn_type,rx,tx\n");
            // TrafficStats counters are totals since boot. Both rows keep the rx-then-tx order of
            // the header.
            writer.append("ALL").append(',').append(String.valueOf(TrafficStats.getTotalRxBytes())).append(',').append(String.valueOf(TrafficStats.getTotalTxBytes())).append('\n');
            writer.append("MOBILE").append(',').append(String.valueOf(TrafficStats.getMobileRxBytes())).append(',').append(String.valueOf(TrafficStats.getMobileTxBytes())).append('\n');
        } finally {
            writer.close();
        }
    }

    public final long getStatsStartMillis() throws PackageManager.NameNotFoundException {
        // Yields the instant 60 calendar days before the start of the installation day; Calendar
        // handles month and year boundaries. NameNotFoundException from the installation-date
        // lookup propagates to the stats writers, which log it.
        long startOfDayMillis = Utils.startOfDayMillis(CacheUtilities.getInstallationDate(context));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(startOfDayMillis));
        calendar.add(Calendar.DAY_OF_MONTH, -60);
        return calendar.getTimeInMillis();
    }

    @SuppressLint("MissingPermission")
    public final String getSubscriberId() {
        // Returns null without READ_PHONE_STATE, and callers treat null as no MOBILE queries. The
        // lint suppression relies on this runtime check.
        boolean grantedPhoneStateAccess = ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
        String subscriberId = null;

        if (grantedPhoneStateAccess) {
            final TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = telManager.getSubscriberId();
        } else {
            logger.warn("Missing READ_PHONE_STATE, unable to get subscriber ID, missing mobile stats");
        }

        return subscriberId;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts: MODE_DEFAULT, MODE_IGNORED and errors all give false.
        // checkOpNoThrow reports these outcomes instead of throwing.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void writeUidBuckets(
            Writer writer,
            NetworkStats stats,
            String connType,
            long startOfDayMillis,
            String packageName
    ) throws IOException {
        // One Bucket object is reused and each getNextBucket call overwrites it, so its bytes are
        // added to the totals before the next read.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();

        long txTotal = 0L;
        long rxTotal = 0L;

        // All buckets in the queried range are summed into a single row dated by startOfDayMillis,
        // whatever their own start times.
        while (stats.hasNextBucket()) {
            stats.getNextBucket(bucket);
            txTotal += bucket.getTxBytes();
            rxTotal += bucket.getRxBytes();
        }

        writer
                .append(dateFormat.format(startOfDayMillis)).append(',')
                .append(connType).append(',')
                .append(String.valueOf(rxTotal)).append(',')
                .append(String.valueOf(txTotal)).append(',')
                .append(packageName)
                .append('\n')
        ;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void writeBucket(Writer writer, NetworkStats.Bucket bucket, String connType, long startOfDayMillis)
            throws IOException {
        // The bucket is a device-wide summary for the whole range, so no summing is needed. Its
        // columns match the daily header.
        writer
                .append(dateFormat.format(startOfDayMillis)).append(',')
                .append(connType).append(',')
                .append(String.valueOf(bucket.getRxBytes())).append(',')
                .append(String.valueOf(bucket.getTxBytes()))
                .append('\n')
        ;
    }

    public final void writeAppUsage(
            PackageInfo packageInfo,
            NetworkStatsManager statsManager,
            String subscriberId,
            Writer writer
    ) throws PackageManager.NameNotFoundException, IOException, RemoteException {
        // Queries are keyed by the UID from ApplicationInfo, so packages sharing a UID get
        // identical rows.
        if (packageInfo.applicationInfo != null) {
            long startMillis = getStatsStartMillis();
            long currentTimeMillis = System.currentTimeMillis();
            // Steps in 30-day windows from getStatsStartMillis and ends after the window whose end
            // reaches now. With a start 60 days before today, windows begin at days 0, 30 and 60
            // of that span, giving up to three WIFI and three MOBILE rows per package.
            while (true) {
                String packageName = packageInfo.packageName;
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                final int appUid = applicationInfo.uid;
                // write the ap stats for a day.. but query for a month
                final long startOfDayMillis = Utils.startOfDayMillis(startMillis);
                final long startOfMonthMillis = Utils.startOfDayMillis(startOfDayMillis);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(startOfMonthMillis));
                calendar.add(Calendar.DAY_OF_MONTH, 30);
                final long nextMonthStartMillis = calendar.getTimeInMillis();
                // Ending one millisecond before the next window keeps adjacent windows from
                // sharing their boundary instant.
                long endMillis = nextMonthStartMillis - 1L;

                {
                    // WIFI queries pass an empty subscriber ID; MOBILE queries run only when one
                    // was obtained.
                    NetworkStats stats = statsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, "", startMillis, endMillis, appUid);
                    writeUidBuckets(writer, stats, "WIFI", startOfDayMillis, packageName);
                }

                if (subscriberId != null) {
                    NetworkStats stats = statsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, subscriberId, startMillis, endMillis, appUid);
                    writeUidBuckets(writer, stats, "MOBILE", startOfDayMillis, packageName);
                }

                if (nextMonthStartMillis >= currentTimeMillis) {
                    break;
                }
                startMillis = nextMonthStartMillis;
            }
        } else {
            logger.error("No ApplicationInfo for {}", packageInfo.packageName);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final long writeDayUsage(
            long startMillis,
            NetworkStatsManager statsManager,
            String subscriberId,
            Writer writer
    ) throws RemoteException, IOException {
        // startMillis is used unchanged as the query start, while the row date and the one-day
        // step come from its start of day.
        final long startOfDayMillis = Utils.startOfDayMillis(startMillis);
        final long startOfMonthMillis = Utils.startOfDayMillis(startOfDayMillis);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(startOfMonthMillis));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        final long nextDayStartMillis = calendar.getTimeInMillis();
        long endMillis = nextDayStartMillis - 1L;

        {
            // querySummaryForDevice returns one aggregated Bucket for the range, unlike the
            // per-UID iterator used for app stats.
            NetworkStats.Bucket bucket = statsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, "", startMillis, endMillis);
            writeBucket(writer, bucket, "WIFI", startOfDayMillis);
        }

        if (subscriberId != null) {
            NetworkStats.Bucket bucket = statsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberId, startMillis, endMillis);
            writeBucket(writer, bucket, "MOBILE", startOfDayMillis);
        }

        return nextDayStartMillis;
    }

}
