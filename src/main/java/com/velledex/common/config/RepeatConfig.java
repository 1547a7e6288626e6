package com.velledex.common.config;

/**
 * A repeating schedule: repeatCount more times, interval days apart.
 */
public class RepeatConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;
	private long interval = 0L;
	private int repeatCount = 0;

	public long getInterval() { return interval; }
	public void setInterval(long interval) { this.interval = interval; }
	public int getRepeatCount() { return repeatCount; }
	public void setRepeatCount(int repeatCount) { this.repeatCount = repeatCount; }

	@Override
	public void validate() throws IllegalArgumentException {
		if (interval < 0 || repeatCount < 0) {
			throw new IllegalArgumentException("repeat interval and count must not be negative");
		}
	}
}
