package com.evdaro.psdg.apis.model.device;

import com.evdaro.psdg.apis.model.system.BaseEntity;

import java.util.zip.CRC32;

public class AndroidProfile extends BaseEntity{
	
	private static final long serialVersionUID = 3439900789953341331L;
	
	/**
	 * Computes from the current fields but never stores the result; the caller must pass it to
	 * setChecksum to keep the two in step.
	 */
	public Long calculateChecksum() {
		// Null fields become empty strings, so a null and an empty value give the same checksum.
		// The fields are joined with no separator, so "ab"+"c" and "a"+"bc" also collide.
		String identiferStr = (manufacturer == null ? "" : manufacturer)
				+ (model == null ? "" : model)
				+ (versionIncremental == null ? "" : versionIncremental)
				+ (versionRelease == null ? "" : versionRelease)
				+ (versionSdkInt == null ? "" : String.valueOf(versionSdkInt));

				// getBytes() uses the platform default charset, so non-ASCII names can checksum
				// differently on servers with different defaults.
				byte[] bytes = identiferStr.getBytes();
				CRC32 crc = new CRC32();
				crc.update(bytes, 0, bytes.length);
				// CRC32 yields an unsigned 32-bit value in a long, always in 0 to 4294967295,
				// never negative.
				long aux = crc.getValue();
				return new Long(aux);
	}

	/**
	 * Holds whatever was last set; it is not recomputed when the profile fields change.
	 */
	private Long checksum;
	private String manufacturer, model;
	private String versionIncremental, versionRelease;
	private Integer versionSdkInt;
	
	public AndroidProfile(){
		super();
	}
	
	/**
	 * Return checksum.
	 * @return Long
	 */
	public Long getChecksum(){
		return checksum;
	}
	
	/**
	 * Return the manufacturer
	 * @return String
	 */
	public String getManufacturer(){
		return manufacturer;
	}
	
	/**
	 * Return model.
	 * 
	 * @return String
	 */
	public String getModel(){
		return model;
	}
	   
    /**
     * Return version incremental.
     * @return String
     */
    public String getVersionIncremental(){
		return versionIncremental;
    }
    
    /**
     * Return version release.
     * @return String
     */
    public String getVersionRelease(){
		return versionRelease;
    }
    
    /**
     * Return version sdk int.
     * @return Integer
     */
    public Integer getVersionSdkInt(){
		return versionSdkInt;
    }
    
    /**
     * Set checksum for this android profile. This is composed of manufacturer, model, versionIncremental,
     * versionRelease and versionSdkInt.
     * @param checksum
     */
    public void setChecksum(Long checksum){
    	this.checksum = checksum;
    }
    
	/**
	 * Set manufacturer for this profile.
	 * @param manufacturer
	 */
	public void setManufacturer(String manufacturer){
		this.manufacturer = manufacturer;
	}
	
	/**
	 * Set model for this profile.
	 * @param model
	 */
	public void setModel(String model){
		this.model = model;
	}
	
	/**
	 * Set version incremental.
	 * @param versionIncremental
	 */
	public void setVersionIncremental(String versionIncremental){
		this.versionIncremental = versionIncremental;
	}
	
	/**
	 * Set version release.
	 * @param versionRelease
	 */
	public void setVersionRelease(String versionRelease){
		this.versionRelease = versionRelease;
	}
	
	/**
	 * Set versionSdkInt in this profile.
	 * @param versionSdkInt
	 */
	public void setVersionSdkInt(Integer versionSdkInt){
		this.versionSdkInt = versionSdkInt;
	}
	
	@Override
	public String toString(){
		return new StringBuilder("AndroidProfile ").append(super.toString())            
            .append("[checksum=").append(checksum)
            .append(", manufacturer=").append(manufacturer)
            .append(", model=").append(model)
            .append(", versionIncremental=").append(versionIncremental)
            .append(", versionRelease=").append(versionRelease)
            .append(", versionSdkInt=").append(versionSdkInt)
            .append("]").toString();
	}
}
