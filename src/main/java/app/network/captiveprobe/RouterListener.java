package app.network.captiveprobe;

import com.velledex.web.http.HttpRequest;

import app.cache.handler.ProxyResponse;
import app.channelserver.ServerConnection;
import app.channelserver.ServerContext;

import java.nio.channels.SocketChannel;

/**
 * The proxy's handler factory (RequestRouter): a client handler for each accepted connection and
 * a server-side session for each request, with the cache lookup, the DCP permission and the
 * server byte count that go with them.
 */
public interface RouterListener {
    ServerConnection handleConnection(SocketChannel channel, ServerContext server);

    ProxySession selectHandler(String host, HttpRequest rawRequest, int serverPort);

    ProxyResponse checkInCache(HttpRequest rawRequest) throws Throwable;

    boolean isForwardingAllowed(int id);

    void incrementServerBytes(long bytes);
}
