/*
 * Links one MapPair to a message event, letting the event carry key/value entries. The pair is
 * held as an object, while the event is held only by its Long id, so reaching the event needs a
 * lookup by that id.
 */
package com.evdaro.psdg.apis.model.push;

import com.evdaro.psdg.apis.model.system.BaseEntity;
import com.evdaro.psdg.apis.model.system.MapPair;

public class MessageEventMap extends BaseEntity {

	private static final long serialVersionUID = 1641254337929937764L;

	private MapPair mapPair;
	
	private Long messageEventId;

	public MessageEventMap() {
		// default constructor
		super();
	}

	public MapPair getMapPair() {
		return mapPair;
	}

	public Long getMessageEventId() {
		return messageEventId;
	}

	public void setMapPair(MapPair mapPair) {
		this.mapPair = mapPair;
	}

	public void setMessageEventId(Long messageEventId) {
		this.messageEventId = messageEventId;
	}

	@Override
	public String toString() {
		return new StringBuilder("MessageEventMap ").append(super.toString()).append("[mapPair=")
				.append(mapPair).append(", messageEventId=").append(messageEventId).append("]").toString();
	}
}
