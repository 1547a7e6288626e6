/*
 * Holds one key/value entry belonging to a parent map: a key name, an optional locale, a value
 * held as a JDBC Clob, a byte value type code, a byte pair type code, an optional group id and an
 * optional mask code. MessageEventMap wraps a MapPair to attach it to a message event. The value
 * stays a Clob, so reading its text goes through the Clob API.
 */
package com.evdaro.psdg.apis.model.system;

import java.sql.Clob;

public class MapPair extends BaseEntity {
	
	private static final long serialVersionUID = 5299374728966727550L;
	
	private Long parentMapId;
	
	/**
	 * Primitive byte codes default to 0 when unset, whereas the boxed parentMapId, mapGroupId and
	 * optionalMaskCode default to null.
	 */
	private byte mapPairTypeCode;
	
	private String keyName;
	
	private String locale;
	
	/**
	 * A java.sql.Clob is usually tied to the connection that produced it, so reading it may fail
	 * once that connection is closed.
	 */
	private Clob value;
	
	private byte valueType;
	
	private Short mapGroupId;
	
	private Long optionalMaskCode;

	public MapPair() {
		// default constructor
		super();
	}

	public String getKeyName() {
		return keyName;
	}

	public String getLocale() {
		return locale;
	}

	public Short getMapGroupId() {
		return mapGroupId;
	}

	public byte getMapPairTypeCode() {
		return mapPairTypeCode;
	}

	public Long getOptionalMaskCode() {
		return optionalMaskCode;
	}

	public Long getParentMapId() {
		return parentMapId;
	}

	public Clob getValue() {
		return value;
	}

	public byte getValueType() {
		return valueType;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setMapGroupId(Short mapGroupId) {
		this.mapGroupId = mapGroupId;
	}

	public void setMapPairTypeCode(byte mapPairTypeCode) {
		this.mapPairTypeCode = mapPairTypeCode;
	}

	public void setOptionalMaskCode(Long optionalMaskCode) {
		this.optionalMaskCode = optionalMaskCode;
	}

	public void setParentMapId(Long parentMapId) {
		this.parentMapId = parentMapId;
	}

	public void setValue(Clob value) {
		this.value = value;
	}

	public void setValueType(byte valueType) {
		this.valueType = valueType;
	}

	/**
	 * Appends the Clob through its own toString(), not its text content.
	 */
	@Override
	public String toString() {
		return new StringBuilder("MapPair ").append(super.toString()).append("[parentMapId=").append(parentMapId)
				.append(", mapPairTypeCode=").append(mapPairTypeCode).append(", keyName=").append(keyName)
				.append(", locale=").append(locale).append(", value=").append(value).append(", valueType=")
				.append(valueType).append(", mapGroupId=").append(mapGroupId).append(", optionalMaskCode=")
				.append(optionalMaskCode).append("]").toString();
	}
}
