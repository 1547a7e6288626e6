/*
 * Pairs a device context id with an android app version id and an iOS app version id. All three
 * are nullable Longs with plain accessors. Nothing here requires either version id to be set, or
 * forbids both.
 */
package com.evdaro.psdg.apis.model.device;

import com.evdaro.psdg.apis.model.system.BaseEntity;

/**
 * Links a device context to an android or iOS app version.
 */
public class DevApp extends BaseEntity{
	
	private static final long serialVersionUID = -6315168600706542069L;
	
	private Long androidAppVersionId;
	private Long deviceContextId;
    private Long iosAppVersionId;
    
	public DevApp(){
		super();
	}
	
	public Long getAndroidAppVersionId() {
		return androidAppVersionId;
	}
	
	public Long getDeviceContextId() {
		return deviceContextId;
	}
	
	public Long getIosAppVersionId() {
		return iosAppVersionId;
	}
	
	public void setAndroidAppVersionId(Long androidAppVersionId) {
		this.androidAppVersionId = androidAppVersionId;
	}
	
	public void setDeviceContextId(Long deviceContextId) {
		this.deviceContextId = deviceContextId;
	}
	
	public void setIosAppVersionId(Long iosAppVersionId) {
		this.iosAppVersionId = iosAppVersionId;
	}
	
	/**
	 * Output starts with DevApp and the base entity's toString text, then the three ids in
	 * declaration order. Any id that is unset prints as null.
	 */
	@Override
	public String toString() {
		return new StringBuilder("DevApp ").append(super.toString())
                         .append("[androidAppVersionId=")
			.append(androidAppVersionId).append(", deviceContextId=").append(deviceContextId).append(", iosAppVersionId=")
			.append(iosAppVersionId).append("]").toString();
	}

}
