package app.proxy.usage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;
import android.system.OsConstants;

import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.proxyserver.stats.ProcFileHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.channelserver.SocketEndpoint;
import app.preferences.Assertions;
import app.network.captiveprobe.ProxyServer;
import app.util.text.TextBuilders;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Maps a connection to the UID and the names of the app that owns it. From Android Q on,
 * ConnectivityManager is asked; on earlier releases the proc net tables are scanned by local port.
 * Queued endpoints are resolved on a background thread started by start().
 */
public class UidResolver implements ProxyServer, Runnable {

	/**
	 * Reader thread counter.
	 */
	public static final AtomicInteger threadCount = new AtomicInteger();

	/**
	 * Names for an unknown owner.
	 */
	public static final String[] unknownNames = new String[] {"UNKNOWN", "UNKNOWN"};

	/**
	 * Names for an uninstalled package.
	 */
	public static final String[] uninstalledNames = new String[] {"UNINSTALLED", "UNINSTALLED"};

	/**
	 * Names for a system process.
	 */
	public static final String[] systemNames = new String[] {"SYSTEM", "SYSTEM"};

	/**
	 * Logger.
	 */
	public static final Logger log = MoboLogger.INSTANCE.getLogger(UidResolver.class.getSimpleName());

	/**
	 * IPv4 TCP proc file path.
	 */
	public static final String tcpPath = TextBuilders.newStringBuilder("/proc/").append(Process.myPid()).append("/net/tcp").toString();

	/**
	 * IPv6 TCP proc file path.
	 */
	public static final String tcp6Path = TextBuilders.newStringBuilder("/proc/").append(Process.myPid()).append("/net/tcp6").toString();

	/**
	 * IPv4 UDP proc file path.
	 */
	public static final String udpPath = TextBuilders.newStringBuilder("/proc/").append(Process.myPid()).append("/net/udp").toString();

	/**
	 * IPv6 UDP proc file path.
	 */
	public static final String udp6Path = TextBuilders.newStringBuilder("/proc/").append(Process.myPid()).append("/net/udp6").toString();

	/**
	 * List of pending requests.
	 */
	public final List<SocketEndpoint> pendingRequests = new ArrayList<SocketEndpoint>();

	/**
	 * Task signal.
	 */
	public final Semaphore signal = new Semaphore(0);

	/**
	 * Reload task lock.
	 */
	public final Object lock = new Object();

	/**
	 * Connectivity manager reference.
	 */
	public final ConnectivityManager connectivityManager;

	/**
	 * Package manager reference.
	 */
	public final PackageManager packageManager;

	/**
	 * Cached UIDs per protocol (TCP, UDP).
	 */
	public int[] cachedUids = new int[] {-1, -1};

	/**
	 * Cached ports per protocol (TCP, UDP).
	 */
	public int[] cachedPorts = new int[] {-1, -1};

	/**
	 * Cached names per protocol (TCP, UDP).
	 */
	public final String[][] cachedNames = new String[][] {null, null};

	/**
	 * UID name map (needed for system processes).
	 */
	public final Map<Integer, String> uidNames;

	/**
	 * UID names cache for packages.
	 */
	public Map<Integer, String[]> uidNameCache = new HashMap<Integer, String[]>();

	/**
	 * Running flag.
	 */
	public boolean running;

	/**
	 * Disabled flag.
	 */
	public boolean statsFallback;

	/**
	 * Enabled flag.
	 */
	public boolean enabled;

	/**
	 * Constructor.
	 * @param context context
	 * @param packageManager package manager
	 * @param uidMap UID map
	 * @param statsFallback stats fallback flag
	 * @param enabled enabled flag
	 */
	public UidResolver(Context context, PackageManager packageManager,
				Map<Integer, String> uidMap, boolean statsFallback, boolean enabled) {
		// statsFallback blocks proc reading. enabled gates both request
		// queueing and proc reading.
		this.connectivityManager = (ConnectivityManager)
			context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.packageManager = packageManager;
		this.uidNames = uidMap;
		
		this.statsFallback = statsFallback;
		this.enabled = enabled;
	}

	@Override
	public boolean isRunning() {
		// Returns the fallback flag, which findUidFromProc sets after a read error, not the state
		// of the reader thread.
		return this.statsFallback;
	}

	@Override
	public void reload() {
		if (this.enabled) {
			// The empty block still waits for any batch run() is resolving under the same lock.
			synchronized (this.lock) {
				// nothing to do
			}
		}
	}

	@Override
	public void setListener(SocketEndpoint request) {
		if (this.enabled) {
			// The queue is guarded by its own monitor, and run() swaps it out under the same
			// monitor.
			synchronized (this.pendingRequests) {
	            this.pendingRequests.add(request);
	        }
	        // One permit per request wakes the reader. Leftover permits cause at most one empty
	        // pass before it blocks again.
	        this.signal.release();
		}
	}

	@Override
	public boolean isAllowed(String host) {
		// Rejects null and the placeholder names, so only a resolved owner name passes.
		return (host != null) && !host.equals(systemNames[0])
				&& !host.equals(uninstalledNames[0])
				&& !host.equals(unknownNames[0]);
	}

	@Override
	public boolean isReady() {
		return this.enabled;
	}

	@Override
	public String[] lookupAddresses(int protocol, InetSocketAddress localAddr, InetSocketAddress remoteAddr)
		throws NotFoundException {
		// The resolved UID is discarded here; only the names are returned.
		int[] uid = new int[1];
		return this.resolveConnectionOwner(protocol, localAddr, remoteAddr, uid);
	}

	@Override
	public void setLimit(int limit) {
		// The argument is used as a UID key, so the next lookup for that UID asks the package
		// manager again.
		this.uidNameCache.remove(limit);
	}

	@Override
	public void setCompression(boolean enable) {
		// Turning this off stops queueing in setListener and proc reading in findUidFromProc.
		this.enabled = enable;
	}

	/**
	 * Find package name for the given UID.
	 * @param uid user id
	 * @return package name
	 * @throws NotFoundException when not found
	 */
	public final String[] resolveUidNames(int uid) throws NotFoundException {
		// -1 is the "not found" value elsewhere in this class and must never reach the lookup.
		Assertions.checkCondition(uid != -1);

		String[] packeName = null;

		// UIDs below 10000 are Android system UIDs and are named from the supplied map. App UIDs
		// start at 10000.
		if (uid < 10000) {
			String[] tmpNames = new String[2];
			tmpNames[0] = this.uidNames.get(uid);
			// An unmapped system UID gets the shared systemNames array, which callers must not
			// modify.
			if (tmpNames[0] == null)
				return systemNames;
			// System UIDs have no separate label, so the mapped name fills both slots.
			tmpNames[1] = this.uidNames.get(uid);
			packeName = tmpNames;
		} else {
			// Only app UIDs are cached; system UIDs are read from the map each time.
			packeName = this.uidNameCache.get(uid);
			if (packeName != null)
				return packeName;
			try {
				packeName = new String[2];
				// A shared UID can list several packages; the first one names the whole UID.
				String[] packages = this.packageManager.getPackagesForUid(uid);
				if (packages != null) {
					packeName[0] = packages[0];
					ApplicationInfo info = this.packageManager.getApplicationInfo(packages[0], PackageManager.GET_META_DATA);
					packeName[1] = info.loadLabel(this.packageManager).toString();
				} else {
					// Without a package list, the UID's registered name is looked up as a package
					// instead.
					packeName[0] = this.packageManager.getNameForUid(uid);
					ApplicationInfo info = this.packageManager.getApplicationInfo(packeName[0], PackageManager.GET_META_DATA);
					packeName[1] = info.loadLabel(this.packageManager).toString();
				}
				// Cached only after both name and label resolve. Failures are never cached, so an
				// uninstalled UID is looked up again on every call.
				this.uidNameCache.put(uid, packeName);
			} catch(PackageManager.NameNotFoundException e) {
				log.warn("NameNotFoundException for uid: " + uid);
				packeName = uninstalledNames;
			}
		}

		return packeName;
	}

	/**
	 * Find the owner of a connection based on its addresses.
	 * @param protocol IP protocol
	 * @param srcAddr source address
	 * @param dstAddr destination address
	 * @param uid receives the UID associated with the connection
	 * @return the names of the connection owner
	 * @throws NotFoundException when not found
	 */
	public final String[]  resolveConnectionOwner(int protocol, InetSocketAddress srcAddr, InetSocketAddress dstAddr, int[] uid)
			throws NotFoundException {
		// Kept as the logged value if the lookup throws.
		String[] names = unknownNames;
		long start = System.currentTimeMillis();
		try {
			int ownerUid;
			// getConnectionOwnerUid exists only from Android Q on; older releases read the proc
			// tables.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				try {
					ownerUid = this.connectivityManager.getConnectionOwnerUid(protocol, srcAddr, dstAddr);
				} catch (Exception e) {
					// Any exception from the platform call is treated as "not found".
					ownerUid = -1;
				}

				uid[0] = ownerUid;

				if (uid[0] == -1) {
					throw new NotFoundException("Unable to find socket source");
				}
				names = this.resolveUidNames(uid[0]);
			} else {
				// Only the local port is used on this path. Any protocol other than TCP is looked
				// up in the UDP tables.
				names = this.findUidFromProc(srcAddr.getPort(),
					protocol == OsConstants.IPPROTO_TCP, uid);
			}
		} finally {
			// Runs even when the lookup throws, so the timing of failed lookups is logged as well.
			if (log.isDebugEnabled()) {
				log.debug("findUid: {}ms {} src={} dst={} uid={} names={}",
					System.currentTimeMillis() - start, (protocol == OsConstants.IPPROTO_TCP) ?
					"TCP" : (protocol == OsConstants.IPPROTO_UDP) ? "UDP" : protocol,
					srcAddr, dstAddr, uid, Arrays.toString(names));
			}
		}

		return names;
	}

	/**
	 * Find the owner names from the local port.
	 * @param srcPort source port
	 * @param isTcp transport protocol indicator
	 * @param uid receives the uid
	 * @return the owner names
	 * @throws NotFoundException throws not found
	 */
	public final String[] findUidFromProc(int srcPort, boolean isTcp, int[] uid)
			throws NotFoundException {
		String[] names = null;
		// Slot 0 caches TCP and slot 1 caches UDP.
		int slot = (isTcp) ? 0 : 1;

		// One-entry cache per protocol, keyed by local port. A repeated lookup for the same port
		// skips the proc scan.
		synchronized (this.cachedNames) {
			if ((this.cachedPorts[slot] == srcPort)
				&& (this.cachedNames[slot] != null)) {
				uid[0] = this.cachedUids[slot];
				return this.cachedNames[slot];
			}
			// Cleared before the scan, so a failed lookup leaves no entry for the previous port.
			this.cachedUids[slot] = -1;
			this.cachedPorts[slot] = -1;
			this.cachedNames[slot] = null;
		}

		int procUid = -1;
		// Skipped when disabled or after an earlier read error. procUid then stays -1 and
		// NotFoundException follows.
		if (this.enabled && !this.statsFallback) {
			try {
				if (isTcp) {
					// The IPv4 table is read first, then the IPv6 table; -1 means the port was not
					// found.
					procUid = ProcFileHelper.readFile(tcpPath, srcPort, 10, 71);
					if (procUid == -1) {
						procUid = ProcFileHelper.readFile(tcp6Path, srcPort, 34, 119);
					}
				} else {
					procUid = ProcFileHelper.readFile(udpPath, srcPort, 11, 72);
					if (procUid == -1) {
						procUid = ProcFileHelper.readFile(udp6Path, srcPort, 35, 120);
					}
				}
			} catch (Error e) {
				// Only Error is caught here. After it, statsFallback stays set for the life of
				// this object, and per-app aggregation is switched off.
				log.error("Error initializing stat source reader, will turn off." + e);
				this.statsFallback = true;
				this.enabled = false;
				DataUsageAggregator.statsByApp = false;
			}
		}
		if (procUid == -1) {
			throw new NotFoundException(TextBuilders.concatIntSuffix("No uid for ", srcPort));
		}

		uid[0] = procUid;
		names = this.resolveUidNames(uid[0]);

		// Written only after a successful resolve. Concurrent callers for the same slot overwrite
		// each other, and the last writer wins.
		synchronized (this.cachedNames) {
			this.cachedUids[slot] = uid[0];
			this.cachedPorts[slot] = srcPort;
			this.cachedNames[slot] = names;
			return this.cachedNames[slot];
		}
	}

	@Override
    public void run() {
    	while (this.running)
    	{
    		SocketEndpoint[] requests = null;
        	// The whole queue is taken at once, so producers block only for the copy.
        	synchronized (this.pendingRequests) {
     			if (this.pendingRequests.size() > 0) {
     	    		requests = new SocketEndpoint[this.pendingRequests.size()];
     	    		this.pendingRequests.toArray(requests);
     	    		this.pendingRequests.clear();
     			}
        	}

        	if (requests != null) {
        		// The lock is held for the whole batch, so reload() returns only after these
        		// results are written.
        		synchronized (this.lock) {
	        		for (SocketEndpoint r : requests) {
	                	int[] uid = new int[] {-1};
	                	String[] names;

	                	try {
	                		names = this.resolveConnectionOwner(r.getBacklog(),
	    	                		r.getRemoteAddress(), r.getLocalAddress(), uid);
	                	} catch (NotFoundException e) {
	        				// An unresolved endpoint is labeled UNINSTALLED, not UNKNOWN.
	        				names = uninstalledNames;
	        			}

	                	// The owner UID is stored in the endpoint's port field, or -1 when no
	                	// owner was found.
	                	r.port = uid[0];
	                	r.hostName = names[0];
	                	r.label = names[1];
	        		}
        		}
        	} else {
	        	try {
	                // Blocks until setListener or stop releases a permit, then drops the permits
	                // of requests that were already handled.
	                this.signal.acquire();
	                this.signal.drainPermits();
	            } catch (InterruptedException e) {
	                // An interrupt ends the loop; requests still queued stay unresolved.
	                this.running = false;
	            }
        	}
    	}
    }

	@Override
    public void start() {
		// A thread is started only when not already running. stop() clears the flag, so a later
		// start() spawns a new thread.
		if (!this.running) {
			this.running = true;
			new Thread(this,
				TextBuilders.newStringBuilder("ProcReader-").append(threadCount.getAndIncrement()).toString()).start();
		}
    }

	@Override
    public void stop() {
		this.running = false;
		// The released permit wakes a reader blocked in acquire(), which then sees running is
		// false.
		this.signal.release();
    }
}
