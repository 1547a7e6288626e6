/*
 * Picks the bandwidth-limit rule for a connection and turns it into a byte rate. selectRule scans
 * the CacheTuner rules in order and stops at the first rule that matches by app or by throttled
 * domain, storing it in bestRule. Rules that match only through content types are collected in
 * matchedRules. getThrottleKbps reads bestRule, so it must run after selectRule.
 */
package app.network.captiveprobe;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.CacheTuner;
import app.agent.EffectiveBitrateConfig;
import app.preferences.PreferenceService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class ThrottleSelector {
    public final static Logger logger = MoboLogger.INSTANCE.getLogger(ThrottleSelector.class.getName());

    public final ProxyContext connection;
    public final PreferenceService settings;
    public final CacheTuner ruleSource;
    /**
     * Both this list and bestRule are reset at the start of each selectRule call.
     */
    public final List<EffectiveBitrateConfig> matchedRules = new ArrayList<>();
    public EffectiveBitrateConfig bestRule;

    public ThrottleSelector(ProxyContext connection, CacheTuner basicConfig) {
        this.connection = connection;
        this.settings = connection.getDispatcher();
        this.ruleSource = basicConfig;
    }

    public void selectRule(int uid, String destinationDomain, boolean isResponse) {
        matchedRules.clear();
        bestRule = null;
        List<EffectiveBitrateConfig> rules = ruleSource.listEntries();
        for (EffectiveBitrateConfig rule : rules) {
            // A rule with a uid applies only to that uid; a rule with no uid applies to every app.
            if (rule.uid != null && rule.uid != uid) continue;
            // flags: 1 = app match, 2 = throttled domain match, 4 = content type rule, 8 = excluded domain
            int matchFlags = rule.uid != null && uid != -2 ? 1 : 0;
            boolean isExcludedDomain = destinationDomain != null && !rule.excludedDomains.isEmpty() &&
                    any(rule.excludedDomains, destinationDomain);
            if (isExcludedDomain) {
                matchFlags |= 8;
            }
            if (!rule.throttledDomains.isEmpty()) {
                // A rule that lists throttled domains is dropped when the domain is null or
                // matches none of them.
                if (destinationDomain == null || !any(rule.throttledDomains, destinationDomain)) continue;
                matchFlags |= 2;
            }
            boolean hasContentType = !rule.throttledContentTypes.isEmpty();
            if (!isResponse && hasContentType) {
                matchFlags |= 4;
            }
            boolean isSpecificAppMatch = (matchFlags & 1) == 1;
            boolean isThrottledDomain = (matchFlags & 2) == 2;
            boolean hasThrottledDomains = !rule.throttledDomains.isEmpty();
            if (isSpecificAppMatch && !isThrottledDomain && hasThrottledDomains) continue;

            if (isSpecificAppMatch) {
                if (bestRule == null) {
                    bestRule = rule;
                    return;
                }
            } else if ((matchFlags & 8) != 8) {
                if (isThrottledDomain) {
                    if (bestRule == null) {
                        bestRule = rule;
                        return;
                    }
                } else if (bestRule == null) {
                    // The content-type flag is set only for requests, so a response never adds to
                    // matchedRules.
                    if ((matchFlags & 4) == 4) {
                        matchedRules.add(rule);
                    }
                }
            }
        }
    }

    public int getThrottleKbps() {
        if (bestRule == null) return 0;
        // Throttling applies only on metered connections, and on Wi-Fi only when the Wi-Fi video
        // preference is on.
        boolean isVideoThrottlingEnabled = connection.getProxyConfig().isMetered() && (connection.getConnectionType() != ConnectionType.WIFI || settings.getBoolean(MelvinorPreference.THROTTLING_WIFI_VIDEO));
        if (!isVideoThrottlingEnabled) return 0;
        int kbps = bestRule.maxKbps;
        String overrideKbps = settings.getString(MelvinorPreference.THROTTLING_MAX_KBPS_OVERRIDE);
        // A non-empty override replaces the rule's value. An unparsable override is removed from
        // settings and the rule's value is kept.
        if (!overrideKbps.isEmpty()) {
            try {
                kbps = Integer.valueOf(overrideKbps);
            } catch (NumberFormatException nfe) {
                logger.warn("Invalid max Kbps override, clearing");
                settings.removePreference(MelvinorPreference.THROTTLING_MAX_KBPS_OVERRIDE);
            }
        }
        // Converts kilobits to bytes per second: 800 kbps gives 800*1000/8 = 100000. The product
        // is an int, so kbps must stay at or below 2147483.
        return (kbps * 1000) / 8;
    }


    private static boolean any(List<Pattern> factors, String domain) {
        for (Pattern domainRegex : factors) {
            // matches needs the whole domain to fit the pattern, not just a substring; an empty
            // list gives false.
            if (domainRegex.matcher(domain).matches()) return true;
        }
        return false;
    }
}
