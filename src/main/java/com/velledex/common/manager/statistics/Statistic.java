package com.velledex.common.manager.statistics;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Used for storing various statistics information like start and end time
 * and key=value stat values
 * 
 */
public class Statistic implements Serializable {

    /**
     * Single clock source for begin and end.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Boxed times stay null until begin or end is called.
     */
    private Long endTimeMillis;

    private Long startTimeMillis;

    private Map<String, String> statValueMap = null;

    private StatKey statKey = null;

    /**
     * Add any stat key=value info
     * 
     * @param key
     * @param value
     */
    public void addStatValue(String key, String value) {
        // The map is created on first use, so a statistic with no values holds none.
        if (statValueMap == null)
            statValueMap = new HashMap<String, String>();

        statValueMap.put(key, value);
    }

    /**
     * Start time for the stat.
     */
    public void begin() {
        this.startTimeMillis = currentTimeMillis();
    }

    /**
     * Sets the end time to the value passed. If {@code endTime} is
     * {@code null}, then the current time is used for the end time value.
     * 
     * @param endTime
     *            end time
     */
    public void end(Long endTime) {
        // Passing null stamps the current time.
        this.endTimeMillis = (endTime == null) ? currentTimeMillis() : endTime;
    }

    /**
     * Null unless both times are set; may be negative if the end precedes the start.
     */
    public Long getDurationMillis() {
        if (getStartTimeMillis() != null && getEndTimeMillis() != null) {
            return getEndTimeMillis() - getStartTimeMillis();
        }
        return null;
    }

    /**
     * 
     * @return endTime
     */
    public Long getEndTimeMillis() {
        return endTimeMillis;
    }

    /**
     * 
     * @return startTime
     */
    public Long getStartTimeMillis() {
        return startTimeMillis;
    }

    /**
     * 
     * @return statKey
     */
    public StatKey getStatKey() {
        return statKey;
    }

    public Map<String, String> getStatValueMap() {
        // Never returns null; the empty map is immutable, so callers must not add to it.
        return (statValueMap != null) ? statValueMap : Collections.<String, String> emptyMap();
    }

    public void setEndTimeMillis(Long endTime) {
        this.endTimeMillis = endTime;
    }

    public void setStartTimeMillis(Long startTime) {
        this.startTimeMillis = startTime;
    }

    public void setStatKey(StatKey statKey) {
        this.statKey = statKey;
    }

    public void setStatValueMap(Map<String, String> statValueMap) {
        this.statValueMap = statValueMap;
    }

}
