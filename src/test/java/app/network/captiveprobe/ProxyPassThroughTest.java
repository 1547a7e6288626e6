package app.network.captiveprobe;

import static app.network.LoopbackSetup.fake;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velledex.agent.messaging.model.ConnectionType;

import app.cache.manager.DormancyController;
import app.cache.manager.ResultCallback;
import app.cache.manager.VpnServiceCallbacks;
import app.channelserver.ConnectionAcceptor;
import app.channelserver.ServerConfig;
import app.channelserver.SocketManager;
import app.channelserver.TcpServer;
import app.network.LoopbackSetup;
import app.preferences.NetworkPolicy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J11: the local proxy, wired as CacheServiceStarter wires it (TcpServer, RequestRouter,
 * setAcceptor), passes a client's GET through ClientHandler and PassThroughHandler to a loopback
 * origin and hands back the origin's body; caching is off (no cache engine).
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyPassThroughTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer origin;
    private TcpServer server;
    private int proxyPort;


    @Before
    public void setUp() throws Exception {
        LoopbackSetup.loadBaseConfig(tmp);

        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            byte[] body = ("hello from origin " + exchange.getRequestURI().getPath()).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();

        SocketManager sockets = fake(SocketManager.class, (p, m, a) -> {
            switch (m.getName()) {
                case "createChannel": return SocketChannel.open();
                case "createDatagramChannel": return DatagramChannel.open();
                case "close": ((Channel) a[0]).close(); return null;
                default: return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
        });
        ProxyContext context = fake(ProxyContext.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getConnectionType": return ConnectionType.WIFI;
                case "isAllowed": return Boolean.TRUE;
                case "resolveAddress": return new InetSocketAddress((String) a[0], (Integer) a[1]);
                default: return null;
            }
        });
        RequestRouter router = new RequestRouter(sockets, fake(DormancyController.class, (p, m, a) -> null), context,
                null, fake(NetworkPolicy.class, (p, m, a) -> m.getName().equals("getLevel") ? "0" : null),
                fake(SessionListener.class, (p, m, a) -> null), null, null, fake(ResultCallback.class, (p, m, a) -> null),
                null, fake(VpnServiceCallbacks.class, (p, m, a) -> null));

        ServerConfig config = new ServerConfig("127.0.0.1", 0, router, 1);
        server = new TcpServer(config);
        server.start(null, context, sockets);
        ConnectionAcceptor acceptor = new ConnectionAcceptor(config, server, sockets);
        server.setAcceptor(acceptor);
        for (int i = 0; i < 100 && (acceptor.serverChannel == null || !acceptor.serverChannel.socket().isBound()); i++) {
            Thread.sleep(20);
        }
        proxyPort = acceptor.serverChannel.socket().getLocalPort();
    }

    @After
    public void tearDown() {
        server.shutdown();
        origin.stop(0);
    }

    @Test
    public void getPassesThroughToTheOrigin() throws Exception {
        try (Socket client = new Socket("127.0.0.1", proxyPort)) {
            client.setSoTimeout(10000);
            int originPort = origin.getAddress().getPort();
            OutputStream out = client.getOutputStream();
            out.write(("GET http://127.0.0.1:" + originPort + "/x HTTP/1.1\r\nHost: 127.0.0.1:" + originPort
                    + "\r\nConnection: close\r\n\r\n").getBytes());
            out.flush();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            InputStream in = client.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; !received.toString().contains("hello from origin /x") && (n = in.read(buf)) > 0; ) {
                received.write(buf, 0, n);
            }
            assertTrue(received.toString(), received.toString().startsWith("HTTP/1.1 200"));
            assertTrue(received.toString(), received.toString().contains("hello from origin /x"));
        }
    }
}
