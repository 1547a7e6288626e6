/*
 * Describes one registered iOS application: display name, bundle id, store id, and the APNs
 * certificate with its password, both held as Strings. There are no checks or derived values. Only
 * the empty constructor exists, so callers fill every field through setters.
 */
package com.evdaro.psdg.apis.model.system;

public class IosApp extends BaseEntity {
	
	private static final long serialVersionUID = -6504124427868196235L;
	
	private String appName;
	
	private String bundleId;
	
	private String itunesStoreId;
	
	/**
	 * Held as a String, so certificate bytes would have to be stored in some text encoding; no
	 * encoding is fixed here.
	 */
	private String apnsCertificate;
	
	private String apnsCertificatePassword;

	public IosApp() {
		// default constructor
		super();
	}

	public String getApnsCertificate() {
		return apnsCertificate;
	}

	public String getApnsCertificatePassword() {
		return apnsCertificatePassword;
	}

	public String getAppName() {
		return appName;
	}

	public String getBundleId() {
		return bundleId;
	}

	public String getItunesStoreId() {
		return itunesStoreId;
	}

	public void setApnsCertificate(String apnsCertificate) {
		this.apnsCertificate = apnsCertificate;
	}

	public void setApnsCertificatePassword(String apnsCertificatePassword) {
		this.apnsCertificatePassword = apnsCertificatePassword;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public void setItunesStoreId(String itunesStoreId) {
		this.itunesStoreId = itunesStoreId;
	}

	/**
	 * Prints every field, including the certificate and its password, after the inherited id and
	 * timestamp.
	 */
	@Override
	public String toString() {
		return new StringBuilder("IosApp ").append(super.toString()).append("[appName=").append(appName)
				.append(", bundleId=").append(bundleId).append(", itunesStoreId=").append(itunesStoreId)
				.append(", apnsCertificate=").append(apnsCertificate).append(", apnsCertificatePassword=")
				.append(apnsCertificatePassword).append("]").toString();
	}
}
