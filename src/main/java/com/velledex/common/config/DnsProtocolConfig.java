package com.velledex.common.config;

import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * One DNS service the user can pick (Safe Web levels and custom servers): its servers, the texts
 * that describe it, and how its answers for blocked sites are recognised.
 */
public class DnsProtocolConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;

	/**
	 * Recognises a blocked site: a DNS answer from one of serverCidrs that points at a block-page
	 * address, or an HTTP response whose headers and body match blockPagePattern.
	 */
	public static class BlockDetectionConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private String[] serverCidrs;
		private String[] blockPageAddresses = new String[0];
		private String blockPagePattern;
		private String[] statsourceHostnames = new String[0];
		private long minNotificationInterval = 60000L;
		private String notifTitle = "";
		private String notifText = "";

		public String[] getServerCidrs() { return serverCidrs; }
		public void setServerCidrs(String[] serverCidrs) { this.serverCidrs = serverCidrs; }
		public String[] getBlockPageAddresses() { return blockPageAddresses; }
		public void setBlockPageAddresses(String[] blockPageAddresses) { this.blockPageAddresses = blockPageAddresses; }
		public String getBlockPagePattern() { return blockPagePattern; }
		public void setBlockPagePattern(String blockPagePattern) { this.blockPagePattern = blockPagePattern; }
		public String[] getStatsourceHostnames() { return statsourceHostnames; }
		public void setStatsourceHostnames(String[] statsourceHostnames) { this.statsourceHostnames = statsourceHostnames; }
		public long getMinNotificationInterval() { return minNotificationInterval; }
		public void setMinNotificationInterval(long minNotificationInterval) { this.minNotificationInterval = minNotificationInterval; }
		public String getNotifTitle() { return notifTitle; }
		public void setNotifTitle(String notifTitle) { this.notifTitle = notifTitle; }
		public String getNotifText() { return notifText; }
		public void setNotifText(String notifText) { this.notifText = notifText; }

		/** True when the address lies in one of serverCidrs (IPv4 "a.b.c.d/n"; a plain address is /32). */
		public boolean isServerCidrAddress(String address) {
			if (serverCidrs == null || address == null) {
				return false;
			}
			try {
				byte[] addr = InetAddress.getByName(address).getAddress();
				for (String cidr : serverCidrs) {
					String[] parts = cidr.split("/");
					byte[] net = InetAddress.getByName(parts[0]).getAddress();
					int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : net.length * 8;
					if (net.length == addr.length && prefixMatches(net, addr, bits)) {
						return true;
					}
				}
			} catch (UnknownHostException | NumberFormatException e) {
				return false;
			}
			return false;
		}

		private static boolean prefixMatches(byte[] net, byte[] addr, int bits) {
			for (int i = 0; i < net.length && bits > 0; i++, bits -= 8) {
				int mask = bits >= 8 ? 0xff : (0xff << (8 - bits)) & 0xff;
				if ((net[i] & mask) != (addr[i] & mask)) {
					return false;
				}
			}
			return true;
		}

		/** True when the DNS answer in b, from start on, points at a block-page address. */
		public boolean isBlocked(ByteBuffer b, int start, boolean isDnsVpn) {
			try {
				ByteBuffer answer = b.duplicate();
				answer.position(start);
				byte[] bytes = new byte[answer.remaining()];
				answer.get(bytes);
				for (Record record : new Message(bytes).getSection(Section.ANSWER)) {
					if (record instanceof ARecord
							&& Arrays.asList(blockPageAddresses).contains(((ARecord) record).getAddress().getHostAddress())) {
						return true;
					}
				}
			} catch (IOException | RuntimeException e) {
				return false;
			}
			return false;
		}

		/** True when the response is a block page; report[0] stays true so the caller reports it. */
		public boolean isBlocked(HttpResponse response, HttpRequest request, boolean[] report) {
			if (blockPagePattern == null || response == null) {
				return false;
			}
			String text = response.getHeadersString() + (response.getBody() == null ? "" : response.getBodyString());
			return Pattern.compile(blockPagePattern, Pattern.DOTALL).matcher(text).find();
		}

		/** True for the host names the statistics count as this service's own. */
		public boolean isHostnameForStatsource(String hostname) {
			return hostname != null && Arrays.asList(statsourceHostnames).contains(hostname);
		}

		@Override
		public void validate() throws IllegalArgumentException {
			if (blockPagePattern != null) {
				Pattern.compile(blockPagePattern);
			}
		}
	}

	private boolean enabled = true;
	private String displayName = "";
	private String description = "";
	private String[] servers4 = new String[0];
	private String[] servers6 = new String[0];
	private BlockDetectionConfig blockDetection;

	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String[] getServers4() { return servers4; }
	public void setServers4(String[] servers4) { this.servers4 = servers4; }
	public String[] getServers6() { return servers6; }
	public void setServers6(String[] servers6) { this.servers6 = servers6; }
	public BlockDetectionConfig getBlockDetection() { return blockDetection; }
	public void setBlockDetection(BlockDetectionConfig blockDetection) { this.blockDetection = blockDetection; }

	@Override
	public void validate() throws IllegalArgumentException {
		if (servers4 == null || servers6 == null) {
			throw new IllegalArgumentException("DNS " + displayName + ": servers4 and servers6 are required");
		}
		if (blockDetection != null) {
			blockDetection.validate();
		}
	}
}
