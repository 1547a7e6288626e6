/*
 * Describes one registered Android application: display name, package name and a GCM authorization
 * key. It has two constructors: an empty one for filling through setters, and one that sets id,
 * timestamp, name and package in one call but leaves gcmAuthorizationKey null.
 */
package com.evdaro.psdg.apis.model.system;

import java.util.Date;

public class AndroidApp extends BaseEntity {
	
	private static final long serialVersionUID = 3332609617120573431L;
	
	private String appName;
	
	private String packageName;
	
	private String gcmAuthorizationKey;

	public AndroidApp() {
		// default constructor
		super();
	}

	public String getAppName() {
		return appName;
	}

	public String getGcmAuthorizationKey() {
		return gcmAuthorizationKey;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setGcmAuthorizationKey(String gcmAuthorizationKey) {
		this.gcmAuthorizationKey = gcmAuthorizationKey;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * The labels appear as appNme and pkgNme in the output, not as the field names.
	 */
	@Override
	public String toString() {
		return new StringBuilder("AndroidApp ").append(super.toString()).append("[appNme=").append(appName)
				.append(", pkgNme=").append(packageName).append(", gcmAuthorizationKey=")
				.append(gcmAuthorizationKey).append("]").toString();
	}

	/**
	 * Passes id and timestamp to BaseEntity's two-argument constructor before setting the two name
	 * fields.
	 */
	public AndroidApp(Long id, Date lastUpdatedTimestamp, String appName, String packageName) {
		super(id, lastUpdatedTimestamp);
		
		this.appName = appName;
		this.packageName = packageName;
	}
}
