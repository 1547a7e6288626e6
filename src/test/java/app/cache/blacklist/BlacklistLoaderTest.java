package app.cache.blacklist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.cache.domainblacklist.DomainBlacklist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.sqlstore.DomainBlacklistDao;
import app.cache.sqlstore.DomainBlacklistDatabase;
import app.cache.sqlstore.StatisticsStoreTest;
import app.client.DatabaseHelperHolder;
import app.preferences.PreferenceService;
import datausage.store.BlacklistDao;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BlacklistLoaderTest {

    /**
     * A downloaded list's "+ category,domain" lines go into the blacklist store, a "-" line takes
     * one out again, and the manager then blocks only the listed host.
     */
    @Test
    public void listAppliedAndListedHostBlocked() throws Exception {
        DatabaseHelperHolder holder = new DatabaseHelperHolder(RuntimeEnvironment.getApplication(),
                new DomainBlacklistDatabase(), StatisticsStoreTest.errorSink());
        // The user's blocked-domain set, the only preference the store reads and writes here.
        final Map<Object, Object> prefs = new HashMap<>();
        PreferenceService preferences = (PreferenceService) Proxy.newProxyInstance(
                PreferenceService.class.getClassLoader(), new Class<?>[] {PreferenceService.class},
                (proxy, method, args) -> method.getName().equals("putStringSet") ? prefs.put(args[0], args[1]) != null
                        : method.getName().equals("getStringSet") ? prefs.getOrDefault(args[0], new HashSet<String>()) : null);
        BlacklistDao store = new DomainBlacklist(new DomainBlacklistDao(holder), preferences);

        File list = File.createTempFile("blacklist", ".txt");
        try (FileWriter writer = new FileWriter(list)) {
            writer.write("# list v1\n+ malware,bad.example.com\n+ malware,gone.example.com\n"
                    + "- malware,gone.example.com\nnot a rule\n");
        }
        new BlacklistLoader(new OffsetTracker(store), store).processFile(list);

        BlacklistManager manager = new BlacklistManager(null);
        manager.blacklistCategories.add("malware");
        manager.store = store;
        assertTrue(manager.shouldBlock("bad.example.com", false));
        assertFalse(manager.shouldBlock("gone.example.com", false));
        assertFalse(manager.shouldBlock("good.example.com", false));
        assertFalse("a processed list is deleted", list.exists());
    }
}
