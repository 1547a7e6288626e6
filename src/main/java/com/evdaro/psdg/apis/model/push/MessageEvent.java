/*
 * Defines a push message event: its name, TTL, group, category, weight, client rule, free-form
 * metadata map, and a notification type that starts as the string form of
 * EventNotificationType.SC. Equality and hashing rest on name alone, so two events with the same
 * name act as the same key in a HashSet or HashMap whatever their other fields. Three predicates
 * sort the event by category: an exact match for the external-payload and zone-notification
 * categories, and a prefix match for SMF.
 */
package com.evdaro.psdg.apis.model.push;

import com.evdaro.psdg.apis.model.system.BaseEntity;

import java.util.Map;

public class MessageEvent extends BaseEntity {

	/**
	 * Category constants that the has... predicates below compare against the category field.
	 */
	private static final String EXTERNAL_PAYLOAD_CATEGORY = "STRAT_PRICING";
	private static final String SMF_CATEGORY = "SMF";
	private static final String ZONE_NOTIFICATION_CATEGORY = "ZONE_NOTIFICATION";

	private static final long serialVersionUID = 5218239880635282559L;

	private String name;

	private Long ttl;

	private String group;

	private String category;

	private Long weight;

	private Integer clientRule;

	private Map<String, String> metaData;

	/**
	 * Stored as a String, not the enum, so setNotificationType accepts any text.
	 */
	private String notificationType = EventNotificationType.SC.toString();

	public MessageEvent() {
		// default constructor
		super();
	}

	/**
	 * Compares only name, with null equal to null; the getClass() check means a subclass instance
	 * never equals a MessageEvent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MessageEvent other = (MessageEvent)obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		}
		else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}

	public String getCategory() {
		return category;
	}

	public Integer getClientRule() {
		return clientRule;
	}

	public String getGroup() {
		return group;
	}

	public Map<String, String> getMetaData() {
		return metaData;
	}

	public String getName() {
		return name;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public Long getTtl() {
		return ttl;
	}

	public Long getWeight() {
		return weight;
	}

	/**
	 * Calling equals on the constant means a null category returns false instead of throwing.
	 */
	public boolean hasExternalPayload() {
		return EXTERNAL_PAYLOAD_CATEGORY.equals(category);
	}

	/**
	 * Prefix match, so any category starting with "SMF" qualifies. A null category returns false.
	 */
	public boolean hasSmfCategory() {
		return category != null && category.startsWith(SMF_CATEGORY);
	}

	/**
	 * An exact, case-sensitive match; a null category gives false.
	 */
	public boolean hasZoneNotificationPayload() {
		return ZONE_NOTIFICATION_CATEGORY.equals(category);
	}

	/**
	 * Uses the same single field as equals so that equal events hash alike; a null name gives 31 *
	 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setClientRule(Integer clientRule) {
		this.clientRule = clientRule;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * Stores the caller's map reference as given, so later changes to that map show through
	 * getMetaData().
	 */
	public void setMetaData(Map<String, String> metaData) {
		this.metaData = metaData;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public void setTtl(Long ttl) {
		this.ttl = ttl;
	}

	public void setWeight(Long weight) {
		this.weight = weight;
	}

	/**
	 * notificationType is not included in the output.
	 */
	@Override
	public String toString() {
		return new StringBuilder("MessageEvent ").append(super.toString()).append("[name=").append(name)
				.append(", ttl=").append(ttl).append(", group=").append(group).append(", category=").append(category)
				.append(", weight=").append(weight).append(", clientRule=").append(clientRule).append(", metaData=")
				.append(metaData).append("]").toString();
	}
}
