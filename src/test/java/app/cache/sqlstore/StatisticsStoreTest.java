package app.cache.sqlstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.ConnectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.ServiceDescriptor;
import app.client.DatabaseHelperHolder;
import app.client.Repositories;
import app.client.RepositoriesImpl;
import usage.stats.SessionStats;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsStoreTest {

    /** The service descriptor only hears of database errors here (schema checks raise expected ones). */
    public static ServiceDescriptor errorSink() {
        return (ServiceDescriptor) Proxy.newProxyInstance(ServiceDescriptor.class.getClassLoader(),
                new Class<?>[] {ServiceDescriptor.class}, (proxy, method, args) -> null);
    }

    /** The statistics stores over the data-usage database, as the graph builds them. */
    public static Repositories statisticsStores() {
        return new RepositoriesImpl(null, new DatabaseHelperHolder(RuntimeEnvironment.getApplication(),
                new DataUsageDatabase(), errorSink()), null, null);
    }

    /**
     * A domain's counters go into SQLite through the repository's statistics store and come back
     * from it; once posted they no longer need posting.
     */
    @Test
    public void domainStatisticsRoundTripAndPostState() throws Exception {
        Repositories repositories = statisticsStores();
        DomainTotalStatisticDao dao = (DomainTotalStatisticDao) repositories.getDomainStatistics();
        dao.openDatabase();

        SessionStats stats = new SessionStats();
        stats.domain = "example.com";
        stats.statSource = "browser";
        stats.operatingMode = "VPN";
        stats.connectionType = ConnectionType.WIFI;
        stats.bytesInTotal = 5000;
        stats.bytesInFromCache = 1200;
        stats.requestsTotal = 7;
        stats.tunnelled = true;
        dao.insertStatistic(stats);

        List<SessionStats> rows = dao.getByDomain("example.com");
        assertEquals(1, rows.size());
        SessionStats row = rows.get(0);
        assertEquals(5000, row.bytesInTotal);
        assertEquals(1200, row.bytesInFromCache);
        assertEquals(7, row.requestsTotal);
        assertEquals(ConnectionType.WIFI, row.connectionType);
        assertTrue(row.tunnelled);

        long now = System.currentTimeMillis();
        assertEquals(1, dao.getStatsNeedingPost(0, now + 1000, "10").size());
        DomainTotalStatisticDao.updateLastPostStats(dao, row, now);
        assertTrue(dao.getStatsNeedingPost(0, now + 1000, "10").isEmpty());
    }
}
