/*
 * Serializable per-domain traffic record holding a domain's identity strings, server region,
 * connection type and many long and int counters. Most counters have a setter that overwrites and
 * an increment method that adds its argument, so callers can either load stored totals or
 * accumulate deltas. A few counters only have increment methods, and a few only have setters. Two
 * derived values are computed on demand, never stored: compressed savings, clamped at zero, and
 * total savings, which sums cache, compressed and video savings. Instances sort by bytesInCachable
 * alone.
 */
package com.velledex.utilities;

import com.velledex.agent.messaging.model.ConnectionType;

import java.io.Serializable;

public class AcctDomain implements Comparable<AcctDomain>, Serializable {

	/**
	 * With an explicit serialVersionUID, Java serialization keeps reading old streams after fields
	 * are added, filling new fields with defaults; changing the number breaks that.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Counters start at zero, strings and connectionType at null, and topDomain at false; callers
	 * populate the record through the setters.
	 */
	public AcctDomain() {
	}
	
	/**
	 * Public and untyped, and also reachable through getSeries and setSeries. Serializing an
	 * AcctDomain fails with NotSerializableException if this holds a non-null value that is not
	 * Serializable.
	 */
	public Object series;
	
	/**
	 * Stays 0 until set_id is called.
	 */
	private long _id;
	
	/**
	 * These strings and serverRegionHost stay null until set, and serverRegionPort stays 0.
	 */
	private String domain;
	private String type;
	private String refererDomain;
	private String statSource;
	private String statSourceName;
	private String serverRegionHost;
	private int serverRegionPort;
	
	public String getServerRegionHost() {
		return serverRegionHost;
	}
	
	public void setServerRegionHost(String serverRegionHost) {
		this.serverRegionHost = serverRegionHost;
	}
	
	public int getServerRegionPort() {
		return serverRegionPort;
	}
	
	public void setServerRegionPort(int serverRegionPort) {
		this.serverRegionPort = serverRegionPort;
	}
	
	/**
	 * An int, unlike most counters; incrementRequestsThrottled wraps to a negative value once the
	 * sum passes Integer.MAX_VALUE.
	 */
	private int requestsThrottled;
	
	public int getRequestsThrottled() {
		return requestsThrottled;
	}
	
	public void setRequestsThrottled(int requestsThrottled) {
		this.requestsThrottled = requestsThrottled;
	}
	
	/**
	 * Adds the argument, not 1: a value of 3 followed by incrementRequestsThrottled(2) gives 5. A
	 * negative argument subtracts.
	 */
	public void incrementRequestsThrottled(int requestsThrottled) {
		this.requestsThrottled += requestsThrottled;
	}
	
	/**
	 * No initializer, so it defaults to 0 like the fields below; getTotalSavings adds it in.
	 */
	private long videoSavings;
	
	/**
	 * Only set, never incremented.
	 */
	private int files = 0;
	private long bytesCache = 0L;
	private long bytes = 0L;
	private long bytesSSL = 0L;
	private long bytesNonSSL = 0L;
	/**
	 * The sole key used by compareTo.
	 */
	private long bytesInCachable = 0L;
	private long bytesInTotal = 0L;
	private long bytesOutCachable = 0L;
	private long bytesOutTotal = 0L;
	private long bytesOutFromCache = 0L;
	private long bytesInFromCache = 0L;
	private long repeatCacheableBytes = 0L;
	/**
	 * Has a setter but no increment method.
	 */
	private long trackedResourceBytes = 0L;
	
	/**
	 * Each network class has a total and a Cache counter. No code here relates the two, so keeping
	 * the Cache value within its total is up to callers.
	 */
	private long bytesInCellular = 0L;
	private long bytesInCellularCache = 0L;
	
	private long bytesInRoaming = 0L;
	private long bytesInRoamingCache = 0L;
	
	private long bytesInWifi = 0L;
	private long bytesInWifiCache = 0L;
	

	private long bytesInOther = 0L;
	private long bytesInOtherCache = 0L;
	
	private long requests = 0L;
	private long requestsFromCache = 0L;
	private long requestsCachable = 0L;
	
	/**
	 * Set or incremented like a counter, though the name speaks of a directory size.
	 */
	private long acctDirectorySize = 0L;
	
	/**
	 * This counter and the two below have only getters and setters, with no increment methods.
	 */
	private long objectsMillis = 0L;
	private long objectsMillisNetwork = 0L;
	private long objects = 0L;
	
	/**
	 * Defaults to false; the setter takes the flag as given.
	 */
	private boolean topDomain = false;
	public boolean isTopDomain() {
		return topDomain;
	}
	
	public void setTopDomain(boolean isTopDomain) {
		this.topDomain = isTopDomain;
	}
	
	private long bytesInFromNetworkChunkedProcessed = 0L;
	private long responsesChunkedProcessed = 0L;
	
	/**
	 * This pair has only increment methods and no setters, so a value can only change by adding,
	 * including negative deltas.
	 */
	private long openConnectionCount = 0L;
	private long openConnectionDuration = 0L;
	
	/**
	 * This pair has setters only.
	 */
	private long repeatResponseTotalBytes = 0L;
	private long repeatResponseTotalCount = 0L;
	
	/**
	 * This pair feeds getCompressedSavings.
	 */
	private long originalContentLengthFromNetwork = 0L;
	private long compressedContentLengthFromNetwork = 0L;
	
	private long compressedRequestsTotal = 0L;
	private long compressedRequestsLargerThanOriginal = 0L;
	
	private long forwardedRequestsTotal = 0L;
	
	private long bytesInEncrypted = 0L;
	private long bytesOutEncrypted = 0L;
	
	private long bytesInNonEncrypted = 0L;
	private long bytesOutNonEncrypted = 0L;
	
	/**
	 * Only set, never incremented; the unit is whatever the caller passes.
	 */
	private long createDate = 0L;
	
	private long cachedRequestTime = 0L;
	private long nonCachedRequestTime = 0L;
	
	private int optimizationLevel;
	
	private String url;
	
	/**
	 * Stays null until setConnectionType is called.
	 */
	private ConnectionType connectionType;
	
	/**
	 * This pair can be overwritten or incremented.
	 */
	private long securedWifiSessions = 0L;
	private long unSecuredWifiSessions = 0L;
	
	public Object getSeries() {
		return series;
	}
	
	public void setSeries(Object series) {
		this.series = series;
	}
	
	public long get_id() {
		return _id;
	}
	
	public int getOptimizationLevel() {
		return optimizationLevel;
	}

	public void setOptimizationLevel(int optimizationLevel) {
		this.optimizationLevel = optimizationLevel;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void set_id(long _id) {
		this._id = _id;
	}
	
	public String getDomain() {
		return domain;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public int getFiles() {
		return files;
	}
	
	public void setFiles(int files) {
		this.files = files;
	}
	
	public long getBytes() {
		return bytes;
	}
	
	public void setBytes(long bytes) {
		this.bytes = bytes;
	}
	
	/**
	 * Accumulates instead of replacing: setBytes(100) then incrementBytes(50) leaves 150.
	 */
	public void incrementBytes(long bytes) {
		this.bytes += bytes;
	}
	
	public long getBytesCache() {
		return bytesCache;
	}
	
	public void setBytesCache(long bytesCache) {
		this.bytesCache = bytesCache;
	}
	
	public void incrementBytesCache(long bytesCache) {
		this.bytesCache += bytesCache;
	}
	
	/**
	 * bytesSSL and bytesNonSSL have getters and increment methods but no setters.
	 */
	public long getBytesSSL() {
		return bytesSSL;
	}
	
	public void incrementBytesSSL(long bytesSSL) {
		this.bytesSSL += bytesSSL;
	}
	
	public long getBytesNonSSL() {
		return bytesNonSSL;
	}
	
	public void incrementBytesNonSSL(long bytesNonSSL) {
		this.bytesNonSSL += bytesNonSSL;
	}
	
	/**
	 * The only way to change the compareTo key, since the field has no setter.
	 */
	public long getBytesInCachable() {
		return bytesInCachable;
	}
	
	public void incrementBytesInCachable(long bytesInCachable) {
		this.bytesInCachable += bytesInCachable;
	}

    public void setAcctDirectorySize(long acctDirectorySize) {
        this.acctDirectorySize = acctDirectorySize;
    }

    public void incrementAcctDirectorySize(long acctDirectorySize) {
        this.acctDirectorySize += acctDirectorySize;
    }

    
    public long getAcctDirectorySize() { return acctDirectorySize; }

	/**
	 * Increment-only, with no setter.
	 */
	public long getBytesInTotal() {
		return bytesInTotal;
	}
	
	public void incrementBytesInTotal(long bytesInTotal) {
		this.bytesInTotal += bytesInTotal;
	}
	
	public void incrementBytesOutCachable(long bytesOutCachable) {
		this.bytesOutCachable += bytesOutCachable;
	}
	
	public long getBytesOutTotal() {
		return bytesOutTotal;
	}
	
	public void incrementBytesOutTotal(long bytesOutTotal) {
		this.bytesOutTotal += bytesOutTotal;
	}
	
	public long getBytesOutFromCache() {
		return bytesOutFromCache;
	}
	
	public void incrementBytesOutFromCache(long bytesOutFromCache) {
		this.bytesOutFromCache += bytesOutFromCache;
	}
	
	public long getBytesInFromCache() {
		return bytesInFromCache;
	}
	
	public void incrementBytesInFromCache(long bytesInFromCache) {
		this.bytesInFromCache += bytesInFromCache;
	}
	
	public long getRepeatCacheableBytes() {
		return repeatCacheableBytes;
	}
	
	public void setRepeatCacheableBytes(long repeatCacheableBytes) {
		this.repeatCacheableBytes = repeatCacheableBytes;
	}
	
	public void incrementRepeatCacheableBytes(long repeatCacheableBytes) {
		this.repeatCacheableBytes += repeatCacheableBytes;
	}
	
	public long getTrackedResourceBytes() {
		return trackedResourceBytes;
	}
	
	public void setTrackedResourceBytes(long trackedResourceBytes) {
		this.trackedResourceBytes = trackedResourceBytes;
	}
	
	public long getBytesInCellular() {
		return bytesInCellular;
	}

    public void setBytesInCellular(long bytesInCellular) {
        this.bytesInCellular = bytesInCellular;
    }

    public void incrementBytesInCellular(long bytesInCellular) {
        this.bytesInCellular += bytesInCellular;
    }

    public long getBytesInCellularCache() {
		return bytesInCellularCache;
	}
	
	public void setBytesInCellularCache(long bytesInCellularCache) {
		this.bytesInCellularCache = bytesInCellularCache;
	}
	
	public void incrementBytesInCellularCache(long bytesInCellularCache) {
		this.bytesInCellularCache += bytesInCellularCache;
	}

    public long getBytesInRoaming() {
        return bytesInRoaming;
    }

    public void setBytesInRoaming(long bytesInRoaming) {
        this.bytesInRoaming = bytesInRoaming;
    }

    public void incrementBytesInRoaming(long bytesInRoaming) {
        this.bytesInRoaming += bytesInRoaming;
    }

    public long getBytesInRoamingCache() {
        return bytesInRoamingCache;
    }

    public void setBytesInRoamingCache(long bytesInRoamingCache) {
        this.bytesInRoamingCache = bytesInRoamingCache;
    }

    public void incrementBytesInRoamingCache(long bytesInRoamingCache) {
        this.bytesInRoamingCache += bytesInRoamingCache;
    }

    public long getBytesInWifi() {
        return bytesInWifi;
    }

    public void setBytesInWifi(long bytesInWifi) {
        this.bytesInWifi = bytesInWifi;
    }

    public void incrementBytesInWifi(long bytesInWifi) {
        this.bytesInWifi += bytesInWifi;
    }

	public long getBytesInWifiCache() {
		return bytesInWifiCache;
	}
	
	public void setBytesInWifiCache(long bytesInWifiCache) {
		this.bytesInWifiCache = bytesInWifiCache;
	}
	
	public void incrementBytesInWifiCache(long bytesInWifiCache) {
		this.bytesInWifiCache += bytesInWifiCache;
	}
	
	public long getBytesInOther() {
		return bytesInOther;
	}
	
	public void setBytesInOther(long bytesInOther) {
		this.bytesInOther = bytesInOther;
	}
	
	public void incrementBytesInOther(long bytesInOther) {
		this.bytesInOther += bytesInOther;
	}
	
	public long getBytesInOtherCache() {
		return bytesInOtherCache;
	}
	
	public void setBytesInOtherCache(long bytesInOtherCache) {
		this.bytesInOtherCache = bytesInOtherCache;
	}
	
	public void incrementBytesInOtherCache(long bytesInOtherCache) {
		this.bytesInOtherCache += bytesInOtherCache;
	}
	
	public long getRequests() {
		return requests;
	}
	
	public void setRequests(long requests) {
		this.requests = requests;
	}
	
	public void incrementRequests(long requests) {
		this.requests += requests;
	}
	
	public long getRequestsFromCache() {
		return requestsFromCache;
	}
	
	public void setRequestsFromCache(long requestsFromCache) {
		this.requestsFromCache = requestsFromCache;
	}
	
	public void incrementRequestsFromCache(long requestsFromCache) {
		this.requestsFromCache += requestsFromCache;
	}
	
	public long getRequestsCachable() {
		return requestsCachable;
	}
	
	public void setRequestsCachable(long requestsCachable) {
		this.requestsCachable = requestsCachable;
	}
	
	public void incrementRequestsCachable(long requestsCachable) {
		this.requestsCachable += requestsCachable;
	}
	
	public String getRefererDomain() {
		return refererDomain;
	}
	
	public void setRefererDomain(String refererDomain) {
		this.refererDomain = refererDomain;
	}

    public long getObjectsMillis() {
        return objectsMillis;
    }

    public void setObjectsMillis(long objectsMillis) {
        this.objectsMillis = objectsMillis;
    }

    public long getObjectsMillisNetwork() {
        return objectsMillisNetwork;
    }

    public void setObjectsMillisNetwork(long objectsMillisNetwork) {
        this.objectsMillisNetwork = objectsMillisNetwork;
    }

    public long getObjects() {
        return objects;
    }

    public void setObjects(long objects) {
        this.objects = objects;
    }
	
	public long getBytesInFromNetworkChunkedProcessed() {
		return bytesInFromNetworkChunkedProcessed;
	}
	
	public void setBytesInFromNetworkChunkedProcessed(long bytesInFromNetworkChunkedProcessed) {
		this.bytesInFromNetworkChunkedProcessed = bytesInFromNetworkChunkedProcessed;
	}
	
	public void incrementBytesInFromNetworkChunkedProcessed(long bytesInFromNetworkChunkedProcessed) {
		this.bytesInFromNetworkChunkedProcessed += bytesInFromNetworkChunkedProcessed;
	}
	
	public long getResponsesChunkedProcessed() {
		return responsesChunkedProcessed;
	}
	
	public void setResponsesChunkedProcessed(long responsesChunkedProcessed) {
		this.responsesChunkedProcessed = responsesChunkedProcessed;
	}

    public void incrementResponsesChunkedProcessed(long responsesChunkedProcessed) {
		this.responsesChunkedProcessed += responsesChunkedProcessed;
	}
	
	public long getOpenConnectionCount() {
		return openConnectionCount;
	}

    public void incrementOpenConnectionCount(long openConnectionCount) {
		this.openConnectionCount += openConnectionCount;
	}
	
	public long getOpenConnectionDuration() {
		return openConnectionDuration;
	}

    public void incrementOpenConnectionDuration(long openConnectionDuration) {
		this.openConnectionDuration += openConnectionDuration;
	}

    public long getRepeatResponseTotalBytes() {
        return repeatResponseTotalBytes;
    }

    public void setRepeatResponseTotalBytes(long repeatResponseTotalBytes) {
        this.repeatResponseTotalBytes = repeatResponseTotalBytes;
    }

    public long getRepeatResponseTotalCount() {
        return repeatResponseTotalCount;
    }

    public void setRepeatResponseTotalCount(long repeatResponseTotalCount) {
        this.repeatResponseTotalCount = repeatResponseTotalCount;
    }
	
	public long getOriginalContentLengthFromNetwork() {
		return originalContentLengthFromNetwork;
	}
	
	public void setOriginalContentLengthFromNetwork(long originalContentLengthFromNetwork) {
		this.originalContentLengthFromNetwork = originalContentLengthFromNetwork;
	}

    public void incrementOriginalContentLengthFromNetwork(long originalContentLengthFromNetwork) {
		this.originalContentLengthFromNetwork += originalContentLengthFromNetwork;
	}
	
	public long getCompressedContentLengthFromNetwork() {
		return compressedContentLengthFromNetwork;
	}
	
	public void setCompressedContentLengthFromNetwork(long compressedContentLengthFromNetwork) {
		this.compressedContentLengthFromNetwork = compressedContentLengthFromNetwork;
	}
	
	public void incrementCompressedContentLengthFromNetwork(long compressedContentLengthFromNetwork) {
		this.compressedContentLengthFromNetwork += compressedContentLengthFromNetwork;
	}
	
	/**
	 * Computed on every call from the two content-length counters. A negative or zero difference
	 * becomes 0, so savings never go below zero: original 1000 and compressed 1200 give -200,
	 * returned as 0; original 1000 and compressed 700 give 300.
	 */
	public long getCompressedSavings() {
		long compressedSavings = originalContentLengthFromNetwork - compressedContentLengthFromNetwork;
		
		if (compressedSavings <= 0) {
			compressedSavings = 0L;
		}
		
		return compressedSavings;
	}
	
	/**
	 * Adds three components without an overflow check: bytesCache 500, compressed savings 300
	 * (original 1000, compressed 700) and videoSavings 200 give 1000. The compressed part is never
	 * negative, but bytesCache and videoSavings are returned as stored.
	 */
	public long getTotalSavings() {
		
		long totalSavings = getBytesCache();
		totalSavings += getCompressedSavings();
		totalSavings += getVideoSavings();
		
		return totalSavings;
	}
	
	public long getCompressedRequestsTotal() {
		return compressedRequestsTotal; 
	}
	
	public void setCompressedRequestsTotal(long compressedRequestsTotal) {
		this.compressedRequestsTotal = compressedRequestsTotal;
	}
	
	public void incrementCompressedRequestsTotal(long compressedRequestsTotal) {
		this.compressedRequestsTotal += compressedRequestsTotal;
	}
	
	public long getCompressedRequestsLargerThanOriginal() {
		return compressedRequestsLargerThanOriginal;
	}

	public void setCompressedRequestsLargerThanOriginal(long compressedRequestsLargerThanOriginal) {
		this.compressedRequestsLargerThanOriginal = compressedRequestsLargerThanOriginal;
	}
	
	public void incrementCompressedRequestsLargerThanOriginal(long compressedRequestsLargerThanOriginal) {
		this.compressedRequestsLargerThanOriginal += compressedRequestsLargerThanOriginal;
	}
	
	public long getForwardedRequestsTotal() {
		return forwardedRequestsTotal;
	}
	
	public void setForwardedRequestsTotal(long forwardedRequestsTotal) {
		this.forwardedRequestsTotal = forwardedRequestsTotal;
	}
	
	public void incrementForwardedRequestsTotal(long forwardedRequestsTotal) {
		this.forwardedRequestsTotal += forwardedRequestsTotal;
	}
	
	public long getBytesInEncrypted() {
		return bytesInEncrypted;
	}
	
	public void setBytesInEncrypted(long bytesInEncrypted) {
		this.bytesInEncrypted = bytesInEncrypted;
	}
	
	public void incrementBytesInEncrypted(long bytesInEncrypted) {
		this.bytesInEncrypted += bytesInEncrypted;
	}

	public long getBytesOutEncrypted() {
		return bytesOutEncrypted;
	}
	
	public void setBytesOutEncrypted(long bytesOutEncrypted) {
		this.bytesOutEncrypted = bytesOutEncrypted;
	}
	
	public void incrementBytesOutEncrypted(long bytesOutEncrypted) {
		this.bytesOutEncrypted += bytesOutEncrypted;
	}
	
	public long getBytesInNonEncrypted() {
		return bytesInNonEncrypted;
	}

	public void setBytesInNonEncrypted(long bytesInNonEncrypted) {
		this.bytesInNonEncrypted = bytesInNonEncrypted;
	}

	public void incrementBytesInNonEncrypted(long bytesInNonEncrypted) {
		this.bytesInNonEncrypted += bytesInNonEncrypted;
	}

	public long getBytesOutNonEncrypted() {
		return bytesOutNonEncrypted;
	}

	public void setBytesOutNonEncrypted(long bytesOutNonEncrypted) {
		this.bytesOutNonEncrypted = bytesOutNonEncrypted;
	}

	public void incrementBytesOutNonEncrypted(long bytesOutNonEncrypted) {
		this.bytesOutNonEncrypted += bytesOutNonEncrypted;
	}
	
	public long getCreateDate() {
		return createDate;
	}
	
	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}
	
	public long getCachedRequestTime() {
		return cachedRequestTime;
	}
	
	public void setCachedRequestTime(long cachedRequestTime) {
		this.cachedRequestTime = cachedRequestTime;
	}
	
	public void incrementCachedRequestTime(long cachedRequestTime) {
		this.cachedRequestTime += cachedRequestTime;
	}
	
	public long getNonCachedRequestTime() {
		return nonCachedRequestTime;
	}
	
	public void setNonCachedRequestTime(long nonCachedRequestTime) {
		this.nonCachedRequestTime = nonCachedRequestTime;
	}
	
	public void incrementNonCachedRequestTime(long nonCachedRequestTime) {
		this.nonCachedRequestTime += nonCachedRequestTime;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(ConnectionType connectionType) {
		this.connectionType = connectionType;
	}
	
	public long getVideoSavings() {
		return videoSavings;
	}

	public void setVideoSavings(long videoSavings) {
		this.videoSavings = videoSavings;
	}

	/**
	 * Adds to the existing value, which then goes straight into getTotalSavings.
	 */
	public void incrementVideoSavings(long videoSavings) {
		this.videoSavings += videoSavings;
	}

	public long getSecuredWifiSessions() {
		return securedWifiSessions;
	}
	
	/**
	 * The secured and unsecured session counters both support setting and adding.
	 */
	public void incrementSecuredWifiSessions(long securedWifiSessions) {
		this.securedWifiSessions += securedWifiSessions;
	}
	
	public void setSecuredWifiSessions(long securedWifiSessions) {
		this.securedWifiSessions = securedWifiSessions;
	}
	
	public long getUnSecuredWifiSessions() {
		return unSecuredWifiSessions;
	}
	
	public void incrementUnSecuredWifiSessions(long unSecuredWifiSessions) {
		this.unSecuredWifiSessions += unSecuredWifiSessions;
	}
	
	public void setUnSecuredWifiSessions(long unSecuredWifiSessions) {
		this.unSecuredWifiSessions = unSecuredWifiSessions;
	}

	public String getStatSource() {
		return statSource;
	}

	public void setStatSource(String statsSource) {
		this.statSource = statsSource;
	}

	public String getStatSourceName() {
		return statSourceName;
	}

	public void setStatSourceName(String statSourceName) {
		this.statSourceName = statSourceName;
	}

	/**
	 * Ascending order by bytesInCachable only: 100 against 300 gives -1, 300 against 100 gives 1.
	 * Equal values give 0 even when every other field differs, so a TreeSet or TreeMap keyed on
	 * this class keeps only one such domain. A null argument throws NullPointerException.
	 */
	@Override
	public int compareTo(AcctDomain that) {
		int result = 0;
		
		// Comparing the longs directly, instead of returning a difference cast to int, keeps large
		// gaps from overflowing into the wrong sign.
		if (this.getBytesInCachable() == that.getBytesInCachable()) {
			result = 0;
		} else if (this.getBytesInCachable() < that.getBytesInCachable()) {
			result = -1;
		} else if (this.getBytesInCachable() > that.getBytesInCachable()) {
			// Only reached when the value is greater, so result is never left at its initial 0 for
			// unequal values.
			result = 1;
		}
		
		return result;
	}
}
