/*
 * Records one version of an Android app, tied to it by androidAppId, with a version name and a
 * version code. The code is kept as a String, so any numeric comparison of versions needs the
 * caller to parse it.
 */
package com.evdaro.psdg.apis.model.system;

public class AndroidAppVersion extends BaseEntity {
	
	private static final long serialVersionUID = -5442049892396816934L;
	
	private Long androidAppId;
	
	private String versionName;
	
	private String versionCode;

	public AndroidAppVersion() {
		// default constructor
		super();
	}

	public Long getAndroidAppId() {
		return androidAppId;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setAndroidAppId(Long androidAppId) {
		this.androidAppId = androidAppId;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/**
	 * Omits androidAppId, so the output alone does not show which app the version belongs to.
	 */
	@Override
	public String toString() {
		return new StringBuilder("AndroidAppVersion ").append(super.toString()).append("[versionName=")
				.append(versionName).append(", versionCode=").append(versionCode).append("]").toString();
	}
}
