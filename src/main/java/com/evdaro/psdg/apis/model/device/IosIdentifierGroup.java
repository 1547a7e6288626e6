/*
 * Holds iOS-specific identifying and status data for one device context: identifier and version
 * strings, capacity and battery readings as Float, three flags as Boolean, and a battery timestamp
 * as Date. Every field is an object type with no initial value, so each starts null and any getter
 * may return null. Setters store what they are given without validation.
 */
package com.evdaro.psdg.apis.model.device;

import com.evdaro.psdg.apis.model.system.BaseEntity;

import java.util.Date;

/**
 * Holds identifying information about a device that is specifically iOS.
 */
public class IosIdentifierGroup extends BaseEntity{
	
	private static final long serialVersionUID = 275904632693708107L;
	
	/**
	 * Id of the device context this group belongs to. It is a nullable Long and nothing in this
	 * class checks that it is set.
	 */
	private Long deviceContextId;
	
	/**
	 * Kept as a plain string with no format check, like the other identifier strings below.
	 */
	private String identifierForVendor;
	
	//	Serial Number
	private String serialNumber;
	
	//	Unique Device Identifier 
	private String udid;
	
	//	Device Name
	private String deviceName;
	
	//	Product Name
	private String productName;
	
	//	Model Name
	private String modelName;
	
	//	Build Version
	private String buildVersion;
	
	//	Modem Firmware Version
	private String modemFirmwareVersion;
	
	//	Device ID
	private String deviceId;
	
	//	Device Capacity
	private Float deviceCapacity;
	
	//	Is Supervised.
	private Boolean supervised;
	
	//	Available Device Capacity
	private Float availableDeviceCapacity;
	
	//	Is CloundBackupEnabled
	private Boolean cloundBackupEnabled; 
	
	//	Is iTunes Store Account Active 
	private Boolean itunesStoreAccountActive;
	
	//	Battery Level
	private Float batteryLevel;
	
	//	Battery Level Timestamp 
	private Date batteryLevelTs;

	/**
	 * Calls the base entity constructor and leaves every field null. This includes the three
	 * Boolean flags, which are therefore neither true nor false until set.
	 */
	public IosIdentifierGroup(){
		super();
	}
	
	public Float getAvailableDeviceCapacity() {
		return availableDeviceCapacity;
	}
	
	public Float getBatteryLevel() {
		return batteryLevel;
	}
	
	/**
	 * Returns the stored Date reference itself, so a caller that mutates it, for example with
	 * setTime, changes this group's timestamp too. setBatteryLevelTs likewise keeps the caller's
	 * reference.
	 */
	public Date getBatteryLevelTs() {
		return batteryLevelTs;
	}
	
	public String getBuildVersion() {
		return buildVersion;
	}
	
	/**
	 * Capacity values are stored as given. This class attaches no unit and never compares them
	 * with availableDeviceCapacity.
	 */
	public Float getDeviceCapacity() {
		return deviceCapacity;
	}
	
	public Long getDeviceContextId() {
		return deviceContextId;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getIdentifierForVendor() {
		return identifierForVendor;
	}
	
	public String getModelName() {
		return modelName;
	}
	
	public String getModemFirmwareVersion() {
		return modemFirmwareVersion;
	}
	
	public String getProductName() {
		return productName;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public String getUdid() {
		return udid;
	}
	
	/**
	 * Returns the Boolean wrapper rather than a primitive, so the result is null when unset. Using
	 * it directly in an if or with ! unboxes it and throws NullPointerException;
	 * Boolean.TRUE.equals avoids that. The same holds for the two flag getters below.
	 */
	public Boolean isCloundBackupEnabled() {
		return cloundBackupEnabled;
	}
	
	public Boolean isItunesStoreAccountActive() {
		return itunesStoreAccountActive;
	}
	
	public Boolean isSupervised() {
		return supervised;
	}
	
	public void setAvailableDeviceCapacity(Float availableDeviceCapacity) {
		this.availableDeviceCapacity = availableDeviceCapacity;
	}
	
	/**
	 * No range check is made, so any Float, including null or NaN, is stored as is.
	 */
	public void setBatteryLevel(Float batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
	
	public void setBatteryLevelTs(Date batteryLevelTs) {
		this.batteryLevelTs = batteryLevelTs;
	}
	
	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}
	
	public void setCloundBackupEnabled(Boolean cloundBackupEnabled) {
		this.cloundBackupEnabled = cloundBackupEnabled;
	}
	
	public void setDeviceCapacity(Float deviceCapacity) {
		this.deviceCapacity = deviceCapacity;
	}
	
	public void setDeviceContextId(Long deviceContextId) {
		this.deviceContextId = deviceContextId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public void setIdentifierForVendor(String identifierForVendor) {
		this.identifierForVendor = identifierForVendor;
	}
	
	public void setItunesStoreAccountActive(Boolean itunesStoreAccountActive) {
		this.itunesStoreAccountActive = itunesStoreAccountActive;
	}
	
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	
	public void setModemFirmwareVersion(String modemFirmwareVersion) {
		this.modemFirmwareVersion = modemFirmwareVersion;
	}
	
	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public void setSupervised(Boolean supervised) {
		this.supervised = supervised;
	}
	
	public void setUdid(String udid) {
		this.udid = udid;
	}
	
	/**
	 * Lists all seventeen fields in declaration order, with nulls printed as null and the flags
	 * labelled with an is prefix. The Date is printed via its own toString. Unlike toString in the
	 * other device model types, it does not append the base entity's toString, so inherited state
	 * is absent from this output.
	 */
	@Override
	public String toString() {
		return new StringBuilder("IosIdentifierGroup ").append("[deviceContextId=")
			.append(deviceContextId).append(", identifierForVendor=")
			.append(identifierForVendor).append(", serialNumber=")
			.append(serialNumber).append(", udid=").append(udid)
			.append(", deviceName=").append(deviceName)
			.append(", productName=").append(productName)
			.append(", modelName=").append(modelName)
			.append(", buildVersion=").append(buildVersion)
			.append(", modemFirmwareVersion=").append(modemFirmwareVersion)
			.append(", deviceId=").append(deviceId)
			.append(", deviceCapacity=").append(deviceCapacity)
			.append(", isSupervised=").append(supervised)
			.append(", availableDeviceCapacity=").append(availableDeviceCapacity)
			.append(", isCloundBackupEnabled=").append(cloundBackupEnabled)
			.append(", isItunesStoreAccountActive=").append(itunesStoreAccountActive)
			.append(", batteryLevel=").append(batteryLevel)
			.append(", batteryLevelTs=").append(batteryLevelTs)
			.append("]").toString();		
	}
		

}
