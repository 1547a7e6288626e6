package app.common.util;

/**
 * An IPv4 address with its netmask, as 32-bit values; network is the address with the host bits
 * cleared.
 */
public class SubnetAddress {

    public final int address;
    public final int netmask;
    public final int network;

    public SubnetAddress(String address, String mask) {
        this.address = toInt(address);
        this.netmask = toInt(mask);
        this.network = this.address & this.netmask;
    }

    private static int toInt(String dotted) {
        String[] parts = dotted.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + dotted);
        }
        int value = 0;
        for (String part : parts) {
            int octet = Integer.parseInt(part);
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + dotted);
            }
            value = value << 8 | octet;
        }
        return value;
    }

    /** The four octets of a 32-bit value, highest first. */
    public static int[] toOctets(SubnetAddress subnet, int value) {
        return new int[] {value >>> 24, value >> 16 & 0xff, value >> 8 & 0xff, value & 0xff};
    }

    /** The octets in dotted form, such as 192.168.1.0. */
    public static String format(SubnetAddress subnet, int[] octets) {
        StringBuilder sb = new StringBuilder(15);
        for (int i = 0; i < octets.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(octets[i]);
        }
        return sb.toString();
    }
}
