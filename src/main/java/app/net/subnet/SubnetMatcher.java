/*
 * Parses "address" or "address/prefix" and tests whether other addresses fall in that subnet.
 * Without a prefix only an equal address matches. With one, the leading prefixLength bits are
 * compared byte by byte under a mask. Addresses of different InetAddress classes, such as IPv4 and
 * IPv6, never match. Both the constructor and matches resolve text with InetAddress.getByName,
 * turning failures into IllegalArgumentException.
 */
package app.net.subnet;

import app.util.text.TextBuilders;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SubnetMatcher {
    public final InetAddress address;
    public final int prefixLength;

    public SubnetMatcher(String subnetExpression) {
        // A '/' at position 0 is not treated as a separator, so that text goes to the resolver
        // whole with no prefix.
        if (subnetExpression.indexOf('/') > 0) {
            // split on '/', empty tokens are skipped
            List<String> tokens = new ArrayList<>();
            int length = subnetExpression.length();
            int start = 0;
            boolean inToken = false;
            for (int i = 0; i < length; i++) {
                if (subnetExpression.charAt(i) == '/') {
                    if (inToken) {
                        tokens.add(subnetExpression.substring(start, i));
                        inToken = false;
                    }
                    start = i + 1;
                } else {
                    inToken = true;
                }
            }
            if (inToken) {
                tokens.add(subnetExpression.substring(start, length));
            }
            String[] parts = tokens.toArray(new String[tokens.size()]);
            subnetExpression = parts[0];
            prefixLength = Integer.parseInt(parts[1]);
        } else {
            // -1 marks an exact-match expression for matches.
            prefixLength = -1;
        }

        address = this.resolveAddress(subnetExpression);
    }


    public boolean matches(String address) {
        InetAddress other = this.resolveAddress(address);

        // Comparing concrete classes separates Inet4Address from Inet6Address before any byte
        // comparison.
        if (!this.address.getClass().equals(other.getClass())) {
            return false;
        } else if (this.prefixLength < 0) {
            return other.equals(this.address);
        } else {
            byte[] remainderAddr = other.getAddress();
            byte[] baseAddr = this.address.getAddress();
            // For prefix 20: remainder is 4 and the mask is 3 bytes long, with the first two 0xFF
            // and the last ((1<<4)-1)<<4 = 0xF0. For prefix 24, remainder 0 gives three 0xFF
            // bytes. Prefix 0 gives an empty mask, so every address of the same family matches.
            int remainder = this.prefixLength % 8;
            int mask = remainder == 0 ? 0 : 1;
            int arrayMaskLength = this.prefixLength / 8 + mask;
            byte[] arrayMask = new byte[arrayMaskLength];
            Arrays.fill(arrayMask, 0, remainder == 0 ? arrayMaskLength : arrayMaskLength - 1, (byte) -1);
            if (remainder != 0) {
                arrayMask[arrayMaskLength - 1] = (byte) ((1 << remainder) - 1 << 8 - remainder);
            }

            // Only bytes covered by the mask are compared; bytes after the prefix are ignored.
            for (int i = 0; i < arrayMaskLength; i++) {
                if ((remainderAddr[i] & arrayMask[i]) != (baseAddr[i] & arrayMask[i])) {
                    return false;
                }
            }
        }

        return true;
    }

    public final InetAddress resolveAddress(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException(TextBuilders.concatTwo("Failed to parse address", address), ex);
        }
    }
}
