package app.network.captiveprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import app.agent.DynamicCacheAllocator;
import app.cache.handler.CacheEngine;
import app.cache.handler.CacheEngineTest;
import app.cache.stats.CacheCounters;
import app.network.LoopbackSetup;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With caching on: the proxy's cache engine (what RequestRouter.initCacheEngine takes from
 * ProxyContext.createRecord) writes a fresh response on the first GET and serves the second
 * from the cache without going to the origin; a no-store response is never written. A pipelined
 * GET starts once the answer before it is out (ClientHandler.throttledWrite).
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
            proxy.router.cacheEngine = engine;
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

    /** With caching on a response's end is known: a GET sent before the first answer began waits for it, and both come back in order. */
    @Test
    public void pipelinedGetWaitsForTheFirstAnswer() throws Exception {
        LoopbackSetup.loadBaseConfig(tmp);
        HttpServer origin = LoopbackSetup.origin(new AtomicInteger());
        origin.createContext("/slow", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
            exchange.sendResponseHeaders(200, 23);
            exchange.getResponseBody().write("hello from origin /slow".getBytes());
            exchange.close();
        });
        LoopbackSetup.LocalProxy proxy = LoopbackSetup.startProxy();
        try (Socket client = new Socket("127.0.0.1", proxy.port)) {
            proxy.router.cacheEngine = CacheEngineTest.engine(new DynamicCacheAllocator(false, null, null, null, null,
                    null, 0, null, null, null, null));
            client.setSoTimeout(10000);
            String host = "127.0.0.1:" + origin.getAddress().getPort();
            OutputStream out = client.getOutputStream();
            out.write(("GET http://" + host + "/slow HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes());
            Thread.sleep(300);
            out.write(("GET http://" + host + "/b HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n").getBytes());
            String received = LoopbackSetup.readUntil(client.getInputStream(), "hello from origin /b");
            assertTrue(received, received.contains("hello from origin /slow"));
        } finally {
            proxy.server.shutdown();
            origin.stop(0);
        }
    }
}
