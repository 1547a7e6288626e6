package com.velledex.common.config;

/**
 * Web pages the settings and help screens link to.
 */
public class ExternalLinks implements MoboConfigBase {
	private static final long serialVersionUID = 1L;
	private String privacyPolicy = "";
	private String termsAndConditions = "";
	private String faqs = "";
	private String website = "";
	private String onlineDocumentation = "";
	private boolean shouldDisplayTermsInApp = false;

	public String getPrivacyPolicy() { return privacyPolicy; }
	public void setPrivacyPolicy(String privacyPolicy) { this.privacyPolicy = privacyPolicy; }
	public String getTermsAndConditions() { return termsAndConditions; }
	public void setTermsAndConditions(String termsAndConditions) { this.termsAndConditions = termsAndConditions; }
	public String getFaqs() { return faqs; }
	public void setFaqs(String faqs) { this.faqs = faqs; }
	public String getWebsite() { return website; }
	public void setWebsite(String website) { this.website = website; }
	public String getOnlineDocumentation() { return onlineDocumentation; }
	public void setOnlineDocumentation(String onlineDocumentation) { this.onlineDocumentation = onlineDocumentation; }
	public boolean isShouldDisplayTermsInApp() { return shouldDisplayTermsInApp; }
	public void setShouldDisplayTermsInApp(boolean shouldDisplayTermsInApp) { this.shouldDisplayTermsInApp = shouldDisplayTermsInApp; }

	@Override
	public void validate() throws IllegalArgumentException {
	}
}
