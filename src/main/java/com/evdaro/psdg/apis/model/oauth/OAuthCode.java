/*
 * Holds one OAuth authorization code record as a mutable bean: the code key, the client context it
 * belongs to, the user, the redirect URI, the requested and approved scope strings, and issue and
 * expiry values. It inherits id and last-update timestamp from BaseEntity and adds no logic, so
 * any checks on these values happen in the code that reads them.
 */
package com.evdaro.psdg.apis.model.oauth;

import com.evdaro.psdg.apis.model.system.BaseEntity;

import java.util.Date;

public class OAuthCode extends BaseEntity {
	
	private static final long serialVersionUID = -8620301967946647538L;

	/**
	 * Approved and requested scopes are kept as separate strings so the two can differ; neither is
	 * parsed here.
	 */
	private String approvedScopes;
	
	private long clientContextId;
	
	private String codeKey;
	
	/**
	 * A primitive long, so an unset expiry reads as 0 rather than null.
	 */
	private long expires;
	
	private Date issuedAt;
	
	private String redirectUri;

	private String requestedScopes;
	
	private String user;

	public String getApprovedScopes() {
		return approvedScopes;
	}

	public long getClientContextId() {
		return clientContextId;
	}

	public String getCodeKey() {
		return codeKey;
	}

	public long getExpires() {
		return expires;
	}

	public Date getIssuedAt() {
		return issuedAt;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getRequestedScopes() {
		return requestedScopes;
	}

	public String getUser() {
		return user;
	}

	public void setApprovedScopes(String approvedScopes) {
		this.approvedScopes = approvedScopes;
	}

	public void setClientContextId(long clientContextId) {
		this.clientContextId = clientContextId;
	}

	public void setCodeKey(String codeKey) {
		this.codeKey = codeKey;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public void setIssuedAt(Date issuedAt) {
		this.issuedAt = issuedAt;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public void setRequestedScopes(String requestedScopes) {
		this.requestedScopes = requestedScopes;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
