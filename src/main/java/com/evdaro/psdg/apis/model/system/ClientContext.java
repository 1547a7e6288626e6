/*
 * Ties one client to its apps and platform: it holds the Android and iOS app ids, the platform
 * type, an API key with its secret, and an optional mask code. Equality and hashing use apiKey
 * alone, so two contexts with the same key count as one in hash-based collections even if their
 * ids or platforms differ. Both app ids are nullable Longs, so a context may reference one app,
 * both or neither.
 */
package com.evdaro.psdg.apis.model.system;

public class ClientContext extends BaseEntity {
	
	private static final long serialVersionUID = 5138872228639210589L;
	
	private Long androidAppId;
	
	private Long iosAppId;
	
	private PlatformType platform;
	
	private String apiKey;
	
	private String secret;
	
	private Long optionalMaskCode;

	public ClientContext() {
		// default constructor
		super();
	}

	/**
	 * A null apiKey equals only another null apiKey; the getClass() comparison keeps subclass
	 * instances unequal to this class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ClientContext other = (ClientContext)obj;
		if (apiKey == null) {
			if (other.apiKey != null) {
				return false;
			}
		}
		else if (!apiKey.equals(other.apiKey)) {
			return false;
		}
		return true;
	}

	public Long getAndroidAppId() {
		return androidAppId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public Long getIosAppId() {
		return iosAppId;
	}

	public Long getOptionalMaskCode() {
		return optionalMaskCode;
	}

	public PlatformType getPlatform() {
		return platform;
	}

	public String getSecret() {
		return secret;
	}

	/**
	 * Matches equals by using only apiKey; with a null key the result is 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((apiKey == null) ? 0 : apiKey.hashCode());
		return result;
	}

	public void setAndroidAppId(Long androidAppId) {
		this.androidAppId = androidAppId;
	}

	/**
	 * Changing apiKey after the object is placed in a HashSet or used as a HashMap key changes its
	 * hash, so it may no longer be found there.
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setIosAppId(Long iosAppId) {
		this.iosAppId = iosAppId;
	}

	public void setOptionalMaskCode(Long optionalMaskCode) {
		this.optionalMaskCode = optionalMaskCode;
	}

	public void setPlatform(PlatformType platform) {
		this.platform = platform;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	@Override
	public String toString() {
		return new StringBuilder("ClientContext ").append(super.toString()).append("[androidAppId=")
				.append(androidAppId).append(", iosAppId=").append(iosAppId).append(", platform=").append(platform)
				.append(", apiKey=").append(apiKey).append(", secret=").append(secret).append(", optionalMaskCode=")
				.append(optionalMaskCode).append("]").toString();
	}
}
