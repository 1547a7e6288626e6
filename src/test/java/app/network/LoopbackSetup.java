package app.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.melvinor.welviza.preload.PreloadApplication;
import com.velledex.cacheengine.manager.ClientController;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.paths.MoboPaths;

import app.account.ServiceDescriptor;
import app.cache.config.ConnectionStateManager;
import app.cache.di.InjectorComponent;
import app.cache.manager.DormancyController;
import app.cache.manager.EventNotificationRegistry;
import app.cache.manager.ResultCallback;
import app.cache.manager.ServiceBundle;
import app.cache.manager.VpnServiceCallbacks;
import app.channelserver.ConnectionAcceptor;
import app.channelserver.ServerConfig;
import app.channelserver.SocketManager;
import app.channelserver.TcpServer;
import app.di.SharedPreferencesStore;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.RequestRouter;
import app.network.captiveprobe.SessionListener;
import app.preferences.DefaultPreferenceService;
import app.preferences.OptimizationLevelGuard;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import fenranix.notify.FenraNixTester;
import fenranix.notify.PackageNotifier;
import fenranix.notify.PendingNotifications;
import fenranix.notify.UidFilterPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The setup the loopback tests of the proxy, DNS and captive portal share. */
public final class LoopbackSetup {
    private LoopbackSetup() {
    }

    /** Paths under tmp and the shipped base config, loaded fresh. */
    public static void loadBaseConfig(TemporaryFolder tmp) throws IOException {
        File bin = tmp.newFolder("bin");
        MoboPaths.BIN_DIR.setValue(bin.getPath() + File.separator);
        MoboPaths.USER_DIR.setValue(tmp.newFolder("user").getPath() + File.separator);
        try (InputStream in = Files.newInputStream(new File("src/main/assets/mobo_config_base.yml").toPath())) {
            Files.copy(in, new File(bin, "mobo_config_base.yml").toPath());
        }
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.reset();
    }

    /** Writes the partner YAML where the app keeps it, dated after the start's merge, as a later partner YAML is. */
    public static void partnerYaml(String yaml) throws IOException {
        File partner = new File(MoboPaths.BIN_DIR + MoboConfigInstance.getName());
        Files.write(partner.toPath(), yaml.getBytes());
        partner.setLastModified(System.currentTimeMillis() + 1000);
    }

    /** The app's preferences on the default shared preferences, with the shipped defaults. */
    /** Installs a config whose only section points the management console at this machine's port, over plain HTTP. */
    public static GlobalConfig consoleConfig(int port) {
        GlobalConfig global = new GlobalConfig();
        global.setUseSSL(false);
        global.setManagementConsolePort(port);
        MoboConfig config = new MoboConfig();
        config.setGlobal(global);
        MoboConfigInstance.config = config;
        return global;
    }

    public static PreferenceService preferences() {
        PreferenceResolver defaults = new PreferenceResolver();
        return new DefaultPreferenceService(new SharedPreferencesStore(
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())), defaults,
                new OptimizationLevelGuard(defaults));
    }

    /** An implementation of type: handler's answer, else the type's default, a nested fake for an interface. */
    public static <T> T fake(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object r = handler.invoke(p, m, a);
            Class<?> rt = m.getReturnType();
            if (r != null || rt == void.class) return r;
            if (rt.isPrimitive()) return Array.get(Array.newInstance(rt, 1), 0);
            return rt.isInterface() ? fake(rt, (q, n, b) -> null) : null;
        }));
    }

    /** An origin on a free loopback port: "hello from origin <path>", kept an hour, but /p no-store; hits counts requests. */
    public static HttpServer origin(AtomicInteger hits) throws IOException {
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = ("hello from origin " + exchange.getRequestURI().getPath()).getBytes();
            exchange.getResponseHeaders().set("Cache-Control", exchange.getRequestURI().getPath().equals("/p") ? "no-store" : "max-age=3600");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        return origin;
    }

    /** The local proxy on a free loopback port, wired as CacheServiceStarter wires it (TcpServer, RequestRouter, setAcceptor). */
    public static final class LocalProxy {
        public RequestRouter router;
        public TcpServer server;
        public int port;

        /** Sends a browser's GET for path on the origin through the proxy; returns what came back once the origin's body is there. */
        public String get(HttpServer origin, String path) throws Exception {
            try (Socket client = new Socket("127.0.0.1", port)) {
                client.setSoTimeout(10000);
                int originPort = origin.getAddress().getPort();
                client.getOutputStream().write(("GET http://127.0.0.1:" + originPort + path + " HTTP/1.1\r\nHost: 127.0.0.1:"
                        + originPort + "\r\nUser-Agent: TestBrowser\r\nConnection: close\r\n\r\n").getBytes());
                String received = readUntil(client.getInputStream(), "hello from origin " + path);
                assertTrue(received, received.startsWith("HTTP/1.1 200"));
                return received;
            }
        }
    }

    /**
     * Starts the local proxy on the ProxyContext the app's graph builds (TrafficRedirectController);
     * its cache engine has no settings, so caching is off until router.cacheEngine is set.
     */
    public static LocalProxy startProxy() throws Exception {
        LocalProxy proxy = new LocalProxy();
        SocketManager sockets = fake(SocketManager.class, (p, m, a) -> {
            switch (m.getName()) {
                case "createChannel": return SocketChannel.open().configureBlocking(false);
                case "createDatagramChannel": return DatagramChannel.open();
                case "close": ((Channel) a[0]).close(); return null;
                default: return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
        });
        ConnectionStateManager connections = new ConnectionStateManager(new DataCompressionProxyManager());
        ProxyContext context = ((InjectorComponent) ((PreloadApplication) RuntimeEnvironment.getApplication()).component).getProxyContext();
        InvocationHandler none = (p, m, a) -> null;
        ServiceDescriptor proxyService = fake(ServiceDescriptor.class,
                (p, m, a) -> m.getName().equals("getServiceType") ? ServiceType.PROXY : null);
        proxy.router = new RequestRouter(sockets, fake(DormancyController.class, none), context, null, context.getProxyConfig(),
                fake(SessionListener.class, none),
                new ServiceBundle(fake(EventNotificationRegistry.class, none), fake(PendingNotifications.class, none),
                        fake(PackageNotifier.class, none), fake(FenraNixTester.class, none), fake(UidFilterPolicy.class, none),
                        fake(ClientController.class, none), proxyService),
                proxyService, fake(ResultCallback.class, none), null, fake(VpnServiceCallbacks.class, none));
        // The cache engine's connection state only, no settings: every request passes through.
        proxy.router.cacheEngine = fake(app.cache.handler.ProxyContext.class,
                (p, m, a) -> m.getName().equals("getContext") ? connections : null);

        ServerConfig config = new ServerConfig("127.0.0.1", 0, proxy.router, 1);
        proxy.server = new TcpServer(config);
        proxy.server.start(null, context, sockets);
        ConnectionAcceptor acceptor = new ConnectionAcceptor(config, proxy.server, sockets);
        proxy.server.setAcceptor(acceptor);
        for (int i = 0; i < 100 && (acceptor.serverChannel == null || !acceptor.serverChannel.socket().isBound()); i++) {
            Thread.sleep(20);
        }
        proxy.port = acceptor.serverChannel.socket().getLocalPort();
        return proxy;
    }

    /**
     * Delivers the broadcasts sent so far and runs the command bus's intent service on each command it
     * is started with, as the system does, until nothing more is started; answers the last start of service.
     */
    public static Intent runCommandBus(Application app, Class<?> service) {
        Intent start = null;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return start;
            } else if (started.getComponent().getClassName().equals(ServiceManagerIntentService.class.getName())) {
                Robolectric.buildIntentService(ServiceManagerIntentService.class, started).create().get().onHandleIntent(started);
            } else if (started.getComponent().getClassName().equals(service.getName())) {
                start = started;
            }
        }
    }

    /** Reads from in until end has arrived (or the stream ends, which fails). */
    public static String readUntil(InputStream in, String end) throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; !received.toString().contains(end) && (n = in.read(buf)) > 0; ) {
            received.write(buf, 0, n);
        }
        assertTrue(received.toString(), received.toString().contains(end));
        return received.toString();
    }
}
