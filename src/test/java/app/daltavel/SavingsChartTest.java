package app.daltavel;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.AcctDomain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.sqlstore.StatisticsStoreTest;
import app.cache.sqlstore.UserStatisticsDao;
import app.client.Repositories;
import app.preferences.PreferenceService;
import usage.stats.BaseUsageRecord;

import java.lang.reflect.Proxy;

/**
 * The daily savings chart is built from the statistics stored in SQLite: a row written today
 * lands, with its savings (not its total bytes), in the last of the seven day bars, the earlier
 * bars stay empty; drawn twice, the chart is there once. Waits for DailyFragment (StatsRequest, DataUsageStatsGatherer, SavingsFragment's
 * inject declaration).
 */
@RunWith(RobolectricTestRunner.class)
public class SavingsChartTest {

    @Test
    public void dailyChartSumsStoredStatisticsPerDay() throws Exception {
        Repositories repositories = StatisticsStoreTest.statisticsStores();
        UserStatisticsDao users = (UserStatisticsDao) repositories.getUserStatistics();
        users.openDatabase();
        for (long bytes : new long[] {3000L, 1096L}) {
            BaseUsageRecord row = new BaseUsageRecord();
            row.statSource = "browser";
            row.refererDomain = "example.com";
            row.bytesTotal = 3 * bytes;
            row.bytesFromCacheTotal = bytes;
            row.createDate = System.currentTimeMillis() - 1000;
            row.bytesInEncrypted = row.bytesInNonEncrypted = row.bytesOutEncrypted =
                    row.bytesOutNonEncrypted = row.cachedRequestTime = row.compressedContentLengthFromNetwork =
                    row.nonCachedRequestTime = row.originalContentLengthFromNetwork = row.requestsTotal =
                    row.securedWifiSessionCount = row.unsecuredWifiSessionCount = row.videoSavings = 0L;
            row.doubletapWinners = row.optimizationLevel = row.protectionLevel = row.requestsThrottled = row.serverRegionPort = 0;
            row.activeNetwork = ConnectionType.WIFI;
            users.insertRecord(row);
        }

        DailyFragment fragment = new DailyFragment();
        fragment.repositories = repositories;
        fragment.domainStore = () -> null;
        fragment.modeManager = (PreferenceService) Proxy.newProxyInstance(PreferenceService.class.getClassLoader(),
                new Class<?>[] {PreferenceService.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        fragment.acctDomain = new AcctDomain();
        fragment.acctDomain.setStatSource("browser");
        fragment.acctDomain.setRefererDomain("example.com");
        ((DailyFragment.LoadDailyTask) fragment.getLoadTask()).doInBackground();

        assertEquals(4096.0, fragment.series.getY(6), 0.0);
        assertEquals(0.0, fragment.series.getY(5), 0.0);
        assertEquals(7, fragment.xLabels.length);

        // drawn again (the screen resumes and the task runs once more), the screen keeps one bar chart
        Bundle arguments = new Bundle();
        arguments.putSerializable("ACCTDOMAIN", fragment.acctDomain);
        fragment.setArguments(arguments);
        fragment.context = RuntimeEnvironment.getApplication();
        fragment.onCreateView(LayoutInflater.from(fragment.context), null, null);
        fragment.drawBarChart();
        fragment.drawBarChart();
        assertEquals(1, fragment.chartParent.getChildCount());
    }
}
