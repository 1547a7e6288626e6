/*
 * Records that a client context and a device context are registered for a message event. The link
 * is held as three nullable Long ids, read and written through plain accessors with no checks.
 */
package com.evdaro.psdg.apis.model.device;

import com.evdaro.psdg.apis.model.system.BaseEntity;

public class AppMessageEventRegistration extends BaseEntity{
	private static final long serialVersionUID = 7061484444920356184L;
	private Long clientContextId;
	/**
	 * The device and message event ids are declared together. All three ids stay null until their
	 * setters are called.
	 */
	private Long deviceContextId, messageEventId;
	
	public AppMessageEventRegistration(){
		super();
	}

	/**
	 * Return client_context_id
	 * @return Long clientContextId
	 */
	public Long getClientContextId() {
		return clientContextId;
	}

	/**
	 * Return device_context_id
	 * @return Long deviceContextId
	 */
	public Long getDeviceContextId() {
		return deviceContextId;
	}

	/**
	 * Return message_event_id
	 * @return Long messageEventId
	 */
	public Long getMessageEventId() {
		return messageEventId;
	}

	/**
	 * Set client_context_id
	 * @param clientContextId
	 */
	public void setClientContextId(Long clientContextId) {
		this.clientContextId = clientContextId;
	}

	/**
	 * Set device_context_id
	 * @param deviceContextId
	 */
	public void setDeviceContextId(Long deviceContextId) {
		this.deviceContextId = deviceContextId;
	}
	
	/**
	 * Set the message_event_id
	 * @param messageEventId
	 */
	public void setMessageEventId(Long messageEventId) {
		this.messageEventId = messageEventId;
	}
	
    /**
     * Output starts with the tag AppMsgEventReg and the base entity's toString text, then lists
     * the three ids in brackets. A null id prints as null.
     */
    @Override
    public String toString(){
    	return new StringBuilder("AppMsgEventReg ").append(super.toString())
           .append("[clientContextId=").append(clientContextId)
           .append(", deviceContextId=").append(deviceContextId)
           .append(", messageEventId=").append(messageEventId)
           .append("]").toString();
    }
}
