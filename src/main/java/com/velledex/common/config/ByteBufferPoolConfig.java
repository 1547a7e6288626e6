/*
 * Holds sizing and timeout settings for a byte-buffer pool. validate checks that the three counts
 * are strictly ordered, pooledMax < immediateMax < allocationMax, which the defaults 100, 1500 and
 * 2000 satisfy. Values come either from the default constructor plus setters or from the
 * six-argument constructor. Neither path checks anything until validate is called.
 */
package com.velledex.common.config;

import app.util.text.TextBuilders;

public class ByteBufferPoolConfig implements MoboConfigBase {
	private static final int BUFFER_SIZE_DEFAULT = 2048;

	private int allocationMax = 2000;
	private long allocationMaxWaitTimeoutMS = 60000;
	private int bufferSize = BUFFER_SIZE_DEFAULT;
	private int immediateMax = 1500;
	private long immediateMaxWaitTimeoutMS = 2;
	private int pooledMax = 100;

	public ByteBufferPoolConfig() {
	}

	public int getAllocationMax() {
		return this.allocationMax;
	}

	public long getAllocationMaxWaitTimeoutMS() {
		return this.allocationMaxWaitTimeoutMS;
	}

	public int getBufferSize() {
		return this.bufferSize;
	}

	public int getImmediateMax() {
		return this.immediateMax;
	}

	public long getImmediateMaxWaitTimeoutMS() {
		return this.immediateMaxWaitTimeoutMS;
	}

	public int getPooledMax() {
		return this.pooledMax;
	}

	public void setAllocationMax(final int allocationMax) {
		this.allocationMax = allocationMax;
	}

	public void setAllocationMaxWaitTimeoutMS(long milliseconds) {
		this.allocationMaxWaitTimeoutMS = milliseconds;
	}

	public void setBufferSize(final int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setImmediateMax(final int immediateMax) {
		this.immediateMax = immediateMax;
	}


	public void setImmediateMaxWaitTimeoutMS(long milliseconds) {
		this.immediateMaxWaitTimeoutMS = milliseconds;
	}


	/**
	 * Applies a floor of BUFFER_SIZE_DEFAULT: minSize 1024 gives 2048, and 4096 gives 4096.
	 * setBufferSize has no such floor.
	 */
	public void setMinBufferSize(final int minSize) {
		this.bufferSize = Math.max(minSize, BUFFER_SIZE_DEFAULT);
	}

	public void setPooledMax(final int pooledMax) {
		this.pooledMax = pooledMax;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// Equal counts also fail; pooledMax 1500 with immediateMax 1500 throws. bufferSize and
		// both timeouts are never checked here.
		if (this.pooledMax >= this.immediateMax) {
			throw new IllegalArgumentException(TextBuilders.newStringBuilder("Pooled max must be < immediate max, pooledMax=").append(this.pooledMax).append(
					" immediateMax=").append(this.immediateMax).toString());
		}
		if (this.immediateMax >= this.allocationMax) {
			throw new IllegalArgumentException(TextBuilders.newStringBuilder("Immediate max must be < allocation max, immediateMax=").append(this.immediateMax).append(
					" allocationMax=").append(this.allocationMax).toString());
		}
	}

	/**
	 * Assigns all six values as given, with no ordering check. The order is bufferSize, the three
	 * counts from largest limit down, then the two timeouts, so swapped arguments pass compilation
	 * silently.
	 */
	public ByteBufferPoolConfig(final int bufferSize, final int allocationMax, final int immediateMax, final int pooledMax, long allocationMaxWaitTimeoutMS,
			long immediateMaxWaitTimeoutMS) {
		this.bufferSize = bufferSize;
		this.allocationMax = allocationMax;
		this.immediateMax = immediateMax;
		this.pooledMax = pooledMax;
		this.allocationMaxWaitTimeoutMS = allocationMaxWaitTimeoutMS;
		this.immediateMaxWaitTimeoutMS = immediateMaxWaitTimeoutMS;
	}
}
