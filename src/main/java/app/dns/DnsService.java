/*
 * Marker type for UDP readers that carry DNS traffic; it adds no members to UdpReader.
 */
package app.dns;

public interface DnsService extends UdpReader {
}
