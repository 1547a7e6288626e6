package com.valsaro.myaccount.consumer.clienttracingconsumer.pojos;

import com.google.gson.annotations.Expose;

/**
 * This describes a service endpoint. Every field is nullable, and the with methods change and
 * return this same instance.
 */
public class ClientSpanEndpoint {

	@Expose
	private String ipv4;
	@Expose
	private String ipv6;
	@Expose
	private Long port;
	@Expose
	private String serviceName;

	/**
	 * 
	 * @return The ipv4
	 */
	public String getIpv4() {
		return ipv4;
	}

	/**
	 * 
	 * @return The ipv6
	 */
	public String getIpv6() {
		return ipv6;
	}

	/**
	 * 
	 * @return The port
	 */
	public Long getPort() {
		return port;
	}

	/**
	 * 
	 * @return The serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * 
	 * @param ipv4
	 *            The ipv4
	 */
	public void setIpv4(String ipv4) {
		this.ipv4 = ipv4;
	}

	/**
	 * 
	 * @param ipv6
	 *            The ipv6
	 */
	public void setIpv6(String ipv6) {
		this.ipv6 = ipv6;
	}

	/**
	 * 
	 * @param port
	 *            The port
	 */
	public void setPort(Long port) {
		this.port = port;
	}

	/**
	 * 
	 * @param serviceName
	 *            The serviceName
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public ClientSpanEndpoint withIpv4(String ipv4) {
		this.ipv4 = ipv4;
		return this;
	}

	public ClientSpanEndpoint withIpv6(String ipv6) {
		this.ipv6 = ipv6;
		return this;
	}

	public ClientSpanEndpoint withPort(Long port) {
		this.port = port;
		return this;
	}

	public ClientSpanEndpoint withServiceName(String serviceName) {
		this.serviceName = serviceName;
		return this;
	}

}
