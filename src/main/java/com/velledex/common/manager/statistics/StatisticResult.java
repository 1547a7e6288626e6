/*
 * Pairs a StatKey with the Statistic entries recorded for it; ClientStatistics.updateCounters uses
 * the key's type to read either the first entry, for pages, or every entry, for objects.
 */
package com.velledex.common.manager.statistics;

import java.io.Serializable;
import java.util.LinkedList;

public class StatisticResult implements Serializable {

    /**
     * Starts as an empty list, and the getter returns this same list, so callers can append
     * entries to it directly.
     */
    private LinkedList<Statistic> statisticList = new LinkedList<Statistic>();
    private StatKey statKey = null;

    /**
     * @return statKey
     */
    public StatKey getStatKey() {
        return statKey;
    }

    /**
     * @return statisticList
     */
    public LinkedList<Statistic> getStatisticList() {
        return statisticList;
    }

    public void setStatKey(StatKey statKey) {
        this.statKey = statKey;
    }

    public void setStatisticList(LinkedList<Statistic> statisticList) {
        this.statisticList = statisticList;
    }
}
