/*
 * Opens a plain or TLS socket to a host name by trying each address a Resolver returns until one
 * connects. For TLS, it then checks after the handshake that the session fits the requested name.
 * connect drives the loop, and connectAndVerify connects, handshakes and checks a single socket.
 * Resolver subclasses decide lookup, target address and TLS socket setup, and every call shares
 * the static hostnameVerifier.
 */
package app.http.headers;

import com.velledex.utilities.logging.MoboLogger;

import app.util.text.TextBuilders;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

public class SocketConnector {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SocketConnector.class.getSimpleName());

    public static HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public static void connectAndVerify(Socket socket, String host, InetSocketAddress addr, int connectTimeout, int readTimeout) throws IOException {

        // The read timeout is set before connecting, so the TLS handshake reads below are already
        // bounded by it.
        socket.setSoTimeout(readTimeout);
        socket.connect(addr, connectTimeout);
        if (socket instanceof SSLSocket) {
            SSLSocket ss = (SSLSocket) socket;
            ss.startHandshake();
            SSLSession session = ss.getSession();
            // The session exists only after startHandshake, so the name check must follow it. A
            // mismatch throws SSLHandshakeException, which connect handles like any other
            // IOException by moving on to the next address.
            if (!hostnameVerifier.verify(host, session)) {
                throw new SSLHandshakeException(TextBuilders.newStringBuilder("Invalid hostname, got=").append(session.getPeerHost()).append(" expected=").append(host).toString());
            }
        }
        // available() can throw IOException, so with debug logging on this adds one more way for
        // the call to fail.
        if (logger.isDebugEnabled()) {
            logger.debug("socket: ports={}/{} bound={} closed={} connected={} shutdown={} available={}", socket.getLocalPort(), socket.getPort(), socket.isBound(), socket.isClosed(), socket.isConnected(), socket.isInputShutdown(), socket.getInputStream().available());
        }
    }

    public static Socket connect(String hostName, int defaultPort, boolean https, int connectTimeout, int readTimeout, Resolver r) throws IOException {

        InetAddress[] list = r.resolve(hostName);

        // The default resolve throws UnknownHostException rather than returning null; this check
        // covers subclasses that return null.
        if (list == null) {
            throw new IOException(TextBuilders.concatTwo("Unable to resolve ", hostName));
        }

        IOException ex = null;
        Socket s = null;
        // Each address gets a fresh socket. On failure the socket is closed, its error kept and
        // the next address tried, so only the last error is reported. For example, with two
        // addresses where the first refuses and the second accepts, the second socket is returned.
        for (InetAddress ia : list) {
            try {
                s = https ? TlsSocketHelper.createSslSocket() : new Socket();
                if (https) {
                    r.configureSocket((SSLSocket) s, hostName);
                }
                // createAddress receives the numeric address text, while the TLS name check still
                // uses hostName.
                InetSocketAddress addr = r.createAddress(s, ia.getHostAddress(), defaultPort);
                connectAndVerify(s, hostName, addr, connectTimeout, readTimeout);
                break;
            } catch (IOException e) {
                ex = e;
                if (s != null) {
                    s.close();
                    // a closed socket is never handed back
                    s = null;
                }
            }
        }
        if (s == null) {
            // An empty address list leaves both s and ex null, which gives the generic "Unable to
            // get socket" error.
            throw ex == null ? new IOException("Unable to get socket") : ex;
        }
        return s;
    }

    /**
     * Subclasses must supply createAddress. resolve defaults to every address from
     * InetAddress.getAllByName, and configureSocket defaults to doing nothing.
     */
    public static abstract class Resolver {

        public InetAddress[] resolve(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }

        public abstract InetSocketAddress createAddress(Socket s, String host, int defaultPort) throws UnknownHostException;

        public void configureSocket(SSLSocket sslSocket, String hostName) {

        }

    }
}
