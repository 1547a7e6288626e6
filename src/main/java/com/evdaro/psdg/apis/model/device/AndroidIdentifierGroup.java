package com.evdaro.psdg.apis.model.device;

import com.evdaro.psdg.apis.model.system.BaseEntity;

/**
 * Holds identifying information about a device that is specifically android.
 */
public class AndroidIdentifierGroup extends BaseEntity{
	private static final long serialVersionUID = 5900026605219973600L;
	
	/**
	 * Ties this serial to a device context by id; the value is held as given and may be null.
	 */
	private Long deviceContextId;
	//	Serial number of the device.
	private String serial;
	
	public AndroidIdentifierGroup(){
		super();
	}
    
	/**
	 * Return the device context id.
	 * @return Long
	 */
	public Long getDeviceContextId(){
		return deviceContextId;
	}
	
	public String getSerial() {
		return serial;
	}
	
	public void setDeviceContextId(Long deviceContextId) {
		this.deviceContextId = deviceContextId;
	}
	
	public void setSerial(String serial) {
		this.serial = serial;
	}
	
	@Override
	public String toString() {
		// Appends the BaseEntity string before this group's fields, so a change to the base output
		// changes the log format here too.
		return new StringBuilder("AndroidIdentifierGroup ").append(super.toString())
                .append("[devCntxtId=")
			.append(deviceContextId).append(", serial=")
			.append(serial).append("]").toString();
	}


}
