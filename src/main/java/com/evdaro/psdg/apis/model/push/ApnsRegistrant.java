/*
 * Records one device registered for Apple push delivery: the device token plus the client and
 * device context ids it belongs to. New instances start with a default TTL of 0, display ON and
 * status ACTIVE, so a freshly built registrant is active until a caller changes those fields. The
 * context ids are boxed Longs and may be null.
 */
package com.evdaro.psdg.apis.model.push;

import com.evdaro.psdg.apis.model.system.BaseEntity;

public class ApnsRegistrant extends BaseEntity {
	
	private static final long serialVersionUID = 1685459933647122629L;
	
	private Long clientContextId;
	
	private Long deviceContextId;
	
	private String token;
	
	/**
	 * Starts at 0L, but the setter accepts null, so readers cannot assume a non-null value.
	 */
	private Long defaultTtl = 0L;
	
	private DisplayNotificationType displayNotificationType = DisplayNotificationType.ON;
	
	private RegistrantStatusType registrantStatusType = RegistrantStatusType.ACTIVE;
	
	public ApnsRegistrant() {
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

	public String getToken() {
		return token;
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

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Includes the inherited id and timestamp through super.toString(), but leaves out the display
	 * and status fields.
	 */
	@Override
	public String toString() {
		return new StringBuilder("ApnsRegistrant ").append(super.toString()).append("[clientContextId=")
				.append(clientContextId).append(", deviceContextId=").append(deviceContextId)
				.append(", token=").append(token).append(", defaultTtl=").append(defaultTtl)
				.append("]").toString();
	}
}
