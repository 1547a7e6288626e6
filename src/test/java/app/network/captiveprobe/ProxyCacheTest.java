package app.network.captiveprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import app.agent.DynamicCacheAllocator;
import app.cache.handler.CacheEngine;
import app.cache.handler.CacheEngineTest;
import app.cache.stats.CacheCounters;
import app.network.LoopbackSetup;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J11 with caching on: the proxy's cache engine (what ProxyContext.createRecord hands
 * RequestRouter.initCacheEngine) writes a fresh response on the first GET and serves the second
 * from the cache without going to the origin; a no-store response is never written.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyCacheTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getIsServedFromTheCacheTheSecondTime() throws Exception {
        LoopbackSetup.loadBaseConfig(tmp);
        AtomicInteger hits = new AtomicInteger();
        HttpServer origin = LoopbackSetup.origin(hits);
        LoopbackSetup.LocalProxy proxy = LoopbackSetup.startProxy();
        try {
            CacheEngine engine = CacheEngineTest.engine(new DynamicCacheAllocator(false, null, null, null, null,
                    null, 0, null, null, null, null));
            proxy.engine = engine;
            proxy.router.cacheEngine = null;
            proxy.router.initCacheEngine();
            CacheCounters counters = engine.counters;
            proxy.get(origin, "/x");
            assertEquals(0, counters.headerReads.get() + counters.bodyReads.get());
            assertTrue(proxy.get(origin, "/x").endsWith("\r\n\r\nhello from origin /x"));
            int reads = counters.headerReads.get() + counters.bodyReads.get();
            assertTrue("the second GET is read from the cache", reads > 0);
            assertEquals("the second GET does not reach the origin", 1, hits.get());
            proxy.get(origin, "/p");
            proxy.get(origin, "/p");
            assertEquals(reads, counters.headerReads.get() + counters.bodyReads.get());
            assertEquals(3, hits.get());
        } finally {
            proxy.server.shutdown();
            origin.stop(0);
        }
    }
}
