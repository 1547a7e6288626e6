package app.cache.handler;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.util.text.TextBuilders;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

/**
 * Holds app and host allow and block lists built from the global network restriction config.
 */
public class AppRestrictionFilter {

  public static final Logger logger =
      MoboLogger.INSTANCE.getLogger(AppRestrictionFilter.class.getSimpleName());

  public final PreferenceService context;
  public final AppIdResolver appLookup;
  public final String selfAppName;

  /**
   * A null set means that list is not configured, which is different from an empty set.
   */
  public Set<Integer> allowedAppIds = null;
  public Set<Pattern> allowedHosts;
  public Set<Integer> blockedAppIds = null;
  public Set<Pattern> blockedHosts;

  public AppRestrictionFilter(
      MoboConfig config,
      AppIdResolver appRes,
      String appName,
      PreferenceService context) {
    this.appLookup = appRes;
    this.selfAppName = appName;
    this.context = context;
    applyConfig(config.getGlobal());
  }

  /**
   * Returns true only if some pattern matches the whole URL; a null set or URL never matches.
   */
  public final boolean matchesAny(String url, Set<Pattern> regexSet) {
    if (regexSet != null && url != null) {
      for (Pattern pattern : regexSet) {
        if (pattern.matcher(url).matches()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Unknown names are logged and skipped; null names give null. For the whitelist, the app's own
   * ID is also added.
   */
  public final Set<Integer> resolveAppIds(String[] names, String domain, boolean whitelist) {
    logger.warn("Updating {} apps: {}", domain, names);
    Set<Integer> appIds = null;
    if (names != null) {
      appIds = new HashSet<Integer>();
      for (String appName : names) {
        try {
          appIds.add(appLookup.resolveAppId(appName));
        } catch (NotFoundException e) {
          logger.error("Skipping unknown app: {}", appName);
        }
      }
      if (whitelist) {
        try {
          appIds.add(appLookup.resolveAppId(selfAppName));
        } catch (NotFoundException e) {
          logger.error(
                  TextBuilders.concatThreeBuilder("Unable to ", domain, " self: ")
                          .append(selfAppName).toString());
        }
      }
      logger.warn("Setting app {}: {}", domain, appIds.toString());
    }
    return appIds;
  }

  /**
   * Replaces all four sets from the config, which is also how they are refreshed.
   */
  public void applyConfig(GlobalConfig config) {
    allowedAppIds =
        resolveAppIds(
            config.getRestrictNetworkConfig().getAppWhitelist(),
            "whitelist", true);

    allowedHosts =
        compileHostPatterns(
            asList(config.getRestrictNetworkConfig().getHostWhitelistRegex()),
            "whitelist");

    blockedAppIds =
        resolveAppIds(
            config.getRestrictNetworkConfig().getAppBlacklist(),
            "blacklist", false);

    blockedHosts =
        compileHostPatterns(
            asList(config.getRestrictNetworkConfig().getHostBlacklistRegex()),
            "blacklist");
  }

  /** The config holds one host regex per list; null stays null (no list). */
  public static String[] asList(String regex) {
    return regex == null ? null : new String[] {regex};
  }

  public final Set<Pattern> compileHostPatterns(String[] patternStrings, String domain) {
    logger.warn("Updating {} hosts: {}", domain, patternStrings);
    Set<Pattern> patterns = null;
    if (patternStrings != null) {
      patterns = new HashSet<Pattern>();
      for (String s : patternStrings) {
        try {
          // Bad patterns are logged and left out, so one bad entry does not empty the set.
          patterns.add(Pattern.compile(s));
        } catch (PatternSyntaxException e) {
          logger.error("Skipping bad host pattern: {}, {}", s, e.getMessage());
        }
      }
      logger.warn("Setting app {}: {}", domain, patterns.toString());
    }
    return patterns;
  }
}
