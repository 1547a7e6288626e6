/*
 * Sends each intercepted DNS query out over the cellular and the wifi UDP readers at once, or over
 * a default reader on the current network when neither is running, and passes only the first reply
 * back to the client. sendDnsQuery registers the query in dnsMap and rewrites its DNS ID. Replies
 * from every reader reach handleIncomingPacket, which looks up that ID, restores the client's ID,
 * forwards the winner and records per-network latency. Per-reader unanswered counters drive
 * checkReader and restartReader, ConnectionObserver callbacks start and stop readers as networks
 * change, and answers that name a blacklisted domain are held back for blockDomain.
 */
package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.ClientController;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.vpnserver.UDPChannelReader;
import com.velledex.web.net.InetHelper;

import app.agent.EffectiveBitrateConfig;
import app.cache.blacklist.BlacklistManager;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.DormancyController;
import app.cache.manager.VpnServiceCallbacks;
import app.channelserver.SocketEndpoint;
import app.channelserver.SocketManager;
import app.di.MelvinorSettings;
import app.dns.heartbeat.DnsHeartbeat;
import app.dns.heartbeat.PendingRequests;
import app.network.captiveprobe.ConnectionObserver;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.SessionListener;
import app.network.captiveprobe.ThrottleSelector;
import app.packet.ip.Packet;
import app.preferences.Assertions;
import app.preferences.StringUtils;
import app.preferences.Transformer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * Routes DNS queries out over both the wifi and the cell reader and forwards the first response.
 * Only used for UDP port 53
 */
public class DnsRouter extends SocketEndpoint implements DnsService, DnsConnector,
        ConnectionObserver
{
    /**
     * Address given as the source of queries from handlePacket and returned by getRemoteAddress;
     * it is also passed to every reader as it is built.
     */
    public final InetSocketAddress primaryServer;
    /**
     * Configured DNS servers; the first entry is the destination in handlePacket and the local
     * address of this endpoint, so an empty list fails on those paths.
     */
    public final List<InetSocketAddress> dnsServers;
    /**
     * When true, readers use dnsServers instead of the servers the network reports, and
     * sendViaReader redirects queries whose requested server is not in that list.
     */
    public final boolean explicitDns;

    public final BlacklistManager domainFilter;

    public UDPChannelReader cellReader;
    /**
     * True when the cell reader is a fallback on the current network; onDisconnected then leaves
     * it running and onAddresses may ignore updates for it.
     */
    public boolean cellDummy;
    public UDPChannelReader wifiReader;
    public boolean wifiDummy;
    public UDPChannelReader defaultReader;
    public VpnController addressProvider;
    public ProxyContext networkState;
    public SessionListener statsTracker;
    /**
     * Table of in-flight queries keyed by the DNS ID written into the outgoing packet; a reply's
     * ID is looked up here to find the client and its original ID.
     */
    public final PendingRequests dnsMap = new PendingRequests();
    /**
     * Query names per rewritten ID, filled only while debug logging is on and read by logDnsState;
     * every access locks on the map itself.
     */
    public final Map<Integer, List<String>> pendingQueries = new HashMap<>();
    /**
     * Parsed replies that named a managed domain, keyed by host name and guarded by pendingLock;
     * blockDomain takes one out to answer it with NXDOMAIN.
     */
    public Map<String, Message> pendingMessages = new HashMap<>();
    public final Object pendingLock = new Object();
    /**
     * Makes the status reporter hear about only the first DNS error other than NXDOMAIN, not every
     * failing reply.
     */
    public boolean dnsErrorReported = false;
    /**
     * One flag per connection type, indexed by ordinal; restartReader sets a flag with getAndSet
     * so that only one connectivity check per type starts while the flag stays set.
     */
    public AtomicBoolean[] recreating = { new AtomicBoolean(false), new AtomicBoolean(false)};
    public final SocketManager socketContext;
    public final VpnServiceCallbacks statusReporter;
    public final ClientController clientController;
    public final DnsHeartbeat heartbeat;
    public final MelvinorSettings networkMonitor;

    /**
     * Null until shouldStartReader first reads the optimization setting; onAddresses reloads it on
     * every address update.
     */
    public Boolean bondingEnabled;
    /**
     * Per-network address caches filled lazily by getValidAddress and emptied by
     * clearAddressCache, both under addressLock.
     */
    public VpnController.ValidAddress wifiAddress;
    public VpnController.ValidAddress cellAddress;
    public final Object addressLock = new Object();
    /**
     * Recreate limit read once from configuration; once a reader has been rebound this many times,
     * restartReader runs a connectivity check instead of rebinding again.
     */
    public final int maxReaderRecreates;

    /**
     * Round-trip time of the latest reply on each network: receive time minus that network's send
     * time stored in the request.
     */
    public long wifiLatencyMs;
    public long cellLatencyMs;
    /**
     * Holds the send time of the oldest query on cell that has not been answered yet; any cell
     * reply resets it to 0, so sendDnsQuery can report how long the network has been waiting.
     */
    public long lastCellSentMs; // time this stream last sent data on cell, 0 for none
    public long lastWifiSentMs; // time this stream last sent data on wifi, 0 for none
    /**
     * Volatile because the heartbeat's dormant check reads it; heartbeat queries leave it
     * unchanged, so only real client traffic marks wifi as busy.
     */
    public volatile long lastWifiDataMs; // time we last sent data with Wifi, not including heartbeats
    /**
     * Addresses from A and AAAA answers for throttled domains, keyed by their text form; entries
     * are swept by trackBandwidthIps once they report expiry.
     */
    public final ConcurrentHashMap<String, InetHelper.TimedAddress> managedIps = new ConcurrentHashMap<>();
    /**
     * Starts at Long.MAX_VALUE, so collectStats in handleIncomingPacket stays false until a real
     * memory figure has been set.
     */
    public long availableMemory = Long.MAX_VALUE; // set by the packet manager
    public final ThrottleSelector routes;
    public final boolean deferPackets;
    public final double memoryThresholdMb;
    /**
     * Time of the last expiry sweep of managedIps; at 0 the first call to trackBandwidthIps always
     * runs a sweep.
     */
    public long lastBandwidthCheckMs = 0;
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DnsRouter.class.getSimpleName());

    public DnsRouter(
            int id,
            final InetSocketAddress primaryServer,
            final List<InetSocketAddress> dnsServers,
            final boolean explicitDns,
            SocketManager socketManager,
            final VpnController addressProvider,
            final ProxyContext networkState,
            final SessionListener serverTracker,
            final BlacklistManager domainFilter,
            final DormancyController dormapper,
            final ConnectionStateManager connectionState,
            final VpnServiceCallbacks statusReporter,
            final ClientController clientController,
            final MelvinorSettings networkMonitor)
    {
        // The collaborators are assigned before any reader is built, because createReader and
        // getBestServerAddress read addressProvider, networkState and statsTracker, and
        // notifyConnectivity reads statusReporter.
        this.domainFilter = domainFilter;
        this.addressProvider = addressProvider;
        this.networkState = networkState;
        this.statsTracker = serverTracker;

        this.primaryServer = primaryServer;
        this.dnsServers = dnsServers;
        this.explicitDns = explicitDns;
        this.socketContext = socketManager;
        this.statusReporter = statusReporter;
        this.clientController = clientController;

        // Reports both networks to the status reporter as a starting state before either reader
        // exists.
        notifyConnectivity(ConnectionType.WIFI);
        notifyConnectivity(ConnectionType.CELLULAR);

        maxReaderRecreates = MoboConfigInstance.get().getGlobal().getVpn().getMaxDnsReaderRecreates();

        try {
            // Builds the cell reader bound to the best cellular server; its listener feeds replies
            // into handleIncomingPacket tagged as cellular.
            cellReader = createReader(id, primaryServer, dnsServers, socketManager, dormapper,
                    connectionState,
                    ConnectionType.CELLULAR, new CellularUdpListener(this));
        } catch (RuntimeException e) {
            LOG.warn("Error creating cell reader", e);
            // An IllegalStateException while creating a reader falls back to a reader on the
            // current network. The dummy flag keeps onDisconnected from stopping it. Any other
            // RuntimeException aborts construction.
            if (e instanceof IllegalStateException) {
                cellReader =
                        createDummyReader(id, socketManager, dormapper, connectionState, ConnectionType.CELLULAR);
                cellDummy = true;
            } else {
                throw e;
            }
        }
        try {
            // Builds the wifi reader in the same way, with the same fallback to a dummy reader
            // when an IllegalStateException is thrown.
            wifiReader = createReader(id, primaryServer, dnsServers, socketManager, dormapper, connectionState,
                    ConnectionType.WIFI, new WifiUdpListener(this));
        } catch (RuntimeException e) {
            LOG.warn("Error creating wifi reader", e);
            if (e instanceof IllegalStateException) {
                wifiReader =
                        createDummyReader(id, socketManager, dormapper, connectionState, ConnectionType.WIFI);
                wifiDummy = true;
            } else {
                throw e;
            }
        }

        // The default reader is always created; sendDnsQuery uses it when neither the cell nor the
        // wifi reader is running.
        defaultReader = createDefaultReader(id, socketManager, dormapper, connectionState);
        try {
            InetAddress.getByAddress(new byte []{8, 8, 8, 8});
        } catch (UnknownHostException ignore) {
        }
        dnsErrorReported = false;

        // The heartbeat is created here but is only started in start(), once the readers are set
        // up.
        heartbeat = new DnsHeartbeat(serverTracker, addressProvider, statusReporter);
        this.networkMonitor = networkMonitor;
        this.routes = new ThrottleSelector(networkState, networkState.getStats());
        // These two settings decide whether handleIncomingPacket parses replies to track
        // bandwidth-managed addresses.
        deferPackets = MoboConfigInstance.get().getGlobal().getVpn().getDeferredPacketConfig().isDeferPackets();
        memoryThresholdMb = MoboConfigInstance.get().getGlobal().getPacketTunnel().getHighAvailableMemory();
    }

    /**
     * Called for each reader before every query. It skips readers that should not run on this
     * network, restarts a stopped reader that the network supports, and counts the query as
     * unanswered until a reply resets the count.
     */
    public void checkReader(final UDPChannelReader reader, final InetSocketAddress localAddress) throws IOException {
        // Readers on an inactive network are not checked or counted while bonding is off.
        if (!shouldStartReader(reader.connectionType, false)) {
            return;
        }
        // Verify running
        if (!reader.isRunning) {
            if (!statsTracker.isSupported(reader.connectionType)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("{} reader not running, not checking", reader.connectionType);
                }
                return;
            }
            LOG.warn("{} reader not running, attempting to start", reader.connectionType);
            // Rebinds with false before starting, so the reader gets a fresh socket before it is
            // started again.
            reader.rebind(false);
            reader.start();
        }
        // The counter rises with each query sent and resetUnanswered sets it to 0 on any reply, so
        // it counts the queries in a row that got no answer.
        int unansweredCount = reader.stats.unansweredCount.incrementAndGet();
        // At 50 unanswered the reader is restarted at once. From 11 to 49 it is restarted only if
        // nothing was sent for more than 10 s; for example 12 unanswered with the last send 15 s
        // ago restarts with threshold 10.
        if (unansweredCount >= 50) {
            LOG.warn(reader.connectionType + ": Exceeded MAX consecutive unanswered " + unansweredCount);
            restartReader(reader, localAddress, 50);
        } else if (unansweredCount > 10) {
            if (System.currentTimeMillis() - reader.stats.lastSentMs > 10000) {
                LOG.warn(reader.connectionType +
                        ": Exceeded MIN consecutive unanswered " + unansweredCount + " last=" + reader.stats.lastSentMs);
                restartReader(reader, localAddress, 10);
            }
        }
    }

    /**
     * Removes any pending queries for a blocked host, sends a response with a NXDOMAIN
     * error.
     */
    public void blockDomain(final String host) {
        // Runs on its own thread, so the caller, which can be the synchronized
        // handleIncomingPacket, does not wait for the NXDOMAIN reply or for blockHost.
        LOG.warn("Blocking domain " + host);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = null;
                synchronized(pendingLock) {
                    // Removing the held reply under pendingLock lets only one caller answer a
                    // given host.
                    message = pendingMessages.remove(host);
                }
                if (message != null) {
                    // The held reply was parsed before its ID was restored, so its header still
                    // has the rewritten ID that keys dnsMap.
                    int pendingId = message.getHeader().getID();
                    PendingRequests.Request queued = dnsMap.take(pendingId); // may be null
                    if (queued != null) {
                        // Putting back the client's original ID and setting NXDOMAIN turns the
                        // held reply into a refusal the client can match to its query.
                        message.getHeader().setID(queued.transactionId);
                        message.getHeader().setRcode(Rcode.NXDOMAIN);
                        sendResponse(queued, message.toWire());
                    }
                }
                // The host is blocked whether or not a held reply was found.
                domainFilter.blockHost(host);
            }
        }).start();
    }

    // Each reader answers on its own thread: one answer at a time, so only the first of a race is forwarded.
    private synchronized void handleIncomingPacket(final ByteBuffer buffer, ConnectionType connType)
            throws IOException
    {
        // Check the answers for a managed domain
        boolean isManagedDomain = false;
        // hostName and message stay null unless the blacklist is on and an answer name matches.
        String hostName = null;
        Message message = null;
        if (domainFilter.isBlacklistEnabled()) {
            try {
                // Parses the whole backing array of the buffer to look for a managed name among
                // the answer records.
                message = new Message(buffer.array());
                Record[] answers = message.getSectionArray(Section.ANSWER);
                if (answers != null) {
                    for (Record answer : answers) {
                        String hname = answer.getName().toString(true);
                        // The first answer whose name the filter reports as blockable marks the
                        // whole reply as managed; later answers are not examined.
                        if (domainFilter.shouldBlock(hname, true)) {
                            isManagedDomain = true;
                            hostName = hname;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                LOG.warn("Error parsing DNS message", e);
            }
        }

        // A managed reply is stored in pendingMessages and is not forwarded here; blockDomain
        // answers it if the user blocked the host.
        if (isManagedDomain) {
            Message existing = null;
            synchronized(pendingLock) {
                // put returns the earlier held reply for the same host, so existing is null only
                // the first time the host is seen.
                existing = pendingMessages.put(hostName, message);
            }
            if (domainFilter.isBlockedHost(hostName)) {
                LOG.warn("User blocked domain: " + hostName);
                blockDomain(hostName);
            } else if (existing == null && networkState != null) {
                // Note the managed host, with no setting yet
                networkState.putSetting( hostName, null);
            }
        } else if (buffer.remaining() < 4) {
            // getInt(0) below reads four bytes, so shorter packets are rejected before the lookup.
            LOG.error("Invalid DNS packet: len={}", buffer.remaining());
        } else {
            // The unsigned shift keeps the top two bytes as a positive 16-bit DNS ID; bytes 0xAB
            // 0xCD give 0xABCD, which is 43981, with no sign bit carried over.
            int transactionId = buffer.getInt(0) >>> 16;
            // No match means a reply to a query this router did not send, or one already removed
            // from dnsMap; such packets are dropped silently.
            PendingRequests.Request dnsData = dnsMap.get(transactionId);
            if (dnsData != null) {
                // restore original transaction id
                buffer.putShort(0, (short) dnsData.transactionId);
                // wifi replies set deadline and cell replies set receivedAt, so both are still 0
                // only for the first reply to arrive; a later reply skips forwarding but still has
                // its latency recorded below.
                if (dnsData.deadline == 0 && dnsData.receivedAt == 0) {
                    // The tcp flag of a request marks a heartbeat query, as onHeartbeat passes its
                    // heartbeat argument there.
                    final boolean isTCP = dnsData.tcp;
                    final int lid = dnsData.transactionId;
                    final int rid = dnsData.sourcePort;
                    // Parsing and IP tracking run only with deferPackets on and the available
                    // memory that the packet manager last measured below the memory threshold.
                    boolean collectStats = deferPackets && availableMemory < memoryThresholdMb;

                    /* Log DNS response */
                    if (LOG.isDebugEnabled() || Assertions.DEBUG || collectStats ) {  // for debugging
                        try {
                            message = new Message(buffer.array());
                            Header hdr = message.getHeader();
                            if (hdr.getRcode() == Rcode.NOERROR) {
                                Record[] answer = message.getSectionArray(Section.ANSWER);
                                if (answer != null && answer.length > 0) {
                                    for (Record a : answer) {
                                        LOG.debug("DNS: lid={} rid={}, answer: {}",
                                                dnsData.transactionId, dnsData.sourcePort, a);
                                    }
                                } else {
                                    LOG.warn("DNS: lid={} rid={}, no answers",
                                            dnsData.transactionId, dnsData.sourcePort);
                                }
                            } else {
                                // A non-zero rcode is logged; only the first error other than
                                // NXDOMAIN is sent to the status reporter, using the network's
                                // ordinal plus 100 as the flag.
                                int rcode = message.getHeader().getRcode();
                                LOG.warn("DNS: lid={} rid={} rcode={}/{}",
                                        lid, rid, Rcode.string(rcode), rcode);
                                if (!dnsErrorReported && rcode != Rcode.NOERROR &&
                                        rcode != Rcode.NXDOMAIN) {
                                    dnsErrorReported = true;
                                    if (statusReporter != null) {
                                        statusReporter.updateFlags(
                                                connType.ordinal() + 100,
                                                "Secure Business Error",
                                                String.format("DNS response: %s/%d", Rcode.string(rcode), rcode),
                                                true, true);
                                    }
                                }
                            }
                            if (collectStats) {
                                // Track bandwidth managed IPs in this response
                                trackBandwidthIps(message);
                            }
                        } catch (IOException e) {
                            LOG.error("Error parsing DNS response", e);
                        }
                    }

                    // Send the first response via the reader it arrived on; later ones are dropped
                    switch (connType) {
                    // raceWon marks the reader whose reply got to the client first for this query.
                    case WIFI:
                        wifiReader.log.trace("DT: DNS lookup race won by {}", wifiReader.connectionType);
                        wifiReader.raceWon = true;

                        // Heartbeat replies go to the heartbeat checker and the reader instead of
                        // to a client.
                        if (isTCP) {
                            LOG.debug("Heartbeat response, skipping write to client");
                            heartbeat.checkResponse(buffer);
                            wifiReader.handleHeartbeatResponse(dnsData.destinationAddress,
                                    buffer);
                        } else {
                            wifiReader.writeToClient(dnsData.destinationAddress, dnsData.sourceAddress, buffer);
                        }
                        break;
                    case CELLULAR:
                        cellReader.log.trace("DT: DNS lookup race won by {}", cellReader.connectionType);
                        cellReader.raceWon = true;

                        if (isTCP) {
                            LOG.debug("Heartbeat response, skipping write to client");
                            heartbeat.checkResponse(buffer);
                            cellReader.handleHeartbeatResponse(dnsData.destinationAddress,
                                    buffer);
                        } else {
                            cellReader.writeToClient(dnsData.destinationAddress, dnsData.sourceAddress, buffer);
                        }
                        break;
                    default:
                        // Replies tagged NONE come from the default reader and go back through it.
                        defaultReader.writeToClient(dnsData.destinationAddress, dnsData.sourceAddress, buffer);
                        break;
                    }
                }

                // Runs for every matched reply, including losers of the race, so both networks
                // have their latency measured and their unanswered counters reset.
                switch (connType) {
                case WIFI:
                    resetUnanswered(wifiReader);
                    dnsData.deadline = System.currentTimeMillis();
                    // Example: wifi send at 1000 ms and reply at 1040 ms give wifiLatencyMs of 40.
                    wifiLatencyMs = dnsData.deadline - dnsData.lastActivityAt;

                    LOG.debug("DNS: Wifi lid={} rid={} time={} {}<-{} << {}<-{} lastWifiSent={}",
                            dnsData.transactionId, dnsData.sourcePort, wifiLatencyMs,
                            dnsData.sourceAddress, dnsData.destinationAddress,
                            wifiReader.localAddressOutside, wifiReader.serverAddress, lastWifiSentMs);
                    // Any wifi reply clears the oldest unanswered send time, so the next query
                    // starts a new waiting period.
                    lastWifiSentMs = 0;

                    statsTracker.recordBytesIn(ConnectionType.WIFI, wifiLatencyMs);
                    break;
                case CELLULAR:
                    resetUnanswered(cellReader);
                    dnsData.receivedAt = System.currentTimeMillis();
                    // cellLatencyMs uses sentAt, the cell send time, just as wifi uses
                    // lastActivityAt.
                    cellLatencyMs = dnsData.receivedAt - dnsData.sentAt;
                    LOG.debug("DNS: Cell lid={} rid={} time={} {}<-{} << {}<-{} lastCellSent={}",
                            dnsData.transactionId, dnsData.sourcePort, cellLatencyMs,
                            dnsData.sourceAddress, dnsData.destinationAddress,
                            cellReader.localAddressOutside, cellReader.serverAddress, lastCellSentMs);
                    lastCellSentMs = 0;

                    statsTracker.recordBytesIn(ConnectionType.CELLULAR, cellLatencyMs);
                    break;
                default:
                    break;
                }

                // When the table reports that it has taken the entry, the query names logged under
                // its ID are dropped as well.
                if (dnsMap.take(dnsData)) {
                    LOG.debug("DNS: removed route lid={} rid={}",
                            dnsData.transactionId, dnsData.sourcePort);
                    synchronized(pendingQueries) {
                        pendingQueries.remove(dnsData.sourcePort);
                    }
                }
            }
        }
    }

    /**
     * Runs only when collectStats is set. It records the A and AAAA answers of a reply whose
     * question matches a throttle rule, then sweeps out expired addresses at most once a minute.
     */
    public void trackBandwidthIps(Message message) {
        Record[] questions = message.getSectionArray(Section.QUESTION);
        boolean logIps = false;
        String matchedDomain = null;
        // With no questions nothing is added, but the expiry sweep below still runs.
        if (questions.length > 0) {
            // Only track IPs of domains matching a throttle rule
            for (Record question : questions) {
                // After the loops matchedDomain holds the matching question name if one matched;
                // it is logged with each address.
                matchedDomain = question.getName().toString(true);
                List<EffectiveBitrateConfig> rules = routes.ruleSource.listEntries();
                for (EffectiveBitrateConfig rule : rules) {
                    List<Pattern> hosts = rule.throttledDomains;
                    if (hosts.size() > 0) {
                        for (Pattern match : hosts) {
                            Matcher matcher = match.matcher(matchedDomain);
                            // matches() needs the pattern to cover the whole name, not just a part
                            // of it.
                            if (matcher.matches()) {
                                logIps = true;
                                break;
                            }
                        }
                    }
                    // The checks of logIps stop all three loops at the first rule that matches.
                    if (logIps) {
                        break;
                    }
                }
                if (logIps) {
                    break;
                }
            }
            if (logIps) {
                // Track IPs of the matched domain
                Record[] responses = message.getSectionArray(Section.ANSWER);
                for (Record response : responses) {
                    // Only address records are tracked; CNAME and other answer types are skipped.
                    if (response instanceof ARecord || response instanceof AAAARecord) {
                        String address = response.rdataToString();
                        LOG.info("Adding bandwidth managed IP: {}/{}:{}", matchedDomain, address, response.getTTL());
                        // Keyed by address text, so the same address from a later reply replaces
                        // the entry and its TTL.
                        managedIps.put(address, new InetHelper.TimedAddress(address, response.getTTL()));
                    }
                }
            }
        }
        // Example: lastBandwidthCheckMs of 0 makes the first call sweep; a call 30 s after that
        // does not, and one 61 s after does.
        if (System.currentTimeMillis() - 60000 > lastBandwidthCheckMs) {
            lastBandwidthCheckMs = System.currentTimeMillis();
            // The sweep uses the iterator's remove so entries can be dropped while walking the
            // concurrent map.
            for (Iterator<Map.Entry<String, InetHelper.TimedAddress>> it = managedIps.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, InetHelper.TimedAddress> e = it.next();
                InetHelper.TimedAddress managedIp = e.getValue();
                if (managedIp.isExpired()) {
                    LOG.info("Removing bandwidth managed IP: {}", managedIp.host);
                    it.remove();
                }
            }
        }
    }

    public void notifyConnectivity(ConnectionType type) {
        if (statusReporter != null) {
            // The state passed is the network's ordinal plus 100, the same numbering used for DNS
            // error flags.
            statusReporter.setState(type.ordinal() + 100);
        }
    }

    /**
     * Emptying a cache makes the next getValidAddress for that network ask the address provider
     * again.
     */
    public final void clearAddressCache(ConnectionType connectionType) {
        synchronized (addressLock) {
            if (connectionType == ConnectionType.CELLULAR) {
                cellAddress = null;
            } else if (connectionType == ConnectionType.WIFI) {
                wifiAddress = null;
            }
        }
    }

    /**
     * Does nothing unless debug logging is on; it prints dnsMap and the query names still pending
     * per ID.
     */
    public void logDnsState() {
        if (LOG.isDebugEnabled()) {
            // Log current DNS state
            dnsMap.logContents();
            synchronized (pendingQueries) {
                // Iterates while holding the map's own lock, which keeps sendDnsQuery and
                // handleIncomingPacket from changing it meanwhile.
                for (Integer sourcePort : pendingQueries.keySet()) {
                    LOG.debug("dnsMap: rid={}, queries={}", sourcePort,
                            Arrays.toString(pendingQueries.get(sourcePort).toArray(new String[0])));
                }
            }
        }
    }

    /**
     * Picks one server for a network: the first IPv4 server if the network has an IPv4 address, or
     * else the first IPv6 server if it has IPv6, or else the first in the list.
     */
    public InetSocketAddress getBestServerAddress(ConnectionType connectionType, List<InetSocketAddress> dnsServers) {
        VpnController.ValidAddress addresses = getValidAddress(connectionType);

        LOG.warn("getBestServerAddress: connectionType=" +
                connectionType + " addresses=" + addresses);
        InetSocketAddress best = null;
        for (InetSocketAddress server : dnsServers) {
            // Returns on the first IPv4 match; IPv6 servers are kept only as a fallback while no
            // IPv4 server has turned up.
            if (server.getAddress() instanceof Inet4Address && addresses.hasIpv4Address()) {
                LOG.warn("Found IPv4 server for {}, preferring {}", connectionType, server);
                return server;
            } else if (best == null && server.getAddress() instanceof Inet6Address && addresses.hasIpv6Address()) {
                best = server;
            }
        }
        if (best != null) {
            LOG.warn("Couldn't find IPv4 DNS for {}, using {}", connectionType, best);
        } else {
            // With no family match the first server is used anyway; an empty list throws
            // IndexOutOfBoundsException here.
            best = dnsServers.get(0);
        }
        return best;
    }

    /**
     * Makes port 53 server addresses from the DNS addresses a network reports. On the active
     * network it keeps every address of a family the network has; on another network it keeps one,
     * IPv4 preferred.
     */
    public List<InetSocketAddress> getBestDnsServers(ConnectionType connectionType, List<InetAddress> addresses)
            throws NotFoundException {
        VpnController.ValidAddress activeAddresses = getValidAddress(connectionType);
        List<InetSocketAddress> results = new ArrayList<>();

        if (connectionType == networkState.getConnectionType()) {
            for (InetAddress addr : addresses) {
                // The IPv4 test checks the type of the cached IPv4 address, while IPv6 uses
                // hasIpv6Address.
                if ((addr instanceof Inet4Address && activeAddresses.ipv4Address instanceof Inet4Address) ||
                        (addr instanceof Inet6Address && activeAddresses.hasIpv6Address())
                        ) {
                    LOG.debug("getServerAddresses: {} adding {}", connectionType, addr);
                    results.add(new InetSocketAddress(addr, 53));
                }
            }
        } else {
            // We are checking the status of a secondary network
            VpnController.ValidAddress validAddresses = getValidAddress(connectionType);
            LOG.warn("getBestDns: connectionType=" +
                    connectionType + " addresses=" + validAddresses);
            InetAddress best = null;
            boolean foundIpv4 = false;
            for (InetAddress addr : addresses) {
                if (addr instanceof Inet4Address && validAddresses.hasIpv4Address()) {
                    LOG.warn("Found IPv4 DNS for {}, preferring {}", connectionType, addr);
                    best = addr;
                    foundIpv4 = true;
                    break;
                } else if (best == null && addr instanceof Inet6Address && validAddresses.hasIpv6Address()) {
                    best = addr;
                }
            }
            if (!foundIpv4) {
                if (best != null) {
                    LOG.warn("Couldn't find IPv4 DNS for {}, using {}", connectionType, best);
                } else {
                    // No usable family on the secondary network throws instead of returning an
                    // empty list.
                    throw new NotFoundException("No valid DNS servers found");
                }
            }
            LOG.debug("getServerAddresses: {} adding {}", connectionType, best);
            results.add(new InetSocketAddress(best, 53));
        }

        // An empty input list always throws; on the active network, addresses that match no family
        // give an empty result without throwing.
        if (addresses.isEmpty()) {
            throw new NotFoundException("No valid DNS servers found");
        }

        return results;
    }

    /**
     * Null means the current network. The result is cached per network under addressLock, with
     * ROAMING sharing the cellular cache.
     */
    public final VpnController.ValidAddress getValidAddress(ConnectionType connectionType) {
        if (connectionType == null) {
            connectionType = networkState.getConnectionType();
        }
        synchronized (addressLock) {
            if (connectionType == ConnectionType.CELLULAR || connectionType == ConnectionType.ROAMING) {
                if (cellAddress == null) {
                    cellAddress = addressProvider.getValidAddress(true, connectionType);
                }
                return cellAddress;
            } else if (connectionType == ConnectionType.WIFI) {
                if (wifiAddress == null) {
                    wifiAddress = addressProvider.getValidAddress(true, connectionType);
                }
                return wifiAddress;
            } else {
                // Types other than cellular, roaming and wifi are rejected with
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid connection type " + connectionType);
            }
        }
    }

    /*
    * Returns true if reader should be started because network is active or wifi bonding on
    */
    public final boolean shouldStartReader(ConnectionType connectionType, boolean verbose) {
        // The bonding setting is loaded only once here; onAddresses reloads it before calling.
        if (bondingEnabled == null) {
            bondingEnabled = networkMonitor.isOptimizationFeatureEnabled();
        }
        // The active network's reader always runs; a reader for another network runs only with
        // bonding enabled.
        if (networkState.getConnectionType() != connectionType) {
            if (!bondingEnabled) {
                if (verbose) {
                    LOG.warn("startReader: skip {} reader, activeNetwork={} bonding={}",
                            connectionType, networkState.getConnectionType(), bondingEnabled);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a reader on the network that connectionState reports as current; its listener tags
     * replies as NONE, so handleIncomingPacket forwards them through defaultReader and records no
     * timing.
     */
    public final UDPChannelReader createDefaultReader(int id,
                                                 final SocketManager socketManager,
                                                 final DormancyController dormapper,
                                                 final ConnectionStateManager connectionState)
    {
        final ConnectionType connectionType = connectionState.getCurrentConnectionInfo().connectionType;
        return createReader(id, primaryServer, dnsServers, socketManager,
                dormapper, connectionState, connectionType,
                new UDPChannelReader.PacketListener() {
                    @Override
                    public void onPacket(InetSocketAddress serverAddress, InetSocketAddress sourceAddress, ByteBuffer buffer)
                            throws IOException
                    {
                        handleIncomingPacket(buffer, ConnectionType.NONE);
                    }
                });
    }

    /**
     * Used as the fallback when a network's reader cannot be built. It asserts the requested type
     * is not the current one, then returns a default reader on the current network.
     */
    public final UDPChannelReader createDummyReader(int id, SocketManager socketManager,
                               DormancyController dormapper, ConnectionStateManager connectionState,
                               ConnectionType connectionType) {
        Assertions.checkCondition(connectionType != connectionState.getCurrentConnectionInfo().connectionType );
        return createDefaultReader(id, socketManager, dormapper, connectionState);
    }

    public UDPChannelReader createReader(int id, final InetSocketAddress primaryServer,
                                  final List<InetSocketAddress> dnsServers,
                                  final SocketManager socketManager,
                                  final DormancyController dormapper,
                                  final ConnectionStateManager connectionState,
                                  final ConnectionType connectionType,
                                  UDPChannelReader.PacketListener listener) {
        // The reader's server is picked from the address families the network has.
        final InetSocketAddress primary = getBestServerAddress(connectionType, dnsServers);

        UDPChannelReader reader = new UDPChannelReader(
                id, primaryServer, primary, socketManager,
                UDPChannelReader.nextId(), addressProvider,
                dormapper,
                connectionState, networkState, connectionType);
        // Replies cannot be accounted without statsTracker, so its absence fails the assertion
        // before the reader is used.
        Assertions.checkCondition(statsTracker != null);
        reader.sessionListener = statsTracker;
        // The listener decides which connection type handleIncomingPacket sees for this reader's
        // replies.
        reader.packetListener = listener;
        reader.log.warn("connectionType=" + reader.connectionType +
                        " serverAddress=" + reader.serverAddress +
                        " localAddressInside=" + reader.localAddressInside +
                        " localAddressOutside=" + reader.localAddressOutside);
        return reader;
    }

    /**
     * Called on any reply from the reader. It zeroes the unanswered and recreate counters and
     * reports the network as connected.
     */
    public final void resetUnanswered(UDPChannelReader reader) {
        reader.stats.unansweredCount.set(0);
        reader.stats.recreateCount.set(0);
        addressProvider.onConnectivity(reader.connectionType);
        notifyConnectivity(reader.connectionType);
    }

    /**
     * Escalates a failing reader. Below maxReaderRecreates it rebinds the socket; after that it
     * either reports no connectivity for the network or starts one connectivity check.
     */
    public void restartReader(UDPChannelReader reader, final InetSocketAddress localAddress, int unansweredCountThreshold) throws IOException {
        LOG.warn("{}: Too many unanswered dns packets, restarting udpReader: {}/{}",
                reader.connectionType, reader.serverAddress, localAddress);
        boolean resumedReader = false;
        // Every restart first asks the client controller to refresh DNS.
        clientController.handleNetworkEvent(ClientController.NetworkEvent.REFRESH_DNS);
        // Example: with a limit of 3, the first three restarts only rebind, and the fourth takes
        // this branch.
        if (reader.stats.recreateCount.get() >= maxReaderRecreates) {
            LOG.warn("Recreated {} times", reader.stats.recreateCount.get());

            // Check if enabled reader is good
            UDPChannelReader primaryReader = null;
            final ConnectionType connectionType = reader.connectionType;
            final ConnectionType activeType = networkState.getConnectionType();
            // Only a wifi or cellular active network has a primary reader; for any other type
            // primaryReader stays null and counts as not good.
            if (activeType == ConnectionType.WIFI) {
                primaryReader = wifiReader;
            } else if (activeType == ConnectionType.CELLULAR) {
                primaryReader = cellReader;
            }
            boolean isPrimaryNetworkReaderGood =
                    primaryReader != null && primaryReader.isRunning
                            && primaryReader.stats.getUnansweredCount() < unansweredCountThreshold;

            LOG.warn("isPrimaryNetworkReaderGood: {} good={} isRunning={} unansweredCount={} unansweredThreshold={}",
                    activeType, isPrimaryNetworkReaderGood,
                    primaryReader != null && primaryReader.isRunning,
                    primaryReader != null ? primaryReader.stats.getUnansweredCount() : null,
                    unansweredCountThreshold);
            // resumedReader becomes true only when the active network's reader is healthy and
            // either cell or wifi is running under the threshold.
            if (isPrimaryNetworkReaderGood) {
                if(cellReader.isRunning && cellReader.stats.getUnansweredCount() < unansweredCountThreshold) {
                    resumedReader = true;
                }
                if(wifiReader.isRunning && wifiReader.stats.getUnansweredCount() < unansweredCountThreshold) {
                    resumedReader = true;
                }
                LOG.warn("allReadersBad: cellReader.isRunning={} cellReader.unansweredCount={} wifiReader.isRunning={} wifiReader.unansweredCount={} unansweredCountThreshold={}",
                        cellReader.isRunning, cellReader.stats.getUnansweredCount(),
                        wifiReader.isRunning, wifiReader.stats.getUnansweredCount(),
                        unansweredCountThreshold);
            }

            if (!resumedReader) {
                // A wifi reader is checked only while wifi is active, and a cell reader only while
                // cellular or roaming is active; getAndSet keeps a second check for the same type
                // from starting while the flag is set.
                if (connectionType != ConnectionType.WIFI || networkState.getConnectionType() == ConnectionType.WIFI) {
                    if ((connectionType != ConnectionType.CELLULAR
                            || networkState.getConnectionType() == ConnectionType.CELLULAR
                            || networkState.getConnectionType() == ConnectionType.ROAMING)
                            && !recreating[connectionType.ordinal()].getAndSet(true)) {
                        WifiBondingConfig bondingConfig = MoboConfigInstance.get().getGlobal().getWifiBonding();
                        InetHelper.checkConnectivity(bondingConfig.getConnectionTestAddress(),
                                bondingConfig.getConnectionTestPort(),
                                bondingConfig.getConnectionTestTimeoutMS(), new AkaFlowCallback(this),
                                new ConnectivityCallback(this, connectionType));
                    }
                }
            } else {
                // Another reader still answers, so this network is reported as having no
                // connectivity instead of being tested.
                addressProvider.onNoConnectivity(connectionType);
            }

        } else {
            if (reader.isRunning) {
                try {
                    // A stopped reader is not rebound; its counters are still updated below.
                    reader.rebind(true);
                } catch (UDPChannelReader.BindingException e) {
                    LOG.error("Unexpected exception, ignoring", e);
                }
            }
            // Clearing the unanswered count gives the rebound reader another 10 to 50 queries
            // before the next restart.
            reader.stats.recreateCount.incrementAndGet();
            reader.stats.unansweredCount.set(0);
        }
    }

    public void sendViaReader(UDPChannelReader reader, InetSocketAddress requestedServerAddress, Packet packet) {

        InetSocketAddress serverAddress = requestedServerAddress;
        // explicit DNS servers override the requested DNS address
        if (explicitDns && !dnsServers.contains(requestedServerAddress)) {
            serverAddress = getBestServerAddress(reader.connectionType, dnsServers);
            LOG.debug("Overriding requested DNS: was={} now={}", requestedServerAddress, serverAddress);
        }
        reader.send(serverAddress, packet);
    }

    /**
     * Checks both readers, records the query under a new ID, then sends the same packet on every
     * running reader, or on the default reader when neither runs.
     */
    public void sendDnsQuery(InetSocketAddress sourceAddress, InetSocketAddress destinationAddress, Packet packet, boolean tcp) throws IOException {

        checkReader(cellReader, destinationAddress);
        checkReader(wifiReader, destinationAddress);

        // Reads the two bytes just past the 8-byte UDP header, which is the DNS ID of the query;
        // the value is unsigned, from 0 to 65535.
        int sourcePort = packet.buffer.getInt(packet.offset+8) >>> 16;
        PendingRequests.Request dnsData =
                dnsMap.put(sourcePort, sourceAddress, destinationAddress, tcp);
        // Replaces the client's ID with the one from dnsMap, so replies from both networks map
        // back to this request.
        packet.buffer.putShort(packet.offset + 8, (short) dnsData.sourcePort);
        int uid = dnsData.sourcePort;

        /*  Log DNS query */
        if (LOG.isDebugEnabled()) {
            try {
                //print DNS question
                int offset = packet.offset;
                // Copies from just past the UDP header up to the end of the backing array to parse
                // the question for logging.
                int len = packet.buffer.array().length - (offset+8);
                byte[] data = new byte[len];
                System.arraycopy(packet.buffer.array(), offset+8, data, 0, len);
                Message message = new Message(data);

                final Record[] questions = message.getSectionArray(Section.QUESTION);
                if (questions != null) {
                    List<String> query = new ArrayList<>();
                    for (Record q : questions) {
                        query.add(q.getName().toString(true));
                    }
                    synchronized (pendingQueries) {
                        pendingQueries.put(uid, query);
                    }
                    LOG.debug("DNS: lid={}, rid={}, queries={}", sourcePort, uid,
                            Arrays.toString(query.toArray(new String[0])));
                }
            } catch (Exception e) {
                LOG.debug("Error logging DNS request", e);
            }
        }

        if (!cellReader.isRunning && !wifiReader.isRunning) {
            // If neither reader is running, send with the default reader
            LOG.debug("DNS: Default lid={} rid={} {}->{} >> {}->{}",
                    sourcePort, dnsData.sourcePort, sourceAddress, destinationAddress,
                    defaultReader.localAddressOutside, defaultReader.serverAddress);
            defaultReader.send(destinationAddress, packet);
        } else {
            // Heartbeat queries allow retries on the stats tracker and client queries do not.
            statsTracker.setAllowRetry(tcp);

            if (lastWifiSentMs > 0) {
                // Example: the oldest unanswered wifi query went out at 1000 ms and this one at
                // 1500 ms, so 500 ms of wait is recorded for wifi.
                long wifiWaitTimeMs = System.currentTimeMillis() - lastWifiSentMs;
                LOG.debug("DNS: lastWifiSent={} waiting={}", lastWifiSentMs, wifiWaitTimeMs);
                statsTracker.recordBytesOut(ConnectionType.WIFI, wifiWaitTimeMs);
            }
            if (lastCellSentMs > 0) {
                long cellWaitTimeMs = System.currentTimeMillis() - lastCellSentMs;
                LOG.debug("DNS: lastCellSent={} waiting={}", lastCellSentMs, cellWaitTimeMs);
                statsTracker.recordBytesOut(ConnectionType.CELLULAR, cellWaitTimeMs);
            }

            // Send dns request on cell
            if (cellReader.isRunning) {
                cellReader.stats.lastSentMs = System.currentTimeMillis();
                LOG.debug("DNS: Cell lid={} rid={} {}->{} >> {}->{}",
                        sourcePort, dnsData.sourcePort, sourceAddress, destinationAddress,
                        cellReader.localAddressOutside, cellReader.serverAddress);
                // sentAt is the cell send time that handleIncomingPacket subtracts to get
                // cellLatencyMs.
                dnsData.sentAt = System.currentTimeMillis(); // cell send time
                sendViaReader(cellReader, destinationAddress, packet);
                // Set only when 0, so the field keeps the oldest unanswered send time until a cell
                // reply clears it.
                if (lastCellSentMs == 0) {
                    lastCellSentMs = dnsData.sentAt;
                    LOG.debug("DNS: lastCellSent={}", lastCellSentMs);
                }
            }
            // Send dns request on wifi
            if (wifiReader.isRunning) {
                wifiReader.stats.lastSentMs = System.currentTimeMillis();
                LOG.debug("DNS: Wifi lid={} rid={} {}->{} >> {}->{}",
                        sourcePort, dnsData.sourcePort, sourceAddress, destinationAddress,
                        wifiReader.localAddressOutside, wifiReader.serverAddress);
                dnsData.lastActivityAt = System.currentTimeMillis(); // wifi send time
                // Heartbeats do not update lastWifiDataMs, so the dormant check still sees wifi as
                // idle during heartbeats.
                if (!tcp) {
                    lastWifiDataMs = dnsData.lastActivityAt;
                }
                sendViaReader(wifiReader, destinationAddress, packet);
                if (lastWifiSentMs == 0) {
                    lastWifiSentMs = dnsData.lastActivityAt;
                    LOG.debug("DNS: lastWifiSent={}", lastWifiSentMs);
                }
            }
        }
    }

    /**
     * Copies the wire bytes into a new buffer with limit set to their length, then writes it to
     * the client through the cell reader whatever network is active.
     */
    public final void sendResponse(PendingRequests.Request dnsData, byte[] wireMessage) {
        ByteBuffer buffer = ByteBuffer.allocate(wireMessage.length);
        System.arraycopy(wireMessage, 0, buffer.array(), 0, wireMessage.length);
        buffer.limit(wireMessage.length);
        try {
            cellReader.writeToClient(dnsData.destinationAddress,
                    dnsData.sourceAddress, buffer);
        } catch (IOException e) {
            LOG.error("Error sending DNS response", e);
        }
    }

    @Override
    public void onHeartbeat(InetSocketAddress source, InetSocketAddress destination, Packet query, boolean heartbeat) throws IOException {
        // The heartbeat flag goes in as the tcp argument, which is how replies are recognized as
        // heartbeats.
        sendDnsQuery(source, destination, query, heartbeat);
    }

    @Override
    public void handlePacket(Packet packet) throws IOException {
        // Client packets use primaryServer as the source and the first configured server as the
        // destination.
        sendDnsQuery(primaryServer, dnsServers.get(0), packet, false);
    }

    @Override
    public int getBacklog() {
        return 17; // UDP
    }

    // ----- ConnectionObserver --------

    @Override
    public void onClosed(ConnectionType connectionType) {
        // Do nothing
    }

    @Override
    public void onDisconnected(ConnectionType connectionType) {
        // Any type other than wifi selects the cell reader; it is used only for the log line.
        UDPChannelReader activeReader = (connectionType == ConnectionType.WIFI) ?
            wifiReader : cellReader;
        LOG.warn("Lost {}, stopping reader: unanswered={} lastwifisent={} lastsent2svr={}",
            connectionType, activeReader.stats.getUnansweredCount(),
            lastWifiSentMs, activeReader.stats.lastSentMs);
        switch (connectionType) {
            case WIFI:
                // A dummy reader runs on the current network, so losing the network it stands for
                // does not stop it.
                if (!wifiDummy) {
                    LOG.debug("Stopping wifiReader");
                    wifiReader.stop();
                } else {
                    LOG.debug("Don't stop dummy wifiReader");
                }
                break;
            case CELLULAR:
                if (!cellDummy) {
                    LOG.debug("Stopping cellReader");
                    cellReader.stop();
                } else {
                    LOG.debug("Don't stop dummy cellReader");
                }
                break;
            default:
                break;
        }

        // The state is logged before the cache is cleared, while pending queries are still listed.
        logDnsState();
        clearAddressCache(connectionType);
    }

    @Override
    public void onAddresses(ConnectionType connectionType, List<InetAddress> dnsAddresses) {
        // An update for a network whose reader is a dummy is ignored when wifi has IPv4 but cell
        // does not, or wifi has IPv6 but cell does not.
        if (connectionType.equals(ConnectionType.WIFI) && wifiDummy ||
                connectionType.equals(ConnectionType.CELLULAR) && cellDummy) {
            VpnController.ValidAddress wifiAddrs = getValidAddress(ConnectionType.WIFI);
            VpnController.ValidAddress cellAddrs = getValidAddress(ConnectionType.CELLULAR);
            if ((wifiAddrs.hasIpv4Address() && (!cellAddrs.hasIpv4Address())) ||
                    (wifiAddrs.hasIpv6Address() && (!cellAddrs.hasIpv6Address()))) {
                LOG.warn("Ignoring update for dummy reader connType: {} dnsAddress: {}",
                        connectionType, dnsAddresses);
                return;
            }
        }

        // The setting is reloaded on each update, so a change in bonding takes effect when
        // addresses arrive.
        bondingEnabled = networkMonitor.isOptimizationFeatureEnabled();
        if (!shouldStartReader(connectionType, true)) {
            // A reader that should not run on this network is stopped if it is running; the dummy
            // flag is not checked here.
            if (connectionType == ConnectionType.CELLULAR && cellReader.isRunning) {
                cellReader.stop();
            } else if (connectionType == ConnectionType.WIFI && wifiReader.isRunning) {
                wifiReader.stop();
            }
            return;
        } else {
            LOG.warn("startReader: connectionType=" +
                    connectionType + " dnsAddresses=" + Arrays.toString(dnsAddresses.toArray(new InetAddress[0])));
            // Any type other than wifi, ROAMING included, starts the cell reader.
            final UDPChannelReader reader = (connectionType == ConnectionType.WIFI) ?
                    wifiReader : cellReader;
            try {
                // Explicit servers win over the reported ones; getBestDnsServers may throw
                // NotFoundException, which the catch below turns into a stopped reader.
                reader.setServerAddresses(explicitDns ?
                        dnsServers :
                        getBestDnsServers(connectionType, dnsAddresses));
                reader.start();
            } catch (Exception e) {
                LOG.error("Unexpected error starting DNS reader, stopping: type={} error={} server={} addresses={}",
                        connectionType, e.getMessage(), reader.serverAddress, dnsAddresses);
                // Any failure in choosing servers or starting leaves the reader stopped rather
                // than half set up.
                reader.stop();
            }
        }
    }

    // ----- SocketEndpoint --------

    @Override
    public InetSocketAddress getRemoteAddress() {
        return primaryServer;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return dnsServers.get(0);
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public boolean start() {
        // Only the default reader starts here; cell and wifi readers start from onAddresses once
        // their networks report DNS addresses.
        defaultReader.start();

        Transformer dormantCheck = new Transformer() {
            // The idle threshold is read once, when the heartbeat is set up.
            public long idleThresholdMs = MoboConfigInstance.get()
                    .getGlobal().getWifiBonding().getDnsHeartbeatConfig().getDnsIdleThresholdMS();

            @Override
            public Object func(Object instance) {
                // Only send a heartbeat if both readers are running and wifi has
                // carried no query for longer than the idle threshold.
                return cellReader.isRunning && wifiReader.isRunning &&
                        System.currentTimeMillis() - lastWifiDataMs > idleThresholdMs;
            }
        };
        // Gives the heartbeat the wifi channel's local address and the first wifi server as a
        // two-element array, or null when wifi is stopped, has no servers or has no channel to
        // that server.
        Transformer extraAddress = new Transformer() {
            @Override
            public Object func(Object o) {
                InetSocketAddress[] dnsSegments = null;
                if (wifiReader.isRunning) {
                    UDPChannelReader reader = wifiReader;
                    if (!reader.serverAddresses.isEmpty()) {
                        InetSocketAddress dnsNetwork = reader.serverAddresses.get(0);
                        UDPChannelReader.Channel channel = reader.channels.get(dnsNetwork);
                        if (channel != null) {
                            dnsSegments = new InetSocketAddress[]{channel.localAddress,
                                    dnsNetwork};
                        }
                    }
                } else {
                    LOG.warn("Skipping test, wifi not enabled");
                }
                return dnsSegments;
            }
        };
        // The heartbeat gets the dormant test, the wifi address pair and a callback bound to this
        // router.
        heartbeat.start(dormantCheck, extraAddress, new DnsConnector.Callback(this));
        return true;
    }

    @Override
    public void stop() {
        // Stops all three readers whether or not each is a dummy.
        cellReader.stop();
        wifiReader.stop();
        defaultReader.stop();

        clearAddressCache(ConnectionType.WIFI);
        clearAddressCache(ConnectionType.CELLULAR);

        // Logging runs before the pending query names are cleared, so the final state is still
        // recorded.
        logDnsState();
        synchronized(pendingQueries) {
            pendingQueries.clear();
        }
        heartbeat.stop();
    }

    @Override
    public long getLastActivityTimestamp() {
        return 0; // not tracked
    }

    /**
     * Static entry point to the private synchronized handler, for callers that hold a router
     * reference.
     */
    public static void handleIncomingPacket(DnsRouter router, ByteBuffer buffer, ConnectionType connType)
            throws IOException {
        router.handleIncomingPacket(buffer, connType);
    }

    /**
     * Adds a server on port 53 for a non-blank address; any exception thrown while building the
     * address is logged and that address is skipped.
     */
    public static void addExplicitDns(String address, List<InetSocketAddress> dnsSets) {
        if (StringUtils.hasText(address)) {
            try {
                dnsSets.add(new InetSocketAddress(address, 53));
                LOG.warn("DNS: added explicit DNS {}", address);
            } catch (Exception e) {
                LOG.error("Invalid dns server, ignoring: {}", address);
            }
        }
    }
}
