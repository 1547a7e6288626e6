/*
 * Marker interface with no methods, implemented by PcapWriter.
 */
package app.pcap;

public interface PacketWriter {
}
