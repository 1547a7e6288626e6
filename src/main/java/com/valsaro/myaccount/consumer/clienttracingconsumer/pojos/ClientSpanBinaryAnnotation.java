/*
 * Gson model for one binary annotation: a key and value pair tied to an endpoint. All three fields
 * carry @Expose for Gson instances that only include exposed fields. The setters and the
 * with-methods write the same fields, and the with-methods return this for chaining.
 */
package com.valsaro.myaccount.consumer.clienttracingconsumer.pojos;

import com.google.gson.annotations.Expose;

public class ClientSpanBinaryAnnotation {

	@Expose
	private ClientSpanEndpoint endpoint;
	/**
	 * Both key and value are plain strings; nothing here checks that they are present or
	 * non-empty.
	 */
	@Expose
	private String key;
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
	 * @return The key
	 */
	public String getKey() {
		return key;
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
	 * @param key
	 *            The key
	 */
	public void setKey(String key) {
		this.key = key;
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
	 * Changes this instance in place and returns it, so a whole annotation can be built in one
	 * chained expression.
	 */
	public ClientSpanBinaryAnnotation withEndpoint(ClientSpanEndpoint endpoint) {
		this.endpoint = endpoint;
		return this;
	}

	public ClientSpanBinaryAnnotation withKey(String key) {
		this.key = key;
		return this;
	}

	public ClientSpanBinaryAnnotation withValue(String value) {
		this.value = value;
		return this;
	}

}
