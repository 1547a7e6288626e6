/*
 * Base class holding a port, host name and label, which default to 0, null and null. Subclasses
 * supply the local and remote addresses and a listen backlog.
 */
package app.channelserver;

import java.net.InetSocketAddress;

public abstract class SocketEndpoint {
    public int port = 0;
    public String hostName = null;
    public String label = null;

    public int getPort2() {
        return this.port;
    }

    public String getHostName() {
        return this.hostName;
    }

    public String getLabel() {
        return this.label;
    }

    public abstract InetSocketAddress getLocalAddress();

    public abstract int getBacklog();

    public abstract InetSocketAddress getRemoteAddress();
}
