/*
 * Orders InetSocketAddress objects by comparing their toString forms case-insensitively; the
 * constructor keeps nothing from its argument.
 */
package app.dns;

import com.velledex.vpnserver.UDPChannelReader;

import java.net.InetSocketAddress;
import java.util.Comparator;

public class AddressComparator implements Comparator {

    public AddressComparator(final UDPChannelReader reader) {
    }
    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments must be InetSocketAddress instances; any other type throws
        // ClassCastException here.
        InetSocketAddress o1addr = (InetSocketAddress)o1;
        InetSocketAddress o2addr = (InetSocketAddress)o2;
        return String.CASE_INSENSITIVE_ORDER.compare(o1addr.toString(), o2addr.toString());
    }
}
