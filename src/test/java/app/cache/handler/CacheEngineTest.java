package app.cache.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;

import agent.accounts.AccountManager;
import app.cache.CacheConstants;
import app.cache.LazyPreferences;
import app.cache.config.CacheFileResolver;
import app.cache.config.CacheKeySet;
import app.cache.config.ConnectionStateManager;
import app.cache.request.OpenCacheRequest;

import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.account.match.UrlCache;
import app.di.DiskSpaceChecker;

@RunWith(RobolectricTestRunner.class)
public class CacheEngineTest {

    static final String REQUEST = "GET http://origin.test/page.html HTTP/1.1\r\nHost: origin.test\r\n\r\n";

    /** An engine over one site account; the account store lists that account and nothing else. */
    static CacheEngine engine() throws Exception {
        return engine(null);
    }

    /** The same engine with the given cache settings. */
    public static CacheEngine engine(app.agent.DynamicCacheAllocator settings) throws Exception {
        Account site = new Account(7);
        site.setUrl("http://origin.test/");
        site.setName("Origin");
        site.setEnabled(true);
        AccountManager accounts = (AccountManager) Proxy.newProxyInstance(AccountManager.class.getClassLoader(),
                new Class<?>[] {AccountManager.class},
                (proxy, method, args) -> method.getName().equals("getAll") ? new Account[] {site} : null);
        ConnectionStateManager state = new ConnectionStateManager(null);
        state.account = site;
        LazyPreferences prefs = new LazyPreferences(null);
        prefs.cachedPreferences = new Preferences();
        return new CacheEngine(state, accounts, new AccountManagerLookup(accounts, new UrlCache()), prefs,
                null, settings, new CacheFileResolver(), null, new CacheKeySet(), null, new Random(), null, null, new DiskSpaceChecker(null),
                null, null, null);
    }

    /** A response fetched once is written through the engine and served from the cache the next time. */
    @Test
    public void fetchedResponseIsServedFromCacheTheSecondTime() throws Exception {
        CacheEngine engine = engine();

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

    /** On a device whose language is not English, a response fresh by its Expires date is still served from the cache. */
    @Test
    public void responseFreshByExpiresIsServedFromCacheOnNonEnglishDevice() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            CacheEngine engine = engine();
            engine.processRequest(new OpenCacheRequest(4, 1, "http://origin.test/page.html", null, null, REQUEST, null, 0));
            engine.writeBody(4, ByteBuffer.wrap("hello".getBytes()), true);
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            engine.createResponse(4, "HTTP/1.1 200 OK\r\nContent-Length: 5\r\nDate: " + RFC_1123_DATE_TIME.format(now)
                    + "\r\nExpires: " + RFC_1123_DATE_TIME.format(now.plusHours(1)) + "\r\n\r\n", null, null);
            engine.cancelRequest(4);
            engine.recordAccess(4, 5, false, false, false);

            ProxyResponse second = engine.processRequest(new OpenCacheRequest(5, 1, "http://origin.test/page.html", null, null, REQUEST, null, 0));
            assertFalse("a fresh entry is served from the cache", second.isModified());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** A cached body whose Content-Disposition name can't be taken (too long for the disk) is still served from the cache. */
    @Test
    public void cachedBodyIsServedWhenItsDispositionNameCannotBeTaken() throws Exception {
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        global.setEnableDatafileContentDisposition(true);
        try {
            CacheEngine engine = engine();
            String url = "http://origin.test/report.html";
            String request = "GET " + url + " HTTP/1.1\r\nHost: origin.test\r\n\r\n";
            engine.processRequest(new OpenCacheRequest(6, 1, url, null, null, request, null, 0));
            engine.writeBody(6, ByteBuffer.wrap("hello".getBytes()), true);
            engine.createResponse(6, "HTTP/1.1 200 OK\r\nContent-Length: 5\r\nCache-Control: max-age=3600\r\n"
                    + "Content-Disposition: attachment; filename=\"" + "quarterly-report-".repeat(20) + ".pdf\"\r\n\r\n", null, null);
            engine.cancelRequest(6);
            engine.recordAccess(6, 5, false, false, false);

            ProxyResponse second = engine.processRequest(new OpenCacheRequest(7, 1, url, null, null, request, null, 0));
            assertFalse("a fresh entry is served from the cache", second.isModified());
            ByteBuffer body = ByteBuffer.allocate(64);
            engine.readChunk(7, 0, body);
            assertEquals("hello", new String(body.array(), 0, body.position()));
        } finally {
            global.setEnableDatafileContentDisposition(false);
        }
    }

    /** An internal URL goes to its own handler instead of the cache: /enum_sites lists the enabled sites. */
    @Test
    public void internalUrlIsAnsweredByItsHandler() throws Exception {
        CacheEngine engine = engine();
        String url = "http://" + CacheConstants.INTERNAL_HOST + "/enum_sites/?q=1";
        ProxyResponse response = engine.processRequest(new OpenCacheRequest(3, 1, url, null, null,
                "GET " + url + " HTTP/1.1\r\nHost: " + CacheConstants.INTERNAL_HOST + "\r\n\r\n", null, 0));
        assertTrue(response.isHandled());
        ByteBuffer body = ByteBuffer.allocate(512);
        engine.readChunk(3, 0, body);
        String json = new String(body.array(), 0, body.position());
        assertTrue(json, json.contains("\"site_url\": \"http://origin.test/\""));
    }
}
