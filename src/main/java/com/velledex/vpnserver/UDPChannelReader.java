package com.velledex.vpnserver;

import android.net.Network;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.config.ConnectionStateManager;
import app.cache.manager.DormancyController;
import app.channelserver.SocketManager;
import app.dns.UdpReader;
import app.dns.VpnController;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.SessionListener;
import app.packet.ip.Packet;
import app.packet.ip.UdpPacket;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Carries the UDP payloads of tun packets to their server over a protected datagram socket,
 * bound to the Wi-Fi or cellular network when connectionType names one, and writes each answer
 * back into the tun as an IP/UDP packet, or hands it to the packetListener when one is set (the
 * DNS router). One reader thread per started reader.
 */
public class UDPChannelReader implements UdpReader {

    public interface PacketListener {
        void onPacket(InetSocketAddress serverAddress, InetSocketAddress sourceAddress, ByteBuffer buffer) throws IOException;
    }

    public static class BindingException extends IOException {
        public BindingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class Stats {
        public final AtomicInteger unansweredCount = new AtomicInteger();
        public final AtomicInteger recreateCount = new AtomicInteger();
        public volatile long lastSentMs;

        public int getUnansweredCount() {
            return unansweredCount.get();
        }
    }

    /** The socket that talks to one server; all servers of a reader share one socket. */
    public static class Channel {
        public final DatagramChannel channel;
        public final InetSocketAddress localAddress;
        public final InetSocketAddress serverAddress;

        public Channel(DatagramChannel channel, InetSocketAddress localAddress, InetSocketAddress serverAddress) {
            this.channel = channel;
            this.localAddress = localAddress;
            this.serverAddress = serverAddress;
        }
    }

    private static final AtomicInteger IDS = new AtomicInteger();
    private static final AtomicInteger IP_IDS = new AtomicInteger();

    public static int nextId() {
        return IDS.incrementAndGet();
    }

    /** Id of a reader on the default network. */
    public static int getDefault() {
        return nextId();
    }

    public final int id;
    public final int bufferSize;
    public final Logger log;
    public final ConnectionType connectionType;
    public final InetSocketAddress localAddressInside;
    public InetSocketAddress localAddressOutside;
    public volatile InetSocketAddress serverAddress;
    public volatile List<InetSocketAddress> serverAddresses;
    public final Map<InetSocketAddress, Channel> channels = new ConcurrentHashMap<>();
    public final Stats stats = new Stats();
    public final SocketManager socketManager;
    public final VpnController vpn;
    public final DormancyController dormancy;
    public final ConnectionStateManager connectionState;
    public final ProxyContext networkState;
    public volatile boolean isRunning;
    public volatile boolean raceWon;
    public SessionListener sessionListener;
    public PacketListener packetListener;
    public volatile long lastActivity;
    private DatagramChannel datagramChannel;
    private Thread readerThread;

    public UDPChannelReader(int bufferSize, InetSocketAddress clientAddress, InetSocketAddress serverAddress,
                            SocketManager socketManager, int id, VpnController vpn, DormancyController dormancy,
                            ConnectionStateManager connectionState, ProxyContext networkState,
                            ConnectionType connectionType) {
        this.id = id;
        this.bufferSize = bufferSize;
        this.log = MoboLogger.INSTANCE.getLogger("UDPChannelReader-" + id);
        this.localAddressInside = clientAddress;
        this.serverAddress = serverAddress;
        this.serverAddresses = new ArrayList<>(Arrays.asList(serverAddress));
        this.socketManager = socketManager;
        this.vpn = vpn;
        this.dormancy = dormancy;
        this.connectionState = connectionState;
        this.networkState = networkState;
        this.connectionType = connectionType;
        if (connectionType != null) {
            // The socket is bound to this network's own address; a network without one can't
            // carry the reader.
            VpnController.ValidAddress address = vpn.getValidAddress(true, connectionType);
            InetAddress local = serverAddress.getAddress() instanceof Inet6Address && address.hasIpv6Address()
                    ? address.ipv6Address : address.ipv4Address;
            if (local == null) {
                throw new IllegalStateException("No " + connectionType + " address for " + serverAddress);
            }
            localAddressOutside = new InetSocketAddress(local, 0);
        }
    }

    @Override
    public synchronized boolean start() {
        if (isRunning) {
            return true;
        }
        try {
            openChannel();
        } catch (IOException e) {
            log.warn("Unable to open channel: type={} error={}", connectionType, e.getMessage());
            return false;
        }
        isRunning = true;
        final DatagramChannel channel = datagramChannel;
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                read(channel);
            }
        }, "UDPChannelReader-" + id);
        readerThread.setDaemon(true);
        readerThread.start();
        return true;
    }

    private void openChannel() throws IOException {
        DatagramChannel channel = socketManager.createDatagramChannel(true);
        try {
            if (connectionType != null && sessionListener != null) {
                Network network = sessionListener.getNetwork(connectionType);
                if (network != null) {
                    network.bindSocket(channel.socket());
                }
            }
            channel.bind(localAddressOutside);
        } catch (IOException e) {
            socketManager.close(channel);
            throw e;
        }
        datagramChannel = channel;
        localAddressOutside = (InetSocketAddress) channel.getLocalAddress();
        channels.clear();
        for (InetSocketAddress server : serverAddresses) {
            channels.put(server, new Channel(channel, localAddressOutside, server));
        }
    }

    private void read(DatagramChannel channel) {
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        while (isRunning && channel.isOpen()) {
            try {
                buffer.clear();
                InetSocketAddress source = (InetSocketAddress) channel.receive(buffer);
                buffer.flip();
                lastActivity = System.currentTimeMillis();
                // Each answer gets its own exact-size array: listeners parse buffer.array().
                ByteBuffer answer = ByteBuffer.wrap(Arrays.copyOf(buffer.array(), buffer.limit()));
                if (packetListener != null) {
                    packetListener.onPacket(serverAddress, source, answer);
                } else {
                    writeToClient(source, localAddressInside, answer);
                }
            } catch (IOException e) {
                if (isRunning && channel.isOpen()) {
                    log.warn("Read error: {}", e.getMessage());
                }
            } catch (RuntimeException e) {
                log.error("Unexpected error reading", e);
            }
        }
    }

    @Override
    public synchronized void stop() {
        isRunning = false;
        if (datagramChannel != null) {
            socketManager.close(datagramChannel);
            datagramChannel = null;
        }
        channels.clear();
        readerThread = null;
    }

    /**
     * Drops the socket; with restart set a running reader opens a new one at once, otherwise the
     * next start does.
     */
    public synchronized void rebind(boolean restart) throws BindingException {
        boolean running = isRunning;
        stop();
        if (restart && running && !start()) {
            throw new BindingException("Unable to rebind " + connectionType + " reader", null);
        }
    }

    public synchronized void setServerAddresses(List<InetSocketAddress> addresses) {
        serverAddresses = new ArrayList<>(addresses);
        serverAddress = addresses.get(0);
        if (datagramChannel != null) {
            channels.clear();
            for (InetSocketAddress server : serverAddresses) {
                channels.put(server, new Channel(datagramChannel, localAddressOutside, server));
            }
        }
    }

    /** Sends the UDP payload of the packet to server. */
    public void send(InetSocketAddress server, Packet packet) {
        DatagramChannel channel = datagramChannel;
        if (channel == null) {
            log.warn("Not running, dropping packet to {}", server);
            return;
        }
        ByteBuffer payload = packet.buffer.duplicate();
        payload.limit(packet.offset + packet.getLength());
        payload.position(packet.offset + 8);
        try {
            channel.send(payload, server);
            lastActivity = System.currentTimeMillis();
        } catch (IOException e) {
            log.warn("Send error to {}: {}", server, e.getMessage());
        }
    }

    public void sendPacket(Packet packet) {
        send(serverAddress, packet);
    }

    @Override
    public void handlePacket(Packet packet) throws IOException {
        if (!isRunning) {
            start();
        }
        send(serverAddress, packet);
    }

    /** Writes data into the tun as a datagram from 'from' to 'to'. */
    public void writeToClient(InetSocketAddress from, InetSocketAddress to, ByteBuffer data) throws IOException {
        UdpPacket header = new UdpPacket(from.getAddress(), to.getAddress());
        data.rewind();
        header.fillHeader(IP_IDS.incrementAndGet(), to, from, data, true);
        vpn.write(header, data);
    }

    public void handleHeartbeatResponse(InetSocketAddress server, ByteBuffer buffer) {
        lastActivity = System.currentTimeMillis();
        if (log.isDebugEnabled()) {
            log.debug("Heartbeat answered: type={} server={} len={}", connectionType, server, buffer.remaining());
        }
    }

    @Override
    public int getPort() {
        return localAddressInside.getPort();
    }

    @Override
    public long getLastActivityTimestamp() {
        return lastActivity;
    }

    @Override
    public String toString() {
        return "UDPChannelReader-" + id + " " + connectionType + " " + localAddressInside + " -> " + serverAddress;
    }
}
