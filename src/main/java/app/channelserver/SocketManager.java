/*
 * Contract for creating, protecting, tagging, counting and closing socket and datagram channels,
 * and for getting and recycling TlsSocketHelper sessions per channel.
 */
package app.channelserver;

import app.http.headers.TlsSocketHelper;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;

/**
 * <p>Responsible for creating and maintaining sockets</p>
 */
public interface SocketManager {

    boolean protectSocket(Socket socket);

    void tagSocket(SocketChannel socketChannel, int socketTag);

    /**
     * ConnectionAcceptor calls this once for each client channel it accepts.
     */
    void incrementOpenSocket();

    TlsSocketHelper getSession(SocketChannel downStream);

    int getOpenSockets();

    SocketChannel createChannel() throws IOException;

    DatagramChannel createDatagramChannel(boolean blocking) throws IOException;

    void close(Channel socket);

    void close(DatagramChannel ds);

    void recycle(TlsSocketHelper upStream);
}
