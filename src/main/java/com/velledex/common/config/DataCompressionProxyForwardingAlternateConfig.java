/*
 * Configures proxy forwarding on port 443 over SSL and decides, per connection, whether forwarding
 * applies. The outer config holds an array of ConfigurationConnectionType rules. isMatch succeeds
 * when any rule's name equals the connection type ignoring case and, for a rule limited to
 * non-secure links, the link is unencrypted or its security type is listed as non-secure. Both
 * constructors end by calling setInterstitialPrompt, which replaces nonSecureRetryRequests with
 * one HTML prompt served to requests whose headers match a browser pattern. validate checks the
 * inherited settings first, then checks each rule's name against the ConnectionType enum.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.exceptions.NotFoundException;

import app.util.text.TextBuilders;
import app.preferences.StringUtils;

import java.util.ArrayList;

public class DataCompressionProxyForwardingAlternateConfig extends DataCompressionProxyForwardingConfig {
    /**
     * One forwarding rule: a connection type name plus the policy for which security types count
     * as non-secure. The no-argument constructor leaves the name null, so validate rejects the
     * rule until setConnectionTypeName is called.
     */
    public static class ConfigurationConnectionType implements MoboConfigBase {
        /**
         * Defaults to true, so a rule built with the no-argument constructor matches only
         * unencrypted links or links whose security type is listed.
         */
        public boolean nonSecureOnly = true;
        public String connectionTypeName;
        /**
         * Null means no security type counts as non-secure, and isConsideredNonSecure then returns
         * false.
         */
        private String[] securityTypesConsideredNonSecure;
        private static final long serialVersionUID = -590554042676608268L;

        public ConfigurationConnectionType(final String initConnectionName, final boolean initNonSecureOnly,
                final String[] initSecTypesConsideredNonSec) {
            this.connectionTypeName = initConnectionName;
            this.nonSecureOnly = initNonSecureOnly;
            this.securityTypesConsideredNonSecure = initSecTypesConsideredNonSec;
        }

        public ConfigurationConnectionType() {
        }

        public String getConnectionTypeName() {
            return this.connectionTypeName;
        }

        public String[] getSecurityTypesConsideredNonSecure() {
            return this.securityTypesConsideredNonSecure;
        }

        /**
         * Returns false at once when the flag string is exactly "0". Otherwise it compares the
         * security type against each listed entry, ignoring case; a null security type is compared
         * as the empty string. Example: list {"WEP","Open"}, securityType "open" and flag "1"
         * returns true.
         */
        public boolean isConsideredNonSecure(final String securityType, final String isEncrypted) {
            if (isEncrypted.equals("0")) {
                return false;
            }

            if (this.securityTypesConsideredNonSecure != null) {
                final char[] hexDigits = StringUtils.HEX_DIGITS;

                final String lower = (securityType == null ? "" : securityType).toLowerCase();

                // maybe we should make a set...

                for (final String securityTypesConsideredNonSecure : this.securityTypesConsideredNonSecure) {
                    if (securityTypesConsideredNonSecure.toLowerCase().equals(lower)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * The rule matches when its name equals connectionType.name() ignoring case and at least
         * one of these holds: the rule is not limited to non-secure links, the link is
         * unencrypted, or the security type counts as non-secure. The fourth argument is passed to
         * isConsideredNonSecure as its flag, so "0" there makes that last test false. Example:
         * nonSecureOnly true, isEncrypted true, "WEP" listed and fourth argument "1" gives true.
         */
        public boolean isMatch(final ConnectionType connectionType, final boolean isEncrypted,
                final String securityType, final String isConnected) {
            return connectionType != null
                    && this.connectionTypeName.toLowerCase().equals(connectionType.name().toLowerCase())
                    && (!this.nonSecureOnly || !isEncrypted
                            || this.isConsideredNonSecure(securityType, isConnected));
        }

        public boolean isNonSecureOnly() {
            return this.nonSecureOnly;
        }

        public void setConnectionTypeName(final String connectionTypeName) {
            this.connectionTypeName = connectionTypeName;
        }

        public void setNonSecureOnly(final boolean nonSecureOnly) {
            this.nonSecureOnly = nonSecureOnly;
        }

        public void setSecurityTypesConsideredNonSecure(final String[] securityTypesConsideredNonSecure) {
            this.securityTypesConsideredNonSecure = securityTypesConsideredNonSecure;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            // A null or empty name fails before the enum scan.
            if (this.connectionTypeName == null || this.connectionTypeName.isEmpty()) {
                throw new IllegalArgumentException("Invalid connectionTypeName");
            }

            // The comparison ignores case, so "wifi" passes because ConnectionType has a WIFI
            // constant.
            final String cmp = this.connectionTypeName.toLowerCase();
            boolean isOK = false;
            for (final ConnectionType connectionType : ConnectionType.values()) {
                if (connectionType.name().toLowerCase().equals(cmp)) {
                    isOK = true;
                    break;
                }
            }

            if (!isOK) {
                throw new IllegalArgumentException(
                        TextBuilders.newStringBuilder("Invalid connectionTypeName: ").append(this.connectionTypeName)
                                .toString());
            }
        }
    }

    private static final long serialVersionUID = -714036687780465469L;
    /**
     * When this is null or empty, no rule is configured: getConfigurationConnectionTypes throws
     * and isMatch returns false.
     */
    private ConfigurationConnectionType[] configurationConnectionTypes;

    /**
     * Copies the rule array but shares each ConfigurationConnectionType object with the source, so
     * editing a rule through one config shows in the other. When the source has no rules,
     * getConfigurationConnectionTypes throws before the array is allocated, and this copy keeps a
     * null array.
     */
    public DataCompressionProxyForwardingAlternateConfig(final DataCompressionProxyForwardingAlternateConfig config) {
        super(config);
        try {
            this.configurationConnectionTypes = new ConfigurationConnectionType[config
                    .getConfigurationConnectionTypes().length];
            System.arraycopy(config.configurationConnectionTypes, 0, this.configurationConnectionTypes,
                    0, config.getConfigurationConnectionTypes().length);
        } catch (final NotFoundException e) {
            // source config has no connection types to copy
        }
        // Whatever nonSecureRetryRequests holds after super(config) is replaced by a freshly built
        // prompt.
        this.setInterstitialPrompt();
    }

    /**
     * Returns the live array, not a copy. Callers that need only a yes or no answer can use
     * isMatch, which also accepts a null array.
     */
    public ConfigurationConnectionType[] getConfigurationConnectionTypes() throws NotFoundException {
        if (this.configurationConnectionTypes != null && this.configurationConnectionTypes.length != 0) {
            return this.configurationConnectionTypes;
        }

        // else throws exception...
        throw new NotFoundException("No configurationConnectionTypes");
    }

    /**
     * Stops at the first rule that matches. Rule order changes only how many rules are checked,
     * not the result.
     */
    public boolean isMatch(final ConnectionType connectionType, final boolean isEncrypted, final String securityType,
            final String isConnected) {
        if (this.configurationConnectionTypes != null) {
            for (final ConfigurationConnectionType configurationConnectionType : this.configurationConnectionTypes) {
                if (configurationConnectionType.isMatch(connectionType, isEncrypted, securityType, isConnected)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setConfigurationConnectionTypes(final ConfigurationConnectionType[] configurationConnectionTypes) {
        this.configurationConnectionTypes = configurationConnectionTypes;
    }

    /**
     * Builds one retry prompt and assigns it as the only entry of nonSecureRetryRequests,
     * discarding any earlier entries. Each call creates new objects with the same content.
     */
    public void setInterstitialPrompt() {
        final NonSecureDCPRetryPromptConfig interstitialPromptRequest = new NonSecureDCPRetryPromptConfig();

        /**
         * We only want Interstitial prompts sent to android web browsers.
         * User-Agent header looks like:
         * 
         * Mozilla/5.0 (Linux; U; Android 2.3.3; en-us; Nexus S Build/GRI20)
         * AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1
         */

        final RequestMatcherConfig requestMatcherConfig = new RequestMatcherConfig();
        // (?si) makes matching case-insensitive and lets the dot cross line ends. The first
        // lookahead needs a user-agent header whose value, up to the next carriage return,
        // contains android, mozilla/5.0 and applewebkit in any order, with a carriage return
        // somewhere after it. The second lookahead needs an accept header containing text/html.
        // The two headers may appear anywhere in the header block, in either order.
        final String pattern = "(?si)"
                + "(?=.*user-agent:[^\r]*"
                + "(?=[^\r]*android)"
                + "(?=[^\r]*mozilla/5.0)"
                + "(?=[^\r]*applewebkit)"
                + ".*\r.*"
                + ")(?=.*accept:[^\r]*text/html).*";
        requestMatcherConfig.setHeaders(pattern);

        interstitialPromptRequest
                .setRetryableRequests(new RequestMatcherConfig[] { requestMatcherConfig });

        final NonSecureDCPRetryPromptHtmlConfig interstitialPromptHtml = new NonSecureDCPRetryPromptHtmlConfig();
        // The body's Proceed button assigns the %%BYPASS_COOKIE%% text to document.cookie and
        // reloads the current URL, while Go Back calls history.go(-1). When scripting is off, the
        // noscript style hides the scripton block and leaves only the scriptoff notice.
        interstitialPromptHtml.setStatus(200);

        /**
         * The interstitial prompt body and headers.
         */

        interstitialPromptHtml
                .setBody(" <html>"
                        + " <head>"
                        + " <script>"
                        + " function proceedAnyway() {"
                        + " document.cookie=\"%%BYPASS_COOKIE%%\";"
                        + " window.location.href=document.location.href;"
                        + " }"
                        + " </script>"
                        + " <noscript>"
                        + " <style type='text/css'>"
                        + " .scripton {display:none;}"
                        + " </style>"
                        + " </noscript>"
                        + " <style type=\"text/css\">"
                        + " .myButton {"
                        + " -moz-box-shadow:inset 0px 34px 0px -15px #ffffff;"
                        + " -webkit-box-shadow:inset 0px 34px 0px -15px #ffffff;"
                        + " box-shadow:inset 0px 34px 0px -15px #ffffff;"
                        + " background-color:#ffffff;"
                        + " border:1px solid #000000;"
                        + " display:inline-block;"
                        + " cursor:pointer;"
                        + " color:#000000;"
                        + " font-family:Arial;"
                        + " font-size:15px;"
                        + " font-weight:bold;"
                        + " padding:9px 23px;"
                        + " text-decoration:none;"
                        + " text-shadow:0px -1px 0px #ffffff;"
                        + " }"
                        + " .myButton:hover {"
                        + " background-color:#ffffff;"
                        + " }"
                        + " .myButton:active {"
                        + " position:relative;"
                        + " top:1px;"
                        + " }"
                        + " </style>"
                        + " </head>"
                        + " <body>"
                        + " <img style='padding:30px;' src=\"http://static.example/assets/wifi_security_icon.png\" />"
                        + " <div class='scripton' style='padding:30px;width:80%;max-width:600px;font-color:#333;font-family:Segoe UI, Tahoma, sans-serif;font-size:large;'><h2>Secure Wi-Fi is unable to secure this web site</h2>The web site, <b><script>document.write(document.location.href)</script></b> does not allow Secure Wi-Fi to establish a private connection on the public Wi-Fi network.<br/><br/><br/>"
                        + " <div id='buttons'><input action=\"action\" type=\"button\" class=\"myButton\" value=\"Go Back\" onclick=\"history.go(-1);\" />&nbsp;<input action=\"action\" type=\"button\" value=\"Proceed\" class=\"myButton\" onclick=\"javascript:proceedAnyway();\" /></div>"
                        + " </div>"
                        + " <noscript>"
                        + " <div class='scriptoff'><i><b>Javascript is disabled</b></i><br/>To continue browsing this website, javascript must be enabled.</div>"
                        + " </noscript>"
                        + " </body>"
                        + " </html>");
        // The header string already ends with the empty line that closes an HTTP header block. It
        // sends no-cache and Connection: close with every prompt.
        interstitialPromptHtml
                .setHeaders("Cache-control: no-cache\r\nContent-type: text/html\r\nConnection: close\r\n\r\n");

        interstitialPromptRequest.setPromptHtml(interstitialPromptHtml);

        this.nonSecureRetryRequests = new NonSecureDCPRetryPromptConfig[] { interstitialPromptRequest };
    }

    /**
     * The inherited checks run first, so a bad base setting fails before any rule is examined. A
     * null rules array is skipped.
     */
    @Override
    public void validate() {
        super.validate();

        if (this.configurationConnectionTypes != null) {
            for (final ConfigurationConnectionType configurationConnectionType : this.configurationConnectionTypes) {
                configurationConnectionType.validate();
            }
        }
    }

    /**
     * Defaults to port 443 with SSL and a single WIFI rule. That rule is limited to non-secure
     * links and lists no security types, so it matches WIFI only when the link is unencrypted.
     */
    public DataCompressionProxyForwardingAlternateConfig() {
        this.setProxyPort(443);
        this.setUseSSL(true);

        final ArrayList<ConfigurationConnectionType> holder = new ArrayList<ConfigurationConnectionType>();
        final ConfigurationConnectionType myConfigurationConnectionType = new ConfigurationConnectionType(
                ConnectionType.WIFI.name(),
                true,
                null);
        holder.add(
                myConfigurationConnectionType);
        this.configurationConnectionTypes = holder.toArray(new ConfigurationConnectionType[] {});

        this.setInterstitialPrompt();
    }
}
