/*
 * Records one version of an iOS app, tied to it by iosAppId, with four name strings: the version
 * name, build name, store name and store version name. All four are free text with no parsing or
 * comparison here, and the empty constructor leaves every field null until it is set.
 */
package com.evdaro.psdg.apis.model.system;

public class IosAppVersion extends BaseEntity {
	
	private static final long serialVersionUID = -3142416025586799770L;
	
	private Long iosAppId;
	
	private String versionName;
	
	/**
	 * buildName and storeVersionName are separate from versionName, so a build or store label can
	 * differ from the version name.
	 */
	private String buildName;
	
	private String storeName;
	
	private String storeVersionName;

	public IosAppVersion() {
		// default constructor
		super();
	}

	public String getBuildName() {
		return buildName;
	}

	public Long getIosAppId() {
		return iosAppId;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getStoreVersionName() {
		return storeVersionName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setBuildName(String buildName) {
		this.buildName = buildName;
	}

	public void setIosAppId(Long iosAppId) {
		this.iosAppId = iosAppId;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public void setStoreVersionName(String storeVersionName) {
		this.storeVersionName = storeVersionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/**
	 * Unlike AndroidAppVersion.toString(), it includes the parent app id.
	 */
	@Override
	public String toString() {
		return new StringBuilder("IosAppVersion ").append(super.toString()).append("[iosAppId=")
				.append(iosAppId).append(", versionName=").append(versionName).append(", buildName=").append(buildName)
				.append(", storeName=").append(storeName).append(", storeVersionName=").append(storeVersionName)
				.append("]").toString();
	}
}
