/*
 * Records one device registered for Google Cloud Messaging push: its registration id and the
 * client and device context ids it belongs to. Like ApnsRegistrant, it defaults to TTL 0, display
 * ON and status ACTIVE, so a new instance is active unless changed. The two classes have the same
 * kinds of fields but share no subtype other than BaseEntity, so a change to one is not picked up
 * by the other.
 */
package com.evdaro.psdg.apis.model.push;

import com.evdaro.psdg.apis.model.system.BaseEntity;

public class GcmRegistrant extends BaseEntity {
	
	private static final long serialVersionUID = -521267784486111628L;
	
	private Long clientContextId;
	
	private Long deviceContextId;
	
	private String registrationId;
	
	/**
	 * Starts at 0L; the setter accepts null, so a registrant can lose this default.
	 */
	private Long defaultTtl = 0L;
	
	private DisplayNotificationType displayNotificationType = DisplayNotificationType.ON;
	
	private RegistrantStatusType registrantStatusType = RegistrantStatusType.ACTIVE;
	
	public GcmRegistrant() {
		// default constructor
		super();
	}

	public Long getClientContextId() {
		return clientContextId;
	}

	public Long getDefaultTtl() {
		return defaultTtl;
	}

	public Long getDeviceContextId() {
		return deviceContextId;
	}

	public DisplayNotificationType getDisplayNotificationType() {
		return displayNotificationType;
	}

	public RegistrantStatusType getRegistrantStatusType() {
		return registrantStatusType;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setClientContextId(Long clientContextId) {
		this.clientContextId = clientContextId;
	}

	public void setDefaultTtl(Long defaultTtl) {
		this.defaultTtl = defaultTtl;
	}

	public void setDeviceContextId(Long deviceContextId) {
		this.deviceContextId = deviceContextId;
	}

	public void setDisplayNotificationType(DisplayNotificationType displayNotificationType) {
		this.displayNotificationType = displayNotificationType;
	}

	public void setRegistrantStatusType(RegistrantStatusType registrantStatusType) {
		this.registrantStatusType = registrantStatusType;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	/**
	 * Unlike ApnsRegistrant.toString(), it prints the display and status fields and does not call
	 * super.toString(), so id and lastUpdatedTimestamp do not appear in the output.
	 */
	@Override
	public String toString() {
		return new StringBuilder("GcmRegistrant ").append("[clientContextId=").append(clientContextId)
				.append(", deviceContextId=").append(deviceContextId).append(", registrationId=")
				.append(registrationId).append(", defaultTtl=").append(defaultTtl).append(", displayNotificationType=")
				.append(displayNotificationType).append(", registrantStatusType=").append(registrantStatusType)
				.append("]").toString();
	}
}
