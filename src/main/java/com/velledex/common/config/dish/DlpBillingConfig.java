package com.velledex.common.config.dish;

import com.velledex.common.config.MoboConfigBase;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The carrier's subscription (VAS/DLP) service: its endpoints and the encrypted client id and secret.
 * setTestEnvironment picks the test endpoints instead of the live ones.
 */
public class DlpBillingConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;
	private String baseUrl = "http://127.0.0.1:8080/dlp/";
	private String testBaseUrl = "http://127.0.0.1:8080/dlp-test/";
	private String pbId;
	private String pbSecret;
	private boolean testEnvironment = false;

	private URL url(String path) {
		try {
			return new URL((testEnvironment ? testBaseUrl : baseUrl) + path);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid DLP billing URL: " + path, e);
		}
	}

	public URL getUrlSubscriptionAdd() { return url("subscription/add"); }
	public URL getUrlSubscriptionConclude() { return url("subscription/conclude"); }
	public URL getUrlSubscriptionStatus() { return url("subscription/status"); }
	public URL getUrlValidateSubscriber() { return url("subscriber/validate"); }
	public String getUrlToken() { return url("oauth/token").toString(); }

	public String getBaseUrl() { return baseUrl; }
	public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
	public String getTestBaseUrl() { return testBaseUrl; }
	public void setTestBaseUrl(String testBaseUrl) { this.testBaseUrl = testBaseUrl; }
	public String getPbId() { return pbId; }
	public void setPbId(String pbId) { this.pbId = pbId; }
	public String getPbSecret() { return pbSecret; }
	public void setPbSecret(String pbSecret) { this.pbSecret = pbSecret; }
	public boolean isTestEnvironment() { return testEnvironment; }
	public void setTestEnvironment(boolean testEnvironment) { this.testEnvironment = testEnvironment; }

	@Override
	public void validate() throws IllegalArgumentException {
		url("");
	}
}
