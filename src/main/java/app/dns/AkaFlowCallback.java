package app.dns;

import android.net.Network;

import app.http.headers.SocketConnector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Connects the DNS router's connectivity test outside the VPN: the socket goes on the active
 * network and is protected from the tun.
 */
public class AkaFlowCallback extends SocketConnector.Resolver {
    public final DnsRouter router;

    public AkaFlowCallback(DnsRouter router) {
        this.router = router;
    }

    @Override
    public InetSocketAddress createAddress(Socket s, String host, int defaultPort) throws UnknownHostException {
        Network network = router.statsTracker.getNetwork(router.networkState.getConnectionType());
        if (network != null) {
            try {
                network.bindSocket(s);
            } catch (IOException e) {
                DnsRouter.LOG.warn("Error binding connectivity test socket", e);
            }
        }
        if (!router.socketContext.protectSocket(s)) {
            DnsRouter.LOG.warn("Unable to protect connectivity test to {}:{}", host, defaultPort);
        }
        return new InetSocketAddress(host, defaultPort);
    }
}
