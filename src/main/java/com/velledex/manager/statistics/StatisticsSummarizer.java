/*
 * Sums page and object statistic results into fixed-width time buckets, one list of buckets per
 * series of kind, connectivity, cache state, name, target and detail. aggregate builds a SeriesKey
 * from each statistic's account data, finds or creates the matching StatSeries in an
 * insertion-ordered map, and calls record, which finds or creates the bucket whose window holds
 * the sample time. clear and setInterval change the same state, and all three take the shared
 * lock. The map, the bucket lists and intervalMillis are public, and the methods shown change them
 * only while holding that lock.
 */
package com.velledex.manager.statistics;

import com.velledex.common.manager.statistics.AccountStat;
import com.velledex.common.manager.statistics.ObjectStat;
import com.velledex.common.manager.statistics.PageStat;
import com.velledex.common.manager.statistics.StatKey;
import com.velledex.common.manager.statistics.Statistic;
import com.velledex.common.manager.statistics.StatisticResult;

import app.core.lang.builder.HashCodeBuilder;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StatisticsSummarizer {

	public enum StatType { PAGE, OBJECT }
	public enum Connectivity { ONLINE, OFFLINE }
	public enum Cached { CACHE_HIT, CACHE_MISS }
	
	/**
	 * Map key for a series. Null strings become "", so null and empty fall into one series, and
	 * equals compares all six fields.
	 */
	public static class SeriesKey {
		public final StatType statType;
		public final Connectivity connectivity;
		public final Cached cached;
		public final String name;
		public final String target;
		public final String detail;
		public SeriesKey(StatType statType, Connectivity connectivity, Cached cached, String name, String target, String detail) {
			this.statType = statType;
			this.connectivity = connectivity;
			this.cached = cached;
			this.name = name != null ? name : "";
			this.target = target != null ? target : "";
			this.detail = detail != null ? detail : "";
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SeriesKey other = (SeriesKey) obj;
			if (cached != other.cached)
				return false;
			if (connectivity != other.connectivity)
				return false;
			if (statType != other.statType)
				return false;
			if (!java.util.Objects.equals(name, other.name))
				return false;
			if (!java.util.Objects.equals(target, other.target))
				return false;
			if (!java.util.Objects.equals(detail, other.detail))
				return false;
			return true;
		}
		@Override public int hashCode() {
			// Mixes the same six fields that equals compares, so equal keys give equal hashes.
			HashCodeBuilder builder = new HashCodeBuilder(253, 67);
			builder.append(statType);
			builder.append(connectivity);
			builder.append(cached);
			builder.append(name);
			builder.append(target);
			builder.append(detail);
			return builder.total;
		}
	}
	
	/**
	 * Keeps its own identity fields alongside the buckets, so the series can stamp them onto each
	 * new bucket.
	 */
	public static class StatSeries {
		public final StatType statType;
		public final Connectivity connectivity;
		public final Cached cached;
		public final String name;
		public final String target;
		public final String detail;
		/**
		 * push adds at the head, so the list runs from the most recently created bucket to the
		 * oldest.
		 */
		public LinkedList<StatBucket> buckets = new LinkedList<StatBucket>();
		
		/**
		 * The bucket written last, checked first so that a run of samples in the same window skips
		 * the list scan.
		 */
		public StatBucket lastBucket;
		
		public StatSeries(StatType statType, Connectivity connectivity, Cached cached, String name, String target, String detail) {
			this.statType = statType;
			this.connectivity = connectivity;
			this.cached = cached;
			this.name = name != null ? name : "";
			this.target = target != null ? target : "";
			this.detail = detail != null ? detail : "";
		}
		
		// Adds a sample to the bucket covering 'now', creating an interval-aligned bucket if none exists yet.
		public void record(long interval, long now, long size, long time) {
			 StatBucket bucket = null;
			 if (lastBucket != null && lastBucket.startTime <= now && now < lastBucket.endTime) {
				 bucket = lastBucket;
			 }
			 if (bucket == null) {
				// The scan covers samples that arrive out of order, such as a late one whose end
				// time falls in an older window.
				for (StatBucket b : buckets) {
		            if (b.startTime <= now && now < b.endTime) {
		            	bucket = b;
		            	break;
		            }
		         }
			 }
			 if (bucket == null) {
				 bucket = new StatBucket(statType, connectivity, cached, name, target, detail);
				 // Aligns the window to multiples of interval: with interval 300000 and now
				 // 1000123, start is 900000 and end is 1200000. Buckets made before an interval
				 // change keep their old bounds and still win the scan.
				 bucket.startTime = (now / interval) * interval;
				 bucket.endTime = bucket.startTime + interval;
				 buckets.push(bucket);
			 }
			 bucket.totalTime += time;
			 bucket.totalSize += size;
			 bucket.count++;
			 // maxSize starts at 0, so a negative size never raises it.
			 bucket.maxSize = Math.max(bucket.maxSize, size);
			 lastBucket = bucket;
		}
	}
	
	/**
	 * Totals for one window of one series, with the series identity copied in so each bucket
	 * describes itself.
	 */
	public static class StatBucket {
		public final StatType statType;
		public final Connectivity connectivity;
		public final Cached cached;
		public final String name;
		public final String target;
		public final String detail;
		
		public long maxSize;
		public long totalTime;
		public long totalSize;
		public long startTime;
		public long endTime;
		public long count;
		
		public StatBucket(StatType statType, Connectivity connectivity, Cached cached, String name, String target, String detail) {
			this.statType = statType;
			this.connectivity = connectivity;
			this.cached = cached;
			this.name = name != null ? name : "";
			this.target = target != null ? target : "";
			this.detail = detail != null ? detail : "";
		}
	}

	public final Lock lock = new ReentrantLock();
	/**
	 * Five minutes, or 300000 ms. aggregate reads it under the lock and passes it to record for
	 * every sample.
	 */
	public long intervalMillis = 5 * 60 * 1000;
	
	public final Map<SeriesKey, StatSeries> seriesByKey;
	
	public StatisticsSummarizer() {
		// 2 × 2 × 2 × 4 gives an initial capacity of 32, which is only a sizing hint because the
		// map grows as new series appear.
		final int inexactMap = 4;
		seriesByKey = new LinkedHashMap<>(
				StatType.values().length * 
				Connectivity.values().length * 
				Cached.values().length * 
				inexactMap);
	}
	
	/**
	 * Series entries stay in the map and only their buckets go.
	 */
	public void clear() {
		lock.lock();
		try {
			// lastBucket is reset too, so a later record creates a new bucket in the list.
			for (StatSeries series : seriesByKey.values()) {
				series.buckets.clear();
				series.lastBucket = null;
			}
		} finally {
			lock.unlock();
		}
	}
	
	public void setInterval(int minutes) {
		com.google.common.base.Preconditions.checkArgument(minutes >= 1, "Interval must be greater or equal to 1 minute.");
		// Allows 1 to 60 minutes, so intervalMillis ranges from 60000 to 3600000, well inside int
		// range for the multiplication.
		com.google.common.base.Preconditions.checkArgument(minutes <= 60, "Interval must be less than one hour.");
		lock.lock();
		try {
			this.intervalMillis = minutes * 60 * 1000;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Adds a page or object result to the series of its kind, connectivity, cache state, app,
	 * url and connection type, in the bucket that holds its end time. A page counts once (its
	 * first statistic); an object result counts each object. Other results (sync) are not
	 * summarized.
	 */
	public void aggregate(StatisticResult result) {
		StatKey key = result.getStatKey();
		// Only PageStat and ObjectStat keys are summed, and any other kind or a null list returns
		// before the lock is taken.
		StatType statType = key instanceof PageStat ? StatType.PAGE : key instanceof ObjectStat ? StatType.OBJECT : null;
		if (statType == null || result.getStatisticList() == null) {
			return;
		}
		lock.lock();
		try {
			for (Statistic s : result.getStatisticList()) {
				// Prefers the statistic's own account data and falls back to the result key's
				// account.
				AccountStat account = s.getStatKey() != null && s.getStatKey().getAccountStat() != null
						? s.getStatKey().getAccountStat() : key.getAccountStat();
				// Only an explicit FALSE marks the series offline, and only an explicit TRUE marks
				// a cache hit, so nulls give ONLINE and CACHE_MISS.
				Connectivity connectivity = account != null && Boolean.FALSE.equals(account.getIsAccountOnline())
						? Connectivity.OFFLINE : Connectivity.ONLINE;
				Cached cached = account != null && Boolean.TRUE.equals(account.getUsedCache())
						? Cached.CACHE_HIT : Cached.CACHE_MISS;
				String name = account == null ? null : account.getAppType();
				// With no account the target falls back to the result's url, and name and detail
				// stay empty.
				String target = account == null ? key.getUrl() : account.getUrl();
				String detail = account == null || account.getConnectionType() == null ? null : account.getConnectionType().name();
				SeriesKey seriesKey = new SeriesKey(statType, connectivity, cached, name, target, detail);
				StatSeries series = seriesByKey.get(seriesKey);
				if (series == null) {
					series = new StatSeries(statType, connectivity, cached, name, target, detail);
					seriesByKey.put(seriesKey, series);
				}
				Long start = s.getStartTimeMillis();
				Long end = s.getEndTimeMillis();
				// The end time picks the bucket and the current clock stands in when it is
				// missing. With start 1000 and end 1250, time is 250; if either is null, time is
				// 0.
				long now = end != null ? end : System.currentTimeMillis();
				long time = start != null && end != null ? end - start : 0L;
				series.record(intervalMillis, now, sizeOf(s), time);
				// A page is counted once, from its first statistic.
				if (statType == StatType.PAGE) {
					break;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/** The byte count an object statistic carries as its first value (0 when it has none). */
	private static long sizeOf(Statistic s) {
		// Takes the first value in the map's iteration order. "2048" gives 2048, while a missing
		// map or non-numeric text such as "abc" gives 0.
		if (s.getStatValueMap() == null || s.getStatValueMap().isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(s.getStatValueMap().values().iterator().next());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
	
}
