/*
 * Runs one client connection of a local HTTP proxy on a java.nio selector. Bytes read from the
 * client are parsed into HttpRequest objects, each complete request gets a ProxySession from the
 * RequestRouter, and that session's response fills outputBuffer, which throttledWrite drains to
 * the client at the rate the ThrottleSelector allows. handleAccept is the entry point for selector
 * events: client events write first and then read, and events on a session's key go to that
 * session; updateInterestOps then recomputes the client's read and write interest from the two
 * buffers. A second session may be started for the same request (handleDoubleTap), and whichever
 * session's key fires first keeps the request. Requests that arrive while the current session has
 * received nothing are queued and started one by one after the previous answer is written, while
 * reset and recycle prepare the object for reuse from the router's pool.
 */
package app.network.captiveprobe;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataWhitelistAppConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;
import com.velledex.proxyserver.DefaultIncrementalBodyHandler;
import com.velledex.utilities.exceptions.DataCompressionProxyException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;

import app.agent.CacheTuner;
import app.cache.manager.VpnServiceCallbacks;
import app.channelserver.TcpServer;
import app.channelserver.KeyRegistry;
import app.channelserver.ServerConnection;
import app.channelserver.ServerContext;
import app.channelserver.SocketEndpoint;
import app.channelserver.SocketManager;
import app.http.client.ChunkState;
import app.http.headers.HttpHelper;
import app.util.strings.TokenUtils;
import app.util.text.TextBuilders;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

/**
 * One instance per client connection, identified by clientId; register attaches it to the client's
 * SelectionKey, so every client event comes back to handleAccept.
 */
public class ClientHandler extends SocketEndpoint implements ServerConnection {
    
    /**
     * Canned replies that readRequest writes straight into outputBuffer: the 503 when traffic is
     * blocked, and the 200 when a request carries the proxy-validate header; neither reply creates
     * a session.
     */
    public static final byte[] SERVICE_UNAVAILABLE_RESPONSE;
    public static final byte[] PROXY_VALIDATE_RESPONSE;
    
    static {
        
        Charset.forName("ISO-8859-1");
        
        SERVICE_UNAVAILABLE_RESPONSE = "HTTP/1.1 503 Service Unavailable\r\n\r\n\r\n".getBytes();
        // The 200 reply carries two headers, echoing the validation header with a fixed token and
        // sending false for the proxy-type header, then ends the head with an empty line and no
        // body.
        PROXY_VALIDATE_RESPONSE = TextBuilders.newStringBuilder("HTTP/1.1 200 OK\r\n")
                .append(HttpHeaderType.MOBO_PROXY_VALIDATE).append(": ").append("POLO").append("\r\n")
                .append(HttpHeaderType.MOBO_PROXY_TYPE).append(": ").append(false).append("\r\n\r\n")
                .toString().getBytes();
    }
    
    /** Size of the input buffer - smaller than outputBufferSize */
    public static int READ_BUFFER_SIZE = 8 * 1024;
    
    /** Size of the output buffer */
    public static int LARGE_BUFFER_SIZE = 32 * 1024;

    /**
     * With the defaults this returns 8192, the smaller size; both fields are mutable statics, but
     * the buffers of an existing handler keep the sizes they were built with in the constructor.
     */
    public static int getBufferSize() {
        return Math.min(READ_BUFFER_SIZE, LARGE_BUFFER_SIZE);
    }
    
    /**
     * Set by register from the binding and cleared by reset; handleDoubleTap refuses to start a
     * second session while it is null, and pipelined sessions register on it.
     */
    public Selector selector;
    
    /** SelectionKey that is connected to the client */
    public SelectionKey clientKey;
    
    /** SelectionKey that is connected to the server */
    public SelectionKey serverKey;

    /** Second handler for the same request (double tap). When an event arrives
     * on its key it replaces the original requestHandler.
     */
    public ProxySession pendingRequestHandler;
    /**
     * Set by handleDoubleTap before it dispatches this handler again; the next register call then
     * registers pendingRequestHandler instead of the client channel and clears the flag.
     */
    public boolean otherHandlerPending;
    
    /**
     * Empty: the selector is taken from the binding in register instead.
     */
    @Override
    public void onSelectorAttached(Selector selector) {}
    
    /**
     * The request being parsed; it is kept across reads until addIncrementalData reports it
     * complete, then set back to null so the next read starts a fresh one.
     */
    public HttpRequest currentRequest = null;
    /**
     * Requests that arrived while the current session had received nothing yet;
     * startPipelinedRequest takes them out in arrival order.
     */
    public Queue<HttpRequest> pipelinedRequests = new ConcurrentLinkedQueue<HttpRequest>();
    
    /**
     * Incremental parse state for currentRequest; replaced with a new ChunkState after each
     * complete request and in reset.
     */
    public ChunkState parseState = null;
    
    public SocketChannel clientChannel;
    /**
     * Set by onTimeout when a connect times out and no retry is attempted; isClosed reports it.
     */
    public boolean timedOut = false;
    
    /** Bytes read from the client while tunnelling */
    public long tunnelBytesRead = 0;
    
    /** Bytes written to the client while tunnelling */
    public long tunnelBytesWritten = 0;
    
    /**
     * Fixed for the life of the object; used in the logger name, both buffers, the throttle state
     * and as the tracker account that recycleHandler removes.
     */
    public final int clientId;
    
    /**
     * Host header of the last complete request, or null.
     */
    public String host;
    
    public Boolean pausedFlag;
    
    /** Handles a single request / response pair */
    public ProxySession requestHandler;
    
    /** Timestamp of last activity (from idle timer) */
    public long lastActivityMillis;
    
    /** MS to wait before automatically closing the connection */
    public long idleTimeoutMillis;
    
    /** Manages socket closing */
    public SocketManager connectionCloser;
    
    /**
     * Returned by isFinished; reset and clearReadyToRecycle set it false.
     */
    public boolean readyToRecycle = false;
    /**
     * True when the Connection header contains the upgrade token; such a request keeps its
     * Connection header even when persistent connections are off, and its session only writes to
     * the client.
     */
    public boolean upgradeRequested;
    
    /**
     * Referer of the last complete request, falling back to Host and then to the request-line URL.
     */
    public String requestUrl = null;
    
    /**
     * Supplies the server readiness check, the traffic-blocking switch and the server reload used
     * while reading requests.
     */
    public final ProxyContext networkState;
    
    /** True if the request could not be parsed and is passed through */
    public boolean passThrough;
    /**
     * Cleared by cancel; reset sets it true again.
     */
    public boolean keepRunning = true;
    /**
     * Returned by isPaused; onIdle and reset clear it.
     */
    public boolean paused = false;
    
    /**
     * Each use casts this to RequestRouter, which supplies sessions through selectHandler and
     * takes them back through recycleHandler.
     */
    public final RouterListener pool;

    /**
     * Per-connection logger named from the class name and clientId, e.g. ClientHandler7 for id 7.
     */
    public final Logger log;
    /** Receives white / black list updates for tunnelled hosts */
    public CacheMarker manager = null;
    /** Measures client traffic */
    public CacheTuner clientTracker;
    
    public ConnectionType connectionType;
    /**
     * Passed unchanged to the init of each session created here.
     */
    public DomainStatisticTableDefinition.BondMode bondMode;
    
    /**
     * Set when Proxy-Connection or Connection says close, or when the session reports its
     * connection closed; handleAccept then ends the handler once outputBuffer is empty. reset does
     * not clear it.
     */
    public boolean closeRequested = false;
    
    public final VpnServiceCallbacks statsSink;

    /**
     * Cast to TcpServer by handleDoubleTap to dispatch this handler again, so that the next
     * register call sets up the second session.
     */
    public final ServerContext handlerRegistry;
    
    /** Applies throttling if required */
    public final ThrottleSelector bandwidthThrottle;

    /** Write speed timer */
    public TransferStats throttleState;
    /** Indicates request was cancelled */
    public boolean cancelled = false;
    /**
     * Makes logThrottled warn at most once per request; reset clears it.
     */
    public boolean throttleLogged = false;
    public boolean writeBlocked = false;
    public String cachedAddress;
    /**
     * When TRUE, throttledWrite writes without limit even if a throttle rule applies; null or
     * FALSE leaves the rule in force.
     */
    public Boolean bypassThrottle;
    /**
     * Registry handed over by register; deferSelf and markReady add keys to it, and recycle
     * unregisters from it and drops it.
     */
    public KeyRegistry deferredRegistry;

    /**
     * Only sets flags; it closes nothing.
     */
    public void cancel() {
        log.warn("Cancel");
        this.cancelled = true;
        keepRunning = false;
    }

    /**
     * Client bytes waiting to be parsed or, for a tunnel, to go to the server; READ_BUFFER_SIZE
     * bytes long.
     */
    public SslBuffer inputBuffer;
    /**
     * Response bytes waiting to go to the client; LARGE_BUFFER_SIZE bytes long, filled by the
     * session and drained by throttledWrite.
     */
    public SslBuffer outputBuffer;
    
    /**
     * The buffers are sized from the static sizes as they are at this moment, and the throttle
     * state takes port as it is now, before reset sets it to -2.
     */
    public ClientHandler(
            int clientId,
            ProxyContext networkState, 
            RouterListener pool, 
            SocketManager connectionCloser, 
            CacheMarker manager,
            CacheTuner cacheTuner,
            ServerContext handlerRegistry,
            VpnServiceCallbacks statsSink
            ) {
        
        this.clientId = clientId;
        this.networkState = networkState;
        
        this.pool = pool;
        this.connectionCloser = connectionCloser;
        this.inputBuffer = new SslBuffer(clientId, READ_BUFFER_SIZE);
        this.outputBuffer = new SslBuffer(clientId, LARGE_BUFFER_SIZE);
        this.log = MoboLogger.INSTANCE.getLogger(getClass().getSimpleName() + clientId);
        this.manager = manager;
        
        this.clientTracker = cacheTuner;
        // The throttle reads the same tracker whose account for this clientId recycleHandler
        // removes.
        this.bandwidthThrottle = new ThrottleSelector(networkState, clientTracker);
        this.throttleState = new TransferStats(log, clientId, port, clientTracker);
        this.handlerRegistry = handlerRegistry;
        this.statsSink = statsSink;
    }
    
    public void onResponseSourceFilled(long bytes) {
        log.trace("onResponseSourceFilled: bytes={}", bytes);
    }
    
    /**
     * Logs once per request, and only while a rule limits the rate. The limit is logged as bytes
     * per second and also converted to kilobits by times 8 over 1000, so 125000 becomes 1000.
     */
    public void logThrottled(String target, HttpRequest request) {
        
        int limitKbps = bandwidthThrottle.getThrottleKbps();
        
        if (!throttleLogged && limitKbps > 0) {
            Logger log = this.log;
            log.warn(TextBuilders.newStringBuilder("id=").append(clientId)
                    .append(" Throttled request: maxKbps=").append(limitKbps * 8 / 1000)
                    .append(" maxBytesPerSecond=").append(limitKbps)
                    .append(" source=").append(port).append("/").append(hostName)
                    .append(" hostname="+target)
                    .append(" request=")
                    .append((request != null && request.getRequestLine() != null)? request.getRequestLine().toString(): "<null>").toString() );

            throttleLogged = true;
        }
    }

    /**
     * NONE while no session is active.
     */
    public ConnectionType getConnectionType() {
        return (requestHandler == null)? ConnectionType.NONE: requestHandler.getConnectionType();
    }
    
    /**
     * Domain of the active session, or null when none; it is also the throttle target when a
     * passed-through request has no parsed request.
     */
    public String getTargetUrl() {
        return (requestHandler != null)? requestHandler.getDomain(): null;
    }
    
    public int getBandwidthLimit() {
        return this.bandwidthThrottle.getThrottleKbps();
    }
    
    /** Attach the originating SocketChannel and Selector so we can write to the client
     */
    @Override
    public void register(SelectorBinding binding) throws IOException {
        
        if (otherHandlerPending) {
            registerOtherHandler();
            return;
        }
        
        log.debug("Attach key");
        
        if (clientChannel == null) {
            log.error("Register null channel");
            return;
        }
        
        this.selector = binding.selector;
        clientKey = clientChannel.register(selector, 0, this);
        
        // Only logged; registration goes on.
        if (clientKey.channel() != clientChannel) {
            log.error("key.channel() not our channel!");
        }
        
        deferredRegistry = binding.keyHandler;
        updateInterestOps();
    }
    
    /**
     * Returns the per-request fields to their starting values so the pooled object can serve a new
     * connection; the channel, the keys and closeRequested are left as they are. The value -2 in
     * port is what readRequest and createRequestHandler test before reloading the server.
     */
    public void reset() {
        port = -2;
        inputBuffer.reset();
        outputBuffer.reset();
        currentRequest = null;
        requestHandler = null;
        if (pendingRequestHandler != null) {
            log.error("Init: requestHandler2 left around!!!");
        }
        pendingRequestHandler = null;
        otherHandlerPending = false;
        parseState = new ChunkState();
        // Five minutes, 300000 ms, checked by isIdle against lastActivityMillis.
        idleTimeoutMillis = 5 * 60 * 1000;
        tunnelBytesRead = 0;
        tunnelBytesWritten = 0;
        timedOut = false;
        readyToRecycle = false;
        host = null;
        upgradeRequested = false;
        passThrough = false;
        keepRunning = true;
        cancelled = false;
        pausedFlag = null;
        throttleLogged = false;
        pipelinedRequests.clear();
        pipelineComplete = false;
        this.paused = false;
        this.selector = null;
        this.writeBlocked = false;
        this.bypassThrottle = null;

        // Clears the throttle timing and the debug counters that throttledWrite keeps between
        // writes.
        throttleState.headersDone = false;
        throttleState.bodyDone = false;
        throttleState.startTime = 0;
        throttleState.waitMillis = 0;
        throttleState.connectMillis = 0;
        throttleState.sentBytes = 0;
        throttleState.receivedBytes = 0;
        
        // Starts the idle clock at reset time, so a freshly reset handler is not idle at once.
        updateActivityTime();
    }

    public void resetHook() {}
    
    public boolean hasPipelinedRequests() {
        return !pipelinedRequests.isEmpty();
    }

    public void clearReadyToRecycle(ProxySession handler) {
        readyToRecycle = false;
    }

    /** Parse the current buffer state (from the SocketChannel read operation)
     * and start a request handler once the headers are complete.
     * 
     * @throws IOException 
     */
    public boolean readRequest() throws ParseException, IOException {
        
        if (currentRequest == null) {
            currentRequest = new HttpRequest();
        }
        InputStream inputStream = this.inputBuffer.getInputStream();
        
        boolean handlerCreated = false;
        boolean responseStarted = false;
        ProxySession reqHandler;
        
        if (inputStream != null) {
            boolean result = true;
            boolean requestRead;
            try {
                requestRead = currentRequest.addIncrementalData(inputStream, parseState, log, DefaultIncrementalBodyHandler.INSTANCE);
                // Runs only when parsing did not throw; after a ParseException the buffer is left
                // as it is.
                inputBuffer.clearBuffers();
            } catch (ParseException e1) {
                // An unparseable request is not rejected: it is marked as read, flagged
                // passThrough and given a placeholder request line so the code below still finds a
                // URL; its session later gets a null request and only writes to the client.
                log.warn("Error parsing request, passing through " + e1);
                parseState.headersRead = true;
                passThrough = true;
                currentRequest.setRequestLine(new HttpRequest.RequestLine("GET /failedRequest HTTP 1.1\r\n"));
                requestRead = true;
            }
            
            if (requestRead) {
                
                // Decides between queueing behind the current session and replacing it with a new
                // one.
                reqHandler = requestHandler;
                
                if (reqHandler != null) {
                    PassThroughHandler handler = (PassThroughHandler) reqHandler;
                    long bytesInFromNetwork = handler.bytesIn;
                    ProxySession.SessionMetrics cached = handler.responseSource;
                    long bytesInFromCache = (cached == null)? 0: cached.getBytesIn();
                    handler.logger.debug("responseStarted: bytesInFromNetwork={}, bytesInFromCache={}", bytesInFromNetwork, bytesInFromCache);
                    // True only when the request was parsed and the current handler has received
                    // nothing yet, from the network or from the cache. In that case the new request
                    // is queued behind it. Otherwise the old handler is recycled and the new
                    // request gets a fresh one.
                    responseStarted = !passThrough && bytesInFromNetwork <= 0 && bytesInFromCache <= 0;
                }
                
                if (!responseStarted) {
                    recycleHandler();
                }
                // On the pass-through path headersRead is already true, so the header checks below
                // run even without complete headers.
                if (parseState.headersRead || currentRequest.isHeadersComplete()) {
                    
                    // A token match on Connection, so a value such as keep-alive, Upgrade also
                    // counts.
                    if (TokenUtils.containsToken(currentRequest.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONNECTION), "upgrade")) {
                        upgradeRequested = true;
                    }
                    
                    // Proxy-Connection is acted on for close and then removed from the request
                    // that is forwarded.
                    String proxyConnection = currentRequest.getHeaders().getValue(HttpHeaderType.PROXY_CONNECTION);
                    if (proxyConnection != null) {
                        if (log.isDebugEnabled())
                            log.debug("PROXY-CONNECTION: " + proxyConnection);
                        
                        if (proxyConnection.equalsIgnoreCase("close")) {
                            this.closeRequested = true;
                        }
                        currentRequest.getHeaders().remove(HttpHeaderType.PROXY_CONNECTION);
                    }
                    
                    // A close from either header wins, and once set, closeRequested stays set for
                    // this handler.
                    if (!closeRequested) {
                        String connection = currentRequest.getHeaders().getValue(HttpHeaderType.CONNECTION);
                        if (connection != null) {
                            if (log.isDebugEnabled())
                                log.debug("CONNECTION: " + connection);
                            
                            if (connection.equalsIgnoreCase("close")) {
                                this.closeRequested = true;
                            }
                        }
                    }
                    
                    // While the server is not ready, the User-Agent, cut to 40 characters, becomes
                    // the label and hostName that appear in the log lines of handleAccept and
                    // logThrottled.
                    if (!networkState.getServer().isReady()) {
                        String app = currentRequest.getHeaders().getValue(HttpHeaderType.USER_AGENT);
                        if (app != null) {
                            if (app.length() > 40) {
                                app = app.substring(0, 40);
                            }
                            label = app;
                            hostName = label;
                        }
                    }
                    
                    host = currentRequest.getHeaders().getValue(HttpHeaderType.HOST);
                    
                    requestUrl = currentRequest.getHeaders().getValue(HttpHeaderType.REFERER);
                    if (requestUrl == null)
                        requestUrl = host;
                    if (requestUrl == null)
                        requestUrl = currentRequest.getRequestLine().url;
                    
                    if (log.isInfoEnabled() && (currentRequest.getHeaders().getValue(HttpHeaderType.MOBO_CAPTIVE_CHECK) != null)) {
                        log.info("Got X-Mobo-Captive-Check header on request to url: {}", currentRequest.getRequestLine().url);
                    }

                    // A validation probe is answered here with the canned 200 and never reaches a
                    // server; returning false leaves no session to register.
                    if (currentRequest.getHeaders().getValue(HttpHeaderType.MOBO_PROXY_VALIDATE) != null) {
                        if (log.isDebugEnabled())
                            log.debug("Got Proxy Test Header...");
                        outputBuffer.writeBytes(PROXY_VALIDATE_RESPONSE);
                        currentRequest = null;
                        return false;
                    }

                    // While isProxyEnabled is true, every complete request gets the 503 and is
                    // dropped without a session.
                    boolean blockingProxy = networkState.isProxyEnabled();
                    
                    if (blockingProxy) {
                        
                        log.warn("Traffic blocked");
                        
                        // We can't close the connection until the response is sent
                        outputBuffer.writeBytes(SERVICE_UNAVAILABLE_RESPONSE);
                        
                        currentRequest = null;
                        return false;
                    }
                    
                    // With persistent connections off in the global config, the forwarded request
                    // asks the server to close, unless it is an upgrade.
                    if (!MoboConfigInstance.get().getGlobal().getUsePersistentConnections() && !upgradeRequested) {
                        currentRequest.getHeaders().setValue(HttpHeaderType.CONNECTION, "close");
                    }
                    
                    // A passed-through request is not forwarded as parsed: its session gets null.
                    HttpRequest reqPass = passThrough? null: currentRequest;
                    
                    int attachedPort = port;
                    DataWhitelistAppConfig[] whiteList = MoboConfigInstance.get().getGlobal().getOptimizeAppsWhitelist();
                    boolean optimizedMode = (whiteList != null) && (whiteList.length > 0);
                    
                    // The reload happens only when an app whitelist is configured and port still
                    // holds -2 from reset.
                    if (optimizedMode && attachedPort == -2) {
                        networkState.getServer().reload();
                    }

                    // Queued requests are started later through startPipelinedRequest, from
                    // throttledWrite or onReady, once the current answer is out.
                    if (responseStarted) {
                        pipelinedRequests.add(reqPass);
                        // we are waiting for the previous request to complete to start this one
                        log.debug("Pipelined request: {}", reqPass.getHeadersString());
                    } else {
                        
                        requestHandler = createRequestHandler(reqPass, false);
                        handlerCreated = true;
                    }
                    
                    updateActivityTime();
                    result = handlerCreated;
                }
                // Reached for every complete request, so the next bytes start a new request with
                // fresh parse state.
                currentRequest = null;
                parseState = new ChunkState();
                return result;
            }
        }
        
        return false;
    }

    /**
     * Builds a session for reqPass, chooses its throttle rule and has it pull any response it
     * already holds into outputBuffer; the caller still has to register it. writeEnabled is true
     * only when called from handleDoubleTap.
     */
    public ProxySession createRequestHandler(HttpRequest reqPass, boolean writeEnabled) {

        ProxySession requestHandler = ((RequestRouter) this.pool).selectHandler(getTargetUrl(), reqPass, this.port);
        
        if (log.isDebugEnabled()) {
            log.debug("Init RequestHandler {} reqHandlerHttpRequest {}", requestHandler, reqPass);
        }
        
        if (this.port == -2) {
            networkState.getServer().reload();
        }
                
        // Upgrade, pass-through and null requests only write to the client, and the throttle rule
        // is chosen with the same flag.
        boolean writeClientOnly = reqPass == null || upgradeRequested || passThrough;
        
        // Without a request the active session's domain is the throttle target; otherwise the
        // request's host is.
        String target = (reqPass == null)? getTargetUrl(): HttpHelper.getHost(null, reqPass);
        this.bandwidthThrottle.selectRule(this.port, target, writeClientOnly);
        logThrottled(target, reqPass);
        
        requestHandler.init(
                clientId,
                this,
                outputBuffer,
                inputBuffer,
                reqPass,
                getLocalAddress(),
                this.serverKey,
                writeClientOnly,
                false,
                this.bandwidthThrottle.getThrottleKbps() > 0,
                false,
                bondMode, writeEnabled);
        
        // Fills outputBuffer from the session's response source, if it has one, before any network
        // I/O.
        requestHandler.readFromResponseSource(outputBuffer);
        
        return requestHandler;
    }
    
    /** Sends the current request through a second handler while the first one
     * is still connecting
     * 
     * @return false if the second handler could not be registered
     */
    public boolean handleDoubleTap() {
        log.debug("DT: id={} requestHandler={} selector={} requestHandler.isConnected={} requestHandler2={}", 
            clientId, requestHandler, selector, (requestHandler == null)? false: ((PassThroughHandler) requestHandler).writeEnabled, pendingRequestHandler);
        
        try {
            if (requestHandler != null && selector != null && pendingRequestHandler == null && !((PassThroughHandler) requestHandler).writeEnabled) {
            
                try {
                    // Send the same request through a second handler
                    pendingRequestHandler = createRequestHandler(requestHandler.request, true);
                    ((PassThroughHandler) pendingRequestHandler).domain = this.requestHandler.getDomain();
                    otherHandlerPending = true;
                    ((TcpServer) handlerRegistry).dispatch(this);
                    
                    log.debug("DT: id={} connectOtherNetwork: Double tap ********************************************************", clientId);
                    return true;
                } catch (Exception e) {
                    // On failure the half-built second session is recycled, and errors from that
                    // recycling are ignored.
                    log.error("Can't register {} {}", pendingRequestHandler, e);
                    try {
                        pendingRequestHandler.recycle();
                    } catch (Exception f) {}
                }
                return false;
            }
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }
    
    /**
     * Stores the key under its attached connection in the registry's keyByConnection map; a
     * missing registry or a key with no attachment is ignored.
     */
    public void deferSelf(SelectionKey key) {
      
        KeyRegistry tap = this.deferredRegistry;
        
        if (tap != null) {
            boolean done = false;
            
            ServerConnection handler = (ServerConnection) key.attachment();
            if (handler != null) {
                tap.keyByConnection.put(handler, key);
                done = true;
            }
            
            if (done) {
                log.debug("Deferred self, key={}", key);
            }
        }
    }
    
    /** Writes the buffer to the client socket and marks it read
     * 
     * @param buffer
     * @return True if the client connection is finished
     * @throws IOException If an error occurs such as the client closing the connection
     */
    public boolean throttledWrite(SslBuffer buffer) throws IOException {
        
        TransferStats throttleState = this.throttleState;
        ProxySession reqHandler = this.requestHandler;
        
        int throttleKbps = this.bandwidthThrottle.getThrottleKbps();
        Boolean ignoreThrottle = this.bypassThrottle;
        
        long sizeDelta = throttleState.pool.getSize(throttleState.capacity);
        // headerBytes holds the current nanoTime here, and it is stored back in the pool after a
        // throttled write that sent bytes.
        long time = throttleState.headerBytes = System.nanoTime();
        
        // bodyBytes is the milliseconds since the last throttled write, and cachedBytes the number
        // of bytes allowed for that time.
        throttleState.bodyBytes = (time - sizeDelta) / 1000000;
        
        long PAGE_SIZE = 2 * 1024;
        throttleState.cachedBytes = throttleKbps * throttleState.bodyBytes / 1000;

        boolean noSend = false;
        int written = 0;

        // bypassThrottle TRUE disables throttling for this write; otherwise headersDone records
        // whether a rule applies.
        if (ignoreThrottle != null && ignoreThrottle) {
            if (throttleState.log.isDebugEnabled()) {
                throttleState.log.debug("id={} Do not throttle handshake", throttleState.chunkSize);
            }
            throttleState.headersDone = false;
        } else {
            throttleState.headersDone = (throttleKbps > 0);
        }
        
        // Debug-only rate statistics start with the first throttled write: connectMillis is the
        // start, sentBytes the last report time, waitMillis the byte total and receivedBytes the
        // write count.
        if (throttleState.log.isDebugEnabled() && throttleState.headersDone) {
            if (throttleState.connectMillis == 0) {
                throttleState.connectMillis = System.currentTimeMillis();
                throttleState.waitMillis = 0;
                throttleState.receivedBytes = 0;
                throttleState.sentBytes = throttleState.connectMillis;
            }
        }
                
        // A false answer from the pool for this id also skips a throttled write, whatever the
        // time.
        boolean ok = throttleState.pool.isEnabled(throttleState.chunkSize);
        
        // Skip the write while throttled and not enough time has passed for PAGE_SIZE bytes
        if (throttleState.headersDone && (!ok || (buffer.getPendingSize() > 0 && throttleState.cachedBytes < PAGE_SIZE))) {
            noSend = true;

            if (throttleState.log.isTraceEnabled())
                throttleState.log.trace("id={} Skipping write for throttle: allowed={} remaining={} allowed={} millisSinceLastWrite={}", 
                        throttleState.chunkSize, ok, buffer.getPendingSize(), throttleState.cachedBytes, throttleState.bodyBytes );
            
            // The id is marked in the pool each time a throttled write is skipped; removeAccount
            // below drops it once a throttled write empties the buffer.
            throttleState.pool.markDirty(throttleState.chunkSize);
            
            // startTime marks the first skip in a run of skips, and bodyDone says such a run is
            // open.
            if (!throttleState.bodyDone) {
                throttleState.startTime = System.currentTimeMillis();
                throttleState.bodyDone = true;
            }
            
            // 1000 / 1000 is 1, so the thread sleeps only when under 1 ms has passed, for 1 minus
            // the elapsed milliseconds: 0 ms elapsed gives a 1 ms sleep.
            long threadWaitMillis = throttleState.bodyBytes;
            if (threadWaitMillis < 1000 / 1000) {
                threadWaitMillis = 1000 / 1000 - threadWaitMillis;
                
                if (throttleState.log.isTraceEnabled()) {
                    throttleState.log.trace("Sleeping for: " + threadWaitMillis);
                }
                
                try {
                    Thread.sleep(threadWaitMillis);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
        
        if (noSend) {
            if (throttleState.log.isTraceEnabled())
                throttleState.log.trace("id={} skip, remaining={}", throttleState.chunkSize, buffer.getPendingSize());
        } else {
            if (throttleState.bodyDone) {
                // Add the time spent waiting for the throttle to the request handler
                throttleState.startTime = System.currentTimeMillis() - throttleState.startTime;
                throttleState.bodyDone = false;
                
                if (reqHandler != null) {
                    ((PassThroughHandler) reqHandler).throttleWaitMillis += throttleState.startTime;
                }
            }
            // A throttled write sends at most the allowance, an unthrottled one everything
            // pending.
            if (throttleState.headersDone) {
                written = writeBuffer(buffer, throttleState.cachedBytes);
            } else {
                written = writeBuffer(buffer, buffer.getPendingSize());
            }
            if (throttleState.headersDone && (written > 0)) {
                // Storing the nanoTime only after bytes went out makes the next allowance count
                // from this write.
                throttleState.pool.setSize(throttleState.capacity, throttleState.headerBytes);
                if (buffer.getPendingSize() == 0)
                    throttleState.pool.removeAccount(throttleState.chunkSize);
                if (throttleState.connectMillis > 0) {
                    throttleState.waitMillis += written;
                    throttleState.receivedBytes++;
                    
                    throttleState.log.warn("id={} wrote={}", throttleState.chunkSize, written);
                    long millis = System.currentTimeMillis();
                    long inSeconds = (millis - throttleState.sentBytes);
                    // Reports about once a second; Kbps is bytes times 8 over the milliseconds
                    // since the start, so 50000 bytes in 2000 ms shows 200.
                    if (inSeconds > 1000) {
                        throttleState.log.warn("id={} totalWrites={} totalBytes={} Kbps={}", throttleState.chunkSize, throttleState.receivedBytes,
                                throttleState.waitMillis, (throttleState.waitMillis * 8) / (millis - throttleState.connectMillis));
                        throttleState.sentBytes = millis;
                    }
                }
            }
        }
        
        if (log.isTraceEnabled())
            log.trace("id={} wrote={} remaining={}", clientId, written, buffer.getPendingSize());
        
        // A write result of -1 means the client channel is done, and the caller gets true.
        if (written == -1) {
            
            if (log.isDebugEnabled())
                log.debug(TextBuilders.newStringBuilder("wrote -1 on ").append(clientChannel.socket()).toString());
        
            return true;
        } else {
            
            reqHandler = this.requestHandler;
            if (reqHandler != null) {
                // createdTime is refreshed after every write that did not return -1.
                reqHandler.createdTime = System.currentTimeMillis();
            }
        }
        
        if (log.isDebugEnabled())
            log.debug(String.format("Wrote %d to client", written));
            
        // Only once the client has taken all output does the handler refill from the session or
        // move on to a queued request.
        if (outputBuffer.getPendingSize() == 0) {
            reqHandler = this.requestHandler;
            if (reqHandler == null) {
                if (log.isDebugEnabled())
                    log.debug("Done with request");
                return true;
            }
            // The answer before a pipelined request is out: its handler makes way for the next,
            // which is registered as readFromClient registers the first.
            if (pipelineComplete) {
                pipelineComplete = false;
                recycleHandler();
                // A next session whose response source is ready is not registered, and one that
                // fails to register is recycled at once.
                if (startPipelinedRequest() && !isPending() && !requestHandler.register(selector)) {
                    recycleHandler();
                }
                return false;
            }
            
            reqHandler.readFromResponseSource(outputBuffer);
            // The server side stopped reading while the client had not taken its data; now it
            // may read the rest of the response.
            reqHandler.updateInterestOps();
        }
        
        // For a tunnel, keep track of the data sent
        recordTunnelWritten(written);
        
        return false;
    }
    
    /**
     * Counted only while the active session is a tunnel; readFromClient uses the total when the
     * client closes a tunnel.
     */
    public void recordTunnelWritten(int clientBytesWritten) {
        
        ProxySession reqHandler = this.requestHandler;
        if (reqHandler != null && ((PassThroughHandler) reqHandler).tunnel) {
            this.tunnelBytesWritten += clientBytesWritten;            
        }
    }

    public int writeBuffer(SslBuffer buffer, long max) throws IOException {
        
        // A throttled write sends at most max bytes; the rest stays pending for the next allowance.
        if (max < buffer.getPendingSize()) {
            buffer.flatten();
            // Example: with 5000 bytes pending and max 3200, the limit is set 3200 bytes past
            // dataStart, so at most 3200 bytes go out and the rest stays pending.
            buffer.getInputBuffer().limit(buffer.dataStart + (int) max);
            int written = clientChannel.write(buffer.getBuffer());
            buffer.advance(written, false);
            // The limit is put back to capacity whatever was written, so later appends see the
            // whole buffer.
            buffer.getBuffer().limit(buffer.getBuffer().capacity());
            return written;
        }
        // Otherwise the whole pending content goes through writeAll.
        return buffer.writeAll(clientChannel, log);
    }
    
    @Override
    public boolean isWritable() {
        // Writable only once the active session reports writeEnabled; handleDoubleTap uses the
        // same flag to tell that a session is still connecting.
        return requestHandler != null && ((PassThroughHandler) requestHandler).writeEnabled;
    }

    @Override
    public boolean isFinished() {
        return readyToRecycle;
    }

    /**
     * Recycles the session first, so its key is handed back into serverKey, then detaches and
     * closes the client and server sides and empties both buffers; the fields are nulled, so a
     * second call only repeats recycleHandler and the buffer resets.
     */
    @Override
    public void close() {
        recycleHandler();
        
        if (clientKey != null) {
            log.debug("Detach key");
            clientKey.attach(null);
            clientKey = null;
        }
        
        if (clientChannel != null) {
            connectionCloser.close(clientChannel);
            clientChannel = null;
        }
        
        if (serverKey != null) {
            connectionCloser.close(serverKey.channel());
            serverKey.attach(null);
            serverKey = null;
            
            log.debug("Closed serverChannel,serverKey");
        }
        
        inputBuffer.reset();
        outputBuffer.reset();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress)clientChannel.socket().getLocalSocketAddress();
    }

    /** Per-request state the server side (PassThroughHandler) keeps on its client. */
    public Boolean contentThrottled;
    public String connectionSubType;
    public String statsDomain;
    public boolean downstreamDrained;
    /**
     * When true, throttledWrite recycles the current session once its answer is written and starts
     * the next queued request.
     */
    public boolean pipelineComplete;
    public boolean retryRequested;

    public boolean isPipelined() {
        return !pipelinedRequests.isEmpty();
    }

    /** Has the worker dispatch this key again without waiting for a network event. */
    public void markReady(SelectionKey key) {
        KeyRegistry registry = this.deferredRegistry;
        if (registry != null && key != null) {
            registry.keySet.keys.add(key);
            key.selector().wakeup();
        }
    }

    public void onServerConnected(PassThroughHandler handler) {
        updateActivityTime();
    }

    public void onSourceBytes(long count) {
        updateActivityTime();
    }

    /** The request went out; the client may send more. */
    public void onDownstreamDrained() {
        // Adds read interest to whatever the client key already has; a missing or invalid key is
        // left alone.
        downstreamDrained = true;
        SelectionKey key = this.clientKey;
        if (key != null && key.isValid()) {
            key.interestOps(key.interestOps() | SelectionKey.OP_READ);
        }
    }

    /**
     * Milliseconds taken from the monotonic nanoTime clock, so changes to the wall clock do not
     * affect idle checks.
     */
    public void updateActivityTime() {
        lastActivityMillis = System.nanoTime() / 1000000;
    }

    @Override
    public boolean isIdle() {
        
        // Example: last activity at 1000 ms and now 301500 ms gives 300500, over the 300000
        // default, so the handler is idle.
        long idleTime = System.nanoTime() / 1000000 - lastActivityMillis;
        return idleTime > idleTimeoutMillis;
    }

    @Override
    public Long getTimeout() {
        // Null when no session is active.
        return (requestHandler == null)? null: requestHandler.getConnectTimeout();
    }

    @Override
    public boolean isPending() {
        // True when the session's response source is ready; readFromClient and throttledWrite do
        // not register such a session with the selector.
        ProxySession reqHandler = this.requestHandler;
        if (reqHandler != null) {
            ProxySession.SessionMetrics cached = ((PassThroughHandler) reqHandler).responseSource;
            if (cached != null && cached.isReady()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isClosed() {
        // Only the timeout flag counts here; closed channels show up as true results from
        // handleAccept instead.
        return timedOut;
    }

    @Override
    public void onTimeout() {
        
        ProxySession reqHandler = this.requestHandler;
        
        if (reqHandler != null) {
            
            PassThroughHandler handler = (PassThroughHandler) reqHandler;
            boolean remove = true;
            
            if (handler.isUsingDcp()) {
                
                // If there is a DCP connection timeout, see if we can retry
                handler.prepareForRequestRetry(
                        new DataCompressionProxyException("Connection timeout", -1),
                        true,
                        handler.ourKey);
                remove = false;
            } else {
                // Report the timeout for this server
                handler.trafficTracker.onConnectFailed(handler.serverAddress, new SocketTimeoutException());
            }
            
            if (remove) {
                timedOut = true;
            }
        }
    }

    @Override
    public void recycle() {
        if (pool != null) {
            RequestRouter router = (RequestRouter) pool;
            Logger logger = RequestRouter.LOG;
            if (logger.isDebugEnabled()) {
                logger.debug("Recycling: " + this);
            }
            synchronized (router.connectionHandlerPool) {
                if (router.connectionHandlerPool.contains(this)) {
                    logger.warn("Handler already recycled: " + this);
                } else {
                    router.connectionHandlerPool.add(this);
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("ClientHandlers created: %d, queued: %d", router.connectionCounter.intValue(),
                        router.connectionHandlerPool.size()));
            }
        }
        
        KeyRegistry so = this.deferredRegistry;
        if (so != null) {
            so.unregister(this);
            this.deferredRegistry = null;
        }
    }

    @Override
    public boolean isExpired() {
        ProxySession handler = this.requestHandler;
        
        if (handler != null) {
            PassThroughHandler reqHandler = (PassThroughHandler) handler;
            boolean timedOut = !reqHandler.writeEnabled && reqHandler.connectTime != 0;
            if (timedOut) {
                Long actualLength = reqHandler.getConnectTimeout();
                if (actualLength != null) {
                    Long millis = System.currentTimeMillis();
                    if ((millis - reqHandler.connectTime) > actualLength) {
                        if (reqHandler.logger.isDebugEnabled()) {
                            Logger log = reqHandler.logger;
                            log.debug("isConnectionTimedOut=true connectionStartTime=" + reqHandler.connectTime + " connectionTimeout=" + actualLength);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean handleAccept(SelectionKey key) {
        
        updateActivityTime();
        
        try {
            if (log.isDebugEnabled())
                log.debug("Key ops: " + key.readyOps());
            
            // an invalid key is not processed
            if (!key.isValid()) {
                // An invalid key finishes the handler only if nothing is left: no client channel
                // and no session.
                return clientChannel == null && requestHandler == null;
            }
            
            // check if this is an IO event for the client socket that 'owns' this handler
            if (key.channel() == clientChannel) {
                
                // Writing is served before reading, so pending output drains before more input is
                // parsed.
                if (key.isWritable()) {
                    if (throttledWrite(outputBuffer)) {
                        return true;
                    }
                }
                
                if (key.isReadable()) {
                    if (readFromClient(key)) {
                        return true;
                    }
                }
            } else if (requestHandler != null && key == ((PassThroughHandler) requestHandler).ourKey) {
                // The original session got an event first, so the double-tap session is dropped.
                if (pendingRequestHandler != null) {
                    pendingRequestHandler.recycle();
                    pendingRequestHandler = null;
                }
                
                requestHandler.process(key);
                
                if (requestHandler.connectionClosed) {
                    boolean tunnelRequest;
                    
                    if (log.isDebugEnabled())
                        log.debug("Complete RequestHandler " + requestHandler);
                    
                    tunnelRequest = ((PassThroughHandler) requestHandler).tunnel;
                    
                    // connectionClosed is true in this branch, so a connection that is not a
                    // tunnel ends as soon as outputBuffer is empty.
                    closeRequested = requestHandler.connectionClosed;
                    recycleHandler();
                    
                    if (clientKey == null) {
                        // The client disappeared
                        return true;
                    }

                    if (tunnelRequest) {
                        return true;
                    }
                    
                    if (closeRequested) {
                        if (outputBuffer.getPendingSize() == 0) {
                            return true;
                        }
                        // Else wait for the client to read the data
                    } 
                }
            } else if (pendingRequestHandler != null && key == ((PassThroughHandler) pendingRequestHandler).ourKey) {
                
                requestHandler.recycle();
                requestHandler = pendingRequestHandler;
                pendingRequestHandler = null;
                requestHandler.process(key);
            } else {
                // Keys matching neither the client channel nor a session are detached and
                // otherwise ignored.
                log.error("Orphan key: channel " + key.channel());
                key.attach(null);
            }
            // Interest is recomputed after every event that did not end the handler; a missing key
            // throws ClosedChannelException, which is caught below as finished.
            updateInterestOps();
            
        } catch (ClosedChannelException ex) {
            // Each of these failures ends the handler by returning true.
            log.warn("Channel was closed by client or server.");
            // key is closed
            return true;
        } catch (SocketException ex) {
            log.warn("Socket was closed by client or server.", ex);
            return true;
        } catch (CancelledKeyException ex) {
            log.warn("Key was cancelled.");
            // key is closed
            return true;
        } catch (IOException ex) {
            log.error("Could not process: app={} server={} cause={}", label, getTargetUrl(), ex.getMessage());
            return true;
        } catch (ParseException ex) {
            log.warn("Could not parse Http Request.", ex);
            return true;
        }
        
        // After a handled event the handler is finished only when both the client channel and the
        // session are gone.
        if (clientChannel == null && requestHandler == null)
            return true;
        
        return false;
    }
    
    /**
     * Read interest needs free input space and an open input side; write interest needs pending
     * output and an open output side; when neither holds, the key gets no interest.
     */
    public void updateInterestOps() throws ClosedChannelException, CancelledKeyException, ClosedSelectorException {

        if (clientKey == null || !clientKey.isValid() || clientChannel == null)
        {
            log.debug("register null key");
            throw new ClosedChannelException();
        }
        
        int interestOps = 0;            

        if (inputBuffer.getFreeSpace() > 0 && !clientChannel.socket().isInputShutdown())
            interestOps |= SelectionKey.OP_READ;
        
        if (outputBuffer.getPendingSize() > 0 && !clientChannel.socket().isOutputShutdown())
            interestOps |= SelectionKey.OP_WRITE;
        
        clientKey.interestOps(interestOps);       // throws CancelledKeyException      
        if (log.isDebugEnabled())
            log.debug("clientChannel registered for: " + interestOps);
    }
    
    /**
     * Returns true only at end of stream; every other read returns false.
     */
    public final boolean readFromClient(final SelectionKey key) throws IOException, ParseException, ClosedChannelException {
        
        boolean clientRead;
        ProxySession reqHandler;
        
        log.debug("Reading");

        int clientBytesRead;
        try {
            clientBytesRead = inputBuffer.readRaw(clientChannel);
        } finally {
            // setReading(false) runs in finally, so the buffer leaves reading mode even when
            // readRaw throws.
            inputBuffer.setReading(false);
        }
        
        if (log.isDebugEnabled())
            log.debug(String.format("Read %d from client", clientBytesRead));
        
        if (clientBytesRead == -1) {
            
            reqHandler = this.requestHandler;            
            
            // A tunnel closed by the client before it sent anything updates the white list
            if (reqHandler != null && ((PassThroughHandler) reqHandler).tunnel && manager != null && tunnelBytesWritten > 0) {
                // Blacklisted hosts are only logged; otherwise fallbackConnect decides whether the
                // host leaves or joins the white list.
                if (tunnelBytesRead == 0) {
                    String hostName = reqHandler.getDomain();
                    boolean removeFromWhitelist = ((PassThroughHandler) this.requestHandler).fallbackConnect; 
                    RequestRouter flm = (RequestRouter) manager;
                    Logger log = RequestRouter.LOG;
                    log.warn("Client closed after connect response: " + hostName);
                    if (flm.blackList.contains(hostName)) {
                        log.warn("Blacklisted: " + hostName);
                    } else {
                        if (removeFromWhitelist) {
                            log.warn("Removing from whitelist: " + hostName);
                            flm.whiteList.remove(hostName);
                        } else {
                            log.warn("Whitelisting: " + hostName);
                            flm.whiteList.add(hostName);
                        }
                    }
                    flm.logWhiteBlackLists();
                }
            }
            // Client closed the connection
            return true;
        }
        
        reqHandler = this.requestHandler;
        if (reqHandler != null && ((PassThroughHandler) reqHandler).tunnel) {
            // tunnelBytesRead grows by what is pending in the input buffer after this read.
            this.tunnelBytesRead = tunnelBytesRead + inputBuffer.getPendingSize();
            
            if (log.isDebugEnabled()) {
                log.debug(TextBuilders.newStringBuilder("Tunnelled bytes read: ").append(tunnelBytesRead).toString());
            }
            // The bytes wait in the handler's downstream buffer until its server side is writable.
            reqHandler.updateInterestOps();
        } else {
            clientRead = readRequest();
            // A handler that cannot register with the selector is recycled right away, so no
            // unregistered handler is left active. One serving from the cache needs no server.
            if (clientRead && !isPending() && !requestHandler.register(key.selector())) {
                recycleHandler();
            }
        }
        
        return false;
    }
    
    @Override
    public void onIdle() {
        // An idle client loses its session but keeps its channel.
        this.paused = false;
        
        recycleHandler();
    }
    
    /**
     * The session's recycle returns its server key, which becomes serverKey and is detached before
     * the session goes back to the router pool. A pending double-tap session is recycled too and
     * the input buffer is emptied. Exceptions are logged at info and not rethrown.
     */
    public void recycleHandler() {
        try {
            clientTracker.removeAccount(clientId);
            
            if (requestHandler != null) {
                log.debug("id={} recycling requestHandler", clientId);
                SelectionKey reqHandlerKey = requestHandler.recycle();

                // Only a warning: the old key's channel is still open, has no attachment and
                // differs from the key returned now.
                if (serverKey != null && serverKey.channel() != null && serverKey.channel().isOpen() 
                				&& reqHandlerKey != null 
                				&& serverKey.channel() != reqHandlerKey.channel() 
                				&& serverKey.attachment() == null) {
                	log.warn("Leaking key1: was {} now {}", serverKey.channel(), reqHandlerKey.channel());
                }
                
                serverKey = reqHandlerKey;
                
                // Detach this handler from the key, if it is still valid
                if (serverKey != null && serverKey.isValid()) {
                    serverKey.attach(null);
                }
                
                // Handler no longer active
                ProxySession oldRequestHandler = requestHandler;
                requestHandler = null;

                if (pool != null) {
                    ((RequestRouter) pool).recycleHandler(oldRequestHandler);
                }
            }
            if (pendingRequestHandler != null) {
                log.debug("id={} recycling requestHandler2", clientId);
                pendingRequestHandler.recycle();
                pendingRequestHandler = null;
            }
            if (inputBuffer != null) {
                inputBuffer.reset();
            }
        } catch (Exception e) {
            log.info("Error recycling RequestHandler", e);
        }
    }

    /**
     * Registers the double-tap session on the stored selector; the flag is cleared even when there
     * is no such session.
     */
    public void registerOtherHandler() throws IOException {

        if (pendingRequestHandler != null) {
            log.warn("id={} registering other request handler", this.clientId);
            pendingRequestHandler.register(selector);
        }
        otherHandlerPending = false;
    }

    /**
     * Starts the oldest queued request only when the client has no pending output and no session
     * is active. Unlike createRequestHandler, the session may also write to the server, its
     * throttle rule uses the request's host, and it does not read from a response source here; the
     * caller registers it.
     */
    public boolean startPipelinedRequest() {

        if (outputBuffer.getPendingSize() == 0 && requestHandler == null && !pipelinedRequests.isEmpty()) {
            
            HttpRequest req = pipelinedRequests.poll();
            
            if (req != null) {
                log.debug("Pipelined request complete, next request {}", req.getHeadersString());
                
                requestHandler = ((RequestRouter) pool).selectHandler(getTargetUrl(), req, port);
                log.debug("Init RequestHandler {}", requestHandler);
                
                bandwidthThrottle.selectRule(port, HttpHelper.getHost(null, req), false);
                logThrottled(null, req);
                requestHandler.init(
                		clientId, 
                		this,
                		outputBuffer,
                		inputBuffer,
                		req, 
                		getLocalAddress(), 
                		serverKey,
                		false,
                		false,
                		bandwidthThrottle.getThrottleKbps() > 0,
                		false,
                		bondMode,
                		false);
                
                updateActivityTime();
                return true;
            }
        }        
        return false;
    }

    @Override
    public boolean isReadable() {
        return clientChannel != null;
    }

    @Override
    public void onReady() {
        // Tries the next queued request; the result is ignored and the new session is not
        // registered here.
        startPipelinedRequest();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isKeepOpen() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return this.paused;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        // Null, and this is what sessions receive as their local address in init.
        return null;
    }

    @Override
    public int getBacklog() {
        return 6;
    }

    @Override
    public String toString() {
        // Same form as the logger name, e.g. ClientHandler7.
        return this.getClass().getSimpleName() + clientId;
    }
}
