/*
 * Holds one named bitrate limit: a maximum rate in kbps, an optional uid, and domain regex lists
 * and content-type lists. Domains are precompiled into Patterns at construction, with invalid
 * expressions dropped and logged. Content types are kept as strings and matched case-insensitively
 * through containsIgnoreCase.
 */
package app.agent;

import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.util.text.TextBuilders;

import org.slf4j.Logger;

public class EffectiveBitrateConfig {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(EffectiveBitrateConfig.class.getName());

    public final String configName;
    public final int maxKbps;
    public final Integer uid;
    public final List<Pattern> excludedDomains;
    public final List<Pattern> throttledDomains;
    public final List<String> throttledContentTypes;
    public final List<String> excludedContentTypes;

    /**
     * The contentTypes argument fills excludedContentTypes. A null array becomes an empty list for
     * every list field.
     */
    public EffectiveBitrateConfig(String configName, int maxKbps, Integer uid, String[] throttledDomains, String[] throttledContentTypes,
                                  String[] contentTypes, String[] excludedDomains) {
        this.configName = configName;
        this.maxKbps = maxKbps;
        this.uid = uid;
        this.excludedDomains = compilePatterns(excludedDomains);
        this.throttledDomains = compilePatterns(throttledDomains);
        // Arrays.asList gives a fixed-size view backed by the caller's array, so later changes to
        // that array show through this field.
        this.throttledContentTypes = (throttledContentTypes == null) ? Collections.<String>emptyList() : Arrays.asList(throttledContentTypes);
        this.excludedContentTypes = (contentTypes == null) ? Collections.<String>emptyList() : Arrays.asList(contentTypes);
    }

    /**
     * Returns false for a null type or an empty list. definedTypes itself must not be null, and a
     * null element in it would throw.
     */
    public static boolean containsIgnoreCase(String type, List<String> definedTypes) {
        if (type != null && !definedTypes.isEmpty()) {
            int len = definedTypes.size();
            for (int i = 0; i < len; ++i) {
                if (definedTypes.get(i).equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Patterns keep their input order. Each expression that fails to compile is skipped with a
     * warning, so an array with two entries, one of them bad, yields a one-element list. A null
     * array gives an immutable empty list.
     */
    public static List<Pattern> compilePatterns(String[] regExs) {
        if (regExs != null) {
            ArrayList<Pattern> collector = new ArrayList<Pattern>(regExs.length);
            for (String regEx : regExs) {
                try {
                    collector.add(Pattern.compile(regEx));
                } catch (PatternSyntaxException e) {
                    TextBuilders.warnConcat("Ignoring bad pattern ", regEx, LOGGER);
                }
            }
            return collector;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = TextBuilders.newStringBuilder("EffectiveBitrateConfig{configName='");
        sb.append(configName).append('\'');
        sb.append(", maxKbps=").append(maxKbps);
        sb.append(", uid=").append(uid);
        sb.append(", throttledDomains=").append(throttledDomains);
        sb.append(", throttledContentTypes=").append(throttledContentTypes);
        sb.append(", excludedDomains=").append(excludedDomains);
        sb.append(", excludedContentTypes=").append(excludedContentTypes);
        sb.append('}');
        return sb.toString();
    }
}
