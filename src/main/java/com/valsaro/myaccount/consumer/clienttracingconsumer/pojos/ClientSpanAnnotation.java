/*
 * Gson model for one span annotation: an endpoint, a timestamp and a value. @Expose lets a Gson
 * built with excludeFieldsWithoutExposeAnnotation include all three fields. The setters and the
 * with-methods write the same fields; the with-methods return this so that several can be chained
 * in one expression.
 */
package com.valsaro.myaccount.consumer.clienttracingconsumer.pojos;

import com.google.gson.annotations.Expose;

public class ClientSpanAnnotation {

	@Expose
	private ClientSpanEndpoint endpoint;
	/**
	 * Boxed Long, so a timestamp that was never set stays null rather than 0.
	 */
	@Expose
	private Long timestamp;
	@Expose
	private String value;

	/**
	 * 
	 * @return The endpoint
	 */
	public ClientSpanEndpoint getEndpoint() {
		return endpoint;
	}

	/**
	 * 
	 * @return The timestamp
	 */
	public Long getTimestamp() {
		return timestamp;
	}

	/**
	 * 
	 * @return The value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * 
	 * @param endpoint
	 *            The endpoint
	 */
	public void setEndpoint(ClientSpanEndpoint endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * 
	 * @param timestamp
	 *            The timestamp
	 */
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * 
	 * @param value
	 *            The value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Changes this instance and returns it, not a copy, so chained calls all act on one object.
	 */
	public ClientSpanAnnotation withEndpoint(ClientSpanEndpoint endpoint) {
		this.endpoint = endpoint;
		return this;
	}

	public ClientSpanAnnotation withTimestamp(Long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public ClientSpanAnnotation withValue(String value) {
		this.value = value;
		return this;
	}

}
