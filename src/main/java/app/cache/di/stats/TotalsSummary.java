package app.cache.di.stats;

/**
 * The totals row of the debug domain list: cache counts, byte, connection, request, compression
 * and video totals over all listed domains, as DomainExpandingAdapter shows them.
 */
public class TotalsSummary {
    public long totalCount, activeCount, fileCount;
    public long httpBytes, httpsBytes, totalBytes, totalBytesFromCache;
    public long cacheableBytes, cacheableBytesFromCache, trackedBytes, trackedBytesFromCache;
    public long bytesFromNetwork, bytesFromCache;
    public long connectionCount, connectionDuration;
    public long requestCount, requestsFromCache;
    public long originalContentLength, compressedContentLength;
    public long requestsThrottled, videoSavings;
}
