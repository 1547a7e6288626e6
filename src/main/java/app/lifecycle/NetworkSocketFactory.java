/*
 * Provides resolver hooks for SocketConnector that route connections over a given Android Network.
 * createAddress binds each socket to that network when one is set, asks the shared ServerHolder
 * socket manager to protect it, and returns the address made from host and port. resolve looks up
 * host names through the same network. configureSocket sets the TLS server name indication on
 * Android N and later.
 */
package app.lifecycle;

import android.annotation.TargetApi;
import android.net.Network;
import android.os.Build;

import com.velledex.utilities.logging.MoboLogger;

import app.channelserver.ServerHolder;
import app.channelserver.ServerMarker;
import app.channelserver.SocketManager;
import app.http.headers.SocketConnector;
import app.network.captiveprobe.ProxyContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

public class NetworkSocketFactory extends SocketConnector.Resolver {
    public final static Logger logger = MoboLogger.INSTANCE.getLogger(NetworkSocketFactory.class.getSimpleName());
    /**
     * May be null, in which case sockets stay unbound and name lookups use the system resolver.
     */
    public final Network network;
    public final ProxyContext status;
    public final ServerMarker protector;

    public NetworkSocketFactory(Network network, ProxyContext status, ServerMarker protector) {
        this.network = network;
        this.status = status;
        this.protector = protector;
    }

    @Override
    public InetSocketAddress createAddress(Socket socket, String host, int port) throws UnknownHostException {
        // This constructor resolves the host name at once through the default resolver rather than
        // through network. If that lookup fails, the address is left unresolved.
        final InetSocketAddress inetAddr = new InetSocketAddress(host, port);

        // res only records whether binding succeeded, for the log line. A bind failure is logged
        // and not rethrown.
        boolean res = false;
        if (network != null){
            try {
                network.bindSocket(socket);
                res = true;
            } catch(IOException e){
                logger.warn("Error binding socket", e);
            }
        }

        logger.warn("{} binding to {}: active={} inetAddress={}", res, network, status.getConnectionType(), inetAddr);

        // Apply VPN protection to the socket.
        SocketManager socketProtector = ServerHolder.instance;
        // Protection is skipped when no socket manager instance exists. A refused protection is
        // logged but not thrown, so the caller still gets the address.
        if (socketProtector != null && !socketProtector.protectSocket(socket)) {
            logger.error("Unable to protect CP test to: {}:{}/{}", host, port, inetAddr.getAddress());
        }

        return inetAddr;
    }

    @TargetApi(21)
    @Override
    public InetAddress[] resolve(String host) throws UnknownHostException {
        // When a network is set, lookups use that network's DNS, so results come from the same
        // network the sockets are bound to.
        if (network != null) {
            return network.getAllByName(host);
        }

        return InetAddress.getAllByName(host);
    }

    @Override
    public void configureSocket(SSLSocket socket, String serverName) {
        final int sdkInt = Build.VERSION.SDK_INT;

        // SNIHostName and setting server names on SSL parameters are only used from API 24 (N).
        // Older versions just log that SNI was not set.
        if (sdkInt >= Build.VERSION_CODES.N) {
            try{
                // SNIHostName rejects invalid host names with IllegalArgumentException, which the
                // catch below logs.
                SNIHostName serverNameIndication = new SNIHostName(serverName);
                List<SNIServerName> serverNames = new ArrayList<>();
                serverNames.add(serverNameIndication);
                // The socket's current parameters are copied, changed and set back, so their other
                // settings are kept.
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setServerNames(serverNames);
                socket.setSSLParameters(parameters);

            } catch(Exception ex){
                logger.error("Error setting SNI: " + serverName, ex);
            }
        } else {
            logger.error("Setting SNI not supported on {}: {}", serverName, sdkInt);
        }
    }
}
