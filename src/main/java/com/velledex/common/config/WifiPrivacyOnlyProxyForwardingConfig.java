/*
 * Configures a privacy-only proxy forwarding variant that adds two permission flags to
 * DataCompressionProxyForwardingAlternateConfig. A new instance installs a fixed
 * region-to-hostname map, while a copy takes the source's map, flags and non-secure retry requests
 * instead.
 */
package com.velledex.common.config;

import com.velledex.utilities.DcpServerRegion;

import java.util.HashMap;

public class WifiPrivacyOnlyProxyForwardingConfig
  extends DataCompressionProxyForwardingAlternateConfig
{
  private static final long serialVersionUID = -8381439626256861516L;
  private boolean allowManageNetworksToSecure = true;
  private boolean allowManageServerLocation = true;

  /**
   * Takes the source's hostname map directly rather than rebuilding the fixed one, so a copy keeps
   * whatever map the source held, including changes made after its construction.
   */
  public WifiPrivacyOnlyProxyForwardingConfig(WifiPrivacyOnlyProxyForwardingConfig other)
  {
    super(other);
    setProxyHostnameMapDirectly(other.getProxyHostnameMap());
    // The copy carries over the two allowManage flags from the source config.
    setAllowManageNetworksToSecure(other.isAllowManageNetworksToSecure());
    setAllowManageServerLocation(other.isAllowManageServerLocation());
    setNonSecureRetryRequests(other.getNonSecureRetryRequests());
  }

  /**
   * Builds a fresh map with one hostname for each of nine regions and installs it through
   * setProxyHostnameMapDirectly, replacing the previous map.
   */
  private void setProxyMap() {
    HashMap<DcpServerRegion, String> map = new HashMap<>();

    map.put(DcpServerRegion.AUTO, "wpp.proxyvendor.example");
    map.put(DcpServerRegion.US_WEST, "wpp-usw.proxyvendor.example");
    map.put(DcpServerRegion.US_EAST, "wpp-use.proxyvendor.example");
    map.put(DcpServerRegion.EU, "wpp-eu.proxyvendor.example");
    map.put(DcpServerRegion.ASIA_PACIFIC, "wpp-ap.proxyvendor.example");
    map.put(DcpServerRegion.QA, "wpp-qa.proxyvendor.example");
    map.put(DcpServerRegion.DEV, "wpp-dev.proxyvendor.example");
    map.put(DcpServerRegion.US, "wpp-us.proxyvendor.example");
    map.put(DcpServerRegion.CA_CENTRAL, "wpp-cac.proxyvendor.example");

    setProxyHostnameMapDirectly(map);
  }

  /**
   * Only this no-argument constructor installs the fixed map.
   */
  public WifiPrivacyOnlyProxyForwardingConfig()
  {
    setProxyMap();
  }

  public boolean isAllowManageNetworksToSecure() {
    return this.allowManageNetworksToSecure;
  }

  public boolean isAllowManageServerLocation() {
    return this.allowManageServerLocation;
  }

  public void setAllowManageNetworksToSecure(boolean allowManageNetworksToSecure)
  {
    this.allowManageNetworksToSecure = allowManageNetworksToSecure;
  }

  public void setAllowManageServerLocation(boolean allowManageServerLocation)
  {
    this.allowManageServerLocation = allowManageServerLocation;
  }
}
