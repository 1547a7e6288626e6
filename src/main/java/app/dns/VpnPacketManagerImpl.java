/*
 * Pools TCP handlers and UDP readers for the VPN packet manager so they can be reused instead of
 * rebuilt. createHandler takes an idle handler or builds a new numbered one, and closeHandler
 * returns a handler to the idle queue after the base class has closed it. createUdpReader takes an
 * idle reader or creates and starts one through the session factory. stop stops each idle reader
 * and then empties both pools. Debug logging reports pool sizes and a count of live TCP handlers
 * per state.
 */
package app.dns;

import com.velledex.common.config.GlobalConfig;
import com.velledex.vpnserver.TCPHandler;

import app.agent.CacheTuner;
import app.cache.manager.VpnServiceCallbacks;
import app.channelserver.ServerContext;
import app.channelserver.SocketManager;
import app.network.captiveprobe.CacheMarker;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.RouterListener;
import app.network.captiveprobe.SessionListener;
import app.util.text.TextBuilders;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class VpnPacketManagerImpl extends VpnPacketManager {

    public final SocketManager service;
    //TCPHandler pool
    public final Queue<TCPHandler> idleHandlers = new LinkedBlockingDeque<>();
    /**
     * Also serves as the id of each new handler, so ids start at 1 and keep rising even after stop
     * clears the pool.
     */
    public final AtomicInteger handlerCount = new AtomicInteger(); //total number of handlers created
    /**
     * Idle UDP readers that createUdpReader polls; stop stops and drops each one.
     */
    public final ConcurrentLinkedQueue<UdpReader> idleReaders = new ConcurrentLinkedQueue<>();

    public VpnPacketManagerImpl(SocketManager service, ProxyContext context, VpnController server, RouterListener dnsFilter,
                           ServerContext networkState, CacheMarker exclusions, GlobalConfig configurationMonitor, SessionListener socketContext, VpnServiceCallbacks agent) {
        super(context, server, dnsFilter, networkState, exclusions, configurationMonitor, socketContext, agent);
        this.service = service;
    }

    @Override
    public TCPHandler createHandler(int id, ProxyContext context, VpnController tcpSender, RouterListener domainFilter, CacheMarker exclusions, CacheTuner httpResponseCache) {
        // poll returns null when the pool is empty, and that is the only case in which a new
        // handler is built.
        TCPHandler handler = idleHandlers.poll();
        if (handler == null) {
            // The counter goes up before construction, so a construction that fails still uses up
            // an id and stays in the count.
            int totalHandlers = handlerCount.incrementAndGet();
            try {
                handler = new TCPHandler(totalHandlers, context, tcpSender, domainFilter, service, exclusions, httpResponseCache, selector, alerts);
            }
            catch (OutOfMemoryError e) {
                // Get current size of heap in bytes
                long heapSize = Runtime.getRuntime().totalMemory();

                // Get maximum size of heap in bytes. The heap cannot grow beyond this size.
                // Any attempt will result in an OutOfMemoryError.
                long heapMaxSize = Runtime.getRuntime().maxMemory();

                // Get amount of free memory within the heap in bytes. This size will increase
                // after garbage collection and decrease as new objects are created.
                long heapFreeSize = Runtime.getRuntime().freeMemory();

                long runtimeTotalMemory = Runtime.getRuntime().totalMemory();

                LOG.error("OutOfMemory Error ***********");
                LOG.error("VM max heap size: " + heapMaxSize);
                LOG.error("VM current heap size: " + heapSize);
                LOG.error("Free memory: " + heapFreeSize);
                LOG.error("Used VM memory: " + (runtimeTotalMemory-heapFreeSize));
                LOG.error(String.format("TcpHandlers created:%d, tcpQ:%d", handlerCount.get(), idleHandlers.size()));
                // After the memory figures are logged, the OutOfMemoryError is replaced by an
                // IllegalStateException with no message or cause, so callers see that exception
                // type instead.
                throw new IllegalStateException();
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Creating new " + handler);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Reusing " + handler);
            }
        }

        return handler;
    }

    @Override
    public int getMaxConcurrentHandlers() {
        // Returns the number of idle pooled handlers at this moment, not the number ever created.
        return idleHandlers.size();
    }

    @Override
    public UdpReader createUdpReader(InetSocketAddress destAddress, InetSocketAddress sourceAddress) {
        UdpReader reader = idleReaders.poll();
        if (reader == null) {
            // The destination and source arguments matter only here, when no pooled reader is
            // available.
            reader = sessionFactory.createUDPReader(destAddress, sourceAddress);
            // New readers are started here before they are handed out.
            reader.start();
            LOG.debug("Adding new UDPReader, port: {}", reader.getPort());
        } else {
            LOG.debug("Reusing UDPReader, port: {}", reader.getPort());
        }
        return reader;
    }

    @Override
    public void closeHandler(TCPHandler handler, Map<Integer, TCPHandler> tcpHandlerMap) {
        super.closeHandler(handler, tcpHandlerMap);

        // contains scans the whole queue, so each close costs time linear in the pool size. A
        // handler that is already present is logged and not added again, which keeps duplicates
        // out of the pool.
        if (idleHandlers.contains(handler)) {
            LOG.warn("Already recycled: " + handler);
        } else {
            idleHandlers.add(handler);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("TcpHandlers created:%d, tcpQ:%d", handlerCount.get(), idleHandlers.size()));
            // These counters, and the scan of the handler map, run only when debug logging is
            // enabled.
            int listen = 0;
            int closed = 0;
            int synReceived = 0;
            int established = 0;
            int finWait1 = 0;
            int finWait2 = 0;
            int closeWait = 0;
            int closing = 0;
            int lastAck = 0;
            int timeWait = 0;
            for (Map.Entry<Integer, TCPHandler> entry : tcpHandlerMap.entrySet()) {
                // count handlers per TCP state, in the state enum's declaration order
                switch (entry.getValue().state.ordinal()) {
                    case 0: listen++; break;
                    case 1: synReceived++; break;
                    case 2: established++; break;
                    case 3: finWait1++; break;
                    case 4: finWait2++; break;
                    case 5: closeWait++; break;
                    case 6: closing++; break;
                    case 7: lastAck++; break;
                    case 8: timeWait++; break;
                    case 9: closed++; break;
                    // Ordinals above 9 fall to default and are not counted.
                    default: break;
                }
            }
            LOG.debug(TextBuilders.newStringBuilderFive("Listen:", listen, " SYN_RECEIVED:", synReceived, " ESTABLISHED:").append(established).append(" FIN_WAIT_1:").append(finWait1).append(" FIN_WAIT_2:").append(finWait2).append(" CLOSE_WAIT:").append(closeWait).append(" CLOSING:").append(closing).append(" LAST_ACK:").append(lastAck).append(" TIME_WAIT:").append(timeWait).append(" CLOSED:").append(closed).toString());
        }
    }

    @Override
    public void freeUdpReader(UdpReader reader) {
        super.freeUdpReader(reader);
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        // The base class stops first. Then each idle reader is stopped before both pools are
        // emptied, so later create calls build fresh handlers and readers, while handlerCount
        // keeps its value.
        super.stop();

        for (UdpReader reader : idleReaders) {
            reader.stop();
        }
        idleReaders.clear();
        idleHandlers.clear();
    }
}
