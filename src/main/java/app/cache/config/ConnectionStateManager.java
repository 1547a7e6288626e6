/*
 * Holds shared cache state for connections: a table of connection details per type, the current
 * type, per-context resource sets and timestamps, and the flags for Chrome data-compression proxy
 * caching. updateConnectionInfo is the main path. It resolves the type, merges the given sub-type
 * and security type with the stored entry under stateLock, replaces the entry when they differ,
 * and then, outside the lock, asks the proxy manager to update its config. Two locks split the
 * state: stateLock for connection details and resourcesLock for the resource sets.
 */
package app.cache.config;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.validation.SessionResourceValidator;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.WifiSecuritySubType;
import com.velledex.utilities.logging.MoboLogger;

import app.account.match.AccountRegistry;
import agent.console.ManagementConsoleManager;
import app.cache.handler.CacheEngine;
import app.cache.handler.RequestEventListener;
import app.cache.listeners.CacheListeners;
import app.preferences.Assertions;
import app.preferences.ConnectionInfo;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.usage.cache.key.FileKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class ConnectionStateManager {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CacheEngine.class.getName());
    /**
     * Maps a context id to its resources, kept in order of last addition; addResource updates it
     * under resourcesLock.
     */
    public final Map<Integer, LinkedHashSet<FileKey>> sessionResources = new HashMap<Integer, LinkedHashSet<FileKey>>();
    public final Object resourcesLock = new Object();
    public final List<RequestEventListener> pendingRequests = new ArrayList<RequestEventListener>();
    /**
     * Filled by recordExpiration with the current time in milliseconds, keyed by context id.
     */
    public final Map<Integer, Long> timestamps = new HashMap<Integer, Long>();
    public final Map<Integer, Long> expirations = new HashMap<Integer, Long>();
    public final List<String> pendingUrls = new LinkedList<String>();
    public final CacheListeners listeners = new CacheListeners();
    public final SessionResourceValidator resourceValidator = new SessionResourceValidator();
    public final AccountRegistry statistics = new AccountRegistry();
    /**
     * Guards currentConnectionType and the entries of connectionTypeInfos.
     */
    public final Object stateLock = new Object();
    public final AtomicLong sequence = new AtomicLong();
    public int counter = 0;
    public int pid;
    public boolean duplicateResponse;
    public boolean enabled = false;
    /**
     * Indexed by ConnectionType ordinal; the entry at each ordinal is expected to hold that same
     * type, which updateConnectionInfo checks through Assertions.
     */
    public ConnectionInfo connectionTypeInfos[];
    public ConnectionType currentConnectionType;
    public String connectionSubType;

    public Account account;
    public ManagementConsoleManager networkWatcher;
    public boolean chromeCachingEnabled = false;
    public final DataCompressionProxyManager proxyManager;
    public boolean dataCompressionActive = false;

    public ConnectionStateManager(DataCompressionProxyManager dataCompressionProxyManager) {
        // One default entry per type, in the order WIFI, CELLULAR, NONE, ALL, ROAMING; lookups by
        // ordinal rely on this order matching the enum.
        connectionTypeInfos = new ConnectionInfo[] {
                new ConnectionInfo(ConnectionType.WIFI, "SECURED", WifiSecuritySubType.WPA),
                new ConnectionInfo(ConnectionType.CELLULAR, "UNKNOWN", WifiSecuritySubType.NOT_APPLICABLE),
                new ConnectionInfo(ConnectionType.NONE, "UNKNOWN", WifiSecuritySubType.NOT_APPLICABLE),
                new ConnectionInfo(ConnectionType.ALL, "SECURED", WifiSecuritySubType.NOT_APPLICABLE),
                new ConnectionInfo(ConnectionType.ROAMING, "SECURED", WifiSecuritySubType.NOT_APPLICABLE)
        };
        // Starts on WiFi, so a null type passed to the lookups resolves to the WiFi entry until
        // the type is updated.
        currentConnectionType = ConnectionType.WIFI;

        this.proxyManager = dataCompressionProxyManager;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void updateChromeCaching(boolean enableDCPCaching) {
        boolean allowConfig = MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching();
        // Config can only turn this caching off: the requested value is overridden when config
        // disallows it, and never forced on.
        if (!allowConfig) {
            enableDCPCaching = false;
            logger.warn("Chrome DCP caching disabled by config");
        }
        logger.warn("Chrome DCP caching enabled=" + enableDCPCaching);

        this.chromeCachingEnabled = enableDCPCaching;
    }

    public AccountRegistry getStatistics() {
        return statistics;
    }

    public ConnectionInfo getCurrentConnectionInfo() {
        return getConnectionInfo(currentConnectionType);
    }

    public ConnectionInfo getConnectionInfo(ConnectionType connectionType) {
        synchronized (stateLock) {
            // A null type falls back to the current type.
            if (connectionType == null) {
                return connectionTypeInfos[currentConnectionType.ordinal()];
            }
            return connectionTypeInfos[connectionType.ordinal()];
        }
    }

    public int getCounter() {
        return counter;
    }

    public SessionResourceValidator getResourceValidator() {
        return resourceValidator;
    }

    public boolean isChromeCachingEnabled() {
        return chromeCachingEnabled;
    }

    public boolean isDataCompressionActive() {
        return this.dataCompressionActive;
    }

    /**
     * Always moves the current type to the given one, and returns whether the stored entry
     * changed, which is also the only case in which the proxy config is updated.
     */
    public boolean setConnectionInfo(ConnectionType connectionType, String subtype,
                                            WifiSecuritySubType wifiSecurityType, PreferenceService preferenceService,
                                            NetworkPolicy networkPolicy) {
        boolean dcpConfigChanged = updateConnectionInfo(true, connectionType, subtype, wifiSecurityType, preferenceService, networkPolicy);
        return dcpConfigChanged;
    }

    public boolean updateConnectionInfo(boolean updateCurrentConnectionType, ConnectionType connectionType, String subtype,
                                               WifiSecuritySubType wifiSecurityType, PreferenceService preferenceService,
                                               NetworkPolicy networkPolicy) {
        ConnectionInfo connectionInfo = null;
        // Null means the current type; the ordinal check that follows throws for any type at or
        // past the table length, before any state changes.
        if (connectionType == null) {
            connectionType = currentConnectionType;
        }
        if (connectionType.ordinal() > connectionTypeInfos.length - 1) {
            throw new IllegalStateException("Unsupported connection type");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("setConnectionTypeInfo: ConnectionType=" + connectionType + " connectionSubType=" + subtype
                    + " wifiConnectionSecurityType=" + wifiSecurityType);
        }

        synchronized (stateLock) {
            ConnectionType previous = currentConnectionType;
            if (updateCurrentConnectionType) {
                currentConnectionType = connectionType;
            }
            int index = connectionType.ordinal();

            Assertions.checkCondition(connectionType == connectionTypeInfos[index].connectionType);
            String connectionSubType = connectionTypeInfos[index].subType;
            String connectionSecurityType = connectionTypeInfos[index].securityType;

            // A null or empty sub-type keeps the stored one, so a caller can change only the
            // security type.
            if (subtype != null && !subtype.isEmpty()) {
                connectionSubType = subtype;
            }
            // Only WiFi takes a given security type; every other type is forced to NOT_APPLICABLE.
            if (wifiSecurityType != null && connectionType == ConnectionType.WIFI) {
                connectionSecurityType = wifiSecurityType.toString();
            }
            if (connectionType != ConnectionType.WIFI) {
                connectionSecurityType = WifiSecuritySubType.NOT_APPLICABLE.toString();
            }

            // Compares the new values with the entry of the type that was current before this
            // call; for example, moving from WIFI to CELLULAR always counts as a change because
            // the types differ, so the CELLULAR entry is rebuilt.
            ConnectionInfo currentInfo = connectionTypeInfos[previous.ordinal()];
            boolean connectionChanged = !(currentInfo.connectionType.equals(connectionType)
                    && currentInfo.subType.equals(connectionSubType)
                    && currentInfo.securityType.equals(connectionSecurityType));
            if (connectionChanged) {
                // Entries are replaced by new objects, so references returned earlier by
                // getConnectionInfo still point at the earlier object.
                connectionTypeInfos[index] = new ConnectionInfo(connectionType, connectionSubType,
                        connectionSecurityType);
                connectionInfo = connectionTypeInfos[index];
            }
        }
        // The proxy update runs outside stateLock, and only when the current type is being moved
        // and an entry changed.
        if (connectionInfo != null && updateCurrentConnectionType) {
            proxyManager.updateDcpConfig(connectionInfo, preferenceService, networkPolicy);
        }
        return connectionInfo != null;
    }

    public void recordExpiration(int contextId) {
        // A later call for the same context id overwrites the earlier time.
        timestamps.put(contextId, System.currentTimeMillis());
    }


    // Add a resource to the resource set of the given context.
    public void addResource(int contextId, String filePath, Long sizeComp, long sizeUncomp) {
        // The key is built before the lock is taken; removing and re-adding it rely on FileKey's
        // equals and hashCode.
        final FileKey resource = new FileKey(filePath, sizeComp, sizeUncomp);
        synchronized (resourcesLock) {
            LinkedHashSet<FileKey> resources = sessionResources.get(contextId);
            if (resources == null) {
                resources = new LinkedHashSet<FileKey>();
                sessionResources.put(contextId, resources);
            } else {
                // remove first so the resource is re-added at the end
                resources.remove(resource);
            }
            // For example, adding A, then B, then A again leaves the set ordered B, A, as long as
            // the two A keys are equal.
            resources.add(resource);
        }
    }
}
