/*
 * Routes raw IP packets from the VPN interface: onPacket dispatches by protocol, and TCP segments
 * pass under handlersLock through deferOrDispatch, which may hold back new SYNs while too many
 * handlers are open, to handlePacket, which creates, feeds and retires per-port TCPHandler
 * objects. UDP to ports 53 and 5353 goes to one lazily created DNS router, and other UDP flows go
 * to per-flow UdpReader instances capped in least-recently-used order. Closed handlers wait in a
 * TIME_WAIT list swept on each TCP packet, idle UDP readers are swept about once a minute, and
 * connection events trigger handler resets. start must run first.
 */
package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.net.packets.TCPPacket;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.vpnserver.TCPHandler;
import com.velledex.web.net.InetHelper;

import app.agent.CacheTuner;
import app.cache.manager.VpnServiceCallbacks;
import app.channelserver.ServerContext;
import app.channelserver.TcpServer;
import app.network.captiveprobe.BufferChunk;
import app.network.captiveprobe.CacheMarker;
import app.network.captiveprobe.ConnectionObserver;
import app.network.captiveprobe.PassThroughHandler;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.ProxySession;
import app.network.captiveprobe.RouterListener;
import app.network.captiveprobe.SessionListener;
import app.packet.ip.Packet;
import app.preferences.Assertions;
import app.preferences.StringUtils;
import app.preferences.Transformer;
import app.core.util.device.DeviceUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Base class that dispatches packets read from the VPN interface to TCP
 * handlers, UDP readers and the DNS reader.
 */
public abstract class VpnPacketManager implements ConnectionObserver,
		Runnable {
	/**
	 * Upper bound on simultaneous UdpReader flows; once udpReaders reaches it, forwardUdp recycles
	 * the least recently used reader. Example: on a low-memory device the cap is 50, so the 51st
	 * new flow stops the oldest one.
	 */
	public static final int MAX_UDP_READERS = DeviceUtils.isLowMemoryDevice() ? 50 : 200;

	public final static Logger LOG = MoboLogger.INSTANCE.getLogger(VpnPacketManager.class.getSimpleName());
	public final ProxyContext vpnHost;
	public final VpnController sessionFactory;
	public final RouterListener handlerContext;
	public final ServerContext selector;
	public final CacheMarker tunnelContext;
	/**
	 * Holds the stats object from vpnHost.getStats(), which is passed to every handler this class
	 * creates.
	 */
	public final CacheTuner bufferPool;
	public final GlobalConfig config;
	/**
	 * Deferral settings (concurrent handler limit, deferral delay, on/off switch), read once in
	 * the constructor.
	 */
	public final GlobalConfig.VpnConfig.DeferredPacketConfig deferredConfig;

	/**
	 * Source of connection-type events; the constructor registers this manager as its observer,
	 * and stopDnsReader unregisters the DNS reader from it.
	 */
	public SessionListener networkMonitor;
	/**
	 * Created lazily by handleDnsPacket under the monitor of this and cleared by stopDnsReader;
	 * readers copy it into a local before use.
	 */
	public DnsService dnsReader;
	public TCPHandler controlHandler;
	/**
	 * Time of the previous UDP reader sweep in onPacket; the next sweep frees readers last active
	 * before it. It starts at 0, so the first packet triggers a sweep.
	 */
	public long lastCleanupTime;
	public final VpnServiceCallbacks alerts;
	
	/**
	 * TCP handlers keyed by the client's local source port, one map per IP version;
	 * handleTcpPacket holds handlersLock while it changes them.
	 */
	public final Map<Integer, TCPHandler> ipv4Handlers = new HashMap<Integer, TCPHandler>();
	public final Map<Integer, TCPHandler> ipv6Handlers = new HashMap<Integer, TCPHandler>();
	/**
	 * Handlers waiting to be dropped after TIME_WAIT; guarded by its own monitor and swept in
	 * deferOrDispatch once a handler is idle for more than 5 seconds.
	 */
	public final List<TCPHandler> closingHandlers = new ArrayList<TCPHandler>();
	public final Object handlersLock = new Object();
	/**
	 * Access-ordered map (third constructor argument true), so iteration runs from least to most
	 * recently used flow; keyed by the [source, destination] address pair, with initial capacity
	 * half the reader cap.
	 */
	public final LinkedHashMap<List<InetSocketAddress>, UdpReader> udpReaders = new LinkedHashMap<List<InetSocketAddress>, UdpReader>(MAX_UDP_READERS / 2, 0.75f, true);
	/**
	 * Wall-clock time of the latest TCP packet, set in handleTcpPacket; atomic so other threads
	 * can read it.
	 */
	public AtomicLong lastTcpActivity = new AtomicLong();

	/**
	 * State for the deferred reset after a primary network change: the scheduled run() task, the
	 * connection type whose handlers may be reset, and when the change began; all guarded by
	 * primaryLock.
	 */
	public ScheduledFuture<?> primaryChangeTask;
	public ConnectionType pendingPrimaryType;
	public long primaryChangeTime;
	public final Object primaryLock = new Object();
	/**
	 * Starts at Long.MAX_VALUE and is refreshed at most once a second in deferOrDispatch, which
	 * also copies it to the DNS router.
	 */
	public long availableMemory;
	public long lastMemoryCheck;
	/**
	 * Memory-driven offsets added to the configured concurrent handler limit and deferral delay;
	 * recomputed in deferOrDispatch.
	 */
	public int handlerLimitAdjust = 0;
	public long deferralDelayAdjust = 0;
	
	/**
	 * A SYN held back until its deadline or until a handler slot frees; it keeps both parsed forms
	 * so handlePacket can later be called with them unchanged.
	 */
	public static class DeferredPacket {
		public final Packet ipPacket;
		public final TCPPacket tcpPacket;
		/**
		 * Wall-clock milliseconds after which deferOrDispatch resumes the packet even if no slot
		 * is free.
		 */
		public final long deadlineMillis;
		public DeferredPacket(Packet ipPacket, TCPPacket tcpPacket,
				long deadlineMillis) {
			this.ipPacket = ipPacket;
			this.tcpPacket = tcpPacket;
			this.deadlineMillis = deadlineMillis;
		}
	}
	
	/**
	 * FIFO of deferred SYNs in arrival order, plus an index by source port so a resent packet
	 * replaces its queued entry instead of queuing twice. handleTcpPacket calls deferOrDispatch,
	 * which changes both, under handlersLock.
	 */
	public final LinkedList<DeferredPacket> deferredPackets = new LinkedList<>();
	public final Map<Integer, DeferredPacket> deferredByPort = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * {@code x_handlerContext} will be passed to new IP handlers that are
	 * created.
	 */
	public VpnPacketManager(final ProxyContext vpnHost,
			final VpnController x_sessionFactory, final RouterListener x_handlerContext,
			ServerContext x_selector, final CacheMarker x_tunnelContext,
			final GlobalConfig config,
			final SessionListener networkMonitor, final VpnServiceCallbacks alerts) {
		this.vpnHost = vpnHost;
		this.sessionFactory = x_sessionFactory;
		this.handlerContext = x_handlerContext;
		this.selector = x_selector;
		this.tunnelContext = x_tunnelContext;
		// Stats come from the proxy context rather than from a constructor argument.
		this.bufferPool = vpnHost.getStats();
		this.config = config;
		this.deferredConfig = config.getVpn().getDeferredPacketConfig();
		this.networkMonitor = networkMonitor;
		networkMonitor.addObserver(this);
		this.alerts = alerts;
		// Memory counts as unlimited until the first check in deferOrDispatch replaces this value.
		this.availableMemory = Long.MAX_VALUE;
	}

	/**
	 * Runs four steps per TCP packet: sweep expired TIME_WAIT handlers, resume deferred SYNs whose
	 * deadline passed, resume more while the handler count is under the adjusted limit, then defer
	 * or handle the current packet. Resumed packets are handled before the current one, so older
	 * SYNs keep their place.
	 */
	public final void deferOrDispatch(Packet ipPacket, TCPPacket tcpPacket, Map<Integer, TCPHandler> y_ipXHandlers) {
		sessionFactory.handleIncompatibleForegroundApps(vpnHost);
		// remove handlers whose TIME_WAIT has expired
		synchronized (closingHandlers) {
			for (final Iterator<TCPHandler> it = closingHandlers.iterator(); it
					.hasNext();) {
				final TCPHandler y_h = it.next();
				// A handler leaves the list only when it is in TIME_WAIT and has been idle for
				// more than 5 seconds; handlers added in other states stay until they reach
				// TIME_WAIT.
				final boolean y_timedOut = (y_h.state == TCPPacket.ConnectionStateType.TIME_WAIT
						&& System.currentTimeMillis() - y_h.lastActivityTime > 5000); // 5000 = 5 seconds
				if (y_timedOut) {
					it.remove();
					if (LOG.isInfoEnabled()) {
						LOG.info("Closing VPN port (TIME_WAIT expired). id="
								+ y_h.clientId + ", sourceAddr="
								+ y_h.localEndpoint);
					}
					// Removal uses the map for the handler's IP version; with an unknown version
					// the handler leaves the list but no map is touched.
					switch (y_h.ipVersion) {
					case 4:
						closeHandler(y_h, ipv4Handlers);
						break;
					case 6:
						closeHandler(y_h, ipv6Handlers);
						break;
					default:
						LOG.warn("Unknown ip version" + y_h);
						break;
					}
				}
			}
		}
		// The queue is scanned from its head, and the scan stops at the first entry whose deadline
		// has not passed; later entries are not checked this round.
		for (DeferredPacket deferredPacket = deferredPackets.peek(); deferredPacket != null; deferredPacket = deferredPackets.peek()) { 
			if (System.currentTimeMillis() > deferredPacket.deadlineMillis) {
				final int port = deferredPacket.tcpPacket.srcPort;
				LOG.warn("Deferred packet: Resuming from port={} memoryAvail={}", port, availableMemory / 1024);
				// Both the queue and the port index must drop the entry, or a later SYN on this
				// port would be treated as a resend of a queued one.
				deferredPackets.remove(deferredPacket);
				deferredByPort.remove(port);
				Packet deferredIpPacket = deferredPacket.ipPacket;
				Map<Integer, TCPHandler> deferredIpXHandlers = 
						deferredIpPacket.ipVersion == 4 ? ipv4Handlers : ipv6Handlers;
				// A resumed packet uses the handler map for its own IP version, not the map passed
				// in for the current packet.
				handlePacket(deferredIpPacket, deferredPacket.tcpPacket, deferredIpXHandlers);
			} else {
				LOG.debug("Deferred packet: None ready, waiting={}",
						deferredPackets.size());
				break;
			}
		}
		// Free handler slots, counted against IPv4 handlers only. Example: limit 20, adjust -10
		// and 8 open IPv4 handlers give 2, so up to two queued SYNs resume whatever their
		// deadlines.
		final int availOpeners = deferredConfig.getConcurrentHandlerLimit() + handlerLimitAdjust - ipv4Handlers.size();
		if (!deferredPackets.isEmpty() && availOpeners > 0) {
			LOG.warn("Deferred packet: Resuming {} packets: memoryAvail={}",
					Math.min(availOpeners, deferredPackets.size()), availableMemory / 1024);
			// Loops availOpeners times; once the queue is empty poll returns null, so the extra
			// iterations do nothing.
			for (int i = 0; i < availOpeners; i++) {
				final DeferredPacket deferredPacket = deferredPackets.poll();
				if (deferredPacket != null) {
					final int port = deferredPacket.tcpPacket.srcPort;
					deferredByPort.remove(port);
					LOG.warn("Deferred packet: Resuming from port={}", port);
					Packet deferredIpPacket = deferredPacket.ipPacket;
					Map<Integer, TCPHandler> deferredIpXHandlers = 
							deferredIpPacket.ipVersion == 4 ? ipv4Handlers : ipv6Handlers;
					handlePacket(deferredIpPacket, deferredPacket.tcpPacket, deferredIpXHandlers);
				}
			}
		}
		boolean deferralInProgress = false;
		if (deferredConfig.isDeferPackets()) {
			// check if need to update adjustment
			long currentTimeMs = System.currentTimeMillis();
			if (System.currentTimeMillis() - lastMemoryCheck > 1000) { // Don't obtain over and over again 
				lastMemoryCheck = currentTimeMs;
				// availableMemory is set here and passed to the DNS router before the tier checks
				// below read it.
				availableMemory = Long.MAX_VALUE;
				final DnsService currentDnsReader = dnsReader;
				if (currentDnsReader != null) {
					((DnsRouter) currentDnsReader).availableMemory = availableMemory;
				}
			
				// Checked in order: below the range end, cut the limit by three quarters and
				// lengthen the delay by half; below the range start, cut by half; within 500 KB
				// above the start, cut by a quarter and halve the delay; otherwise raise the limit
				// by 1000 and cancel the delay. Example: limit 40 in the first tier gives an
				// adjust of -30, so deferral starts above 10 handlers.
				if (availableMemory < this.config.getPacketTunnel().getLowMemoryAvailableRangeEnd()) {
					handlerLimitAdjust = -(deferredConfig.getConcurrentHandlerLimit() * 3/4);
					deferralDelayAdjust = deferredConfig.getDeferralDelayMS() / 2;
				} else if (availableMemory < this.config.getPacketTunnel().getLowMemoryAvailableRangeStart()) {
					handlerLimitAdjust = -(deferredConfig.getConcurrentHandlerLimit() / 2);
					deferralDelayAdjust = 0;
				} else if (availableMemory < this.config.getPacketTunnel().getLowMemoryAvailableRangeStart() + 500 * 1024.0) {
					handlerLimitAdjust = -(deferredConfig.getConcurrentHandlerLimit() / 4);
					deferralDelayAdjust = -(deferredConfig.getDeferralDelayMS() / 2);
				} else {
					handlerLimitAdjust = 1000; // "disable" deferral by increasing limit
					deferralDelayAdjust = -deferredConfig.getDeferralDelayMS();
				}
				LOG.info("Available {}KB adjustment={}/{} handlers={}/{}", availableMemory / 1024, handlerLimitAdjust, deferralDelayAdjust,
						ipv4Handlers.size(), ipv6Handlers.size());
			}
			final int port = tcpPacket.srcPort;
			// Only a SYN (flag 2) for a port with no handler can be deferred, and only when the
			// map already holds more handlers than the adjusted limit. Example: limit 20, adjust
			// 0, 21 open handlers: a new SYN is deferred; with 20 open it is handled.
			if (tcpPacket.hasFlags(2) && y_ipXHandlers.get(port) == null
					&& y_ipXHandlers.size() > deferredConfig.getConcurrentHandlerLimit() + handlerLimitAdjust) {
				// Don't defer bandwidth managed packets
				boolean isBandwidthManaged = false;
				final DnsRouter dnsReader = (DnsRouter)this.dnsReader;
				final String y_destAddress = ipPacket.destAddress.getHostAddress();
				// managedIps maps a destination host address to a timed entry; expired entries are
				// removed here when a lookup finds them.
				final InetHelper.TimedAddress timedAddress = dnsReader == null ? null : dnsReader.managedIps.get(y_destAddress);
				if (timedAddress != null){
					if(!timedAddress.isExpired()) {
						DnsRouter.LOG.debug("Is bandwidth managed IP: {}", y_destAddress);
						isBandwidthManaged = true;
					} else {
						dnsReader.managedIps.remove(y_destAddress);
					}
				}
				// A port already in deferredByPort is not queued again; the block below replaces
				// its entry instead.
				if (!isBandwidthManaged && !deferredByPort.containsKey(port)) {
					deferralInProgress = true;
					final long deferTimeMs = System.currentTimeMillis();
					// The deadline is now plus the configured delay plus the memory adjustment.
					// Example: a delay of 2000 ms with an adjust of -1000 resumes the packet after
					// 1 second, or sooner if a slot frees.
					final DeferredPacket deferredPacket = new DeferredPacket(ipPacket, tcpPacket, deferTimeMs + deferredConfig.getDeferralDelayMS() + deferralDelayAdjust);
					deferredPackets.offer(deferredPacket);
					deferredByPort.put(port, deferredPacket);
				}
			}
			// Any packet on a port with a queued entry, SYN or not, replaces the queued packet and
			// keeps the original deadline and queue position; the new packet is not handled now.
			if (!deferralInProgress && deferredByPort.containsKey(port)) {
				LOG.warn("Deferred packet: resent on port={} but already deferred", port);
				final DeferredPacket origDeferredPacket = deferredByPort.get(port);
				final DeferredPacket newDeferredPacket = new DeferredPacket(ipPacket, tcpPacket, origDeferredPacket.deadlineMillis);
				final long origSeqNum = origDeferredPacket.tcpPacket.seq;
				final long newSeqNum = tcpPacket.seq;
				if (origSeqNum == newSeqNum) {
					LOG.debug("Deferred packet: Replaced deferred, port={} oldSeq={} newSeq={}", port, origSeqNum, newSeqNum);
				} else {
					LOG.error("Deferred packet: Replaced deferred, port={} seq changed (old={} new={})", port, origSeqNum, newSeqNum);
				}
				// Replacing in place keeps the resend from moving to the back of the queue;
				// indexOf scans the list linearly by equality.
				deferredPackets.set(deferredPackets.indexOf(origDeferredPacket), newDeferredPacket);
				deferredByPort.put(port, newDeferredPacket);
				deferralInProgress = true;
			}
		}
		// A deferred packet is only logged here; describeOpenHandlers runs only when debug logging
		// is on.
		if (deferralInProgress) { 
			LOG.warn("Deferred packet: port={}, seq={}, open handlers={} memoryAvail={} {}", 
					tcpPacket.srcPort, tcpPacket.seq,  y_ipXHandlers.size(), availableMemory / 1024,
					LOG.isDebugEnabled() ? describeOpenHandlers(y_ipXHandlers) : "");
		} else {
			// Handle the packet
			handlePacket(ipPacket, tcpPacket, y_ipXHandlers);
		}
	}

	/**
	 * Builds "[id:elapsed,...], total: n" for handlers whose direction is null, dropping the
	 * trailing comma. Example: two such handlers give "[3:120,7:45], total: 2".
	 */
	private String describeOpenHandlers(Map<Integer, TCPHandler> y_ipXHandlers) {
		final StringBuilder sb = new StringBuilder();
		int cnt = 0;
		sb.append('[');
		for (Iterator<TCPHandler> iterator = y_ipXHandlers.values().iterator(); iterator.hasNext();) {
			final TCPHandler handler = iterator.next();
			if (handler.direction == null) {
				cnt++;
				sb.append(handler.clientId);
				sb.append(':');
				sb.append(handler.getElapsedTime());
				sb.append(',');
			}
		}
		if (sb.toString().endsWith(",")) {
			sb.deleteCharAt(sb.toString().length() - 1);
		}
		sb.append("], ").append("total: ").append(cnt);
		return sb.toString();
	}

	/**
	 * Finds or creates the handler for the source port, feeds it the segment, then removes it when
	 * CLOSED, moves it to the TIME_WAIT list, or hands it to the selector. A packet with no
	 * handler is answered through controlHandler, dropped, or passed to sendToDns when there is no
	 * connection type.
	 */
	public final void handlePacket(final Packet ipV4Packet,
			TCPPacket tcpPacket, Map<Integer, TCPHandler> y_ipXHandlers) {
		final int id = tcpPacket.srcPort;
		TCPHandler handler = y_ipXHandlers.get(id);
		// Error case, re-initialize connection
		if(tcpPacket.hasFlags(2) && handler != null) {
			LOG.warn("SYN on existing connection, state={}, port={} seq={}", handler.state, id, tcpPacket.seq);
			this.closeHandler(handler, y_ipXHandlers);
			handler = null;
		}
		if (handler == null) {
			// With no active connection type, no handler is created and the packet goes to
			// sendToDns instead.
			if (vpnHost.getConnectionType() == null) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Sending Unreachable for no connection");
				}
				try {
					sendToDns(ipV4Packet);
				} catch (IOException e) {
					LOG.error("PacketManager.add", e);
				}
				return;
			}
			// plain ACK
			if (tcpPacket.flags == 16) {
				return;
			}
			// not SYN
			if (!tcpPacket.hasFlags(2)) {
				// RST
				if (tcpPacket.hasFlags(4)) {
					// Die as quiet as possible. Just drop it.
					LOG.debug("Orphaned RST packet, ignoring, id={}, {}", id,
							tcpPacket.describe(0));
					return;
				}
				// FIN
				if (tcpPacket.hasFlags(1)) {
					LOG.debug("Orphaned FIN packet, acking, id={}, {}", id,
							tcpPacket.describe(0));
					// controlHandler is one shared handler, created with id 0 in start(), and
					// used only to reply for ports that have no handler. start() must therefore
					// run before any orphaned FIN or data arrives.
					controlHandler.initialize(ipV4Packet.sourceAddress, id,
							ipV4Packet.destAddress, tcpPacket.dstPort);
					controlHandler.seqNumber = tcpPacket.ack;
					// Acknowledges the FIN and any data it carries: ack = seq + 1 + data length.
					// Example: seq 1000 with 10 data bytes gives ack 1011.
					controlHandler.ackNumber = tcpPacket.seq + 1
							+ tcpPacket.dataLength;
					controlHandler.sendAck(tcpPacket);
					return;
				}
				// Any other non-SYN segment with no handler gets a reset whose sequence number is
				// the segment's ack value.
				LOG.warn(
						"Orphaned packet, resetting, id={}, {}",
						id, tcpPacket.describe(0));
				controlHandler.initialize(ipV4Packet.sourceAddress, id,
						ipV4Packet.destAddress, tcpPacket.dstPort);
				controlHandler.seqNumber = tcpPacket.ack;
				controlHandler.sendReset(true);
				return;
			}

			// SYN together with FIN
			if (tcpPacket.hasFlags(1)) {
				LOG.info("Dropping SYN with FIN: {}", tcpPacket.getFlagsString());
				return;
			}

			// Only a SYN without FIN reaches handler creation.
			handler = createHandler(tcpPacket.srcPort, vpnHost, sessionFactory,
					handlerContext, tunnelContext, bufferPool);
			final int destPort = tcpPacket.dstPort;
			if (LOG.isInfoEnabled()) {
				final String sHostAddress = ipV4Packet.sourceAddress.getHostAddress();
				final String dHostAddress = ipV4Packet.destAddress.getHostAddress();
				LOG.info(new StringBuilder("Opening VPN port. id=")
					.append(handler.clientId).append( ", local=").append(sHostAddress)
					.append(":").append(id).append(", remote=")
					.append(dHostAddress).append(":").append(destPort)
					.append(", flags=").append(tcpPacket.getFlagsString())
					.append(" mss=").append(tcpPacket.mss)
					.append(", scale=").append(tcpPacket.scale)
					.append(", sackAllowed=").append(tcpPacket.hasSack)
					.append(", tsSet=").append(tcpPacket.hasTimestamps).toString());
			}
			handler.initialize(ipV4Packet.sourceAddress, id,
					ipV4Packet.destAddress, destPort);
			// The map key is localEndpoint's port, the same key that closeHandler and
			// resetMatchingHandlers use to remove it.
			y_ipXHandlers.put(handler.localEndpoint.getPort(), handler);
			vpnHost.getServer().setListener(handler);
		}

		// Also checked for existing handlers: when the connection type is gone, the handler is
		// reset and moved to the TIME_WAIT list.
		if (vpnHost.getConnectionType() == null) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder("Client: ")
						.append(handler.describeState()).append(" Packet: ")
						.append(tcpPacket.describe(handler.initialSeqNumber)).toString());
			} else {
				LOG.info("No connection type: id={} typeInfo={}", handler.clientId, vpnHost.getDefaultRoute());
			}
			handler.sendReset(true);
			addToTimeWait(handler);
		} else {
			// The handler cleans up or adds itself to the selector.
			synchronized (handler.selectorLock) {
				handler.processPacket(tcpPacket, ipV4Packet);
			}
		}
		// A handler is removed at once only when it is CLOSED and has no output buffer; a CLOSED
		// handler with output still pending stays in the map.
		final boolean removeHandler = (handler.state == TCPPacket.ConnectionStateType.CLOSED && handler.outputBuffer == null);
		if (removeHandler) {
			if (LOG.isInfoEnabled()) {
				LOG.info(new StringBuilder("Closing VPN port (CLOSED). id=").append(
						handler.clientId).append(", src=").append(handler.localEndpoint)
						.append(", dst=").append(handler.remoteEndpoint)
						.toString());
			}
			closeHandler(handler, y_ipXHandlers);
		}
		else {
			final boolean addToTimeWait = (handler.state == TCPPacket.ConnectionStateType.TIME_WAIT);
			if (addToTimeWait) {
				LOG.info("Handler is closing: id={}", handler.clientId);
				addToTimeWait(handler);
			} else {
				// handlerAttached is a one-shot flag: it is cleared here, and the handler goes to
				// the selector only if processing set it.
				final boolean addToSelector = handler.handlerAttached;
				handler.handlerAttached = false;
				if (addToSelector) {
					handler.log.debug("Selector needed");
					((TcpServer)selector).dispatch(handler);
				}
			}
		}
	}

	/**
	 * The contains check makes repeat calls harmless. The handler stays in its port map until the
	 * sweep in deferOrDispatch removes it.
	 */
	public void addToTimeWait(TCPHandler handler) {
		// Put it in the waitlist to cleanup later.
		synchronized (closingHandlers) {
			if (!closingHandlers.contains(handler)) {
				if (LOG.isInfoEnabled()) {
					LOG.info("Time waiting VPN port. id=" + handler.clientId
							+ ", src=" + handler.localEndpoint + ", dst="
							+ handler.remoteEndpoint);
				}
				closingHandlers.add(handler);
			}
		}
	}

	/**
	 * Returns the minimum idle time of any of the handlers.
	 */
	public long getMinIdleTime() throws NotFoundException {
		// Null means no handler seen yet; if both maps are empty it stays null and
		// NotFoundException is thrown after the lock is released.
		Long y_minIdleTime = null;
		String minSource = null;
		synchronized (handlersLock) {
			for (final TCPHandler y_handler : ipv4Handlers.values()) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Handler{} source={} idle={}", y_handler.clientId, y_handler.hostName, y_handler.getElapsedTime());
				}
				if (isLessIdle(y_minIdleTime, y_handler)) {
					y_minIdleTime = y_handler.getElapsedTime();
					minSource = y_handler.hostName;
				}
			}
			for (final TCPHandler y_handler : ipv6Handlers.values()) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Handler{} source={} idle={}", y_handler.clientId, y_handler.hostName, y_handler.getElapsedTime());
				}
				if (isLessIdle(y_minIdleTime, y_handler)) {
					y_minIdleTime = y_handler.getElapsedTime();
					minSource = y_handler.hostName;
				}
			}
		}
		LOG.info("Network idle MS: {} most recent app: {}", y_minIdleTime, minSource);
		if (y_minIdleTime == null) {
			throw new NotFoundException("No pending connections");
		}
		return y_minIdleTime;
	}

	/**
	 * Factory that forwardUdp calls for each new flow.
	 */
	public UdpReader createUdpReader(final InetSocketAddress y_sourceAddr,
			final InetSocketAddress y_destAddr)  {
		return this.sessionFactory.createUDPReader(y_sourceAddr, y_destAddr);
	}

	/**
	 * A null minimum means none found yet, so the first handler always counts as less idle.
	 * Example: minimum 500 and a handler at 300 returns true.
	 */
	public boolean isLessIdle(Long y_minIdleTime, final TCPHandler y_handler) {
		return y_minIdleTime == null
				|| y_handler.getElapsedTime() < y_minIdleTime;
				
	}

	/**
	 * Whether the handler's destination is excluded from resets.
	 */
	public final boolean isResetBlacklisted(TCPHandler handler) {
		// Applies only while the network monitor reports compressing; the domain check uses the
		// remote endpoint's toString form.
		if (this.networkMonitor.isCompressing() && handler.remoteEndpoint != null && 
				this.config.getWifiBonding().isResetConnectionBlacklistedDomain(handler.remoteEndpoint.toString())) {
			LOG.warn("Skip resetting id={} connectionType={} to={} statSource={}",
					handler.clientId,
					handler.getConnectionType(),
					handler.remoteEndpoint,
					handler.hostName);
			return true;
		}
		return false;
	}
	
	@Override
	public void onDisconnected(final ConnectionType type) {
		// Runs on a new thread, so the observer callback returns without waiting; only handlers
		// whose connection type is the lost one match.
		resetHandlers(true, new Transformer() {
			@Override
			public Object func(Object y_param) {
				final TCPHandler handler = (TCPHandler)y_param;
				// reset only handlers using this connection type
				return handler.getConnectionType() == type;
			}
		});
	}

	/**
	 * Address updates are ignored.
	 */
	@Override
	public void onAddresses(ConnectionType y_type, List<InetAddress> y_addresses) {
	}

	/**
	 * Parses the IP header and dispatches by protocol number; after each packet, parsed or not, it
	 * checks whether the once-a-minute UDP sweep is due. Exceptions are logged; a RuntimeException
	 * is rethrown only when a dispatcher preference asks for it, and that also skips the sweep for
	 * that packet.
	 */
	public void onPacket(BufferChunk chunk) {
		try {
			final Packet ipPacket = new Packet(chunk.buffer);
			switch (ipPacket.protocol) {
			case 1: { // ICMP
				// ICMP packets are logged with the type and code bytes at the payload offset and
				// are otherwise dropped.
				LOG.warn("Received ICMP: type={} code={}", chunk.buffer.get(ipPacket.offset) & 0xff,
						chunk.buffer.get(ipPacket.offset + 1) & 0xff);
				break;
			}
			case 6: // TCP
				final TCPPacket tcpPacket = new TCPPacket(chunk, ipPacket.offset,
						ipPacket.getLength());
				handleTcpPacket(ipPacket, tcpPacket);
				break;
			case 17: // UDP
				handleUdpPacket(ipPacket, chunk.buffer);
				break;
			case 58: { // ICMPv6
				LOG.warn("Received ICMPv6: type={} code={}", chunk.buffer.get(ipPacket.offset) & 0xff,
						chunk.buffer.get(ipPacket.offset + 1) & 0xff);
				break;
			}
			default:
				LOG.warn("Unknown protocol: {} packet={}", ipPacket.protocol, StringUtils.getHexString(ipPacket.buffer.array()));
				break;
			}
		} catch (Exception e) {
			LOG.error("Unexpected error ", e);
			if (this.vpnHost.getDispatcher().getBoolean(MelvinorPreference.THROW_RUNTIME_EXCEPTION) && (e instanceof RuntimeException)) {
				LOG.error("Allowing runtime exception to be thrown", e);
				throw (RuntimeException)e;
			}
			if (this.vpnHost.getDispatcher().isDeveloperMode()) {
				// In developer mode the exception message is also shown to the user.
				this.alerts.showMessage(e.getMessage(), 0);
			}
		}
		// Once a minute, free UDP readers idle since the previous cleanup
		final long currentTimeMs = System.currentTimeMillis();
		if (currentTimeMs - lastCleanupTime > 60000) {
			int removed = 0;
			int totalCnt = 0;
			synchronized (this.udpReaders) {
				UdpReader lastReader = null;
				totalCnt = udpReaders.size();
				for (Iterator<Map.Entry<List<InetSocketAddress>, UdpReader>> iterator = udpReaders.entrySet()
						.iterator(); iterator.hasNext();) {
					final Map.Entry<List<InetSocketAddress>, UdpReader> entry = iterator.next();
					// Asserts that access order matches activity-time order, which the early break
					// below depends on.
					Assertions.check(lastReader == null || lastReader.getLastActivityTimestamp() < entry.getValue()
							.getLastActivityTimestamp());
					lastReader = entry.getValue();
					// Readers last active before the previous sweep are freed; the scan stops at
					// the first reader active after it, and a reader active exactly at that time
					// is kept and passed over. Example: previous sweep at t=100 and readers at 40,
					// 90, 150: the first two are freed and the loop stops at 150.
					if (lastReader.getLastActivityTimestamp() < lastCleanupTime) {
						freeUdpReader(lastReader);
						iterator.remove();
						removed++;
					} else if (lastReader.getLastActivityTimestamp() > lastCleanupTime) {
						break;
					}
				}
			}
			if (removed > 0) {
				LOG.warn("Removed udpreaders: total={} removed={}", totalCnt, removed);
			}
			// Set after the scan, so the next sweep frees only readers idle for a whole interval.
			lastCleanupTime = currentTimeMs;
		}
	}

	/**
	 * Only stops the reader; callers remove it from udpReaders themselves.
	 */
	public void freeUdpReader(final UdpReader y_reader) {
		LOG.debug("Freeing UDP reader: {}", y_reader.getPort()); 
		y_reader.stop();
	}

	/**
	 * Holds handlersLock across deferral and handling, so this path changes the handler maps and
	 * deferral queues for one packet at a time.
	 */
	public void handleTcpPacket(final Packet ipV4Packet, TCPPacket tcpPacket) {
		this.lastTcpActivity.set(System.currentTimeMillis());
		this.sessionFactory.capture(ipV4Packet, tcpPacket);
		synchronized(handlersLock) {
			switch(ipV4Packet.ipVersion) {
			case 4:
				deferOrDispatch(ipV4Packet, tcpPacket, ipv4Handlers);
				break;
			case 6:
				deferOrDispatch(ipV4Packet, tcpPacket, ipv6Handlers);
				break;
			default:
				// Packets with any IP version other than 4 or 6 are logged and dropped.
				LOG.warn("Unknown ip version" + ipV4Packet);
			}
		}
	}

	/**
	 * Reads the UDP ports straight from the buffer at the transport offset (source at offset,
	 * destination at offset + 2) and masks them to unsigned. Example: a raw short of -1 becomes
	 * port 65535.
	 */
	public void handleUdpPacket(final Packet ipV4Packet, final ByteBuffer y_packetBuffer) {
		this.sessionFactory.capture(ipV4Packet, y_packetBuffer);
		if (vpnHost.getConnectionType() == null) {
			try {
				sendToDns(ipV4Packet);
			} catch (IOException e) {
				LOG.error("PacketManager.sendUnreachable", e);
			}
		} else {
			final short rawDestPort = y_packetBuffer.getShort(ipV4Packet.offset + 2);
			try {
				final int destPort = rawDestPort & 0xFFFF;
				final int sourcePort = y_packetBuffer.getShort(ipV4Packet.offset) & 0xFFFF;
				final InetSocketAddress y_sourceAddr = new InetSocketAddress(ipV4Packet.sourceAddress, sourcePort);
				final InetSocketAddress y_destAddr = new InetSocketAddress(ipV4Packet.destAddress, destPort);
				// Ports 53 and 5353 go to the DNS reader. Every other UDP flow gets its own reader,
				// keyed by source and destination address, so each answer goes back to its sender.
				if (destPort == 53 || destPort == 5353) {
					handleDnsPacket(ipV4Packet, y_sourceAddr, y_destAddr);
				} else {
					// Every non-DNS flow is reported to vpnHost.connect before any blocking
					// decision.
					vpnHost.connect(ipV4Packet.protocol, y_sourceAddr, y_destAddr);
					// When a preference disables port blocking, every non-DNS flow is forwarded.
					if (this.vpnHost.getDispatcher().getBoolean(MelvinorPreference.DISABLE_PORT_BLOCKING)) {
						forwardUdp(ipV4Packet, y_sourceAddr, y_destAddr);
					} else {
						boolean block = false;
						String[] appNames = new String[]{"UNKNOWN"};
						try {
							// Blocking uses the first app name returned and the destination port;
							// an unknown app falls back to a port-only rule.
							appNames = this.vpnHost.getServer().lookupAddresses(ipV4Packet.protocol, y_sourceAddr, y_destAddr);
							block = this.config.getUdpBlockConfig().isBlocked(appNames[0], destPort);
						}
						catch(NotFoundException e) {
							// App unknown, block by port only
							block = this.config.getUdpBlockConfig().isBlocked(destPort);
						}
						if (block){
							LOG.debug("Dropping UDP: port={} source={}", destPort, appNames);
						} else {
							forwardUdp(ipV4Packet, y_sourceAddr, y_destAddr);
						}
					}
				}
			} catch (IOException e) {
				LOG.error("PacketManager.parse", e);
			} 
		}
	}

	/**
	 * Removes the handler by its local port, then calls signalWrite(true); no reset is sent here.
	 */
	public void closeHandler(final TCPHandler y_h,
			final Map<Integer, TCPHandler> connectionsMap) {
		connectionsMap.remove(y_h.localEndpoint.getPort());
		y_h.signalWrite(true);
	}

	/**
	 * Resets and signals every handler in both maps, then clears each map; closingHandlers and the
	 * deferral queue are not changed.
	 */
	public void resetAllHandlers(final boolean blocking) {
		LOG.warn("Reset handlers: blocking={}", blocking);
		synchronized (this.handlersLock) {
			for (final TCPHandler h : ipv4Handlers.values()) {
				LOG.debug("Reset ipv4handler={}", h.clientId);
				h.sendReset(blocking);
				h.signalWrite(blocking);
			}
			this.ipv4Handlers.clear();
			for (final TCPHandler h : ipv6Handlers.values()) {
				LOG.debug("Reset ipv6handler={}", h.clientId);
				h.sendReset(blocking);
				h.signalWrite(blocking);
			}
			this.ipv6Handlers.clear();
		}
		LOG.warn("Handlers reset");
	}

	/**
	 * With background true, resetMatchingHandlers runs on a new thread and this returns at once;
	 * with false it runs on the caller's thread.
	 */
	public final void resetHandlers(final boolean background, final Transformer<TCPHandler, Boolean> transformer) {
		Runnable task = new Runnable() { @Override public void run() {
			resetMatchingHandlers(transformer);
		}};
		if (background) {
			new Thread(task).start();
		} else {
			task.run();
		}
	}

	// Deferral msec after primary change
	private static final long RESET_HANDLERS_DEFERRAL = 90 * 1000L;
	
	/**
	 * Scheduled by onClosed and by itself. If the primary type has returned to the pending type,
	 * nothing is reset. Otherwise it resets idle handlers of the pending type that connected
	 * before the change and counts the ones spared. It reschedules every 500 ms until none are
	 * spared or 90 seconds have passed, then force-resets the rest in the background.
	 */
	@Override
	public void run() {
		synchronized(primaryLock) {
			ConnectionType type = networkMonitor.getConnectionType();
			if (type == pendingPrimaryType) {
				// Primary changed back, no reset needed
				LOG.warn("Primary changed back to {}, not resetting handlers", pendingPrimaryType);
				primaryChangeTask = null;
				pendingPrimaryType = null;
				return;
			}
			LOG.info("Deferred primary change handler, current primary={} toReset={}", networkMonitor.getConnectionType(), pendingPrimaryType);
			// A single-element array lets the anonymous transformer increment a counter from this
			// scope.
			final int numToReset[] = {0};
			resetHandlers(false, new Transformer<TCPHandler, Boolean>() {
				@Override
				public Boolean func(TCPHandler y_handler) {
					boolean result = false;
					final ProxySession currentSession = y_handler.requestHandler;
					final ConnectionType connectionType = y_handler.getConnectionType();
					
					if (connectionType == VpnPacketManager.this.pendingPrimaryType && 
							currentSession != null) {
						// A session of another type makes this cast throw; resetMatchingHandlers
						// logs the exception and skips that handler.
						final PassThroughHandler passThrough = (PassThroughHandler)currentSession;
						final long connectedTime = passThrough.connectedTime;
						if (connectedTime > 0 &&
								connectedTime < VpnPacketManager.this.primaryChangeTime) {
							// Browser apps are never reset in this pass and count as still
							// pending.
							final boolean browserApp = config.isBrowserApp(y_handler.hostName);
							if (!browserApp) {
								final long nanoTime = System.nanoTime();
								// Idle time in milliseconds, from nanoTime compared with
								// lastActivityMillis. Reset if idle over 10 s, or over 1 s while
								// data flows downstream. Example: a downstream handler idle 2000
								// ms is reset; an upstream one idle 2000 ms is spared and counted.
								final long correctedLastActivityTime = nanoTime / 1000000 - y_handler.lastActivityMillis;
								result = (correctedLastActivityTime > (10 * 1000)) || (y_handler.direction == TCPHandler.DataDirection.DOWNSTREAM && correctedLastActivityTime > 1000);
								if (!result) {
									numToReset[0]++;
									LOG.info("Skip resetting id={} idle={} browser={} connectionType={} to={} statSource={}",
											y_handler.clientId,
											y_handler.getElapsedTime(),
											browserApp,
											y_handler.getConnectionType(),
											y_handler.remoteEndpoint,
											y_handler.hostName);
								}
							} else {
								numToReset[0]++;
								LOG.info("Skip resetting id={} idle={} browser={} connectionType={} to={} statSource={}",
										y_handler.clientId,
										y_handler.getElapsedTime(),
										browserApp,
										y_handler.getConnectionType(),
										y_handler.remoteEndpoint,
										y_handler.hostName);
							}
						} else {
							// Handlers that connected after the change, or have not connected, are
							// skipped without being counted, so they never keep the task alive.
							LOG.info("Skip resetting id={} connected={} connectionType={} to={} statSource={}",
									y_handler.clientId,
									VpnPacketManager.this.primaryChangeTime - passThrough.connectedTime,
									y_handler.getConnectionType(),
									y_handler.remoteEndpoint,
									y_handler.hostName);
						}
					} else {
						LOG.info("Skip resetting id={} RH=null connectionType={} to={} statSource={}",
								y_handler.clientId,
								y_handler.getConnectionType(),
								y_handler.remoteEndpoint,
								y_handler.hostName);
					}
					return result;
				}
			});
			final long deltaTime = System.currentTimeMillis() - primaryChangeTime;
			
			if (numToReset[0] > 0) {
				LOG.warn("Primary change to {}, still {} more {} handlers to reset, deferred={}ms", networkMonitor.getConnectionType(), numToReset[0], pendingPrimaryType, deltaTime);
				// Rechecks every 500 ms for up to 90 seconds after the change. Example: 30 s after
				// the change with 2 spared handlers, the task resubmits; at 95 s the forced reset
				// runs.
				if (deltaTime < RESET_HANDLERS_DEFERRAL) {
					// Resubmit, don't reset yet
					primaryChangeTask = CommonTaskScheduler.INSTANCE.submit(this, 500);
				} else {
					// The forced pass resets every handler of the pending type that connected
					// before the change, skipping the idle and browser checks; isResetBlacklisted
					// still applies.
					resetHandlers(true, new Transformer<TCPHandler, Boolean>() {
						@Override
						public Boolean func(TCPHandler y_handler) {
							return ((PassThroughHandler)y_handler.requestHandler).connectedTime < VpnPacketManager.this.primaryChangeTime
									&& y_handler.getConnectionType() == pendingPrimaryType;
						}
					});
					primaryChangeTask = null;
					pendingPrimaryType = null;
				}
			} else  {
				LOG.warn("Primary change to {}: no more {} handlers to check", networkMonitor.getConnectionType(), pendingPrimaryType);				
			}
		}
	}

	/**
	 * Acts only when a dispatcher preference enables resets on bond switches. Any pending task is
	 * cancelled first. Closing WIFI only cancels; closing any other type schedules run() in 2
	 * seconds to reset WIFI handlers that connected before now.
	 */
	@Override
	public void onClosed(final ConnectionType type) {
		boolean doReset = vpnHost.getDispatcher().getBoolean(MelvinorPreference.BOND_SWITCH_RESETHANDLERS);
		if (doReset)  {
			synchronized(primaryLock) {
				if (primaryChangeTask != null) {
					// cancel(true) may interrupt a run() already in progress; a failed cancel is
					// logged and not retried.
					boolean cancelled = primaryChangeTask.cancel(true);
					if (!cancelled) {
						LOG.warn("Error cancelling previous primary change started at {}", primaryChangeTime);
					}
				}
				
				if (type == ConnectionType.WIFI) {
					LOG.warn("Primary change back to WIFI, skip resetting CELLULAR handlers");
					primaryChangeTask = null;
				} else {
					pendingPrimaryType = ConnectionType.WIFI;
					primaryChangeTime = System.currentTimeMillis();
					LOG.warn("Resetting handlers on primary change to {}: toReset={} numhandlers={}/{}", type, pendingPrimaryType, ipv4Handlers.size(), ipv6Handlers.size());
					primaryChangeTask = CommonTaskScheduler.INSTANCE.submit(this, 2000);
				}
			}
		}
	}
	
	/**
	 * Resets and removes the handlers accepted by the transformer.
	 */
	public final void resetMatchingHandlers(Transformer<TCPHandler, Boolean> transformer) {
		// Matches are collected first and removed after the scan, because removing from a HashMap
		// while iterating its values would throw ConcurrentModificationException.
		final ArrayList<TCPHandler> matchingHandlers = new ArrayList<TCPHandler>();
		synchronized (this.handlersLock) {
			for (final TCPHandler y_h : ipv4Handlers.values()) {
				try {
					// A transformer that throws only causes that one handler to be skipped.
					if (transformer.func(y_h) && !isResetBlacklisted(y_h)) {
						LOG.warn("Resetting ip4 id={} connectionType={} to={} statSource={}",
								y_h.clientId,
								y_h.getConnectionType(),
								y_h.remoteEndpoint,
								y_h.hostName);
						matchingHandlers.add(y_h);
					}
				} catch (Exception e) {
					LOG.error("Unexpected exception resetting handlers", e);
				}
			}
			for (final TCPHandler y_h : matchingHandlers) {
				y_h.sendReset(false);
				y_h.signalWrite(false);
				this.ipv4Handlers.remove(y_h.localEndpoint.getPort());
			}
			matchingHandlers.clear();
			for (final TCPHandler y_h : ipv6Handlers.values()) {
				try {
					if (transformer.func(y_h) && !isResetBlacklisted(y_h)) {
						LOG.warn("Resetting ip6 id={} connectionType={} to={} statSource={}", y_h.clientId, y_h.getConnectionType(), y_h.remoteEndpoint,
								y_h.hostName);
						matchingHandlers.add(y_h);
					}
				} catch (Exception e) {
					LOG.error("Unexpected exception resetting handlers", e);
				}
			}
			for (final TCPHandler y_h : matchingHandlers) {
				y_h.sendReset(false);
				y_h.signalWrite(false);
				this.ipv6Handlers.remove(y_h.localEndpoint.getPort());
			}
			matchingHandlers.clear();
		}
	}

	/**
	 * Hands a DNS packet to the DNS reader, creating it on first use.
	 * @throws IOException 
	 */
	public final void handleDnsPacket(final Packet ipV4Packet, final InetSocketAddress y_sourceAddr, final InetSocketAddress y_destAddr) throws IOException {
		// Double-checked creation: the unlocked read skips the monitor once the reader exists, and
		// the second check under the lock stops two threads from starting two readers. The first
		// DNS packet's addresses are used to create it.
		DnsService y_reader = dnsReader;
		if (y_reader == null) {
			synchronized (this) {
				if(dnsReader == null) {
					final DnsService newReader = sessionFactory.createDNSReader(y_sourceAddr,  y_destAddr);
					dnsReader = newReader;
					((DnsRouter)newReader).availableMemory = this.availableMemory;
					((DnsRouter)newReader).start();
					LOG.warn("Starting dns reader");
				}
				y_reader = dnsReader;
			}
		}
		((DnsRouter)y_reader).sendDnsQuery(y_sourceAddr, y_destAddr, ipV4Packet, false);
	}

	/**
	 * Arrays.asList gives a list with value-based equals and hashCode, so equal address pairs find
	 * the same reader. At the cap, the first entry of the access-ordered map, the least recently
	 * used flow, is removed and stopped before the new reader starts. The packet is handed over
	 * outside the lock.
	 */
	public final void forwardUdp(final Packet ipV4Packet, final InetSocketAddress y_sourceAddr, final InetSocketAddress y_destAddr)
			throws IOException {
		UdpReader y_reader;
		final List<InetSocketAddress> flow = Arrays.asList(y_sourceAddr, y_destAddr);
		synchronized (this.udpReaders) {
			y_reader = udpReaders.get(flow);
			if(y_reader == null) {
				if (udpReaders.size() >= MAX_UDP_READERS) {
					Iterator<UdpReader> iterator = udpReaders.values().iterator();
					UdpReader recycled = iterator.next();
					iterator.remove();
					Assertions.check(udpReaders.size() <= MAX_UDP_READERS);
					LOG.warn("Max udpReaders reached ({}), recycling: {}", MAX_UDP_READERS, recycled);
					freeUdpReader(recycled);	
				}
				y_reader = createUdpReader(y_sourceAddr, y_destAddr);
				y_reader.start();
				udpReaders.put(flow, y_reader);
			}
		}
		y_reader.handlePacket(ipV4Packet);
	}

	/**
	 * Passes the packet to the DNS reader's underlying reader; drops it if
	 * there is no DNS reader.
	 * @throws IOException 
	 */
	public final void sendToDns(final Packet ipV4Packet) throws IOException {
		// Uses the monitor of this, the same lock used by reader creation and stopDnsReader, so
		// the reader cannot be stopped and cleared partway through a send.
		synchronized(this) { 
			DnsService y_reader = dnsReader;
			if(y_reader == null) {
				LOG.error("DNS reader null, dropping packet");
				return;
			} else {
				((DnsRouter)y_reader).cellReader.sendPacket(ipV4Packet);
			}
		}
	}

	/**
	 * controlHandler is not added to either handler map, so sweeps and resets never touch it.
	 */
	public void start() {
		LOG.info("Starting");
		controlHandler = createHandler(0, vpnHost, sessionFactory, handlerContext,
				tunnelContext, bufferPool);
	}

	/**
	 * Stops the DNS reader, stops and clears every UDP reader, resets handlers without blocking
	 * and empties the TIME_WAIT list.
	 */
	public void stop() {
		LOG.warn("Stopping");
		stopDnsReader();
		synchronized (udpReaders) {
			for (final UdpReader y_reader : udpReaders.values()) {
				y_reader.stop();
			}
			udpReaders.clear();
		}

		resetAllHandlers(false);
		synchronized (closingHandlers) {
			closingHandlers.clear();
		}
		LOG.warn("Stopped");
	}

	/**
	 * Unregisters the reader from networkMonitor only if it implements ConnectionObserver, then
	 * clears the field so the next DNS packet creates a new reader.
	 */
	public final void stopDnsReader() {
		synchronized(this) { 
			if (this.dnsReader != null) {
				((DnsRouter)dnsReader).stop();
				if (dnsReader instanceof ConnectionObserver) {
					this.networkMonitor.removeObserver((ConnectionObserver)dnsReader);
				}
				this.dnsReader = null;
			}
		}
	}

	/**
	 * Subclass factory for TCP handlers, called with the source port for each new connection and
	 * with id 0 for controlHandler.
	 */
	public abstract TCPHandler createHandler(final int x_id,
			final ProxyContext x_proxyContext,
			final VpnController x_sessionFactory,
			final RouterListener x_handlerContext,
			final CacheMarker x_tunnelConnection,
			final CacheTuner x_stats);
	
	/**
	 * Subclasses report their maximum number of concurrent handlers.
	 */
	public abstract int getMaxConcurrentHandlers();
	
}
