/*
 * Runs one proxied request from a client to its server over a nonblocking socket channel,
 * optionally forwarding it through a data compression proxy (DCP) and over TLS. init resets the
 * per-request state, and register then picks the target address and either reuses the channel
 * behind ourKey or calls connectTo. onConnected then queues the request into bufferDownstream, or
 * for a CONNECT writes the tunnel reply into bufferUpstream. process is the selector callback that
 * moves bytes between the channel and the two SslBuffers, counts them through addBytesIn and
 * addBytesOut, checks DCP replies, and turns failures into retries, resets or a closed connection.
 * updateStats records each request's traffic and resets the counters, and recycle records the last
 * figures, detaches the key and clears references so the handler can serve another request.
 */
package app.network.captiveprobe;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.NonSecureDCPRetryPromptConfig;
import com.velledex.common.config.ProxyConfig;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;
import com.velledex.common.manager.ServiceType;
import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.proxyserver.DefaultIncrementalBodyHandler;
import com.velledex.utilities.DcpServerRegion;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.DataCompressionProxyException;
import com.velledex.utilities.exceptions.ProxiedServerException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpMessage;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.account.ServiceDescriptor;
import app.agent.EffectiveBitrateConfig;
import app.agent.PreferenceStore;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.ClientControllerListener;
import app.cache.manager.CompositeNetworkListener;
import app.cache.manager.DormancyController;
import app.cache.manager.NetworkEventListener;
import app.cache.manager.ServiceBundle;
import app.cache.manager.VpnServiceCallbacks;
import fenranix.notify.FenraNixDetector;
import app.cache.base.AbstractCacheHandler;
import app.channelserver.KeyRegistry;
import app.channelserver.RateEstimator;
import app.channelserver.SocketManager;
import app.http.client.ChunkState;
import app.http.client.ResponseListener;
import app.http.headers.HttpMarker;
import app.http.headers.TlsSocketHelper;
import app.network.captiveprobe.socket.SocketConnectionInfo;
import app.preferences.Assertions;
import app.preferences.PreferenceService;
import app.preferences.StringUtils;
import network.mitm.MitmHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;

/**
 * One instance serves one request at a time and is reused through init and recycle. The
 * ResponseListener side receives parsed response headers in onResponse and completion in
 * onProgress, while the ProxySession side is driven by the selector through register, process and
 * updateInterestOps.
 */
public class PassThroughHandler extends ProxySession implements ResponseListener {
    /**
     * A headers-only 502 with no body. connectTo writes it into bufferUpstream toward the client
     * when a connection cannot be made and the matching send-502 setting (tunnel or plain) is on.
     */
    public static final byte[] BAD_GATEWAY_RESPONSE = "HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes();
    public static final AtomicInteger instanceCount = new AtomicInteger(0);
    public InetSocketAddress serverAddress; // Address to connect to.
    public byte[] pendingHeaders; // Headers not yet written to the downstream buffer.
    public byte[] pendingBody; // Body not yet written to the downstream buffer.
    /**
     * A single offset serves both arrays. It indexes pendingHeaders until they are fully copied,
     * is reset to zero, and then indexes pendingBody.
     */
    public int pendingOffset; // The offset into the pending buffers.
    /**
     * Set by onConnected and cleared by init, recycle, resetConnection and a pending connect.
     * updateInterestOps only manages read and write interest while it is true, and each change of
     * value clears dataFlowed.
     */
    public boolean writeEnabled;
    /**
     * The network type the environment reported at the last updateConnectionInfo. It is recorded
     * with each statistic alongside boundConnectionType, which may differ when bonding.
     */
    public ConnectionType activeConnectionType;
    public boolean fallbackConnect; // True if the fallback CONNECT response was sent.
    /**
     * Passed to recordStatistic. This class only resets it to zero, after each record and in init.
     */
    public int pendingStatCount;
    public boolean proxyOnly;
    /**
     * Set by onConnected and cleared after the next statistics record, so only the first record
     * after a connect or channel reuse carries the new-connection flag.
     */
    public boolean newConnection;
    /**
     * Passed to recordStatistic, then cleared after each record and in init.
     */
    public boolean statsFlag;
    /**
     * Chosen by the load balancer in register. DCP forwarding is refused when this is set and
     * differs from the router's active connection type.
     */
    public ConnectionType preferredConnectionType;
    public boolean tunnel; // True for CONNECT tunnels.
    public long bytesIn; // Bytes downloaded from server
    /**
     * addBytesIn hands this to recordUsage as the previous sample time, then overwrites it with
     * the current time.
     */
    public long lastBytesTime; // Last time bytes were received
    public long bytesOut; // Bytes uploaded to server
    public long bytesInFromCache; // Bytes downloaded from cache
    public long bytesOutFromCache; // Bytes uploaded from cache
    public long bytesInEncrypted; // Bytes downloaded from server that are encrypted
    public long bytesOutEncrypted; // Bytes uploaded to server that are encrypted
    public long bytesInNonEncrypted; // Bytes downloaded from server that are not encrypted
    public long bytesOutNonEncrypted; // Bytes uploaded to server that are not encrypted
    public boolean isGet; // True if the current request is a GET request.
    /**
     * Taken from the DCP config by setUsingDcp, but only while DCP is in use. getConnectTimeout
     * uses it as an upper bound when compressing.
     */
    public Integer accessibilityTimeoutMs;
    /**
     * Fetched in register from the compression manager for the bound connection, and cleared in
     * init. isSecuringBytes reads its SSL flag, and it supplies the proxy host, port and request
     * rewriting.
     */
    public DataCompressionProxyForwardingConfig dcpConfig;
    public int connectionId; // A unique connection ID used for logging.
    /**
     * Holds bytes bound for the client: data read from the server, the tunnel's CONNECT reply, a
     * 502, or the DCP's non-secure prompt page. A DCP's answer to our own CONNECT is read here
     * too, but handleConnectResponse clears it.
     */
    public SslBuffer bufferUpstream;
    /**
     * Holds bytes bound for the server. writePendingData fills it with the request headers and
     * body, and the OP_WRITE path of process writes it to the channel, in plain form or through
     * TLS.
     */
    public SslBuffer bufferDownstream;
    public SslBuffer savedDownstreamBuffer; // Downstream buffer put aside while the DCP CONNECT is pending.
    /**
     * When set, onResponseData may pass response chunks to it. setResponseSources installs it, and
     * it is released with setProgress on replacement or recycle.
     */
    public ProxySession.SessionCallback responseParser;
    /**
     * When set, response bytes come from this source rather than the server.
     * readFromResponseSource copies them, and updateStats takes its byte counts as the from-cache
     * totals.
     */
    public ProxySession.SessionMetrics responseSource;
    /**
     * Selection key of the server channel, with the parent client handler as attachment. It is
     * replaced on every connect or reuse, detached by resetConnection and prepareForRequestRetry,
     * and returned by recycle.
     */
    public SelectionKey ourKey;
    /**
     * Reported to the cache manager with the final byte count on recycle, or with zero bytes when
     * setResponseSources replaces it.
     */
    public Long cacheHandle;
    public String hostName; // Host to connect to
    public boolean pendingConnectResponse = false; // True if waiting for HTTP 200 response for secure connect.
    /**
     * Copied from the proxy config in init. isCellularForwardingEnabled additionally needs a
     * cellular or roaming network, a server address and a host name.
     */
    public boolean cellularForwarding = false;
    public boolean sslPending = false; // True while more encrypted data may be waiting to be unwrapped.
    public long connectTime = 0L; // Time we started a connection
    public long connectedTime = 0L; // Time the socket got connected
    /**
     * Cleared by init and set after each record. The cache byte counts are copied from
     * responseSource only while it is still false.
     */
    public boolean statsUpdated = false;
    /**
     * Incremented each time connectTo finds the connection dormant; it is only logged.
     */
    public long dormantCount = 0L;
    /**
     * Set by connectTo when the stats recorder consumes a double tap for this connection type.
     * onConnected then calls openDormantConnection once and clears it.
     */
    public boolean dormantOpening = false;
    public Boolean usingDcp = null; // True if this is Data Compression Proxy connection, or null if determining
    /**
     * Copied from the DCP config by setUsingDcp. It gates the original-length and compressed-body
     * figures in updateStats and the DCP bound in getConnectTimeout.
     */
    public boolean compressing = false;
    /**
     * Makes checkDcpResponse inspect the status only once per response. Cleared by init and by a
     * retry that keeps using the DCP.
     */
    public boolean dcpErrorChecked = false;
    public InetSocketAddress dcpProxyAddress = null; // The original server address while forwarding through DCP.
    /**
     * The address last passed to updateConnectionInfo. When DCP is in use, its host and port are
     * reported as the server region in statistics and dormant-open records.
     */
    public SocketAddress remoteAddress = null;
    /**
     * Parsed as an integer from the proxy config label in updateConnectionInfo, so a non-numeric
     * label throws there.
     */
    public int optimizationLevel = 0;
    /**
     * The network type the connection is bound to, fixed by updateConnectionInfo from its argument
     * or from getConnectionType. It selects the DCP config and decides whether addBytesIn counts
     * bytes in the rate bucket.
     */
    public ConnectionType boundConnectionType = null;
    public String connectionSubType = null;
    /**
     * The latest response passed to onResponse, read by checkDcpResponse and updateStats.
     * checkDcpResponse replaces it with the prompt page when it serves one, and init, retry and
     * recycle clear it.
     */
    public HttpResponse response = null;
    /**
     * Set whenever bytes are read from the server. updateTunnelStats records tunnel statistics
     * only on a write that follows such a read, then clears it.
     */
    public boolean readActivity = false;
    /**
     * Set in register when the request carries the MOBO_IS_SSL header. It makes isSecure true, so
     * reads and writes go through the TLS helper.
     */
    public boolean secureTunnel = false;
    /**
     * TLS engine wrapper for the server channel. It is created by startSslHandshake, or taken from
     * the pool in register for secure DCP, and returned to the pool on recycle.
     */
    public TlsSocketHelper tlsHelper = null;
    /**
     * Subtracted from the request duration in updateStats and reset to zero after each record.
     */
    public long sleepMillis = 0L;
    /**
     * Loaded from global config in init. When a bandwidth limit applies to a Wi-Fi or tunnel
     * request, the request counts as throttle-eligible only once bytesIn exceeds this value.
     */
    public long minVideoSizeThreshold = 0L;
    /**
     * Set once response data has been handled or the response source has delivered. It is cleared
     * by init and before each response source read.
     */
    public boolean responseDone = false;
    /**
     * Set when bonding places this connection on a type other than the active network. updateStats
     * then stores a mark for the current SSID in the preferences after a record.
     */
    public boolean boostedConnection = false;
    public DomainStatisticTableDefinition.BondMode bondMode = DomainStatisticTableDefinition.BondMode.WIFI_BONDING_DISABLED;
    public boolean dataFlowed = false; // If any app data has been received or sent
    /**
     * Passed to recordStatistic and cleared after any statistics attempt, including one skipped
     * for a dotless HEAD request.
     */
    public boolean ignoreNextStats = false;
    public boolean doubleTap = false;
    /**
     * process closes the connection on the sixth consecutive SSLException; any successful TLS read
     * or write resets the count.
     */
    public int sslErrorCount = 0; // The number of consecutive SSL errors.
    public Boolean securingBytes = null; // null if undecided
    /**
     * Creates, tags, closes and pools channels, and pools TLS sessions by channel.
     */
    public final SocketManager connectionPool;
    public final ConnectionStateManager serviceConfig;
    public final DormancyController statsRecorder;
    /**
     * Its black and white lists decide in onConnected whether a CONNECT gets the fallback reply.
     */
    public RequestRouter connectResponsePolicy;
    /**
     * Router holding shared DCP state: backoff time, error counters, the quota flag, forwarding
     * rules and the server byte count.
     */
    public final RequestRouter dcpCallbacks;
    public PreferenceStore ssidPreferences;
    /**
     * Load balancer consulted for the preferred network, rewind permission and whether an
     * exception can be handled by resetting the connection.
     */
    public final SessionListener loadBalancer;
    /**
     * Composite listener built in the constructor from the detector and the client controller
     * listener. It receives tunnel toggles, responses, connect events and failures, and its
     * isActive result can force response parsing.
     */
    public final NetworkEventListener trafficTracker;
    /**
     * Supplies serviceType at construction and receives unexpected I/O errors from process.
     */
    public final ServiceDescriptor crashReporter;
    public final ServiceType serviceType;
    public final app.cache.handler.ProxyContext cacheManager;
    public AbstractCacheHandler mitmDetector;
    public final VpnServiceCallbacks bandwidthOverlay;

    /**
     * Stores the collaborators and builds trafficTracker from the service bundle. services must
     * not be null, and crashReporter is read at once for the service type, so it must not be null
     * either.
     */
    public PassThroughHandler(SocketManager connectionPool, ProxyContext environment, ConnectionStateManager serviceConfig,
            DormancyController statsRecorder, RequestRouter connectResponsePolicy, RequestRouter dcpCallbacks,
            PreferenceStore ssidPreferences, SessionListener loadBalancer, ServiceBundle services,
            ServiceDescriptor crashReporter, app.cache.handler.ProxyContext cacheManager, AbstractCacheHandler mitmDetector,
            VpnServiceCallbacks bandwidthOverlay) {
        this.connectionPool = connectionPool;
        this.environment = environment;
        this.serviceConfig = serviceConfig;
        this.statsRecorder = statsRecorder;
        this.connectResponsePolicy = connectResponsePolicy;
        this.dcpCallbacks = dcpCallbacks;
        this.ssidPreferences = ssidPreferences;
        this.loadBalancer = loadBalancer;
        Objects.requireNonNull(services);
        CompositeNetworkListener listeners = new CompositeNetworkListener();
        FenraNixDetector statsListener = new FenraNixDetector(services.session, services.cacheStore,
                services.eventSink, services.loader, services.policy);
        listeners.listeners.add(statsListener);
        ClientControllerListener controllerListener = new ClientControllerListener(services.clientController,
                services.logger);
        listeners.listeners.add(controllerListener);
        trafficTracker = listeners;
        this.crashReporter = crashReporter;
        serviceType = crashReporter.getServiceType();
        this.cacheManager = cacheManager;
        this.mitmDetector = mitmDetector;
        this.bandwidthOverlay = bandwidthOverlay;
    }

    /**
     * All four conditions must hold: the flag copied in init, a resolved serverAddress, a host
     * name, and a cellular or roaming network, so Wi-Fi always yields false.
     */
    public boolean isCellularForwardingEnabled() {
        logger.debug("isCellularForwardingEnabled: isCellularForwardingEnabled={}, address={}, hostName={}, connectType={}",
                Boolean.valueOf(cellularForwarding), serverAddress, hostName, environment.getConnectionType());
        return cellularForwarding && serverAddress != null && hostName != null
                && (environment.getConnectionType() == ConnectionType.CELLULAR
                || environment.getConnectionType() == ConnectionType.ROAMING);
    }

    /**
     * The method comparison is case-sensitive, unlike the equalsIgnoreCase checks in onConnected
     * and connectTo. Requests without a request line or method count as non-CONNECT.
     */
    public final boolean isConnectRequest() {
        HttpRequest current = request;
        return current != null && current.getRequestLine() != null && request.getRequestLine().method != null
                && request.getRequestLine().method.equals("CONNECT");
    }

    /**
     * True only when forwarding through the DCP and its config asks for SSL. isSecure then routes
     * channel I/O through TLS even for a plain request.
     */
    public boolean useSecureDcp() {
        return isUsingDcp() && isSecuringBytes();
    }

    /**
     * Computed once per request and cached until init clears it. With no DCP config the answer is
     * false, and a later dcpConfig change in the same request is not re-read.
     */
    public boolean isSecuringBytes() {
        if (securingBytes == null) {
            DataCompressionProxyForwardingConfig config = this.dcpConfig;
            Boolean securing = securingBytes = config != null && config.isUseSSL();
            logger.debug("isSecuringBytes={}", securing);
        }
        return securingBytes;
    }

    /**
     * Builds the CONNECT request sent to the DCP when forwarding a tunnel over cellular.
     */
    public byte[] buildConnectRequest() {
        DataCompressionProxyForwardingConfig dcpForwarding = MoboConfigInstance.get().getGlobal().getDcpForwarding();
        // The target keeps the tunnel's host name with the original server's port, which
        // dcpProxyAddress holds while forwarding, e.g. example.com plus port 443 gives
        // example.com:443.
        String target = hostName + ":" + dcpProxyAddress.getPort();
        HttpRequest connectRequest = new HttpRequest("CONNECT", target);
        connectRequest.getHeaders().addValue(HttpHeaders.HttpHeaderType.HOST, target);
        // The DCP forwarding config may add its own headers before serialization. Only the header
        // block is sent, since a CONNECT carries no body.
        String headersString = dcpForwarding.updateDcpRequest(connectRequest).getHeadersString();
        logger.trace("CONNECT request: {}", headersString);
        return headersString.getBytes();
    }

    /**
     * Called before each write to the server. For tunnels, it hands the outgoing bytes to
     * DnsBlockHandler along with the client's host name, label and bypass flag, which is treated
     * as false when null. It then asks the load balancer whether the buffer may be rewound for
     * replay after a failure, based on whether data has flowed and whether this is a retry.
     */
    public void prepareUpstreamWrite(SslBuffer buffer) {
        if (tunnel) {
            String host = this.hostName;
            InetSocketAddress address = serverAddress;
            String[] sources = new String[2];
            ClientHandler client = parent;
            sources[0] = client.hostName;
            sources[1] = client.label;
            Boolean reporting = client.bypassThrottle;
            DnsBlockHandler.handleDatagram(host, address, buffer, sources, reporting != null && reporting, environment,
                    bandwidthOverlay);
        }
        buffer.setAllowRewind(loadBalancer.isRewindAllowed(this, dataFlowed, request, retry));
        logger.debug("allowRewind={}", Boolean.valueOf(buffer.allowRewind));
    }

    /**
     * Copies as much of the pending headers and body as fits into the downstream buffer.
     */
    public void writePendingData() {
        // Called whenever bufferDownstream has room. Example: 300 bytes of headers and 200 bytes
        // free. The first call copies 200 and leaves pendingOffset at 200; a later call copies the
        // last 100, clears the headers and resets the offset, and then body bytes may follow in
        // the same call if room remains.
        byte[] headers = pendingHeaders;
        if (headers != null) {
            int offset = pendingOffset;
            // fill returns the number of bytes copied, so adding the old offset gives the new
            // position.
            pendingOffset = bufferDownstream.fill(headers, offset, headers.length - offset) + offset;
            if (logger.isInfoEnabled()) {
                logger.info(new StringBuilder("id={} Filled out buffer with headers ").append(pendingOffset).append("|")
                        .append(pendingHeaders.length).toString(), Integer.valueOf(connectionId));
            }
            int written = pendingOffset;
            byte[] currentHeaders = pendingHeaders;
            // Once the offset reaches the end, the array is dropped so the headers are never
            // copied twice. An offset past the end is logged and treated the same way.
            if (written == currentHeaders.length) {
                pendingHeaders = null;
                pendingOffset = 0;
            } else if (written > currentHeaders.length) {
                logger.error("id={} Wrote more than headers.length", Integer.valueOf(connectionId));
                pendingHeaders = null;
                pendingOffset = 0;
            }
        }
        // The free-space check keeps an empty buffer from receiving a zero-length fill.
        if (pendingBody != null && bufferDownstream.getFreeSpace() > 0) {
            SslBuffer buffer = bufferDownstream;
            byte[] body = pendingBody;
            int offset = pendingOffset;
            // Math.min keeps the requested length from going negative if the offset has run past
            // the body.
            int written = buffer.fill(body, offset, body.length - Math.min(offset, body.length));
            pendingOffset += written;
            logger.info(new StringBuilder("id={} Filled out buffer with body ").append(pendingOffset).toString(),
                    Integer.valueOf(connectionId));
            byte[] currentBody = pendingBody;
            if (pendingOffset == currentBody.length) {
                pendingBody = null;
                pendingOffset = 0;
            } else if (pendingOffset > currentBody.length) {
                logger.error("id={} Wrote more than body.length", Integer.valueOf(connectionId));
                pendingBody = null;
                pendingOffset = 0;
            }
        }
    }

    /**
     * Synchronized so it cannot run alongside a retry preparation or recycle on another thread. It
     * returns the buffer holding a CONNECT request for the DCP when a VPN tunnel is forwarded over
     * cellular; in every other case it returns null. A reused channel calls it with false, so
     * connectedTime keeps the earlier value.
     */
    public synchronized SslBuffer onConnected(boolean newlyConnected) {
        if (newlyConnected) {
            connectedTime = System.currentTimeMillis();
        }
        setWriteEnabled(true);
        boolean alreadyRecycled = this.recycled;
        SslBuffer connectBuffer = null;
        // A recycled handler has no parent or buffers left, so it stops before notifying the
        // client handler or the load balancer.
        if (alreadyRecycled) {
            logger.warn("onConnected: already recycled");
            return null;
        }
        parent.onServerConnected(this);
        loadBalancer.register(this);
        // While bonding, a connection bound to a network other than the active one counts as
        // boosted, and updateStats later marks the SSID for it.
        if (loadBalancer.isBonding()) {
            ConnectionType type = connectionType;
            if (type != null && type != environment.getConnectionType()) {
                boostedConnection = true;
                logger.debug("isBonding={}, boostedConnection={}, connectionType={}, activeConnectionType={}",
                        Boolean.valueOf(loadBalancer.isBonding()), Boolean.valueOf(boostedConnection), connectionType,
                        environment.getConnectionType());
            }
        }
        newConnection = true;
        // With the forced-close option, any Connection header is replaced with "close", so the
        // server ends the connection after this response.
        if (request != null && MoboConfigInstance.get().getProxy().isForceHttpConnectionClose()
                && request.getHeaders() != null) {
            logger.debug("id={} Forcing connection close", Integer.valueOf(connectionId));
            HttpHeaders headers = request.getHeaders();
            HttpHeaders.HttpHeaderType type = HttpHeaders.HttpHeaderType.CONNECTION;
            headers.remove(type);
            request.getHeaders().setValue(type, "close");
        }
        // Restarts the shared offset before new pending arrays are queued.
        pendingOffset = 0;
        if (tunnel) {
            // Only a VPN tunnel already marked for DCP, with cellular forwarding on and an
            // original address saved, takes this path.
            if (serviceType == ServiceType.VPN && Boolean.TRUE.equals(usingDcp) && isCellularForwardingEnabled()
                    && dcpProxyAddress != null) {
                logger.debug("isCellularForwardingEnabled==true");
                // The client's data buffer is set aside, and a fresh 1024-byte buffer carries only
                // the CONNECT request. handleConnectResponse puts the saved buffer back once the
                // DCP answers 200, so client bytes are not sent before the tunnel exists.
                savedDownstreamBuffer = bufferDownstream;
                SslBuffer connectRequestBuffer = bufferDownstream = new SslBuffer(connectionId, 1024);
                pendingConnectResponse = true;
                connectRequestBuffer.writeBytes(buildConnectRequest());
                connectBuffer = bufferDownstream;
            } else {
                // A tunnel that still has a request forwards that request's headers and body to
                // the server as they are.
                HttpRequest current = request;
                if (current != null) {
                    pendingHeaders = current.getHeadersString().getBytes();
                    pendingBody = request.getBody();
                    bufferDownstream.clearBuffers();
                    flushPendingData();
                }
            }
        } else if ("CONNECT".equalsIgnoreCase(request.getRequestLine().method)) {
            tunnel = true;
            trafficTracker.onToggle(true);
            bufferDownstream.clearBuffers();
            ProxyConfig proxy = MoboConfigInstance.get().getProxy();
            byte[] defaultConnectResponseBytes = proxy.getDefaultConnectResponseBytes();
            if (proxy.isAllowFallbackConnectResponse()) {
                RequestRouter policy = connectResponsePolicy;
                if (policy != null) {
                    String host = this.hostName;
                    RequestRouter manager = policy;
                    boolean useFallback;
                    // The host is trimmed and lower-cased before lookup, so " Example.COM " is
                    // checked as "example.com". The fallback reply is used only for hosts on the
                    // white list and not on the black list.
                    if (host != null) {
                        String normalizedHost = host.trim().toLowerCase(Locale.US);
                        useFallback = !manager.blackList.contains(normalizedHost)
                                && manager.whiteList.contains(normalizedHost);
                    } else {
                        useFallback = false;
                    }
                    if (useFallback) {
                        fallbackConnect = true;
                        defaultConnectResponseBytes = MoboConfigInstance.get().getProxy()
                                .getFallbackConnectResponseBytes();
                        logger.warn("Using fallback connect response, request: " + request + "\nresponse: "
                                + new String(defaultConnectResponseBytes));
                    } else {
                        fallbackConnect = false;
                    }
                } else {
                    fallbackConnect = false;
                }
            } else {
                fallbackConnect = false;
            }
            bufferUpstream.writeBytes(defaultConnectResponseBytes);
            if (logger.isInfoEnabled()) {
                logger.info("Tunneling: " + request.getRequestLine() + "\nConnect response: "
                        + new String(defaultConnectResponseBytes));
            }
        } else {
            // Plain HTTP: a GET is flagged for the statistics, and the Proxy-Connection header is
            // removed before the request goes to the server.
            if ("GET".equalsIgnoreCase(request.getRequestLine().method)) {
                isGet = true;
            }
            HttpHeaders headers = request.getHeaders();
            HttpHeaders.HttpHeaderType type = HttpHeaders.HttpHeaderType.PROXY_CONNECTION;
            if (headers.getValue(type) != null) {
                request.getHeaders().remove(type);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("Request to server: ").append(request.getRequestLine()).append('\n')
                        .append(request.getHeaders()).toString());
            } else if (logger.isInfoEnabled()) {
                StringBuilder builder;
                InetSocketAddress address;
                // The info log names both addresses when forwarding through the DCP, where
                // dcpProxyAddress is the original server and serverAddress is the DCP.
                if (Boolean.TRUE.equals(usingDcp)) {
                    builder = new StringBuilder();
                    builder.append("srv=");
                    builder.append(dcpProxyAddress);
                    builder.append(", dcp=");
                    address = serverAddress;
                } else {
                    builder = new StringBuilder();
                    builder.append("srv=");
                    address = serverAddress;
                }
                String servers = builder.append(address).toString();
                logger.info("Http request: {}/{}", servers, request.getRequestLine());
            }
            // Queues the request. flushPendingData copies as much as fits now, and the remainder
            // is copied after later writes free space.
            pendingHeaders = request.getHeadersString().getBytes();
            pendingBody = request.getBody();
            bufferDownstream.clearBuffers();
            flushPendingData();
        }
        // Reported once per dormant open, after the request has been queued.
        if (dormantOpening) {
            openDormantConnection();
            dormantOpening = false;
        }
        return connectBuffer;
    }

    /**
     * Called after response bytes have landed in the buffer, whether read from the server or
     * unwrapped from TLS. It optionally feeds the parser, runs the tunnel DNS block check, and
     * stamps endTime.
     */
    public void onResponseData(SslBuffer buffer) {
        boolean pipelined = parent.isPipelined();
        ProxySession.SessionCallback parser = this.responseParser;
        // The labelled blocks decide whether the chunk goes to responseParser. Leaving check early
        // means parse; falling through means parse only when the client is pipelining.
        parse: {
            check: {
                if (parser != null) {
                    // A parser is used when it is cancelled, when forwarding through the DCP, or,
                    // for plain requests, when a bandwidth limit applies or throttle rules matched
                    // without a best rule yet. It is also used when the traffic tracker is active.
                    if (parser.isCancelled() || isUsingDcp()) {
                        break check;
                    }
                    if (!tunnel) {
                        if (parent.getBandwidthLimit() > 0) {
                            break check;
                        }
                        ThrottleSelector matcher = parent.bandwidthThrottle;
                        if (!matcher.matchedRules.isEmpty() && matcher.bestRule == null) {
                            break check;
                        }
                    }
                    if (trafficTracker.isActive()) {
                        break check;
                    }
                }
                if (!pipelined) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("Not parsing response headers, isConnectingToDataCompressionProxy=")
                                .append(usingDcp).append(" handler type=")
                                .append(PassThroughHandler.class.getSimpleName()).toString());
                    }
                    break parse;
                }
            }
            if (pipelined) {
                logger.debug("Pipelined request, parsing headers");
            }
            // Parse errors are only logged, so the raw bytes still reach the client.
            try {
                this.responseParser.readChunk(connectionId, buffer);
            } catch (IOException | ParseException e) {
                logger.error("Can't parse " + e);
            }
        }
        // Tunnel bytes coming from the server pass through the same DNS block handling as outgoing
        // bytes in prepareUpstreamWrite.
        if (tunnel) {
            String host = this.hostName;
            InetSocketAddress address = serverAddress;
            String[] sources = new String[2];
            ClientHandler client = parent;
            sources[0] = client.hostName;
            sources[1] = client.label;
            Boolean reporting = client.bypassThrottle;
            DnsBlockHandler.handleDatagram(host, address, buffer, sources, reporting != null && reporting, environment,
                    bandwidthOverlay);
        }
        // the request's time, as updateStats records it, runs until its last response data
        endTime = System.currentTimeMillis();
        responseDone = true;
    }

    /**
     * Checks the DCP's answer to our CONNECT request and restores the saved downstream buffer.
     */
    public SslBuffer handleConnectResponse(int read)
            throws ParseException, DataCompressionProxyException, IOException {
        // Does nothing and returns null unless onConnected sent a CONNECT to the DCP. Otherwise it
        // checks the reply and returns the restored client buffer. A -1 read, an incomplete header
        // block, or any status other than 200 (e.g. 407) throws DataCompressionProxyException,
        // which process turns into a retry to the original server.
        SslBuffer restored;
        if (pendingConnectResponse) {
            // The flag is cleared first, so a failure here is not checked a second time on the
            // next read.
            pendingConnectResponse = false;
            logger.debug("Received the CONNECT response (read=={})", Integer.valueOf(read));
            if (read == -1) {
                throw new DataCompressionProxyException("DCP closed connection, retrying", -1);
            }
            InputStream stream = bufferUpstream.getInputStream();
            if (stream != null) {
                try {
                    HttpResponse connectResponse = new HttpResponse();
                    connectResponse.addIncrementalData(stream, new ChunkState(), logger,
                            DefaultIncrementalBodyHandler.INSTANCE, null);
                    if (!connectResponse.isHeadersComplete()) {
                        logger.warn("CONNECT response not complete?");
                        throw new DataCompressionProxyException("Incomplete CONNECT response", -1);
                    }
                    logger.debug("CONNECT response: {}", connectResponse);
                    int statusCode = connectResponse.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new DataCompressionProxyException("Error connecting to DCP, status code=" + statusCode,
                                statusCode);
                    }
                } catch (Exception e) {
                    // The client buffer is restored on every failure as well, so the retry starts
                    // from the client's own bytes. Other parse errors are wrapped with code -1.
                    bufferDownstream = savedDownstreamBuffer;
                    if (e instanceof DataCompressionProxyException) {
                        throw e;
                    }
                    logger.warn("Error parsing CONNECT response", e);
                    throw new DataCompressionProxyException(e.getMessage(), -1);
                }
            }
            // Clears the DCP's 200 reply from the buffer so it never reaches the client, which
            // already got its own connect response.
            bufferUpstream.clearBuffers();
            restored = savedDownstreamBuffer;
            bufferDownstream = restored;
        } else {
            restored = null;
        }
        return restored;
    }

    /**
     * Reports a dormant connection opening to the stats recorder. The DCP server region (host and
     * port of remoteAddress) is included only when forwarding through the DCP; otherwise it is
     * empty text and zero. Finally the domain is stored in the environment as its host name.
     */
    public void openDormantConnection() {
        boolean dcp = isUsingDcp();
        String none = "";
        SocketAddress remote;
        String regionHost;
        int regionPort;
        if (dcp && (remote = this.remoteAddress) != null) {
            regionHost = ((InetSocketAddress) remote).getHostName();
            regionPort = ((InetSocketAddress) this.remoteAddress).getPort();
        } else {
            regionHost = "";
            regionPort = 0;
        }
        String domain = getHostName();
        logger.debug("openDormantConnection() - domain: {}, OptimizationLevel: {}, ServerRegionHost: {}, ServerRegionPort: {}",
                domain, Integer.valueOf(optimizationLevel), regionHost, Integer.valueOf(regionPort));
        HttpMessage current = request;
        if (current != null && current.getHeaders() != null) {
            String url = request.getRequestLine().url;
        }
        // The access point id is read fresh from preferences rather than from
        // networkAccessPointId.
        long accessPointId = environment.getDispatcher().getLong(MelvinorPreference.NETWORK_ACCESS_POINT_ID);
        ConnectionType type = getConnectionType();
        DormancyController recorder = this.statsRecorder;
        ClientHandler client = parent;
        String fqn = client.hostName;
        String name = client.label;
        String statsDomain = client.statsDomain;
        boolean isTunnel = tunnel;
        ConnectionStateManager config = this.serviceConfig;
        String networkName = config != null ? config.connectionSubType : none;
        boolean isProxyOnly = proxyOnly;
        // The sub-type comes from the environment's route for the connection type, not from
        // connectionSubType.
        String subType = environment.getRoute(type).subType;
        logger.debug("Connection subType={}", subType);
        recorder.openConnection(fqn, name, statsDomain, domain, "", isTunnel, networkName, isProxyOnly, type,
                subType, optimizationLevel, regionHost, regionPort, accessPointId, loadBalancerState);
        environment.setHostName(domain);
    }

    /**
     * The state changes happen under the handler's lock. The channel is then closed and the key
     * detached outside the lock, and a new connection is started to serverAddress.
     * connectionClosed becomes true when connectTo cannot start one.
     */
    public void prepareForRequestRetry(DataCompressionProxyException error, boolean fallbackToOriginalServer,
            SelectionKey key) {
        synchronized (this) {
            logger.debug("id={}, prepareForRequestRetry: fallbackToOriginalServer={}", Integer.valueOf(connectionId),
                    Boolean.valueOf(fallbackToOriginalServer));
            if (recycled) {
                logger.warn("prepareForRequestRetry: already recycled");
            } else {
                // A CONNECT that register turned into a DCP tunnel becomes a plain CONNECT again,
                // so onConnected will answer the client locally against the original server.
                if (serviceType == ServiceType.PROXY && isConnectRequest() && fallbackToOriginalServer) {
                    tunnel = false;
                }
                // The router records the failure before the retry, which can put the DCP into
                // backoff for later requests.
                dcpCallbacks.disableDcp(error);
                bufferUpstream.clearBuffers();
                response = null;
                parent.retryRequested = true;
                if (fallbackToOriginalServer) {
                    setUsingDcp(Boolean.FALSE, null);
                    // While forwarding, dcpProxyAddress holds the original server, so this points
                    // the reconnect back at it. Without fallback, the DCP is retried and its next
                    // reply is checked again.
                    serverAddress = dcpProxyAddress;
                } else {
                    dcpErrorChecked = false;
                }
                // The old TLS state belongs to the closed channel, so the next secure write starts
                // a fresh handshake.
                tlsHelper = null;
            }
        }
        Selector selector = key.selector();
        connectionPool.close(key.channel());
        logger.debug("Detaching self from key, key: {} parent: {} attachment: {}", key, parent, key.attachment());
        key.attach(null);
        connectionClosed = !connectTo(selector, serverAddress);
    }

    public void setBondMode(DomainStatisticTableDefinition.BondMode mode) {
        logger.debug("LB: next bonding mode {}", mode);
        bondMode = mode;
    }

    /**
     * Any change of state clears dataFlowed, so the load balancer's rewind and exception decisions
     * only see data moved since the last change.
     */
    public void setWriteEnabled(boolean enabled) {
        if (enabled != writeEnabled) {
            dataFlowed = false;
        }
        writeEnabled = enabled;
    }

    /**
     * Runs the TLS handshake with the server (or the DCP) over our channel.
     */
    public void startSslHandshake() throws IOException, NoSuchAlgorithmException {
        // Runs a blocking-style handshake loop on the server channel and throws
        // SSLHandshakeException unless it reaches FINISHED. After success it may check the peer's
        // host name for the MITM detector. The engine is set up for the DCP's host and port when
        // secure DCP is used, otherwise for serverAddress, and the upstream buffer is reset first
        // so no stale ciphertext is mixed in.
        this.logger.debug("SSL_Request, starting new session");
        this.tlsHelper = new TlsSocketHelper(mitmDetector,
                environment.getDispatcher().getBoolean(MelvinorPreference.MITM_SIMULATE));
        bufferUpstream.reset();
        if (useSecureDcp()) {
            DataCompressionProxyForwardingConfig config = environment.getCompressionManager().getDcpConfig(
                    serviceConfig.getConnectionInfo(boundConnectionType), environment.getDispatcher(),
                    environment.getProxyConfig());
            this.logger.debug(new StringBuilder("SSL_Request, before init, host=").append(config.getProxyHostname())
                    .append(" port=").append(config.getProxyPort()).toString());
            this.tlsHelper.initEngine(config.getProxyHostname(), config.getProxyPort());
        } else {
            this.logger.debug(new StringBuilder("SSL_Request, before init, address=").append(serverAddress).toString());
            this.tlsHelper.initEngine(serverAddress.getHostName(), serverAddress.getPort());
        }
        this.logger.debug("SSL_Request, handshaking");
        TlsSocketHelper helper = this.tlsHelper;
        SelectionKey key = ourKey;
        helper.selectionKey = key;
        SocketChannel channel = (SocketChannel) key.channel();
        // The buffers are sized from the engine's application and packet sizes. appOut stays
        // empty, since handshake wraps produce only handshake records.
        ByteBuffer appOut = ByteBuffer.allocate(helper.engine.getSession().getApplicationBufferSize());
        ByteBuffer netOut = ByteBuffer.allocate(helper.getPacketBufferSize());
        ByteBuffer appIn = ByteBuffer.allocate(helper.getPacketBufferSize());
        ByteBuffer netIn = ByteBuffer.allocate(helper.getPacketBufferSize());
        helper.engine.beginHandshake();
        SSLEngineResult.HandshakeStatus handshakeStatus = helper.engine.getHandshakeStatus();
        while (true) {
            // Each pass handles one handshake state. A case that breaks out of the switch ends the
            // loop; continue re-evaluates the new status.
            if (handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED
                    && handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                switch (handshakeStatus) {
                    case NEED_TASK:
                        helper.runDelegatedTasks(key);
                        handshakeStatus = helper.engine.getHandshakeStatus();
                        continue;
                    case NEED_UNWRAP: {
                        // A negative read means the server closed during the handshake. Outbound
                        // is closed and the loop ends with a non-FINISHED status, which throws
                        // below.
                        if (channel.read(netIn) < 0) {
                            helper.engine.closeOutbound();
                            break;
                        }
                        // flip exposes the bytes just read to unwrap, and compact keeps any
                        // partial record for the next read.
                        netIn.flip();
                        SSLEngineResult result = helper.engine.unwrap(netIn, appIn);
                        netIn.compact();
                        handshakeStatus = result.getHandshakeStatus();
                        switch (result.getStatus()) {
                            case BUFFER_UNDERFLOW:
                                // On underflow, netIn is grown when the engine's packet size
                                // exceeds the current capacity. The loop then reads more before
                                // unwrapping again.
                                if (helper.getPacketBufferSize() > appIn.capacity()) {
                                    ByteBuffer larger = ByteBuffer.allocate(helper.getPacketBufferSize());
                                    netIn.flip();
                                    larger.put(netIn);
                                    netIn = larger;
                                }
                                continue;
                            case CLOSED:
                                helper.engine.closeInbound();
                                helper.engine.closeOutbound();
                                break;
                            case OK:
                                if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                                    helper.runDelegatedTasks(key);
                                }
                                continue;
                            default:
                                continue;
                        }
                        break;
                    }
                    case NEED_WRAP: {
                        // Each wrap output is written to the channel in full before continuing, so
                        // handshake records leave in order.
                        netOut.clear();
                        SSLEngineResult result = helper.engine.wrap(appOut, netOut);
                        handshakeStatus = result.getHandshakeStatus();
                        switch (result.getStatus()) {
                            case CLOSED:
                                helper.engine.closeInbound();
                                helper.engine.closeOutbound();
                                break;
                            case OK: {
                                netOut.flip();
                                while (netOut.hasRemaining()) {
                                    if (channel.write(netOut) < 0) {
                                        channel.close();
                                    }
                                }
                                if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                                    helper.runDelegatedTasks(key);
                                }
                                continue;
                            }
                            default:
                                continue;
                        }
                        break;
                    }
                    default:
                        continue;
                }
                break;
            }
            // Host verification runs only after a completed handshake, and only while the detector
            // is enabled, not suspended, not waiting for a reply, on a validated network and on an
            // SSID that is not allowed.
            if (handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED) {
                SSLSession session = helper.engine.getSession();
                HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                Logger tlsLog = TlsSocketHelper.logger;
                tlsLog.debug("handshake finished hostname: {} session host: {} session principal: {}", helper.hostName,
                        session.getPeerHost(), session.getPeerPrincipal().toString());
                // A simulated MITM verifies against an address that can never match.
                String verifyHost = helper.secure ? "203.0.113.10" : helper.hostName;
                MitmHandler detector = (MitmHandler) helper.listener;
                if (detector.enabled && !detector.suspended && !detector.awaitingResponse && detector.networkValidated
                        && !detector.ssidState.allowed && !defaultHostnameVerifier.verify(verifyHost, session)) {
                    tlsLog.warn("MITM hostName verification failed");
                    HttpMarker callback = helper.listener;
                    String peerHost = session.getPeerHost();
                    MitmHandler mitm = (MitmHandler) callback;
                    Objects.requireNonNull(mitm);
                    Logger mitmLog = MitmHandler.LOG;
                    mitmLog.warn("onMITMDected, peerHost: {}", peerHost);
                    // The SSID and pending-reply state are checked again before raising detection,
                    // and the warning is logged otherwise.
                    if (!mitm.ssidState.allowed && !mitm.awaitingResponse) {
                        mitm.onMitmDetected();
                    } else {
                        mitmLog.warn("MITM SSID is allowed or currently waiting on response");
                    }
                }
            }
            break;
        }
        // Reaching here without FINISHED, e.g. after the server closed mid-handshake, fails the
        // connection with the last status in the message.
        if (handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED) {
            throw new SSLHandshakeException("Handshake failed: " + handshakeStatus);
        }
        this.logger.debug("SSL_Request, handshaking complete");
        // A completed handshake clears the consecutive SSL error count that process uses to close
        // the connection.
        sslErrorCount = 0;
    }

    /**
     * Used after the load balancer has handled an exception. Writes are disabled and, when rewind
     * is true, bufferDownstream is rewound so its bytes can be sent again on the new connection.
     * The server channel is then closed and the key detached from the client handler.
     */
    public void resetConnection(boolean rewind) {
        setWriteEnabled(false);
        if (rewind) {
            try {
                SslBuffer buffer = bufferDownstream;
                if (buffer != null) {
                    buffer.rewind();
                }
            } catch (NullPointerException e) {
                logger.warn("bufferUpstream rewind NPE", e);
            }
        }
        connectionPool.close(ourKey.channel());
        ourKey.attach(null);
    }

    /**
     * Throws ClosedChannelException once the router's server quota is in effect and the cache
     * reports zero bytes remaining. A database error while reading the quota is logged and treated
     * as not reached. In process, that exception closes the connection unless the load balancer
     * handles it.
     */
    public void checkServerQuota() throws IOException {
        RequestRouter manager = dcpCallbacks;
        Objects.requireNonNull(manager);
        boolean reachedQuota = false;
        try {
            if (manager.serverQuotaInEffect && manager.proxyContext.getCache().getServerQuotaRemaining() == 0L) {
                reachedQuota = true;
            }
        } catch (SQLException e) {
            RequestRouter.LOG.warn("Error getting server quota", e);
        }
        RequestRouter.LOG.debug("reachedQuota={}", Boolean.valueOf(reachedQuota));
        if (reachedQuota) {
            logger.warn("max allowed no. of bytes from/to the server reached.");
            throw new ClosedChannelException();
        }
    }

    /**
     * The config's compressing flag and accessibility timeout apply only while DCP is on. Passing
     * false or null, or a null config, clears both.
     */
    public void setUsingDcp(Boolean dcp, DataCompressionProxyForwardingConfig config) {
        usingDcp = dcp;
        if (isUsingDcp() && config != null) {
            compressing = config.isCompressing();
            accessibilityTimeoutMs = config.getAccessibilityTestTimeoutMS();
        } else {
            compressing = false;
            accessibilityTimeoutMs = null;
        }
    }

    /**
     * Records the traffic of the current request and resets the counters.
     */
    public void updateStats() {
        // Records one statistic for the traffic counted since the last record, then resets the
        // counters and starts a new timing window. Nothing is recorded or reset when all the
        // counted totals are zero. The bandwidth overlay text is refreshed either way when that
        // preference is on.
        ProxySession.SessionMetrics source = responseSource;
        // The cache totals come from responseSource only before the first record of a request, so
        // later records do not count them again.
        if (source != null && !statsUpdated) {
            bytesInFromCache = source.getBytesIn();
            bytesOutFromCache = responseSource.getBytesOut();
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("updateStats: statSourceFqn={}, bytesIn={}, bytesOut={}, bytesInFromCache={}, bytesOutFromCache={}, bytesInEncrypted={}, bytesOutEncrypted={}",
                    parent.hostName, Long.valueOf(bytesIn), Long.valueOf(bytesOut), Long.valueOf(bytesInFromCache),
                    Long.valueOf(bytesOutFromCache), Long.valueOf(bytesInEncrypted), Long.valueOf(bytesOutEncrypted));
        }
        if (bytesOut > 0L || bytesIn > 0L || bytesOutFromCache > 0L || bytesInFromCache > 0L || bytesInEncrypted > 0L
                || bytesOutEncrypted > 0L) {
            HttpRequest current = request;
            // Breaking out of recordStats skips only the record itself. The counters below are
            // still reset.
            recordStats: {
                if (current != null) {
                    HttpRequest.RequestLine requestLine = current.getRequestLine();
                    String host = current.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST);
                    String method;
                    // HEAD requests to a host with no dot are not recorded, e.g. Host "intranet"
                    // is skipped while "example.com" is recorded.
                    boolean dotlessHeadRequest = requestLine != null && (method = requestLine.method) != null
                            && method.equalsIgnoreCase("HEAD") && host != null && Pattern.matches("^[^.]+$", host);
                    if (dotlessHeadRequest) {
                        this.logger.info(new StringBuilder("Head request will not be added to the stats: ")
                                .append(request.getRequestLine()).toString());
                        break recordStats;
                    }
                }
                HttpMessage message = request;
                String domain;
                String url;
                // With no request, as for raw traffic on the VPN, the host name or a fixed
                // placeholder stands in for the domain, and the URL is that placeholder too.
                if (message == null) {
                    domain = this.hostName;
                    if (domain == null) {
                        domain = "!!HTTPS ON VPN!!";
                    }
                    url = "!!HTTPS ON VPN!!";
                } else {
                    domain = message.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST);
                    url = request.getRequestLine().url;
                }
                long start = this.startTime;
                long end = this.endTime;
                // When either timestamp is still zero, the sampling window is restarted at now and
                // endTime is set to now, and a warning is logged.
                if (start == 0L || end == 0L) {
                    long now = System.currentTimeMillis();
                    this.logger.warn("can't calculate time for this request, startTime: " + start + ", endTime: " + end);
                    startSampling(now);
                    this.endTime = now;
                }
                long requestTime = end - start;
                // activeTime excludes time spent sleeping, e.g. a 1200 ms request with 200 ms of
                // sleep is recorded as 1000 ms.
                long activeTime = requestTime - sleepMillis;
                if (this.logger.isDebugEnabled()) {
                    long now = System.currentTimeMillis();
                    Logger statsLogger = this.logger;
                    StringBuilder builder = new StringBuilder().append("updateStats() - domain: ").append(domain)
                            .append(" OptimizationLevel: ")
                            .append(Integer.parseInt(environment.getProxyConfig().getLabel()))
                            .append(" ServerRegion: ");
                    SocketAddress remote;
                    String regionHost;
                    if (isUsingDcp() && (remote = this.remoteAddress) != null) {
                        regionHost = ((InetSocketAddress) remote).getHostName();
                    } else {
                        regionHost = "";
                    }
                    statsLogger.debug(builder.append(regionHost).append(" connectionType: ").append(this.boundConnectionType)
                            .append(" networkAccessPointID: ").append(networkAccessPointId).append(" bondMode: ")
                            .append(bondMode).append(" statSourceFqn: ").append(parent.hostName)
                            .append("\ntimes: now ").append(now).append(" start ").append(start - now).append(" end ")
                            .append(end - now).append(" req ").append(requestTime).append(" sleep ")
                            .append(sleepMillis).toString());
                }
                SocketAddress remote;
                String regionHost;
                int regionPort;
                boolean viaRegionServer;
                // The server region and the via-region flag describe the DCP endpoint and are
                // filled only when forwarding through the DCP with a known remote address.
                if (isUsingDcp() && (remote = this.remoteAddress) != null) {
                    regionHost = ((InetSocketAddress) remote).getHostName();
                    regionPort = ((InetSocketAddress) this.remoteAddress).getPort();
                    viaRegionServer = true;
                } else {
                    regionHost = "";
                    regionPort = 0;
                    viaRegionServer = false;
                }
                String statsDomain = parent.statsDomain;
                // The statistics domain falls back in order: the client's stats domain, this
                // handler's host name, the original server behind the DCP, then serverAddress. A
                // NoSuchMethodError from getHostString leaves it null.
                if (statsDomain == null) {
                    statsDomain = getHostName();
                    if (statsDomain == null) {
                        try {
                            InetSocketAddress proxyAddress = this.dcpProxyAddress;
                            if (proxyAddress != null) {
                                statsDomain = proxyAddress.getHostString();
                            } else {
                                InetSocketAddress address = serverAddress;
                                if (address != null) {
                                    statsDomain = address.getHostString();
                                }
                            }
                        } catch (NoSuchMethodError e) {
                        }
                    }
                }
                boolean throttleEligible;
                int throttleKbps;
                long throttleDelay;
                int throttleActive;
                // With a bandwidth limit, a plain request on a non-Wi-Fi network is eligible but
                // reports no throttle. Otherwise the rate is limit × 8 / 1000, e.g. 250000 gives
                // 2000, and eligibility needs bytesIn above minVideoSizeThreshold.
                if (parent.getBandwidthLimit() > 0) {
                    if (!tunnel && !this.serviceConfig.getConnectionInfo(this.boundConnectionType).connectionType
                            .equals(ConnectionType.WIFI)) {
                        throttleKbps = 0;
                        throttleEligible = true;
                        throttleActive = 0;
                    } else {
                        throttleKbps = parent.getBandwidthLimit() * 8 / 1000;
                        throttleEligible = bytesIn > minVideoSizeThreshold;
                        throttleActive = 1;
                    }
                    // Only a throttled, eligible request gets a delay, computed by the
                    // environment's stats from the limit, the total rate and bytesIn.
                    if (throttled && throttleEligible) {
                        throttleDelay = environment.getStats().adjust(parent.getBandwidthLimit(),
                                environment.getSettings().getTotal(), bytesIn);
                        throttleKbps = parent.getBandwidthLimit() * 8 / 1000;
                        throttleActive = 1;
                    } else {
                        throttleDelay = 0L;
                    }
                } else {
                    throttleEligible = true;
                    throttleDelay = 0L;
                    throttleActive = 0;
                    throttleKbps = 0;
                }
                ConnectionStateManager config = this.serviceConfig;
                String networkName = config == null ? "" : config.connectionSubType;
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("updateStats() - domain={}, statSourceFqn={}, bytesIn={}, bytesInEncrypted={}, requestTime={}, throttledRequest?={}, networkAccessPointId={}",
                            domain, parent.hostName, Long.valueOf(bytesIn), Long.valueOf(bytesInEncrypted),
                            Long.valueOf(activeTime), Boolean.valueOf(throttled && throttleEligible),
                            Long.valueOf(networkAccessPointId));
                }
                DormancyController recorder = this.statsRecorder;
                ClientHandler client = parent;
                String fqn = client.hostName;
                String name = client.label;
                long outBytes = bytesOut;
                long outFromCache = bytesOutFromCache;
                long inBytes = bytesIn;
                long inFromCache = bytesInFromCache;
                boolean get = isGet;
                boolean isTunnel = tunnel;
                boolean isProxyOnly = proxyOnly;
                ConnectionType type = this.boundConnectionType;
                String subType = this.connectionSubType;
                int level = this.optimizationLevel;
                HttpMessage dcpResponse;
                String originalLength;
                Long originalContentLength;
                // For compressed DCP responses, the original size comes from the DCP's
                // ORIGINAL_CONTENT_LENGTH header. Long.valueOf throws if that header is not
                // numeric.
                if (compressing && (dcpResponse = this.response) != null && (originalLength = dcpResponse.getHeaders()
                        .getValue(HttpHeaders.HttpHeaderType.ORIGINAL_CONTENT_LENGTH)) != null) {
                    originalContentLength = Long.valueOf(originalLength);
                } else {
                    originalContentLength = null;
                }
                HttpMessage compressedResponse;
                Long compressedBodyBytes;
                if (compressing && (compressedResponse = this.response) != null && compressedResponse.isHeadersComplete()
                        && this.response.getStatusLine() != null && this.response.getHeaders() != null) {
                    // bytesIn minus the header block length gives the compressed body size,
                    // floored at zero, e.g. 5000 bytes in with 300 bytes of headers gives 4700.
                    long bodyBytes = bytesIn - this.response.getHeadersString().length();
                    compressedBodyBytes = bodyBytes < 0L ? 0L : bodyBytes;
                } else {
                    compressedBodyBytes = null;
                }
                long inEncrypted = bytesInEncrypted;
                long outEncrypted = bytesOutEncrypted;
                long inNonEncrypted = bytesInNonEncrypted;
                long outNonEncrypted = bytesOutNonEncrypted;
                boolean isCompressing = compressing;
                PreferenceService prefs = environment.getDispatcher();
                int filterLevel;
                // Safe DNS takes precedence: its numeric level plus 100 is recorded, e.g. "2"
                // becomes 102, and a non-numeric level fails the assertion check, is logged and
                // records -1. Otherwise the blacklist level is used when the blacklist is on, and
                // the no-category value when it is off.
                if (prefs.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS)) {
                    try {
                        filterLevel = Integer.valueOf(prefs.getString(MelvinorPreference.DNS_SAFE_DNS_LEVEL)).intValue()
                                + 100;
                    } catch (NumberFormatException e) {
                        Assertions.check(false);
                        Logger statsLogger = this.logger;
                        MelvinorPreference preference = MelvinorPreference.DNS_SAFE_DNS_LEVEL;
                        statsLogger.error("Invalid {}, must be numeric ({})", preference.getKey(),
                                prefs.getString(preference));
                        filterLevel = -1;
                    }
                } else {
                    filterLevel = prefs.getBoolean(MelvinorPreference.BLACKLIST_ENABLED)
                            ? prefs.getInt(MelvinorPreference.BLACKLIST_LEVEL)
                            : BlacklistConfig.BlacklistCategories.CATEGORY_NONE.getValue();
                }
                recorder.recordStatistic(fqn, name, statsDomain, domain, url, outBytes, outFromCache, inBytes, inFromCache,
                        get, isTunnel, networkName, isProxyOnly, type, subType, false, level, regionHost, regionPort,
                        false, activeTime, originalContentLength, compressedBodyBytes, inEncrypted, outEncrypted,
                        inNonEncrypted, outNonEncrypted, viaRegionServer, isCompressing, throttleActive, throttleDelay,
                        throttleKbps, filterLevel, 0L, 0L, networkAccessPointId, activeConnectionType, ignoreNextStats,
                        loadBalancerState, bondMode, pendingStatCount, newConnection, statsFlag);
                // These per-record flags are cleared only after a successful record, so a skipped
                // HEAD request leaves them for the next one.
                pendingStatCount = 0;
                newConnection = false;
                statsFlag = false;
            }
            ignoreNextStats = false;
            if (request != null && this.logger.isDebugEnabled()) {
                String requestLine = new String(new StringBuilder().append(request.getRequestLine()).toString())
                        .replace("\r\n", "");
                this.logger.debug(request.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST) + "," + requestLine
                        + ",false," + bytesIn);
            }
            // The counters and the sleep total restart at zero and the new window starts now, so
            // the next record covers only traffic after this point.
            bytesOut = 0L;
            bytesIn = 0L;
            bytesOutFromCache = 0L;
            bytesInFromCache = 0L;
            bytesInEncrypted = 0L;
            bytesOutEncrypted = 0L;
            bytesInNonEncrypted = 0L;
            bytesOutNonEncrypted = 0L;
            statsUpdated = true;
            endTime = this.startTime = System.currentTimeMillis();
            sleepMillis = 0L;
            // A boosted connection stores the value 1 under the current SSID in the SSID
            // preferences after each record.
            if (boostedConnection) {
                PreferenceStore preferences = this.ssidPreferences;
                if (preferences != null) {
                    String currentSsid = preferences.getLocale();
                    this.logger.debug("Set SSID Doubledtapped=true, currentSSID={}", currentSsid);
                    this.ssidPreferences.putIntValue(currentSsid, 1);
                } else {
                    this.logger.error("ssidPrefs is null, cannot update boosted count for current SSID");
                }
            }
        }
        // Refreshed on every call, even when nothing was recorded. Each rate is truncated to an
        // integer for display.
        if (environment.getDispatcher().getBoolean(MelvinorPreference.SHOW_BANDWIDTH_OVERLAY)) {
            double connectionKbps = environment.getSettings().getTotal();
            double wifiKbps = environment.getSettings().getRate(ConnectionType.WIFI);
            double cellularKbps = environment.getSettings().getRate(ConnectionType.CELLULAR);
            bandwidthOverlay.setStatusText(new StringBuilder("kbps (conn): ").append(Double.valueOf(connectionKbps).intValue())
                    .append("\nkbps (wifi): ").append(Double.valueOf(wifiKbps).intValue()).append("\nkbps (cell): ")
                    .append(Double.valueOf(cellularKbps).intValue()).toString());
        }
    }

    /**
     * Tunnels have no request or response boundary, so a positive write that follows a read serves
     * as one. The statistic is recorded then and true is returned; a write without an earlier read
     * returns false.
     */
    public boolean updateTunnelStats(long written) {
        if (written > 0L && tunnel && readActivity) {
            updateStats();
            readActivity = false;
            return true;
        }
        return false;
    }

    public boolean isUsingDcp() {
        Boolean dcp = usingDcp;
        return dcp != null && dcp;
    }

    /**
     * Turns an error status from the DCP into an exception, or into the non-secure prompt page.
     */
    public void checkDcpResponse() throws DataCompressionProxyException, ParseException {
        // Runs at most once per response and only after its headers are complete, while forwarding
        // through the DCP. A status below 400, or 404, counts as success. When the status is an
        // error and the request can fall back, the caller either writes a prompt page to the
        // client or retries with the original server.
        if (isUsingDcp() && !dcpErrorChecked) {
            HttpMessage current = this.response;
            if (current != null && current.isHeadersComplete()) {
                dcpErrorChecked = true;
                int statusCode = this.response.getStatusLine().getStatusCode();
                errorCheck: {
                    // Example: 502 from the DCP with no MOBO_PROXY_VALIDATE header and a status
                    // the config does not list as retryable leads to the prompt page if one is
                    // configured for the URL, and otherwise to DataCompressionProxyException.
                    // Every other error status reaches the ProxiedServerException below.
                    if (statusCode >= 400 && statusCode != 404) {
                        logger.warn("Error response from DCP: {}", this.response);
                        DataCompressionProxyForwardingConfig config = environment.getCompressionManager().getDcpConfig(
                                serviceConfig.getConnectionInfo(boundConnectionType), environment.getDispatcher(),
                                environment.getProxyConfig());
                        String validate = this.response.getHeaders()
                                .getValue(HttpHeaders.HttpHeaderType.MOBO_PROXY_VALIDATE);
                        if ((validate == null ? "" : validate).isEmpty()) {
                            RequestRouter handler = dcpCallbacks;
                            HttpResponse errorResponse = this.response;
                            Objects.requireNonNull(handler);
                            if (!(errorResponse != null && errorResponse.getStatusLine() != null
                                    && config.isRetryableStatusCode(errorResponse.getStatusLine().getStatusCode()))) {
                                HttpRequest currentRequest = request;
                                if (currentRequest != null) {
                                    NonSecureDCPRetryPromptConfig nonSecureRetryPromptConfig = config
                                            .getNonSecureRetryPromptConfig(currentRequest.getRequestLine().url, request);
                                    if (nonSecureRetryPromptConfig != null
                                            && nonSecureRetryPromptConfig.getPromptHtml() != null) {
                                        // The prompt replaces the response and fully replaces
                                        // anything buffered for the client, headers first and then
                                        // body. The success path below still runs.
                                        this.response = nonSecureRetryPromptConfig
                                                .getPromptHtml(request.getRequestLine().url, request);
                                        bufferUpstream.clearBuffers();
                                        logger.warn("Sending non-secure prompt");
                                        byte[] bytes = this.response.getHeadersString().getBytes();
                                        bufferUpstream.writeBytes(bytes);
                                        bufferUpstream.writeBytes(this.response.getBody());
                                        break errorCheck;
                                    }
                                }
                                throw new DataCompressionProxyException("Error returned from DCP: " + statusCode,
                                        statusCode);
                            }
                        }
                        throw new ProxiedServerException("Error from origin server: " + statusCode, statusCode);
                    }
                }
                // A good reply ends any trial re-enable of the DCP and clears the consecutive
                // error count kept by the router.
                RequestRouter manager = dcpCallbacks;
                Objects.requireNonNull(manager);
                Logger dcpLog = RequestRouter.LOG;
                if (dcpLog.isDebugEnabled() && manager.tryDcpEnable.get()) {
                    dcpLog.debug("tryDcpEnable=false");
                }
                manager.tryDcpEnable.set(false);
                if (dcpLog.isDebugEnabled()) {
                    dcpLog.debug(new StringBuilder("Success, clearing consecutiveDcpErrors, was=")
                            .append(manager.consecutiveDcpErrors.get()).toString());
                }
                manager.consecutiveDcpErrors.set(0L);
            }
        }
    }

    /**
     * Prefers the type the inherited connectionType was set to, which init clears, and otherwise
     * the environment's active network.
     */
    @Override
    public ConnectionType getConnectionType() {
        ConnectionType type = connectionType;
        return type == null ? environment.getConnectionType() : type;
    }

    /**
     * Handles each response's headers. It notifies the traffic tracker, may choose a bitrate
     * throttle rule from the content type, logs a summary, runs DNS block detection and stores the
     * response for later checks.
     */
    @Override
    public void onResponse(HttpResponse response) {
        trafficTracker.onResponse(response);
        ClientHandler client = parent;
        Objects.requireNonNull(client);
        if (response != null && response.getHeaders() != null) {
            String contentType = response.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE);
            // Only the first content type seen per request decides, since contentThrottled stays
            // non-null after that until init clears it.
            if (contentType != null && client.contentThrottled == null) {
                ThrottleSelector matcher = client.bandwidthThrottle;
                EffectiveBitrateConfig matched = matcher.bestRule;
                boolean configChanged;
                // A content type excluded by the current best rule drops that rule. Otherwise,
                // with no best rule, the first matched rule listing the type becomes the best
                // rule.
                if (matched != null && EffectiveBitrateConfig.containsIgnoreCase(contentType, matched.excludedContentTypes)) {
                    ThrottleSelector.logger.warn("Config match for content type {}", contentType);
                    matcher.bestRule = null;
                    configChanged = true;
                } else {
                    configChanged = false;
                    if (matcher.bestRule == null) {
                        int size = matcher.matchedRules.size();
                        for (int index = 0; index < size; index++) {
                            EffectiveBitrateConfig config = matcher.matchedRules.get(index);
                            if (EffectiveBitrateConfig.containsIgnoreCase(contentType, config.throttledContentTypes)) {
                                ThrottleSelector.logger.warn("Config match for content type {}", contentType);
                                matcher.bestRule = config;
                                configChanged = true;
                                break;
                            }
                        }
                    }
                }
                if (configChanged) {
                    // The client counts as throttled only when the resulting rule gives a positive
                    // rate, and this handler's throttled flag follows that.
                    client.contentThrottled = client.bandwidthThrottle.getThrottleKbps() > 0;
                    client.log.info("id={} content-type: {} throttled: {}", Integer.valueOf(client.clientId), contentType,
                            client.contentThrottled);
                    throttled = client.contentThrottled;
                }
            }
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(new StringBuilder("Response headers:\n").append(response.getHeadersString()).toString());
        } else if (this.logger.isInfoEnabled()) {
            int statusCode = response.getStatusLine().getStatusCode();
            String servers = Boolean.TRUE.equals(usingDcp)
                    ? new StringBuilder("srv=").append(dcpProxyAddress).append(", dcp=").append(serverAddress).toString()
                    : new StringBuilder("srv=").append(serverAddress).toString();
            HttpHeaders headers = response.getHeaders();
            String bodyLength = headers.getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH);
            // The logged body length falls back to the transfer encoding, e.g. "<chunked>", then
            // to "<0>" for 1xx, 204 and 304 responses, which carry no body, and to "<unknown>"
            // otherwise.
            if (StringUtils.isEmpty(bodyLength)) {
                String transferEncoding = headers.getValue(HttpHeaders.HttpHeaderType.TRANSFER_ENCODING);
                if (!StringUtils.isEmpty(transferEncoding)) {
                    bodyLength = "<" + transferEncoding + ">";
                } else {
                    int code = response.getStatusLine().getStatusCode();
                    if (code >= 100 && code < 200 || code == 204 || code == 304) {
                        bodyLength = "<0>";
                    } else {
                        bodyLength = "<unknown>";
                    }
                }
            }
            this.logger.info("Http response: " + servers + ", httpCode=" + statusCode + ", bodyLen=" + bodyLength);
        }
        String host = this.hostName;
        InetSocketAddress address = serverAddress;
        HttpRequest current = request;
        String[] sources = new String[2];
        ClientHandler source = parent;
        sources[0] = source.hostName;
        sources[1] = source.label;
        DataCompressionProxyForwardingConfig config = this.dcpConfig;
        ProxyContext env = this.environment;
        VpnServiceCallbacks overlay = this.bandwidthOverlay;
        if (MoboConfigInstance.get().getGlobal().getDns().isEnabled()) {
            DnsProtocolConfig.BlockDetectionConfig blockConfig = DnsBlockHandler.getBlockConfig(env);
            if (blockConfig != null) {
                boolean[] report = {true};
                boolean blocked;
                // When the block config lists server CIDRs, a response is checked only if the DCP
                // config names the server as a proxy-bypass address. With no CIDRs, every response
                // is checked.
                if (blockConfig.getServerCidrs() != null
                        && (config == null || !config.isProxyBypassAddress(address.getAddress().getHostAddress()))) {
                    blocked = false;
                } else {
                    DnsBlockHandler.logger.debug("Block check matches proxy: {} {}", host, address);
                    blocked = blockConfig.isBlocked(response, current, report);
                }
                // The simulate preference marks every response as blocked. isBlocked can clear
                // report[0] to count a block without sending a notification.
                if (blocked || env.getDispatcher().getBoolean(MelvinorPreference.SIMULATE_DNS_BLOCKING)) {
                    DnsBlockHandler.logger.info("Blocked: {} {}", host, sources);
                    DataUsageAggregator.INSTANCE.incrementBlockedItems(1);
                    if (report[0]) {
                        DnsBlockHandler.notifyBlocked(host, blockConfig, sources, env, overlay);
                    }
                }
            }
        }
        this.response = response;
    }

    /**
     * Falls back to the request's Host header and caches it in hostName, so a later call returns
     * the cached value even if the request changes.
     */
    @Override
    public String getHostName() {
        String host = this.hostName;
        if (host != null) {
            return host;
        }
        HttpMessage current = request;
        if (current != null && current.getHeaders() != null) {
            return this.hostName = request.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST);
        }
        return null;
    }

    /**
     * Returns the smaller of the tunnel's HTTPS override timeout and the DCP accessibility
     * timeout, e.g. 8000 and 5000 give 5000. When neither applies, it returns null and the
     * caller's default is used.
     */
    @Override
    public Long getConnectTimeout() {
        boolean isTunnel = tunnel;
        FenraNixDetectionConfig config;
        long overrideHttpsConnectionTimeout;
        Long httpsTimeout;
        if (isTunnel && (config = environment.getBlockingConfig()) != null && config.isEnabled()
                && (overrideHttpsConnectionTimeout = config.getOverrideHttpsConnectionTimeout()) > 0L) {
            httpsTimeout = overrideHttpsConnectionTimeout;
        } else {
            httpsTimeout = null;
        }
        Integer timeout;
        Long dcpTimeout;
        if (isUsingDcp() && compressing && (timeout = this.accessibilityTimeoutMs) != null) {
            dcpTimeout = timeout.longValue();
        } else {
            dcpTimeout = null;
        }
        Long httpsLimit = httpsTimeout == null ? Long.MAX_VALUE : httpsTimeout.longValue();
        Long dcpLimit = dcpTimeout == null ? Long.MAX_VALUE : dcpTimeout.longValue();
        Long shortest = Math.min(httpsLimit.longValue(), dcpLimit.longValue());
        return shortest.longValue() != Long.MAX_VALUE ? shortest : null;
    }

    /**
     * Prepares the handler for a new request. It binds the client, buffers, request, address and
     * key, and resets every per-request counter, flag and DCP choice so nothing leaks from the
     * previous request, then starts the timing window. register must run afterwards to choose the
     * route and connect.
     */
    @Override
    public void init(int connectionId, ClientHandler client, SslBuffer upstream, SslBuffer downstream,
            HttpRequest httpRequest, InetSocketAddress address, SelectionKey key, boolean isTunnel, boolean isProxyOnly,
            boolean isThrottled, boolean isRetry, DomainStatisticTableDefinition.BondMode mode, boolean isDoubleTap) {
        parent = client;
        client.contentThrottled = null;
        client.downstreamDrained = false;
        recycled = false;
        this.connectionId = connectionId;
        Logger handlerLogger = MoboLogger.INSTANCE.getLogger(PassThroughHandler.class.getSimpleName() + connectionId);
        logger = handlerLogger;
        parent = client;
        // Response bytes left from a previous request are discarded, so they cannot be delivered
        // as part of this response.
        if (upstream.getPendingSize() > 0) {
            if (handlerLogger.isDebugEnabled()) {
                handlerLogger.debug(new StringBuilder("Leftover data in bufferUpstream (bufferUpstream.getPendingSize()=")
                        .append(upstream.getPendingSize()).append("), resetting").toString());
            }
            upstream.reset();
        }
        bufferUpstream = upstream;
        bufferDownstream = downstream;
        request = httpRequest;
        serverAddress = address;
        bytesIn = 0L;
        bytesOut = 0L;
        bytesInFromCache = 0L;
        bytesOutFromCache = 0L;
        statsUpdated = false;
        bytesInEncrypted = 0L;
        bytesOutEncrypted = 0L;
        bytesInNonEncrypted = 0L;
        bytesOutNonEncrypted = 0L;
        isGet = false;
        securingBytes = null;
        setWriteEnabled(false);
        connectTime = 0L;
        connectedTime = 0L;
        tunnel = isTunnel;
        trafficTracker.onToggle(isTunnel);
        proxyOnly = isProxyOnly;
        secureTunnel = false;
        startTime = 0L;
        endTime = 0L;
        setUsingDcp(null, null);
        dcpErrorChecked = false;
        dcpConfig = null;
        dcpProxyAddress = null;
        response = null;
        SelectionKey previousKey = ourKey;
        // Logs a warning when the previous key's channel is still open, unattached and different
        // from the new one.
        if (previousKey != null && previousKey.channel() != null && ourKey.channel().isOpen()
                && ourKey.channel() != key.channel() && ourKey.attachment() == null) {
            logger.warn("Leaking key2: was {} now {}", ourKey.channel(), key.channel());
        }
        ourKey = key;
        logger.debug("init: ourKey={}", key);
        connectionClosed = false;
        sslPending = false;
        sleepMillis = 0L;
        minVideoSizeThreshold = MoboConfigInstance.get().getGlobal().getMinVideoSizeThreshold();
        throttled = isThrottled;
        trafficTracker.onConfigUpdate(environment.getBlockingConfig());
        pendingConnectResponse = false;
        // Cellular forwarding follows the proxy config's enabled flag; isCellularForwardingEnabled
        // adds the network checks later.
        cellularForwarding = environment.getProxyConfig().isEnabled();
        responseDone = false;
        connectionType = null;
        dataFlowed = false;
        retry = isRetry;
        doubleTap = isDoubleTap;
        if (isDoubleTap) {
            logger.debug("DT: id={} initializing doubletap handler", Integer.valueOf(connectionId));
        }
        bondMode = mode;
        pendingStatCount = 0;
        newConnection = false;
        statsFlag = false;
        // An answer from the cache connects nowhere, so its stats take the network of the moment.
        if (responseSource != null) {
            updateConnectionInfo(null, null, null);
        }
        // Starts the window whose startTime and endTime updateStats uses for the request duration.
        startSampling(System.currentTimeMillis());
        logger.debug("PassThroughHandler.init: startSampling key={}", ourKey);
    }

    @Override
    public boolean isTunnel() {
        return tunnel;
    }

    /**
     * Copies from the response source only when it reports ready. The bytes are credited to the
     * client handler and endTime is stamped as the end of the response.
     */
    @Override
    public void readFromResponseSource(SslBuffer buffer) {
        ProxySession.SessionMetrics source = responseSource;
        if (source != null) {
            responseDone = false;
            if (source.isReady()) {
                long read = responseSource.writeTo(buffer);
                parent.onSourceBytes(read);
                endTime = System.currentTimeMillis();
                responseDone = true;
            }
        }
    }

    /**
     * Selector callback for the server key. It handles, in priority order, leftover TLS data to
     * unwrap, a key that belongs to another channel, and then connect, write and read readiness on
     * our own channel. Errors are sorted into handled resets, retries, closes, or an IOException
     * thrown to the caller.
     */
    @Override
    public void process(SelectionKey key) throws IOException {
        this.logger.debug("PassThroughHandler.process key={}", key);
        try {
            if (!key.isValid()) {
                this.logger.debug("PassThroughHandler.process Key in NOT VALID! key={}", key);
            } else if (sslPending && (isSecure() && this.tlsHelper != null)) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Unwrapping more encrypted data");
                }
                sslPending = false;
                int read = bufferUpstream.unwrapMore(null, this.tlsHelper, this.logger, this.connectionId, serverAddress,
                        this.trafficTracker);
                sslErrorCount = 0;
                if (this.logger.isTraceEnabled()) {
                    this.logger.trace("SSL <- id=" + this.connectionId + ", read=" + read);
                }
                if (read > 0) {
                    sslPending = true;
                    parent.markReady(key);
                }
                if (read != -1) {
                    readActivity = true;
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug("unwrappingData - Incrementing bytesInEncrypted by {}, SSL <- id= {}, from={}",
                                Integer.valueOf(read), Integer.valueOf(this.connectionId), serverAddress);
                    }
                    RequestRouter handler = dcpCallbacks;
                    long count = read;
                    handler.incrementServerBytes(count);
                    // The quota check runs right after the server byte count grows, so an
                    // exhausted quota stops the transfer at the next chunk.
                    checkServerQuota();
                    addBytesIn(count);
                    onResponseData(bufferUpstream);
                    if (isUsingDcp()) {
                        checkDcpResponse();
                    }
                }
                updateInterestOps();
            } else if (key != ourKey) {
                if (key.isConnectable()) {
                    this.logger.debug("Key connectable but channel is not ours! Key.channel: " + key.channel());
                    connectionClosed = true;
                }
                updateInterestOps();
            } else {
                sslPending = false;
                SocketChannel channel = (SocketChannel) key.channel();
                if (key.isConnectable()) {
                    // finishConnect turns a failed connect to the DCP into
                    // DataCompressionProxyException, which leads to a retry with the original
                    // server.
                    if (finishConnect(channel)) {
                        if (channel.socket() != null) {
                            if (this.logger.isInfoEnabled()) {
                                this.logger.info("Finish connecting " + channel.socket().getLocalSocketAddress() + " to "
                                        + channel.socket().getRemoteSocketAddress());
                            } else {
                                this.logger.info("Finish connecting to serverChannel");
                            }
                        }
                        onConnected(true);
                    }
                } else {
                    if (key.isWritable()) {
                        if (this.logger.isDebugEnabled()) {
                            this.logger.debug("key.isWritable, SSL <- id={}, from={}", Integer.valueOf(this.connectionId),
                                    serverAddress);
                        }
                        int written;
                        // Plain channels write straight from bufferDownstream. Bytes to a non-TLS
                        // DCP that secures bytes also count toward the server quota.
                        if (!isSecure()) {
                            prepareUpstreamWrite(bufferDownstream);
                            written = bufferDownstream.writeTo(channel, this.trafficTracker, this.logger);
                            long count = written;
                            updateTunnelStats(count);
                            if (this.logger.isDebugEnabled()) {
                                this.logger.debug("Net -> id=" + this.connectionId + ", wrote=" + written + ", to="
                                        + serverAddress + ", useDataCompressionProxy=" + isUsingDcp());
                            }
                            if (isSecuringBytes() && written != -1) {
                                if (this.logger.isDebugEnabled()) {
                                    this.logger.debug("Incrementing bytesOutNonEncrypted by {}, SSL <- id={}, from={}",
                                            Integer.valueOf(written), Integer.valueOf(this.connectionId), serverAddress);
                                }
                                dcpCallbacks.incrementServerBytes(count);
                                checkServerQuota();
                            }
                        } else {
                            // The handshake is started lazily, on the first write or read of a
                            // secure channel that has no TLS helper yet.
                            if (this.tlsHelper == null) {
                                startSslHandshake();
                            }
                            prepareUpstreamWrite(bufferDownstream);
                            written = bufferDownstream.writeSecure(key, this.tlsHelper, this.logger, this.connectionId,
                                    serverAddress, this.trafficTracker);
                            sslErrorCount = 0;
                            long count = written;
                            updateTunnelStats(count);
                            if (this.logger.isTraceEnabled()) {
                                this.logger.trace("SSL -> id=" + this.connectionId + ", wrote=" + written + ", to="
                                        + serverAddress);
                            }
                            if (written != -1) {
                                if (this.logger.isDebugEnabled()) {
                                    this.logger.debug("Incrementing bytesOutEncrypted by {}, SSL <- id={}, from={}",
                                            Integer.valueOf(written), Integer.valueOf(this.connectionId), serverAddress);
                                }
                                dcpCallbacks.incrementServerBytes(count);
                                checkServerQuota();
                            }
                        }
                        // -1 means the server stopped accepting data, so output is shut down. The
                        // connection closes only when input is already shut as well.
                        if (written == -1) {
                            if (this.logger.isDebugEnabled()) {
                                this.logger.debug("wrote -1 on " + channel.socket());
                            }
                            if (channel.socket().isInputShutdown()) {
                                connectionClosed = true;
                            }
                            channel.socket().shutdownOutput();
                        }
                        addBytesOut(written);
                        // A write frees room in bufferDownstream, so more pending request bytes
                        // are copied in, and the client handler is told when nothing remains to
                        // send.
                        if (bufferDownstream.getFreeSpace() > 0) {
                            writePendingData();
                        }
                        if (bufferDownstream.getPendingSize() == 0) {
                            parent.onDownstreamDrained();
                        }
                    }
                    if (key.isReadable()) {
                        int read;
                        try {
                            if (isSecure()) {
                                if (this.tlsHelper == null) {
                                    startSslHandshake();
                                }
                                read = bufferUpstream.readSecure(key, this.tlsHelper, this.logger, this.connectionId,
                                        serverAddress);
                                sslErrorCount = 0;
                                if (this.logger.isTraceEnabled()) {
                                    this.logger.trace("SSL <- id=" + this.connectionId + ", read=" + read);
                                }
                                if (read > 0) {
                                    sslPending = true;
                                    parent.markReady(key);
                                }
                                if (read != -1) {
                                    if (this.logger.isDebugEnabled()) {
                                        this.logger.debug("Incrementing bytesInEncrypted by {}, SSL <- id={}, from={}",
                                                Integer.valueOf(read), Integer.valueOf(this.connectionId), serverAddress);
                                    }
                                    readActivity = true;
                                    dcpCallbacks.incrementServerBytes(read);
                                    checkServerQuota();
                                }
                            } else {
                                read = bufferUpstream.readFrom(channel, this.trafficTracker);
                                if (this.logger.isInfoEnabled()) {
                                    this.logger.debug("Net <- id=" + this.connectionId + ", read=" + read + ", from="
                                            + serverAddress + ", useDataCompressionProxy=" + isUsingDcp());
                                }
                                // Checked before the bytes are counted, so the DCP's reply to our
                                // CONNECT is validated and removed from bufferUpstream before the
                                // client can see it.
                                handleConnectResponse(read);
                                if (isSecuringBytes() && read != -1) {
                                    if (this.logger.isDebugEnabled()) {
                                        this.logger.debug("Incrementing bytesInNonEncrypted by {}, SSL <- id={}, from={}",
                                                Integer.valueOf(read), Integer.valueOf(this.connectionId), serverAddress);
                                    }
                                    dcpCallbacks.incrementServerBytes(read);
                                    checkServerQuota();
                                }
                            }
                        } catch (SocketException e) {
                            read = -1;
                        }
                        // End of stream from the server shuts down input. Once output is also
                        // shut, the connection closes; if request bytes are still queued, a
                        // warning is logged.
                        if (read == -1) {
                            if (channel.socket().isOutputShutdown()) {
                                connectionClosed = true;
                            } else if (bufferDownstream.getPendingSize() > 0) {
                                this.logger.warn("Server closed input with bufferDownstream: "
                                        + channel.socket().getInetAddress());
                            }
                            channel.socket().shutdownInput();
                        } else {
                            if (this.logger.isTraceEnabled()) {
                                this.logger.trace("Incrementing bytesIn={}, id={}, address={}", Integer.valueOf(read),
                                        Integer.valueOf(this.connectionId), serverAddress);
                            }
                            addBytesIn(read);
                            readActivity = true;
                            onResponseData(bufferUpstream);
                            if (isUsingDcp()) {
                                checkDcpResponse();
                            }
                        }
                    }
                }
                // Runs after every event on our own channel: more request bytes are queued if room
                // appeared, and the interest set is recomputed.
                flushPendingData();
                updateInterestOps();
            }
        } catch (NotYetConnectedException e) {
            this.logger.warn("Channel not connected.", e);
        } catch (SSLException e) {
            // Single SSL errors are logged and tolerated; the sixth consecutive one closes the
            // connection.
            if (++sslErrorCount > 5) {
                connectionClosed = true;
            }
            this.logger.warn(new StringBuilder("Error from SSLEngine (error count=").append(sslErrorCount)
                    .append(", connectionClosed=").append(connectionClosed).append(")").toString(), e);
        } catch (IOException e) {
            // When the load balancer can handle the error, e.g. by switching networks, the
            // downstream buffer is rewound and the channel closed so the request can be replayed.
            if (loadBalancer.handleException(this, e, dataFlowed, bufferDownstream.canRewind())) {
                this.logger.warn("Exception " + e + " handled, resuming");
                resetConnection(true);
            } else if (e instanceof ClosedChannelException) {
                this.logger.info("Channel was closed by client or server (" + e + ")");
                connectionClosed = true;
            } else if (e instanceof SSLHandshakeException) {
                this.logger.warn(new StringBuilder("Closing: ").append(e.getMessage()).toString());
                connectionClosed = true;
            } else if (e instanceof SocketException) {
                this.logger.info("Socket was closed by client or server (" + e + ")");
                connectionClosed = true;
            } else {
                this.logger.error("Could not process: app={} server={}/{} cause={}", getAppName(), getHostName(),
                        dcpProxyAddress == null ? serverAddress : serverAddress + "->" + dcpProxyAddress, e.getMessage());
                crashReporter.reportException(e);
                // An error of another kind keeps the connection only while the channel is open and
                // connected and the message does not start with "Broken pipe".
                if (!(key.channel() != null && key.channel().isOpen()
                        && (!(key.channel() instanceof SocketChannel) || ((SocketChannel) key.channel()).isConnected())
                        && (e.getMessage() == null || !e.getMessage().startsWith("Broken pipe")))) {
                    connectionClosed = true;
                }
            }
        } catch (DataCompressionProxyException e) {
            // A DCP failure the load balancer cannot handle sends the request again straight to
            // the original server.
            if (loadBalancer.handleException(this, e, dataFlowed, bufferDownstream.canRewind())) {
                this.logger.warn("Exception " + e + " handled, resuming");
                resetConnection(true);
            } else {
                this.logger.warn(new StringBuilder("Error from Data Compression Proxy, retrying to ").append(dcpProxyAddress)
                        .append(" error=").append(e.getMessage()).toString());
                prepareForRequestRetry(e, true, key);
            }
        } catch (Exception e) {
            // Anything else is either handled by the load balancer as a reset, or rethrown wrapped
            // in an IOException.
            if (!loadBalancer.handleException(this, e, dataFlowed, bufferDownstream.canRewind())) {
                this.logger.warn("Unexpected error", e);
                throw new IOException(e);
            }
            this.logger.warn("Exception " + e + " handled, resuming");
            resetConnection(true);
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("PassThroughHandler.process done: " + key);
        }
    }

    /**
     * For a pipelined client, a finished response is marked complete on the client handler.
     */
    @Override
    public void onProgress(HttpResponse completedResponse, int length) {
        if (parent.isPipelined()) {
            logger.debug("Pipelined request: complete");
            ClientHandler client = parent;
            client.log.debug("Pipelined request: complete");
            client.pipelineComplete = true;
        }
    }

    /**
     * Returns the server key for the caller to reuse or close, or null if the handler was already
     * recycled. The load balancer forgets the handler before the lock is taken; the lock only
     * guards the recycled flag, so two concurrent calls record and clear only once.
     */
    @Override
    public SelectionKey recycle() {
        loadBalancer.unregister(this);
        boolean recycling;
        synchronized (this) {
            if (recycled) {
                logger.info("id={} already recycled", Integer.valueOf(connectionId));
                recycling = false;
            } else {
                recycled = true;
                recycling = true;
            }
        }
        if (!recycling) {
            return null;
        }
        // bytesIn is captured before updateStats resets it, so the cache access below reports the
        // bytes of the final record.
        long finalBytesIn = bytesIn;
        updateStats();
        request = null;
        setWriteEnabled(false);
        connectTime = 0L;
        connectedTime = 0L;
        ClientHandler client = parent;
        // The bond mode and connection types are handed to the client handler, which register
        // copies back when a later request reuses this channel.
        client.bondMode = bondMode;
        ConnectionType type = this.boundConnectionType;
        String subType = this.connectionSubType;
        client.connectionType = type;
        client.connectionSubType = subType;
        parent = null;
        secureTunnel = false;
        response = null;
        SelectionKey key = ourKey;
        ourKey = null;
        hostName = null;
        bufferUpstream = null;
        bufferDownstream = null;
        dormantOpening = false;
        // connectionClosed tells the owner that this handler no longer serves a connection.
        connectionClosed = true;
        TlsSocketHelper helper = this.tlsHelper;
        if (helper != null) {
            connectionPool.recycle(helper);
            this.tlsHelper = null;
        }
        ProxySession.SessionMetrics source = responseSource;
        if (source != null) {
            source.setProgress(connectionId);
            responseSource = null;
        }
        ProxySession.SessionCallback parser = this.responseParser;
        if (parser != null) {
            parser.setProgress(connectionId);
            this.responseParser = null;
        }
        sslPending = false;
        Long handle = this.cacheHandle;
        if (handle != null) {
            cacheManager.recordAccess(handle, finalBytesIn, false, false, false);
            this.cacheHandle = null;
        }
        return key;
    }

    /**
     * Resolves the server address, decides whether to forward through the DCP and
     * reuses or opens the server channel.
     */
    @Override
    public boolean register(Selector selector) throws IOException {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Register");
        }
        // Resolution happens only when init was given no address; a retry keeps the address set by
        // prepareForRequestRetry.
        if (serverAddress == null) {
            HttpRequest current = request;
            HttpHeaders headers = current.getHeaders();
            String sslHost;
            if (headers != null) {
                // A request carrying MOBO_IS_SSL marks a secure tunnel, and that header's value
                // becomes the host to connect to.
                sslHost = headers.getValue(HttpHeaders.HttpHeaderType.MOBO_IS_SSL);
                if (sslHost != null) {
                    secureTunnel = true;
                }
            } else {
                sslHost = null;
            }
            InetSocketAddress resolved;
            if (current.getRequestLine() == null) {
                this.logger.error("Requestline null");
                resolved = null;
            } else if (current.getRequestLine().url == null) {
                this.logger.error("getUrl null");
                resolved = null;
            } else {
                if (secureTunnel && sslHost != null) {
                    this.hostName = sslHost;
                } else if (headers != null) {
                    this.hostName = headers.getValue(HttpHeaders.HttpHeaderType.HOST);
                }
                if (this.hostName == null) {
                    this.hostName = current.getRequestLine().url;
                }
                String host = this.hostName;
                if (host != null) {
                    String[] hostParts = host.split(":");
                    String[] urlParts = current.getRequestLine().url.split(":");
                    int port = 80;
                    if (hostParts.length > 1) {
                        try {
                            this.hostName = hostParts[0];
                            port = Integer.parseInt(hostParts[1]);
                        } catch (NumberFormatException e) {
                        }
                    } else if (urlParts.length > 2) {
                        try {
                            URL url = new URL(current.getRequestLine().url);
                            port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                        } catch (MalformedURLException e) {
                            if (this.logger.isDebugEnabled()) {
                                this.logger.debug(new StringBuilder("Can't parse port: ")
                                        .append(current.getHeadersString()).toString(), e);
                            }
                        }
                    } else if (urlParts.length > 1 && !urlParts[0].equalsIgnoreCase("http")) {
                        try {
                            port = Integer.parseInt(urlParts[1]);
                        } catch (NumberFormatException e) {
                        }
                    }
                    try {
                        // Creating the InetSocketAddress resolves the name. Any failure leaves the
                        // address null, and register then returns false from connectTo.
                        resolved = new InetSocketAddress(this.hostName, port);
                    } catch (Exception e) {
                        resolved = null;
                        this.logger.warn(this.hostName + ":" + port, e);
                    }
                    if (resolved != null) {
                        try {
                            this.logger.debug("HTTP Request: host={} isSWF={} request={}", this.hostName,
                                    Boolean.valueOf(secureTunnel),
                                    this.logger.isTraceEnabled() ? current : current.getRequestLine());
                            environment.handleRequest(parent.getBacklog(), parent.getRemoteAddress(), resolved,
                                    current);
                        } catch (Exception e) {
                            this.logger.warn(this.hostName + ":" + port, e);
                        }
                    }
                } else {
                    this.logger.error("Can't get host");
                    resolved = null;
                }
            }
            serverAddress = resolved;
        }
        ConnectionType preferredType = preferredConnectionType = loadBalancer.getPreferredConnectionType(this);
        this.logger.debug("preferredConnectionType={}", preferredType);
        InetSocketAddress address = serverAddress;
        this.dcpConfig = environment.getCompressionManager().getDcpConfig(serviceConfig.getConnectionInfo(boundConnectionType),
                environment.getDispatcher(), environment.getProxyConfig());
        environment.getDispatcher();
        InetSocketAddress target;
        forwarding: {
            // The DCP decision is made only once per request, and only for a plain request to a
            // non-local address; tunnels use the cellular path below instead.
            if (usingDcp == null && !tunnel && request != null && address instanceof InetSocketAddress
                    && !environment.isLocalAddress(address)) {
                RequestRouter handler = dcpCallbacks;
                int id = this.connectionId;
                String addressString = address.toString();
                String url = request.getRequestLine().url;
                String host = getHostName();
                HttpRequest current = request;
                ClientHandler client = parent;
                String fqn = client.hostName;
                client.getBandwidthLimit();
                DataCompressionProxyForwardingConfig config = this.dcpConfig;
                int uid = parent.port;
                ConnectionType requestedType = preferredConnectionType;
                RequestRouter manager = handler;
                ConnectionType activeType = manager.proxyContext.getConnectionType();
                int blockedAddressLevel = 0;
                try {
                    blockedAddressLevel = manager.proxyContext.getPort();
                } catch (NumberFormatException e) {
                }
                long disabledUntil;
                // The backoff time is read under the router's lock. While now is at or before it,
                // the DCP is off.
                synchronized (manager.backoffLock) {
                    disabledUntil = manager.dcpBackoffUntil;
                }
                boolean dcpEnabled;
                if (disabledUntil != 0L && System.currentTimeMillis() <= disabledUntil) {
                    dcpEnabled = false;
                } else {
                    dcpEnabled = true;
                }
                // An expired backoff is cleared once under the lock, and tryDcpEnable is set so
                // that the next successful DCP reply (checkDcpResponse) ends the trial.
                if (dcpEnabled && disabledUntil > 0L) {
                    synchronized (manager.backoffLock) {
                        if (System.currentTimeMillis() > manager.dcpBackoffUntil) {
                            manager.dcpBackoffUntil = 0L;
                            manager.tryDcpEnable.set(true);
                            Logger dcpLog = RequestRouter.LOG;
                            if (dcpLog.isDebugEnabled()) {
                                dcpLog.debug("tryDcpEnable=true");
                            }
                        }
                    }
                }
                boolean forwardingAllowed;
                // Forwarding needs the router's permission for this connection and the config's
                // forwarding switch, and it needs the DCP not to be in backoff. It also needs one
                // of several reasons: a matching compression rule, Wi-Fi privacy with SSL, a fixed
                // server region, or roaming off Wi-Fi. Cellular-only mode excludes Wi-Fi, and
                // CONNECT and requests with the bypass cookie never qualify.
                if (manager.isForwardingAllowed(id) && config.isEnableForwarding() && addressString != null && url != null
                        && current != null && dcpEnabled && manager.isDcpForwardingEnabled()
                        && (manager.ruleSet.allowRequest(uid, host, current)
                        || manager.prefs.getBoolean(MelvinorPreference.WIFI_PRIVACY) && config.isUseSSL()
                        || DcpServerRegion.getDcpServerRegionEnumFromString(
                                manager.prefs.getString(MelvinorPreference.DCP_SERVER_REGION)) != DcpServerRegion.AUTO
                        || manager.ruleSet.isRoaming() && activeType != ConnectionType.WIFI)
                        && (!manager.isForwardingCellularOnly() || activeType != ConnectionType.WIFI)
                        && !current.getRequestLine().method.equals("CONNECT") && !config.requestHasBypassCookie(current)) {
                    boolean chromeHeadRequest;
                    // A HEAD request to a dotless host whose User-Agent matches the configured
                    // Chrome pattern is never forwarded.
                    if (current.getRequestLine() != null && current.getRequestLine().method.equals("HEAD")
                            && current.getHeaders() != null) {
                        String hostHeader = current.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST);
                        if (hostHeader == null) {
                            hostHeader = "";
                        }
                        String userAgent = current.getHeaders().getValue(HttpHeaders.HttpHeaderType.USER_AGENT);
                        if (userAgent == null) {
                            userAgent = "";
                        }
                        if (!hostHeader.isEmpty() && !hostHeader.contains(".") && !userAgent.isEmpty()
                                && userAgent.matches(MoboConfigInstance.get().getGlobal().getChromeUserAgentRegEx())) {
                            Logger dcpLog = RequestRouter.LOG;
                            if (dcpLog.isDebugEnabled()) {
                                dcpLog.debug(new StringBuilder("Excluding Chrome HEAD request\n")
                                        .append(current.getHeadersString()).toString());
                            }
                            chromeHeadRequest = true;
                        } else {
                            chromeHeadRequest = false;
                        }
                    } else {
                        chromeHeadRequest = false;
                    }
                    // A preferred network from the load balancer must equal the router's active
                    // type.
                    forwardingAllowed = !chromeHeadRequest && (requestedType == null || requestedType == activeType);
                } else {
                    forwardingAllowed = false;
                }
                if (forwardingAllowed) {
                    // Reduce "host/ip:port" to the bare ip.
                    int slash = addressString.lastIndexOf('/');
                    if (slash != -1) {
                        slash++;
                        addressString = addressString.substring(slash);
                    }
                    int colon = addressString.lastIndexOf(':');
                    if (colon != -1) {
                        addressString = addressString.substring(0, colon);
                    }
                    boolean blockedAddress = false;
                    // Blocked addresses are checked only when the router's level is positive; it
                    // stays zero when reading it throws NumberFormatException.
                    if (blockedAddressLevel > 0 && MoboConfigInstance.get().getGlobal().getBlockedAddresses() != null) {
                        Iterator<String> iterator = MoboConfigInstance.get().getGlobal().getBlockedAddresses().values()
                                .iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().equals(addressString)) {
                                RequestRouter.LOG.debug("Blocked address: " + addressString);
                                blockedAddress = true;
                                break;
                            }
                        }
                    }
                    boolean proxyBypassAddress = config.isProxyBypassAddress(addressString);
                    boolean excludedRequest = config.isExcludedRequest(url, current, fqn);
                    // Proxy-bypass addresses, excluded requests and blocked addresses each veto
                    // forwarding.
                    if (forwardingAllowed && !proxyBypassAddress && !excludedRequest && !blockedAddress) {
                        forwardingAllowed = true;
                    } else {
                        forwardingAllowed = false;
                    }
                    Logger dcpLog = RequestRouter.LOG;
                    if (dcpLog.isDebugEnabled()) {
                        dcpLog.debug("isDCPForwardingAllowed:\n\tid=" + id + "\n\tisDCPEnabled=" + dcpEnabled
                                + "\n\tuseChromeDataCompressionProxyForwardingAllowed="
                                + manager.isDcpForwardingEnabled() + "\n\tisCompressionEnabled="
                                + manager.ruleSet.allowRequest(Integer.valueOf(uid), host, current)
                                + "\n\tisWifiPrivacyEnabled="
                                + manager.prefs.getBoolean(MelvinorPreference.WIFI_PRIVACY)
                                + "\n\tuseChromeDataCompressionProxyForwardingCellularOnly="
                                + manager.isForwardingCellularOnly() + "\n\tconnectionType=" + activeType
                                + "\n\tisBypass=" + proxyBypassAddress + "\n\tisExcluded=" + excludedRequest
                                + "\n\tisDCPForwardingAllowed=" + forwardingAllowed);
                    }
                } else {
                    Logger dcpLog = RequestRouter.LOG;
                    if (dcpLog.isDebugEnabled()) {
                        dcpLog.debug("isDCPForwardingAllowed:\n\tid=" + id + "\n\tisDCPEnabled=" + dcpEnabled
                                + "\n\tuseChromeDataCompressionProxyForwardingAllowed="
                                + manager.isDcpForwardingEnabled() + "\n\tisCompressionEnabled="
                                + manager.ruleSet.allowRequest(Integer.valueOf(uid), host, current)
                                + "\n\tisWifiPrivacyEnabled="
                                + manager.prefs.getBoolean(MelvinorPreference.WIFI_PRIVACY)
                                + "\n\tuseChromeDataCompressionProxyForwardingCellularOnly="
                                + manager.isForwardingCellularOnly() + "\n\tconnectionType=" + activeType
                                + "\n\tisDCPForwardingAllowed=" + forwardingAllowed);
                    }
                }
                if (RequestRouter.LOG.isDebugEnabled() && manager.ruleSet.isRoaming()
                        && manager.prefs.isDeveloperMode()) {
                    RequestRouter.LOG.warn("{}Forwarding URL: {}{} from {}", forwardingAllowed ? "" : "NOT ", host, url, fqn);
                }
                if (forwardingAllowed) {
                    // From here, dcpProxyAddress keeps the original server while target becomes
                    // the DCP. If the DCP host cannot be resolved, the original address is used,
                    // the environment's logging flag is turned off, and the request is not
                    // rewritten.
                    setUsingDcp(Boolean.TRUE, this.dcpConfig);
                    dcpProxyAddress = address;
                    try {
                        RequestRouter proxyHandler = dcpCallbacks;
                        String proxyHostname = this.dcpConfig.getProxyHostname();
                        int proxyPort = this.dcpConfig.getProxyPort();
                        target = proxyHandler.proxyContext.resolveAddress(proxyHostname, proxyPort);
                    } catch (UnknownHostException e) {
                        target = address;
                        this.logger.warn(new StringBuilder("Unable to get to proxy ")
                                .append(this.dcpConfig.getProxyHostname()).toString(), e);
                        environment.setLogging(false);
                        break forwarding;
                    }
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug("Changing address from " + address.toString() + " to " + target.toString());
                    }
                    // The request is rewritten with the DCP's headers only after the target
                    // address is known.
                    request = this.dcpConfig.updateDcpRequest(request);
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug("Request headers:\n" + request.getHeadersString());
                    }
                    break forwarding;
                }
            }
            boolean cellularForwardingAllowed;
            // Cellular forwarding of a tunnel is considered only when no DCP decision has been
            // made yet.
            if (isCellularForwardingEnabled() && usingDcp == null) {
                RequestRouter handler = dcpCallbacks;
                int id = this.connectionId;
                cellularForwardingAllowed = handler.isForwardingAllowed(id);
            } else {
                cellularForwardingAllowed = false;
            }
            // In proxy mode, a CONNECT allowed for cellular forwarding becomes a tunnel whose
            // request carries the DCP headers. Every other request has its DCP-only parts stripped
            // by cleanNonDcpRequest.
            if (cellularForwardingAllowed && !tunnel && serviceType == ServiceType.PROXY && isConnectRequest()) {
                tunnel = true;
                HttpRequest updatedRequest = request = this.dcpConfig.updateDcpRequest(request);
                this.logger.debug("Updated request: httpRequest={}", updatedRequest);
            } else {
                request = this.dcpConfig.cleanNonDcpRequest(request);
            }
            // The tunnel goes through the DCP only while the environment's logging flag is on;
            // that flag is the one turned off when the DCP host fails to resolve.
            if (tunnel && environment.isLoggingEnabled() && cellularForwardingAllowed) {
                setUsingDcp(Boolean.TRUE, this.dcpConfig);
                this.logger.debug("isTunnel && isCellularForwardingEnabled, changing address from {} to {}", address,
                        this.dcpConfig.getProxyHostname());
                dcpProxyAddress = address;
                try {
                    RequestRouter handler = dcpCallbacks;
                    String proxyHostname = this.dcpConfig.getProxyHostname();
                    int proxyPort = this.dcpConfig.getProxyPort();
                    target = handler.proxyContext.resolveAddress(proxyHostname, proxyPort);
                } catch (UnknownHostException e) {
                    this.logger.warn("Unable to get to proxy {}: {}", this.dcpConfig.getProxyHostname(), e.getMessage());
                    environment.setLogging(false);
                    target = address;
                }
            } else {
                target = address;
            }
        }
        if (environment.getDispatcher().isDeveloperMode()) {
            this.logger.debug("{}Forwarding {}: {} from {} to {}:{}", isUsingDcp() ? "" : "NOT ", tunnel ? "HTTPS" : "HTTP",
                    address, parent.hostName, this.dcpConfig.getProxyHostname(),
                    Integer.valueOf(this.dcpConfig.getProxyPort()));
        }
        // From here, serverAddress is the address actually connected to, either the DCP or the
        // original server.
        serverAddress = target;
        // For secure DCP, a pooled TLS session for the current channel is reused, and its
        // selection key becomes ours.
        if (useSecureDcp()) {
            SocketManager pool = connectionPool;
            SelectionKey currentKey = ourKey;
            TlsSocketHelper session = pool.getSession(currentKey != null && currentKey.channel() instanceof SocketChannel
                    ? (SocketChannel) ourKey.channel() : null);
            tlsHelper = session;
            if (session != null) {
                SelectionKey sessionKey = ourKey = session.selectionKey;
                this.logger.debug("register1: ourKey={}", sessionKey);
                if (this.logger.isDebugEnabled()) {
                    this.logger.info(new StringBuilder("Reusing ssl session: ").append(this.dcpConfig.getProxyHostname())
                            .append(", key: ").append(ourKey).toString());
                }
            }
        }
        SelectionKey currentKey = ourKey;
        if (currentKey != null && currentKey.channel() instanceof SocketChannel) {
            SocketChannel channel = (SocketChannel) ourKey.channel();
            // A channel is reused only when it is connected, open in both directions, and its
            // remote address equals the chosen target.
            if (channel.isConnected() && channel.socket() != null && !channel.socket().isOutputShutdown()
                    && !channel.socket().isInputShutdown() && channel.socket().getRemoteSocketAddress() != null
                    && channel.socket().getRemoteSocketAddress().equals(serverAddress)) {
                // A secure DCP channel without a matching TLS session is closed and replaced,
                // since its encrypted stream could not be continued.
                if (useSecureDcp() && tlsHelper == null) {
                    this.logger.warn("resetting serverChannel due to no corresponding secureio session");
                    connectionPool.close(channel);
                    tlsHelper = null;
                    return connectTo(selector, serverAddress);
                }
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug(new StringBuilder("Reusing serverChannel: ").append(channel.socket()).toString());
                }
                // A reused channel keeps the bond mode and connection types that the client
                // handler stored at recycle, so its statistics stay on the network it was opened
                // on.
                setBondMode(parent.bondMode);
                if (this.logger.isDebugEnabled() && getConnectionType() != parent.connectionType) {
                    this.logger.debug("LB: Fixing up stats for persistent connection to {} was={} using parent={}",
                            serverAddress, getConnectionType(), parent.connectionType);
                }
                InetSocketAddress reusedAddress = serverAddress;
                ClientHandler client = parent;
                updateConnectionInfo(reusedAddress, client.connectionType, client.connectionSubType);
                try {
                    // The channel is registered again with no interest. onConnected(false) then
                    // queues the request without resetting connectedTime, and updateInterestOps
                    // sets the real interest.
                    SelectionKey key = channel.register(selector, 0, parent);
                    SelectionKey previousKey = ourKey;
                    if (previousKey != null && previousKey.channel() != null && ourKey.channel().isOpen()
                            && ourKey.channel() != key.channel() && ourKey.attachment() == null) {
                        this.logger.warn("Leaking key4: was {} now {}", ourKey.channel(), key.channel());
                    }
                    ourKey = key;
                    this.logger.debug("register2: ourKey={}", key);
                    if (ourKey.channel() != channel) {
                        this.logger.warn("key.channel() not our channel: {}", channel);
                    }
                    onConnected(false);
                    updateInterestOps();
                    return true;
                } catch (CancelledKeyException e) {
                    this.logger.debug("Key was canceled, reconnecting");
                    return connectTo(selector, serverAddress);
                }
            }
            // Any other existing channel is stale: it is closed along with its TLS state, and a
            // new connection is opened.
            ourKey = null;
            boostedConnection = false;
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("serverChannel not connected");
            }
            connectionPool.close(channel);
            tlsHelper = null;
            return connectTo(selector, serverAddress);
        }
        return connectTo(selector, serverAddress);
    }

    @Override
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Sets the server key's interest from buffer state. While TLS data is pending, the server key
     * is paused and the client is woken once bufferUpstream is empty. Otherwise, read interest
     * holds only when no unconsumed data is in bufferUpstream, and write interest when
     * bufferDownstream has bytes. Examples: empty upstream with 120 bytes queued gives READ|WRITE;
     * 500 unconsumed bytes with nothing queued gives 0. With writes disabled, for example while
     * connecting, nothing changes.
     */
    @Override
    public void updateInterestOps() throws ClosedChannelException, CancelledKeyException, ClosedSelectorException {
        boolean unwrapping = this.sslPending;
        int interestOps = SelectionKey.OP_READ;
        if (unwrapping) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unwrapping encrypted data");
            }
            SelectionKey key = ourKey;
            if (key != null && key.isValid()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Clearing ourKey.interestOps");
                }
                // Reads are paused until the client side consumes the unwrapped data.
                ourKey.interestOps(0);
            }
            SslBuffer upstream = bufferUpstream;
            upstream.compact();
            if (upstream.pendingBytes == 0) {
                // Let the client side pick up the unwrapped data.
                ClientHandler client = parent;
                KeyRegistry registry = client.deferredRegistry;
                if (registry != null) {
                    // The client's key is added to the registry's ready set and the selector is
                    // woken, so the client handler runs again without waiting for a network event.
                    SelectionKey clientKey = registry.keyByConnection.get(client);
                    if (clientKey != null) {
                        registry.keySet.keys.add(clientKey);
                    }
                    if (clientKey != null) {
                        client.log.debug("Made ready: {}", client);
                    }
                }
                SelectionKey current = ourKey;
                if (current != null && current.isValid()) {
                    ourKey.selector().wakeup();
                }
            }
        } else if (writeEnabled) {
            SelectionKey key = ourKey;
            if (key != null && key.isValid() && ourKey.channel() instanceof SocketChannel) {
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("ourKey.interestOps=").append(ourKey.interestOps()).toString());
                }
                SocketChannel channel = (SocketChannel) ourKey.channel();
                SslBuffer upstream = bufferUpstream;
                upstream.compact();
                if (upstream.pendingBytes == 0) {
                    // Nothing left to deliver and input already shut means the server side is
                    // finished, so ClosedChannelException ends the connection.
                    if (channel.socket().isInputShutdown()) {
                        throw new ClosedChannelException();
                    }
                } else {
                    interestOps = 0;
                }
                if (bufferDownstream.getPendingSize() > 0) {
                    // Queued bytes cannot be sent once output is shut, which also ends the
                    // connection.
                    if (channel.socket().isOutputShutdown()) {
                        throw new ClosedChannelException();
                    }
                    interestOps |= SelectionKey.OP_WRITE;
                }
                // The key is only touched, and the selector woken, when the interest actually
                // changes.
                if (interestOps != ourKey.interestOps()) {
                    ourKey.interestOps(interestOps);
                    if (logger.isDebugEnabled()) {
                        logger.debug("serverChannel registered for: " + interestOps);
                    }
                    ourKey.selector().wakeup();
                }
            }
        }
    }

    /**
     * Counts response bytes in the per-request totals, split by encrypted and non-encrypted, then
     * feeds the shared rate estimator, the environment's usage record and the load balancer. Any
     * call marks data as flowed, which affects later rewind and exception handling.
     */
    public final void addBytesIn(long count) {
        dataFlowed = true;
        long now = System.currentTimeMillis();
        // The rate floor is the limit × 8 / 1000 and never below 100, e.g. a limit of 50000 gives
        // 400 and no limit gives 100.
        double minimumKbps = parent.getBandwidthLimit() * 8 / 1000;
        if (minimumKbps < 100.0) {
            minimumKbps = 100.0;
        }
        bytesIn += count;
        if (isSecure()) {
            bytesInEncrypted += count;
        } else if (isSecuringBytes()) {
            bytesInNonEncrypted += count;
        }
        RateEstimator estimator = environment.getSocketPool();
        ConnectionType type = this.boundConnectionType;
        SelectionKey key = ourKey;
        Objects.requireNonNull(estimator);
        if (key != null) {
            long sampleTime = System.currentTimeMillis();
            long seconds = sampleTime / 1000L;
            // The estimator keeps six one-second buckets in a ring, e.g. a time of 12345 ms is
            // second 12 and bucket 0.
            int bucketIndex = (int) (seconds % 6L);
            int lastBucketIndex = (int) (estimator.lastUpdate / 1000L % 6L);
            estimator.lastUpdate = sampleTime;
            RateEstimator.Bucket[] buckets = estimator.buckets;
            RateEstimator.Bucket bucket = buckets[bucketIndex];
            // Entering a new bucket closes the previous one. Its worker count becomes the number
            // of distinct keys seen, its bytes feed the bucket average, and the new bucket is
            // cleared before use.
            if (bucketIndex != lastBucketIndex) {
                RateEstimator.Bucket previous = buckets[lastBucketIndex];
                estimator.lastBucket = previous;
                previous.workers = previous.keyCounts.size();
                previous.keyCounts.clear();
                Logger rateLog = RateEstimator.LOG;
                rateLog.debug("bucket @ {} bytes {} calls {} workers {}", Long.valueOf(previous.startTime),
                        Long.valueOf(previous.bytes), Integer.valueOf(previous.calls), Integer.valueOf(previous.workers));
                rateLog.debug("bucket bytes {}", Long.valueOf(estimator.lastBucket.bytes));
                estimator.bucketAverage.add(estimator.lastBucket.bytes, 1.0);
                double bucketKbps = estimator.bucketAverage.value * 8.0 / 1000.0;
                rateLog.debug("addBytesIn: bytes {} bucket avgkbps {}", Long.valueOf(estimator.lastBucket.bytes),
                        Double.valueOf(bucketKbps));
                Objects.requireNonNull(bucket);
                bucket.startTime = 1000L * seconds;
                bucket.bytes = 0L;
                bucket.calls = 0;
                bucket.workers = 0;
                bucket.keyCounts.clear();
            }
            Objects.requireNonNull(bucket);
            // Only Wi-Fi or unbound connections add to the bucket, together with a per-key call
            // count.
            if (type == null || type == ConnectionType.WIFI) {
                bucket.bytes += count;
                bucket.calls++;
                int keyCount = (bucket.keyCounts.containsKey(key) ? bucket.keyCounts.get(key).intValue() : 0) + 1;
                bucket.keyCounts.put(key, keyCount);
            }
            estimator.totalBytes += count;
            long gap = sampleTime - estimator.lastBytesTime;
            long sampleAt = estimator.lastBytesTime = sampleTime;
            // The gap since the last sample is clamped to 2–500 ms. Since bytes × 8 per
            // millisecond equals kilobits per second, 1500 bytes after a 100 ms gap gives 120
            // kbps.
            long clampedGap = Math.min(Math.max(gap, 2L), 500L);
            double bytes = count;
            double gapMillis = clampedGap;
            double kbps = bytes * 8.0 / gapMillis;
            if (kbps < 0.0) {
                RateEstimator.LOG.error("addBytesIn return kbps " + kbps + " bytes " + count + " gap " + clampedGap);
            } else {
                estimator.avgBytes.add(bytes, 1.0);
                estimator.avgGap.add(gapMillis, 1.0);
                // The squared deviation of this gap from the running average gap feeds the gap
                // variance.
                double deviation = estimator.avgGap.value - gapMillis;
                estimator.gapVariance.add(deviation * deviation, 1.0);
                estimator.avgKbpsShort.add(kbps, 1.0);
                estimator.geoAvgKbps.add(kbps, 1.0);
                Logger rateLog = RateEstimator.LOG;
                if (rateLog.isDebugEnabled()) {
                    rateLog.debug("addBytesIn(" + count + ") connType " + type + " @ " + sampleAt + " gap " + clampedGap
                            + " kbps " + kbps + " avgKbps " + estimator.avgBytes.value * 8.0 / estimator.avgGap.value
                            + " avgKbpsShort " + estimator.avgKbpsShort.value + " geoAvgKbps "
                            + estimator.geoAvgKbps.value + " avgGap " + estimator.avgGap.value + " aveBytes "
                            + estimator.avgBytes.value + " gapVar " + estimator.gapVariance.value + " gapDev "
                            + Math.sqrt(estimator.gapVariance.value));
                }
            }
        }
        // The environment's usage record gets this handler's previous sample time and the rate
        // floor; the handler's own time is updated afterwards.
        environment.getSettings().recordUsage(count, lastBytesTime, now, minimumKbps, this.boundConnectionType);
        lastBytesTime = now;
        loadBalancer.addBytesIn(this.boundConnectionType, count);
    }

    /**
     * Counts request bytes toward the totals and the encrypted or non-encrypted split. Only a
     * positive count notifies the load balancer; a -1 write is still added to the totals.
     */
    public final void addBytesOut(long count) {
        if (count > 0L) {
            loadBalancer.onBytesOut();
        }
        bytesOut += count;
        if (isSecure()) {
            bytesOutEncrypted += count;
        } else if (isSecuringBytes()) {
            bytesOutNonEncrypted += count;
        }
    }

    /**
     * Opens and registers a new nonblocking channel to the address, with the client handler as
     * attachment. If the connect completes at once, the handshake (when secure) and onConnected
     * run now; otherwise the key waits for OP_CONNECT and process finishes later. It returns false
     * for a null address or a failed connect.
     */
    public boolean connectTo(Selector selector, SocketAddress address) {
        if (address == null) {
            return false;
        }
        updateConnectionInfo(address, null, null);
        this.logger.info("Connecting to {}, isOpeningDormant {}", address, Boolean.valueOf(dormantOpening));
        // The stats recorder decides whether this connect consumes a double tap for the connection
        // type; if so, the connection is dormant and is reported once onConnected runs.
        if (!dormantOpening && statsRecorder.consumeDoubleTap(getConnectionType())) {
            this.logger.info(new StringBuilder("Connection is dormant: ").append(dormantCount += 1L).toString());
            dormantOpening = true;
        }
        SocketChannel channel = null;
        try {
            channel = connectionPool.createChannel();
            this.logger.debug("Created new channel: {}, active {}", channel,
                    Integer.valueOf(connectionPool.getOpenSockets()));
            // A client port of -2 makes the environment's server reload before connecting.
            if (parent.port == -2) {
                environment.getServer().reload();
            }
            NetworkEventListener tracker = this.trafficTracker;
            ClientHandler client = parent;
            tracker.onEvent(client.port, client.hostName, client.label, getHostName());
            int uid = parent.port;
            // A positive client port is used to tag the socket.
            if (uid > 0) {
                connectionPool.tagSocket(channel, uid);
            }
            SelectionKey key = channel.register(selector, 0, parent);
            SelectionKey previousKey = ourKey;
            if (previousKey != null && previousKey.channel() != null && ourKey.channel().isOpen()
                    && ourKey.channel() != key.channel() && ourKey.attachment() == null) {
                this.logger.warn("Leaking key3: was {} now {}", ourKey.channel(), key.channel());
            }
            ourKey = key;
            this.logger.debug("connectTo: ourKey={}", key);
            loadBalancer.onConnecting(this, serverAddress, environment);
            updateConnectionInfo(address, null, null);
            long connectStart = System.currentTimeMillis();
            connectTime = connectStart;
            if (connectWithFallback(address, channel)) {
                if (isSecure() && tlsHelper == null) {
                    startSslHandshake();
                }
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Finish connecting " + channel.socket().getLocalSocketAddress() + " to " + address);
                }
                this.logger.debug("PassThroughHandler connect() call time is at: "
                        + (System.currentTimeMillis() - connectStart));
                onConnected(true);
                updateInterestOps();
            } else {
                this.logger.debug("PassThroughHandler connect() call time is at: "
                        + (System.currentTimeMillis() - connectStart));
                setWriteEnabled(false);
                // Writes stay disabled until the connect finishes, so only OP_CONNECT is of
                // interest.
                ourKey.interestOps(SelectionKey.OP_CONNECT);
            }
            return true;
        } catch (IllegalStateException e) {
            // IllegalStateException is thrown on to the caller rather than treated as a connect
            // failure.
            throw e;
        } catch (Exception e) {
            this.trafficTracker.onConnectFailed(address, e);
            // A failure the load balancer handles resets without rewinding. Otherwise the channel
            // is closed, and when the send-502 setting matching the request type is on, the client
            // gets the 502 in place of anything buffered.
            if (loadBalancer.handleConnectException(this, e)) {
                this.logger.warn("Exception " + e + " handled, resuming");
                resetConnection(false);
            } else {
                this.logger.warn("Can't connect to " + address + " error=" + e.toString());
                connectionPool.close(channel);
                tlsHelper = null;
                HttpRequest current = request;
                if (current != null && "CONNECT".equalsIgnoreCase(current.getRequestLine().method)) {
                    if (MoboConfigInstance.get().getGlobal().isSend502ResponseForTunnel()) {
                        bufferUpstream.clearBuffers();
                        bufferUpstream.writeBytes(BAD_GATEWAY_RESPONSE);
                    }
                } else if (MoboConfigInstance.get().getGlobal().getSend502Response()) {
                    bufferUpstream.clearBuffers();
                    bufferUpstream.writeBytes(BAD_GATEWAY_RESPONSE);
                }
            }
            return false;
        }
    }

    /**
     * Connects to the address; when that was the DCP, falls back to the original server.
     */
    public boolean connectWithFallback(SocketAddress address, SocketChannel channel) throws Exception {
        if (channel.isConnected()) {
            return true;
        }
        boolean connected;
        try {
            connected = connectWithRetries(address, channel);
        } catch (Exception e) {
            if (dcpProxyAddress == null || dcpProxyAddress.equals(address)) {
                throw e;
            }
            logger.warn("Error connecting to " + address + " fallback to " + dcpProxyAddress);
            RequestRouter handler = dcpCallbacks;
            DataCompressionProxyException error = new DataCompressionProxyException(e.toString(), -1);
            handler.disableDcp(error);
            setUsingDcp(Boolean.FALSE, null);
            connected = connectWithRetries(dcpProxyAddress, channel);
        }
        return connected;
    }

    /**
     * Tries channel.connect up to the configured number of times, pausing 10 ms after each
     * exception; with a count of zero it returns false without trying. A true result means the
     * nonblocking connect completed at once.
     */
    public boolean connectWithRetries(SocketAddress address, SocketChannel channel) throws Exception {
        int maxConnectionRetries = MoboConfigInstance.get().getGlobal().getMaxConnectionRetries();
        boolean connected = false;
        Exception failure = null;
        int attempt = 0;
        while (attempt < maxConnectionRetries) {
            try {
                connected = channel.connect(address);
            } catch (Exception e) {
                failure = e;
                trafficTracker.onConnectFailed(address, failure);
                logger.info(new StringBuilder("Error connecting ").append(address.toString()).append(" error=")
                        .append(failure.toString()).toString());
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException interrupted) {
                }
                attempt++;
                continue;
            }
            break;
        }
        if (failure != null) {
            throw failure;
        }
        return connected;
    }

    @Override
    public String toString() {
        return PassThroughHandler.class.getSimpleName() + connectionId;
    }

    /**
     * Channel I/O goes through TLS for an SSL-marked tunnel or for secure DCP forwarding.
     */
    public boolean isSecure() {
        return secureTunnel || useSecureDcp();
    }

    /**
     * Does nothing after recycle, when the buffer is gone, or when the buffer is full.
     */
    public void flushPendingData() {
        SslBuffer buffer = bufferDownstream;
        if (buffer == null) {
            return;
        }
        if (buffer.getFreeSpace() > 0) {
            writePendingData();
        }
    }

    /**
     * Completes a pending connect. When it fails while serverAddress is the DCP rather than the
     * original server, the error becomes DataCompressionProxyException, so process retries
     * straight to the origin; other failures are reported to the tracker and thrown on.
     */
    public boolean finishConnect(SocketChannel channel) throws IOException, DataCompressionProxyException {
        try {
            return channel.finishConnect();
        } catch (IOException e) {
            if (serverAddress != null) {
                InetSocketAddress proxyAddress = this.dcpProxyAddress;
                if (proxyAddress != null && !proxyAddress.equals(serverAddress)) {
                    throw new DataCompressionProxyException(e.toString(), -1);
                }
            }
            trafficTracker.onConnectFailed(serverAddress, e);
            throw e;
        }
    }

    /**
     * Wraps the server socket, or null when there is no key or the channel is not a socket
     * channel.
     */
    public SessionListener.ConnectionInfo getConnectionInfo() {
        SelectionKey key = ourKey;
        Socket socket = key != null && key.channel() != null && ourKey.channel() instanceof SocketChannel
                && ((SocketChannel) ourKey.channel()).socket() != null ? ((SocketChannel) ourKey.channel()).socket()
                : null;
        return new SocketConnectionInfo(socket);
    }

    /**
     * Installs the cache handle, parser and response source for the coming response. Any previous
     * ones are released first: the handle with a zero-byte access, and the parser and source with
     * setProgress.
     */
    public void setResponseSources(Long cacheHandle, ProxySession.SessionCallback parser,
            ProxySession.SessionMetrics source) {
        if (this.cacheHandle != null) {
            logger.debug("cacheHandle not cleared");
            cacheManager.recordAccess(this.cacheHandle, 0L, false, false, false);
            this.cacheHandle = null;
        }
        if (this.responseParser != null) {
            logger.debug("Response parser not cleared");
            this.responseParser.setProgress(connectionId);
            this.responseParser = null;
        }
        if (responseSource != null) {
            logger.debug("Response source not cleared");
            responseSource.setProgress(connectionId);
            responseSource = null;
        }
        this.cacheHandle = cacheHandle;
        this.responseParser = parser;
        responseSource = source;
    }

    /**
     * Snapshots the route for statistics. It records the remote address and binds the connection
     * type and sub-type, defaulting to getConnectionType and the environment's route. It also
     * refreshes the optimization level, load-balancer state, active network and access point id,
     * so a later record reflects the network at connect or reuse time.
     */
    public void updateConnectionInfo(SocketAddress address, ConnectionType type, String subType) {
        this.remoteAddress = address;
        if (type == null) {
            type = getConnectionType();
        }
        this.boundConnectionType = type;
        if (subType == null) {
            subType = environment.getRoute(type).subType;
            logger.debug("Connection subType={}", subType);
        }
        this.connectionSubType = subType;
        optimizationLevel = Integer.parseInt(environment.getProxyConfig().getLabel());
        loadBalancerState = loadBalancer.getState();
        activeConnectionType = environment.getConnectionType();
        networkAccessPointId = environment.getDispatcher().getLong(MelvinorPreference.NETWORK_ACCESS_POINT_ID);
    }
}
