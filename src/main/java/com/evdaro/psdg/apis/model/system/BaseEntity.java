/*
 * An abstract base that gives subclasses a nullable Long id and a last-updated Date. It offers an
 * empty constructor for bean-style filling and a two-argument one that subclasses call through
 * super(id, timestamp). It implements Serializable, and the subclasses declare their own
 * serialVersionUID.
 */
package com.evdaro.psdg.apis.model.system;

import java.io.Serializable;
import java.util.Date;

public abstract class BaseEntity implements Serializable {
	
	private Long id;
	
	private Date lastUpdatedTimestamp;
	
	public BaseEntity() {
		// default constructor
		super();
	}

	public Long getId() {
		return id;
	}

	public Date getLastUpdatedTimestamp() {
		return lastUpdatedTimestamp;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setLastUpdatedTimestamp(Date lastUpdatedTimestamp) {
		this.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}

	@Override
	public String toString() {
		return new StringBuilder("BaseEntity ").append("[id=").append(id).append(", lastUpdatedTimestamp=")
				.append(lastUpdatedTimestamp).append("]").toString();
	}
	
	public BaseEntity(Long id, Date lastUpdatedTimestamp) {
		super();
		
		this.id = id;
		this.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}
}
