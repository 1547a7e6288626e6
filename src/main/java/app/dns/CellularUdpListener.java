/*
 * Receives UDP packets from a channel reader and hands each packet's buffer to DnsRouter's static
 * handler, tagged as cellular traffic. The source and destination addresses are ignored.
 */
package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.vpnserver.UDPChannelReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class CellularUdpListener implements UDPChannelReader.PacketListener {

    /**
     * The router that the static handler works on for every packet this listener passes along.
     */
    public final DnsRouter service;

    public CellularUdpListener(DnsRouter service) {
        this.service = service;
    }

    @Override
    public void onPacket(InetSocketAddress source, InetSocketAddress destination, ByteBuffer readBuffer) throws IOException {
        DnsRouter.handleIncomingPacket(service, readBuffer, ConnectionType.CELLULAR);
    }
}
