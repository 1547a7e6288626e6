package app.cache.manager;

import app.datausage.model.DomainStatistic;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Collects the per-domain request statistics of the proxy and the DNS router, holds the open
 * dormant connection, and hands the collected records to its reporter.
 */
public interface DormancyController {

    Map<String, List<DomainStatistic>> drainRequests();

    void recordStatistic(String accountUid, String accountUrl, String urlString, String domainName, String resource,
            long bytesUploaded, long bytesDownloaded, long packetsSent, long packetsRecvd, boolean isSecure,
            boolean isPrimaryConnection, String category, boolean isOnline, ConnectionType connectionType,
            String networkOperator, boolean isVpn, int signalStrength, String networkName, int upstreamMbps,
            boolean isMetered, long timeFromUser, Long dormantConnStartTime, Long dormantConnEndTime, long rrt,
            long rxBytes, long txBytes, long packetsTransferred, boolean isCompressed, boolean isCacheHit,
            int qosPriority, long windowSize, int flowControlBufferSize, int connectionTimeout,
            long connectionTableId, long requestTableId, long networkAccessPointId,
            ConnectionType activeNetworkInterface, boolean isDoubleTapWinner, int bondLimit,
            DomainStatisticTableDefinition.BondMode bondMode, int retryCount, boolean isSynced, boolean isDirty);

    boolean consumeDoubleTap(ConnectionType activeNetwork);

    ProxyListener getReporter() throws NotFoundException;

    void setDoubleTapWinner(Date doubleTapStartTime);

    void closeConnection();

    void stopReporter(int timeout);

    void startReporter(ProxyListener reporter);

    /** The phone's data connection went dormant: the open connection is recorded and closed. */
    void reset();

    /** When the data connection became active again; null while it is dormant. */
    void setActiveSince(Date activeSince);

    void openConnection(String accountUid, String accountUrl, String user, String domain, String resource,
            boolean isSecure, String operator, boolean isVpn, ConnectionType connectionType, String networkName,
            int optimizationLevel, String serverRegionHost, int serverRegionPort, long networkAccessPointId,
            int priority);
}
