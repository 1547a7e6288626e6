/*
 * Builds per-domain usage time series for charts. For each usage record, addDomainDetails gives
 * any domain entry that lacks one a zero-filled XYSeries with keys.size() - 1 points. For entries
 * whose stat source matches the record, and whose referrer domain also matches when checkReferrer
 * is set, it adds the record's usage to every point from startIndex onward, so each series becomes
 * a running total. The Android context is only stored here; the other dependencies go to the
 * parent gatherer, whose inherited preferences choose between savings and bytes.
 */
package app.chart;

import android.content.Context;

import com.velledex.utilities.AcctDomain;
import com.velledex.utilities.MelvinorPreference;

import app.agent.CacheStore;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.client.MessageTable;
import app.client.MailStore;
import app.client.ResourceStatisticReader;
import app.client.SchemaTable;
import app.client.Sync;
import app.preferences.DataUsageStatsGatherer;
import app.preferences.PreferenceService;
import app.cache.files.ReaderOpener;
import usage.stats.UsageRecord;

import java.util.List;

import org.achartengine.model.XYSeries;

public class StatsRequest extends DataUsageStatsGatherer {

    /**
     * Kept for callers; no method in this class reads it.
     */
    public Context context;

    public StatsRequest(MailStore requestDataSource, MailStore userDataSource, MessageTable addressTable,
                        ResourceStatisticReader recordReader, Sync sync, SchemaTable schemaTable,
                        PreferencesManager prefsManager, AccountManager acctManager, ReaderOpener readerOpener, PreferenceService prefsService, Context context, CacheStore cacheStore) {
        // Passes true for useSparseArray, so this form always takes the parent's sparse array
        // option.
        this(requestDataSource, userDataSource, addressTable, recordReader, sync, schemaTable, prefsManager, acctManager, readerOpener, prefsService, context, cacheStore, true);
    }

    public StatsRequest(MailStore requestDataSource, MailStore userDataSource, MessageTable addressTable,
                        ResourceStatisticReader recordReader, Sync sync, SchemaTable schemaTable,
                        PreferencesManager prefsManager, AccountManager acctManager, ReaderOpener readerOpener, PreferenceService prefsService, Context context, CacheStore cacheStore, boolean useSparseArray) {

        super(requestDataSource, userDataSource, addressTable, recordReader, sync, schemaTable, prefsManager, acctManager, readerOpener, prefsService, cacheStore, useSparseArray);
        this.context = context;
    }

    /**
     * Called once per usage record; calls with later records add on top of the values already in
     * each series.
     */
    @Override
    public void addDomainDetails(List<AcctDomain> currentDetails, int startIndex, UsageRecord current, List<Long> keys, boolean checkReferrer) {
        // The charts plot what their axis is scaled to: the savings while they are shown, else the bytes.
        long usage = preferences.getBoolean(MelvinorPreference.UI_SHOW_SAVERS) ? current.getSavings() : current.getBytesTotal();

        // Every entry without a series gets one here, even when its stat source does not match.
        // The new series takes the title of the entry's own domain.
        for (AcctDomain currentDomainSeries : currentDetails) {
            XYSeries currentTimeline = (XYSeries) currentDomainSeries.getSeries();
            if (null == currentTimeline) {
                // Length keys.size() - 1 gives one point per gap between consecutive keys, e.g. 4
                // keys give points 0, 1 and 2.
                currentTimeline = createSeries(currentDomainSeries.getRefererDomain(), keys.size() - 1);
                currentDomainSeries.setSeries(currentTimeline);
            }
            if (currentDomainSeries.getStatSource().equals(current.getStatSource())) {
                // With checkReferrer false, every entry with the record's stat source receives the
                // usage, whatever its referrer domain.
                if (checkReferrer) {
                    if (currentDomainSeries.getRefererDomain().equals(current.getRefererDomain())) {
                        // Rewrites each point from startIndex to the end. For example, with 4
                        // keys, startIndex 1 and usage 5, points 1 and 2 each rise by 5 and point
                        // 0 stays unchanged.
                        for (int j = startIndex; j < keys.size() - 1; j++) {
                            double previousValue = currentTimeline.getY(j);
                            // add(index, x, y) inserts the new value at j and pushes the old point
                            // to j + 1, which the next line removes, so the point count stays the
                            // same.
                            currentTimeline.add(j, j, previousValue + usage);
                            currentTimeline.remove(j + 1);
                        }
                    }
                } else {
                    for (int j = startIndex; j < keys.size() - 1; j++) {
                        double previousValue = currentTimeline.getY(j);
                        currentTimeline.add(j, j, previousValue + usage);
                        currentTimeline.remove(j + 1);
                    }
                }
            }
        }
    }

    /**
     * Creates points at x = 0 .. length - 1, all with y 0; a length of zero or less gives an empty
     * series.
     */
    public static XYSeries createSeries(String title, int length) {

        XYSeries series = new XYSeries(title);
        for (int i = 0; i < length; i++) {
            series.add(i, 0);
        }
        return series;

    }
}
