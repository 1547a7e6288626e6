package app.di;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

import app.cache.sqlstore.StatisticsStoreTest;
import app.cache.sqlstore.WifiSessionDao;
import app.client.Repositories;

@RunWith(RobolectricTestRunner.class)
public class WifiSessionTotalsTest {

    /**
     * The Secure Wi-Fi figures: the period ones count only the sessions inside the reporting
     * period, the all-time ones every session; saved is the two boosted counts together.
     */
    @Test
    public void periodCountsOnlyRecentSessions() throws Exception {
        Repositories repositories = StatisticsStoreTest.statisticsStores();
        WifiSessionDao sessions = (WifiSessionDao) repositories.getWifiSessions();
        sessions.openDatabase();
        long now = System.currentTimeMillis();
        sessions.insertSession("Cafe", 3, 1, 2, 1, 0, now - 3600000L);
        sessions.insertSession("Home", 10, 20, 5, 0, 0, now - 30 * 86400000L);

        WifiReportUtils.updateStats(repositories, 7, LoggerFactory.getLogger("test"));
        WifiReportUtils.updateStats(repositories, null, LoggerFactory.getLogger("test"));

        assertEquals("3", WifiReportUtils.periodBytesProtected);
        assertEquals("1", WifiReportUtils.periodBytesUnprotected);
        assertEquals("3", WifiReportUtils.periodBytesSaved);
        assertEquals("13", WifiReportUtils.allTimeBytesProtected);
        assertEquals("21", WifiReportUtils.allTimeBytesUnprotected);
        assertEquals("8", WifiReportUtils.allTimeBytesSaved);
    }
}
