/*
 * StatKey for a sync run, built from url, uid and start time; ClientStatistics leaves its counters
 * unchanged for results keyed by it.
 */
package com.velledex.common.manager.statistics;

public class SyncStat extends StatKey {
    private static final long serialVersionUID = -5366942187782438892L;

    private long start;

    private Integer uid;

    public SyncStat() {
    }

    public SyncStat(String url, int uid, long start) {
        setUrl(url);
        this.uid = uid;
        this.start = start;
    }

    @Override
    public String getPersistentKey() {
        return SyncStat.class + "-" + getUrl();
    }

    @Override
    public String getTransientKey() {
        // Uses getName, so unlike the persistent key there is no "class " prefix, and appending
        // start keeps runs against the same url apart.
        return SyncStat.class.getName() + "-" + getUrl() + "-" + start;
    }

    public Integer getUid() {
        return uid;
    }

    @Override
    public int hashCode() {
        // The hash depends only on url, which the no-argument constructor leaves null.
        return this.getUrl().hashCode();
    }
}
