package com.velledex.common.config.smf;

import com.velledex.common.config.MoboConfigBase;

/**
 * The carrier's web pages for the Secure Wi-Fi privacy settings, and the form data the do-not-sell
 * page is posted with (dnsSettingKey in postDataAndroid is replaced by the sell or do-not-sell value).
 */
public class SSWFWebConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;

	/** The carrier pages the settings screen opens. */
	public enum SmfWebConnections {
		FAQS("faqs"), PRIVACY_CENTER("privacy-center"), PRIVACY_NOTICE("privacy-notice"), DO_NOT_SELL("do-not-sell"),
		TERMS_AND_CONDITION("terms"), PRIVACY_POLICY("privacy-policy");

		private final String path;

		SmfWebConnections(String path) {
			this.path = path;
		}

		public String getUrl() {
			return "http://127.0.0.1:8080/smf/" + path;
		}
	}

	private String urlTestDnsPageUrl = "http://127.0.0.1:8080/smf/dns-test";
	private String urlDoNotSell = "http://127.0.0.1:8080/smf/do-not-sell";
	private String postDataAndroid = "platform=android&dns=%DNS_SETTING%";
	private String dnsSettingKey = "%DNS_SETTING%";
	private String dnsSettingSell = "sell";
	private String dnsSettingDoNotSell = "doNotSell";

	public String getUrlTestDnsPageUrl() { return urlTestDnsPageUrl; }
	public void setUrlTestDnsPageUrl(String urlTestDnsPageUrl) { this.urlTestDnsPageUrl = urlTestDnsPageUrl; }
	public String getUrlDoNotSell() { return urlDoNotSell; }
	public void setUrlDoNotSell(String urlDoNotSell) { this.urlDoNotSell = urlDoNotSell; }
	public String getPostDataAndroid() { return postDataAndroid; }
	public void setPostDataAndroid(String postDataAndroid) { this.postDataAndroid = postDataAndroid; }
	public String getDnsSettingKey() { return dnsSettingKey; }
	public void setDnsSettingKey(String dnsSettingKey) { this.dnsSettingKey = dnsSettingKey; }
	public String getDnsSettingSell() { return dnsSettingSell; }
	public void setDnsSettingSell(String dnsSettingSell) { this.dnsSettingSell = dnsSettingSell; }
	public String getDnsSettingDoNotSell() { return dnsSettingDoNotSell; }
	public void setDnsSettingDoNotSell(String dnsSettingDoNotSell) { this.dnsSettingDoNotSell = dnsSettingDoNotSell; }

	@Override
	public void validate() throws IllegalArgumentException {
		if (postDataAndroid == null || dnsSettingKey == null) {
			throw new IllegalArgumentException("sswfWebConfig: postDataAndroid and dnsSettingKey are required");
		}
	}
}
