package com.velledex.common.config;

import app.util.text.TextBuilders;

public class ActivationEmailConfig
implements MoboConfigBase {
	/**
	 * Recipients of the activation email. Defaults to an empty array.
	 */
	private String[] recipients = new String[0];

	/**
	 * Subject of the activation email.
	 */
	private String subject;

	/**
	 * Body of the activation email.
	 */
	private String body;

	/**
	 * CC recipients. Defaults to an empty array.
	 */
	private String[] ccs = new String[0];

	/**
	 * BCC recipients. Defaults to an empty array.
	 */
	private String[] bccs = new String[0];

	public String[] getBccs() {
		return this.bccs;
	}

	public String getBody() {
		return this.body;
	}

	public String[] getCcs() {
		return this.ccs;
	}

	public String[] getRecipients() {
		return this.recipients;
	}

	public String getSubject() {
		return this.subject;
	}

	public void setBccs(final String[] pBccs) {
		this.bccs = pBccs;
	}

	public void setBody(final String pBody) {
		this.body = pBody;
	}

	public void setCcs(final String[] pCcs) {
		this.ccs = pCcs;
	}

	public void setRecipients(final String[] pRecipients) {
		this.recipients = pRecipients;
	}

	public void setSubject(final String pSubject) {
		this.subject = pSubject;
	}

	@Override
	public String toString() {
		// Only the first recipient is printed, and an empty string is used when there are none;
		// ccs and bccs are reported by count only. A setter given null for any of these arrays
		// makes this throw.
		return TextBuilders.newStringBuilder("ActivationEmail: recipient: ").append(this.recipients.length > 0 ? this.recipients[0] : "")
				.append(" Subject: ").append(this
				.getSubject()).append(" Body: ").append(this.getBody()).append(" ccs length: ").append(this.getCcs().length).append(
						" bcc length: ").append(this.bccs.length).toString();
	}

	@Override
	public void validate() throws IllegalArgumentException {
	}
}
