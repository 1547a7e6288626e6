package app.proxy.usage;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;
import app.http.headers.UrlMatcher;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.manager.DormancyController;
import app.cache.manager.ProxyListener;
import app.datausage.model.DomainStatistic;
import app.preferences.Assertions;
import app.util.text.TextBuilders;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Collects per-domain DomainStatistic records until a reporter drains them. Also tracks one open
 * dormant connection, which becomes a record when it is closed.
 */
public class ServiceStateTracker implements DormancyController {

	public static final Logger log = MoboLogger.INSTANCE.getLogger(ServiceStateTracker.class.getSimpleName());

	/**
	 * Keyed by base domain and guarded by its own monitor.
	 */
	public final Map<String, List<DomainStatistic>> domainRequests = new HashMap<>();

	/**
	 * Counts records, not domains, added since the last drain.
	 */
	public int pendingCount;

	public ProxyListener reporter = null;

	/**
	 * Single slot: opening a connection while one is open closes the previous one first.
	 */
	public PendingConnection connection = new PendingConnection();

	/**
	 * Set by setDoubleTapWinner and consumed at most once by consumeDoubleTap.
	 */
	public boolean doubleTapWon = false;

	/**
	 * Represents an dormant connection about to be reported.
	 */
	public class PendingConnection {

		public String domain = null;
		public String accountUid = null;
		public String accountUrl = null;
		public String user = null;
		public String resource = null;
		public Date connectedAt = null;
		public boolean isSecure = false;
		/**
		 * Defaults to the empty string, not null, and closeConnection resets it to that.
		 */
		public String operator = "";
		public boolean isVpn = false;
		public ConnectionType connectionType = null;
		public String networkName = null;
		public int optimizationLevel = 0;
		public String serverRegionHost = null;
		public int serverRegionPort = 0;
		public long networkAccessPointId = 0;
		public int priority = 0;

		public PendingConnection() {
		}
	}

	@Override
	public Map<String, List<DomainStatistic>> drainRequests() {
		// The lists are handed over, not copied. The caller owns them, and the tracker starts from
		// an empty map.
		Map<String, List<DomainStatistic>> outStats = new HashMap<>();

		synchronized (domainRequests) {
			for (String domain : domainRequests.keySet()) {
				outStats.put(domain, domainRequests.get(domain));
			}
			pendingCount = 0;
			domainRequests.clear();
		}

		return outStats;
	}

	/**
	 * Records the statistics of a request for its base domain.
	 * @param accountUid account uid
	 * @param accountUrl account url
	 * @param urlString url string
	 * @param domainName domain name
	 * @param resource resource
	 * @param bytesUploaded bytes uploaded
	 * @param bytesDownloaded bytes downloaded
	 * @param packetsSent packets sent
	 * @param packetsRecvd packets received
	 * @param isSecure is secure
	 * @param isPrimaryConnection is primary connection
	 * @param category category
	 * @param isOnline is online
	 * @param connectionType connection type
	 * @param networkOperator network operator
	 * @param isVpn is vpn
	 * @param signalStrength signal strength
	 * @param networkName network name
	 * @param upstreamMbps upstream mbps
	 * @param isMetered metered flag
	 * @param timeFromUser time from user
	 * @param dormantConnStartTime dormant conn start time
	 * @param dormantConnEndTime dormant conn end time
	 * @param rrt rrt
	 * @param rxBytes rx bytes
	 * @param txBytes tx bytes
	 * @param packetsTransferred packets transfered
	 * @param isCompressed is compressed
	 * @param isCacheHit is cache hit
	 * @param qosPriority qos priority
	 * @param windowSize window size
	 * @param flowControlBufferSize flow control buffer size
	 * @param connectionTimeout connection timeout
	 * @param connectionTableId connection table id
	 * @param requestTableId request table id
	 * @param networkAccessPointId network access point id
	 * @param activeNetworkInterface active network interface
	 * @param isDoubleTapWinner is double tap winner
	 * @param bondLimit bond limit
	 * @param bondMode bond mode
	 * @param retryCount retry count
	 * @param isSynced is synced
	 * @param isDirty is dirty
	 */
	@Override
	public void recordStatistic(
			String accountUid, String accountUrl, String urlString, String domainName,
			String resource,
			long bytesUploaded, long bytesDownloaded, long packetsSent, long packetsRecvd,
			boolean isSecure, boolean isPrimaryConnection, String category, boolean isOnline,
			ConnectionType connectionType, String networkOperator, boolean isVpn,
			int signalStrength, String networkName, int upstreamMbps, boolean isMetered,
			long timeFromUser, Long dormantConnStartTime, Long dormantConnEndTime, long rrt,
			long rxBytes, long txBytes, long packetsTransferred, boolean isCompressed,
			boolean isCacheHit, int qosPriority, long windowSize,
			int flowControlBufferSize, int connectionTimeout,
			long connectionTableId, long requestTableId, long networkAccessPointId,
			ConnectionType activeNetworkInterface,
			boolean isDoubleTapWinner, int bondLimit, DomainStatisticTableDefinition.BondMode bondMode,
			int retryCount, boolean isSynced, boolean isDirty) {
		// Records with a null domain are dropped without logging.
		if (domainName != null) {
			// Read on every call, so a change to the config flag takes effect at once.
			if (!MoboConfigInstance.get().getGlobal().isDataUsageStatsEnabled()) {
				log.info("DTSTAT: Skipping data usage stats collection");
				return;
			}
			// The record is filed under the base of domainName; the base of the URL host is stored
			// separately in the record.
			final String trimmedBaseDom = UrlMatcher.getBaseDomain(domainName);
            String baseDom = null;
            try {
				// If urlString is not a well-formed URL, the raw string itself is reduced to a
				// base domain.
				baseDom = UrlMatcher.getBaseDomain(new URL(urlString).getHost());
			} catch (MalformedURLException e) {
				baseDom = UrlMatcher.getBaseDomain(urlString);
			}

			if (isDoubleTapWinner) {
				log.debug("StatisticsManager update() domain={}, networkAccessPointId={} conntectionType= {} activeNetwork= {} isDoubleTapWinner= {}",
						trimmedBaseDom, networkAccessPointId, connectionType, activeNetworkInterface, isDoubleTapWinner);
			}

			// Null dormant start and end times are stored as 0.
			DomainStatistic request = new DomainStatistic(
			          trimmedBaseDom, accountUid, accountUrl, baseDom, resource,
			          bytesUploaded, bytesDownloaded, packetsSent, packetsRecvd,
			          isSecure, isPrimaryConnection, category, isOnline,
			          connectionType, networkOperator, isVpn, signalStrength, networkName,
			          upstreamMbps, isMetered,
			          timeFromUser, dormantConnStartTime == null ? 0 : dormantConnStartTime,
			          dormantConnEndTime == null ? 0 : dormantConnEndTime, rrt,
			          rxBytes, txBytes, packetsTransferred, isCompressed, isCacheHit,
			          qosPriority, windowSize, flowControlBufferSize, connectionTimeout,
			          connectionTableId, requestTableId, networkAccessPointId,
			          activeNetworkInterface, isDoubleTapWinner, bondLimit, bondMode);
			// These three are not constructor arguments, so they are set afterwards.
			request.retryCount = retryCount;
			request.isSynced = isSynced;
			request.isDirty = isDirty;

			addRequest(trimmedBaseDom, request);
		}
	}

	/**
	 * Method to check for data usage statistics if Double tap won.
	 * @param activeNetwork active network
	 * @return boolean flag for Best connection
	 */
	@Override
	public synchronized boolean consumeDoubleTap(ConnectionType activeNetwork) {
		boolean isBest = false;
		// A WIFI call leaves the flag armed, so only a later non-WIFI call consumes it. Each
		// setDoubleTapWinner yields true at most once.
		if (!(activeNetwork == ConnectionType.WIFI)) {
			if (doubleTapWon) {
				isBest = true;
				doubleTapWon = false;
			}
		}

		return isBest;
	}

	/**
	 * Obtains an instance of the statistics reporter.
	 * @return the statistics reporter
	 * @throws NotFoundException if there is no current instance
	 */
	@Override
	public ProxyListener getReporter() throws NotFoundException {
		// Read once into a local, so the null check and the return see the same value.
		ProxyListener reporter = this.reporter;

		if (reporter == null) {
			throw new NotFoundException("No statistics reporter");
		}
		return reporter;
	}

	/**
	 * Sets the double tap won flag when a start time is given.
	 */
	@Override
	public synchronized void setDoubleTapWinner(Date doubleTapStartTime) {
		// Any non-null start time arms the flag; the time value itself is not used.
		if (doubleTapStartTime == null) {
			doubleTapWon = false;
		} else {
			doubleTapWon = true;
		}
	}

	/**
	 * Closes the current network connection and stores the resulting statistics.
	 */
	@Override
	public void closeConnection() {
		// No-op when nothing is open, so a second close adds no record.
		if (connection.domain == null) {
			log.debug("closeConnection domain is null");
			return;
		}
		if (log.isDebugEnabled()) {
			TextBuilders.debugBuilder(TextBuilders.newStringBuilder("closeConnection for: "),
					connection.domain, log);
		}
		DomainStatistic request;
		synchronized (connection) {
			// The end time is the moment of closing, and connectionType is also passed as the
			// active interface.
			request = new DomainStatistic(connection.domain, connection.accountUid,
					connection.accountUrl, connection.user, connection.resource,
					connection.isSecure, connection.operator, connection.isVpn,
					connection.connectionType, connection.networkName, connection.optimizationLevel,
					connection.serverRegionHost,
					connection.serverRegionPort,
					connection.connectedAt, new Date(),
					0, connection.networkAccessPointId, connection.connectionType,
					connection.priority);

			// Added while holding the connection monitor, so the lock order is connection, then
			// domainRequests.
			addRequest(connection.domain, request);

			// accountUrl, user and priority are not cleared, but openConnection overwrites every
			// field before the next record.
			connection.domain = null;
			connection.accountUid = null;
			connection.resource = null;
			connection.connectedAt = null;
			connection.isSecure = false;
			connection.operator = "";
			connection.isVpn = false;
			connection.connectionType = null;
			connection.networkName = null;
			connection.optimizationLevel = 0;
			connection.serverRegionHost = null;
			connection.serverRegionPort = 0;
			connection.networkAccessPointId = 0;
		}
	}

	/**
	 * Set when the data connection leaves dormancy, null while it is dormant.
	 */
	public Date activeSince;

	@Override
	public void reset() {
		closeConnection();
	}

	@Override
	public void setActiveSince(Date activeSince) {
		this.activeSince = activeSince;
	}

	/**
	 * Handles the case of a data usage stats collection for Dormant connections.
	 * @param accountUid account uid
	 * @param accountUrl account url
	 * @param domainName domain name
	 * @param bytesUploaded bytes uploaded
	 * @param bytesDownloaded bytes downloaded
	 * @param category category
	 * @param connectionType connection type
	 * @param operatorName operator name
	 * @param activeNetworkInterface active network interface
	 * @param networkAccessPointId network access point id
	 * @param bondLimit bond limit
	 * @param isDoubleTapWinner is double tap winner
	 * @param bondMode bond mode
	 */
	public void recordDormantConnection(String accountUid, String accountUrl,
			String domainName, long bytesUploaded, long bytesDownloaded,
			String category, ConnectionType connectionType,
			String operatorName, ConnectionType activeNetworkInterface,
			long networkAccessPointId, int bondLimit, boolean isDoubleTapWinner,
			DomainStatisticTableDefinition.BondMode bondMode) {

		// All arguments are positional. Other counters are zero or false, null dormant times
		// become 0, and the empty URL fails to parse, so the fallback branch is used.
		recordStatistic(accountUid, accountUrl, "",
				domainName, "", bytesUploaded, bytesDownloaded, 0, 0, false, false,
				category, false,
				connectionType, operatorName, false,
				0, "", 0, false, 0, null, null,
				0, 0, 0, 0,
				false, false, 0, 0, 0, 0, 0, 0,
				networkAccessPointId, activeNetworkInterface, isDoubleTapWinner, bondLimit, bondMode, 0, false, false);
	}

	/**
	 * Stops the reporter.
	 * @param timeout unused
	 */
	@Override
	public void stopReporter(int timeout) {
		// The cast below requires a RequestStatsReporter; any other ProxyListener throws
		// ClassCastException.
		ProxyListener reporter = this.reporter;

		if (reporter != null) {
			RequestStatsReporter statsReporter = (RequestStatsReporter) reporter;
			// This is the same monitor startReporter uses, so starting and stopping cannot
			// interleave.
			synchronized (statsReporter) {
				if (statsReporter.scheduledReport != null) {
					RequestStatsReporter.log.info("Terminating requests stats reporter");
					// cancel(true) may interrupt a report in progress. Clearing the future lets
					// startReporter's assertion pass on a restart.
					statsReporter.scheduledReport.cancel(true);
					statsReporter.scheduledReport = null;
				} else {
					RequestStatsReporter.log.warn("Requests stats reporter not running");
				}
			}
		}
	}

	/**
	 * Initializes this statistics manager by scheduling its statistics reporter.
	 */
	@Override
    public void startReporter(ProxyListener reporter) {
		this.reporter = reporter;
		RequestStatsReporter statsReporter = (RequestStatsReporter) reporter;
		synchronized (statsReporter) {
			// The reporter must not already be scheduled; stopReporter clears the future to allow
			// a restart.
			Assertions.checkCondition(statsReporter.scheduledReport == null);
			CommonTaskScheduler scheduler = CommonTaskScheduler.INSTANCE;
			ReportTask task = new ReportTask(statsReporter);
			long interval = statsReporter.reportingInterval;
			// Both scheduling arguments use the interval read when the reporter was built.
			statsReporter.scheduledReport = scheduler.schedule(
					task, interval, interval);
		}
	}

	/**
	 * Opens connection by filling in the pending connection.
	 * @param accountUid account uid
	 * @param accountUrl account url
	 * @param user user
	 * @param domain domain
	 * @param resource resource
	 * @param isSecure is secure
	 * @param operator operator
	 * @param isVpn is vpn
	 * @param connectionType connection type
	 * @param networkName network name
	 * @param optimizationLevel optimization level
	 * @param serverRegionHost server region host
	 * @param serverRegionPort server region port
	 * @param networkAccessPointId network access point id
	 * @param priority priority
	 */
	@Override
    public void openConnection(String accountUid, String accountUrl, String user,
			String domain, String resource, boolean isSecure, String operator,
			boolean isVpn, ConnectionType connectionType, String networkName,
			int optimizationLevel, String serverRegionHost, int serverRegionPort,
			long networkAccessPointId, int priority) {

		if (log.isDebugEnabled()) {
			log.debug("openConnection domain: " + domain + " OptimizationLevel: " + optimizationLevel +
					" ServerRegionHost: " + serverRegionHost + " ServerRegionPort: " + serverRegionPort +
					" NetworkAccessPointid: " + networkAccessPointId);
		}
		// A null domain leaves any open connection as it is.
		if (domain == null) {
			return;
		}
		// Disabled stats also leave an open connection untouched.
		if (!MoboConfigInstance.get().getGlobal().isDataUsageStatsEnabled()) {
			log.info("Skipping data usage stats collection");
			return;
		}
		if (connection.domain != null) {
			// The previous connection is recorded before it is replaced.
			closeConnection();     // close previously open connection
		}
		// The previous connection is closed before this check, so a WIFI open still ends it even
		// though no new one is opened.
		if (connectionType == ConnectionType.WIFI) {
			log.warn("Received Open Dormant Connection request with connection type = WIFI ");
			return;
		}
		synchronized (connection) {
			// Stored under the base domain, matching how recordStatistic files its records.
			domain = UrlMatcher.getBaseDomain(domain);
			connection.domain = domain;
			connection.accountUid = accountUid;
			connection.accountUrl = accountUrl;
			connection.user = user;
			connection.resource = resource;
			connection.isSecure = isSecure;
			connection.operator = operator;
			connection.isVpn = isVpn;
			connection.connectionType = connectionType;
			connection.networkName = networkName;
			connection.optimizationLevel = optimizationLevel;
			connection.serverRegionHost = serverRegionHost;
			connection.serverRegionPort =  serverRegionPort;
			connection.connectedAt = new Date();
			connection.networkAccessPointId = networkAccessPointId;
			connection.priority = priority;
		}
	}

	/**
	 * Adds request.
	 * @param domain domain
	 * @param request request
	 */
	public final void addRequest(String domain, DomainStatistic request) {
		// The record is filed under the domain argument, not request.domain.
		if (log.isDebugEnabled() && request.isBondingEnabled) {
			log.debug("DTSTAT: addRequest DTWinner: domain:  {}", request.domain );
		}
		synchronized (domainRequests) {
		    List<DomainStatistic> domainRequestsList = domainRequests.get(domain);
			// The first record for a domain creates its list; put() just stores the same list
			// again for existing ones.
			if (domainRequestsList == null) {
				domainRequestsList = new LinkedList<>();
			}
			domainRequestsList.add(request);
			domainRequests.put(domain, domainRequestsList);
			// For example, three adds for one domain give pendingCount 3 with a single map key.
			pendingCount += 1;
		}
	}
}
