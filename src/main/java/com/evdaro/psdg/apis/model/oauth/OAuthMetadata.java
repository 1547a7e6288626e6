/*
 * Describes a registered OAuth client application: its description, image and web URIs, the
 * redirect URIs and scopes it registered, and a trusted marker. It is linked to a client context
 * through clientContextId. It has plain getters and setters only, and id and timestamp come from
 * BaseEntity.
 */
package com.evdaro.psdg.apis.model.oauth;

import com.evdaro.psdg.apis.model.system.BaseEntity;

public class OAuthMetadata extends BaseEntity {
	
	private static final long serialVersionUID = -4861783966503856420L;

	private String applicationDescription;
	
	private String applicationImageUri;
	
	private String applicationWebUri;
	
	private long clientContextId;
	
	/**
	 * Several URIs and several scopes each share one String, so any splitting into lists is left
	 * to callers.
	 */
	private String redirectUris;
	
	private String registeredScopes;
	
	/**
	 * Held as an int rather than a boolean, so any value can be stored, not only 0 or 1; a fresh
	 * instance reads 0.
	 */
	private int trusted;

	public String getApplicationDescription() {
		return applicationDescription;
	}

	public String getApplicationImageUri() {
		return applicationImageUri;
	}

	public String getApplicationWebUri() {
		return applicationWebUri;
	}

	public long getClientContextId() {
		return clientContextId;
	}

	public String getRedirectUris() {
		return redirectUris;
	}

	public String getRegisteredScopes() {
		return registeredScopes;
	}

	public int getTrusted() {
		return trusted;
	}

	public void setApplicationDescription(String applicationDescription) {
		this.applicationDescription = applicationDescription;
	}

	public void setApplicationImageUri(String applicationImageUri) {
		this.applicationImageUri = applicationImageUri;
	}

	public void setApplicationWebUri(String applicationWebUri) {
		this.applicationWebUri = applicationWebUri;
	}

	public void setClientContextId(long clientContextId) {
		this.clientContextId = clientContextId;
	}

	public void setRedirectUris(String redirectUris) {
		this.redirectUris = redirectUris;
	}

	public void setRegisteredScopes(String registeredScopes) {
		this.registeredScopes = registeredScopes;
	}

	public void setTrusted(int trusted) {
		this.trusted = trusted;
	}
}
