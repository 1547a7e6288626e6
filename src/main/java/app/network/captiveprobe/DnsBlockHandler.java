/*
 * Detects DNS answers that signal a blocked domain and tells the user, at most once per configured
 * interval. handleDatagram passes the whole buffer from offset 0 to checkBlocked. checkBlocked
 * looks up the block-detection config for the connection's safe DNS level, matches the answering
 * server and the payload against it, counts the block and calls notifyBlocked. notifyBlocked
 * rate-limits with a static timestamp shared by every connection and builds a message of roughly
 * 80 characters.
 */
package app.network.captiveprobe;

import com.velledex.common.config.DnsConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.manager.VpnServiceCallbacks;
import app.http.headers.UrlMatcher;
import app.preferences.StringUtils;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

public class DnsBlockHandler {
    public static final Logger logger =
            MoboLogger.INSTANCE.getLogger(DnsBlockHandler.class.getSimpleName());
    /**
     * Starts at zero, so the first notification always passes the interval check.
     */
    public static long lastNotifyTime = 0;

    public static void handleDatagram(String name, InetSocketAddress inet, SslBuffer b, String[] cloak,
                                      boolean isDnsVpn, ProxyContext connection, VpnServiceCallbacks service) {
        checkBlocked(name, inet, b.getBuffer(), 0, cloak, isDnsVpn, connection, service);
    }

    public static void checkBlocked(String name, InetSocketAddress inet, ByteBuffer b, int start,
                                    String cloak[], boolean isDnsVpn, ProxyContext connection, VpnServiceCallbacks service) {
        DnsConfig dnsConfig = MoboConfigInstance.get().getGlobal().getDns();
        if (!dnsConfig.isEnabled()) return;
        DnsProtocolConfig.BlockDetectionConfig blockConfig = getBlockConfig(connection);
        if (blockConfig == null) return;
        // The payload is inspected only when the answer came from a server in the configured CIDR
        // ranges. The simulate preference forces a notification even when neither matches.
        boolean isBlocked = blockConfig.isServerCidrAddress(inet.getAddress().getHostAddress());
        if (isBlocked) {
            isBlocked = blockConfig.isBlocked(b, start, isDnsVpn);
        }
        if (isBlocked || connection.getDispatcher().getBoolean(MelvinorPreference.SIMULATE_DNS_BLOCKING)) {
            logger.info("Blocked: {} {}", name, cloak);
            DataUsageAggregator.INSTANCE.incrementBlockedItems(1);
            notifyBlocked(name, blockConfig, cloak, connection, service);
        }
    }

    public static DnsProtocolConfig.BlockDetectionConfig getBlockConfig(ProxyContext connection) {
        String safeDnsLevel = connection.getDispatcher().getString(MelvinorPreference.DNS_SAFE_DNS_LEVEL);
        return MoboConfigInstance.get().getGlobal().getDns().getBlockConfigOrNull(safeDnsLevel);
    }

    public static void notifyBlocked(String name, DnsProtocolConfig.BlockDetectionConfig blockConfig, String[] cloak,
                                     ProxyContext connection, VpnServiceCallbacks service) {
        long now = System.currentTimeMillis();
        // The timestamp changes only when a notification goes out, so skipped blocks do not extend
        // the quiet period.
        if ((now - lastNotifyTime) < blockConfig.getMinNotificationInterval()) {
            logger.info("Skipping blocked notification: {} {}<{}", name, now - lastNotifyTime,
                    blockConfig.getMinNotificationInterval());
            return;
        } else {
            lastNotifyTime = now;
        }

        String text = LocalizedTextConfig.get(blockConfig.getNotifText());
        if (text.contains("%s")) {
            String baseDomain = UrlMatcher.getBaseDomain(name);
            // cloak must hold at least two entries here. cloak[1] is used only if the server
            // allows that host, and the host-prefixed form also needs cloak[0] set and not
            // accepted by isHostnameForStatsource.
            String cloakHost = connection.getServer().isAllowed(cloak[1]) ? cloak[1] : null;
            String cloakMessage;
            if (cloakHost != null && cloak[0] != null && !blockConfig.isHostnameForStatsource(cloak[0])) {
                // Example: a base domain of 11 characters and a 40-character text give 80-11-40+2
                // = 31, so the host is cut to 31 characters; the floor of 30 applies when the text
                // is long. With a 20-character host, maxCloakLength is 80-20-40 = 20, and the
                // domain is shortened to 17.
                int prefix = Math.max(30, 80 - Math.min(baseDomain.length(), 50) - text.length() + 2);
                cloakHost = StringUtils.truncate(cloakHost, prefix);

                int maxCloakLength = 80 - cloakHost.length() - text.length();
                cloakHost += ": " + StringUtils.truncateMiddle(baseDomain, maxCloakLength - 3, 3);
                cloakMessage = cloakHost;
            } else {
                cloakMessage = StringUtils.truncateMiddle(baseDomain, 80 - text.length(), 3);
            }
            text = String.format(text, cloakMessage);
        }

        logger.info("Block notified: {} {}", name, cloak);
        String nTitle = LocalizedTextConfig.get(blockConfig.getNotifTitle());
        // An empty title is passed as null.
        service.updateStatus(
                14,
                nTitle == null || nTitle.length() == 0 ? null : nTitle, text, true, true, false,
                "exampleapp://featurescreen/block");
    }
}
