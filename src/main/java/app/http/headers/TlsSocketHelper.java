/*
 * Supplies TLS sockets whose enabled protocols are narrowed to TLS_PROTOCOLS, and drives a
 * non-blocking SSLEngine handshake on a selector key. The static side serves blocking sockets:
 * createSslSocket and TlsSocketFactory take sockets from the default HTTPS factory and pass their
 * protocols through filterProtocols. The instance side needs initEngine first, which builds engine
 * from the shared static context. handleHandshakeStatus then sets the key's interest operations
 * from the engine's status. Delegated tasks go to DelegatedTaskRunner on the shared executor,
 * which sets read or write interest again once the tasks are done.
 */
package app.http.headers;

import com.velledex.utilities.logging.MoboLogger;

import app.preferences.StringUtils;
import app.preferences.Callback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

public class TlsSocketHelper {
    public HttpMarker listener;
    public boolean    secure;

    /**
     * Five threads, shared by every instance, run the engines' delegated handshake tasks.
     */
    public static Executor  executor    = Executors.newFixedThreadPool(5);
    public  SSLEngine engine;
    public String    hostName;
    public SelectionKey selectionKey;

    /**
     * If still null when initEngine runs, this is set to the platform's "Default" context, and
     * later engines reuse it.
     */
    public static SSLContext sslContext;

    public TlsSocketHelper(HttpMarker listener, boolean secure) {

        this.listener = listener;
        this.secure = secure;
    }

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(TlsSocketHelper.class.getSimpleName());

    public static final String[] TLS_PROTOCOLS = new String[]{"TLSv1.2", "TLSv1.3"};
    /**
     * Returns the entries of the given array that match one of the allowed TLS protocols,
     * or the given array itself if none match.
     *
     * @param arr The protocols to filter
     */
    public static String[] filterProtocols(String[] arr) {

        // Accepted entries keep their order from arr. When none is accepted, arr itself is
        // returned: null yields null, an empty array stays empty, and a socket's protocols are
        // left as they were.
        List<String> allowedProtocols = new ArrayList<>();

        if (arr != null) {
            for (String p : arr) {
                for (String string : TLS_PROTOCOLS) {
                    if (StringUtils.matches(p, string)) {
                        allowedProtocols.add(p);
                    }
                }
            }
        }

        return !allowedProtocols.isEmpty() ? allowedProtocols.toArray(new String[0]) : arr;
    }

    public static SSLSocket createSslSocket() throws IOException {

        SSLSocket s = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket();
        // Filtering happens on each new socket before it connects, so the handshake offers only
        // accepted protocols whenever any are enabled.
        s.setEnabledProtocols(filterProtocols(s.getEnabledProtocols()));
        return s;
    }


    public HandshakeStatus handleHandshakeStatus(SelectionKey key) {
        HandshakeStatus handshakeStatus = engine.getHandshakeStatus();

        // NEED_UNWRAP waits for incoming data, NEED_WRAP for write readiness, and NOT_HANDSHAKING
        // for both. FINISHED leaves the interest set as it is. NEED_TASK clears interest while the
        // tasks run on the executor. Any other status throws IllegalStateException.
        switch (handshakeStatus) {
            case FINISHED: {
            } break;
            case NEED_TASK: {
                runDelegatedTasks(key);
            } break;
            case NEED_UNWRAP: {
                key.interestOps(SelectionKey.OP_READ);
            } break;
            case NEED_WRAP: {
                key.interestOps(SelectionKey.OP_WRITE);
            } break;
            case NOT_HANDSHAKING: {
                key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            } break;
            default:
                throw new IllegalStateException("Unsupported handshake status: " + handshakeStatus);
        }
        return handshakeStatus;
    }

    public final void runDelegatedTasks(SelectionKey key) {

        // Interest is cleared first so the selector does not fire for this key while the engine's
        // tasks run on another thread.
        key.interestOps(0);
        executor.execute(new Thread(new DelegatedTaskRunner(key)));
    }

    /**
     * Every createSocket variant without a given socket opens a fresh TLS socket from
     * createSslSocket and connects it inside connectSocket.
     */
    public static class TlsSocketFactory extends SSLSocketFactory {

        /**
         * Optional hook that receives each new socket before binding and connecting, so it can set
         * options on it; null skips the hook.
         */
        public final Callback<Socket> callback;

        public TlsSocketFactory(Callback<Socket> callback) {
            this.callback = callback;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return connectSocket(null, new InetSocketAddress(host, port));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            // The address is turned back into a name with getHostName, which may do a reverse
            // lookup, and InetSocketAddress then resolves that name again.
            return connectSocket(null, new InetSocketAddress(host.getHostName(), port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            return connectSocket(new InetSocketAddress(localHost, localPort), new InetSocketAddress(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return connectSocket(new InetSocketAddress(localAddress, localPort), new InetSocketAddress(address.getHostName(), port));
        }

        /**
         * Order matters: the callback sets options first, then the optional local bind, then the
         * connect, because a socket cannot be bound once it is connected. connect is called
         * without a timeout.
         */
        public final Socket connectSocket(InetSocketAddress localAddr, InetSocketAddress remote) throws IOException {
            Socket s = createSslSocket();
            if (callback != null) {
                callback.callback(s);
            }
            if (localAddr != null) {
                s.bind(localAddr);
            }
            s.connect(remote);
            return s;
        }

        /**
         * TLS is layered over the given, already connected socket for host and port; autoClose
         * decides whether closing the TLS socket also closes the given socket.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            SSLSocket s = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, host, port, autoClose);
            // The layered socket gets the same protocol filtering as sockets from createSslSocket.
            s.setEnabledProtocols(filterProtocols(s.getEnabledProtocols()));
            return s;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, null, null);
                return filterProtocols(ctx.getSocketFactory().getDefaultCipherSuites());
            } catch (Exception e) {
                throw new AssertionError(e.getMessage());
            }
        }

        @Override
        public String[] getSupportedCipherSuites() {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, null, null);
                return filterProtocols(ctx.getSocketFactory().getSupportedCipherSuites());
            } catch (Exception e) {
                throw new AssertionError(e.getMessage());
            }
        }
    }

    /**
     * As an inner class, it reads the enclosing instance's engine field when it runs.
     */
    public class DelegatedTaskRunner implements Runnable {

        public SelectionKey key;

        public DelegatedTaskRunner(SelectionKey key) {
            this.key = key;
        }

        @Override
        public void run() {
            Runnable runnable;
            try {

                while ((runnable = engine.getDelegatedTask()) != null) runnable.run();

                // All pending delegated tasks run before the status is read. Then NEED_UNWRAP sets
                // read interest and NEED_WRAP sets write interest. Any other status leaves the
                // interest set as runDelegatedTasks cleared it.
                HandshakeStatus hsStatus = engine.getHandshakeStatus();

                switch (hsStatus) {
                    case NEED_UNWRAP: {
                        key.interestOps(SelectionKey.OP_READ);
                    } break;
                    case NEED_WRAP: {
                        key.interestOps(SelectionKey.OP_WRITE);
                    } break;
                    default:
                        break;

                }

            } catch (Throwable e) {
            }
        }

    }

    /**
     * Needs initEngine first; the size comes from the engine's current session and fits buffers
     * that hold network TLS records.
     */
    public int getPacketBufferSize() {
        return engine.getSession().getPacketBufferSize();
    }

    /**
     * A null hostname or port throws NullPointerException before any field changes. The host and
     * port are passed to createSSLEngine as the peer it will talk to.
     */
    public void initEngine(String hostname, Integer port) throws NoSuchAlgorithmException {

        if (hostname == null || port == null) {
            throw new NullPointerException("must set a hostname and/or port");
        }
        if (sslContext == null) {
            sslContext = null;
            sslContext = SSLContext.getInstance("Default");
        }
        hostName = hostname;
        engine = sslContext.createSSLEngine(hostname, port);
        // Client mode is set before any handshake can start. The engine's protocols are then
        // filtered the same way as those of the blocking sockets.
        engine.setUseClientMode(true);
        String[] enabled = filterProtocols(engine.getEnabledProtocols());
        engine.setEnabledProtocols(enabled);
    }

}
