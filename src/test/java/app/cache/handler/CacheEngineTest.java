package app.cache.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import agent.accounts.AccountManager;
import app.cache.LazyPreferences;
import app.cache.config.CacheFileResolver;
import app.cache.config.CacheKeySet;
import app.cache.config.ConnectionStateManager;
import app.cache.request.OpenCacheRequest;

import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.account.match.UrlCache;
import app.di.DiskSpaceChecker;

@RunWith(RobolectricTestRunner.class)
public class CacheEngineTest {

    static final String REQUEST = "GET http://origin.test/page.html HTTP/1.1\r\nHost: origin.test\r\n\r\n";

    /** A response fetched once is written through the engine and served from the cache the next time. */
    @Test
    public void fetchedResponseIsServedFromCacheTheSecondTime() throws Exception {
        AccountManager accounts = (AccountManager) Proxy.newProxyInstance(AccountManager.class.getClassLoader(),
                new Class<?>[] {AccountManager.class}, (proxy, method, args) -> null);
        ConnectionStateManager state = new ConnectionStateManager(null);
        state.account = new Account(7);
        state.account.setUrl("http://origin.test/");
        LazyPreferences prefs = new LazyPreferences(null);
        prefs.cachedPreferences = new Preferences();
        CacheEngine engine = new CacheEngine(state, accounts, new AccountManagerLookup(accounts, new UrlCache()), prefs,
                null, null, new CacheFileResolver(), null, new CacheKeySet(), null, new Random(), null, null, new DiskSpaceChecker(null),
                null, null, null);

        ProxyResponse first = engine.processRequest(new OpenCacheRequest(1, 1, "http://origin.test/page.html", null, null, REQUEST, null, 0));
        assertTrue("a miss goes to the origin", first.isModified());
        engine.writeBody(1, ByteBuffer.wrap("hello".getBytes()), true);
        engine.createResponse(1, "HTTP/1.1 200 OK\r\nContent-Length: 5\r\nCache-Control: max-age=3600\r\n\r\n", null, null);
        engine.cancelRequest(1);
        engine.recordAccess(1, 5, false, false, false);

        ProxyResponse second = engine.processRequest(new OpenCacheRequest(2, 1, "http://origin.test/page.html", null, null, REQUEST, null, 0));
        assertFalse("a fresh entry is served from the cache", second.isModified());
        ByteBuffer headers = ByteBuffer.allocate(8192);
        engine.writeChunk(2, "All_raw_CRLF", headers, 0);
        assertTrue(new String(headers.array(), 0, headers.position()).startsWith("HTTP/1.1 200 OK"));
        ByteBuffer body = ByteBuffer.allocate(64);
        engine.readChunk(2, 0, body);
        assertEquals("hello", new String(body.array(), 0, body.position()));
    }
}
