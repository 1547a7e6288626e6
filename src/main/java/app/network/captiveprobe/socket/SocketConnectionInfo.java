package app.network.captiveprobe.socket;

import app.network.captiveprobe.SessionListener;

import java.net.Socket;

/**
 * The socket a proxied connection is bound to (null before it connects), for the path manager.
 */
public class SocketConnectionInfo implements SessionListener.ConnectionInfo {
    public final Socket socket;

    public SocketConnectionInfo(Socket socket) {
        this.socket = socket;
    }
}
