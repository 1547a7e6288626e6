/*
 * Holds Wi-Fi bonding settings: load-balancing and double-tap switches, a connection-test
 * endpoint, quality thresholds, DNS heartbeat timings in a nested DNSHeartbeatConfig, and domain
 * regexes. A fixed set of named policies lives in parallel arrays indexed by position. The
 * selected policy name resolves to an index, and that index picks a pair of values that seed the
 * load-balancing threshold and percentage defaults. validate checks the percentage and compiles
 * the domain regexes. Until validate or the regex setter runs, the compiled pattern list is empty
 * and no domain counts as blacklisted.
 */
package com.velledex.common.config;

import com.velledex.common.config.utils.LocalizedYmlUtils;
import com.velledex.utilities.exceptions.NotFoundException;

import app.util.text.TextBuilders;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WifiBondingConfig
  implements MoboConfigBase
{
  public String[] getCellularOnlyAgents()
  {
    return this.cellularOnlyAgents;
  }

  public String getConnectionTestAddress()
  {
    return this.connectionTestAddress;
  }

  public int getConnectionTestPort() {
    return this.connectionTestPort;
  }

  public int getConnectionTestTimeoutMS() {
    return this.connectionTestTimeoutMS;
  }

  public int getDTminRssi() {
    return this.DTminRssi;
  }

  public DNSHeartbeatConfig getDnsHeartbeatConfig() {
    return this.dnsHeartbeatConfig;
  }

  public int getGoodWifiConnectionsThreshold() {
    return this.goodWifiConnectionsThreshold;
  }

  public int getGoodWifiReadsThreshold() {
    return this.goodWifiReadsThreshold;
  }

  public String getLBpercent() {
    return this.LBpercent;
  }

  public int getLBwifiThreshold() {
    return this.LBwifiThreshold;
  }

  public String getPolicy() {
    return this.policy;
  }

  public String[] getPolicyDescriptionTexts() {
    return LocalizedYmlUtils.getLocalizedStringArray(this.policyDescriptionTexts);
  }

  public String[] getPolicyDescriptionTitles()
  {
    return LocalizedYmlUtils.getLocalizedStringArray(this.policyDescriptionTitles);
  }

  /**
   * Scans policyNames in order with case-sensitive equals and returns the first matching position,
   * which also indexes policyValues and the description arrays. "moderate" would not match
   * "Moderate" and ends in NotFoundException, while a null argument fails at equals with
   * NullPointerException.
   */
  public int getPolicyIndex(String policy)
    throws NotFoundException
  {
    for (int i = 0; i < this.policyNames.length; i++) {
      if (policy.equals(this.policyNames[i])) {
        return i;
      }
    }

    throw new NotFoundException(TextBuilders.concatTwo("Unknown policy: ", policy));
  }

  public String[] getPolicyNames()
  {
    return this.policyNames;
  }

  /**
   * Resolves the currently selected policy and turns an unknown name into an unchecked
   * IllegalStateException, so callers need no checked handling; the default "Conservative" gives
   * {"9", "25"}.
   */
  public String[] getPolicyValues() {
    try {
      return getPolicyValues(this.policy);
    } catch (NotFoundException nfe) {}
    throw new IllegalStateException(TextBuilders.newStringBuilder("Invalid policy: ").append(this.policy).toString());
  }

  public String[] getPolicyValues(String policy)
    throws NotFoundException
  {
    // Position comes from policyNames, so policyValues must keep the same order; "Aggressive" maps
    // to index 2 and returns {"1", "60"}.
    return this.policyValues[getPolicyIndex(policy)];
  }

  public String[] getResetConnectionBlacklistDomainRegexs()
  {
    return this.resetConnectionBlacklistDomainRegexs;
  }

  /**
   * Pairs titles and texts by index, so the text array must be at least as long as the title
   * array; title "A" with text "B" yields "\nA:\nB".
   */
  public List<String> getSettingsDescriptions()
  {
    ArrayList<String> out = new ArrayList<>();
    String[] titles = getPolicyDescriptionTitles();
    String[] descriptions = getPolicyDescriptionTexts();
    for (int j = 0; j < titles.length; j++) {
      out.add(TextBuilders.newStringBuilder("\n").append(titles[j]).append(":\n").append(descriptions[j]).toString());
    }
    return out;
  }

  public boolean isConnectionTestSecure() {
    return this.connectionTestSecure;
  }

  public boolean isDoubleTap() {
    return this.doubleTap;
  }

  public boolean isEnableQualityAutoswitch() {
    return this.enableQualityAutoswitch;
  }

  public boolean isEnabled() {
    return (this.LBenabled) || (this.doubleTap);
  }

  public boolean isLBRoaming() {
    return this.LBRoaming;
  }

  public boolean isLBenabled() {
    return this.LBenabled;
  }

  public boolean isNotifyBonding() {
    return this.notifyBonding;
  }

  public boolean isRequireWifiPrivacy() {
    return this.isRequireWifiPrivacy;
  }

  /**
   * Uses matches, so a pattern must cover the whole domain rather than a substring, which is why
   * the default regex is wrapped in .*; the list is filled only by the regex setter or validate,
   * so before either runs this returns false for any domain.
   */
  public boolean isResetConnectionBlacklistedDomain(String domain)
  {
    for (Pattern p : this.resetConnectionBlacklistDomainPatterns) {
      Matcher m = p.matcher(domain);
      if (m.matches()) {
        return true;
      }
    }
    return false;
  }

  public boolean isResetHandlersOnSwitch() {
    return this.resetHandlersOnSwitch;
  }

  public boolean isTrackSignalLevel() {
    return this.trackSignalLevel;
  }

  public void setCellularOnlyAgents(String[] cellularOnlyAgents) {
    this.cellularOnlyAgents = cellularOnlyAgents;
  }

  public void setConnectionTestAddress(String connectionTestAddress) {
    this.connectionTestAddress = connectionTestAddress;
  }

  public void setConnectionTestPort(int connectionTestPort) {
    this.connectionTestPort = connectionTestPort;
  }

  public void setConnectionTestSecure(boolean connectionTestSecure) {
    this.connectionTestSecure = connectionTestSecure;
  }

  public void setConnectionTestTimeoutMS(int connectionTestTimeoutMS) {
    this.connectionTestTimeoutMS = connectionTestTimeoutMS;
  }

  public void setDTminRssi(int dTminRssi) {
    this.DTminRssi = dTminRssi;
  }

  public void setDnsHeartbeatConfig(DNSHeartbeatConfig dnsHeartbeatConfig) {
    this.dnsHeartbeatConfig = dnsHeartbeatConfig;
  }

  public void setDoubleTap(boolean doubleTap) {
    this.doubleTap = doubleTap;
  }

  public void setEnableQualityAutoswitch(boolean enableQualityAutoswitch)
  {
    this.enableQualityAutoswitch = enableQualityAutoswitch;
  }

  public void setGoodWifiConnectionsThreshold(int goodWifiConnectionsThreshold)
  {
    this.goodWifiConnectionsThreshold = goodWifiConnectionsThreshold;
  }

  public void setGoodWifiReadsThreshold(int goodWifiReadsThreshold) {
    this.goodWifiReadsThreshold = goodWifiReadsThreshold;
  }

  public void setLBRoaming(boolean lBRoaming) {
    this.LBRoaming = lBRoaming;
  }

  public void setLBenabled(boolean lBenabled) {
    this.LBenabled = lBenabled;
  }

  public void setLBpercent(String percent) {
    this.LBpercent = percent;
  }

  public void setLBwifiThreshold(int LBwifiThreshhold)
  {
    this.LBwifiThreshold = LBwifiThreshhold;
  }

  public void setNotifyBonding(boolean notifyBonding) {
    this.notifyBonding = notifyBonding;
  }

  public void setRequireWifiPrivacy(boolean isRequireWifiPrivacy) {
    this.isRequireWifiPrivacy = isRequireWifiPrivacy;
  }

  public void setResetConnectionBlacklistDomainRegexs(String[] resetConnectionBlacklistDomainRegexs)
  {
    this.resetConnectionBlacklistDomainRegexs = resetConnectionBlacklistDomainRegexs;
    // Recompiles at once so the pattern list follows the new regex array; a null array leaves the
    // list empty.
    makeResetConnectionBlacklistDomainPatterns();
  }

  public void setResetHandlersOnSwitch(boolean resetHandlersOnSwitch) {
    this.resetHandlersOnSwitch = resetHandlersOnSwitch;
  }

  /**
   * Parses LBpercent as an integer and rejects values above 100: "150", "abc" or null throw
   * IllegalStateException, with the parse error kept as cause for non-numbers, while "25" passes.
   * It then rebuilds the compiled domain patterns.
   */
  @Override
  public void validate()
  {
    try
    {
      if (Integer.parseInt(this.LBpercent) > 100) {
        throw new IllegalStateException("LB percentage invalid: " + this.LBpercent);
      }
    }
    catch (NumberFormatException ex)
    {
      throw new IllegalStateException(TextBuilders.newStringBuilder("LB percentage invalid: ").append(this.LBpercent).toString(), ex);
    }

    makeResetConnectionBlacklistDomainPatterns();
  }

  /**
   * The four policy arrays are parallel, position i in each belonging to policyNames[i], so adding
   * or reordering a policy means editing all four together.
   */
  private String[] policyNames = { "Conservative", "Moderate", "Aggressive" };

  private String[] policyDescriptionTitles = { "bondConservativeTitle", "bondModerateTitle", "Aggressive" };

  private String[] policyDescriptionTexts = { "bondConservativeText", "bondModerateText", "bondAggresiveText" };

  /**
   * Each pair is {wifi threshold, load-balancing percent}: the first is parsed as int for
   * LBwifiThreshold, the second kept as text for LBpercent.
   */
  private String[][] policyValues = { { "9", "25" }, { "2", "40" }, { "1", "60" } };

  private String policy = "Conservative";

  private boolean LBenabled = false;

  private boolean doubleTap = false;

  /**
   * Field initializers run in textual order, so policyNames, policyValues and policy must stay
   * declared above this line; moved below, getPolicyValues would see null and throw during
   * construction. The default policy yields 9.
   */
  private int LBwifiThreshold = Integer.parseInt(getPolicyValues()[0]);

  /**
   * Yields "25" for the default policy; the policy is read only here at construction, and nothing
   * recomputes this value if policy changes later.
   */
  private String LBpercent = getPolicyValues()[1];

  private boolean LBRoaming = false;

  private boolean enableQualityAutoswitch = true;
  private int DTminRssi = -60;
  private boolean trackSignalLevel = true;
  private String[] cellularOnlyAgents = new String[0];
  private String connectionTestAddress = "8.8.8.8";
  private int connectionTestPort = 53;
  private boolean connectionTestSecure = false;
  private int connectionTestTimeoutMS = 5000;
  private boolean resetHandlersOnSwitch = true;
  private boolean isRequireWifiPrivacy = false;
  private boolean notifyBonding = true;
  private DNSHeartbeatConfig dnsHeartbeatConfig = new DNSHeartbeatConfig();
  private int goodWifiConnectionsThreshold = 2;
  private int goodWifiReadsThreshold = 15;
  private String[] resetConnectionBlacklistDomainRegexs = { "(?i)dcs-live.*apis\\.anvato\\.net.*" };

  /**
   * Starts empty because the initializers do not compile the default regex.
   */
  private List<Pattern> resetConnectionBlacklistDomainPatterns = new LinkedList<>();

  // Invalid regular expressions are skipped silently.
  private void makeResetConnectionBlacklistDomainPatterns()
  {
    // Cleared first so repeated calls, such as the setter followed by validate, replace the
    // patterns instead of appending duplicates.
    this.resetConnectionBlacklistDomainPatterns.clear();
    if (this.resetConnectionBlacklistDomainRegexs == null) return;
    for (String s : this.resetConnectionBlacklistDomainRegexs) {
      try {
        this.resetConnectionBlacklistDomainPatterns.add(Pattern.compile(s));
      }
      catch (PatternSyntaxException ignored) {}
    }
  }

  /**
   * Holds DNS heartbeat settings: millisecond thresholds and interval as long values plus the
   * query name, defaulting to 2000, 1000, 5000 and 2000 ms.
   */
  public static class DNSHeartbeatConfig
  {
    public long getConnectIdleThresholdMS() {
      return this.connectIdleThresholdMS;
    }

    public long getDnsHeartbeatIntervalMS() {
      return this.dnsHeartbeatIntervalMS;
    }

    public String getDnsHeartbeatQuery() {
      return this.dnsHeartbeatQuery;
    }

    public long getDnsIdleThresholdMS() {
      return this.dnsIdleThresholdMS;
    }

    public long getTcpIdleThresholdMS() {
      return this.tcpIdleThresholdMS;
    }

    public void setConnectIdleThresholdMS(long connectIdleThresholdMS)
    {
      this.connectIdleThresholdMS = connectIdleThresholdMS;
    }

    public void setDnsHeartbeatIntervalMS(long dnsHeartbeatIntervalMS)
    {
      this.dnsHeartbeatIntervalMS = dnsHeartbeatIntervalMS;
    }

    public void setDnsHeartbeatQuery(String dnsHeartbeatQuery)
    {
      this.dnsHeartbeatQuery = dnsHeartbeatQuery;
    }

    public void setDnsIdleThresholdMS(long dnsIdleThresholdMS)
    {
      this.dnsIdleThresholdMS = dnsIdleThresholdMS;
    }

    public void setTcpIdleThresholdMS(long tcpIdleThresholdMS)
    {
      this.tcpIdleThresholdMS = tcpIdleThresholdMS;
    }

    private long dnsIdleThresholdMS = 2000L;

    private long dnsHeartbeatIntervalMS = 1000L;

    private long tcpIdleThresholdMS = 5000L;

    private long connectIdleThresholdMS = 2000L;

    private String dnsHeartbeatQuery = "google.com";
  }
}
