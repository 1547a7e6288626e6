package com.evdaro.psdg.apis.model.device;

import com.evdaro.psdg.apis.model.system.BaseEntity;

/**
 * Holds a device context attribute along with an optional bit mask code.
 */
public class DeviceAttribute extends BaseEntity{

	private static final long serialVersionUID = -9208665439306725804L;

	private Long clientContextId;
	private Long deviceContextId;
	
	private String attribute; 

	// Flags specified as a bit mask.
	private Long optionalMaskCode;
	
	public DeviceAttribute(){
		super();
	}
	
	/**
	 * 
	 * Return attribute code.
	 * @return String
	 */
	public String getAttribute(){
		return attribute;
	}
	
	/**
	 * Return client_context_id
	 * @return Long clientContextId
	 */
	public Long getClientContextId(){
		return clientContextId;
	}
	
	/**
	 * Return device_context_id
	 * @return Long deviceContextId
	 */
	public Long getDeviceContextId(){
		return deviceContextId;
	}
	
	/**
	 * Return optional mask code
	 * @return Long optionalMaskCode
	 */
	public Long getOptionalMaskCode(){
		return optionalMaskCode;
	}
	
	
	/**
	 * The hash uses only attribute, clientContextId and deviceContextId, matching equals.
	 * optionalMaskCode and the BaseEntity fields are left out, so they must stay out of both.
	 */
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime
				* result + ((attribute == null) ? 0 : attribute.hashCode());
		result = prime * result
				+ ((clientContextId == null) ? 0 : clientContextId.hashCode());
		result = prime * result
				+ ((deviceContextId == null) ? 0 : deviceContextId.hashCode());
		return result;
	}

	/**
	 * Two attributes with the same code and context ids are equal even when their mask codes
	 * differ. In a set, a second one with a new mask is treated as a duplicate.
	 */
	@Override
	public boolean equals(Object obj){
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes, so a subclass instance never equals a DeviceAttribute.
		if (getClass() != obj.getClass())
			return false;
		DeviceAttribute other = (DeviceAttribute) obj;
		if (attribute == null){
			if (other.attribute != null)
				return false;
		}else if (!attribute.equals(other.attribute))
			return false;
		if (clientContextId == null){
			if (other.clientContextId != null)
				return false;
		}else if (!clientContextId.equals(other.clientContextId))
			return false;
		if (deviceContextId == null){
			if (other.deviceContextId != null)
				return false;
		}else if (!deviceContextId.equals(other.deviceContextId))
			return false;
		return true;
	}
	
	
	/**
	 * Set attribute code.
	 * @param attribute
	 */
	public void setAttribute(String attribute){
		this.attribute = attribute;
	}
	
	/**
	 * Set client_context_id
	 * @param clientContextId
	 */
	public void setClientContextId(Long clientContextId){
		this.clientContextId = clientContextId;
	}
	
	/**
	 * Set device_context_id
	 * @param deviceContextId
	 */
	public void setDeviceContextId(Long deviceContextId){
		this.deviceContextId = deviceContextId;
	}
	
	/**
	 * Set optional mask code
	 * @param optionalMaskCode
	 */
	public void setOptionalMaskCode(Long optionalMaskCode){
		this.optionalMaskCode = optionalMaskCode;
	}
	
    @Override
    public String toString(){
    	// The label reads "MessageEvent" rather than the class name, so log searches for
    	// DeviceAttribute will miss these lines.
    	return new StringBuilder("MessageEvent ").append(super.toString())
           .append("[clientContextId=").append(clientContextId)
           .append(", deviceContextId=").append(deviceContextId)
           .append(", attribute=").append(attribute)
           .append(", optionalMaskCode=").append(optionalMaskCode)
           .append("]").toString();
    }
}
