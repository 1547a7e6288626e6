/*
 * Source of MMC timing intervals; ConfiguredMmcIntervals implements it.
 */
package agent.console;

public interface MmcIntervals {

    long getCellularMinInterval();

    long getDefaultInterval();

    long getDynamicCacheInterval();

    long getFallbackInterval();

    long getRequestInterval();
}
