package com.evdaro.psdg.apis.model.device;

import com.evdaro.psdg.apis.model.system.BaseEntity;

import java.util.zip.CRC32;

public class IosProfile extends BaseEntity{
	
	private static final long serialVersionUID = -462946128969159602L;
	
	private String model;
	private String systemName;
	private String systemVersion;
	
	/**
	 * Not updated by calculateCheckSum; it changes only through setChecksum.
	 */
	private Long checksum;
	
	public IosProfile(){
		super();
	}
	
	/**
	 * Calculate the check sum for this iOS profile. This is composed of model, systemName, systemVersion composed as a string and
	 * CRC32 is used to calculate the CRC32 value.
	 * @return Long
	 */
	public Long calculateCheckSum(){
		String identiferStr = (getModel() == null ? "" : getModel()) + (getSystemName() == null ? "" : getSystemName()) + (getSystemVersion() == null ? "" : getSystemVersion());

		// getBytes() uses the platform default charset, so the checksum can vary between servers
		// when values are non-ASCII.
		byte[] bytes = identiferStr.getBytes();
		CRC32 crc = new CRC32();
		crc.update(bytes, 0, bytes.length);
		// The unsigned 32-bit CRC fits in a long, always in 0 to 4294967295.
		long aux = crc.getValue();
		return new Long(aux);
	}
	
	public Long getChecksum() {
		return checksum;
	}
	
	/**
	 * Return the model name for this iOS device.
	 * @return String
	 */
	public String getModel() {
		return model;
	}
	/**
	 * @return the systemName
	 */
	public String getSystemName() {
		return systemName;
	}
	/**
	 * @return the systemVersion
	 */
	public String getSystemVersion() {
		return systemVersion;
	}
	
	public void setChecksum(Long checksum) {
		this.checksum = checksum;
	}
	
	/**
	 * Set the model name for this iOS device.
	 * @param model
	 */
	public void setModel(String model) {
		this.model = model;
	}
	
	/**
	 * @param systemName the systemName to set
	 */
	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}
	
	/**
	 * @param systemVersion the systemVersion to set
	 */
	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}
	
	@Override
	public String toString(){
		return new StringBuilder("IosProfile ").append(super.toString())
		.append("[checksum=").append(checksum)
		.append(", model=").append(model)
		.append(", systemName=").append(systemName)
		.append(", systemVersion=").append(systemVersion)
		.append("]").toString();
	}

}
