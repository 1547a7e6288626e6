package app.network.captiveprobe;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import app.network.LoopbackSetup;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local proxy, wired as CacheServiceStarter wires it (TcpServer, RequestRouter,
 * setAcceptor), passes a client's GET, and a CONNECT tunnel, through ClientHandler and
 * PassThroughHandler to a loopback origin and hands back the origin's body; the cache engine has
 * no settings, so caching is off.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyPassThroughTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer origin;
    private LoopbackSetup.LocalProxy proxy;

    @Before
    public void setUp() throws Exception {
        LoopbackSetup.loadBaseConfig(tmp);
        origin = LoopbackSetup.origin(new AtomicInteger());
        proxy = LoopbackSetup.startProxy();
    }

    @After
    public void tearDown() {
        proxy.server.shutdown();
        origin.stop(0);
    }

    @Test
    public void getPassesThroughToTheOrigin() throws Exception {
        proxy.get(origin, "/x");
    }

    /** A CONNECT is answered by the proxy, then the client's bytes go through the tunnel to the origin and back. */
    @Test
    public void connectTunnelsToTheOrigin() throws Exception {
        try (Socket client = new Socket("127.0.0.1", proxy.port)) {
            client.setSoTimeout(10000);
            int originPort = origin.getAddress().getPort();
            OutputStream out = client.getOutputStream();
            out.write(("CONNECT 127.0.0.1:" + originPort + " HTTP/1.1\r\nHost: 127.0.0.1:" + originPort + "\r\n\r\n").getBytes());
            String established = LoopbackSetup.readUntil(client.getInputStream(), "\r\n\r\n");
            assertTrue(established, established.startsWith("HTTP/1.1 200"));
            out.write(("GET /t HTTP/1.1\r\nHost: 127.0.0.1:" + originPort + "\r\nConnection: close\r\n\r\n").getBytes());
            String received = LoopbackSetup.readUntil(client.getInputStream(), "hello from origin /t");
            assertTrue(received, received.startsWith("HTTP/1.1 200"));
        }
    }
}
