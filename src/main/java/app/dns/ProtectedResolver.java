/*
 * Resolver for the socket connector. It first passes the socket to the router's socket context for
 * protection, then builds an address from host and port, which attempts to resolve the host name.
 */
package app.dns;

import app.http.headers.SocketConnector;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class ProtectedResolver extends SocketConnector.Resolver {

    public final DnsRouter service;

    public ProtectedResolver(DnsRouter service) {
        this.service = service;
    }

    @Override
    public InetSocketAddress createAddress(Socket socket, String host, int port) throws
            UnknownHostException {
        service.socketContext.protectSocket(socket);
        return new InetSocketAddress(host, port);
    }
}
