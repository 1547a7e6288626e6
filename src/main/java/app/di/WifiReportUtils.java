/*
 * Computes Wi-Fi protection, blocking and boost statistics and publishes them through public
 * static fields that UI code reads later. StatsLoadTask runs on a background thread. It builds a
 * DataUsageStatsGatherer with createReportSession and then fills the fields through updateStats,
 * the count and byte helpers, and direct DAO queries. Each DAO query is wrapped in openDatabase
 * and a finally-block checkDatabase. Until the task has run, getBytesSaved, getProtectedBytesText,
 * getSummaryText and replaceStatPlaceholders return the field defaults. The remaining methods
 * build or show themed AlertDialogs and test whether an SSID name ends in a Wi-Fi suffix.
 */
package app.di;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.datausage.Utils;
import com.velledex.utilities.AcctDomain;
import com.velledex.utilities.UIFeature;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import app.agent.CacheStore;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.cache.resources.DialogThemeResources;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.DomainBlacklistDao;
import app.cache.sqlstore.MonthlyStatisticsTable;
import app.cache.sqlstore.UserStatisticsDao;
import app.client.MailStore;
import app.client.MessageTable;
import app.client.Repositories;
import app.client.ResourceStatisticReader;
import app.client.SchemaAccessorApi;
import app.client.SchemaTable;
import app.client.Sync;
import app.entity.StorageService;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.DataUsageStatsGatherer;
import app.preferences.PhaseTimes;
import app.preferences.PreferenceService;
import usage.stats.UsageRecord;
import app.chart.StatsRequest;
import app.util.ChartRenderer;
import app.preferences.StringUtils;

/**
 * Holds only static members, so all statistics are process-wide and are overwritten by each
 * StatsLoadTask run rather than kept per instance.
 */
public class WifiReportUtils
{

    /**
     * Formatted byte string produced by sumDomainSavings; stays empty until StatsLoadTask has run
     * once.
     */
    public static String domainSavings = "";
    /**
     * Decimal count of blocked requests in the reporting period; it is written only when the task
     * was given a non-null dbHolder, so otherwise it keeps its previous value or stays empty.
     */
    public static String sitesBlocked = "";
    /**
     * Written only when countWebsites is true; holds the value of getRequestsScanned as a decimal
     * string.
     */
    public static String websitesProtected = "0";
    /**
     * Raw decimal value written by updateStats for the configured period; unlike the fields filled
     * by formatBytes, it carries no unit.
     */
    public static String periodBytesProtected = "0";
    public static String periodBytesUnprotected = "0";
    /**
     * Formatted with a unit by computeWifiBytesProtected over the max server quota window, not
     * over the reporting-period days.
     */
    public static String wifiBytesProtected = "0";

    /*
     * Gathers data usage stats in the background and stores the summaries
     * in the static fields. Returns domainSavings when done.
     */
    public static class StatsLoadTask extends AsyncTask
    {
        public final Logger logger;
        public final PreferenceService appState;
        public final Repositories dataStore;
        public final StorageService accountProvider;
        public final SchemaAccessorApi dbHolder;
        public final Context context;
        public final CacheStore networkStats;
        /**
         * When false, websitesProtected is left untouched by this run.
         */
        public boolean countWebsites;
        /**
         * When true, the task also fills every allTime field, which costs a second pass over most
         * of the queries.
         */
        public boolean includeAllTime;

        /**
         * Only stores references; no query runs until the task is executed and doInBackground is
         * called.
         */
        public StatsLoadTask(Context context, Logger logger, PreferenceService appState, Repositories dataStore, StorageService accountProvider, SchemaAccessorApi dbHolder, boolean countWebsites,
                             boolean includeAllTime, CacheStore networkStats)
        {
            this.context = context;
            this.logger = logger;
            this.appState = appState;
            this.dataStore = dataStore;
            this.accountProvider = accountProvider;
            this.dbHolder = dbHolder;
            this.countWebsites = countWebsites;
            this.includeAllTime = includeAllTime;
            this.networkStats = networkStats;
        }

        @Override
        public Object doInBackground(Object[] args)
        {
            // A single gatherer is built per run and shared by every query below, so its data
            // sources are opened and checked repeatedly in sequence.
            DataUsageStatsGatherer statsGatherer = createReportSession(context, appState, dataStore, dbHolder, accountProvider, networkStats);

            // Update domain savings.
            domainSavings = sumDomainSavings(statsGatherer);

            // This reporting period drives updateStats, the blocked count, the scanned-request
            // count and the boosted totals; the protected app, website and byte counts use
            // getMaxServerQuotaRange instead.
            int rangeDays = MoboConfigInstance.get().getGlobal()
                    .getWifiSessionsReportingPeriodDays();

            // Update bytes protected and saved values.
            updateStats(dataStore, rangeDays, logger);
            // Passing null instead of a day count makes updateStats write the allTime fields
            // rather than the period ones.
            if (includeAllTime)
            {
                updateStats(dataStore, null, logger);

            }

            wifiBytesProtected = computeWifiBytesProtected(statsGatherer, false);
            // Period counts are always refreshed; the all-time variants below read the monthly
            // table without any time window.
            appsProtectedCount = countAppsProtected(statsGatherer, false);
            websitesProtectedCount = countWebsitesProtected(statsGatherer, false);
            if (includeAllTime)
            {
                allTimeWifiBytesProtected = computeWifiBytesProtected(statsGatherer, true);
                allTimeAppsProtectedCount = countAppsProtected(statsGatherer, true);
                allTimeWebsitesProtectedCount = countWebsitesProtected(statsGatherer, true);
            }

            // Count the blocked network requests in the reporting period.
            if (dbHolder != null)
            {
                // Starts at zero so an SQLException still publishes "0" to sitesBlocked.
                long count = 0;
                try
                {
                    ((BaseDao) statsGatherer.savingsSource).openDatabase();
                    // The window starts at a time offset by the negated reporting period and ends
                    // at the current clock reading.
                    long startTime = Utils.adjustedTimeMillis(null, null, null,
                            -rangeDays, 0, 0, 0, 0);
                    long stopTime = System.currentTimeMillis();
                    // savingsSource must be a DomainBlacklistDao here, otherwise the cast throws
                    // ClassCastException and the task fails.
                    count = ((DomainBlacklistDao) statsGatherer.savingsSource).
                            getBlockedCount(startTime, stopTime);
                }
                catch (SQLException e)
                {
                    DataUsageStatsGatherer.logger.warn("Error getting sites blocked", e);
                }
                finally
                {
                    ((BaseDao) statsGatherer.savingsSource).checkDatabase();
                }

                sitesBlocked = String.valueOf(count);
            }

            // Identify websites protected.
            if (countWebsites)
            {
                websitesProtected = String
                        .valueOf(statsGatherer.getRequestsScanned(rangeDays));
            }

            // Collect stats for sites boosted
            DataUsageStatsGatherer.BoostedBytesTotals wifiBoostedBytesInfo = statsGatherer.getBoostedBytesTotals(rangeDays);
            // A null result leaves boostedBytes, totalBytesLastPeriod and performanceIncrease
            // holding whatever earlier runs stored.
            if (wifiBoostedBytesInfo == null)
            {
                logger.warn("wifiBoostedBytesInfo is null, not updating wi-fi boosted bytes info");
            }
            else
            {
                boostedBytes = wifiBoostedBytesInfo.boostedBytes;
                totalBytesLastPeriod = wifiBoostedBytesInfo.totalBytes;
                logger.warn("DTSTAT: Boosted bytes: {} totalBytesLastPeriod: {}", boostedBytes, totalBytesLastPeriod);

                // Zero total bytes skips getPerformanceIncrease, so performanceIncrease keeps its
                // previous value instead of being recomputed from an empty period.
                if (totalBytesLastPeriod != 0)
                {
                    performanceIncrease = wifiBoostedBytesInfo.getPerformanceIncrease();
                    logger.warn("DTSTAT: PerformanceIncrease: {}", performanceIncrease);
                }
                else
                {
                    logger.warn("Last period total bytes not available");
                }
            }

            // Collect All time stats for sites boosted
            if (includeAllTime)
            {
                // The null argument is used for the all-time query, and the result is stored only
                // in the allTime fields.
                wifiBoostedBytesInfo = statsGatherer.getBoostedBytesTotals(null);
                if (wifiBoostedBytesInfo == null)
                {
                    logger.warn("All time wifiBoostedBytesInfo is null, not updating wi-fi boosted bytes info");
                }
                else
                {
                    allTimeBoostedBytes = wifiBoostedBytesInfo.boostedBytes;
                    allTimeTotalBytes = wifiBoostedBytesInfo.totalBytes;
                    logger.warn("DTSTAT: All time boostedBytes: {} totalBytes: {}", allTimeBoostedBytes, allTimeTotalBytes);

                    // Same zero guard as the period branch, protecting performanceIncreaseAllTime.
                    if (allTimeTotalBytes != 0)
                    {
                        performanceIncreaseAllTime = wifiBoostedBytesInfo.getPerformanceIncrease();
                        logger.warn("DTSTAT: PerformanceIncreaseAllTime: {}", performanceIncreaseAllTime);
                    }
                    else
                    {
                        logger.warn("All time total bytes not available");
                    }
                }
            }

            // The returned value is the same string already stored in domainSavings, so callers
            // can read either.
            return domainSavings;
        }
    }

    /**
     * Counts number of apps which were protected.
     */
    public static long countAppsProtected(DataUsageStatsGatherer dataUsageStatsGatherer, boolean forAllTime)
    {
        // Stays 0 when the query throws, so a database error reads as no apps protected.
        long number = 0;

        if (forAllTime)
        {
            // All-time mode counts distinct sources in the monthly table with no time bound;
            // userDataSource must be a MonthlyStatisticsTable.
            MonthlyStatisticsTable dataSource = 
                    ((MonthlyStatisticsTable) dataUsageStatsGatherer.userDataSource);

            try
            {
                dataSource.openDatabase();
                number = dataSource.getDistinctSources().size();
            }
            catch (SQLException ex)
            {
                DataUsageStatsGatherer.logger.error("getAppsProtected error:" + ex);
            }
            finally
            {
                dataSource.checkDatabase();
            }
        }
        else
        {
            // Period mode queries requestDataSource, which must be a UserStatisticsDao, over a
            // window set by getMaxServerQuotaRange.
            UserStatisticsDao dataSource = 
                    (UserStatisticsDao) dataUsageStatsGatherer.requestDataSource;
            int rangeDays = MoboConfigInstance.get().getGlobal()
                    .getMaxServerQuotaRange();
            long startTime = Utils.adjustedTimeMillis(null, null, null,
                    -rangeDays, 0, 0, 0, 0);
            long stopTime = System.currentTimeMillis();

            try
            {
                dataSource.openDatabase();

                // Find all the distinct app ids that have data usage information in WiFi
                List<UsageRecord> appIdsList = dataSource.loadDistinctStatSources(startTime,
                        stopTime);
                // The count is the list length, so it relies on loadDistinctStatSources returning
                // one record per app.
                number = appIdsList.size();
            }
            catch (SQLException ex)
            {
                DataUsageStatsGatherer.logger.error("getAppsProtected error:" + ex);
            }
            finally
            {
                dataSource.checkDatabase();
            }
        }
        return number;
    }
    
    /**
     * Counts number of distinct websites opened in browser apps which were protected.
     */
    public static long countWebsitesProtected(DataUsageStatsGatherer dataUsageStatsGatherer, boolean forAllTime)
    {
        long number = 0;
        // Read once so both branches apply the same browser-app test.
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        if (forAllTime)
        {
            MonthlyStatisticsTable dataSource = 
                    ((MonthlyStatisticsTable) dataUsageStatsGatherer.userDataSource);
            try
            {
                dataSource.openDatabase();
                List<UsageRecord> usageRecords = dataSource.getDistinctReferers();
                // The set removes duplicate domains across browsers: records (browserA, a.com),
                // (browserB, a.com), (mailApp, b.com) give a count of 1, because mailApp is not a
                // browser. A null referer domain would count as one entry.
                Set<String> websites = new HashSet<>();
                for (UsageRecord usageRecord : usageRecords)
                {
                    String app = usageRecord.getStatSource();
                    if (globalConfig.isBrowserApp(app))
                    {
                        websites.add(usageRecord.getRefererDomain());
                    }
                }
                number = websites.size();
            }
            catch (SQLException ex)
            {
                DataUsageStatsGatherer.logger.error("getWebsitesProtected error:" + ex);
            }
            finally
            {
                dataSource.checkDatabase();
            }
        }
        else
        {
            // Same time window as the period branch of countAppsProtected, so the two counts cover
            // matching ranges.
            UserStatisticsDao dataSource = 
                    (UserStatisticsDao) dataUsageStatsGatherer.requestDataSource;
            long startTime = Utils.adjustedTimeMillis(null, null, null,
                    -MoboConfigInstance.get().getGlobal()
                    .getMaxServerQuotaRange(), 0, 0, 0, 0);
            long stopTime = System.currentTimeMillis();
            try
            {
                dataSource.openDatabase();
                List<UsageRecord> usageRecords = dataSource.listDistinctDomainSource(
                        startTime, stopTime);
                Set<String> websites = new HashSet<>();
                for (UsageRecord usageRecord : usageRecords)
                {
                    String app = usageRecord.getStatSource();
                    if (globalConfig.isBrowserApp(app))
                    {
                        websites.add(usageRecord.getRefererDomain());
                    }
                }
                number = websites.size();
            }
            catch (SQLException ex)
            {
                DataUsageStatsGatherer.logger.error("getWebsitesProtected error:" + ex);
            }
            finally
            {
                dataSource.checkDatabase();
            }
        }
        return number;
    }

    /*
     * Computes Wifi bytes protected and returns them formatted.
     */
    public static String computeWifiBytesProtected(
            DataUsageStatsGatherer dataUsageStatsGatherer, boolean forAllTime)
    {
        // Accumulates maxRange plus sumAll of requestDataSource over the quota window. If either
        // call throws, whatever was added before the error is kept.
        long totalBytes = 0;
        long startTime = Utils.adjustedTimeMillis(null, null, null,
                -MoboConfigInstance.get().getGlobal()
                        .getMaxServerQuotaRange(), 0, 0, 0, 0);
        try
        {
            ((BaseDao) dataUsageStatsGatherer.requestDataSource).openDatabase();
            // Each query reads System.currentTimeMillis separately, so the stop times of the two
            // calls can differ by a few milliseconds.
            totalBytes += dataUsageStatsGatherer.requestDataSource
                    .maxRange(startTime, System.currentTimeMillis());
            totalBytes += dataUsageStatsGatherer.requestDataSource
                    .sumAll(startTime, System.currentTimeMillis());
        }
        catch (SQLException e)
        {
            DataUsageStatsGatherer.logger
                    .error("computeWifiBytesProtected error:" + e);
        }
        finally
        {
            ((BaseDao) dataUsageStatsGatherer.requestDataSource).checkDatabase();
        }

        // All-time mode adds userDataSource totals from epoch zero on top of the period totals; it
        // does not replace them.
        if (forAllTime)
        {
            startTime = 0;
            try
            {
                ((BaseDao) dataUsageStatsGatherer.userDataSource).openDatabase();
                totalBytes += dataUsageStatsGatherer.userDataSource
                        .maxRange(startTime, System.currentTimeMillis());
                totalBytes += dataUsageStatsGatherer.userDataSource
                        .sumAll(startTime, System.currentTimeMillis());
            }
            catch (SQLException e)
            {
                DataUsageStatsGatherer.logger
                        .error("computeWifiBytesProtected error:" + e);
            }
            finally
            {
                ((BaseDao) dataUsageStatsGatherer.userDataSource).checkDatabase();
            }
        }

        // Report in Bytes, KB, MB or GB depending on the total value
        return formatBytes(totalBytes);
    }

    /**
     * Converts bytes to string value.
     */
    public static String formatBytes(long totalBytes)
    {
        String strTotalBytes;
        // Zero and negative totals both fall into the else branch and yield "0 MB".
        if (totalBytes > 0)
        {
            // Uses decimal units of 1000. For example, 999 gives "999 Bytes", 1500 gives "1.50 KB"
            // and 2500000 gives "2.50 MB".
            if (totalBytes < 1000)
            {
                strTotalBytes = totalBytes + " Bytes";
            }
            else
            {
                if (totalBytes < 1000000)
                {
                    // String.format uses the default locale, so the decimal separator can be a
                    // comma on some devices.
                    strTotalBytes = String.format("%.2f", totalBytes / 1000.0)
                            + " KB";
                }
                else
                {
                    if (totalBytes < 1000000000)
                    {
                        strTotalBytes = String.format("%.2f", totalBytes
                                / 1000000.0) + " MB";
                    }
                    else
                    {
                        strTotalBytes = String.format("%.2f", totalBytes
                                / 1000000000.0) + " GB";
                    }
                }
            }
        }
        else
        {
            strTotalBytes = "0 MB";
        }
        return strTotalBytes;
    }

    /**
     * Builds a themed dialog but does not show it; the caller must call show. Both button ids must
     * exist in dialogMessageLayout, because the buttons are looked up in the content view and a
     * missing id makes findViewById return null.
     */
    public static AlertDialog createActionDialog(final Context context,
                                                 int dialogThemeResource, int dialogTitleLayout, int titleLabelResource, 
                                                 String activitySubject, int dialogMessageLayout, int dialogDescriptionResource, int messageResource,
                                                 int okButtonResId, final Intent intent, int backButtonResId, boolean isCancelable)
    {
        LayoutInflater inflater = LayoutInflater.from(context);

        View titleView = inflater.inflate(dialogTitleLayout, null);
        TextView titleText = (TextView) titleView.findViewById(titleLabelResource);
        titleText.setText(activitySubject);

        View contentView =
                inflater.inflate(dialogMessageLayout, null);

        TextView description = (TextView) contentView.findViewById(dialogDescriptionResource);

        String dialogMessage = context.getResources().getString(messageResource);
        // Insert the application name into the message.
        dialogMessage = dialogMessage.replace("%%APPNAME%%",
                CacheUtilities.getApplicationName(context));
        // Html.fromHtml lets the message resource carry simple markup such as bold or line breaks.
        description.setText(Html.fromHtml(dialogMessage));

        final AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, dialogThemeResource));
        builder.setCustomTitle(titleView);
        builder.setView(contentView);
        // When isCancelable is false, the back key and outside taps do not close the dialog, so
        // only the two buttons below dismiss it.
        builder.setCancelable(isCancelable);
        dialog = builder.create();

        final AlertDialog finalDialog = dialog;

        View parentView = contentView;

        // Confirm button: starts the intent.
        View okButton = parentView.findViewById(okButtonResId);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity starts before the dismiss, so the dialog closes even though the new
                // screen is already launching.
                context.startActivity(intent);
                finalDialog.dismiss();
            }
        });

        // Cancel button.
        View backButton = parentView.findViewById(backButtonResId);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finalDialog.dismiss();
            }
        });

        return dialog;
    }

    /*
     * Returns bytes protected text to show to user.
     */
    public static String getProtectedBytesText(boolean isOverviewScreen)
    {
        // The overview screen shows the all-time figure and every other screen shows the period
        // figure; both are raw strings written by updateStats.
        if (isOverviewScreen)
        {
            return allTimeBytesProtected;
        }
        return periodBytesProtected;
    }

    /**
     * Collects the stores from the repositories and the schema table, then wraps them in a
     * StatsRequest, which is returned as the gatherer used by StatsLoadTask.
     */
    public static DataUsageStatsGatherer createReportSession(Context context, 
            PreferenceService appState, Repositories dataStore, SchemaAccessorApi dbHolder,
            StorageService accountProvider, CacheStore networkStats)
    {
        MailStore contactsStore = dataStore.getUserStatistics();
        MailStore draftsStore = dataStore.getMonthlyStatistics();
        MessageTable foldersStore = dataStore.getDomainStatistics();
        ResourceStatisticReader attachmentsStore = dataStore.getResourceStatistics();
        Sync settingsStore = dataStore.getResponseHashes();
        SchemaTable schemaTable = dbHolder.getSchemaTable();

        DirectoryReaderFactoryImpl directoryReaderFactory = 
                new DirectoryReaderFactoryImpl();

        AccountManager accountManager = null;
        PreferencesManager preferencesManager = null;

        // Unavailable managers surface as IllegalStateException; they are then passed on as null,
        // so StatsRequest must tolerate null managers.
        try
        {
            accountManager = accountProvider.getAccountManager();
            preferencesManager = accountProvider.getPreferencesManager();
        }
        catch (IllegalStateException ex)
        {
            // Managers stay null when they are not available.
        }

        return new StatsRequest(contactsStore, draftsStore, foldersStore,
                attachmentsStore, settingsStore, schemaTable,
                preferencesManager, accountManager, directoryReaderFactory,
                appState, context, networkStats);
    }

    public static String sumDomainSavings(
            DataUsageStatsGatherer dataUsageStatsGatherer)
    {
        long mobileSavings = 0;

        // Only entries with positive savings and a non-empty referer domain count. For example,
        // savings of 500 with "a.com", 0 with "b.com" and 700 with "" give 500, which formats to
        // "500 Bytes".
        List<AcctDomain> acctDomainList = dataUsageStatsGatherer
                .getDailyTopSavers();
        ArrayList<AcctDomain> servers = new ArrayList<AcctDomain>();
        for (AcctDomain acctDomain : acctDomainList)
        {
            if (acctDomain.getTotalSavings() > 0
                    && !acctDomain.getRefererDomain().equalsIgnoreCase(
                            ""))
            {
                servers.add(acctDomain);
            }
        }
        if (servers.size() > 0)
        {
            for (AcctDomain server : servers)
            {
                mobileSavings += server.getTotalSavings();
            }
        }
        // An empty list or no qualifying entries gives 0, which formatBytes renders as "0 MB".
        return formatBytes(mobileSavings);
    }


    /**
     * These fields are written by StatsLoadTask and updateStats and read by the getters and by
     * replaceStatPlaceholders through reflection, so renaming one changes which %%name%%
     * placeholder resolves.
     */
    public static long totalBytesLastPeriod = 0;
    public static long allTimeBoostedBytes = 0;
    public static long allTimeTotalBytes = 0;
    /**
     * The allTime byte strings are written only when updateStats receives null, meaning only when
     * the task runs with includeAllTime.
     */
    public static String allTimeBytesProtected = "0";
    public static String allTimeBytesUnprotected = "0";
    public static String allTimeWifiBytesProtected = "0";
    public static String periodBytesSaved = "0";
    public static String allTimeBytesSaved = "0";
    public static long websitesProtectedCount = 0;
    public static long appsProtectedCount = 0;
    public static long allTimeWebsitesProtectedCount = 0;
    public static long allTimeAppsProtectedCount = 0;
    /**
     * Ratio from getPerformanceIncrease; it stays 0.0 until a run sees non-zero period totals.
     */
    public static double performanceIncrease = 0.0;
    public static double performanceIncreaseAllTime = 0.0;
    /**
     * Long field whose name contains "Bytes", so replaceStatPlaceholders formats it with a unit
     * rather than inserting the raw number.
     */
    public static long boostedBytes = 0;

    public static String getBytesSaved(boolean isOverviewScreen)
    {
        // The choice between the two fields matches getProtectedBytesText: all-time on the
        // overview screen, period elsewhere.
        if (isOverviewScreen)
        {
            return allTimeBytesSaved;
        }
        return periodBytesSaved;
    }

    /**
     * Get summary text to show depending on whether secure Wi-Fi is enabled.
     *
     * @return summary text to show to user.
     */
    public static String getSummaryText(PreferenceService appState)
    {
        String dataUsageSummary;


        // The feature flag picks between the protected phrasing, which uses the period value, and
        // the unprotected phrasing, which reads periodBytesUnprotected directly.
        if (ChartRenderer.isFeatureEnabled(appState, UIFeature.VALROVO))
        {
            dataUsageSummary = getProtectedBytesText(false) + " Wi-Fi sessions protected";
        }
        else
        {
            dataUsageSummary = periodBytesUnprotected + " unprotected Wi-Fi sessions";
        }

        return dataUsageSummary;
    }

    public static void showDataReportingDialog(final Context context)
    {
        // Unlike createActionDialog, this dialog is shown right away and has a single button that
        // only dismisses it.
        LayoutInflater inflater = LayoutInflater.from(context);
        AlertDialog.Builder builder;
        AlertDialog alertDialog;

        View view = inflater
                .inflate(LayoutRes.dialog_title, null);

        TextView reportingTitle = (TextView) view
                .findViewById(ViewIds.dialog_title_text);
        reportingTitle.setText(SetupWizardStrings.enhanced_data_reporting);

        View contentView = inflater.inflate(
                LayoutRes.remove_warnings_dialog, null);

        TextView description = (TextView) contentView.findViewById(ViewIds.remove_warnings_dialog_description);
        description.setText(SetupWizardStrings.enhanded_data_reporting_description);

        Button okButton = (Button) contentView
                .findViewById(ViewIds.remove_warnings_dialog_gotit_button);
        okButton.setText(SetupWizardStrings.ok);

        builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                DialogThemeResources.myDialog));
        builder.setCustomTitle(view);
        builder.setView(contentView);

        alertDialog = builder.create();
        // Cancelable, so the back key or an outside tap closes it just as the button does.
        alertDialog.setCancelable(true);

        alertDialog.show();
        final AlertDialog finalAlertDialog = alertDialog;
        // The listener is attached after show, but the dialog already exists, so a tap before this
        // line is not a concern for the dismiss target.
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finalAlertDialog.dismiss();
            }
        });

    }

    /*
     * Replaces %%fieldName%% placeholders with the values of the static fields,
     * formatting long fields whose name mentions bytes.
     */
    public static String replaceStatPlaceholders(String string)
    {
        // Null and empty input both return an empty string rather than null.
        if (StringUtils.isEmpty(string))
        {
            return "";
        }

        // Scans every declared field; because all of them are static, field.get(null) works for
        // each one. Only names that appear wrapped in %% are read.
        for (Field field : WifiReportUtils.class.getDeclaredFields())
        {
            if (string.contains("%%" + field.getName() + "%%"))
            {
                String value;

                try
                {
                    field.setAccessible(true);
                    // Long fields whose names contain "Bytes" or "bytes" go through formatBytes;
                    // everything else uses String.valueOf. For example, boostedBytes = 2500 gives
                    // "2.50 KB", while appsProtectedCount = 3 gives "3", and String fields such as
                    // periodBytesProtected are inserted unchanged.
                    value = String.valueOf(!(field.get(null) instanceof Long) ||
                            (!field.getName().contains("Bytes") &&
                                    !field.getName().contains("bytes")) ?
                            field.get(null) : formatBytes(field.getLong(null)));
                }
                catch (IllegalAccessException e)
                {
                    // Reflection access failures become an unchecked exception, so the caller sees
                    // a crash instead of a half-substituted string.
                    throw new IllegalStateException(e.getMessage());
                }

                // replace substitutes every occurrence of this placeholder, so a name used twice
                // is filled in both places.
                string = string.replace("%%" + field.getName() + "%%", value);
            }
        }

        return string;
    }

    public static boolean isNonWifiSsid(String ssid)
    {
        Logger logger = NotificationOverlayManager.logger;
        // Returns false when the SSID ends in "wifi", "wi-fi" or "wi fi" in any case. For example,
        // "Cafe WiFi" gives false and "HomeNet" gives true. The ssid must be non-null because
        // Pattern.matcher rejects null.
        return !Pattern.compile("(?i)wi[ -]?fi$").matcher(ssid).find();
    }

    public static AlertDialog showBatterySaverDialog(final Context context)
    {
        AlertDialog dialog;

        // Reuses createActionDialog so the confirm button opens the system battery optimization
        // settings and the cancel button only dismisses.
        dialog = createActionDialog(context, 
                DialogThemeResources.myDialog, LayoutRes.add_security_dialog_title,
                ViewIds.add_security_dialog_title_text, CacheUtilities.getApplicationName(context),
                LayoutRes.battery_saver_disabled_dialog, ViewIds.dialog_description,
                SetupWizardStrings.battery_saver_reenable_detailed, ViewIds.dialog_next_button,
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                ViewIds.dialog_cancel_button, true);
        // Shown before it is returned, so callers get a dialog that is already visible and can
        // dismiss it later.
        dialog.show();
        return dialog;
    }


    /**
     * A non-null rangeDays fills the period fields and null fills the allTime fields; the
     * PhaseTimes totals are stored as unformatted decimal strings.
     */
    public static void updateStats(Repositories dataStore, Integer rangeDays, Logger logger)
    {
        PhaseTimes phaseTimes = app.account.match.AccountMatcher.sumWifiSessions(dataStore, rangeDays, logger);
        if (rangeDays != null)
        {
            periodBytesProtected = String.valueOf(phaseTimes.startMillis);
            periodBytesUnprotected = String.valueOf(phaseTimes.endMillis);
            String.valueOf(phaseTimes.startMillis + phaseTimes.endMillis);
            // The saved figure is the sum of reminderMillis and installMillis. For example, 300
            // and 200 give "500".
            periodBytesSaved = String.valueOf(phaseTimes.reminderMillis + phaseTimes.installMillis);
        }
        else
        {
            allTimeBytesProtected = String.valueOf(phaseTimes.startMillis);
            allTimeBytesUnprotected = String.valueOf(phaseTimes.endMillis);
            String.valueOf(phaseTimes.startMillis + phaseTimes.endMillis);
            allTimeBytesSaved = String.valueOf(phaseTimes.reminderMillis + phaseTimes.installMillis);
        }
    }
}
