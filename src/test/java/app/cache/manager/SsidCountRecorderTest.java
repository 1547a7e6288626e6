package app.cache.manager;

import static org.junit.Assert.assertEquals;

import com.velledex.common.datausage.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.ServiceDescriptor;
import app.cache.sqlstore.AbstractSqlDatabaseDefinition;
import app.cache.sqlstore.WifiSessionDao;
import app.client.DatabaseHelperHolder;
import app.database.api.RowContext;
import app.db.tables.TableDefinition;
import app.db.tables.stats.WifiSessionCountTable;
import usage.stats.CounterState;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SsidCountRecorderTest {

    /**
     * Wi-Fi sessions are counted per SSID and day in SQLite: the first count creates the day's
     * row, later ones update it, and a boosted count is added to the pending count only once.
     */
    @Test
    public void sessionCountsStoredPerSsidAndDay() throws Exception {
        // The wifi_session_count table as the data-usage database defines it.
        AbstractSqlDatabaseDefinition schema = new AbstractSqlDatabaseDefinition("DataUsage", "datausage.db", 1,
                new TableDefinition[] {new WifiSessionCountTable()}) {
            @Override
            public void upgrade(RowContext database, int oldVersion, int newVersion) {
            }
        };
        // The service only hears about database errors (the schema check's expected "duplicate
        // column" answers among them).
        ServiceDescriptor service = (ServiceDescriptor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServiceDescriptor.class}, (proxy, method, args) -> null);
        WifiSessionDao dao = new WifiSessionDao(new DatabaseHelperHolder(RuntimeEnvironment.getApplication(), schema, service));
        SsidCountRecorder recorder = new SsidCountRecorder(dao);

        recorder.addCount("Cafe", true, false, 1);
        recorder.addCount("Cafe", false, false, 2);
        recorder.addCount("Cafe", true, true, 3);
        recorder.addCount("Cafe", true, true, 4);
        recorder.addCount("Home", true, false, 1);

        long today = Utils.startOfDayMillis(System.currentTimeMillis());
        List<CounterState> rows = dao.querySessionsBySsid("Cafe", today, today);
        assertEquals(1, rows.size());
        CounterState cafe = rows.get(0);
        assertEquals("Cafe", cafe.name);
        assertEquals(1, cafe.protectedCount);
        assertEquals(2, cafe.unprotectedCount);
        assertEquals(3, cafe.pendingProtected);
        assertEquals(0, cafe.sessionState);
        assertEquals(1, dao.querySessionsBySsid("Home", today, today).size());
    }
}
