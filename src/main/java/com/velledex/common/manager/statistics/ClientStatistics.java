/*
 * Accumulates per-caller page, object and byte counters from finished statistic results, split by
 * cellular, Wi-Fi and other connections and by cache use and offline state. updateCounters reads a
 * StatisticResult whose key is a PageStat or ObjectStat and bumps the matching counters, capping
 * each duration at five minutes. add sums another instance into this one and resetCounters zeroes
 * the counters, both by reflection over the non-static, non-final fields, so a newly added counter
 * field is covered without editing them. clone gives a field-by-field copy, which, because every
 * counter is a primitive long, shares no state with the original.
 */
package com.velledex.common.manager.statistics;

import com.velledex.agent.messaging.model.ConnectionType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds updated <i>client</i> statistics.
 * 
 */
public class ClientStatistics implements Serializable, Cloneable {
    private static final long serialVersionUID = -3938199784467480705L;
    /**
     * Upper bound of 300000 ms applied to each measured duration before it is added, so one
     * long-running request cannot dominate the millisecond totals; shorter durations are added
     * unchanged.
     */
    private final static long DURATION_MAX = TimeUnit.MINUTES.toMillis(5);
    /**
     * Byte totals: _bytes receives every parsed object size, and each connection, cache and
     * offline bucket below it receives a subset of the same values.
     */
    private long _bytes;
    private long _bytesCache;
    private long _bytesCellular;
    private long _bytesCellularCache;
    private long _bytesOffline;
    private long _bytesOther;
    private long _bytesOtherCache;
    private long _bytesWifi;
    private long _bytesWifiCache;

    /**
     * Final, so add and resetCounters skip it and it keeps the id given at construction; the
     * no-argument constructor sets -1.
     */
    private final long _callerId;
    /**
     * Object counters: _objects counts every object statistic, the Cellular, Wifi and Other
     * variants split it by connection type, and the Millis fields hold capped durations, with the
     * MillisNetwork ones covering only non-cached objects.
     */
    private long _objects;

    private long _objectsCache;
    private long _objectsCellular;
    private long _objectsCellularCache;
    private long _objectsCellularMillis;
    private long _objectsCellularMillisNetwork;
    private long _objectsCellularOffline;
    private long _objectsMillis;
    private long _objectsMillisNetwork;
    private long _objectsOffline;
    private long _objectsOther;
    private long _objectsOtherCache;
    private long _objectsOtherMillis;
    private long _objectsOtherMillisNetwork;
    private long _objectsOtherOffline;
    private long _objectsWifi;
    private long _objectsWifiCache;
    private long _objectsWifiMillis;
    private long _objectsWifiMillisNetwork;
    private long _objectsWifiOffline;
    /**
     * Page counters are fed only from the PageStat branch of updateCounters and have no
     * connection-type split.
     */
    private long _pages;
    private long _pagesCache;
    private long _pagesMillis;
    private long _pagesOffline;

    public ClientStatistics() {
        this(-1);
    }

    public ClientStatistics(int uid) {
        this._callerId = uid;
    }

    /**
     * Adds every non-static, non-final long field of other into this one by reflection, so new
     * counters are summed without touching this method; other must be a ClientStatistics of the same
     * class.
     */
    public ClientStatistics add(ClientStatistics other) {
        // Walks from the runtime class up to, but not including, Object, so fields declared in a
        // subclass are summed as well as the ones here.
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            Field[] fields = c.getDeclaredFields();
            for (Field f : fields) {
                try {
                    // This mask test excludes the static serialVersionUID and DURATION_MAX and the
                    // final _callerId.
                    if ((f.getModifiers() & (Modifier.FINAL | Modifier.STATIC)) == 0) {
                        f.setAccessible(true);
                        // f.get boxes a primitive long into a Long; fields of any other type fail
                        // the instanceof check and are left alone.
                        Object o = f.get(this);
                        if (o instanceof Long) {
                            // Example: this._pages 3 and other._pages 4 leave this._pages at 7;
                            // the sum is a plain long addition.
                            f.set(this, ((Long)o).longValue() + ((Long)f.get(other)).longValue());
                        }
                    }
                } catch (IllegalAccessException e) {
                    // ignore.
                }
            }
        }
        // Returns this so calls can be chained; other is left unchanged.
        return this;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies every field, and because all counters are primitive longs the
            // copy can be updated without affecting this instance.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException("Base class is not cloneable", e);
        }
    }

    public long getBytes() {
        return _bytes;
    }

    public long getBytesCache() {
        return _bytesCache;
    }

    public long getBytesCellular() {
        return _bytesCellular;
    }

    public long getBytesCellularCache() {
        return _bytesCellularCache;
    }

    public long getBytesOffline() {
        return _bytesOffline;
    }

    public long getBytesOther() {
        return _bytesOther;
    }

    public long getBytesOtherCache() {
        return _bytesOtherCache;
    }

    public long getBytesWifi() {
        return _bytesWifi;
    }

    public long getBytesWifiCache() {
        return _bytesWifiCache;
    }

    public long getCallerId() {
        return _callerId;
    }

    public long getObjects() {
        return _objects;
    }

    public long getObjectsCache() {
        return _objectsCache;
    }

    public long getObjectsCellular() {
        return _objectsCellular;
    }

    public long getObjectsCellularCache() {
        return _objectsCellularCache;
    }

    public long getObjectsCellularMillis() {
        return _objectsCellularMillis;
    }

    public long getObjectsCellularMillisNetwork() {
        return _objectsCellularMillisNetwork;
    }

    public long getObjectsCellularOffline() {
        return _objectsCellularOffline;
    }

    public long getObjectsMillis() {
        return _objectsMillis;
    }

    public long getObjectsMillisNetwork() {
        return _objectsMillisNetwork;
    }

    public long getObjectsOffline() {
        return _objectsOffline;
    }

    public long getObjectsOther() {
        return _objectsOther;
    }

    public long getObjectsOtherCache() {
        return _objectsOtherCache;
    }

    public long getObjectsOtherMillis() {
        return _objectsOtherMillis;
    }

    public long getObjectsOtherMillisNetwork() {
        return _objectsOtherMillisNetwork;
    }

    public long getObjectsOtherOffline() {
        return _objectsOtherOffline;
    }

    public long getObjectsWifi() {
        return _objectsWifi;
    }

    public long getObjectsWifiCache() {
        return _objectsWifiCache;
    }

    public long getObjectsWifiMillis() {
        return _objectsWifiMillis;
    }

    public long getObjectsWifiMillisNetwork() {
        return _objectsWifiMillisNetwork;
    }

    public long getObjectsWifiOffline() {
        return _objectsWifiOffline;
    }

    public long getPages() {
        return _pages;
    }

    public long getPagesCache() {
        return _pagesCache;
    }

    public long getPagesMillis() {
        return _pagesMillis;
    }

    public long getPagesOffline() {
        return _pagesOffline;
    }

    /**
     * Resets every non-static, non-final field of this class to zero.
     */
    public void resetCounters() {
        // Unlike add, only fields declared by the runtime class itself are visited, not inherited
        // ones; for a plain ClientStatistics that is every counter here.
        Field[] fields = getClass().getDeclaredFields();
        for (Field f : fields) {
            try {
                f.setAccessible(true);
                if ((f.getModifiers() & (Modifier.FINAL | Modifier.STATIC)) == 0) {
                    // Field.set unboxes the Integer 0 and widens it to long for each counter;
                    // _callerId and the static constants fail the mask test and keep their values.
                    f.set(this, 0);
                }
            } catch (IllegalAccessException e) {
                // ignore.
            }
        }

    }

    public void setBytes(long bytes) {
        this._bytes = bytes;
    }

    public void setBytesCache(long bytesCache) {
        this._bytesCache = bytesCache;
    }

    public void setBytesCellular(long bytesCellular) {
        this._bytesCellular = bytesCellular;
    }

    public void setBytesCellularCache(long bytesCellularCache) {
        this._bytesCellularCache = bytesCellularCache;
    }

    public void setBytesOffline(long bytesOffline) {
        this._bytesOffline = bytesOffline;
    }

    public void setBytesOther(long bytesOther) {
        this._bytesOther = bytesOther;
    }

    public void setBytesOtherCache(long bytesOtherCache) {
        this._bytesOtherCache = bytesOtherCache;
    }

    public void setBytesWifi(long bytesWifi) {
        this._bytesWifi = bytesWifi;
    }

    public void setBytesWifiCache(long bytesWifiCache) {
        this._bytesWifiCache = bytesWifiCache;
    }

    public void setObjects(long objects) {
        this._objects = objects;
    }

    public void setObjectsCache(long objectsCache) {
        this._objectsCache = objectsCache;
    }

    public void setObjectsCellular(long objectsCellular) {
        this._objectsCellular = objectsCellular;
    }

    public void setObjectsCellularCache(long objectsCellularCache) {
        this._objectsCellularCache = objectsCellularCache;
    }

    public void setObjectsCellularMillis(long objectsCellularMillis) {
        this._objectsCellularMillis = objectsCellularMillis;
    }

    public void setObjectsCellularMillisNetwork(long objectsCellularMillisNetwork) {
        this._objectsCellularMillisNetwork = objectsCellularMillisNetwork;
    }

    public void setObjectsCellularOffline(long objectsCellularOffline) {
        this._objectsCellularOffline = objectsCellularOffline;
    }

    public void setObjectsMillis(long objectsMillis) {
        this._objectsMillis = objectsMillis;
    }

    public void setObjectsMillisNetwork(long objectsMillisNetwork) {
        this._objectsMillisNetwork = objectsMillisNetwork;
    }

    public void setObjectsOffline(long objectsOffline) {
        this._objectsOffline = objectsOffline;
    }

    public void setObjectsOther(long objectsOther) {
        this._objectsOther = objectsOther;
    }

    public void setObjectsOtherCache(long objectsOtherCache) {
        this._objectsOtherCache = objectsOtherCache;
    }

    public void setObjectsOtherMillis(long objectsOtherMillis) {
        this._objectsOtherMillis = objectsOtherMillis;
    }

    public void setObjectsOtherMillisNetwork(long objectsOtherMillisNetwork) {
        this._objectsOtherMillisNetwork = objectsOtherMillisNetwork;
    }

    public void setObjectsOtherOffline(long objectsOtherOffline) {
        this._objectsOtherOffline = objectsOtherOffline;
    }

    public void setObjectsWifi(long objectsWifi) {
        this._objectsWifi = objectsWifi;
    }

    public void setObjectsWifiCache(long objectsWifiCache) {
        this._objectsWifiCache = objectsWifiCache;
    }

    public void setObjectsWifiMillis(long objectsWifiMillis) {
        this._objectsWifiMillis = objectsWifiMillis;
    }

    public void setObjectsWifiMillisNetwork(long objectsWifiMillisNetwork) {
        this._objectsWifiMillisNetwork = objectsWifiMillisNetwork;
    }

    public void setObjectsWifiOffline(long objectsWifiOffline) {
        this._objectsWifiOffline = objectsWifiOffline;
    }

    public void setPages(long pages) {
        this._pages = pages;
    }

    public void setPagesCache(long pagesCache) {
        this._pagesCache = pagesCache;
    }

    public void setPagesMillis(long pagesMillis) {
        this._pagesMillis = pagesMillis;
    }

    public void setPagesOffline(long pagesOffline) {
        this._pagesOffline = pagesOffline;
    }

    /**
     * 
     * @param statResult
     *            to update statistics from
     */
    public void updateCounters(StatisticResult statResult) {
        // The result-level account data is read before the type test, so statKey and its
        // AccountStat must be non-null; in the ObjectStat branch it is only the fallback.
        AccountStat aStat = statResult.getStatKey().getAccountStat();
        // Keys of any type other than PageStat or ObjectStat, such as SyncStat, leave every
        // counter unchanged.
        if (statResult.getStatKey() instanceof PageStat) {
            // A page uses only the first Statistic in the list, so the list must be non-empty and
            // that entry needs both start and end times, because the Long values are unboxed.
            long durationMillis = statResult.getStatisticList().get(0).getEndTimeMillis()
                    - statResult.getStatisticList().get(0).getStartTimeMillis();
            // Example: a 420000 ms page load adds 300000 to _pagesMillis, while a 1500 ms load
            // adds 1500; the cap applies only from above.
            durationMillis = (durationMillis > DURATION_MAX) ? DURATION_MAX : durationMillis;
            this._pagesMillis += durationMillis;

            // usedCache and isAccountOnline must both be set on the AccountStat, since unboxing a
            // null Boolean throws NullPointerException.
            boolean network = !(aStat.getUsedCache().booleanValue() || aStat.getIsAccountOnline().booleanValue());
            // network is false whenever the cache was used or the account was online, so _pages
            // counts exactly those cases; a page neither cached nor online adds only to
            // _pagesMillis and _pagesOffline.
            if (!network)
                this._pages++;
            if (aStat.getUsedCache())
                this._pagesCache++;
            if (!aStat.getIsAccountOnline())
                this._pagesOffline++;
        } else if (statResult.getStatKey() instanceof ObjectStat) {
            // Each Statistic in the list counts as one object, with its duration capped as for
            // pages.
            for (Statistic s : statResult.getStatisticList()) {
                // A Statistic carrying its own AccountStat replaces aStat, and that replacement
                // stays in effect for later statistics that carry none, so the order of the list
                // matters.
                if (s.getStatKey() != null && s.getStatKey().getAccountStat() != null)
                    aStat = s.getStatKey().getAccountStat();
                long duration = s.getEndTimeMillis() - s.getStartTimeMillis();
                duration = (duration > DURATION_MAX) ? DURATION_MAX : duration;
                this._objectsMillis += duration;
                // Connection types other than CELLULAR and WIFI, null included, fall into the
                // Other buckets; the same three-way split repeats for counts, cache hits, network
                // time, offline hits and bytes.
                if (aStat.getConnectionType() == ConnectionType.CELLULAR)
                    _objectsCellularMillis += duration;
                else if (aStat.getConnectionType() == ConnectionType.WIFI)
                    _objectsWifiMillis += duration;
                else
                    _objectsOtherMillis += duration;

                this._objects++;
                if (aStat.getConnectionType() == ConnectionType.CELLULAR)
                    _objectsCellular++;
                else if (aStat.getConnectionType() == ConnectionType.WIFI)
                    _objectsWifi++;
                else
                    _objectsOther++;

                // A cached object adds to the cache counts, while a non-cached one adds its
                // duration to the network-time totals instead, so the MillisNetwork fields never
                // include cache hits.
                if (aStat.getUsedCache()) {
                    this._objectsCache++;
                    if (aStat.getConnectionType() == ConnectionType.CELLULAR)
                        _objectsCellularCache++;
                    else if (aStat.getConnectionType() == ConnectionType.WIFI)
                        _objectsWifiCache++;
                    else
                        _objectsOtherCache++;
                } else {
                    this._objectsMillisNetwork += duration;
                    if (aStat.getConnectionType() == ConnectionType.CELLULAR)
                        _objectsCellularMillisNetwork += duration;
                    else if (aStat.getConnectionType() == ConnectionType.WIFI)
                        _objectsWifiMillisNetwork += duration;
                    else
                        _objectsOtherMillisNetwork += duration;
                }

                // Offline counting is independent of cache use: an object both cached and offline
                // increments both _objectsCache and _objectsOffline.
                if (!aStat.getIsAccountOnline()) {
                    this._objectsOffline++;
                    if (aStat.getConnectionType() == ConnectionType.CELLULAR)
                        _objectsCellularOffline++;
                    else if (aStat.getConnectionType() == ConnectionType.WIFI)
                        _objectsWifiOffline++;
                    else
                        _objectsOtherOffline++;
                }

                // The byte size comes from the first entry of the value map, whatever its key; an
                // empty map makes next() throw NoSuchElementException, and with several entries
                // the one read depends on the map's iteration order.
                Map.Entry<String, String> entry = s.getStatValueMap().entrySet().iterator().next();
                try {
                    // Example: a cellular, cached, offline object with value "5000" adds 5000 to
                    // _bytes, _bytesCellular, _bytesCellularCache, _bytesCache and _bytesOffline.
                    Long entryBytes = Long.parseLong(entry.getValue());
                    this._bytes += entryBytes;
                    if (aStat.getConnectionType() == ConnectionType.CELLULAR) {
                        _bytesCellular += entryBytes;
                        if (aStat.getUsedCache())
                            _bytesCellularCache += entryBytes;
                    } else if (aStat.getConnectionType() == ConnectionType.WIFI) {
                        _bytesWifi += entryBytes;
                        if (aStat.getUsedCache())
                            _bytesWifiCache += entryBytes;
                    } else {
                        this._bytesOther += entryBytes;
                        if (aStat.getUsedCache())
                            _bytesOtherCache += entryBytes;
                    }
                    if (aStat.getUsedCache())
                        this._bytesCache += entryBytes;

                    if (!aStat.getIsAccountOnline())
                        this._bytesOffline += entryBytes;
                } catch (NumberFormatException nfe) {
                    // A non-numeric value skips only the byte totals; the object, duration, cache
                    // and offline counters above were already updated for this statistic.
                    continue;
                }
            }
        }
    }
}
