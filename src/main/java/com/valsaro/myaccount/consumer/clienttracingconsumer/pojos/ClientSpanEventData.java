/*
 * Gson model for a client tracing span sent as event data. It extends BaseEventData with the
 * span's id, parentId and traceId, its name, timestamp, duration and debug flag, and two
 * annotation lists. Every field is boxed or a reference, so an unset field stays null, and with
 * Gson's default of skipping nulls it is left out of the JSON. The plain setters and the
 * with-methods write the same fields; the with-methods return this for chaining.
 */
package com.valsaro.myaccount.consumer.clienttracingconsumer.pojos;

import com.valsaro.myaccount.events.pojos.collector.event.eventdata.BaseEventData;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ClientSpanEventData extends BaseEventData {

	/**
	 * Starts null, not empty, so callers of getAnnotations must handle null when no list was set.
	 */
	@Expose
	private List<ClientSpanAnnotation> annotations = null;
	/**
	 * Also null until set; an empty list and an unset list serialize differently.
	 */
	@Expose
	private List<ClientSpanBinaryAnnotation> binaryAnnotations = null;
	/**
	 * Boxed Boolean, so null means unset, which is distinct from false.
	 */
	@Expose
	private Boolean debug;
	@Expose
	private Long duration;
	@Expose
	private String id;
	@Expose
	private String name;
	/**
	 * Null when the span has no parent; with default Gson settings the field is then left out of
	 * the JSON.
	 */
	@Expose
	private String parentId;
	@Expose
	private Long timestamp;
	@Expose
	private String traceId;

	/**
	 * Explicit no-argument constructor that Gson can use when deserializing; every field starts
	 * null.
	 */
	public ClientSpanEventData() {
	}

	/**
	 * 
	 * @return The annotations
	 */
	public List<ClientSpanAnnotation> getAnnotations() {
		// Returns the stored list itself, so changes made through it alter this object.
		return annotations;
	}

	/**
	 * 
	 * @return The binaryAnnotations
	 */
	public List<ClientSpanBinaryAnnotation> getBinaryAnnotations() {
		return binaryAnnotations;
	}

	/**
	 * 
	 * @return The debug
	 */
	public Boolean getDebug() {
		return debug;
	}

	/**
	 * 
	 * @return The duration
	 */
	public Long getDuration() {
		return duration;
	}

	/**
	 * 
	 * @return The id
	 */
	public String getId() {
		return id;
	}

	/**
	 * 
	 * @return The name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * @return The parentId
	 */
	public String getParentId() {
		return parentId;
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
	 * @return The traceId
	 */
	public String getTraceId() {
		return traceId;
	}

	/**
	 * 
	 * @param annotations
	 *            The annotations
	 */
	public void setAnnotations(List<ClientSpanAnnotation> annotations) {
		// Keeps the caller's list by reference, so later changes by the caller appear here.
		this.annotations = annotations;
	}

	/**
	 * 
	 * @param binaryAnnotations
	 *            The binaryAnnotations
	 */
	public void setBinaryAnnotations(List<ClientSpanBinaryAnnotation> binaryAnnotations) {
		this.binaryAnnotations = binaryAnnotations;
	}

	/**
	 * 
	 * @param debug
	 *            The debug
	 */
	public void setDebug(Boolean debug) {
		this.debug = debug;
	}

	/**
	 * 
	 * @param duration
	 *            The duration
	 */
	public void setDuration(Long duration) {
		this.duration = duration;
	}

	/**
	 * 
	 * @param id
	 *            The id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 
	 * @param name
	 *            The name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 
	 * @param parentId
	 *            The parentId
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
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
	 * @param traceId
	 *            The traceId
	 */
	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	/**
	 * Stores the list by reference like setAnnotations and returns this for chaining.
	 */
	public ClientSpanEventData withAnnotations(List<ClientSpanAnnotation> annotations) {
		this.annotations = annotations;
		return this;
	}

	public ClientSpanEventData withBinaryAnnotations(List<ClientSpanBinaryAnnotation> binaryAnnotations) {
		this.binaryAnnotations = binaryAnnotations;
		return this;
	}

	public ClientSpanEventData withDebug(Boolean debug) {
		this.debug = debug;
		return this;
	}

	public ClientSpanEventData withDuration(Long duration) {
		this.duration = duration;
		return this;
	}

	public ClientSpanEventData withId(String id) {
		this.id = id;
		return this;
	}

	public ClientSpanEventData withName(String name) {
		this.name = name;
		return this;
	}

	public ClientSpanEventData withParentId(String parentId) {
		this.parentId = parentId;
		return this;
	}

	public ClientSpanEventData withTimestamp(Long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	/**
	 * Last link of a typical chain; returns this so the finished object can be used directly.
	 */
	public ClientSpanEventData withTraceId(String traceId) {
		this.traceId = traceId;
		return this;
	}

}
