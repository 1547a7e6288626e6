package app.network.captiveprobe;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;
import com.velledex.web.http.HttpRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * The server side of one proxied request (PassThroughHandler), as the client side (ClientHandler,
 * TCPHandler) and the router see it: it is initialized for a request, registered with the
 * selector, handed the selection key events, refills the client's output and is recycled.
 */
public abstract class ProxySession {

    /** Takes a response body as it arrives (to the cache, to observers); setProgress releases it. */
    public interface SessionCallback {
        void setProgress(int connectionId);

        boolean isCancelled();

        void readChunk(int writePos, SslBuffer data) throws IOException, ParseException;
    }

    /** A response served from the cache; writeTo copies the next part into the buffer. */
    public interface SessionMetrics {
        void setProgress(int connectionId);

        boolean isComplete();

        boolean isReady();

        long getBytesIn();

        long getBytesOut();

        long writeTo(SslBuffer data);
    }

    public Logger logger;
    public ProxyContext environment;
    public ClientHandler parent;
    public HttpRequest request;
    public ConnectionType connectionType;
    public String domain;
    public boolean connectionClosed;
    public boolean recycled;
    public boolean retry;
    public boolean throttled;
    public boolean promoted;
    public int loadBalancerState;
    public long networkAccessPointId;
    public long createdTime;
    public long startTime;
    public long endTime;
    public long throttleWaitMillis;

    public abstract void init(int connectionId, ClientHandler client, SslBuffer upstream, SslBuffer downstream,
            HttpRequest httpRequest, InetSocketAddress address, SelectionKey key, boolean isTunnel, boolean isProxyOnly,
            boolean isThrottled, boolean isRetry, DomainStatisticTableDefinition.BondMode mode, boolean isDoubleTap);

    public abstract boolean register(Selector selector) throws IOException;

    public abstract void process(SelectionKey key) throws IOException;

    public abstract void updateInterestOps() throws ClosedChannelException;

    /** Refills the client's output buffer from a cached response, if one is being served. */
    public abstract void readFromResponseSource(SslBuffer buffer);

    /** Returns the handler to its pool and hands back its server key, once. */
    public abstract SelectionKey recycle();

    public abstract ConnectionType getConnectionType();

    public abstract String getHostName();

    public abstract void setHostName(String hostName);

    public abstract Long getConnectTimeout();

    public abstract boolean isTunnel();

    public void startSampling(long now) {
        startTime = now;
        endTime = 0L;
    }

    public String getAppName() {
        return parent != null ? parent.label : null;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isActive() {
        return !connectionClosed;
    }
}
