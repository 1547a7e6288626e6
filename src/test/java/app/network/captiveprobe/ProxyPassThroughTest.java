package app.network.captiveprobe;

import static app.network.LoopbackSetup.fake;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velledex.agent.messaging.model.ConnectionType;

import com.velledex.cacheengine.manager.ClientController;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.common.manager.ServiceType;

import app.account.ServiceDescriptor;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.DormancyController;
import app.cache.manager.EventNotificationRegistry;
import app.cache.manager.ServiceBundle;
import app.cache.manager.ResultCallback;
import app.cache.manager.VpnServiceCallbacks;
import app.channelserver.ConnectionAcceptor;
import app.channelserver.RateEstimator;
import app.channelserver.ServerConfig;
import app.channelserver.SocketManager;
import app.channelserver.TcpServer;
import app.network.LoopbackSetup;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import fenranix.notify.FenraNixTester;
import fenranix.notify.PackageNotifier;
import fenranix.notify.PendingNotifications;
import fenranix.notify.UidFilterPolicy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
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
 * setAcceptor), passes a client's GET, and a CONNECT tunnel, through ClientHandler and
 * PassThroughHandler to a loopback origin and hands back the origin's body; the cache engine has
 * no settings, so caching is off.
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
                case "createChannel": return SocketChannel.open().configureBlocking(false);
                case "createDatagramChannel": return DatagramChannel.open();
                case "close": ((Channel) a[0]).close(); return null;
                default: return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
        });
        DataCompressionProxyManager compression = new DataCompressionProxyManager();
        PreferenceService preferences = LoopbackSetup.preferences();
        // The cache engine: its connection state only, no settings, so every request passes through.
        ConnectionStateManager connections = new ConnectionStateManager(compression);
        RateEstimator rates = new RateEstimator();
        NetworkPolicy policy = fake(NetworkPolicy.class, (p, m, a) -> m.getName().equals("getLabel") ? "0" : null);
        ProxyContext context = fake(ProxyContext.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getConnectionType": return ConnectionType.WIFI;
                case "getCompressionManager": return compression;
                case "getDispatcher": return preferences;
                case "getProxyConfig": return policy;
                case "getSocketPool": return rates;
                case "getBlockingConfig": return new FenraNixDetectionConfig();
                case "getRoute": case "getDefaultRoute": return connections.getConnectionInfo((ConnectionType) null);
                case "isAllowed": return Boolean.TRUE;
                case "resolveAddress": return new InetSocketAddress((String) a[0], (Integer) a[1]);
                default: return null;
            }
        });
        InvocationHandler none = (p, m, a) -> null;
        ServiceDescriptor proxyService = fake(ServiceDescriptor.class,
                (p, m, a) -> m.getName().equals("getServiceType") ? ServiceType.PROXY : null);
        RequestRouter router = new RequestRouter(sockets, fake(DormancyController.class, (p, m, a) -> null), context,
                null, policy,
                fake(SessionListener.class, (p, m, a) -> null),
                new ServiceBundle(fake(EventNotificationRegistry.class, none), fake(PendingNotifications.class, none),
                        fake(PackageNotifier.class, none), fake(FenraNixTester.class, none), fake(UidFilterPolicy.class, none),
                        fake(ClientController.class, none), proxyService),
                proxyService, fake(ResultCallback.class, (p, m, a) -> null),
                null, fake(VpnServiceCallbacks.class, (p, m, a) -> null));

        router.cacheEngine = fake(app.cache.handler.ProxyContext.class,
                (p, m, a) -> m.getName().equals("getContext") ? connections : null);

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
            client.getOutputStream().write(("GET http://127.0.0.1:" + originPort + "/x HTTP/1.1\r\nHost: 127.0.0.1:"
                    + originPort + "\r\nConnection: close\r\n\r\n").getBytes());
            String received = readUntil(client.getInputStream(), "hello from origin /x");
            assertTrue(received, received.startsWith("HTTP/1.1 200"));
        }
    }

    /** A CONNECT is answered by the proxy, then the client's bytes go through the tunnel to the origin and back. */
    @Test
    public void connectTunnelsToTheOrigin() throws Exception {
        try (Socket client = new Socket("127.0.0.1", proxyPort)) {
            client.setSoTimeout(10000);
            int originPort = origin.getAddress().getPort();
            OutputStream out = client.getOutputStream();
            out.write(("CONNECT 127.0.0.1:" + originPort + " HTTP/1.1\r\nHost: 127.0.0.1:" + originPort + "\r\n\r\n").getBytes());
            String established = readUntil(client.getInputStream(), "\r\n\r\n");
            assertTrue(established, established.startsWith("HTTP/1.1 200"));
            out.write(("GET /t HTTP/1.1\r\nHost: 127.0.0.1:" + originPort + "\r\nConnection: close\r\n\r\n").getBytes());
            String received = readUntil(client.getInputStream(), "hello from origin /t");
            assertTrue(received, received.startsWith("HTTP/1.1 200"));
        }
    }

    private static String readUntil(InputStream in, String end) throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; !received.toString().contains(end) && (n = in.read(buf)) > 0; ) {
            received.write(buf, 0, n);
        }
        assertTrue(received.toString(), received.toString().contains(end));
        return received.toString();
    }
}
