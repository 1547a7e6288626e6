/*
 * Terminates one client TCP connection that reaches the VPN as raw IP packets, keeping its own
 * sequence and acknowledgement numbers and writing each reply segment through packetWriter.
 * processPacket runs a state machine from LISTEN through the handshake to ESTABLISHED and the
 * closing states. In ESTABLISHED, client payload is appended to inputBuffer and handed either to a
 * pass-through session (opaque or TLS traffic, with SNI taken from the ClientHello) or to HTTP
 * request parsing. Bytes for the client wait in outputBuffer; sendPayload cuts them into MSS-sized
 * segments within the client's advertised window and resends from the acknowledged point after
 * repeated duplicate ACKs. Selector work enters under selectorLock and header writes go through
 * writePacket under writeLock, because both the packet path and the selector path touch the same
 * connection.
 */
package com.velledex.vpnserver;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.net.packets.TCPPacket;
import com.velledex.net.packets.TCPPacket.ConnectionStateType;
import com.velledex.utilities.DebugMode;
import com.velledex.utilities.MelvinorPreference;

import app.util.text.TextBuilders;
import app.dns.VpnController;
import app.cache.manager.VpnServiceCallbacks;
import app.channelserver.SocketManager;
import app.channelserver.ServerContext;
import app.channelserver.ServerConnection;
import app.network.captiveprobe.CacheMarker;
import app.network.captiveprobe.ClientHandler;
import app.network.captiveprobe.DnsBlockHandler;
import app.network.captiveprobe.PassThroughHandler;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.ProxySession;
import app.network.captiveprobe.RequestRouter;
import app.network.captiveprobe.RouterListener;
import app.network.captiveprobe.BufferChunk;
import app.network.captiveprobe.SslBuffer;
import app.agent.CacheTuner;
import app.packet.ip.Packet;
import app.network.tcpip.packet.TcpHeader;
import app.network.tcpip.packet.TcpHeaderWithTimestamp;
import app.network.tcpip.packet.TcpTimestampHeader;
import app.network.tcpip.packet.TlsHelloParser;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import org.slf4j.Logger;

/**
 * Fields such as inputBuffer, outputBuffer, requestHandler, pendingRequestHandler, clientKey and
 * timedOut are inherited from ClientHandler. In this class inputBuffer collects client-to-server
 * payload and outputBuffer holds server-to-client bytes waiting to be segmented.
 */
public class TCPHandler extends ClientHandler {
    /**
     * Set by initialize to 6 when the local address is an Inet6Address, otherwise 4.
     */
    public int ipVersion;
    /**
     * Next sequence number expected from the client and the ack value of every segment written. It
     * advances by the payload length of each accepted data segment, and by one for the client's
     * SYN or FIN.
     */
    public volatile long ackNumber;
    public DataDirection direction;
    /**
     * Bytes that may still go out before the client's window is full. Each ACK recomputes it as
     * ackIn + clientWindow - seqNumber, floored at zero, and sendPayload lowers it by what it
     * sends.
     */
    public volatile int sendWindow;
    /**
     * Next sequence number this side sends. The SYN-ACK and every FIN consume one, and sendPayload
     * advances it by each segment length when its updateSeq argument is true.
     */
    public volatile long seqNumber;
    /**
     * Largest payload per outgoing segment, taken from the client's SYN, or 536 when the SYN
     * carried none.
     */
    public volatile int mss;
    /**
     * Prebuilt header used when the client's SYN had no timestamp; like timestampHeader it is
     * addressed from the remote endpoint to the local one, the direction of every packet this
     * handler writes.
     */
    public TcpHeader plainHeader;
    public TcpTimestampHeader timestampHeader;
    public InetSocketAddress remoteEndpoint;
    public InetSocketAddress localEndpoint;
    /**
     * Raw window field from the client's latest segment. It is shifted by zero wherever it is
     * used, so no window scaling is applied.
     */
    public volatile int clientWindow;
    public boolean timestampsEnabled;
    public boolean httpLogged;
    public int remotePort;
    public ConnectionStateType state = ConnectionStateType.LISTEN;
    /**
     * True while writeDownstream runs inside flushDownstream; a flush that sees it set only logs
     * and sends nothing.
     */
    public volatile boolean writing = false;
    public VpnController packetWriter;
    /**
     * Set once a request handler has been initialised or an HTTP request has been read for this
     * connection.
     */
    public volatile boolean handlerAttached = false;
    /**
     * Guards against choosing a second request handler: once true, later payload goes to the
     * existing handler instead of through selectHandler again.
     */
    public volatile boolean handlerCreated = false;
    /**
     * Held by selector-side entry points (handleAccept, register, close, signalWrite) and by
     * wakeSelector on the network-thread path.
     */
    public Object selectorLock = new Object();
    /**
     * Serialises writing packets and outgoing segments. writePacket takes it again inside callers
     * that already hold it, which Java monitors allow because they are reentrant.
     */
    public Object writeLock = new Object();
    public long lastActivityTime = 0L;
    /**
     * Sequence number of the last accepted data segment; a segment that arrives again with this
     * number is treated as a retransmission and only refreshes the window.
     */
    public volatile long lastSeqReceived;
    /**
     * Ack value of the previous ESTABLISHED-state segment, compared with the next one to detect
     * duplicate ACKs.
     */
    public volatile long lastAckReceived;
    /**
     * Consecutive duplicate ACKs: data is resent from the third one on, and the connection is
     * reset once the count passes 50.
     */
    public int reackCount = 0;
    /**
     * Reused for every SNI parse; its length is set to zero before each parse.
     */
    public StringBuilder sniBuilder = new StringBuilder();

    /**
     * Pipe whose sink is registered as clientKey when bandwidth throttling is on, so the selector
     * has a key that keeps this handler being polled.
     */
    public Pipe wakePipe;
    /**
     * Sequence number at which everything placed in outputBuffer has been sent. When the client
     * acknowledges up to it, the buffer is cleared and refilled. Zero means no end is currently
     * set.
     */
    public volatile long seqOutBufferEnd;
    /**
     * Client's initial sequence number, kept so describePacket and the debug log can print
     * sequence numbers relative to it.
     */
    public volatile long initialSeqNumber;

    /**
     * Records which way data last moved: UPSTREAM when client payload is appended, DOWNSTREAM when
     * flushDownstream finds output to send.
     */
    public enum DataDirection {
        UPSTREAM,
        DOWNSTREAM
    }

    public TCPHandler(int id, ProxyContext context, VpnController packetWriter, RouterListener listener, SocketManager socketManager, CacheMarker cacheMarker, CacheTuner cacheTuner, ServerContext serverContext, VpnServiceCallbacks vpnServiceCallbacks) {
        super(id, context, listener, socketManager, cacheMarker, cacheTuner, serverContext, vpnServiceCallbacks);
        this.packetWriter = packetWriter;
    }

    /**
     * Sends an RST|PSH segment (flags 12) and always leaves the state at TIME_WAIT, even if the
     * write throws. The selector is woken first so a pending select notices the change.
     */
    public void sendReset(boolean sameThread) {
        this.wakeSelector(sameThread);
        try {
            // On the calling thread's own path the shared prebuilt header is used, under
            // writeLock, through sendFlags.
            if (sameThread) {
                synchronized (this.writeLock) {
                    this.sendFlags(12);
                }
            } else {
                // From another thread a new timestamp-free header is built for this one packet,
                // and any exception is logged so the state change in the finally block still
                // happens.
                try {
                    this.writePacket(12, this.inputBuffer, this.outputBuffer, this.log, this.localEndpoint, this.remoteEndpoint,
                            this.seqNumber, this.ackNumber, this.clientId, this.sendWindow, this.state,
                            new TcpHeader(this.remoteEndpoint.getAddress(), this.remoteEndpoint.getPort(),
                                    this.localEndpoint.getAddress(), this.localEndpoint.getPort(), 20),
                            this.packetWriter);
                } catch (Exception e) {
                    this.log.warn("Error sending RST, continuing " + e.toString());
                }
            }
        } finally {
            this.setState(ConnectionStateType.TIME_WAIT);
        }
    }

    public ConnectionStateType getState() {
        return this.state;
    }

    /**
     * The trace message is emitted only when the state actually changes; the assignment happens
     * either way, so setting the same state again is harmless.
     */
    public void setState(ConnectionStateType state) {
        if (this.state != state) {
            if (this.log.isTraceEnabled()) {
                this.log.warn("id={}, state={}", this.clientId, state);
            }
        }

        this.state = state;
    }

    /**
     * Hands a received packet chunk to inputBuffer without copying: position and limit are
     * narrowed to the payload, and the chunk is appended to the buffer list with totalLength grown
     * by its size. For example, start 40 and length 100 leave remaining() at 100, and totalLength
     * rises by 100.
     */
    public final void appendBuffer(BufferChunk buffer, int start, int length) {
        this.direction = DataDirection.UPSTREAM;
        SslBuffer input = this.inputBuffer;
        buffer.buffer.position(start);
        buffer.buffer.limit(start + length);
        // Appending requires inputBuffer to have no consumed or pending offsets (dataStart and
        // dataEnd both 0) and a non-null buffer list; otherwise an IllegalStateException is thrown
        // and the chunk is not added.
        if (input.dataStart != 0 || input.dataEnd != 0 || input.buffers == null) {
            throw new IllegalStateException("id=" + input.id + ", Unexpected state, buffers=" + input.buffers + " dataStart=" + input.dataStart + " dataEnd=" + input.dataEnd);
        }

        int previousLength = input.totalLength;
        input.totalLength = buffer.buffer.remaining() + previousLength;
        input.buffers.add(buffer);
        buffer.flushed = true;
    }

    /**
     * Wakes the selector that owns clientKey so a blocked select returns. On the network-thread
     * path this happens under selectorLock. On the other path failures are only logged. With no
     * clientKey it does nothing.
     */
    public void wakeSelector(boolean fromNetworkThread) {
        if (fromNetworkThread) {
            synchronized (this.selectorLock) {
                SelectionKey key = this.clientKey;
                if (key != null) {
                    key.selector().wakeup();
                }
            }
        } else {
            try {
                SelectionKey key = this.clientKey;
                if (key != null) {
                    key.selector().wakeup();
                }
            } catch (Exception e) {
                this.log.warn("Error waking selector", e);
            }
        }
    }

    /**
     * Clears the recycle flag and then lets promoteRequestHandler settle which of the two
     * candidate request handlers is kept.
     */
    @Override
    public void clearReadyToRecycle(ProxySession handler) {
        this.readyToRecycle = false;
        this.promoteRequestHandler(handler);
    }

    /**
     * Extends the end of outgoing data by the bytes the response source has just added, so the
     * caught-up check in processPacket waits for them to be acknowledged too.
     */
    @Override
    public void onResponseSourceFilled(long delta) {
        this.log.trace("onResponseSourceFilled: bytes={}", delta);
        this.seqOutBufferEnd += delta;
    }

    /**
     * Sends a bare ACK (flag 16) with the current sequence and ack numbers.
     */
    @Override
    public void resetHook() {
        synchronized (this.writeLock) {
            this.sendFlags(16);
        }
    }

    /**
     * Routes through signalWrite(true), which calls the superclass recycleHandler while holding
     * selectorLock.
     */
    @Override
    public void recycleHandler() {
        this.signalWrite(true);
    }

    /**
     * Asks for OP_WRITE (value 4) on clientKey only while outputBuffer has pending bytes, and
     * clears interest otherwise; an invalid or absent key is left untouched.
     */
    @Override
    public void updateInterestOps() throws ClosedChannelException {
        SelectionKey clientKey = this.clientKey;
        if (clientKey != null && clientKey.isValid()) {
            if (this.outputBuffer.getPendingSize() > 0) {
                this.clientKey.interestOps(4);
            } else {
                this.clientKey.interestOps(0);
            }

        }
    }

    /**
     * Records the end sequence of the buffered data on the first call that finds data, then sends
     * from the buffer's dataStart the smaller of seqWindow and the pending size. seqNumber
     * advances as segments go out, and the return value is sendPayload's byte count, 0 or -1.
     */
    @Override
    public int writeBuffer(SslBuffer buf, long seqWindow) {
        if (this.seqOutBufferEnd == 0L && buf.getPendingSize() > 0) {
            this.seqOutBufferEnd = this.seqNumber + (long) buf.getPendingSize();
            if (this.log.isDebugEnabled()) {
                this.log.debug("seqOutBufferEnd=" + this.seqOutBufferEnd);
            }
        }

        long seqNumber = this.seqNumber;
        buf.checkState();
        return this.sendPayload(seqNumber, buf.dataStart, Math.min(seqWindow, (long) buf.getPendingSize()), true);
    }

    /**
     * Pushes pending outputBuffer bytes to the client under writeLock. It returns the pending size
     * measured before writing, so zero means nothing was queued. processKey uses that to spot a
     * key with no work.
     */
    public int flushDownstream() {
        int remaining;
        synchronized (this.writeLock) {
            remaining = this.outputBuffer.getPendingSize();
            if (remaining > 0) {
                this.direction = DataDirection.DOWNSTREAM;
                if (this.requestHandler != null) {
                    PassThroughHandler handler = (PassThroughHandler) this.requestHandler;
                    handler.logger.trace("isBufferDownstreamReady: responseParser={}, bufferDownstreamReady={}", handler.responseParser, handler.responseDone);
                    // A pass-through handler that is still parsing a response blocks the flush
                    // until responseDone is set; without a response parser the data may go out at
                    // once.
                    boolean ready = handler.responseParser == null || handler.responseDone;
                    if (!ready) {
                        this.log.warn("id={}, Waiting for RequestHandler to process bufferDownstream", this.clientId);
                        return 0;
                    }
                }

                if (this.writing) {
                    this.log.warn("id={} Another thread writing", this.clientId);
                } else if (this.isNotConnected(this.state)) {
                    this.log.warn("Buffer out but not established/closewait " + this.state);

                } else {
                    try {
                        this.writing = true;
                        this.writeDownstream(this.outputBuffer);
                        // After writing, the request handler's interest ops are refreshed so it
                        // can read more once buffer space has been freed.
                        if (this.requestHandler != null) {
                            try {
                                this.requestHandler.updateInterestOps();
                            } catch (ClosedChannelException e) {
                                this.log.error("Error updating ops", e);
                            }
                        }
                    } catch (Exception e) {
                        // writeDownstream turns I/O failures into IllegalStateException, which
                        // ends up here and is only logged, and the writing flag is cleared in the
                        // finally block.
                        this.log.error("Error sending payload", e);
                    } finally {
                        this.writing = false;
                    }
                }
            }
        }

        // Once the upstream side has closed, signalWrite lets the superclass recycle logic run
        // even if nothing was written.
        if (this.requestHandler != null && this.requestHandler.connectionClosed) {
            this.signalWrite(true);
        }

        return remaining;
    }

    /**
     * Closes the sink and the source separately so a failure on one still closes the other, then
     * drops the pipe; calling it with no pipe does nothing.
     */
    public final void closePipe() {
        if (this.wakePipe != null) {
            this.log.trace("Closing pipe={}", this.wakePipe);
            Pipe.SinkChannel sink = this.wakePipe.sink();

            try {
                sink.close();
            } catch (IOException e) {
                this.log.info("Error closing pipe: {}", e);
            }

            Pipe.SourceChannel source = this.wakePipe.source();

            try {
                source.close();
            } catch (IOException e) {
                this.log.info("Error closing pipe: {}", e);
            }

            this.wakePipe = null;
        }
    }

    /**
     * Resolves a race between two request handlers opened for the same connection: whichever one
     * the selector reports first is kept. The other has its key detached and cancelled and is
     * recycled. The winner is removed from deployedHandlers and marked promoted. A handler that
     * matches neither field changes nothing.
     */
    public void promoteRequestHandler(ProxySession handler) {
        if (handler == this.requestHandler) {
            // The primary handler reported first; the pending one is discarded only if it still
            // exists, so later calls for the primary do nothing.
            if (pendingRequestHandler != null) {
                Logger logger = this.log;
                Object[] args = new Object[]{this.clientId, pendingRequestHandler.getConnectionType(), null};
                InetSocketAddress address = ((PassThroughHandler) pendingRequestHandler).serverAddress;
                String target;
                if (address != null) {
                    target = address.toString();
                } else {
                    target = "<unknown>";
                }

                args[2] = target;
                logger.warn("DT: id={} first request connected, closing requestHandler2 (failed on {} to {})", (Object[]) args);
                // Detaching before cancelling means a selection already in progress finds no
                // attachment for the discarded handler's key.
                SelectionKey key = ((PassThroughHandler) pendingRequestHandler).ourKey;
                if (key != null) {
                    key.attach((Object) null);
                    key.cancel();
                }

                pendingRequestHandler.recycle();
                pendingRequestHandler = null;
                ((PassThroughHandler) this.requestHandler).dcpCallbacks.deployedHandlers.remove(this.requestHandler);
                ((PassThroughHandler) this.requestHandler).promoted = true;
            }
        } else if (handler == pendingRequestHandler) {
            // The pending handler reported first, so it replaces the primary, which is shut down
            // the same way.
            Logger logger = this.log;
            Object[] args = new Object[]{this.clientId, this.requestHandler.getConnectionType(), null};
            InetSocketAddress address = ((PassThroughHandler) this.requestHandler).serverAddress;
            String target;
            if (address != null) {
                target = address.toString();
            } else {
                target = "<unknown>";
            }

            args[2] = target;
            logger.warn("DT: id={} second request connected, setting requestHandler to requestHandler2 (failed on {} to {})", (Object[]) args);
            SelectionKey key = ((PassThroughHandler) this.requestHandler).ourKey;
            if (key != null) {
                key.attach((Object) null);
                key.cancel();
            }

            this.requestHandler.recycle();
            // The pending handler takes over the requestHandler field before pendingRequestHandler
            // is cleared, so the field is never left without a handler.
            this.requestHandler = pendingRequestHandler;
            pendingRequestHandler = null;
            ((PassThroughHandler) this.requestHandler).dcpCallbacks.deployedHandlers.remove(this.requestHandler);
            ((PassThroughHandler) this.requestHandler).promoted = true;
        }

    }

    public String describeState() {
        return "state=" + this.state + ", seq=" + this.seqNumber + ", ack=" + this.ackNumber + ", dst=" + this.remoteEndpoint;
    }

    /**
     * Milliseconds since lastActivityMillis, taken from System.nanoTime; the result is meaningful
     * only if lastActivityMillis is recorded on that same monotonic clock.
     */
    public long getElapsedTime() {
        long millis = System.nanoTime() / 1000000L;
        return millis - this.lastActivityMillis;
    }

    /**
     * Closes the throttle pipe and the superclass resources under selectorLock. Then an
     * ESTABLISHED connection gets a FIN and moves to FIN_WAIT_1, while any other state just sets
     * timedOut, which isClosed reports.
     */
    public final void close() {
        synchronized (this.selectorLock) {
            this.closePipe();
            super.close();
        }

        if (state == ConnectionStateType.ESTABLISHED) {
            sendFin(ConnectionStateType.FIN_WAIT_1);
        } else {
            timedOut = true;
        }
    }

    /**
     * Free space in inputBuffer, sent as the advertised window in every outgoing header; 0 once
     * the buffer has been released.
     */
    public int getFreeBufferSpace() {
        return this.inputBuffer != null ? this.inputBuffer.getFreeSpace() : 0;
    }


    public String describePacket(TCPPacket packet) {
        return packet.describe(this.initialSeqNumber);
    }

    /**
     * Opens a pass-through session as soon as the handshake completes, without waiting for
     * payload. The host name is the router's target URL, or the destination IP text when there is
     * none. After init it acknowledges the client's final handshake ACK.
     */
    public final void openNonHttpSession(TCPPacket packet) {
        this.handlerCreated = true;
        String targetUrl = this.getTargetUrl();
        this.requestHandler = ((RequestRouter) this.pool).selectHandler(targetUrl, null, this.port);
        String host;
        if (targetUrl == null) {
            host = this.remoteEndpoint.getAddress().getHostAddress();
        } else {
            host = targetUrl;
        }
        ((PassThroughHandler) this.requestHandler).hostName = host;
        this.log.debug("id={}, Client opening non-http session. dst={}", this.clientId, this.remoteEndpoint);
        if (this.port == -2) {
            this.networkState.getServer().reload();
        }
        requestHandler.init(this.clientId, this, this.outputBuffer, this.inputBuffer, null, this.remoteEndpoint, null, true, false, false, false, this.bondMode, false);
        this.handlerAttached = true;
        this.sendAck(packet);
    }

    /**
     * Answers a SYN with a SYN-ACK (flags 18). ackNumber becomes the client's sequence plus one
     * because the SYN consumes a sequence number. For example, a client sequence of 1000 gives ack
     * 1001. The timestamp option is used only when the SYN carried a sender timestamp.
     */
    public final void handleSyn(TCPPacket packet, Packet ipPacket) {
        this.initialSeqNumber = this.lastSeqReceived = packet.seq;
        this.ackNumber = this.initialSeqNumber + 1L;
        this.mss = packet.mss;
        if (this.mss <= 0) {
            this.log.debug("Mss < 0, using default, mss:" + this.mss);
            // A missing or non-positive MSS from the SYN falls back to 536 bytes.
            this.mss = 536;
        }

        long ts = packet.senderTs;
        this.timestampsEnabled = ts > 0L;
        InetAddress destAddress = ipPacket.sourceAddress;
        int destPort = packet.srcPort;
        synchronized (this.writeLock) {
            TcpHeader header;
            if (ts > 0L) {
                // The header is addressed from the remote endpoint back to the packet's source
                // address and port, echoing the client's timestamp when it sent one.
                header = new TcpHeaderWithTimestamp(this.remoteEndpoint.getAddress(), this.remotePort, destAddress, destPort, ts);
            } else {
                header = new TcpHeaderWithTimestamp(this.remoteEndpoint.getAddress(), this.remotePort, destAddress, destPort);
            }

            header.setWindow(this.getFreeBufferSpace());
            header.setSeqAckFlags(0, this.seqNumber, this.ackNumber, 18);
            if (this.log.isTraceEnabled()) {
                this.log.trace("Packet: " + this.localEndpoint + " < " + this.remoteEndpoint + " seq=" + this.seqNumber + ", ack=" + this.ackNumber + ", flags[" + 18 + "]=" + TCPPacket.flagsToString(18));
            }

            try {
                this.packetWriter.write(header, null);
                // seqNumber moves past the SYN-ACK only after a successful write; a failed write
                // leaves it unchanged and is only logged.
                ++this.seqNumber;
            } catch (IOException e) {
                this.log.error("Error writing packet", e);
            }
        }
    }

    /**
     * Reports timedOut, which close sets when the connection was not ESTABLISHED and processKey
     * sets when a key has no handler and no pending output.
     */
    @Override
    public boolean isClosed() {
        return this.timedOut;
    }

    /**
     * Prepares a recycled handler for a new connection. The superclass is reset first, then all
     * sequence, ack, window and duplicate-ACK counters are zeroed and the state returns to LISTEN.
     * Calling this before the first packet matters because processPacket compares every incoming
     * sequence against these values.
     */
    public void initialize(InetAddress localIp, int localPort, InetAddress remoteIp, int remotePort) {
        super.reset();
        this.ipVersion = localIp instanceof Inet6Address ? 6 : 4;
        this.ackNumber = 0L;
        this.seqNumber = 0L;
        this.lastSeqReceived = 0L;
        this.lastAckReceived = 0L;
        this.reackCount = 0;
        this.clientWindow = 0;
        this.sendWindow = 0;
        this.setState(ConnectionStateType.LISTEN);
        // Both header variants are built here, with the remote side as source and the local side
        // as destination; timestampsEnabled later chooses between them.
        this.plainHeader = new TcpHeader(remoteIp, remotePort, localIp, localPort, 20);
        this.timestampHeader = new TcpTimestampHeader(remoteIp, remotePort, localIp, localPort);
        this.localEndpoint = new InetSocketAddress(localIp, localPort);
        this.remoteEndpoint = new InetSocketAddress(remoteIp, remotePort);
        this.remotePort = remotePort;
        this.handlerCreated = false;
        this.httpLogged = false;
        // Zero marks the end of outgoing data as unset, so the first write or key event records a
        // fresh one.
        this.seqOutBufferEnd = 0L;
    }

    /**
     * Compares the first payload byte against a fixed list of fourteen byte values; processPacket
     * reads a match as the start of a request to parse and anything else as opaque traffic. It
     * reads without a length check, so it is only called inside processPacket's dataLen > 0
     * branch.
     */
    public final boolean isHttpMethodStart(TCPPacket packet) {
        byte first = packet.packet.buffer.get(packet.getPayloadOffset());
        return first == 67 || first == 68 || first == 71 || first == 72 || first == 79 || first == 80 || first == 84 || first == 116 || first == 99 || first == 100 || first == 103 || first == 104 || first == 111 || first == 112;
    }

    /**
     * Also reads the first payload byte unchecked; a match makes processPacket open a pass-through
     * session even when isHttpMethodStart also matched.
     */
    public final boolean startsWithP(TCPPacket packet) {
        byte first = packet.packet.buffer.get(packet.getPayloadOffset());
        return first == 'P' || first == 'p';

    }

    /**
     * Delegates to signalWrite under selectorLock.
     */
    @Override
    public void onReady() {
        this.signalWrite(true);
    }

    /**
     * True for every state except ESTABLISHED, CLOSE_WAIT, FIN_WAIT_1 and FIN_WAIT_2, which are
     * the only states in which downstream data is written or selector keys are serviced.
     */
    public final boolean isNotConnected(ConnectionStateType state) {
        return state != ConnectionStateType.ESTABLISHED
                && state != ConnectionStateType.CLOSE_WAIT
                && state != ConnectionStateType.FIN_WAIT_1
                && state != ConnectionStateType.FIN_WAIT_2;
    }

    /**
     * Opens the wake pipe only when no clientKey exists yet and a throttle rate is configured.
     */
    @Override
    public void onSelectorAttached(Selector selector) {
        if (this.clientKey == null && this.bandwidthThrottle.getThrottleKbps() > 0) {
            this.openWakePipe(selector);
        }

    }

    /**
     * Runs the request handler for a ready key. If that closes the upstream side, a FIN is sent:
     * ESTABLISHED moves to FIN_WAIT_1 and CLOSE_WAIT to LAST_ACK. The client-side channel and the
     * server key's channel are then closed and their references dropped, so later key events no
     * longer reach them.
     */
    public final void handleRequestKey(SelectionKey key) throws IOException {
        this.requestHandler.process(key);
        if (this.requestHandler.connectionClosed) {
            ConnectionStateType state = this.state;
            if (state == ConnectionStateType.ESTABLISHED) {
                this.sendFin(ConnectionStateType.FIN_WAIT_1);
            } else if (state == ConnectionStateType.CLOSE_WAIT) {
                this.sendFin(ConnectionStateType.LAST_ACK);
            }

            this.signalWrite(true);
            if (this.clientChannel != null) {
                this.connectionCloser.close(this.clientChannel);
                this.clientChannel = null;
            }

            if (this.serverKey != null) {
                this.connectionCloser.close(this.serverKey.channel());
                this.serverKey.attach((Object) null);
                this.serverKey = null;
            }
        }

        // If processing filled outputBuffer and no end is recorded yet, the end is fixed at
        // seqNumber plus the pending bytes. For example, seqNumber 5000 with 1200 pending gives
        // 6200.
        if (this.seqOutBufferEnd == 0L && this.outputBuffer.getPendingSize() > 0) {
            this.seqOutBufferEnd = this.seqNumber + (long) this.outputBuffer.getPendingSize();
            if (this.log.isDebugEnabled()) {
                this.log.debug("seqOutBufferEnd=" + this.seqOutBufferEnd);
            }
        }

    }

    /**
     * Handles one segment from the client. An RST tears the connection down. A sequence behind
     * ackNumber is treated as a retransmission, keep-alive or stray packet. An in-order segment
     * refreshes the send window. The switch on the state ordinal then does the handshake, data and
     * close work. A null packet only refreshes the activity time.
     */
    public void processPacket(TCPPacket packet, Packet ipPacket) {
        this.updateActivityTime();
        if (this.log.isTraceEnabled()) {
            this.log.trace("Packet: " + this.getRemoteAddress() + " -> " + this.getLocalAddress() + " " + this.describePacket(packet));
        }

        // lastActivityTime uses wall-clock milliseconds, separate from the monotonic value that
        // getElapsedTime reads.
        this.lastActivityTime = System.currentTimeMillis();
        if (packet != null) {
            long seqIn = packet.getSeq();
            long ackIn = packet.getAckNumber();
            // On RST both buffers are emptied and the state goes straight to TIME_WAIT without any
            // reply.
            if (packet.hasFlags(4)) {
                this.log.info("Client reset: id={} state={} {}", this.clientId, this.state, this.log.isDebugEnabled() ? "packet: " + this.describePacket(packet) : "");
                this.recycleHandler();
                if (this.inputBuffer != null) {
                    this.inputBuffer.reset();
                }

                if (this.outputBuffer != null) {
                    this.outputBuffer.reset();
                }

                this.setState(ConnectionStateType.TIME_WAIT);
                return;
            }

            // A sender timestamp is stored in timestampHeader so the next outgoing segment echoes
            // it.
            long senderTs = packet.getSenderTs();
            if (senderTs > 0L) {
                this.timestampHeader.setEchoTs(senderTs);
                this.timestampHeader.setLastRx(System.currentTimeMillis());
            }

            int free;
            // The segment starts before the next expected byte. For example, with ackNumber 5000:
            // a seqIn equal to lastSeqReceived only refreshes the window; 4999 is answered with an
            // ACK; 4000 (diff 1000) is logged and ignored; a diff of 65536 or more resets the
            // connection.
            if (seqIn < this.ackNumber) {
                if (seqIn == this.lastSeqReceived) {
                    free = this.outputBuffer.getPendingSize();
                    this.clientWindow = packet.getWindow();
                    if (this.log.isTraceEnabled()) {
                        this.log.trace("id={}, clientWin={}, scale={}, ack={}, seq={} seqIn={} seqOut={}", this.clientId, this.clientWindow, 0, ackIn, seqIn, this.ackNumber, this.seqNumber);
                    }

                    // sendWindow = ackIn + clientWindow - seqNumber, floored at 0. For example,
                    // ack 1000, window 500 and seqNumber 1200 leave 300 bytes; with seqNumber 1600
                    // it would be -100, so 0.
                    this.sendWindow = Math.max(0, (int) (ackIn + (long) (this.clientWindow << 0) - this.seqNumber));
                    if (free > 0 && this.sendWindow > 0) {
                        this.flushDownstream();
                    }
                    return;
                }

                // One byte below ackNumber carries no new data, so it is only acknowledged again
                // with the current numbers.
                if (seqIn == this.ackNumber - 1L) {
                    this.sendAck(packet);
                    return;
                }

                if (this.ackNumber - seqIn < 65536L) {
                    TextBuilders.warnBuilder(new StringBuilder("Ignoring unexpected packet. id=").append(this.clientId).append(", diff=").append(this.ackNumber - seqIn).append(", client: ").append(this.describeState()),
                            this.log.isInfoEnabled() ? ", packet: " + this.describePacket(packet) : "", this.log);
                    return;
                }

                // Anything 65536 or more behind is out of range and resets the connection instead
                // of being ignored.
                this.log.warn("Unexpected packet. client: " + this.describeState() + (this.log.isInfoEnabled() ? ", packet: " + this.describePacket(packet) : ""));
                this.resetConnection();
                return;
            }

            // In-order segment: the window is refreshed the same way and pending output is flushed
            // if room opened up.
            if (seqIn == this.ackNumber) {
                free = this.outputBuffer.getPendingSize();
                this.clientWindow = packet.getWindow();
                if (this.log.isTraceEnabled()) {
                    this.log.trace("id={}, clientWin={}, scale={}, ack={}, seq={} seqIn={} seqOut={}", this.clientId, this.clientWindow, 0, ackIn, seqIn, this.ackNumber, this.seqNumber);
                }

                this.sendWindow = Math.max(0, (int) ((long) (this.clientWindow << 0) + ackIn - this.seqNumber));
                if (free > 0 && this.sendWindow > 0) {
                    this.flushDownstream();
                }
            } else if (this.getState() != ConnectionStateType.LISTEN) {
                // A segment ahead of ackNumber is only logged; it still goes on to the state
                // switch below.
                TextBuilders.warnBuilder(new StringBuilder("Unexpected forward packet. client: ").append(this.describeState()),
                        this.log.isInfoEnabled() ? ", packet: " + this.describePacket(packet) : "", this.log);
            }

            // cases are ConnectionStateType ordinals: 0 = LISTEN, 1 = SYN_RECEIVED, 2 = ESTABLISHED
            switch (this.getState().ordinal()) {
                // LISTEN: only a SYN starts the handshake; anything else is answered with a reset
                // after ackNumber has been set past its payload, so the RST carries an ack the
                // client will accept.
                case 0:
                    if (packet.hasFlags(2)) {
                        this.handleSyn(packet, ipPacket);
                        this.setState(ConnectionStateType.SYN_RECEIVED);
                        this.clientWindow = packet.getWindow();
                        this.sendWindow = this.clientWindow << 0;
                    } else {
                        this.log.info("Unexpected packet while in LISTEN. dst=" + this.remoteEndpoint + ", packet: " + this.describePacket(packet));
                        // For example, an unexpected segment at sequence 700 with 20 bytes of
                        // payload gets a reset acknowledging 720.
                        this.ackNumber = seqIn + (long) packet.getDataLength();
                        this.lastSeqReceived = seqIn;
                        this.resetConnection();
                        this.handlerAttached = false;
                    }
                    break;
                // SYN_RECEIVED: the client's ACK completes the handshake, and the send window
                // starts as its advertised window.
                case 1:
                    if (packet.hasFlags(16)) {
                        this.setState(ConnectionStateType.ESTABLISHED);
                        this.clientWindow = packet.getWindow();
                        this.sendWindow = this.clientWindow << 0;
                        // Connections to ports other than 80 and 443, or every connection in
                        // pass-through-only debug mode, open a pass-through session right away;
                        // the others wait for their first payload.
                        if ((this.remotePort != 80 && this.remotePort != 443) || RequestRouter.debugMode == DebugMode.PASSTHROUGH_ONLY) {
                            this.openNonHttpSession(packet);
                        }
                        if (this.log.isDebugEnabled()) {
                            this.log.debug("Connection established");
                        }
                    } else {
                        this.log.info("Unexpected packet while in SYN_RECEIVED. dst=" + this.remoteEndpoint + ", packet: " + this.describePacket(packet));
                    }
                    break;
                // ESTABLISHED: payload is accepted only while inputBuffer has free space. Once a
                // segment is accepted, ackNumber and lastSeqReceived move past it before the
                // request handler runs, so even a segment that leads to a reset is acknowledged.
                case 2:
                    if (this.inputBuffer.getFreeSpace() > 0) {
                        int start = packet.getPayloadOffset();
                        int dataLen = packet.getDataLength();
                        if (dataLen > 0) {
                            this.ackNumber = (long) dataLen + seqIn;
                            this.lastSeqReceived = seqIn;
                            this.clientWindow = packet.getWindow();
                            if (this.log.isTraceEnabled()) {
                                this.log.trace("id={}, clientWin={}, scale={}, ack={}, lastSeq={} seqIn={} seqOut={}", this.clientId, this.clientWindow, 0, ackIn, this.lastSeqReceived, this.ackNumber, this.seqNumber);
                            }

                            this.sendWindow = Math.max(0, (int) (ackIn + (long) (this.clientWindow << 0) - this.seqNumber));
                            if (this.log.isTraceEnabled()) {
                                this.log.trace("Transferring buffer " + packet.packet.index + " to handler" + this.clientId);
                            }

                            // The packet's own chunk becomes part of inputBuffer, so the same
                            // chunk object then belongs to the input buffer list.
                            this.appendBuffer(packet.packet, start, dataLen);
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("Vpn -> id={}, read={}, free={}, seq={} ({}), bufferId={}", this.clientId, dataLen, this.inputBuffer.getFreeSpace(), seqIn, seqIn - this.initialSeqNumber, packet.packet.index);
                            }

                            try {
                                // bypassThrottle has three states: null until the first payload
                                // decides whether this is a TLS handshake, true until the
                                // handshake is seen to finish, then false so throttling may apply.
                                if (bypassThrottle == null) {
                                    bypassThrottle = TlsHelloParser.isTlsHandshake(packet);
                                } else if (bypassThrottle) {
                                    bypassThrottle = TlsHelloParser.isHandshakeDone(packet);
                                    if (!bypassThrottle) {
                                        log.debug("Handshake done (can throttle)");
                                    }
                                }

                                if (this.port == -2) {
                                    this.networkState.getServer().reload();
                                }

                                String appName = this.label;
                                // A per-app TCP block rule raises PortUnreachableException, which
                                // the catch below logs by its message and answers with a reset.
                                if (appName != null && MoboConfigInstance.get().getGlobal().getTcpBlockConfig().isBlocked(appName, remotePort)) {
                                    throw new PortUnreachableException("Dropping TCP: app=" + appName + " port=" + remotePort);
                                }

                                boolean startsWithP = this.startsWithP(packet);
                                // A handler is chosen only once per connection, and only when
                                // there is no active one. TLS, payload that fails the first-byte
                                // check, or a first byte that startsWithP matches leads to a
                                // pass-through session. Other payload goes to HTTP request
                                // parsing.
                                if (!this.handlerCreated && (this.requestHandler == null || !this.requestHandler.isActive())) {
                                    if (this.currentRequest == null && (this.bypassThrottle || !this.isHttpMethodStart(packet) || startsWithP)) {
                                        this.handlerCreated = true;
                                        this.requestHandler = ((RequestRouter) this.pool).selectHandler(this.getTargetUrl(), null, this.port);
                                        String sni = null;
                                        if (this.bypassThrottle) {
                                            // The builder is cleared first so a hostname from an
                                            // earlier parse cannot leak into this one.
                                            this.sniBuilder.setLength(0);
                                            int sniResult = 0;
                                            try {
                                                // A ClientHello that cannot be parsed leaves
                                                // sniResult at 0 and the session continues without a
                                                // hostname.
                                                sniResult = TlsHelloParser.parseSni(packet.packet.buffer.array(), start, dataLen, this.sniBuilder);
                                            } catch (Exception e) {
                                                // unparseable ClientHello: continue without SNI
                                            }

                                            if (this.log.isInfoEnabled()) {
                                                this.log.info("SNI: {} id={} result={} RH.hostname={}", this.sniBuilder, this.clientId, sniResult, this.getTargetUrl());
                                            }

                                            if (sniResult > 0) {
                                                sni = this.sniBuilder.toString();
                                                // InetAddress.getByAddress pairs the SNI hostname
                                                // with the existing IP bytes without any name
                                                // lookup, so the endpoint keeps its address but now
                                                // carries the hostname.
                                                InetAddress inetAddress = InetAddress.getByAddress(sni, this.remoteEndpoint.getAddress().getAddress());
                                                this.remoteEndpoint = new InetSocketAddress(inetAddress, this.remoteEndpoint.getPort());
                                            } else if (this.log.isTraceEnabled()) {
                                                this.log.trace("Can't parse TLS for SNI: " + start + ", " + dataLen);
                                                this.log.trace(TlsHelloParser.describeBytes(packet.packet.buffer.array(), start, dataLen));
                                            }
                                        }

                                        // The SNI hostname is preferred; otherwise the textual
                                        // destination IP is used.
                                        String hostname = sni != null ? sni : this.remoteEndpoint.getAddress().getHostAddress();
                                        this.requestHandler.setHostName(hostname);
                                        this.log.debug("id={}, Client opening non-http session. dst={}", this.clientId, this.remoteEndpoint);
                                        // The block check, throttle rule selection and throttle
                                        // logging all run before init, because init is told
                                        // whether a throttle rate is in effect.
                                        DnsBlockHandler.checkBlocked(sni, this.getLocalAddress(), packet.packet.buffer, start, new String[]{this.label, this.hostName}, this.bypassThrottle, this.networkState, this.statsSink);
                                        this.bandwidthThrottle.selectRule(this.port, sni, true);
                                        this.logThrottled(sni, null);
                                        this.requestHandler.init(this.clientId, this, this.outputBuffer, this.inputBuffer, null, this.getLocalAddress(), null, true, false, this.bandwidthThrottle.getThrottleKbps() > 0, startsWithP, this.bondMode, false);
                                        this.handlerAttached = true;
                                        // Any response bytes the new handler already has are read
                                        // into outputBuffer and flushed at once.
                                        this.requestHandler.readFromResponseSource(this.outputBuffer);
                                        this.flushDownstream();
                                    } else if (this.readRequest()) {
                                        // readRequest parses the payload as HTTP; the open message
                                        // is logged only for the first request on the connection.
                                        this.handlerAttached = true;

                                        if (!this.httpLogged) {
                                            this.httpLogged = true;
                                            this.log.debug("id={}, Client opening http session. dst={}", this.clientId, this.host + "/" + this.remoteEndpoint.getAddress().getHostAddress() + ":" + this.remoteEndpoint.getPort());
                                        }
                                    }
                                } else {
                                    // handlerCreated is true but no handler exists, so the queued
                                    // input is dropped and the ClosedChannelException ends in a
                                    // reset through the catch below.
                                    if (this.requestHandler == null) {
                                        this.log.warn("Request handler null");
                                        this.inputBuffer.clearBuffers();
                                        throw new ClosedChannelException();
                                    }

                                    // With a handler already running, new input only needs its
                                    // interest ops refreshed so it reads from inputBuffer.
                                    this.requestHandler.updateInterestOps();
                                }
                            } catch (Exception e) {
                                if (e instanceof PortUnreachableException) {
                                    this.log.warn(e.getMessage());
                                } else {
                                    this.log.warn("TCPHandler.processSycned", e);
                                }

                                // Any failure here resets the connection and empties both buffers,
                                // so no partial request or response survives.
                                this.resetConnection();
                                this.inputBuffer.reset();
                                this.outputBuffer.reset();
                            }
                        }
                    }

                    // Pending output is flushed after every ESTABLISHED segment, even one without
                    // payload or with a full inputBuffer.
                    this.flushDownstream();
                    // Only segments with ACK set can advance the outgoing side; without it the ack
                    // value is not used.
                    if (!packet.hasFlags(16)) {
                        break;
                    }

                    long seqOut = this.seqNumber;
                    // The client has acknowledged everything sent so far, which clears the
                    // duplicate-ACK count.
                    if (ackIn == seqOut) {
                        this.reackCount = 0;
                        // Once the ack reaches the recorded end of buffered data, outputBuffer is
                        // emptied and refilled from the response source. For example, with end
                        // 6200, an ack of 6200 clears it and an ack of 6000 does not.
                        if (this.seqOutBufferEnd > 0L && ackIn >= this.seqOutBufferEnd) {
                            this.seqOutBufferEnd = 0L;
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("Client caught up, clearing buffer");
                            }

                            this.outputBuffer.clearBuffers();
                            if (this.requestHandler != null) {
                                this.requestHandler.readFromResponseSource(this.outputBuffer);
                                this.flushDownstream();
                            }
                        }

                        // A FIN is acted on only when it also acknowledges everything sent;
                        // ackNumber moves one past the FIN's sequence, and the FIN-ACK moves the
                        // state to TIME_WAIT.
                        if (packet.hasFlags(1)) {
                            if (this.log.isInfoEnabled()) {
                                this.log.info("Vpn -> id=" + this.clientId + ", read=EOF, remIn=" + this.inputBuffer.getPendingSize() + ", remOut=" + this.outputBuffer.getPendingSize() + ", win=" + this.sendWindow + ", state=" + this.getState());
                            }

                            if (packet.getDataLength() > 0) {
                                this.log.warn("Unexpected FIN with payload");
                            }

                            this.ackNumber = seqIn + 1L;
                            this.lastSeqReceived = seqIn;
                            this.sendFinAck(packet, ConnectionStateType.TIME_WAIT);
                            break;
                        }

                        // When the handler has been marked closed, a FIN is sent in reply to this
                        // ACK and the state becomes FIN_WAIT_1.
                        if (this.isClosed()) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("Done with request, closing");
                            }

                            this.sendFinAck(packet, ConnectionStateType.FIN_WAIT_1);
                        }

                        // Interest ops are refreshed for both the client side and the request
                        // handler so they match the buffer state after this segment.
                        try {
                            this.updateInterestOps();
                            if (this.requestHandler != null) {
                                this.requestHandler.updateInterestOps();
                            }
                        } catch (Exception e) {
                            this.log.warn("While updating ops", e);
                        }
                    } else if (ackIn == this.lastAckReceived && packet.getDataLength() == 0 && this.outputBuffer.getDataEnd() > 0 && !packet.hasFlags(1)) {
                        // duplicate ack without payload: resend unacknowledged data
                        if (this.reackCount > 50) {
                            // More than 50 consecutive duplicate ACKs give up on the connection
                            // with a reset.
                            this.log.warn("Too many reacks, resetting");
                            this.reackCount = 0;
                            this.resetConnection();
                            return;
                        }

                        if (this.reackCount > 1) {
                            // Resend starts at the client's ack. Unacknowledged length = seqNumber
                            // - ackIn, and its start is dataEnd minus that length. For example,
                            // seqNumber 10000, ack 9000 and dataEnd 3000 resend 1000 bytes from
                            // offset 2000.
                            free = (int) (this.seqNumber - ackIn);
                            int remainingOut = this.outputBuffer.getDataEnd() - free;
                            this.outputBuffer.setStart(remainingOut);
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("Client reack! Resending data, ack=" + ackIn + " lastAck=" + this.lastAckReceived + " win=" + this.sendWindow + " bufferDownstream.getRemainingData=" + this.outputBuffer.getPendingSize() + " seqOut=" + this.seqNumber + " len=" + free + " start=" + remainingOut);
                            }

                            // updateSeq is false so seqNumber stays at the highest byte already
                            // sent, and restoreStart puts the buffer start back where it was.
                            this.sendPayload(ackIn, remainingOut, (long) free, false);
                            this.outputBuffer.restoreStart();
                        }

                        // Incremented after the check, so the first two duplicate ACKs only count
                        // and data is resent from the third one on.
                        ++this.reackCount;
                    }

                    // Stored on every ESTABLISHED segment that reaches this point, so the next
                    // segment can be recognised as a duplicate.
                    this.lastAckReceived = ackIn;
                    break;
                // State ordinal 3: an ACK of everything sent moves to FIN_WAIT_2. If the same
                // segment also carries FIN, it is acknowledged, the state becomes TIME_WAIT and
                // both buffers are cleared.
                case 3:
                    if (ackIn == this.seqNumber && packet.hasFlags(16)) {
                        this.setState(ConnectionStateType.FIN_WAIT_2);
                        if (packet.hasFlags(1)) {
                            if (this.log.isInfoEnabled()) {
                                this.log.info("Vpn -> id=" + this.clientId + ", read=EOF, remIn=" + this.inputBuffer.getPendingSize() + ", remOut=" + this.outputBuffer.getPendingSize() + ", win=" + this.sendWindow + ", state=" + this.getState());
                            }

                            this.ackNumber = seqIn + 1L;
                            this.lastSeqReceived = seqIn;
                            this.sendAck(packet);
                            this.setState(ConnectionStateType.TIME_WAIT);
                            this.inputBuffer.clearBuffers();
                            this.outputBuffer.clearBuffers();
                        }
                    }
                    break;
                // State ordinal 4: a FIN that acknowledges everything sent is acknowledged, the
                // state becomes TIME_WAIT and both buffers are cleared.
                case 4:
                    if (ackIn == this.seqNumber && packet.hasFlags(1)) {
                        if (this.log.isInfoEnabled()) {
                            this.log.info("Vpn -> id=" + this.clientId + ", read=EOF, remIn=" + this.inputBuffer.getPendingSize() + ", remOut=" + this.outputBuffer.getPendingSize() + ", win=" + this.sendWindow + ", state=" + this.getState());
                        }

                        this.ackNumber = seqIn + 1L;
                        this.lastSeqReceived = seqIn;
                        this.sendAck(packet);
                        this.setState(ConnectionStateType.TIME_WAIT);
                        this.inputBuffer.clearBuffers();
                        this.outputBuffer.clearBuffers();
                    }
                    break;
                // State ordinal 5 only records the ack value.
                case 5:
                    this.lastAckReceived = ackIn;
                    break;
                // State ordinal 6 moves to TIME_WAIT on any segment with ACK set.
                case 6:
                    if (packet.hasFlags(16)) {
                        this.setState(ConnectionStateType.TIME_WAIT);
                    }
                    break;
                // State ordinal 7 records the ack and becomes CLOSED once everything sent,
                // including the FIN, is acknowledged.
                case 7:
                    this.lastAckReceived = ackIn;
                    if (ackIn == this.seqNumber && packet.hasFlags(16)) {
                        this.setState(ConnectionStateType.CLOSED);
                    }
                    break;
                // State ordinal 9 only logs late payload and acknowledges a repeated FIN; ordinal
                // 8 and any other state fall to the default and do nothing.
                case 9:
                    if (packet.getDataLength() > 0) {
                        this.log.warn("Got packet after close");
                    }

                    if (packet.hasFlags(1)) {
                        if (this.log.isDebugEnabled()) {
                            this.log.debug("Vpn -> id=" + this.clientId + ", read=EOF, remIn=" + this.inputBuffer.getPendingSize() + ", remOut=" + this.outputBuffer.getPendingSize() + ", win=" + this.sendWindow + ", state=" + this.getState());
                        }

                        this.ackNumber = seqIn + 1L;
                        this.lastSeqReceived = seqIn;
                        this.sendAck(packet);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Dispatches a ready selector key for this connection and returns true when the handler is
     * finished with it, either because the state is no longer connected, the request was
     * cancelled, a handler error forced a reset, or the key is not one this handler owns.
     */
    public boolean processKey(SelectionKey key) {
        this.updateActivityTime();
        boolean done;
        // Keys are serviced only in ESTABLISHED, CLOSE_WAIT, FIN_WAIT_1 or FIN_WAIT_2; other
        // states return true without touching the key.
        if (!this.isNotConnected(this.state)) {
            if (!this.cancelled) {
                if (key.isValid()) {
                    try {
                        // The primary handler's key promotes that handler, discarding a pending
                        // one, before its I/O runs.
                        if (this.requestHandler != null && key == ((PassThroughHandler) requestHandler).ourKey) {
                            if (this.log.isDebugEnabled()) {
                                try {
                                    this.log.debug("Key ops: " + key.readyOps());
                                } catch (Exception e) {
                                    this.log.debug("Error from key.readyOps", e);
                                }
                            }

                            this.promoteRequestHandler(this.requestHandler);
                            this.handleRequestKey(key);
                        } else if (pendingRequestHandler != null && key == ((PassThroughHandler) pendingRequestHandler).ourKey) {
                            // The pending handler's key promotes it over the primary before its
                            // I/O runs.
                            this.promoteRequestHandler(pendingRequestHandler);
                            this.handleRequestKey(key);
                        } else if (key == this.clientKey && this.wakePipe != null) {
                            // A writable wake-pipe key carries no data; it only gives throttled
                            // output another chance to flush.
                            this.flushDownstream();
                        } else {
                            // Any other key flushes output; if nothing was pending, the key is
                            // detached and cancelled and the connection is marked timed out.
                            int remaining = this.flushDownstream();
                            if (this.log.isTraceEnabled()) {
                                this.log.trace("requestHandler==null, remaining=" + remaining);
                            }

                            if (remaining == 0) {
                                this.log.warn("Key without handler! key={}", key);
                                key.attach(null);
                                key.cancel();
                                this.timedOut = true;
                            }
                        }
                    } catch (Exception e) {
                        this.log.error("RequestHandler threw", e);
                        // A handler failure in ESTABLISHED sends a reset and returns true; in
                        // other states it is only logged and processing continues.
                        if (this.state == ConnectionStateType.ESTABLISHED) {
                            this.log.error("Resetting");
                            this.sendReset(true);
                            this.setState(ConnectionStateType.TIME_WAIT);
                            return true;
                        }
                    }
                    // Output is flushed again after the handler runs, since it may have filled
                    // outputBuffer.
                    this.flushDownstream();
                    try {
                        this.updateInterestOps();
                    } catch (ClosedChannelException e) {
                        this.log.error("Can't update ops", e);
                    }
                }
                done = false;
            } else {
                this.log.warn("Cancelled request");
                done = true;
            }
        } else {
            done = true;
        }
        // A key that is neither clientKey nor the current handler's key but still has an
        // attachment is reported and returned as done.
        if (this.clientKey != key && key.attachment() != null && (this.requestHandler == null || key != ((PassThroughHandler) this.requestHandler).ourKey)) {
            this.log.warn("Unknown key, ourKey={}, key={}, requestHandler={}, key.attachment={}", this.clientKey, key, this.requestHandler, key.attachment());
            return true;
        }

        return done;
    }

    @Override
    public void recordTunnelWritten(int bytes) {

    }

    /**
     * Selector entry point; processKey runs under selectorLock so it cannot overlap register or
     * close.
     */
    @Override
    public final boolean handleAccept(SelectionKey key) {
        synchronized (this.selectorLock) {
            return this.processKey(key);
        }
    }

    /**
     * Calls the superclass recycleHandler, under selectorLock when called from the selector side
     * and without it otherwise.
     */
    public void signalWrite(boolean sameThread) {
        if (sameThread) {
            synchronized (this.selectorLock) {
                super.recycleHandler();
            }
        } else {
            super.recycleHandler();
        }
    }

    /**
     * Replaces any existing pipe with a fresh one whose non-blocking sink becomes clientKey. It is
     * registered for OP_WRITE with this handler attached, so the selector reports it whenever the
     * pipe has room and processKey gets to flush throttled output. Failures are only logged and
     * leave wakePipe possibly unset.
     */
    public void openWakePipe(Selector selector) {
        this.closePipe();

        try {
            this.wakePipe = Pipe.open();
            Pipe.SinkChannel sink = this.wakePipe.sink();
            sink.configureBlocking(false);
            // Registering requires the non-blocking mode set just above; a blocking channel would
            // make register throw.
            this.clientKey = sink.register(selector, 4, this);
            this.log.trace("Registered pipe, pipe={}, ourKey={}", this.wakePipe, this.clientKey);
        } catch (Exception e) {
            this.log.error("Error creating pipe", e);
        }
    }

    /**
     * Binds the connection to a selector thread. If another handler is waiting,
     * registerOtherHandler is called and nothing else is done. Otherwise the selector is
     * remembered, the wake pipe opened when throttled, and the request handler registered only
     * when it has no response source or that source is complete.
     */
    public void handleConnection(ServerConnection.SelectorBinding binding) throws IOException {
        if (this.otherHandlerPending) {
            this.registerOtherHandler();
        } else {
            selector = binding.selector;
            if (this.bandwidthThrottle.getThrottleKbps() > 0) {
                this.openWakePipe(binding.selector);
            }

            if (this.requestHandler == null) {
                this.log.warn("requestHandler null");
            } else {
                ProxySession.SessionMetrics responseSource = ((PassThroughHandler) this.requestHandler).responseSource;
                if (responseSource == null || responseSource.isComplete()) {
                    this.requestHandler.register(binding.selector);
                    this.deferredRegistry = binding.keyHandler;
                }
            }

        }
    }

    /**
     * Acknowledges with the client's own ack value as the sequence number rather than seqNumber,
     * under writeLock.
     */
    public void sendAck(TCPPacket packet) {
        synchronized (this.writeLock) {
            this.sendFlagsWithSeq(16, packet.ack);
        }
    }

    /**
     * Sends FIN|ACK (flags 17) and counts the FIN as one sequence number; the new state is set in
     * finally even if the write throws. In CLOSED nothing is sent and the state is kept.
     */
    public void sendFin(ConnectionStateType newState) {
        this.wakeSelector(true);
        if (this.state != ConnectionStateType.CLOSED) {

            try {
                synchronized (this.writeLock) {
                    this.sendFlags(17);
                    ++this.seqNumber;
                }

            } finally {
                this.setState(newState);
            }
        }

    }

    /**
     * Same as sendFin, but the FIN is sequenced at the client's ack value from the packet while
     * seqNumber still advances by one.
     */
    public void sendFinAck(TCPPacket packet, ConnectionStateType newState) {
        this.wakeSelector(true);
        if (this.state != ConnectionStateType.CLOSED) {
            try {

                synchronized (this.writeLock) {
                    this.sendFlagsWithSeq(17, packet.ack);
                    ++this.seqNumber;
                }
            } finally {
                this.setState(newState);
            }
        }

    }

    /**
     * Selector registration entry point, run under selectorLock like handleAccept.
     */
    @Override
    public final void register(ServerConnection.SelectorBinding binding) throws IOException {
        synchronized (this.selectorLock) {
            this.handleConnection(binding);
        }
    }

    /**
     * Sends a segment with no payload at the current seqNumber and ackNumber, picking the
     * timestamp header when the client negotiated timestamps.
     */
    public final void sendFlags(int flags) {
        this.writePacket(flags, this.inputBuffer, this.outputBuffer, this.log, this.localEndpoint, this.remoteEndpoint,
                this.seqNumber, this.ackNumber, this.clientId, this.sendWindow, this.state,
                this.timestampsEnabled ? this.timestampHeader : this.plainHeader, this.packetWriter);
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return this.remoteEndpoint;
    }

    /**
     * Like sendFlags but with the sequence number given by the caller.
     */
    public final void sendFlagsWithSeq(int flags, long seq) {
        this.writePacket(flags, this.inputBuffer, this.outputBuffer, this.log, this.localEndpoint, this.remoteEndpoint,
                seq, this.ackNumber, this.clientId, this.sendWindow, this.state,
                this.timestampsEnabled ? this.timestampHeader : this.plainHeader, this.packetWriter);
    }


    /**
     * Fills the given header with the window, sequence, ack and flags and writes it with no
     * payload. The buffers, id, window and state arguments are only used for logging. The
     * advertised window is always the current free space in inputBuffer.
     */
    public final void writePacket(int flags, SslBuffer inBuffer, SslBuffer outBuffer, Logger logger, InetSocketAddress localAddress, InetSocketAddress remoteAddress, long seq, long ack, int id, int window, ConnectionStateType state, TcpHeader header, VpnController writer) {
        synchronized (this.writeLock) {
            int freeSpace = this.getFreeBufferSpace();
            if (logger.isTraceEnabled()) {
                if (header == this.timestampHeader) {
                    logger.trace("Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}, tsecr={}", localAddress, localAddress.getPort(), remoteAddress, seq, ack, flags, TCPPacket.flagsToString(flags), freeSpace, (long) this.timestampHeader.buffer.getInt(this.timestampHeader.offset + 20 + 6));
                } else {
                    logger.trace("Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}", localAddress, localAddress.getPort(), remoteAddress, seq, ack, flags, TCPPacket.flagsToString(flags), freeSpace);
                }
            } else if (logger.isDebugEnabled() && (flags & 1) != 0) {
                logger.debug("Vpn <- id=" + id + ", wrote=EOF, remIn=" + inBuffer.getPendingSize() + ", remOut=" + outBuffer.getPendingSize() + ", win=" + window + ", seq=" + seq + ", state=" + state);
            }

            // Each write re-sets the window, so every header advertises free space as of the
            // moment it is sent.
            header.setWindow(freeSpace);
            header.setSeqAckFlags(0, seq, ack, flags);
            try {
                writer.write(header, null);
            } catch (ClosedChannelException e) {
                // channel already closed, the packet is dropped
            } catch (IOException e) {
                logger.error("Error writing packet", e);
            }
        }
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return this.localEndpoint;
    }

    /**
     * Sends up to maxLen bytes of outputBuffer starting at offset start, as PSH|ACK segments of at
     * most mss bytes within sendWindow. It returns the bytes written, 0 when the window is closed,
     * or -1 after an unexpected error. outputBuffer advances and sendWindow shrinks by the amount
     * written.
     */
    public int sendPayload(long seq, int start, long maxLen, boolean updateSeq) {
        if (this.sendWindow < 1) {
            if (this.log.isTraceEnabled()) {
                this.log.trace("Vpn <- id=" + this.clientId + ", wrote=0, win=" + this.sendWindow + ", remOut=" + this.outputBuffer.getPendingSize());
            }

            return 0;
        }
        try {
            int originalWindow = this.sendWindow;
            // For example, sendWindow 4000, maxLen 3000 and mss 1400 give toWrite 3000, sent as
            // 1400, 1400 and 200 bytes; sendWindow ends at 1000.
            long toWrite = Math.min(maxLen, (long) originalWindow);
            ByteBuffer buffer = this.outputBuffer.getInputBuffer();
            ConnectionStateType state = this.state;
            TcpHeader headers = this.timestampsEnabled ? this.timestampHeader : this.plainHeader;
            int remainingWin = originalWindow;
            int totalWritten = 0;
            // state is read once before the loop, so nothing is sent unless the connection was
            // ESTABLISHED or CLOSE_WAIT on entry.
            while ((long) totalWritten < toWrite && (state == ConnectionStateType.ESTABLISHED || state == ConnectionStateType.CLOSE_WAIT)) {
                long sendLen = toWrite - (long) totalWritten;
                if (sendLen > mss) {
                    sendLen = mss;
                }
                // Position and limit mark out exactly this segment's bytes, which the checksum and
                // the writer both read.
                buffer.position(start + totalWritten);
                buffer.limit((int) (((long) (start + totalWritten)) + sendLen));

                headers.setWindow(getFreeBufferSpace());
                // The checksum starts from the header values for this segment (flags 24, the
                // payload length) and then takes in the payload bytes; the complement masked to 16
                // bits is stored at offset 16 of the TCP header, the checksum field.
                long checksum = headers.computeChecksum(0, seq, this.ackNumber, 24, buffer.remaining());
                checksum = ~headers.checksum.update(checksum, buffer, buffer.position(), buffer.remaining()) & 0xFFFFL;
                headers.buffer.putShort(headers.offset + 16, (short) ((int) checksum));
                // The header buffer is rewound to position zero before it is handed to
                // packetWriter together with the payload slice.
                headers.buffer.rewind();

                try {
                    if (log.isTraceEnabled()) {
                        if (timestampsEnabled) {
                            log.trace("Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}, tsecr={}",
                                    localEndpoint,
                                    localEndpoint.getPort(),
                                    remoteEndpoint,
                                    this.seqNumber,
                                    this.ackNumber,
                                    24,
                                    TCPPacket.flagsToString(24),
                                    remainingWin,
                                    (long) timestampHeader.buffer.getInt(timestampHeader.offset + 20 + 6)
                                    );
                        } else {
                            log.trace("Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}",
                                    localEndpoint,
                                    localEndpoint.getPort(),
                                    remoteEndpoint,
                                    this.seqNumber,
                                    this.ackNumber,
                                    24,
                                    TCPPacket.flagsToString(24),
                                    remainingWin
                                    );
                        }
                    }
                    packetWriter.write(headers, buffer);
                    totalWritten += sendLen;
                    // seq moves with every segment; seqNumber follows it only for new data, so
                    // retransmissions leave it at the highest byte sent.
                    seq += sendLen;
                    if (updateSeq) {
                        this.seqNumber = seq;
                    }
                    remainingWin -= sendLen;
                    if (remainingWin > originalWindow) {
                        this.log.warn(
                                "*** wrong calc, Vpn <- id={}, toWrite={}, wrote={}, oWin={}, remWin={}, remData={}",
                                this.clientId,
                                sendLen,
                                totalWritten,
                                originalWindow,
                                this.sendWindow,
                                this.outputBuffer.getPendingSize());
                    }
                } catch (Exception e) {
                    // A failed segment ends the loop; bytes already written are still counted, and
                    // the buffer and window are advanced by that amount.
                    log.error(String.format("Packet error start:%d, wrote:%d, total:%d, mss:%d ", start, totalWritten, toWrite, mss), e);
                    break;
                }
            }
            // outputBuffer advances by the bytes written even when updateSeq is false; the
            // retransmit path in processPacket calls restoreStart afterwards.
            this.outputBuffer.advance(totalWritten, false);
            this.sendWindow -= totalWritten;
            if (this.log.isDebugEnabled()) {
                this.log.debug(
                        "Vpn <- id={}, wrote={}, oWin={}, remWin={}, remData={}, seqOut={}",
                        this.clientId,
                        totalWritten,
                        originalWindow,
                        this.sendWindow,
                        this.outputBuffer.getPendingSize(),
                        this.seqNumber);
            }
            return totalWritten;
        } catch (Exception e) {
            log.error("sendPayload error ", e);
            // Runtime exceptions are rethrown only when the THROW_RUNTIME_EXCEPTION preference is
            // on; otherwise the error is logged and -1 returned.
            if (networkState.getDispatcher().getBoolean(MelvinorPreference.THROW_RUNTIME_EXCEPTION)) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
            }
        }
        return -1;

    }

    /**
     * Sends outputBuffer through the throttled writer under writeLock; an IOException comes back
     * as an IllegalStateException that flushDownstream catches and logs.
     */
    public void writeDownstream(SslBuffer buffer) {
        synchronized (this.writeLock) {
            try {
                this.throttledWrite(buffer);
            } catch (IOException e) {
                throw new IllegalStateException("Unexpected error", e);
            }
        }
    }

    /**
     * Sends a reset from the calling thread's path, which also moves the state to TIME_WAIT.
     */
    public void resetConnection() {
        this.sendReset(true);
    }

    @Override
    public int getBacklog() {
        return 6;
    }
}
