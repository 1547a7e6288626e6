/*
 * Represents one issued OAuth token record as a mutable bean: the token key and type, the grant
 * type that produced it, its scopes, user and client context, issue time and expiry, and a hash
 * key with the name of its algorithm. A referenceTokenKey field lets one token point at another
 * token's key. It has no behaviour beyond field access; id and last-update timestamp come from
 * BaseEntity.
 */
package com.evdaro.psdg.apis.model.oauth;

import com.evdaro.psdg.apis.model.system.BaseEntity;

import java.util.Date;

public class OAuthToken extends BaseEntity {

	private static final long serialVersionUID = -4970947852288147349L;

	private long clientContextId;
	
	/**
	 * A primitive long, so an unset expiry is 0, not null.
	 */
	private long expires;
	
	private String grantType;
	
	/**
	 * Stored as a name string alongside hashKey; nothing here checks that the two match or
	 * computes the hash.
	 */
	private String hashAlgorithm;
	
	private String hashKey;
	
	private Date issuedAt;
	
	/**
	 * Holds another token's key by value, not as an object reference, so following the link needs
	 * a separate lookup by that key.
	 */
	private String referenceTokenKey;
		
	private String scopes;

	private String tokenKey;
	
	private String tokenType;
	
	private String user;

	public long getClientContextId() {
		return clientContextId;
	}

	public long getExpires() {
		return expires;
	}

	public String getGrantType() {
		return grantType;
	}
	
	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public String getHashKey() {
		return hashKey;
	}

	public Date getIssuedAt() {
		return issuedAt;
	}

	public String getReferenceTokenKey() {
		return referenceTokenKey;
	}

	public String getScopes() {
		return scopes;
	}
	
	public String getTokenKey() {
		return tokenKey;
	}

	public String getTokenType() {
		return tokenType;
	}
	
	public String getUser() {
		return user;
	}
	
	public void setClientContextId(long clientContextId) {
		this.clientContextId = clientContextId;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}
	
	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}
	
	public void setHashKey(String hashKey) {
		this.hashKey = hashKey;
	}

	public void setIssuedAt(Date issuedAt) {
		this.issuedAt = issuedAt;
	}

	public void setReferenceTokenKey(String referenceTokenKey) {
		this.referenceTokenKey = referenceTokenKey;
	}
	
	public void setScopes(String scopes) {
		this.scopes = scopes;
	}

	public void setTokenKey(String tokenKey) {
		this.tokenKey = tokenKey;
	}
	
	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
}
