/*
 * Operations that a VPN controller offers to the DNS and packet code: restarting and pausing,
 * picking a valid local address, optionally per connection type, writing packets back, creating
 * UDP and DNS readers, capturing request and response packets, and reacting to connectivity
 * changes.
 */
package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.net.packets.TCPPacket;

import app.network.captiveprobe.ProxyContext;

import app.packet.ip.Packet;
import app.packet.ip.IpPacket;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public interface VpnController {
    /**
     * Result of an address lookup holding at most one IPv4 and one IPv6 address; a null field
     * means that family has no address.
     */
    class ValidAddress {
        public InetAddress ipv4Address = null;
        public Inet6Address ipv6Address = null;

        public boolean hasIpv4Address() { return ipv4Address != null; }
        public boolean hasIpv6Address() { return ipv6Address != null; }
        public boolean hasAnyAddress() { return hasIpv4Address() || hasIpv6Address(); }

        @Override
        public String toString() {
            return "ipv4Addr=" + ipv4Address + " ipv6Addr=" + ipv6Address;
        }

    }

    void restart(String reason);
    void restart(String reason, boolean immediateRestart);
    void restart(String reason, long delay, boolean forceConnectivity, boolean reuseDnsConn);

    ValidAddress getValidAddress(boolean requireIpv6);
    ValidAddress getValidAddress(boolean requireIpv6, ConnectionType connectionType);

    long write(IpPacket session, ByteBuffer readBuffer) throws IOException;
    boolean hasValidAddress();

    void handleIncompatibleForegroundApps(ProxyContext context);

    void pause(boolean resume, boolean forcePause);

    void pause(boolean resume);

    UdpReader createUDPReader(InetSocketAddress localToRemote, InetSocketAddress remoteToLocal);

    DnsService createDNSReader(InetSocketAddress localToRemote, InetSocketAddress remoteToLocal);

    long getLastTcpActivityTimestamp();

    void capture(Packet requestPacket, TCPPacket responsePacket);

    void capture(Packet requestPacket, ByteBuffer buffer);

    /**
     * Despite their parameter names, onNoConnectivity and onConnectivity each accept any
     * ConnectionType value.
     */
    void onNoConnectivity(ConnectionType cellular);

    void onConnectivity(ConnectionType wifi);
}
