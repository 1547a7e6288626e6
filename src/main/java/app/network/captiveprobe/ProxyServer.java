package app.network.captiveprobe;

import com.velledex.utilities.exceptions.NotFoundException;

import app.channelserver.SocketEndpoint;
import app.proxy.PlatformProcReader;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds the app that owns a connection (UidResolver): endpoints are queued with setListener and
 * resolved in the background; lookupAddresses resolves one at once.
 */
public interface ProxyServer extends PlatformProcReader {
    AtomicInteger securePipeCount = new AtomicInteger();

    boolean isRunning();

    void reload();

    void setListener(SocketEndpoint request);

    boolean isAllowed(String host);

    boolean isReady();

    String[] lookupAddresses(int protocol, InetSocketAddress localAddr, InetSocketAddress remoteAddr) throws NotFoundException;

    void setCompression(boolean enable);
}
