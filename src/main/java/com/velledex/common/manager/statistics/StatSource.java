/*
 * Fixed set of statistic origins, each carrying a human-readable label that toString returns
 * instead of the constant name.
 */
package com.velledex.common.manager.statistics;

public enum StatSource {
    BROWSER("Browser"), OFFICE("MS Office"), WEBCLIENT("WebClient Service"), SYNC("Sync");
    private final String _source;

    private StatSource(String source) {
        this._source = source;
    }

    @Override
    public String toString() {
        return _source;
    }
}
