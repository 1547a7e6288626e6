package com.evdaro.psdg.apis.model.device;

import com.evdaro.psdg.apis.model.system.BaseEntity;

/**
 * Identifies a device by deviceIdentifier and points to at most one platform profile by id. It can
 * also chain to an earlier context through previousDeviceContextId.
 */
public class DeviceContext extends BaseEntity{
	private static final long serialVersionUID = 8925129727674920L;

	private String deviceIdentifier;
	/**
	 * Held as given. Nothing here compares it with the linked profile's checksum.
	 */
	private Long checksum;
	
	private Long androidProfileId;
	private Long iosProfileId;
	/**
	 * Links to the context this one replaced. Null means there is no earlier context; nothing here
	 * checks for cycles.
	 */
	private Long previousDeviceContextId;
	/**
	 * Stored as a string id, not a Locale, so no format check happens on set.
	 */
	private String preferredLocaleId;
	/**
	 * Flags as a bit mask, like the mask on DeviceAttribute. Null means no mask was set, which is
	 * distinct from zero.
	 */
	private Long optionalMaskCode;
	
	public DeviceContext(){
		super();
	}
	
	/**
	 * Return the optional bit mask code.
	 * 
	 * @return Long
	 */
	public Long getOptionalMaskCode(){
		return optionalMaskCode;		
	}
	
	/**
	 * Return the android profile id.
	 * @return Long
	 */
	public Long getAndroidProfileId() {
		return androidProfileId;
	}
	
	/**
	 * Return checksum.
	 * @return Long
	 */
	public Long getChecksum() {
		return checksum;
	}
	
	/**
	 * Return the identifier value for this device
	 * @return String
	 */
	public String getDeviceIdentifier() {
		return deviceIdentifier;
	}
	
	/**
	 * Return the iOS profile id.
	 * @return Long
	 */
	public Long getIosProfileId() {
		return iosProfileId;
	}

	/**
	 * Return preferred locale id for this device.
	 * @return String
	 */
	public String getPreferredLocaleId(){
		return preferredLocaleId;
	}
	
	/**
	 * Return the previous device context id.
	 * @return Long
	 */
	public Long getPreviousDeviceContextId(){
		return previousDeviceContextId;
	}
	
	/**
	 * Set optional mask code.
	 * @param optionalMaskCode
	 */
	public void setOptionalMaskCode(Long optionalMaskCode) {
		this.optionalMaskCode = optionalMaskCode;
	}
	
	/**
	 * Set the android profile id.
	 * @param androidProfileId
	 */
	public void setAndroidProfileId(Long androidProfileId) {
		this.androidProfileId = androidProfileId;
	}
	
	/**
	 * Set checksum.
	 * @param checksum
	 */
	public void setChecksum(Long checksum) {
		this.checksum = checksum;
	}
	
	/**
	 * Set device identifier.
	 * @param deviceIdentifier
	 */
	public void setDeviceIdentifier(String deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
	}
	/**
	 * Set the iOS profile id.
	 * @param iosProfileId
	 */
	public void setIosProfileId(Long iosProfileId) {
		this.iosProfileId = iosProfileId;
	}
	
	public void setPreferredLocaleId(String preferredLocaleId){
		this.preferredLocaleId = preferredLocaleId;
	}
	
	/**
	 * Set the previous Context id.
	 * @param previousDeviceContextId
	 */
	public void setPreviousDeviceContextId(Long previousDeviceContextId){
		this.previousDeviceContextId = previousDeviceContextId;
	}
	
    @Override
    public String toString(){
    	// Prints androidProfileId and iosProfileId first, ahead of deviceIdentifier, so log
    	// readers should not assume declaration order.
    	return new StringBuilder("DeviceContext ").append(super.toString())
           .append("[androidProfileId=").append(androidProfileId)
           .append(", iosProfileId=").append(iosProfileId)
           .append(", deviceIdentifier=").append(deviceIdentifier)
           .append(", checksum=").append(checksum)
           .append(", optionalMaskCode=").append(optionalMaskCode)
           .append(", preferredLocaleId=").append(preferredLocaleId)
           .append(", previousDeviceContextId=").append(previousDeviceContextId)
           .append("]").toString();
    }
}
