package app.di;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Proxy;
import java.util.List;

import app.agent.CacheExecutor;
import app.cache.sqlstore.DataUsageDatabase;
import app.cache.sqlstore.DomainTotalStatisticDao;
import app.cache.sqlstore.StatisticsStoreTest;
import app.client.DatabaseHelperHolder;
import app.client.Repositories;
import app.client.RepositoriesImpl;
import app.client.SchemaAccessor;
import app.network.captiveprobe.ProxyServer;
import app.preferences.PreferenceService;
import usage.stats.SessionStats;

@RunWith(RobolectricTestRunner.class)
public class CacheStatsReportTest {

    @After
    public void tearDown() {
        MoboConfigInstance.config = null;
    }

    /**
     * The debug statistics report: a stored domain row shows under all domains and, while the
     * proxy is ready, under its app; the header is built without a model name or agent GUID.
     */
    @Test
    public void reportListsStoredDomainAndApp() throws Exception {
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.config = config;
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelperHolder holder = new DatabaseHelperHolder(context, new DataUsageDatabase(), StatisticsStoreTest.errorSink());
        Repositories stores = new RepositoriesImpl(null, holder, null, null);
        DomainTotalStatisticDao dao = (DomainTotalStatisticDao) stores.getDomainStatistics();
        dao.openDatabase();
        SessionStats stats = new SessionStats();
        stats.domain = "example.com";
        stats.statSource = "com.example.browser";
        stats.statSourceName = "Browser";
        stats.operatingMode = "VPN";
        stats.connectionType = ConnectionType.WIFI;
        stats.bytesInTotal = 5000;
        stats.requestsTotal = 7;
        stats.tunnelled = true;
        dao.insertStatistic(stats);

        PreferenceService preferences = (PreferenceService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PreferenceService.class}, (proxy, method, args) -> null);
        ProxyServer proxyServer = (ProxyServer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProxyServer.class}, (proxy, method, args) -> method.getName().equals("isReady") ? true : null);
        DirectoryReaderFactoryImpl readerOpener = new DirectoryReaderFactoryImpl();
        CacheStatsReport report = new CacheStatsReport(stores.getUserStatistics(), stores.getMonthlyStatistics(), stores.getDomainStatistics(),
                stores.getResourceStatistics(), stores.getResponseHashes(), new SchemaAccessor(holder).getSchemaTable(), null, null,
                readerOpener, preferences, context, new CacheExecutor(readerOpener, null));

        String text = String.join("\n", report.buildStatsReport(context, proxyServer, LoggerFactory.getLogger("test")));

        assertTrue(text, text.contains("Model name: null"));
        assertTrue(text, text.contains("1.(d) example.com\n\ntotal bytes: 0 out 5,000 in\nssl bytes: 0 http 5,000 https"));
        assertTrue(text, text.contains("1.Browser\n\ntotal bytes: 0 out 5,000 in\nssl bytes: 0 http 5,000 https\nrequests: 7 total"));
    }
}
