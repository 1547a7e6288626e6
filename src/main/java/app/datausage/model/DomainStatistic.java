/*
 * Holds one network-usage record for a domain and account: traffic counters, connection and radio
 * details, and quota figures. There are two ways to build it. The first constructor takes live
 * measurements and one duration, which it files as active or idle time depending on whether the
 * account was online; it also turns the bond mode into a stored ordinal. The second builds a
 * record bounded by start and end dates that carries an idle time and zero traffic. Both
 * constructors stamp the creation time.
 */
package app.datausage.model;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;

import java.util.Date;

public class DomainStatistic {
    public final String domain;
    public final String accountUid;
    public final String accountUrl;
    public final String user;
    public final String resource;

    public final long sentBytes;
    public final long receivedBytes;
    public final long sentPackets;
    public final long receivedPackets;

    public final boolean isSecure;
    public final boolean isPrimary;
    public final String category;
    public final boolean isOnline;
    public final ConnectionType connectionType;
    public final String operator;
    public final boolean isVpn;
    public final int signalStrength;
    public final String networkName;
    public final int linkSpeed;
    public final boolean isFromCache;

    public final long timestamp;
    public final Date startDate;
    public final Date endDate;
    /**
     * These two are not final, so they can be changed after construction; the first constructor
     * puts the duration into exactly one of them and sets the other to 0.
     */
    public long activeTime;
    public long idleTime;

    public final long rxBytes;
    public final long txBytes;
    public final long rxPackets;
    public final long txPackets;
    public final long rxErrors;
    public final long txErrors;

    public final boolean isRoamingAllowed;
    public final boolean isMetered;
    public final int usageLevel;
    public final long peakBytes;
    public final int priority;

    public final int slotIndex;
    public final long totalBytes;
    public final long freeBytes;
    public final long limitBytes;
    public final ConnectionType fallbackConnectionType;

    public final boolean isBondingEnabled;
    public final int sampleCount;
    public final int bondModeOrdinal;

    /**
     * Neither constructor sets these flags, so every new record starts with isDirty false,
     * isSynced false and retryCount 0.
     */
    public boolean isDirty;
    public boolean isSynced;
    public int retryCount;

    /**
     * Measurement form: it copies the counters and connection details as given, leaves startDate
     * and endDate null, and derives activeTime, idleTime and bondModeOrdinal from duration,
     * isOnline and bondMode.
     */
    public DomainStatistic(String domain, String accountUid, String accountUrl, String user, String resource,
                           long sentBytes, long receivedBytes, long sentPackets, long receivedPackets,
                           boolean isSecure, boolean isPrimary, String category, boolean isOnline,
                           ConnectionType connectionType, String operator, boolean isVpn, int signalStrength,
                           String networkName, int linkSpeed, boolean isFromCache, long duration,
                           long rxBytes, long txBytes, long rxPackets, long txPackets, long rxErrors, long txErrors,
                           boolean isRoamingAllowed, boolean isMetered, int usageLevel, long peakBytes, int priority,
                           int slotIndex, long totalBytes, long freeBytes, long limitBytes, ConnectionType fallbackConnectionType,
                           boolean isBondingEnabled, int sampleCount, DomainStatisticTableDefinition.BondMode bondMode) {

        // Records when the object was created in epoch milliseconds, not when the traffic was
        // measured.
        this.timestamp = System.currentTimeMillis();

        this.domain = domain;
        this.accountUid = accountUid;
        this.accountUrl = accountUrl;
        this.user = user;
        this.resource = resource;

        this.sentBytes = sentBytes;
        this.receivedBytes = receivedBytes;
        this.sentPackets = sentPackets;
        this.receivedPackets = receivedPackets;

        this.isSecure = isSecure;
        this.isPrimary = isPrimary;
        this.category = category;
        this.isOnline = isOnline;
        this.connectionType = connectionType;
        this.operator = operator;
        this.isVpn = isVpn;
        this.signalStrength = signalStrength;
        this.networkName = networkName;
        this.linkSpeed = linkSpeed;
        this.isFromCache = isFromCache;

        this.startDate = null;
        this.endDate = null;

        // Splits the duration by online state: with duration 5000, an online record gets
        // activeTime 5000 and idleTime 0, while an offline record gets activeTime 0 and idleTime
        // 5000.
        if (isOnline) {
            this.activeTime = duration;
            this.idleTime = 0;
        } else {
            this.activeTime = 0;
            this.idleTime = duration;
        }

        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.rxPackets = rxPackets;
        this.txPackets = txPackets;
        this.rxErrors = rxErrors;
        this.txErrors = txErrors;

        this.isRoamingAllowed = isRoamingAllowed;
        this.isMetered = isMetered;
        this.usageLevel = usageLevel;
        this.peakBytes = peakBytes;
        this.priority = priority;
        this.slotIndex = slotIndex;
        this.totalBytes = totalBytes;
        this.freeBytes = freeBytes;
        this.limitBytes = limitBytes;
        this.fallbackConnectionType = fallbackConnectionType;
        this.isBondingEnabled = isBondingEnabled;
        this.sampleCount = sampleCount;

        // A null bondMode is treated as WIFI_BONDING_DISABLED. Only the ordinal is kept, so
        // reordering the BondMode constants would change what stored values mean.
        DomainStatisticTableDefinition.BondMode safeBondMode = bondMode != null ?
                bondMode : DomainStatisticTableDefinition.BondMode.WIFI_BONDING_DISABLED;
        this.bondModeOrdinal = safeBondMode.ordinal();
    }


    @Override
    public String toString() {
        // Shows only the domain and resource, leaving out the counters and connection details.
        return "domain=" + domain + ", resource=" + resource;
    }

    /**
     * Period form: it takes start and end dates and an idle time, and fills every traffic counter,
     * flag and quota figure the caller does not supply with zero or false.
     */
    public DomainStatistic(String domain, String accountUid, String accountUrl, String user, String resource,
                           boolean isPrimary, String category, boolean isOnline, ConnectionType connectionType,
                           String operator, int signalStrength, String networkName, int linkSpeed,
                           Date startDate, Date endDate, long idleTime, long limitBytes,
                           ConnectionType fallbackConnectionType, int sampleCount) {
        this.domain = domain;
        this.accountUid = accountUid;
        this.accountUrl = accountUrl;
        this.user = user;
        this.resource = resource;
        this.sentBytes = 0;
        this.receivedBytes = 0;
        this.sentPackets = 0;
        this.receivedPackets = 0;
        this.connectionType = connectionType;
        this.category = category;
        this.operator = operator;
        // isVpn, isFromCache and isSecure are forced to false here, whatever the connection
        // actually was.
        this.isVpn = false;
        this.signalStrength = signalStrength;
        this.networkName = networkName;
        this.linkSpeed = linkSpeed;
        this.timestamp = System.currentTimeMillis();
        this.startDate = startDate;
        this.endDate = endDate;
        this.isFromCache = false;
        this.isSecure = false;
        this.isPrimary = isPrimary;
        this.isOnline = isOnline;
        // Unlike the first constructor, this one does not look at isOnline: activeTime stays 0 and
        // idleTime is taken directly from the caller.
        this.activeTime = 0;
        this.idleTime = idleTime;
        this.rxBytes = 0;
        this.txBytes = 0;
        this.rxPackets = 0;
        this.txPackets = 0;
        this.rxErrors = 0;
        this.txErrors = 0;
        this.isRoamingAllowed = false;
        this.isMetered = false;
        this.usageLevel = 0;
        this.peakBytes = 0;
        this.priority = 0;
        this.slotIndex = 0;
        this.totalBytes = 0;
        this.freeBytes = 0;
        this.limitBytes = limitBytes;
        this.fallbackConnectionType = fallbackConnectionType;
        this.isBondingEnabled = false;
        this.sampleCount = sampleCount;
        // Stored as the raw value 0, the ordinal of the first BondMode constant, without going
        // through the null default used by the other constructor.
        this.bondModeOrdinal = 0;
    }
}
