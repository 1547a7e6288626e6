/*
 * StatKey for a page load, keyed transiently by browser handle and persistently by url;
 * ClientStatistics counts results keyed by it as pages.
 */
package com.velledex.common.manager.statistics;

public class PageStat extends StatKey {

    private Long browserHandle = null;

    public PageStat() {
    }

    public PageStat(Long browserHandle) {
        super();
        // Only this constructor rejects a null handle; the no-argument one leaves it null, so its
        // transient key ends in "-null".
        if (browserHandle == null)
            throw new AssertionError("BrowserHandle is null");

        this.browserHandle = browserHandle;
    }

    public Long getBrowserHandle() {
        return browserHandle;
    }

    @Override
    public String getPersistentKey() {
        return PageStat.class + "-" + getUrl();
    }

    @Override
    public String getTransientKey() {
        return PageStat.class + "-" + browserHandle;
    }
}
