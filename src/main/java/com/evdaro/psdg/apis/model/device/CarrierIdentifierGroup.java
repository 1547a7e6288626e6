package com.evdaro.psdg.apis.model.device;

import com.evdaro.psdg.apis.model.system.BaseEntity;

public class CarrierIdentifierGroup extends BaseEntity{

	private static final long serialVersionUID = 3937196867750134997L;

	private Long deviceContextId;
	
	private String meid;
    /**
     * The mdn, mcc and mnc values are stored as strings, so leading zeros in codes are kept.
     */
    private String mdn, mcc, mnc;
    private PhoneType phoneType;
    
	/**
	 * Starts phoneType at UNKNOWN so a new group never reports a null type unless
	 * setPhoneType(null) is called later.
	 */
	public CarrierIdentifierGroup(){
		super();
		phoneType = PhoneType.UNKNOWN;
	}

	/**
	 * Return the device context id.
	 * @return Long
	 */
	public Long getDeviceContextId() {
		return deviceContextId;
	}

	/**
	 * Return mcc
	 * @return String
	 */
	public String getMcc() {
		return mcc;
	}
	
	/**
	 * Return mdn.
	 * @return String
	 */
	public String getMdn() {
		return mdn;
	}
	
	/**
	 * Return meid.
	 * @return String
	 */
	public String getMeid() {
		return meid;
	}
	
	/**
	 * Return mnc.
	 * @return String
	 */
	public String getMnc() {
		return mnc;
	}
	
	/**
	 * Return the phoneType.
	 * @return PhoneType
	 */
	public PhoneType getPhoneType() {
		return phoneType;
	}
	
	/**
	 * Set the device context id.
	 * @param deviceContextId
	 */
	public void setDeviceContextId(Long deviceContextId) {
		this.deviceContextId = deviceContextId;
	}
	
	/**
	 * Set the mcc (mobile country code) to this device.
	 * @param mcc
	 */
	public void setMcc(String mcc) {
		this.mcc = mcc;
	}
	
	/**
	 * Set the mdn (Mobile Directory Number) to this device.
	 * @param mdn
	 */
	public void setMdn(String mdn) {
		this.mdn = mdn;
	}
	
	/**
	 * Set the meid/IMEI to this device's meid.
	 * @param meid
	 */
	public void setMeid(String meid) {
		this.meid = meid;
	}
	
	/**
	 * Set the mnc (mobile Network Code) to this device.
	 * @param mnc
	 */
	public void setMnc(String mnc) {
		this.mnc = mnc;
	}
	
	/**
	 * 	Set this device's phoneType.
	 * @param phoneType
	 */
	public void setPhoneType(PhoneType phoneType) {
		this.phoneType = phoneType;
	}
	
	@Override
	public String toString() {
		// Field order here differs from declaration order, with phoneType before mcc and mnc; log
		// parsers depend on this order.
		return new StringBuilder("CarrierIdentifierGroup ").append(super.toString())
                    .append("[deviceContextId=")
			.append(deviceContextId).append(", meid=")
			.append(meid).append(", mdn=")
			.append(mdn).append(", phoneType=").append(phoneType).append(", mcc=")
			.append(mcc).append(", mnc=")
			.append(mnc).append("]").toString();
	}

}
