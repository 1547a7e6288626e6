package com.velledex.web.net;

import com.velledex.utilities.logging.MoboLogger;

import app.common.util.SubnetAddress;
import app.http.headers.SocketConnector;
import app.preferences.Callback;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.slf4j.Logger;

public class InetHelper {

	public static final Logger logger = MoboLogger.INSTANCE.getLogger(InetHelper.class.getSimpleName());

	/**
	 * To send packet to everyone in own subnet
	 */
	public static InetAddress broadcastAddress;

	static{
		try {
			// A numeric literal, so no lookup is made and the exception is not expected.
			broadcastAddress = Inet4Address.getByName("255.255.255.255");
		} catch ( UnknownHostException e ) {
			// should never occur
		}
	}

	public static String normalizeCidr(final String cidr) throws UnknownHostException{
		// Without "/len" the prefix length is 0.
		final String[] tokens = cidr.split( "/" );
		final String address = tokens[0];
		int ones_mask = 0;
		if( tokens.length < 2) {
			ones_mask = 0;
		} else {
			ones_mask = Integer.parseInt( tokens[1] );
		}
		final InetAddress cidr_ia = InetAddress.getByName( address );
		if( cidr_ia instanceof Inet4Address ) {
			final String host = cidr_ia.getHostAddress();
			final int full_mask = 0X00000000ffffffff;
			// Shifting by 32 - prefix gives the netmask, e.g. /24 gives 0xFFFFFF00 =
			// 255.255.255.0. Java masks shift counts to 5 bits, so /0 shifts by 0 and yields all
			// ones.
			final int infix_mask = full_mask << 32 - ones_mask;
			final byte[] infix_mask_bytes = {
					(byte) ( infix_mask >>> 24 ),
					(byte) ( infix_mask >> 16 & 0x000000FF ),
					(byte) ( infix_mask >> 8 & 0x000000FF ),
					(byte) ( infix_mask & 0x000000FF ) };
			final InetAddress infix_mask_ia = InetAddress.getByAddress(infix_mask_bytes);
			final String infix = infix_mask_ia.getHostAddress();
			final SubnetAddress subnet = new SubnetAddress(host, infix);
			return SubnetAddress.format(subnet,SubnetAddress.toOctets(subnet, subnet.network));
		} else {
			final Inet6Address cidr_ia6 = (Inet6Address) cidr_ia;
			final byte[] ia6_bytes = cidr_ia6.getAddress();
			if( ia6_bytes != null && ia6_bytes.length == 16 ) {
				final StringBuffer sb = new StringBuffer( 40 );
				for( int i = 0; i < 16; i = i + 2 ) {
					// Joins two bytes into one 16-bit group so the address is written in full,
					// uncompressed form.
					final int v = ( ia6_bytes[i] & 0xff ) << 8 | ia6_bytes[i + 1] & 0xff;
					if( i > 0 ) {
						sb.append( ':' );
					}
					sb.append( Integer.toHexString( v ) );
				}
				final String cidr_ia6_expanded = sb.toString();
				final String hextetts[] = cidr_ia6_expanded.split( ":" );
				if( hextetts.length != 8 ) {
					throw new UnknownHostException( "Unsupported address: " + cidr_ia6 );	//$NON-NLS-1$
				}
				// Only IPv6 prefixes on 16-bit group boundaries are supported, e.g. /32 keeps the
				// first two groups.
				if( ones_mask % 16 != 0 ) {
					throw new UnknownHostException( 
							"Unsupported CIDR " + ones_mask );	//$NON-NLS-1$
				}
				final StringBuilder infix_mask_sb = new StringBuilder();
				final int used = ones_mask / 16;
				// Groups past the prefix become "0", e.g. 2001:db8:1:2::/32 gives
				// "2001:db8:0:0:0:0:0:0".
				for( int i = 0; i < 8; i++ ) {
					if( used > i ) {
						infix_mask_sb.append( hextetts[i] );
					} else {
						infix_mask_sb.append( '0' );
					}
					infix_mask_sb.append( ':' );
				}
				if( infix_mask_sb.toString().endsWith( ":" ) ) { //$NON-NLS-1$
					infix_mask_sb.deleteCharAt( infix_mask_sb.toString()
							.length() - 1 );
				}
				return infix_mask_sb.toString();
			} else {
				throw new UnknownHostException( 
						"Invalid address given: " + Arrays.toString(ia6_bytes) );	//$NON-NLS-1$
			}

		}
	}

	/**
	 * Checks connectivity by opening a socket to the given host and port.
	 * @param host
	 * @param port
	 * @param timeoutSeconds - the socket timeout
	 * @param cb - resolver passed on to the socket connector
	 * @param result - the callback to respond with; receives true if the connection failed
	 */
	public static void checkConnectivity(final String host, final int port, final long timeoutSeconds, final SocketConnector.Resolver cb, final Callback<Boolean> result){
		// Runs on a new thread so the caller does not block; the result arrives only through the
		// callback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean failed = false;
				try{
					// The timeout is truncated to int and used for both timeout arguments; the
					// socket is closed right away, since it only proves reachability.
					SocketConnector.connect(host, port, false, (int)timeoutSeconds, (int)timeoutSeconds, cb).close();
					logger.debug( "ConnTest: Network has connectivity" );
				} catch( final IOException e ){
					logger.error( "ConnTest: No connectivity", e);
					failed = true;
				} finally {
					// Runs in finally so the callback fires on success and on IOException.
					if( result != null ){
						result.callback(failed);
					}
				}
			}
		}).start();
	}

	/**
	 * Returns the first IPv4 address found for the <code>host</code>.
	 * @param host
	 * @return the IPv4 address
	 * @throws UnknownHostException - if it did not find an IPv4 address
	 */
	public static Inet4Address getIpv4Address(final String host) throws UnknownHostException {

		for( final InetAddress a : InetAddress.getAllByName(host) ) {

			if( a instanceof Inet4Address ) {

				return (Inet4Address) a;

			}

		}

		throw new UnknownHostException("Unable to get IPv4 address for " + host);	//$NON-NLS-1$

	}

	/**
	 * Returns the first IPv6 address found for the <code>host</code>.
	 * @param host
	 * @return the IPv6 address
	 * @throws UnknownHostException - if it did not find an IPv6 address
	 */
	public static Inet6Address getIpv6Address(final String host) throws UnknownHostException {

		for( final InetAddress a : InetAddress.getAllByName(host) ) {

			if( a instanceof Inet6Address ) {

				return (Inet6Address) a;

			}

		}

		throw new UnknownHostException("Unable to get IPv6 address for " + host);	//$NON-NLS-1$

	}

	public static class TimedAddress {

		public final String	host;

		public final long	expiresAt;

		public TimedAddress(final String host, final long ttl) {

			this.host = host;
			// ttl is in seconds and is converted to an absolute time in milliseconds; -1 stays -1,
			// an entry that never expires.
			expiresAt = ttl == -1 ? -1 : ttl * 1000 + System.currentTimeMillis();

			// simple validation
			try {
				// Resolves host only to validate it; an unresolvable host throws
				// IllegalStateException.
				InetAddress.getByName(host);
			} catch( final UnknownHostException e ) {
				throw new IllegalStateException("Invalid IP address");	//$NON-NLS-1$
			}

		}

		public boolean isExpired() {
			final long now = System.currentTimeMillis();
			// -1 means the entry never expires.
			return expiresAt == -1 ? false : now > expiresAt;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(final Object obj) {
			if( this == obj ) {
				return true;
			}
			if( obj == null ) {
				return false;
			}
			// Equality and hash use only host, so entries with different expiry times compare
			// equal.
			if( getClass() == obj.getClass() ) {
				final TimedAddress rhs = (TimedAddress) obj;
				return host.equals( rhs.host );
			}
			return false;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			return host.hashCode();
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Shows the remaining milliseconds, or -1 for entries that never expire.
			return (new StringBuilder().append(host)).append('/').append(expiresAt != -1 ? expiresAt
					- System.currentTimeMillis() : -1).toString();
		}

	}

	public static enum InetAddressType {
		Default, IPv4, IPv6;
		
		public InetSocketAddress getSocketAddress(final String host, final int port) throws UnknownHostException {
		
			InetSocketAddress socketAddress;
		
			switch( this ) {
				case IPv4:
					socketAddress = new InetSocketAddress( InetHelper.getIpv4Address(host), port );
					break;
				case IPv6:
					socketAddress = new InetSocketAddress( InetHelper.getIpv6Address(host), port );
					break;
				default:
					// Default lets InetSocketAddress resolve the host to any address family.
					socketAddress = new InetSocketAddress(host, port);
					break;
			}
		
			return socketAddress;
		
		}

	}

}
