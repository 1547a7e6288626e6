package app.network.captiveprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import app.cache.di.InjectorComponent;
import app.network.LoopbackSetup;

import com.melvinor.welviza.preload.PreloadApplication;
import com.velledex.web.http.HttpRequest;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    /** The bonding progress observer: a chunked answer read in two parts is complete at its last chunk only. */
    @Test
    public void chunkedAnswerCompletesAtItsLastChunk() throws Exception {
        SessionListener path = ((InjectorComponent) ((PreloadApplication) RuntimeEnvironment.getApplication()).component)
                .requestProvider.get();
        HttpStreamObserver parser = new HttpStreamObserver(new HttpRequest("GET", "http://origin/"), null);
        ResponseProgressObserver progress = new ResponseProgressObserver(path);
        parser.addObserver(progress);
        parser.readChunk(1, read("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n"));
        assertFalse(progress.finished);
        parser.readChunk(1, read("6\r\n world\r\n0\r\n\r\n"));
        assertTrue(progress.finished);
    }

    /** A throttled write sends no more than its byte allowance; the rest stays pending for the next one. */
    @Test
    public void throttledWriteKeepsToItsAllowance() throws Exception {
        try (ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel channel = SocketChannel.open(listener.getLocalAddress())) {
            ClientHandler handler = (ClientHandler) proxy.router.handleConnection(channel, null);
            handler.outputBuffer.writeBytes(new byte[10000]);
            assertEquals(2048, handler.writeBuffer(handler.outputBuffer, 2048));
            assertEquals(10000 - 2048, handler.outputBuffer.getPendingSize());
        }
    }

    private static SslBuffer read(String data) {
        SslBuffer buffer = new SslBuffer(1, 256);
        buffer.writeBytes(data.getBytes());
        return buffer;
    }
}
