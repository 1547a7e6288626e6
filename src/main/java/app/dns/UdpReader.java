/*
 * Contract for a UDP reader with a start and stop lifecycle, a local port, a last-activity
 * timestamp and a way to feed it IP packets.
 */
package app.dns;

import app.packet.ip.Packet;

import java.io.IOException;

public interface UdpReader {
    boolean start();

    void stop();

    int getPort();

    long getLastActivityTimestamp();

    void handlePacket(Packet packet) throws IOException;
}
