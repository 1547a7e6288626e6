/*
 * Runs an Android VPN service that routes device traffic into a local tunnel. A dedicated thread
 * reads raw IP packets from the tunnel descriptor and hands them to a packet manager, and write()
 * sends replies back. Lifecycle callbacks go through a service-type object chosen from licensing
 * state, and commands arriving in onCommand drive enable, pause, resume, restart and blacklist
 * decisions. Slow work runs on one shared single-thread executor, so queued establish, stop and
 * teardown tasks run one after another in submission order. Shared fields such as state,
 * safeDnsReady, resumeAllowed and the socket counters connect these paths.
 */
package com.velledex.cacheengine.vpn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.PackageStateListener;
import com.velledex.cacheengine.app.datawhitelist.DataWhitelistUpdateActivity;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.ClientController;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.VpnProxyManager;
import com.velledex.common.config.ByteBufferPoolConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.SupportRequestDialog;
import com.velledex.net.packets.TCPPacket;
import com.velledex.proxyserver.ByteBufferPool;
import com.velledex.util.ConnectivityJob;
import com.velledex.util.ConnectivityPoller;
import com.velledex.utilities.Constants;
import com.velledex.utilities.DcpServerRegion;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.WifiSecuritySubType;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.vpnserver.UDPChannelReader;

import app.lifecycle.ForegroundServiceHelper;
import app.lifecycle.ForegroundServiceNotification;
import app.lifecycle.ConnectivityUtils;
import app.lifecycle.NotificationOverlayManager;
import app.lifecycle.StateHolder;
import app.preferences.Assertions;
import app.preferences.Callback;
import app.preferences.ConnectionInfo;
import app.preferences.ConnectionTypeHolder;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.StringUtils;
import app.preferences.TrackingSink;
import app.preferences.TrafficStateListener;
import app.preferences.Transformer;
import app.dns.DnsResponseSender;
import app.dns.DnsRouter;
import app.dns.DnsService;
import app.dns.ServiceHolder;
import app.dns.SupportedAddressFamilies;
import app.dns.UdpReader;
import app.dns.VpnController;
import app.dns.VpnPacketManager;
import app.dns.VpnPacketManagerImpl;
import app.pcap.PacketWriter;
import app.pcap.PcapWriter;
import io.pkts.PcapOutputStream;
import app.http.headers.HttpFilter;
import app.http.headers.SocketConnector;
import app.http.headers.TlsSocketHelper;
import app.cache.key.RequestKey;
import app.util.ChartRenderer;
import app.cache.base.AbstractCacheHandler;
import app.cache.blacklist.BlacklistManager;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.engine.web.akamai.AkamaiWebApi;
import app.di.MelvinorSettings;
import app.di.PackageUidResolver;
import app.di.PreferenceEventForwarder;
import app.cache.manager.ValroVoMarker;
import app.cache.manager.BondingPauseController;
import app.cache.manager.ClientControl;
import app.cache.manager.ConnectionEventHandler;
import app.cache.manager.ResultCallback;
import app.cache.manager.DormancyController;
import app.cache.manager.NetworkRedirectListener;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.SecurityServiceProvider;
import app.cache.manager.ServiceBundle;
import app.cache.manager.StateListener;
import app.cache.manager.TeardownDelayTask;
import app.cache.manager.VpnServiceCallbacks;
import app.cache.manager.WifiBondingManager;
import app.cache.manager.WifiCommandListener;
import app.di.vpn.NetworkTestState;
import app.di.vpn.PacketFactory;
import app.di.vpn.SafeDnsRetryTask;
import app.cache.vpn.startup.ForegroundVpnStarter;
import app.cache.vpn.startup.VpnServiceLifecycle;
import app.cache.vpn.startup.VpnStartupHandler;
import app.channelserver.ChannelServerWorker;
import app.channelserver.ServerConfig;
import app.channelserver.ServerHolder;
import app.channelserver.SocketManager;
import app.channelserver.TcpServer;
import app.account.ServiceDescriptor;
import app.client.Repositories;
import app.client.util.ClientUtils;
import data.node.JsonParser;
import app.agent.CacheTuner;
import app.agent.TelephonyDeviceInfo;
import app.agent.PreferenceStore;
import app.agent.ProblemReportSender;
import app.agent.ReportFileProvider;
import app.agent.ResponseListener;
import app.agent.UsageTracker;
import datausage.store.BlacklistDao;
import app.network.captiveprobe.BufferChunk;
import app.network.captiveprobe.ClientHandler;
import app.network.captiveprobe.DcpAddressState;
import app.network.captiveprobe.DcpTestCallback;
import app.proxy.PlatformProcReader;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.ProxyServer;
import app.network.captiveprobe.RequestRouter;
import app.network.captiveprobe.SessionListener;
import app.packet.ip.IpPacket;
import app.packet.ip.Packet;
import app.packet.PacketHooks;
import app.network.tcpip.packet.TcpHeader;
import app.account.match.AccountMatcher;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * The service is also the Runnable of the tunnel read thread: startThread passes this object to a
 * new Thread, so run() further down is the packet read loop, not a general task.
 */
public abstract class BaseVpnCacheService extends VpnService implements SocketManager, WifiCommandListener,
		VpnController, Callback<MoboConfig>,
		SharedPreferences.OnSharedPreferenceChangeListener, Runnable {

	/**
	 * Pause controller bound to this service. Its decision function says whether a teardown should
	 * be held back: true only when state is 4, the path manager reports compressing, and the
	 * packet manager's minimum idle time is below the configured bonding-pause idle threshold.
	 */
	public class BondingPauseTunnelStateController extends BondingPauseController {

		public BondingPauseTunnelStateController() {
			super(
					LOGGER,
					new BondingPauseController.Host() {
					}, new BondingPauseSupport.SessionTeardown(BaseVpnCacheService.this),
					new Transformer<Void, Boolean>() {
						// The VpnConfig object is fetched once, when the controller is built, and
						// the same object is consulted on every evaluation.
						public GlobalConfig.VpnConfig vpnConfig = MoboConfigInstance.get().getGlobal().getVpn();
						@Override
						public Boolean func(Void arg) {
							// Example: state 4, compressing, a threshold of 5000 ms and a minimum
							// idle time of 1200 ms give true. A null packet manager, or a
							// NotFoundException from getMinIdleTime, leaves the answer false, so
							// the teardown is not delayed.
							boolean shouldPauseNow = false;
							if (state == 4 && pathManager.isCompressing()) {
								boolean idleAfterXSeconds = false;
								try {
									idleAfterXSeconds = pManager != null
											&&
											pManager.getMinIdleTime() <
											vpnConfig.getBondingPauseNetworkIdleMS();
								} catch (NotFoundException e) {
								}
								if (idleAfterXSeconds) {
									shouldPauseNow = true;
								}
							}
							return shouldPauseNow;
						}
	            }
			);
		}

	}

	/**
	 * Wraps the application context so the notification text transformer built in onCreate can
	 * reach it each time the transformer is called later.
	 */
	public class ContextHolder {
		public Context appContext;

		public ContextHolder(Context appContext) {
			this.appContext = appContext;
		}
	}

	/**
	 * Service type used when the app may run in the foreground. It holds the service through a
	 * weak reference and routes start, start-command and stop calls to the service's Impl methods.
	 */
	public static class MoboForegroundServiceType implements VpnServiceLifecycle {
		public final WeakReference<BaseVpnCacheService> serviceRef;

		public MoboForegroundServiceType(BaseVpnCacheService serviceRef) {
			this.serviceRef = new WeakReference<>(serviceRef);
		}

		/**
		 * Throws IllegalStateException while ConnectivityPoller.registered is still null. Callers
		 * such as onDestroy, onRevoke, pause and handleStartCommand therefore depend on that flag
		 * being set first.
		 */
		public boolean needsForeground() {
			// have the job service running without a notification if it exists,
			// otherwise need to stay in the f/g
			Boolean registered = ConnectivityPoller.registered;
			if (registered == null) {
				throw new IllegalStateException("Not initialized");
			}
			boolean needsForeground = !registered;
			LOGGER.info("Need f/g for ConnJob: {}", needsForeground);
			return needsForeground;
		}

		/**
		 * Goes through stopOnly, which marks the stop as self-initiated before calling stopSelf.
		 * Does nothing if the service object has already been collected.
		 */
		public void stopForegroundService() {
			LOGGER.warn("Stopping f/g service...");
			final BaseVpnCacheService instance = serviceRef.get();
			if (instance != null) {
				instance.stopOnly();
			}
		}

		/**
		 * Always returns START_STICKY. When onStartCommandImpl reports that nothing started
		 * (ENABLED preference off) and no foreground is needed, the service is stopped right away
		 * instead of lingering.
		 */
		@Override
		public int handleStartCommand(Intent intent, int flags, int startId) {
			final BaseVpnCacheService instance = serviceRef.get();
			boolean didStart = instance.onStartCommandImpl(intent, flags, startId);
			if (!didStart && !needsForeground()) {
				stopForegroundService();
			}
			return START_STICKY;
		}

		/**
		 * Forwards to startImpl, which opens the local proxy server and queues the first
		 * establish.
		 */
		@Override
		public void start() {
			final BaseVpnCacheService instance = serviceRef.get();
			instance.startImpl();
		}
	}

	/**
	 * Carries the resume flag and optional reason of a pause through the bonding pause controller.
	 * force goes to the parent result, and pauseImpl reads the inherited deferred flag to decide
	 * whether a delay is allowed.
	 */
	public static class PauseRequest extends BondingPauseController.PauseState.PauseResult {
		public final boolean resume;
		public final String reason;

		public PauseRequest(boolean resume, String reason, boolean force) {
			super(force);
			this.resume = resume;
			this.reason = reason;
		}

	}

	/** The pause request that TeardownDelayTask runs later; session is the resume flag. */
	public static class TeardownRequest extends PauseRequest {
		public final boolean session;

		public TeardownRequest(boolean resume, String reason, boolean force) {
			super(resume, reason, force);
			this.session = resume;
		}
	}

	public static class BondingPauseSupport {
		/** The bonding session of the pause controller: tears down the service it belongs to. */
		public static class SessionTeardown implements BondingPauseController.PauseState {
			public final BaseVpnCacheService service;

			public SessionTeardown(BaseVpnCacheService service) {
				this.service = service;
			}
		}
	}

	// constants
	public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(BaseVpnCacheService.class.getSimpleName());
	public static final int SERVICE_START_TYPE = 1;
	/**
	 * The tunnel's own IPv4 address, added with prefix 32 in establish. getValidAddress rejects
	 * it, so the VPN interface is not counted as a usable network.
	 */
	public static final String VPN_ADDRESSv4 = "10.8.0.1";
	/**
	 * The tunnel's IPv6 address, added with prefix 64. getValidAddress also uses the whole string
	 * as a prefix, so an address such as fd12:3456:789a:1::10 that begins with it is treated as
	 * the VPN's own.
	 */
	public static final String VPN_ADDRESSv6 = "fd12:3456:789a:1::1";
	/**
	 * Addresses starting with this 6to4 prefix are rejected by getValidAddress, compared
	 * case-insensitively.
	 */
	public static final String VPN_6TO4_ADDRESS = "2002:";

	/**
	 * Used by establish when the system reports no DNS servers, and as primaryDns when none of the
	 * reported servers is IPv4.
	 */
	public static final String DEFAULT_DNS = "8.8.8.8";
	public final String DNS_IGNORE = "0.0.0.0";
	/**
	 * Counts 'Invalid argument' write failures across all instances. write resets it after a
	 * successful header-plus-payload write and requests a restart once it passes 20.
	 */
	private static int writeErrors;

	public static final int RESTART_CODE = 1;

	private static final long LARGEMEM_RAM_MIN = 1024L*1024*(-1024); // Minus 1GB

	private static final int LARGEMEM_MTU_SIZE = 8*1024;
	private static final int LARGEMEM_PROXYBUFFER_SIZE = 16*1024;

	private static final String PCAP_FILENAME = "packets.pcap";

	/**
	 * Numbers the read threads VpnServer-0, VpnServer-1 and so on, across the whole process.
	 */
	private static final AtomicInteger COUNT = new AtomicInteger();

	// static variables
	private static ExecutorService taskExecutor;
	/**
	 * Guards only the check-and-create of the static executor; the submit call itself happens
	 * outside the lock.
	 */
	private static final Object executorLock = new Object();

	@Inject
	public ValroVoMarker activationHandler;

	@Inject
	public Repositories dataUsageFactory;

	@Inject
	public CacheTuner bitrateManager;

	@Inject
	public ConnectionStateManager cacheEngineContext;

	@Inject
	public ResultCallback dcpLauncher;

	@Inject
	public ClientController clientController;

	@Inject
	public UsageTracker connectionClassManager;

	@Inject
	public TelephonyDeviceInfo telephonyManager;

	@Inject
	public TrackingSink gpsLocation;

	@Inject
	public ConnectionDetailsManager connectionDetailsManager;

	@Inject
	public DataCompressionProxyManager dcpManager;

	@Inject
	public DcpAddressState dcpTestResults;

	@Inject
	public DcpTestCallback dcpNotificationState;

	@Inject
	public NetworkPolicy effectiveOptimizationLevel;

	@Inject
	public VpnServiceCallbacks uiHelper;

	@Inject
	public ResponseListener eventBus;

	@Inject
	public MelvinorSettings featureManager;

	// to register the welviZa service
	@Inject
	public SecurityServiceProvider broadcastReceiverFactory;

	@Inject
	public PrivacyToggle platformRestrictions;

	@Inject
	public PreferenceStore ssidPrefs;

	@Inject
	public PreferenceService moboSharedPrefs;

	@Inject
	public AbstractCacheHandler mITMState;

	@Inject
	public PlatformProcReader procReader;

	@Inject
	public ServiceDescriptor clientContext;

	@Inject
	public StateHolder startServiceWaitLock;

	@Inject
	public ProxyContext proxyPlatform;

	@Inject
	public SessionListener pathManager;

	@Inject
	public StateListener proxyServiceManager;

	@Inject
	public DormancyController statHandler;

	@Inject
	public BlacklistDao domainBlacklist;

	@Inject
	public ServiceBundle responseEventHandlerFactory;

	@Inject
	public ClientControl serviceManagerState;

	@Inject
	public ReportFileProvider prHelper;

	// variables
	public BondingPauseController tunnelStateController;

	/**
	 * Tunnel descriptor returned by Builder.establish, or null while no tunnel is up. establish
	 * uses a non-null value to decide between keeping the existing tunnel and rebuilding it.
	 */
	public ParcelFileDescriptor mInterface;
	private FileDescriptor fd;
	/**
	 * Raw descriptor number polled by isReadable in the read loop; fd wraps the same descriptor
	 * for the input and output channels.
	 */
	private int fdInt;
	private FileChannel channelIn;
	private FileChannel channelOut;
	private Thread vpnThread;

	/**
	 * Local TCP proxy server started by startImpl. establish refuses to resume while it is null,
	 * and the blacklist commands ask its workers to resolve requests.
	 */
	public TcpServer scheduler = null;
	public PhoneStateListener phoneListener = null;
	public ForegroundServiceHelper foregrounder;
	/**
	 * Set by pause command 511 to leave IPv6 out of the next establish only. establish clears it
	 * after building one tunnel.
	 */
	private boolean overrideIpv6Disabled;

	private VpnMITMBroadcastReceiver mITMBroadcastReceiver;

	/**
	 * Set by restart and read by onDestroy, which then schedules the service to start again one
	 * second later and clears the flag.
	 */
	public volatile boolean restartCalled;

	public RequestRouter requestManager;

	public Method setThreadStatsUid;

	// config values
	private boolean isVpnMetered;
	/**
	 * Service state code as returned by serviceManagerState.getCode. establish does nothing while
	 * it is 1 or 2, teardown does nothing while it is 1, and the DNS-change and bonding checks
	 * require 4.
	 */
	public int state = 1;
	public int dataDirection = -1;
	/**
	 * Starts at 5, which onPSLDataConnectionStateChanged treats as not set yet before it stores
	 * the first telephony connection state.
	 */
	public volatile int connectionState = 5;
	public ConnectionType currentConnectionType = null;
	public boolean wifiPrivacyNotificationShown = false;

	/**
	 * Counters behind getOpenSockets and the debug log lines. createChannel and
	 * incrementOpenSocket raise the first one; both close methods raise the second.
	 */
	public final AtomicInteger socketsOpened = new AtomicInteger();
	public final AtomicInteger socketsClosed = new AtomicInteger();

	private SupportedAddressFamilies supportedAddressFamilies;

	/**
	 * Held by the read loop while it hands a packet over and by asyncStopThread while it stops and
	 * clears the packet manager, so the two cannot overlap.
	 */
	private final Object packetManagerLock = new Object();
	public VpnPacketManager pManager;

	/**
	 * Recycled TLS helpers keyed by their socket channel: recycle stores them, getSession looks
	 * them up and close(Channel) removes them.
	 */
	private final ConcurrentHashMap<SocketChannel, TlsSocketHelper> dcpSessions = new ConcurrentHashMap<>();

	private BroadcastReceiver installReceiver;
	private BroadcastReceiver screenReceiver, dozeReceiver;
	private IntentFilter screenFilter, dozeFilter;
	public CacheStateReceiver stateReceiver;
	public CacheStateReceiver dcpStateReceiver;
	public BlacklistManager domainBlacklistManager;
	private WifiBondingManager.BondingListener networkInfoListener;
	private NetworkRedirectListener networkTrafficRedirectingStateChangeListener;
	public ConnectionEventHandler connectionChangeListener;
	/**
	 * Time the tunnel was last closed. establish uses it for the resume delay and sets it back to
	 * 0 once a new tunnel is up, which turns the delay check off.
	 */
	private volatile long vpnInterfaceClosedTime;

	/**
	 * Loop condition of the read thread, also checked by write and teardown; startThread sets it
	 * and asyncStopThread clears it.
	 */
	private volatile boolean isRunning = false;
	private volatile boolean isShutdownSleep = false;

	public VpnServiceLifecycle myServiceType;

	public PreferenceEventForwarder listenerAdapter;

	private ActivityManager g_activityManager;
	private ActivityManager.MemoryInfo g_memoryInfo;
	private long g_bytesWrote;
	private boolean bound = false;

	@Inject
	public JsonParser jsonParser;

	/**
	 * False from a resuming teardown until its connectivity wait has finished. establish returns
	 * early while it is false, so no new tunnel is built while the old one is still closing.
	 */
	private final AtomicBoolean resumeAllowed = new AtomicBoolean(true);

	/**
	 * Reused two-slot array for gather writes of header and payload. Only touched under
	 * outBuffersLock, so concurrent writes cannot overwrite each other's slots.
	 */
	private ByteBuffer[] outBuffers = new ByteBuffer[2];
	private final Object outBuffersLock = new Object();

	private boolean tracePackets = false;

	private final PacketWriter pcapFileManager = new PcapWriter();

	private Messenger proxyManagerService = null;

	/**
	 * Binding to the proxy manager service. On connect it keeps a Messenger and starts the proxy
	 * service manager; on disconnect it clears the binding and immediately starts and binds again.
	 */
	private ServiceConnection proxymanagerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			LOGGER.warn("onServiceConnected");

			proxyManagerService = new Messenger(binder);
			proxyServiceManager.onStart();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			LOGGER.warn("onServiceDisconnected");
			proxyManagerService = null;
			bound = false;
			startAndBindService();
		}
	};

	private Transformer<Void, Boolean> makeSafeDnsReadyFn;

	/**
	 * Three states. null means unknown and lets submitSafeDnsUpdate run; true means the web API
	 * update succeeded; false means a failure or pause command 514. isSafeDnsReady throws while
	 * the value is null.
	 */
	private Boolean safeDnsReady = null;
	private int makeSafeAttempts = 0;
	/**
	 * Upper bound on consecutive failed safe DNS update attempts before retries stop.
	 */
	private final int MAX_MAKESAFE_ATTEMPTS = 60;

	/**
	 * Current tunnel MTU, starting from the config value. initBuffers replaces it and rebuilds the
	 * buffer pool only when the computed value differs from this one.
	 */
	private int _mtu = MoboConfigInstance.get().getGlobal().getVpn().getMtu();

	// var for logging MTU
	private long g_maxMtuDown = 0;
	/**
	 * Largest single downstream write seen so far. write logs it when it grows past g_maxMtuDown,
	 * at most once every 5 seconds.
	 */
	private long g_newMtuDown = 0;
	private long g_lastMtuLog = 0;

	/**
	 * First IPv4 DNS server given to the last tunnel. onPSLDataConnectionStateChanged compares the
	 * current IPv4 server against it to detect a DNS change.
	 */
	private String primaryDns;
	/**
	 * True when the service stopped itself through stopOnly or onRevokeImpl. On Android O and
	 * later, onDestroyImpl treats a false value as a stop imposed from outside.
	 */
	public boolean selfStopped = false;
	/**
	 * Passed to clientController.setRunning by stop; stopMe sets it before stopping.
	 */
	public boolean cleanStop = true;
	/**
	 * Network test and connectivity state. establish runs its blocked-network check through it,
	 * and the connectivity callbacks keep their one-shot flags in it under its own monitor.
	 */
	private final NetworkTestState svcState = new NetworkTestState();
	/** {@code true} if a {@link PhoneStateListener} has been registered to listen
	 * for telephony events */
	private boolean phoneListenerRegistered = false;

	/**
	 * Adds a DNS server entry to the builder if the address is not empty.
	 */
	private Builder addDnsServer(final Builder builder, final String dns) {
		if (StringUtils.hasText(dns)) {
			builder.addDnsServer(dns);
			LOGGER.warn("DNS: added {}", dns);
		}
		return builder;
	}

	/**
	 * True if any one condition asks for explicit DNS servers: blacklisting on, explicit DNS
	 * preference set, SDK above 28, config always-add, or compressing. establish adds system DNS
	 * servers only when this holds and safe DNS is off.
	 */
	public boolean addDnsServers(GlobalConfig.VpnConfig vpnConfig) {
		return domainBlacklistManager.isBlacklistEnabled()
				|| moboSharedPrefs.getBoolean(MelvinorPreference.DNS_EXPLICIT)
				|| Build.VERSION.SDK_INT > 28
				|| vpnConfig.isAlwaysAddDns()
				|| pathManager.isCompressing();
	}

	/**
	 * Queues the stop on the shared executor. The task itself runs under the service monitor, so
	 * it cannot overlap establish or closeVpnFd, which are synchronized on the same object.
	 */
	private synchronized void asyncStopThread() {
		submitExecutable(new Runnable() {
			@Override
			public void run() {
				synchronized (BaseVpnCacheService.this) {
					// Clearing the flag first lets the read loop leave its while loop before the
					// join below.
					isRunning = false;
					pManager.resetAllHandlers(false);

					// Waits at most getVpnThreadWaitMS for the read thread. If it is still alive
					// afterwards, the field keeps the thread, and a later startThread treats it as
					// already running.
					if (vpnThread != null) {
						LOGGER.debug("vpnThread Waiting");
						try {
							vpnThread.join(
									MoboConfigInstance.get().getGlobal()
											.getVpnThreadWaitMS());
							if (vpnThread.isAlive()) {
								LOGGER.warn("vpnThread Timed out");
							} else {
								vpnThread = null;
								LOGGER.warn("vpnThread ended");
							}
						} catch (InterruptedException e) {
							LOGGER.warn("vpnThread join interrupted", e);
						}
					} else {
						LOGGER.warn("vpnThread already null");
					}

					// The packet manager is dropped under packetManagerLock, which the read loop
					// also holds while it hands off a packet. A packet in flight therefore
					// finishes before stop().
					synchronized (packetManagerLock) {
						if (null != pManager) {
							pManager.stop();
							pManager = null;
						}
					}

					// The tunnel descriptor is closed last, after the packet manager has been
					// stopped.
					procReader.stop();
					closeVpnFd();
				}
			}
		});
	}

	public final void broadcast(final Intent intent) {
		AccountMatcher.sendBroadcast(getApplicationContext(), intent);
	}

	/**
	 * Closes the tunnel; with mInterface already null the call does nothing. It also clears the
	 * metered flag, records the close time for establish's resume delay, reports STOPPED and
	 * resets the network test state.
	 */
	private synchronized void closeVpnFd() {
		if (mInterface != null) {
			// Detaches the bonding listener that configureUnderlyingNetworks installed, so it is
			// not left on the path manager after the tunnel has closed.
			if (networkInfoListener != null) {
				final WifiBondingManager pathManager = (WifiBondingManager) this.pathManager; // can only be set if it's a WifiBondingManager

				if (pathManager != null) {
					pathManager.bondingListener = null;
				}
			}
			try {

				LOGGER.warn("Closing VPN fd instance=" + mInterface.hashCode() + " service=" + hashCode());
				mInterface.close();
				mInterface = null;
				isVpnMetered = false;
				vpnInterfaceClosedTime = System.currentTimeMillis();
				LOGGER.debug("VPN interface closed: vpnInterfaceClosedTime={}", vpnInterfaceClosedTime);
				serviceManagerState.updateRedirectState(
						NetworkTrafficRedirectingState.STOPPED);
				svcState.reset();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Applies underlying network settings to the builder before establish. On Android 10 and later
	 * it also records the metered flag that shouldRestartForMeteredChange compares against on the
	 * next establish.
	 */
	private void configureUnderlyingNetworks(Builder builder, boolean vpnMetered) {
		final WifiBondingManager pathManager = (WifiBondingManager) this.pathManager; // can only be set if it's a WifiBondingManager
		if (Build.VERSION.SDK_INT >= 29) {
			isVpnMetered = vpnMetered;
			builder.setMetered(vpnMetered);
			LOGGER.warn("VPN: Setting metered {}", isVpnMetered);
		}
		// Pins the tunnel to the Wi-Fi network when requested; if the path manager has no Wi-Fi
		// network, the builder is left as it is.
		if (isSetUnderlyingWifiNetwork()) {
			final Network wifiNetwork = pathManager.getNetwork(ConnectionType.WIFI);
			if (wifiNetwork != null) {
				LOGGER.warn("Setting underlying network to WIFI {}", wifiNetwork);
				builder.setUnderlyingNetworks(new Network[] { wifiNetwork });
			}
		}
		// The bonding callback is created once and reused across tunnels.
		if (isUpdatingUnderlyingNetworks()) {
			if (networkInfoListener == null) {
				networkInfoListener = new BondingCallback(this);
			}

			pathManager.bondingListener = networkInfoListener;
		}
	}

	/**
	 * State 0 or 1 means not started, so full initialisation runs. Any other state means the
	 * service is already initialised, and it only resumes if the HASVPN preference is set.
	 */
	private void doVpnEnable() {
		int currentState = this.state;
		if (currentState != 0 && currentState != 1) {
			serviceManagerState.getCode(currentState);
			if (moboSharedPrefs.getBoolean(MelvinorPreference.HASVPN)) {
				resume();
			}
		} else {
			init();
		}
	}

	/**
	 * Logs every installed package name, only when the diagnostics config asks for it.
	 */
	private void dumpInstalledPackages() {
		if (MoboConfigInstance.get().getGlobal().getDiagnosticsConfig().isLogInstalledPackages()) {
			final List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
			if (packages != null) {
				for (final PackageInfo packageInfo : packages) {
					LOGGER.warn("Installed package: {}", packageInfo.packageName);
				}
			}
		}
	}

	/**
	 * Logs the link properties of every network under the given heading, only when enabled in the
	 * diagnostics config.
	 */
	@SuppressLint("MissingPermission")
    private void dumpNetworkProperties(String preamble) {
		if (MoboConfigInstance.get().getGlobal().getDiagnosticsConfig().isLogNetworkProperties()) {

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			LOGGER.warn(preamble);
			final Network[] allNetworks = connectivityManager.getAllNetworks();
			if (allNetworks != null) {
				for (final Network network : allNetworks) {
					LOGGER.warn("Network: {}: {}", network, connectivityManager.getLinkProperties(network));
				}
			}
		}
	}

	/**
	 * Checks a new tunnel from a fresh thread: it waits the configured test delay, fetches the
	 * proxy test URL, and counts the test as passed only for status 200 with
	 * ClientUtils.isResponseOk. Developer mode also shows a toast.
	 */
	private void enqueueVpnTest() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				final GlobalConfig global = MoboConfigInstance.get().getGlobal();
				try {
					Thread.sleep(global.getVpn().getVpnTestDelayMS());
				} catch (InterruptedException e) {
					LOGGER.warn("Sleep interrupted", e);
				}
				final boolean isDeveloperMode = moboSharedPrefs.isDeveloperMode();
				HttpURLConnection conn = null;
				try {
					conn = ClientUtils.openConnection(
							new URL(global.getVpn().getProxyTestUrl()),
							global.getHealthCheckTimeoutMs(),
							global.getHealthCheckTimeoutMs()
					);
					conn.getInputStream();
					final int responseCode = conn.getResponseCode();
					if (responseCode == 200 && ClientUtils.isResponseOk(conn)) {
						LOGGER.debug("VPN test: ok");
						if (isDeveloperMode) {
							uiHelper.showMessage("VPN test: OK", Toast.LENGTH_LONG);
						}
					} else {
						final String errMsg = "VPN test FAILED " + responseCode;
						LOGGER.error(errMsg);
						if (isDeveloperMode) {
							uiHelper.showMessage("VPN test: FAILED!!!", Toast.LENGTH_LONG);
						}
					}
				} catch (IOException e) {
					LOGGER.warn("Error testing vpn", e);
				} finally {
					if (conn != null) conn.disconnect();
				}
			}
		}).start();

	}

	private String findIpv4DnsEntry(final List<String> dnsServers) {

		for (String dns : dnsServers) {
			try {
				final InetAddress ipAddr = InetAddress.getByName(dns);
				if (ipAddr instanceof Inet4Address) {
					// found an ipv4 address, use that
					return dns;
				}
			} catch(java.net.UnknownHostException e) {
				LOGGER.warn("Bad DNS entry: " + dns + " " + e.toString());
			}
		}
		return null;
	}

	/**
	 * The class started, bound and stopped as the proxy manager service.
	 */
	private Class<?> getProxyManagerClass() {
		return VpnProxyManager.class;
	}

	/**
	 * Hook for subclasses, called after onStateChanged stores a new state and after a plain pause
	 * command.
	 */
	public abstract void handleState();

	/**
	 * A subclass that first needs an activity returns true from isStartActivity, and
	 * initialisation stops here.
	 */
	private void init() {

		if(isStartActivity()) {
			return;
		}
		LOGGER.warn("Initialize");
		initVpn();
	}

	/**
	 * @return {@code true} unless a subclass blocks the cache engine initialization
	 */
	public boolean beforeInitCacheEngine() {
		return true;
	}

	/**
	 * Recomputes buffer sizes and the MTU from device memory and the VPN_MTU preference before
	 * each tunnel is built.
	 */
	private void initBuffers() {
		if (g_activityManager == null) {
			g_activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			g_memoryInfo = new ActivityManager.MemoryInfo();
		}

		g_activityManager.getMemoryInfo(g_memoryInfo);
		LOGGER.warn("mem: avail={} low={} thresh={} total={}",
				g_memoryInfo.availMem,
				g_memoryInfo.lowMemory,
				g_memoryInfo.threshold,
				g_memoryInfo.totalMem);
		if (g_memoryInfo.totalMem >= LARGEMEM_RAM_MIN) {
			// Increase proxy buffer size
			if (LARGEMEM_PROXYBUFFER_SIZE > ClientHandler.READ_BUFFER_SIZE)
				ClientHandler.READ_BUFFER_SIZE = LARGEMEM_PROXYBUFFER_SIZE;
			if (LARGEMEM_PROXYBUFFER_SIZE > ClientHandler.LARGE_BUFFER_SIZE)
				ClientHandler.LARGE_BUFFER_SIZE = LARGEMEM_PROXYBUFFER_SIZE;

			// Increase MTU due capable large memory
			final String currentMTU = moboSharedPrefs.getString(MelvinorPreference.VPN_MTU);
			try {
				int mtu = Integer.parseInt(currentMTU);
				if (mtu < LARGEMEM_MTU_SIZE) {
					moboSharedPrefs.putString(MelvinorPreference.VPN_MTU, Integer.toString(LARGEMEM_MTU_SIZE));
				}
			} catch (java.lang.NumberFormatException e) {
				throw new IllegalStateException("Unexpected MTU: cur=" + currentMTU +
						" new=" + LARGEMEM_MTU_SIZE);
			}
		}

		final ByteBufferPoolConfig poolConfig = MoboConfigInstance
				.get().getGlobal().getByteBufferPoolConfig();
		int newMtu;
		// The MTU is the smaller of the preference and the proxy buffer size. Example: a
		// preference of 8192 with a 16384 buffer gives 8192; a preference that cannot be parsed
		// falls back to the config MTU.
		try {
			 newMtu = Math.min(Integer.parseInt(moboSharedPrefs.getString(MelvinorPreference.VPN_MTU)),
					ClientHandler.getBufferSize());
		} catch (Exception e) {
			LOGGER.warn("Unexpected MTU value, ignoring: " +
					moboSharedPrefs.getString(MelvinorPreference.VPN_MTU));
			newMtu = MoboConfigInstance.get().getGlobal().getVpn()
					.getMtu();
		}
		// The pool is reinitialised only on change, with the new MTU as its minimum buffer size.
		// The first callback logs memory and restarts the service with a pool-timeout message; the
		// second only logs memory.
		if (_mtu != newMtu) {
			_mtu = newMtu;
			poolConfig.setMinBufferSize(newMtu);
			ByteBufferPool.INSTANCE.initialize(
					poolConfig,
					new Callback<Void>() {
						@Override
						public void callback(Void input) {
							g_activityManager.getMemoryInfo(g_memoryInfo);
							LOGGER.warn("allocMaxTimeout: avail={} low={} thresh={} total={}",
									g_memoryInfo.availMem,
									g_memoryInfo.lowMemory,
									g_memoryInfo.threshold,
									g_memoryInfo.totalMem);
							String msg = "Timeout waiting for ByteBufferPool";
							restart(msg);
						}
					},
					new Callback<Void>() {
						@Override
						public void callback(Void input) {
							g_activityManager.getMemoryInfo(g_memoryInfo);
							LOGGER.warn("immMaxTimeout: avail={} low={} thresh={} total={}",
									g_memoryInfo.availMem,
									g_memoryInfo.lowMemory,
									g_memoryInfo.threshold,
									g_memoryInfo.totalMem);
						}
					}
			);
		}
	}

	/**
	 * Initialize safe DNS, if enabled.
	 */
	private void initSafeDns() {
		// Readiness goes back to unknown. The update function is created only when the web API is
		// enabled in config; otherwise the field keeps its earlier value.
		safeDnsReady = null;
		if (MoboConfigInstance.get().getGlobal().isUseAkamaiWebApi()) {
			// Sends the current IPv6 availability and the network from provideNetwork to the web
			// API. Returns true on success, false when the service is gone or the call fails.
			makeSafeDnsReadyFn = new Transformer<Void, Boolean>() {
				@Override
				public Boolean func(Void arg) {
					LOGGER.warn("AKAM: Safe DNS: ready={}", safeDnsReady);
					final AkamaiWebApi webApi = new AkamaiWebApi(MoboConfigInstance.get().getGlobal().getAkamaiWebApi());
					try {
						// ServiceHolder.service is cleared in onDestroyImpl, so a retry that runs
						// after the service is destroyed returns false without calling the API.
						final VpnController vpnSvc = ServiceHolder.service;
						if (vpnSvc != null) { // may be called after service has terminated
							boolean hasIpv6 = vpnSvc.getValidAddress(true).hasIpv6Address();
							webApi.updateSafeDns(true, hasIpv6, moboSharedPrefs, provideNetwork());
							makeSafeAttempts = 0;
							LOGGER.warn("AKAM: Safe DNS is ready");
							return true;
						}
					} catch (Exception e) {
						// On failure the tunnel is paused without resume and forced, and the call
						// is queued again as a new executor task. Example: the first failure
						// raises the count to 1 and retries; the 60th logs the error and stops
						// retrying.
						safeDnsReady = false;
						LOGGER.error("Error initializing Akamai web API", e);
						pause(false, true); // pause so we don't use a non-safe DNS config
						if (++makeSafeAttempts < MAX_MAKESAFE_ATTEMPTS) {
							// make this call again to try to call the iptracker again
							submitExecutable(new SafeDnsRetryTask(this));
						} else {
							LOGGER.error("Unable to call IPtracker after {} attempts", makeSafeAttempts);
						}
					}
					return false;
				}
			};
		}
	}

	/**
	 * Initialises on the executor: state becomes code 3, then start() runs only if the subclass
	 * allows it, the client is not disabled by preference, and clientController.initialize
	 * succeeds.
	 */
	private void initVpn() {

		this.submitExecutable(
				new Runnable() {
					@Override
					public void run() {
						state = serviceManagerState.getCode(3);
						try {
							if (beforeInitCacheEngine()) {
								if (!moboSharedPrefs.getBoolean(MelvinorPreference.MMC_CLIENT_DISABLED)) {
									if (clientController.initialize(
											statHandler,
											BaseVpnCacheService.this.getSimpleCallbackAPI(),
											null, null, android.os.Process.myPid()
									)) {
										BaseVpnCacheService.this.start();
									}
								}
							}
						} catch (Exception e) {
							LOGGER.error("Error in initVpn thread", e);
						}
					}
				}
		);
	}

	/**
	 * Pins to Wi-Fi from API 22 when either optimisation is off below API 29 or the
	 * SET_UNDERLYING_NETWORK preference is on.
	 */
	private boolean isSetUnderlyingWifiNetwork() {
		return Build.VERSION.SDK_INT >= 22 &&
				((!featureManager.isOptimizationFeatureEnabled() && Build.VERSION.SDK_INT < 29) ||
				moboSharedPrefs.getBoolean(MelvinorPreference.SET_UNDERLYING_NETWORK));
	}

	/**
	 * Dynamic updates need optimisation on, the same preference and API 22 or later; this and the
	 * Wi-Fi pin can both hold at once.
	 */
	private boolean isUpdatingUnderlyingNetworks() {
		return featureManager.isOptimizationFeatureEnabled() &&
				moboSharedPrefs.getBoolean(MelvinorPreference.SET_UNDERLYING_NETWORK) &&
				Build.VERSION.SDK_INT >= 22;
	}

	/**
	 * Both the HASVPN and ENABLED preferences must be true.
	 */
	public static boolean isVpnEnabled(PreferenceService preferenceService) {

		return preferenceService.getBoolean(MelvinorPreference.HASVPN) && preferenceService.getBoolean(MelvinorPreference.ENABLED);
	}

	/**
	 * Opening the capture file again from onSharedPreferenceChanged targets the same path under
	 * the user log directory.
	 */
	private File makePcapFile() {
		return new File(MoboPaths.USER_DIR + "logs", PCAP_FILENAME);
	}

	/**
	 * A request id means the blocked request came through the proxy server, so the first worker
	 * that recognises the id resolves it as denied. Without one, the current packet manager's DNS
	 * router blocks the domain.
	 */
	private void onBlacklistCancel(final String domainName, final Integer requestId) {
		if (requestId != null) {
			ChannelServerWorker[] workers = this.scheduler.workers;
			if (workers != null) {
				for (ChannelServerWorker p : workers) {
					if (p.resolveBlockedDomain(requestId, false, domainName)) {
						break;
					}
				}
			}
		} else {
			// pass to normal packet manager
			final VpnPacketManager packetManager = this.pManager;
			synchronized (packetManager) {
				final DnsService dnsReader = packetManager.dnsReader;
				if (dnsReader == null) {
					VpnPacketManager.LOG.error("DNS reader null, dropping packet");
				} else {
					((DnsRouter) dnsReader).blockDomain(domainName);
				}
			}
		}
	}

	/**
	 * Mirror of onBlacklistCancel. Proxy requests are resolved as allowed by the first worker that
	 * claims the id; DNS requests get their answer sent from a new thread, together with the
	 * server-verified flag.
	 */
	private void onBlacklistProceed(final String domainName, final boolean serverVerified, final Integer requestId) {
		if (requestId != null) {
			ChannelServerWorker[] workers = this.scheduler.workers;
			if (workers != null) {
				for (ChannelServerWorker p : workers) {
					if (p.resolveBlockedDomain(requestId, true, domainName)) {
						break;
					}
				}
			}
		} else {
			// pass to normal packet manager
			final VpnPacketManager packetManager = this.pManager;
			synchronized (packetManager) {
				final DnsService dnsReader = packetManager.dnsReader;
				if (dnsReader == null) {
					VpnPacketManager.LOG.error("DNS reader null, dropping packet");
				} else {
					final DnsRouter dnsRouter = (DnsRouter) dnsReader;
					DnsRouter.LOG.warn("Allowing domain " + domainName);
					new Thread(new DnsResponseSender(dnsRouter, domainName, serverVerified)).start();
				}
			}
		}
	}

	/**
	 * Tracks moves into and out of dormancy. Example: previous DATA_ACTIVITY_INOUT and new
	 * DATA_ACTIVITY_DORMANT resets statistics and clears the active time; previous dormant and new
	 * DATA_ACTIVITY_IN sets the active time to now. The starting value -1 counts as not dormant.
	 */
	private void onPSLDataActivity(int direction) {
		if (direction == TelephonyManager.DATA_ACTIVITY_DORMANT) {
			statHandler.reset();
			if (dataDirection != TelephonyManager.DATA_ACTIVITY_DORMANT) {
				statHandler.setActiveSince(null);
				LOGGER.info("Phone State TO DORMANT!");
			}
		}
		else if (dataDirection == TelephonyManager.DATA_ACTIVITY_DORMANT) {
			statHandler.setActiveSince(new Date());
			LOGGER.info("Phone State FROM DORMANT!");
		}
		dataDirection = direction;
		if(LOGGER.isDebugEnabled()){
			StringBuilder msgBuilder = new StringBuilder(
					"PhoneStateListener ");
			msgBuilder.append("CONNECTIVITY_CHANGE");
			msgBuilder.append(", Data Activity: ");
			msgBuilder.append(AccountMatcher.dataActivityName(direction));
			String msg = msgBuilder.toString();
			LOGGER.debug(msg);
		}
	}

	/**
	 * Only DATA_CONNECTED is handled. It refreshes connection info, may show the DCP endpoint in
	 * developer mode, records the connection state, and sends command 120 when the IPv4 DNS server
	 * changed while the tunnel was running.
	 */
	private void onPSLDataConnectionStateChanged(int newConnectionState, int networkType) {
		switch (newConnectionState) {

			case TelephonyManager.DATA_CONNECTED:
				ConnectionType connType = ConnectivityUtils
						.getConnectionType(BaseVpnCacheService.this);
				// Single-element array, so getSecurityType can hand the Wi-Fi subtype back as an
				// out value.
				WifiSecuritySubType currentWifiSecurityType[] = {
						WifiSecuritySubType.NOT_APPLICABLE
				};
				final String dataConnectionType =
						AccountMatcher.dataConnectionText(newConnectionState,
						networkType);
				String securityType = dataConnectionType;
				if (connType == ConnectionType.WIFI) {
					securityType = ConnectivityUtils.getSecurityType(this,
							connType, currentWifiSecurityType, false);
				}

				// The toast appears only when setConnectionInfo reports a change, the service has
				// left state 1, developer mode is on, and either debug logging is on or the DCP
				// region is not AUTO.
				if (cacheEngineContext.setConnectionInfo(connType,
						securityType, currentWifiSecurityType[0], moboSharedPrefs, effectiveOptimizationLevel)) {
					if (this.state != 1 &&
							moboSharedPrefs.isDeveloperMode() &&
							(LOGGER.isDebugEnabled() ||
									!moboSharedPrefs.getString(MelvinorPreference.DCP_SERVER_REGION).
											equals(DcpServerRegion.AUTO.toString())
					)) {
						// only pop message when connection changes
						// and only popup if the user is in debug mode,
						// or not using auto link
						try {
							DataCompressionProxyForwardingConfig conf = dcpManager.getDcpConfig();
							StringBuilder b = new StringBuilder(
									"DCP: ");
							b.append(conf.getProxyHostname());
							b.append(":");
							b.append(conf.getProxyPort());
							b.append("\n");
							b.append(cacheEngineContext.getCurrentConnectionInfo());
							uiHelper.showMessage(b.toString(), Toast.LENGTH_LONG);
						} catch (NotFoundException e) {
							LOGGER.error(e.getMessage());
						}
					}
				}
				if (LOGGER.isDebugEnabled()) {
					StringBuilder msgBuilder = new StringBuilder(
							"PhoneStateListener ");
					msgBuilder.append("ConnectionStateChange");
					msgBuilder.append(",State: ");
					msgBuilder.append(this.state);
					msgBuilder.append(" ConnectionSubType: ");
					msgBuilder.append(cacheEngineContext.getCurrentConnectionInfo().subType);
					LOGGER.debug(msgBuilder.toString());
				}

				// Both branches end with the new value stored; the first only records that the 5
				// placeholder has been replaced.
				if (this.connectionState == 5) {
					// if net type initialization, don't pause and reset
					this.connectionState = newConnectionState;
				} else if (newConnectionState != this.connectionState) {
					this.connectionState = newConnectionState;
				}

				// if dns has changed, reset (i.e., when you roam to a new cell tower)
				String ipv4DnsEntry = findIpv4DnsEntry(ConnectivityUtils.getDnsServers(getApplicationContext()));
				if (this.state == 4) {
					if (this.primaryDns != null &&
							ipv4DnsEntry != null &&
							!ipv4DnsEntry.equals(this.primaryDns) &&
							!pathManager.isCompressing()) {
						LOGGER.debug("DNS changed: was={} now={} network={}",
								this.primaryDns,
								ipv4DnsEntry,
								cacheEngineContext.getCurrentConnectionInfo());
						this.primaryDns = null; // only restart once
						if (moboSharedPrefs.isDeveloperMode()) {
							final Context context = getApplicationContext();
							final String msg = "DNS restart: was=" +
									primaryDns + " now=" + ipv4DnsEntry +
									"\n" + cacheEngineContext.getCurrentConnectionInfo();
							NotificationOverlayManager.showToast(context, msg, Toast.LENGTH_LONG);
						}
						ServiceManager.sendCommand(getApplicationContext(), 120);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Helper to call {@link VpnService#prepare(Context)}.
	 *
	 * @return an {@link Intent} to launch an {@link
	 * android.app.Activity} for a result if the VPN needs to be activated
	 * @throws VpnRunningException if another vpn is running
	 */
	public static Intent prepareVpn(final Context context, final NetworkTrafficRedirectingState redirectState)
			throws VpnRunningException {
		return prepareVpn(context, redirectState, false);
	}

	/**
	 * Helper to call {@link VpnService#prepare(Context)}.
	 *
	 * @param forceStart skip the check for a vpn established by another application
	 * @throws VpnRunningException if another vpn is running and {@code forceStart} is false
	 */
	public static Intent prepareVpn(final Context context, final NetworkTrafficRedirectingState redirectState, boolean forceStart) throws VpnRunningException {
		// VpnService.prepare returns null when this app already holds VPN consent, so a null
		// result means no consent activity is needed.
		Intent intent = null;
		if (forceStart || AccountMatcher.isNoOtherVpn(context, LOGGER, redirectState)) {
			intent = VpnService.prepare(context);
		} else {
			throw new VpnRunningException("a vpn has already been established by another application");
		}
		return intent;
	}

	/**
	 * Network handed to the web API: the cellular network while on Wi-Fi with compression,
	 * otherwise null. A missing cellular network also yields null.
	 */
	private Network provideNetwork() {
		if (connectionDetailsManager.currentType == ConnectionType.WIFI
				&& pathManager.isCompressing()) {
			try {
				Network cellularNetwork = ConnectivityUtils.getNetwork(
						getApplicationContext(), ConnectionType.CELLULAR);
				return cellularNetwork;
			} catch (NotFoundException e) {
				LOGGER.warn("Unable to get cellular network");
			}
		}
		return null;
	}

	/**
	 * Unknown-host errors while applying the blacklist config are logged, not thrown, so callers
	 * from config updates and package events carry on.
	 */
	private void refreshDomainBlacklistConfiguration(MoboConfig config, BlacklistDao blacklistDao) {
		try {
			domainBlacklistManager.applyConfig(moboSharedPrefs, config, blacklistDao);
		} catch (UnknownHostException e) {
			LOGGER.error("Error configuring Domain Blacklisting", e);
		}
	}

	/**
	 * Registers for doze, power-save and power-save allowlist changes; startImpl calls it only
	 * while dozeReceiver is still null.
	 */
	@TargetApi(23)
	private void registerPowerManagerReceiver() {
		dozeFilter = new IntentFilter();
		dozeFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		dozeFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
		dozeFilter.addAction("android.os.action.POWER_SAVE_WHITELIST_CHANGED");

		dozeReceiver = CacheUtilities.makePowerManagerReceiver(LOGGER);
		registerReceiver(dozeReceiver, dozeFilter);
	}

    /**
     * Subclass-chosen preference that records whether this service has a VPN. It is cleared when
     * establish fails or the VPN is revoked.
     */
    abstract public MelvinorPreference getPrefHasVpn();

	/**
	 * Parks a TLS helper for reuse. Interest ops go to 0 so the selector stops reporting events
	 * for it, and the helper is stored by its channel; if the key was already cancelled, the
	 * helper is discarded instead.
	 */
	@Override
	public void recycle(TlsSocketHelper session) {
		if (session != null) {
			final SelectionKey selectionKey = session.selectionKey;
			if (selectionKey != null) {
				try {
					selectionKey.interestOps(0);
				} catch (CancelledKeyException e) {
					LOGGER.warn("Cancelled key, discarding secureio session");
					return;
				}
			}
			if (LOGGER.isDebugEnabled()) {
				StringBuilder b = new StringBuilder(
						"Recycling ssl: ");
				b.append(session.hostName);

				LOGGER.debug(b.toString());
			}
			if (selectionKey != null) {
				dcpSessions.put((SocketChannel) selectionKey.channel(), session);
			}
		}
	}

	/**
	 * Posts a problem report from a new thread. params is JSON parsed into report parameters,
	 * sockets opened by the sender are protected from the tunnel, and the result name goes to
	 * LAST_PR_RESULT. Failures are only logged.
	 */
	private void sendPrAsync(final String params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final ProblemReportSender.ReportParams reportParams =
							jsonParser.getAs(params,
									ProblemReportSender.ReportParams.class);
					final SupportRequestDialog.PostResult prResult =
							ProblemReportSender.postReport(
									reportParams,
									moboSharedPrefs.getString(MelvinorPreference.MMC_OWNER_GUID),
									moboSharedPrefs.getString(MelvinorPreference.MMC_AGENT_GUID),
									moboSharedPrefs,
									null,
									new Callback<Socket>() {
										@Override
										public void callback(Socket input) {
											protectSocket(input);
										}
									},
									false
							);
					moboSharedPrefs.putString(MelvinorPreference.LAST_PR_RESULT, prResult.name());
				} catch (Exception e) {
					LOGGER.error(new StringBuilder(
							"Unable to send PR: ").
							append(e.getMessage()).toString());
				}
			}
		}).start();
	}

	/**
	 * Only a change from metered to unmetered asks for a restart. Example: stored true and now
	 * false returns true; false to true returns false.
	 */
	private boolean shouldRestartForMeteredChange(boolean vpnMetered) {
		if (isVpnMetered && !vpnMetered) {
			LOGGER.warn("Vpn metered: {} -> {}, restarting", isVpnMetered, vpnMetered);
			return true;
		}
		return false;
	}

	/**
	 * Always (re)starts the proxy manager service, but binds only when not already bound.
	 */
	private void startAndBindService() {
		Intent intent;
		intent = startProxyManagerService();

		if (!bound) {
			LOGGER.warn("binding to service");

			bound = bindService(intent, proxymanagerServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private Intent startProxyManagerService() {
		Intent intent = new Intent(BaseVpnCacheService.this, getProxyManagerClass());
		startService(intent);
		return intent;
	}

	/**
	 * Starts the read loop at most once per running period, reusing a packet manager that already
	 * exists.
	 */
	private synchronized void startThread() {
		if (!isRunning) {
			isRunning = true;

			procReader.start();
			if (null == pManager) {
				pManager = new VpnPacketManagerImpl(
						this,
						proxyPlatform,
						this,
						requestManager,
						scheduler,
						null,
						MoboConfigInstance.get().getGlobal(),
						pathManager,
						uiHelper
				);
			}
			pManager.start();
			final String vpnThreadName = "VpnServer-" + COUNT.getAndIncrement();
			// A leftover read thread, one that did not end within the join timeout, either throws
			// when THROW_RUNTIME_EXCEPTION is set or ends the whole process with System.exit.
			if (vpnThread != null) {
				if (proxyPlatform.getDispatcher().getBoolean(MelvinorPreference.THROW_RUNTIME_EXCEPTION)) {
					throw new IllegalStateException("vpnThread already running!");
				}
				LOGGER.warn("vpnThread already running, restarting");
				System.exit(-1);
			}

			// As a daemon thread it will not keep the process alive; maximum priority favours it
			// when reading tunnel packets.
			vpnThread = new Thread(this, vpnThreadName);

			vpnThread.setDaemon(true);
			vpnThread.setPriority(Thread.MAX_PRIORITY);
			vpnThread.start();
			LOGGER.warn("Started " + vpnThreadName);
		}
	}

	private void stopProxyManagerService() {
		Intent intent = new Intent(BaseVpnCacheService.this, getProxyManagerClass());
		stopService(intent);
	}

	/**
	 * All tasks share one static single-thread executor, so they run one at a time in submission
	 * order; it is recreated when shut down or terminated. Submit errors are logged and that task
	 * is dropped.
	 */
	private void submitExecutable(Runnable command){
		LOGGER.warn("submitExecutable");

		synchronized(executorLock) {
			if (taskExecutor == null || taskExecutor.isShutdown()
					|| taskExecutor.isTerminated()) {
				LOGGER.warn("taskExecutor reInstantiating");
				taskExecutor = Executors.newSingleThreadExecutor();
			}
		}
		try {
			taskExecutor.submit(command);
		} catch (Exception e) {
			LOGGER.error("taskExecutor submit: ", e);
		}
	}

	/**
	 * The capture methods do nothing unless tracing is on. A write error is logged, and the packet
	 * continues on its way.
	 */
	public void capture(IpPacket packet, ByteBuffer extra) {
		if (!tracePackets) {
			return;
		}
		try {
			((PcapWriter) pcapFileManager).writePacket(packet, extra);
		} catch (IOException e) {
			LOGGER.warn("Error writing to pcap file", e);
		}
	}

	@Override
	public void capture(Packet packet, TCPPacket tcpPacket) {
		if (!tracePackets) {
			return;
		}
		try {
			((PcapWriter) pcapFileManager).writeTcpPacket(packet, tcpPacket);
		} catch (IOException e) {
			LOGGER.error("Error writing to pcap file", e);
		}
	}

	@Override
	public void capture(Packet packet, ByteBuffer buffer) {
		if (!tracePackets) {
			return;
		}
		try {
			((PcapWriter) pcapFileManager).writeUdpPacket(packet, buffer);
		} catch (IOException e) {
			LOGGER.error("Error writing to pcap file", e);
		}
	}

	/**
	 * Removes any recycled TLS session for a socket channel, then closes the channel and counts it
	 * only if it was still open.
	 */
	@Override
	public void close(Channel channel) {
		if(channel != null) {
			if (channel instanceof SocketChannel && dcpSessions.remove((SocketChannel) channel) != null) {
				LOGGER.debug("Removed dcpSession");
			}
			try {
				if (channel.isOpen()) {
					channel.close();
					socketsClosed.incrementAndGet();
					LOGGER.debug("Closed channel: {}", channel);
				}
				if (LOGGER.isDebugEnabled()) {
					int soc = socketsOpened.get();
					int scl = socketsClosed.get();
					LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", soc, scl, soc-scl));
				}
			} catch (IOException e) {
				LOGGER.error("Could not close.", e);
			}
		}
	}

	/**
	 * Unlike close(Channel), it counts the close without first checking isOpen.
	 */
	@Override
	public void close(DatagramChannel channel) {
		if (channel != null) {
			try {
				channel.close();
				socketsClosed.incrementAndGet();
				if (LOGGER.isDebugEnabled()) {
					int soc = socketsOpened.get();
					int scl = socketsClosed.get();
					LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", soc, scl, soc-scl));
				}
			} catch (IOException e) {
				LOGGER.error("Could not close.", e);
			}
		}
	}

	/**
	 * Creates every proxied TCP socket: protected so its own traffic leaves outside the tunnel,
	 * and non-blocking. A SocketException requests a restart with a too-many-files message, and
	 * the caller gets back null if opening failed.
	 */
	@Override
	@SuppressLint("DefaultLocale")
	public SocketChannel createChannel() throws IOException {
		SocketChannel socketChannel = null;
		try {
			socketChannel = SocketChannel.open();
			socketsOpened.incrementAndGet();
			if (LOGGER.isDebugEnabled()) {
				int soc = socketsOpened.get();
				int scl = socketsClosed.get();
				LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", soc, scl, soc-scl));
			}
			protect(socketChannel.socket());
			socketChannel.configureBlocking(false);
		} catch (SocketException e) {
			int soc = socketsOpened.get();
			int scl = socketsClosed.get();
			String msg = String.format("Sockets open %d, closed %d, diff %d", soc, scl, soc-scl);
			LOGGER.error(msg);
			restart("Too many files open");
		}

		return socketChannel;
	}

	/**
	 * Builds the DNS router for the packet manager. With safe DNS on, upstream servers come from
	 * the four stored safe DNS preferences; otherwise the list holds only the given target. The
	 * router is then registered as an observer of the path manager.
	 */
	@Override
	public DnsService createDNSReader(InetSocketAddress proxySocketAddress,
			InetSocketAddress targetSocketAddress) {
		LinkedList<InetSocketAddress> safeDnsList = null;
		if (moboSharedPrefs.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS)) {
			safeDnsList = new LinkedList<>();
			DnsRouter.addExplicitDns(moboSharedPrefs.getString(MelvinorPreference.DNS_PRIMARY_DNS_IP), safeDnsList);
			DnsRouter.addExplicitDns(moboSharedPrefs.getString(MelvinorPreference.DNS_SECONDARY_DNS_IP), safeDnsList);
			DnsRouter.addExplicitDns(moboSharedPrefs.getString(MelvinorPreference.DNS_PRIMARY_DNS_IP6), safeDnsList);
			DnsRouter.addExplicitDns(moboSharedPrefs.getString(MelvinorPreference.DNS_SECONDARY_DNS_IP6), safeDnsList);
		}
		if (safeDnsList == null) {
			safeDnsList = new LinkedList<>();
			safeDnsList.add(targetSocketAddress);
		}
		final DnsRouter dnsRouter = new DnsRouter(
				8192,
				proxySocketAddress,
				safeDnsList,
				moboSharedPrefs.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS),
				this,
				this,
				proxyPlatform,
				pathManager,
				domainBlacklistManager,
				statHandler,
				cacheEngineContext,
				uiHelper,
				clientController,
				featureManager
		);
		pathManager.addObserver(dnsRouter);
		return dnsRouter;
	}

	/**
	 * Protected like createChannel, with the caller choosing the blocking mode. A SocketException
	 * requests a restart and is rethrown.
	 */
	@Override
	@SuppressLint("DefaultLocale")
	public DatagramChannel createDatagramChannel(boolean block) throws IOException {
		try {
			DatagramChannel d = DatagramChannel.open();
			if (LOGGER.isDebugEnabled()) {
				int soc = socketsOpened.get();
				int scl = socketsClosed.get();
				LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", soc, scl, soc-scl));
			}
			protect(d.socket());
			d.configureBlocking(block);
			return d;
		} catch (SocketException e) {
			int soc = socketsOpened.get();
			int scl = socketsClosed.get();
			final String errMsg = String.format(
					"Sockets open %d, closed %d, diff %d", soc, scl, soc-scl);
			LOGGER.error(errMsg, e);
			restart("Too many files open");
			throw e;
		}
	}

	@Override
	public UdpReader createUDPReader(InetSocketAddress localAddress, InetSocketAddress targetDnsServer) {
		return new UDPChannelReader(
				8192,
				localAddress,
				targetDnsServer,
				this,
				UDPChannelReader.getDefault(),
				this,
				statHandler,
				cacheEngineContext,
				proxyPlatform,
				null);
	}

	/**
	 * Builds or refreshes the tunnel. In order: an optional resume delay after a recent close, the
	 * resumeAllowed gate, a one-time blocked-network test, state checks, address discovery, checks
	 * on an existing tunnel, safe DNS readiness, then builder setup, establish and the read
	 * thread. Being synchronized keeps it apart from closeVpnFd and the stop task.
	 */
	public synchronized void establish() {

		final Context context = getApplicationContext();
		final GlobalConfig.VpnConfig vpnConfig = MoboConfigInstance.get().getGlobal().getVpn();
		// Example: with a 1000 ms resume delay and a tunnel closed 300 ms ago, a thread sleeps 700
		// ms and sends command 114, which onCommand turns into resume. This call returns without
		// building anything.
		final boolean resumeDelay = vpnConfig.shouldUseResumeDelay(Build.MODEL);
		if (resumeDelay && vpnInterfaceClosedTime > 0) {
			final long diff = System.currentTimeMillis() - vpnInterfaceClosedTime;
			if (diff < vpnConfig.getResumeAfterExitDelayMS()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						final long sleepTime = vpnConfig.getResumeAfterExitDelayMS() - diff;
						try {
							LOGGER.warn("Wait to resume {}", sleepTime);
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
						}
						ServiceManager.sendCommand(context, 114);
					}
				}).start();
				return;
			}
		}
		if (!resumeAllowed.get()) {
			LOGGER.warn("Resume not yet allowed, returning");
			return;
		}
		ConnectivityUtils.logNetworkProperties(this, "resume start");

		// Only the caller that moves the test state from 0 to 3 runs the check. Its callback
		// pauses on a blocked network or calls resume again on an open one. While the state is 3
		// callers return, and state 2 pauses.
		if (svcState.testState().compareAndSet(0, 3)) {
			LOGGER.debug("resume: testing {} network", svcState.describe());
			this.serviceManagerState.checkStatus(new Callback<Boolean>() {
				@Override
				public void callback(Boolean blocked) {
					if (blocked != null && blocked) {
						String msg = "Network blocked, disabling VPN";
						LOGGER.error("resume: " + msg);
						svcState.resultState.set(2);
						if (Assertions.DEBUG) {
							// Toasts at most once every 10 seconds, and only in debug builds.
							if (svcState.lastChangeTime < System.currentTimeMillis() - 10000) {
								NotificationOverlayManager.showToast(context, msg, Toast.LENGTH_SHORT);
								svcState.lastChangeTime = System.currentTimeMillis();
							}
						}
						pause(false);
					} else {
						LOGGER.debug("resume: Network ok, resuming VPN");
						svcState.resultState.set(1);
						resume();
					}
				}
			});
			return;
		} else if (svcState.testState().get() == 3) {
			LOGGER.warn("resume: Waiting for network test result, delaying resume");
			return;
		} else if (svcState.testState().get() == 2) {
			LOGGER.error("resume: Network blocked, disabling VPN");
			LOGGER.warn("Must pause: step={}", 2);
			pause(false);
			return;
		} else {
			LOGGER.debug("resume: networkTesting {}", svcState.testState().get());
		}
		// State 1 or 2, or no proxy server yet, means start has not completed, so there is nothing
		// to resume into.
		if (state == 1 || state == 2 || scheduler == null) {
			LOGGER.warn("Not started, not resuming, state=" + state + ", scheduler=" + scheduler);
			return;
		}
		// When isChangeAllowed returns true for ESTABLISHING_VPN, the service is paused instead of
		// building a tunnel.
		if (serviceManagerState.isChangeAllowed(
				Constants.StateChangeReason.ESTABLISHING_VPN)) {
			LOGGER.warn("Paused, not resuming");
			LOGGER.warn("Must pause: step={}", 4);
			pause(false);
			return;
		}
		// Finding no usable IPv4 or IPv6 address leads to the final else, which pauses without
		// resume.
		final VpnController.ValidAddress hasValidAddress = getValidAddress(true);
		if (hasValidAddress.hasAnyAddress()) {

			// Leaves another app's VPN in place instead of taking it over.
			if (!AccountMatcher.isNoOtherVpn(context, LOGGER,
					serviceManagerState.getRedirectState())) {
				LOGGER.warn("not taking over another vpn");
				return;
			}
			final boolean expectingIpv6 = hasValidAddress.hasIpv6Address();

			// The new families keep the previous active-route flags, so the comparison below sees
			// both what is available now and what the last tunnel actually routed.
			final SupportedAddressFamilies prevSupported = this.supportedAddressFamilies;
			this.supportedAddressFamilies = new SupportedAddressFamilies(hasValidAddress.hasIpv4Address(),
					hasValidAddress.hasIpv6Address(), prevSupported == null ? false : prevSupported.getIpv4Active(), prevSupported == null ? false : prevSupported.getIpv6Active());

			boolean vpnMetered = ConnectivityUtils.isMetered(getApplicationContext(),
					connectionDetailsManager.getConnectionType());
			// If there is an existing VPN established and the IPv6 address
			// was removed or replaced, restart it
			if (mInterface != null) {
				// With a tunnel already up, it is rebuilt (forced pause with resume) only when the
				// previous families report isBetterThan the new ones or the network turned
				// unmetered. Otherwise state goes back to 4 and the tunnel is kept.
				final boolean mustRestart = shouldRestartForMeteredChange(vpnMetered);
				final boolean activeENodeBDetected = prevSupported != null
						&& prevSupported.isBetterThan(this.supportedAddressFamilies);
				if (activeENodeBDetected) {
					LOGGER.warn("IPv6 address, was={} (ipv4route={}, ipv6route={}), now={} pause/resuming",
							prevSupported,
							prevSupported.getIpv4Active(),
							prevSupported.getIpv6Active(),
							this.supportedAddressFamilies);
				} else {
					LOGGER.warn("IPv6 address, was={} (ipv4route={}, ipv6route={}), now={}, skipping pause/resume",
							prevSupported,
							prevSupported.getIpv4Active(),
							prevSupported.getIpv6Active(),
							this.supportedAddressFamilies);
				}
				// Moving onto or off Wi-Fi clears the explicit-DNS preference, but only while
				// blacklisting or explicit DNS is in use; currentConnectionType is updated only in
				// that case.
				if (domainBlacklistManager.isBlacklistEnabled() || moboSharedPrefs.getBoolean(MelvinorPreference.DNS_EXPLICIT)) {
					final ConnectionType type = connectionDetailsManager.getConnectionType();
					if (type != currentConnectionType) {
						if (type == ConnectionType.WIFI || currentConnectionType == ConnectionType.WIFI) {
							// explicit DNS set on WIFI should be cleared
							if (moboSharedPrefs.getBoolean(MelvinorPreference.DNS_EXPLICIT)) {
								LOGGER.warn("removing Explicit dns");
								moboSharedPrefs.putBoolean(MelvinorPreference.DNS_EXPLICIT, false);
							}
						}
					}
					currentConnectionType = type;
				}
				if (activeENodeBDetected || mustRestart) {
					pause(true, true);
					return;
				} else {
					// not changed, continue as is
					LOGGER.warn("Already resumed");
					foregrounder.initialize(context, moboSharedPrefs);
					this.state = serviceManagerState.getCode(4);
					return;
				}
			}
			// Waits for safe DNS only when an update could be submitted. With safeDnsReady already
			// false, submitSafeDnsUpdate declines, and the tunnel is built anyway.
			if (
					moboSharedPrefs.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS) &&
					(safeDnsReady == null || !safeDnsReady)
					&& submitSafeDnsUpdate()
			) {
				LOGGER.warn("Safe DNS enabled but not ready, not resuming");
				return;
			}
			// Buffer sizes and _mtu are refreshed before the builder reads _mtu.
			initBuffers();

			final String hostIp = VPN_ADDRESSv4;
			LOGGER.warn("Resume: {} mtu={}", hostIp, _mtu);
			Builder builder = new Builder();
			builder.setMtu(_mtu);
			builder.addAddress(hostIp, 32);
			builder.addRoute("0.0.0.0", 0);
			configureUnderlyingNetworks(builder, vpnMetered);
			supportedAddressFamilies.setIpv4Active(true);

			// Without a configured session name, the Wi-Fi locale value, or 'Unsecured Wi-Fi' when
			// it is empty, labels the session. That happens only when no blacklist or safe DNS is
			// on, the optimisation level rejects the current connection, and Wi-Fi is connected.
			String sessionName = vpnConfig.getSessionName();
			if (sessionName == null &&
					!featureManager.isBlacklistOrSafeDnsEnabled() &&
					!effectiveOptimizationLevel.
							allowConnection(cacheEngineContext.getCurrentConnectionInfo()) &&
					ConnectivityUtils.isConnectionTypeConnected(
							getApplicationContext(), ConnectionType.WIFI)) {
				sessionName = ssidPrefs.getLocale();
				if (sessionName == null || sessionName.length() == 0) {
					sessionName = "Unsecured Wi-Fi";
				}
			}
			if (sessionName != null) builder.setSession(sessionName);
			// IPv6 needs a valid IPv6 address and no one-shot override from pause command 511. The
			// supported families record which routes this tunnel carries, for the next establish.
			if (expectingIpv6 && !overrideIpv6Disabled) {
				LOGGER.warn("Enabling IPv6: {}", VPN_ADDRESSv6);
				builder.addAddress(VPN_ADDRESSv6, 64);
				builder.addRoute("2000::", 3); // global unicast range
				supportedAddressFamilies.setIpv6Active(true);
			} else {
				supportedAddressFamilies.setIpv6Active(false);
				LOGGER.warn("Excluding IPv6 address and routes, hasIp6Address={}, overrideIpv6Disabled={}",
						hasValidAddress.hasIpv6Address(), overrideIpv6Disabled);
			}
			overrideIpv6Disabled = false; // resetting

			// The base method returns true; subclasses may override it. Packages that are not
			// installed are logged and skipped.
			if (isExcludedAppsVpnEnforced()) {
				final List<String> excludedApps = getExcludedAppsVpn();
				if (!excludedApps.isEmpty()) {
					for (final String excludedApp : excludedApps) {
						try {
							builder.addDisallowedApplication(excludedApp);
							LOGGER.warn("Excluded: " + excludedApp);
						} catch (PackageManager.NameNotFoundException e) {
							LOGGER.warn("Not excluded: " + excludedApp);
						}
					}
				}

				if (MoboConfigInstance.get().getGlobal().isExcludeSelfVpn()) {
					final String packageName = getApplicationContext().getPackageName();
					LOGGER.warn("Excluded self: " + packageName);
					try {
						builder.addDisallowedApplication(
								packageName);
					} catch (PackageManager.NameNotFoundException e) {
						LOGGER.error("Unable to add vpn exclusion", e);
					}
				}
			}
			// Temporary blacklist hosts are dropped for every new tunnel.
			domainBlacklistManager.clearTemporaryHosts();
			// Any failure in this block, such as a non-numeric DNS_SAFE_DNS_LEVEL, is logged, and
			// the tunnel is built without the DNS entries not yet added.
			try {
				// With safe DNS, only the stored servers for families the network actually has are
				// added. With no valid IPv4, for example, both IPv4 entries are skipped; empty
				// strings are skipped by addDnsServer.
				if (moboSharedPrefs.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS)) {
					// get DNS servers based on that level
					final int safeDnsLevel = Integer.parseInt(
							moboSharedPrefs.getString(MelvinorPreference.DNS_SAFE_DNS_LEVEL));
					final String dnsResult4_1 = moboSharedPrefs.getString(MelvinorPreference.DNS_PRIMARY_DNS_IP);
					final String dnsResult4_2 = moboSharedPrefs.getString(MelvinorPreference.DNS_SECONDARY_DNS_IP);
					final String dnsResult6_1 = moboSharedPrefs.getString(MelvinorPreference.DNS_PRIMARY_DNS_IP6);
					final String dnsResult6_2 = moboSharedPrefs.getString(MelvinorPreference.DNS_SECONDARY_DNS_IP6);
					LOGGER.warn("Safe DNS: level={} " +
									"primary4={} secondary4={} " +
									"primary6={} secondary6={} hasip4={} hasip6={}",
							safeDnsLevel,
							dnsResult4_1, dnsResult4_2,
							dnsResult6_1, dnsResult6_2,
							hasValidAddress.hasIpv4Address(),
							hasValidAddress.hasIpv6Address());

					// add the DNS servers to VPN
					if (hasValidAddress.hasIpv4Address()) {
						builder = addDnsServer(builder, dnsResult4_1);
						builder = addDnsServer(builder, dnsResult4_2);
					} else {
						LOGGER.debug("Network interface doesn't have IPv4, skipping IPv4 DNS");
					}
					if (hasValidAddress.hasIpv6Address()) {
						builder = addDnsServer(builder, dnsResult6_1);
						builder = addDnsServer(builder, dnsResult6_2);
					} else {
						LOGGER.debug("Network interface doesn't have IPv6, skipping IPv6 DNS");
					}
				} else if (addDnsServers(vpnConfig)) {
					final List<String> dnsServers = ConnectivityUtils.getDnsServers(getApplicationContext());
					// if there are no system dns servers, fall back to the default
					if (dnsServers.size() <= 0) {
						LOGGER.warn("No dns server found, setting default");
						builder.addDnsServer(DEFAULT_DNS);
					} else {
						// add the first ipv4 server first
						primaryDns = findIpv4DnsEntry(dnsServers);
						if (primaryDns != null) {
							LOGGER.debug("Adding first dns server: " + primaryDns);
							builder.addDnsServer(primaryDns);
							dnsServers.remove(primaryDns);
						} else {
							LOGGER.debug("Adding default dns server: " + DEFAULT_DNS);
							primaryDns = DEFAULT_DNS;
							builder.addDnsServer(DEFAULT_DNS);
						}
						for (String add : dnsServers) {
							if(add != null && !add.isEmpty()) {
								if (add.equalsIgnoreCase("0.0.0.0")) {
									continue;
								}
								builder.addDnsServer(add);
								LOGGER.debug("Added dns server: " + add);
							}
						}
					}
				}
			} catch (Exception e) {
				LOGGER.error("Error adding DNS server to VPN", e);
			}

			LOGGER.warn("is vpn revoked? " + moboSharedPrefs.getBoolean(
					MelvinorPreference.VPN_REVOKED) + ", mInterface is null? " +
					(mInterface == null));
			// A revoked VPN is not re-established. A builder failure sets code -1 and leaves
			// mInterface null, which the check below handles.
			if (!moboSharedPrefs.getBoolean(MelvinorPreference.VPN_REVOKED)) {
				try {
					mInterface = builder.establish();
					final int internalDescriptor = (mInterface == null ? -1 : mInterface.hashCode());
					LOGGER.warn("VPN fd instance="+ internalDescriptor + " service=" + hashCode());
					vpnInterfaceClosedTime = 0;
					LOGGER.debug("cleared vpnInterfaceClosedTime");
				} catch (Exception e) {
					LOGGER.error("Vpn not prepared" + e);
					this.serviceManagerState.getCode(-1);
				}
			}
			// Either failure clears the has-VPN preference; only a revocation also pauses.
			if (mInterface == null ||
					moboSharedPrefs.getBoolean(MelvinorPreference.VPN_REVOKED)) {
				LOGGER.error("Vpn not prepared, vpn revoked? " +
						moboSharedPrefs.getBoolean(MelvinorPreference.VPN_REVOKED) +
						", mInterface is null? " +
						(mInterface == null));
				moboSharedPrefs.putBoolean(getPrefHasVpn(), false);
				if (moboSharedPrefs.getBoolean(MelvinorPreference.VPN_REVOKED)) {
					LOGGER.warn("Must pause: step={}", 9);
					pause(false);
				}
				return;
			}
			// Registers this service as the server instance and gives the web API a resolver whose
			// sockets are protected from the tunnel.
			ServerHolder.setInstance(this);
			AkamaiWebApi.setResolver(new SocketConnector.Resolver() {
				// Protection failures are only logged; the address is created either way.
				@Override
				public InetSocketAddress createAddress(Socket socket, String host, int port) throws UnknownHostException {
					InetSocketAddress address;
					try {
						if (!protectSocket(socket)) {
							LOGGER.warn("Unable to protect socket for {}:{}", host, port);
						}
					} catch (Exception e) {
						LOGGER.warn("Unable to protect socket for " + host + ":" + port, e);
					}
					address = new InetSocketAddress(host, port);
					return address;
				}

				// Resolution runs on a separate thread joined with the configured lookup timeout.
				// If the lookup is still running when the join returns, ip[0] is still null and
				// UnknownHostException is thrown.
				@Override
				public InetAddress[] resolve(String host) throws UnknownHostException {

					final InetAddress[][] ip = {null};
					final Exception[] err = {null};
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								ip[0] = InetAddress.getAllByName(host);
							} catch (Exception e) {
								err[0] = e;
							}
						}
					});
					t.start();
					try {
						t.join(MoboConfigInstance.get().getGlobal().getAkamaiWebApi().getDnsLookupTimeoutMS());
					} catch (InterruptedException e) {
						LOGGER.warn("DNS lookup for " + host + " interrupted");
					}
					if (err[0] != null) {
						throw new UnknownHostException("Unable to resolve " + host + ": " + err[0].getMessage());
					}
					if (ip[0] == null) {
						throw new UnknownHostException("Unable to resolve " + host);
					} else {
						return ip[0];
					}
				}
			});
			// The path manager is reset, the descriptors captured and the read thread started only
			// after the tunnel exists; run() needs fd and fdInt set before it starts.
			pathManager.reset();
			fd = mInterface.getFileDescriptor();
			fdInt = mInterface.getFd();
			startThread();
			LOGGER.warn("Vpn established");

			this.state = serviceManagerState.getCode(4);

			LOGGER.debug("Start ProxyManager service");
			startAndBindService();

			manageOverlays(true);

			currentConnectionType = connectionDetailsManager.getConnectionType();

			try {
				foregrounder.updateStatusText(getApplicationContext(),
						clientContext.getConfigPath());
			} catch (NotFoundException e) {

			}

			ConnectivityUtils.logNetworkProperties(this, "After vpn established");

			// Permission prompts come after the tunnel is up, built from the telephony, location,
			// feature and report helpers.
			final List<String> neededPermissions =
					CacheUtilities.getNeededPermissions(telephonyManager,
					gpsLocation, featureManager, prHelper);

			CacheUtilities.promptPermissions(getApplicationContext(), neededPermissions,
					moboSharedPrefs);

			serviceManagerState.updateRedirectState(
					NetworkTrafficRedirectingState.STARTED);
			this.foregrounder.initialize(context, moboSharedPrefs);

			// The delayed VPN self-test runs only on models that use the resume delay.
			if (resumeDelay) {
				enqueueVpnTest();
			}
		} else {
			LOGGER.warn("No valid ip address, not resuming");
			LOGGER.warn("Must pause: step={}", 5);
			pause(false);
		}
	}

	/**
	 * Service type used when foreground running is not allowed but the license status is already
	 * known.
	 */
	public VpnServiceLifecycle getBackgroundServiceType() {
		return new ForegroundVpnStarter(
				foregrounder,
				this,
				getApplicationContext(),
				serviceManagerState,
				moboSharedPrefs
		);
	}

	/**
	 * Wi-Fi returns the locale value from ssidPrefs; every other type returns the fixed text
	 * 'cellular'.
	 */
	public String getCurrentConnectionName(){
		if(connectionDetailsManager.currentType == ConnectionType.WIFI){
			return ssidPrefs.getLocale();
		}
		return "cellular";
	}

	/**
	 * Merges configured exclusions with AUTO_EXCLUDED_APPS. Example: config ["com.a",
	 * "org.speedtest.x"] with developer mode on and speed tests allowed gives ["com.a"]; outside
	 * developer mode both stay.
	 */
	public List<String> getExcludedAppsVpn() {
		final ArrayList<String> results = new ArrayList<>();
		final Map<String, String> excludedAppsVpn = MoboConfigInstance.get().getGlobal().getExcludedAppsVpn();
		final String[] excludedApps = excludedAppsVpn == null
				? null
				: MoboConfigInstance.get().getGlobal().getExcludedAppsVpn().values().
				toArray(new String[0]);
		if ((excludedApps != null) && (excludedApps.length > 0)) {
			final boolean testApp = ClientUtils.isSpeedTestAllowed(moboSharedPrefs);
			if (!testApp) {
				results.addAll(Arrays.asList(excludedApps));
			} else {
				// remove SpeedTest Apps from Exclusions
				for (String app : excludedApps) {
					if (moboSharedPrefs.isDeveloperMode() && testApp && app.contains("speedtest")) {
						// do not add this speedtest app to exclusions
						LOGGER.debug("Not excluding for test: {}", app);
					} else {
						results.add(app);
					}
				}
			}
		}
		// Only the automatic entries are checked for duplicates before being added.
		Set<String> tempBlacklist = moboSharedPrefs.getStringSet(MelvinorPreference.AUTO_EXCLUDED_APPS);
		if (tempBlacklist != null) {
			for (String app : tempBlacklist) {
				// add the temporary blacklist
				if (!results.contains(app)) {
					results.add(app);
				}
			}
		}
		return results;
	}

	/**
	 * Returns the time write last recorded for a TCP packet.
	 */
	@Override
	public long getLastTcpActivityTimestamp() {
		return pManager.lastTcpActivity.get();
	}

	/**
	 * Wraps this service in the foreground service type.
	 */
	public VpnServiceLifecycle getMoboForegroundServiceType() {
		return new MoboForegroundServiceType(this);
	}

	/**
	 * Three cases: foreground allowed gives MoboForegroundServiceType, a known license status
	 * gives ForegroundVpnStarter, otherwise VpnStartupHandler. pause and onRevoke call it again
	 * each time, so license changes take effect there.
	 */
	public VpnServiceLifecycle getMyServiceType() {
		if (isAllowedToRunForeground()) {
			LOGGER.warn("Service type: licensed");
			return getMoboForegroundServiceType();
		} else if (isLicenseStatusInitialized()) {
			LOGGER.warn("Service type: unlicensed");
			return getBackgroundServiceType();
		} else {
			LOGGER.warn("Service type: unlicensed, uninitialized");
			return getUninitializedServiceType();
		}
	}

	/**
	 * Difference of the two counters, not a count of live channels.
	 */
	@Override
	public int getOpenSockets() {
		return socketsOpened.get() - socketsClosed.get();
	}

	@Override
	public TlsSocketHelper getSession(SocketChannel socketChannel) {
		return socketChannel != null ? dcpSessions.get(socketChannel) : null;
	}

	abstract public Callback<MoboConfig> getSimpleCallbackAPI();

	/**
	 * Service type for the case where the license status has not been checked yet.
	 */
	public VpnServiceLifecycle getUninitializedServiceType() {
		return new VpnStartupHandler(
				this, serviceManagerState, moboSharedPrefs
		);
	}

	@Override
	public VpnController.ValidAddress getValidAddress(boolean skipScopedAddrs) {
		return getValidAddress(skipScopedAddrs, null);
	}

	/**
	 * Scans the active interfaces and keeps the last valid IPv4 and IPv6 address found. With
	 * skipScopedAddrs false it returns at the first valid IPv4. A SocketException returns whatever
	 * was found so far.
	 */
	@Override
	public VpnController.ValidAddress getValidAddress(boolean skipScopedAddrs, ConnectionType type) {

		final GlobalConfig.VpnConfig vpnConfig = MoboConfigInstance.get().getGlobal().getVpn();
		final boolean includeIPv6 = vpnConfig.allowIpV6();
		if (!includeIPv6) {
			LOGGER.warn("Disallowing IPv6");
		}

		final VpnController.ValidAddress addresses = new VpnController.ValidAddress();

		try {
			final List<NetworkInterface> activeInterfaces = ConnectivityUtils.
					getNetworkInterfaces(getApplicationContext(), type, connectionDetailsManager);
			for (final NetworkInterface networkInterface : activeInterfaces) {
				final Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					final InetAddress address = inetAddresses.nextElement();
					final String[] ownAddresses = {VPN_ADDRESSv4, VPN_ADDRESSv6};
					final String[] ownPrefixes = {VPN_6TO4_ADDRESS, VPN_ADDRESSv6};
					// valid unless it is a local, loopback or one of the VPN's own addresses
					boolean valid = false;
					if (!address.isAnyLocalAddress() && !address.isLinkLocalAddress()
							&& !address.isLoopbackAddress()) {
						final String hostAddress = address.getHostAddress();
						boolean ownAddress = false;
						for (String own : ownAddresses) {
							if (own.equalsIgnoreCase(hostAddress)) {
								ownAddress = true;
								break;
							}
						}
						if (!ownAddress) {
							final String lowerHostAddress = address.getHostAddress().toLowerCase();
							boolean ownPrefix = false;
							for (String prefix : ownPrefixes) {
								if (lowerHostAddress.startsWith(prefix.toLowerCase())) {
									ownPrefix = true;
									break;
								}
							}
							valid = !ownPrefix;
						}
					}
					if (valid) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Valid: " + address + " interface: " + networkInterface);
						}
						if (address instanceof Inet4Address) {
							addresses.ipv4Address = address;
							if (!skipScopedAddrs) {
								return addresses;
							}
						} else if (address instanceof Inet6Address) {
							// IPv6 is dropped for listed device models, when optimisation is on
							// over a non-Wi-Fi link, or when config disallows it; the IPv4 result
							// is unaffected.
							if (MoboConfigInstance.get().getGlobal().isIpv6BlacklistedModel(Build.MODEL)) {
								LOGGER.warn("IPv6 not allowed for " + Build.MODEL);
							} else if (effectiveOptimizationLevel.isEnabled() && connectionDetailsManager.currentType != ConnectionType.WIFI) {
								LOGGER.warn("IPv6 not allowed due to cellular traffic forwarding");
							} else if (!includeIPv6) {
								LOGGER.warn("IPv6 not allowed, VpnConfig.allowIpV6={}, safe DNS={}",
										vpnConfig.allowIpV6(),
										moboSharedPrefs.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS));
							} else {
								addresses.ipv6Address = (Inet6Address) address;
							}
						}
					} else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("invalid: " + address + " interface: " + networkInterface);
						}
					}
				}
			}
		} catch (SocketException e) {
			LOGGER.warn("BaseVpnCacheService.getValidAddress", e);
		}
		return addresses;
	}

	/**
	 * Each excluded entry that matches the installed package, case-insensitively, triggers a pause
	 * with resume, so the next tunnel carries the new exclusion.
	 */
	public void handleExcludedAppInstalled(String packageName) {
		List<String> excludeApps = getExcludedAppsVpn();
		if (excludeApps != null) {
			for (String excludeApp : excludeApps) {
				if (excludeApp.equalsIgnoreCase(packageName)) {
					LOGGER.debug("VPN excluded app installed, restarting VPN: " + packageName);
					pause(true);
				}
			}
		}
	}

	@Override
	public void handleIncompatibleForegroundApps(ProxyContext dispatcher) {
	}

	@Override
	public boolean hasValidAddress() {
		return getValidAddress(true).hasAnyAddress();
	}

	@Override
	public void incrementOpenSocket() {
		socketsOpened.incrementAndGet();
		if (LOGGER.isDebugEnabled()) {
			int soc = socketsOpened.get();
			int scl = socketsClosed.get();
			LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", soc, scl, soc - scl));
		}

	}

	/**
	 * True when platform restrictions are off or ClientUtils allows the foreground.
	 */
	public boolean isAllowedToRunForeground() {
		return !platformRestrictions.isEnabled() ||
				ClientUtils.isForegroundAllowed(moboSharedPrefs, null);
	}

	public boolean isExcludedAppsVpnEnforced() {
        return true;
    }

	/**
	 * A zero SERVICE_PLAN_VERIFY_DATE means the license has never been checked.
	 */
	public boolean isLicenseStatusInitialized() {
		return moboSharedPrefs.getLong(MelvinorPreference.SERVICE_PLAN_VERIFY_DATE) != 0;
	}

	/**
	 * Positive when the descriptor has data to read; the read loop polls it before each read.
	 */
	public int isReadable(int fd) {
		return VPNHelper.isReadable(fd);
	}

	/**
	 * Lets callers tell an unknown result, thrown as NotFoundException, apart from a known false.
	 */
	public boolean isSafeDnsReady() throws NotFoundException {
		if (safeDnsReady == null) {
			throw new NotFoundException("Initializing");
		} else {
			return safeDnsReady;
		}
	}

	public abstract boolean isStartActivity();

	/**
	 * @return {@code true} unless the packet manager reports a minimum idle time
	 * of {@code idleMs} or less
	 */
	public boolean isVpnIdle(long idleMs) {
		boolean noRequestsSinceRecentRegistration = true;
		try {
			noRequestsSinceRecentRegistration = pManager.getMinIdleTime() > idleMs;
		} catch (NotFoundException e) {
		}
		return noRequestsSinceRecentRegistration;
	}

	/**
	 * Called with true once a tunnel is established and with false from onDestroyImpl.
	 */
	public void manageOverlays(final boolean startService) {
		if (startService) {
			uiHelper.refresh();
			uiHelper.stop();
		} else {
			uiHelper.clearStatus();
			uiHelper.start();

		}
	}

	public void notifyVpnRevoked() {
		broadcast(new Intent(
				"com.velledex.cacheengine.VPN_REVOKED"));
	}

	/**
	 * Dispatches numeric commands. Pause, disable, restart and handler resets are queued on the
	 * executor, so they run after any establish or stop already queued; resume queues establish
	 * the same way.
	 */
	@Override
	public void onCommand(Context context, int command, final int state, final String params) {
		LOGGER.warn("onCommand: {}", command);
		switch(command) {
			// params is parsed into the domain, the server-verified flag and an optional request
			// id.
			case 200:
				LOGGER.debug("BLACKLIST_PROCEED: domain=" + params);
				RequestKey key = RequestKey.parse(params);
				onBlacklistProceed(key.url, key.enabled, key.requestId);
				break;

			case 201:
				LOGGER.debug("BLACKLIST_CANCEL: domain=" + params);
				RequestKey cancelKey = RequestKey.parse(params);
				onBlacklistCancel(cancelKey.url, cancelKey.requestId);
				break;

			// Runs on the caller thread; doVpnEnable then queues initVpn or a resume.
			case 111:
				LOGGER.debug("VPN_ENABLE, state=" + this.state);
				doVpnEnable();
				break;

			case 112:
				LOGGER.debug("VPN_DISABLE");
				submitExecutable(new Runnable() {
					@Override
					public void run() {
						LOGGER.warn("VPN_DISABLE run");
						stopMe();
					}
				});
				break;

			case 114:
				LOGGER.debug("VPN_RESUME");
				resume();
				break;

			// The state argument picks the pause: 114 resumes, 511 resumes without IPv6 next time,
			// 514 marks safe DNS not ready, 127 resumes forced, 128 stops forced, and anything
			// else stops and then calls handleState.
			case 113:
				LOGGER.warn("onCommand VPN_PAUSE");
				submitExecutable(new Runnable() {
					@Override
					public void run() {
						if (state == 114) {
							LOGGER.warn("VPN_PAUSE with resume");
							pause(true, params);
						} else if (state == 511) {
							LOGGER.warn("VPN_PAUSE with resume and disable IPv6");
							overrideIpv6Disabled = true;
							pause(true, params);
						} else if (state == 514) {
							LOGGER.warn("VPN_PAUSE, safe DNS not ready");
							safeDnsReady = false;
							pause(true, params);
						} else if (state == 127) {
							LOGGER.warn("VPN_PAUSE_AND_RESUME_IMMEDIATE");
							pause(true, true);
						} else if (state == 128) {
							LOGGER.warn("VPN_PAUSE_IMMEDIATE");
							pause(false, true);
						} else {
							LOGGER.warn("VPN_PAUSE");
							pause(false, params);
							handleState();
						}
					}
				});
				break;

			// Resets all packet handlers on the executor, only if a packet manager exists when the
			// command arrives.
			case 124:
				LOGGER.warn("VPN_RESET_HANDLERS");
				if(pManager != null){
					LOGGER.warn("Start resetHandlers thread.");
					submitExecutable(new Runnable() {
						@Override
						public void run() {
							pManager.resetAllHandlers(true);
							LOGGER.warn("exited resetHandlers thread.");
						}
					});
				}
				break;

			case 512:
				sendPrAsync(params);
				break;

			// Each command flips the shutdown pause flag.
			case 255:
				isShutdownSleep = !isShutdownSleep;
				LOGGER.warn("setting VPN shutdown pause to: {}", isShutdownSleep);
				break;

			// The shown flag gates commands 400 and 401, so DCP accessibility notices appear only
			// while Wi-Fi privacy is on.
			case 300:
				LOGGER.warn("Wifi privacy enabled: wifi security=" + params);
				doOnWifiPrivacychanged(true);
				wifiPrivacyNotificationShown = true;
				break;

			case 301:
				LOGGER.warn("Wifi privacy disabled.");
				doOnWifiPrivacychanged(false);
				wifiPrivacyNotificationShown = false;
				break;

			case 400:
				if (wifiPrivacyNotificationShown) {
					LOGGER.warn("Wifi privacy enabled: dcp is accessible");
					doDcpAccessibleNotification(true);
				}
				break;

			case 401:
				if (wifiPrivacyNotificationShown) {
					LOGGER.warn("Wifi privacy enabled: dcp is not accessible");
					doDcpAccessibleNotification(false);
				}
				break;

			// stopSelf without stopOnly leaves selfStopped unchanged; onDestroyImpl then runs
			// stop().
			case 254:
				LOGGER.error("Stopping self");
				stopSelf();
				break;

			case 115:
				submitExecutable(new Runnable() {
					@Override
					public void run() {
						restart(params);
					}
				});
				break;

			// Resets the network test state and returns at once.
			case 515:
				LOGGER.warn("VPN: RESTRICT_BACKGROUND_CHANGED");
				svcState.reset();
				return;

			default:
				break;
		}

	}

	/**
	 * Connecting on a different type forgets the safe DNS result. A new update is then submitted
	 * when safe DNS and the web API are on and the type is not NONE.
	 */
	public void onConnectionChange(ConnectionType connectionType, boolean connected) {
		if (connected) {
			if (currentConnectionType != connectionDetailsManager.currentType) {
				safeDnsReady = null;
			}
			if (
					moboSharedPrefs.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS) &&
							safeDnsReady == null &&
							MoboConfigInstance.get().getGlobal().isUseAkamaiWebApi() &&
							connectionType != ConnectionType.NONE
					) {
				// call the getkeys from IPtracker if the network has changed and otherwise ready
				submitSafeDnsUpdate();
			}
		}
	}

	/**
	 * Clears the one-shot no-connectivity flags set by onNoConnectivity. The UI is told state 10
	 * only when a flag was set, so repeated callbacks do nothing.
	 */
	@Override
	public void onConnectivity(ConnectionType connectionType) {
		boolean align;
		synchronized (svcState) {
			if (svcState.noConnectivityAll) {
				align = true;
				svcState.noConnectivityAll = false;
			} else if (connectionType == ConnectionType.CELLULAR && svcState.noCellularConnectivity) {
				align = true;
				svcState.noCellularConnectivity = false;
			} else {
				align = false;
			}
		}
		if (align) {
			uiHelper.setState(10);
		}
	}

	/**
	 * Final, so the order stays fixed: notification text, foreground start, injection, then
	 * service type selection and onCreateImpl through the weak reference.
	 */
	@Override
	public final void onCreate() {
		super.onCreate();

		final ContextHolder holder = new ContextHolder(getApplicationContext());
		// Chooses the notification text when no user text is given: a background text unless
		// redirecting has STARTED, then a cellular or Wi-Fi text by feature. Example: STARTED on
		// Wi-Fi, no blacklist or safe DNS, privacy and optimisation on gives the
		// secured-and-boosted text.
		ForegroundServiceNotification.notificationTextCache = new Transformer<String, String>() {
			@Override
			public String func(String userText) {
				String text = userText;

				if (text == null) {
					text = LocalizedTextConfig.get(
							LocalizedTextConfig.CustomizableStrings.notificationRunningBackground.name());
					if (serviceManagerState.getRedirectState() == NetworkTrafficRedirectingState.STARTED) {
						if (connectionDetailsManager.currentType == ConnectionType.CELLULAR) {
							if (featureManager.isBlacklistOrSafeDnsEnabled()) {
								text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningCellProtected.name());
							} else if (featureManager.isOptimizationEnabled()) {
								text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningCellOptimized.name());
							}
						} else {
							if (featureManager.isBlacklistOrSafeDnsEnabled()) {
								text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningWifiProtected.name());
							} else if (featureManager.isWifiPrivacyEnabled()) {
								if (featureManager.isOptimizationFeatureEnabled()) {
									text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningWifiSecuredAndBoosted.name());
								} else {
									text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningWifiSecured.name());
								}
							} else if (featureManager.isOptimizationFeatureEnabled()) {
								text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningWifiBoosted.name());
							}
						}
					}
				}
				return NotificationOverlayManager.resolveTemplate(text,
						holder.appContext,
						moboSharedPrefs);
			}
		};
		foregrounder = new ForegroundServiceHelper(this);
		foregrounder.initialize(holder.appContext, moboSharedPrefs);
		boolean foregrounded = foregrounder.startForegroundWithoutIntent();
		// Fields marked @Inject are filled from this call on, and the service type choice below
		// reads injected preferences.
		MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).inject(this);
		this.setForegrounded(foregrounded);
		// getMyServiceType runs after injection because it reads the platform restrictions and
		// preferences.
		myServiceType = getMyServiceType();
		((MoboForegroundServiceType) myServiceType).serviceRef.get().onCreateImpl();
	}

	/**
	 * Wakes one thread waiting on startServiceWaitLock, then registers receivers and listeners,
	 * and starts the VPN at once if it was on before.
	 */
	public void onCreateImpl() {
		synchronized (startServiceWaitLock.lock) {
			startServiceWaitLock.initialized = true;
			startServiceWaitLock.lock.notify();
		}

		// registering Service Receiver
		CacheUtilities.registerForServiceManagerActions(
				featureManager, this,
				broadcastReceiverFactory.getService(this.clientContext.getServiceType()),
				LOGGER, "Registered ServiceManager for Connectivity and AP BroadCast"
		);
		// The connectivity job hears network changes, also while this service is gone, and tells
		// needsForeground whether it listens (job id 1; ServiceManager's start job is 0).
		final JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Schedules connectivity job 1 only if none is pending, from Android N, where
		// getPendingJob exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && jobScheduler.getPendingJob(1) == null) {
			jobScheduler.schedule(new JobInfo.Builder(1, new ComponentName(this, ConnectivityJob.class))
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
		}
		// registering a receiver for internet events
		if (CacheUtilities.registerForConnectivityAction(this,
				broadcastReceiverFactory.getSoftwareUpdateManager())) {
			LOGGER.warn("Registered for connectivity changes");
		} else {
			LOGGER.error("Failed to register for connectivity changes");
		}

		listenerAdapter = new PreferenceEventForwarder(this);

		String cfVersion = "unknown";
		try {
			final PackageInfo packageInfo = getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			cfVersion = packageInfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			LOGGER.error(
					"Getting the WelviZa version",
					e
			);
		}
		final StringBuilder msgBuilder = new StringBuilder("Created (v");
		msgBuilder.append(cfVersion);
		msgBuilder.append("), buildVer=");
		msgBuilder.append(Build.VERSION.SDK_INT);
		final String msg = msgBuilder.toString();

		LOGGER.warn(msg);

		// Two state receivers: one drives this service, the other the DCP notification state.
		stateReceiver = new CacheStateReceiver(this);
		dcpStateReceiver = new CacheStateReceiver((WifiCommandListener) dcpNotificationState);
		final Context context = getApplicationContext();
		final PackageManager pm = context.getPackageManager();
		domainBlacklistManager = new BlacklistManager(new PackageUidResolver(pm));
		refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
		requestManager = new RequestRouter(
				this,
				statHandler,
				proxyPlatform,
				ssidPrefs,
				effectiveOptimizationLevel,
				pathManager,
				responseEventHandlerFactory,
				clientContext,
				dcpLauncher,
				mITMState,
				uiHelper
		);

		// Telephony callbacks. Signal strength sets the path manager window size, and a missing
		// level is ignored.
		phoneListener = new PhoneStateListener() {

			@Override
			public void onDataActivity(int direction) {
				onPSLDataActivity(direction);
				super.onDataActivity(direction);
			}

			@Override
			public void onDataConnectionStateChanged(int state, int networkType) {
				onPSLDataConnectionStateChanged(state, networkType);
				super.onDataConnectionStateChanged(state, networkType);
			}

			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				try {
					pathManager.setWindowSize(ConnectivityUtils.getSignalLevel(signalStrength));
				} catch (NotFoundException e) {
				}
			}
		};
		// Package changes refresh the blacklist. An added package may restart the tunnel for
		// exclusion; a removed one passes its uid to the proc reader.
		installReceiver = new PackageStateListener(
				eventBus) {
			@Override
			public void onPackageAdded(String pkg, int uid) {
				refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
				handleExcludedAppInstalled(pkg);
			}
			@Override
			public void onPackageRemoved(String pkg, int uid) {
				refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
				procReader.setLimit(uid);
			}
		};

		final IntentFilter installFilter = new IntentFilter();
		installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		installFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);

		installFilter.addDataScheme("package");

		// Listens for the MITM detection broadcast, unregistered again in onDestroyImpl.
		mITMBroadcastReceiver = new VpnMITMBroadcastReceiver();
		final IntentFilter mITMFilter = new IntentFilter();
		mITMFilter.addAction("com.melvinor.mitm.MITM_Detected");
		registerReceiver(installReceiver, installFilter);
		registerReceiver(stateReceiver, stateReceiver.stateChangeFilter);
		registerReceiver(dcpStateReceiver, dcpStateReceiver.stateChangeFilter);
		registerReceiver(mITMBroadcastReceiver, mITMFilter);

		state = serviceManagerState.getCode(1);
		eventBus.onStart(listenerAdapter);

		// A connection type change resets the network test state, so the blocked-network test is
		// not carried over to another network.
		connectionChangeListener = new ConnectionEventHandler() {
			@Override
			public void handleEvent(ConnectionTypeHolder cth) {
				final ConnectionType newCt = cth.connectionType;
				final Logger log = NetworkTestState.LOG;
				log.error("SvcState: connectionType now " + newCt);
				if (newCt != svcState.connectionType) {
					log.warn("SvcState: connectionType changed, resetting network testing state");
					svcState.reset();
				}
				svcState.connectionType = newCt;
			}
		};
		eventBus.onStart(connectionChangeListener);

		// Looks up TrafficStats.setThreadStatsUid by reflection and stores it in
		// setThreadStatsUid; if the method is missing, the field stays null.
		try {
			setThreadStatsUid = TrafficStats.class.getDeclaredMethod(
					"setThreadStatsUid", Integer.TYPE);
			setThreadStatsUid.setAccessible(true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		// Auto reinitialise needs both ENABLED and the subclass has-VPN preference.
		boolean vpnEnable = moboSharedPrefs.getBoolean(getPrefHasVpn());
		if (moboSharedPrefs.getBoolean(MelvinorPreference.ENABLED) && vpnEnable) {
			LOGGER.warn("Auto reinitialize");
			initVpn();
		}

		PacketHooks.factory = new PacketFactory();

		dumpInstalledPackages();

		// Opens the pcap file now when tracing was left on from an earlier run.
		tracePackets = moboSharedPrefs.getBoolean(MelvinorPreference.TRACE_PACKETS);
		if (tracePackets) {
			try {
				((PcapWriter) pcapFileManager).open(makePcapFile());
			} catch (IOException e) {
				LOGGER.error("Error creating pcap file");
			}
		}
		// Publishes the service for the safe DNS function, then creates and registers the pause
		// controller that pauseImpl relies on.
		ServiceHolder.service = this;
		this.tunnelStateController = new BondingPauseTunnelStateController();
		eventBus.onStart(tunnelStateController);

		// Any redirect state change reinitialises the foreground notification helper.
		networkTrafficRedirectingStateChangeListener =
				new NetworkRedirectListener(
						new TrafficStateListener() {
							@Override
							public void onTrafficState(NetworkTrafficRedirectingState state) {
								foregrounder.initialize(getApplicationContext(), moboSharedPrefs);
							}
						}
		);
		eventBus.onStart(networkTrafficRedirectingStateChangeListener);
	}

	/**
	 * Runs cleanup first, then asks the alarm manager to start the client task class one second
	 * later when a restart was requested or a foreground is still needed; the restart flag is
	 * cleared before scheduling.
	 */
	@Override
	public final void onDestroy() {
		final MoboForegroundServiceType serviceType = (MoboForegroundServiceType) this.myServiceType;
		serviceType.serviceRef.get().onDestroyImpl();
		final Context context = serviceType.serviceRef.get();
		if (serviceType.serviceRef.get().restartCalled || serviceType.needsForeground()) {
			serviceType.serviceRef.get().restartCalled = false;
			LOGGER.warn("onDestroy: scheduling to restart service");
			AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent newIntent = new Intent(context.getApplicationContext(),
					serviceType.serviceRef.get().clientContext.getTaskClass()).setClass(context.getApplicationContext(),
					serviceType.serviceRef.get().clientContext.getTaskClass());
			PendingIntent pending = AccountMatcher
					.createPendingIntent(context, 1, newIntent, 0);
			alm.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pending);
		}
	}

	/**
	 * Stops the service, unregisters each receiver that was created, unbinds and stops the proxy
	 * manager, and drops event listeners.
	 */
	public void onDestroyImpl() {
		LOGGER.warn("Destroy, self stopped: {}", selfStopped);
		stop();
		if (stateReceiver != null) {
			CacheUtilities.safeUnregisterReceiver(this,
					stateReceiver);
		}
		if (dcpStateReceiver != null) {
			CacheUtilities.safeUnregisterReceiver(this,
					dcpStateReceiver);
		}
		if(screenReceiver != null) {
			CacheUtilities.safeUnregisterReceiver(this, screenReceiver);
		}
		if(installReceiver != null) {
			CacheUtilities.safeUnregisterReceiver(this, installReceiver);
		}
		if(dozeReceiver != null) {
			CacheUtilities.safeUnregisterReceiver(this, dozeReceiver);
		}
        if(mITMBroadcastReceiver != null){
            CacheUtilities.safeUnregisterReceiver(this, mITMBroadcastReceiver);
        }
		if (broadcastReceiverFactory.
				getService(clientContext.
						getServiceType()) != null) {
			LOGGER.warn("Unregistered ServiceManager");
			CacheUtilities.safeUnregisterReceiver(this,
					broadcastReceiverFactory.
						getService(clientContext.
								getServiceType()));
		}
		if (broadcastReceiverFactory.getSoftwareUpdateManager() != null) {
			LOGGER.warn("Unregistered SoftwareUpdateManager");
			CacheUtilities.safeUnregisterReceiver(this, broadcastReceiverFactory.getSoftwareUpdateManager());
		}

		eventBus.onDone(
				this.networkTrafficRedirectingStateChangeListener);

		super.onDestroy();
		// onServiceDisconnected also clears bound, so unbinding happens only while a binding is
		// live.
		if (bound) {
			unbindService(proxymanagerServiceConnection);
			bound = false;
		}
		stopProxyManagerService();
		manageOverlays(false);
		if (listenerAdapter != null) {
			eventBus.onDone(listenerAdapter);
			listenerAdapter = null;
		}
		eventBus.onDone(connectionChangeListener);
		// On Android O and later, a destroy not preceded by selfStopped is treated as a background
		// execution limit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
				!selfStopped) {
			LOGGER.warn("Stopped externally, background execution limits detected");
			CacheUtilities.handleBackgroundExecutionLimits(
					platformRestrictions,
					getApplicationContext(),
					clientContext
			);
		}
		// Cleared last; the safe DNS function checks it before calling the API.
		ServiceHolder.service = null;
	}

	/**
	 * ALL pauses without resume each time, but its UI message appears only on the first outage
	 * until onConnectivity clears the flag. Lost cellular while Wi-Fi is current only shows its
	 * own one-shot message and does not pause.
	 */
	@Override
	public void onNoConnectivity(ConnectionType connectionType) {
		if (connectionType == ConnectionType.ALL) {
			pause(false);
			boolean doit;
			synchronized (svcState) {
				if (!svcState.noConnectivityAll) {
					svcState.noConnectivityAll = true;
					doit = true;
				} else {
					doit = false;
				}
			}
			if (doit) {
				uiHelper.updateFlags(10,
						"No " + (connectionType == ConnectionType.WIFI ?
								"Wi-Fi" : "cellular") + " connectivity",
						"VPN disabled. Check if you have data enabled both" +
								" for this app and on this device, then re" +
								"enable",
						true,true);
			}
		} else if (connectionType == ConnectionType.CELLULAR &&
				proxyPlatform.getConnectionType() ==
				ConnectionType.WIFI) {
			boolean doit;
			synchronized (svcState) {
				if (!svcState.noCellularConnectivity) {
					svcState.noCellularConnectivity = true;
					doit = true;
				} else {
					doit = false;
				}
			}
			if (doit) {
				uiHelper.updateFlags(
						10,
						"No cellular connectivity",
						"Check if you have cellular data enabled" +
								" for this app and on this device",
						true,true);
			}
		}
	}

	/**
	 * Final entry point for revocation. It reselects the service type, runs onRevokeImpl and stops
	 * the service unless a foreground is still needed.
	 */
	@Override
	public final void onRevoke() {
		myServiceType = getMyServiceType();
		final MoboForegroundServiceType serviceType = (MoboForegroundServiceType) myServiceType;
		serviceType.serviceRef.get().onRevokeImpl();
		if (!serviceType.needsForeground()) {
			serviceType.stopForegroundService();
		}
	}

	/**
	 * Clears the server instance and the has-VPN preference, stores the current Wi-Fi entry with a
	 * false flag, updates retry data for secure networks, and then broadcasts the revocation.
	 */
	public void onRevokeImpl() {
		LOGGER.warn("onRevoke");
		ServerHolder.instance = null;
		moboSharedPrefs.putBoolean(getPrefHasVpn(), false);
		final ConnectionInfo connInfo = cacheEngineContext.getCurrentConnectionInfo();
		if (connInfo.connectionType.toString().equalsIgnoreCase(ConnectionType.WIFI.toString())) {
			final String ssid = ssidPrefs.getLocale();
			ssidPrefs.putCredentials(ssid,
					connInfo.subType, false);
			if (connInfo.isSecure()) {
				ssidPrefs.getIntValue(ssid, true,
						ssidPrefs.getRetryCount());
			}
		}

		notifyVpnRevoked();

		// Marks the stop as self-initiated, so onDestroyImpl does not treat it as an external
		// stop.
		selfStopped = true;
		super.onRevoke();
	}

	/**
	 * Reacts by key: blacklist keys refresh the blacklist, the blacklist-enabled and safe DNS keys
	 * send command 120 when either feature is on, bonding keys stop the DNS reader, and
	 * TRACE_PACKETS opens or closes capture.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		boolean evictCacheAndSaveBlacklist = key.equalsIgnoreCase(MelvinorPreference.BLACKLIST_ENABLED.getKey());
		if (evictCacheAndSaveBlacklist ||
				key.equalsIgnoreCase(MelvinorPreference.BLACKLIST_LEVEL.getKey())) {
			refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
		}
		if (evictCacheAndSaveBlacklist || key.equalsIgnoreCase(MelvinorPreference.DNS_USE_SAFE_DNS.getKey())) {
			if (featureManager.isBlacklistOrSafeDnsEnabled()) {
				ServiceManager.sendCommand(getApplicationContext(), 120);
			}
		}
		if (key.equalsIgnoreCase(MelvinorPreference.WIFI_LOADBAL_ENABLED.getKey()) || key.equalsIgnoreCase(MelvinorPreference.DOUBLE_TAP.getKey())) {
			// bonding changes invalidate the existing DNS results
			final VpnPacketManager packetManager = this.pManager;
			VpnPacketManager.LOG.warn("Resetting DNS due to bonding changes");
			packetManager.stopDnsReader();
		}
		if (key.equalsIgnoreCase(MelvinorPreference.WIFI_LOADBAL_ENABLED.getKey()) && isExcludedAppsVpnEnforced() && moboSharedPrefs.isDeveloperMode()) {
			ServiceManager.sendCommand(getApplicationContext(), 120);
		} else if (key.equalsIgnoreCase(MelvinorPreference.TRACE_PACKETS.getKey())) {
			// The stored value wins; the current flag is used only when the key is missing.
			tracePackets = sharedPreferences.getBoolean(MelvinorPreference.TRACE_PACKETS.getKey(), tracePackets);
			LOGGER.warn("Trace packets: {}", tracePackets);
			if (tracePackets) {
				try {
					((PcapWriter) pcapFileManager).open(makePcapFile());
				} catch (IOException e) {
					LOGGER.error("Error creating pcap file");
				}
			} else {
				// The stream is closed and its reference cleared under the writer's lock, with
				// close errors ignored.
				final PcapWriter pcapWriter = (PcapWriter) pcapFileManager;
				synchronized (pcapWriter.lock) {
					final PcapOutputStream output = pcapWriter.pcapOutput;
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
						}
					}
					pcapWriter.pcapOutput = null;
				}
				PcapWriter.LOG.warn("Closed pcap file");
			}
		}
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId){
		return myServiceType.handleStartCommand(intent, flags, startId);
	}

	/**
	 * Returns true only when ENABLED is set; handleStartCommand uses the result to decide whether
	 * the service may stop right away.
	 */
	public boolean onStartCommandImpl(Intent intent, int flags, int startId) {
		LOGGER.warn("onStartCommand");
		ForegroundServiceHelper.LOGGER.info("onStartCommand intent={}", intent);
		boolean fg = foregrounder.startForegroundIfNeeded(intent);
		setForegrounded(fg);
		boolean running = false;
		if (moboSharedPrefs.getBoolean(MelvinorPreference.ENABLED)) {
			int prevState = state;
			serviceManagerState.getCode(prevState);
			doVpnEnable();
			running = true;
		} else {
			LOGGER.error("onStartCommand"+", not enabled, not starting");
		}
		return running;
	}

	/**
	 * Stores the new state and lets the subclass react to it.
	 */
	@Override
	public void onStateChanged(Context context, int newState) {
		LOGGER.warn("CacheService onStateChanged: {}", newState);
		state = newState;
		handleState();

	}

	@Override
	public void pause(boolean resume) {
		pause(resume, false);
	}

	public void pause(boolean resume, String reason) {
		pause(resume, reason, false);
	}

	@Override
	public void pause(boolean resume, boolean forcePause) {
		pause(resume, null, forcePause);
	}

	/**
	 * Reselects the service type, runs pauseImpl, then stops the service when no resume is wanted
	 * and no foreground is needed. The overloads default reason to null and force to false.
	 */
	public final void pause(boolean resume, String reason, boolean forcePause) {
		myServiceType = getMyServiceType();
		final MoboForegroundServiceType serviceType = (MoboForegroundServiceType) myServiceType;
		serviceType.serviceRef.get().pauseImpl(resume, reason, forcePause);
		if (!resume && !serviceType.needsForeground()) {
			serviceType.stopForegroundService();
		}
	}

	/**
	 * Does nothing once stop has cleared tunnelStateController. Otherwise a request that is not
	 * deferred, and that the controller wants to hold back, starts one TeardownDelayTask thread;
	 * any other request cancels a pending delay thread and tears down now.
	 */
	public void pauseImpl(boolean resume, String reason, boolean force) {
		final BondingPauseController tsc = this.tunnelStateController;
		if (tsc != null) {
			final PauseRequest request = new TeardownRequest(resume, reason, force);
			// Example: while the controller keeps answering true, three pauses in a row start one
			// delay thread and log the other two as already enqueued.
			if (!request.deferred && tsc.reevaluator.func(null).booleanValue()) {
				// delay the teardown while bonding traffic is still active
				final GlobalConfig.VpnConfig vpnConfig = MoboConfigInstance.get().getGlobal().getVpn();
				synchronized (tsc.lock) {
					final Thread delayThread = tsc.thread;
					if (delayThread == null) {
						tsc.logger.warn("Teardown delayed, enqueuing");
						tsc.paused = false;
						tsc.thread = new Thread(new TeardownDelayTask(tsc, vpnConfig, request));
						tsc.logger.debug("Delayed, enqueued {}", tsc.thread);
						tsc.thread.start();
					} else {
						tsc.logger.debug("Delayed, already enqueued {}", delayThread);
					}
				}
			} else {
				// Setting paused before the interrupt lets the delay thread see that its teardown
				// was taken over.
				synchronized (tsc.lock) {
					final Thread delayThread = tsc.thread;
					if (delayThread != null) {
						tsc.paused = true;
						delayThread.interrupt();
					}
					tsc.logger.debug("Delayed, clearing {}", tsc.thread);
					tsc.thread = null;
				}
				Assertions.assertTrue(true);
				teardown(request.resume, request.reason);
			}
		}
	}

	public abstract void doDcpAccessibleNotification(boolean accessible);

	public abstract void doOnWifiPrivacychanged(boolean enabled);

	/**
	 * Protects the socket so its traffic bypasses the VPN.
	 */
	@Override
	public boolean protectSocket(Socket socket) {
		// The reuse-address query only puts a broken socket into the log; the result of protect is
		// returned either way.
		try {
			socket.getReuseAddress();
		} catch (SocketException se) {
			LOGGER.warn("protectSocket: error querying socket", se);
		}
		return protect(socket);
	}

	@Override
	public void restart(String errorMsg) {
		restart(errorMsg, true);
	}

	/**
	 * Logs handler and pipe counts, stores the reason in UNEXPECTED_SHUTDOWN_REASON, marks
	 * restartCalled for onDestroy, and stops the service.
	 */
	@Override
	public void restart(String errorMsg, boolean cleanStop) {
		final VpnPacketManager packetManager = this.pManager;
		final int activeHandlers = packetManager == null
				? -1
				: packetManager.ipv4Handlers.size() + packetManager.ipv6Handlers.size();
		final VpnPacketManager recyclingManager = this.pManager;
		LOGGER.warn("Restarting: " + errorMsg + "\ntcphandlers active " + activeHandlers
				+ " recycled " + (recyclingManager != null ? ((VpnPacketManagerImpl) recyclingManager).idleHandlers.size() : -1)
				+ " securepipes " + ProxyServer.securePipeCount.get());
		moboSharedPrefs.putString(MelvinorPreference.UNEXPECTED_SHUTDOWN_REASON, errorMsg);
		restartCalled = true;
		stopMe(cleanStop);
	}

	/**
	 * Delay and keep-active are ignored; skipPause is passed on as the clean-stop flag.
	 */
	@Override
	public void restart(String errorMsg, long restartDelay, boolean keepVpnActive, boolean skipPause) {
		restart(errorMsg, skipPause);
	}

	/**
	 * Queued, so it runs after any teardown or stop already on the executor.
	 */
	@SuppressLint("NewApi")
    public void resume() {
		this.submitExecutable(new Runnable() {
			@Override
			public void run() {
				BondingPauseController tsc = tunnelStateController;
				tsc.logger.warn("Establishing tunnel");
				establish();
			}
		});
	}

	/**
	 * While running, polls the descriptor, reads one packet into a pooled buffer and passes it to
	 * the packet manager under packetManagerLock. The buffer goes back to the pool unless the
	 * manager marked it flushed.
	 */
	@Override
	public void run() {
		LOGGER.warn("vpnThread started");
		LOGGER.debug("Start heartbeat");
		proxyServiceManager.onStart();

		final FileInputStream vpnInput =
				new FileInputStream(fd);
		final FileOutputStream vpnOutput =
				new FileOutputStream(fd);

		channelIn = vpnInput.getChannel();
		channelOut = vpnOutput.getChannel();
		final ByteBufferPool pool = ByteBufferPool.INSTANCE;
		long mtutime = 0;

		// An AsynchronousCloseException, raised when the channel is closed during a read, ends the
		// loop quietly; any other exception is logged and also ends the thread.
		try {
			int maxPacketSize = 0;
			int loggedPacketSize = 0;
			while (isRunning) {
				// Reads only when isReadable reports waiting data.
				if(isReadable(fdInt) > 0) {
					BufferChunk bufferChunk = pool.getBuffer();
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("bufferId=" + bufferChunk.index);
					}

					int packetSize;
					try {
						// An IllegalArgumentException from the read is treated as an empty read.
						packetSize = channelIn.read(bufferChunk.buffer);
					} catch (IllegalArgumentException iae) {
						LOGGER.warn(iae.getLocalizedMessage(), iae);
						packetSize = 0;
					}
					if (packetSize > 0) {
						// packet is ready for reading
						bufferChunk.buffer.flip();
						// Example: packets of 1400 then 1500 bytes within 5 seconds log only 1400;
						// 1500 is logged by the first packet that arrives after those 5 seconds.
						synchronized(packetManagerLock) {
							if (packetSize > maxPacketSize) {
								maxPacketSize = packetSize;
							}
							long currTime = System.currentTimeMillis();
							// log MTU increases at most every 5 seconds
							if (maxPacketSize > loggedPacketSize &&
									currTime - mtutime > 5000) {
								LOGGER.warn("MTU: up prev={} new={}",
										loggedPacketSize, maxPacketSize);
								loggedPacketSize = maxPacketSize;
								mtutime = currTime;
							}
							final VpnPacketManager packetManager = this.pManager;
							// A packet read while no packet manager exists is dropped.
							if (packetManager != null) {
								try {
									packetManager.onPacket(bufferChunk);
								} finally {
									if (!bufferChunk.flushed) {
										pool.returnBuffer(bufferChunk);
									}
								}
							}
						}
					}
				}
			}
		} catch (AsynchronousCloseException ace) {
		} catch (Exception e) {
			LOGGER.error("Error reading vpn", e);
		} finally {
			LOGGER.warn("Exiting VPN thread");
		}
	}

	/**
	 * Turns on explicit DNS, which makes establish add system DNS servers and is cleared again on
	 * Wi-Fi changes.
	 */
	public void setFallbackDnsDetected() {
		moboSharedPrefs.putBoolean(MelvinorPreference.DNS_EXPLICIT, true);
	}

	/**
	 * Foreground status is reported to the service manager state as its enabled flag.
	 */
	public void setForegrounded(boolean foregrounded) {
		this.serviceManagerState.setEnabledFlag(foregrounded);
	}

	/**
	 * A runtime failure while starting forces a process restart.
	 */
	public final void start() {
		try {
			myServiceType.start();
		} catch (RuntimeException e) {
			LOGGER.error("Restarting due to unexpected error", e);
			app.agent.AgentUtils.forceRestart(-1);
		}
	}

	@TargetApi(17)
	public void startImpl() {
		LOGGER.warn("Start");
		requestManager.initCacheEngine();

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && !phoneListenerRegistered) {
			tm.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
					|PhoneStateListener.LISTEN_DATA_ACTIVITY
					|PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
					|PhoneStateListener.LISTEN_SERVICE_STATE
			);
			phoneListenerRegistered = true;
			// Seeds connection info right away instead of waiting for the first telephony
			// callback.
			cacheEngineContext.setConnectionInfo(ConnectivityUtils
							.getConnectionType(BaseVpnCacheService.this),
					ConnectivityUtils.getSecurityType(getApplicationContext(),
							proxyPlatform.getConnectionType(), null, false),
					null, moboSharedPrefs, effectiveOptimizationLevel);
		}
		initSafeDns();
		final int proxyPort = MoboConfigInstance.get().getGlobal().getProxyPort();
		final RequestRouter pub = requestManager;
		final ServerConfig conf = new ServerConfig("127.0.0.1",
				proxyPort, pub, 1);
		scheduler = new TcpServer(conf);
		scheduler.start(domainBlacklistManager, proxyPlatform, this);

		// The server is started before resume, because establish refuses to run while scheduler is
		// null.
		resume();
		screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		screenReceiver = new ScreenReceiver(getApplicationContext(),
				powerManager.isScreenOn());
		registerReceiver(screenReceiver, screenFilter);
		if (Build.VERSION.SDK_INT >= 23) {
			if (dozeReceiver == null) {
				registerPowerManagerReceiver();
			}
		}
	}

	/**
	 * Returns at once while the status is still 1. Otherwise state becomes 2 and the teardown is
	 * queued: a pause without resume, removal of the pause controller, server shutdown, telephony
	 * stop, and state back to 1.
	 */
	public void stop() {
		LOGGER.warn("Stop");
		clientController.setRunning(cleanStop);

		// on startup, stop may come in before state change messages have been received
		if (this.serviceManagerState.getStatus() == 1) {
			return;
		}
		this.state = this.serviceManagerState.getCode(2);

		this.submitExecutable(new Runnable() {
			@Override
			public void run() {
				LOGGER.warn("Async stop");
				pause(false);
				eventBus.onDone(tunnelStateController);
				// Later pauseImpl calls see null and do nothing, which is why the pause comes
				// first.
				tunnelStateController = null;

				final TcpServer tmpScheduler = scheduler;
				if (tmpScheduler != null) {
					tmpScheduler.shutdown();
				}
				LOGGER.warn("Service stopped after started.");
				clientController.applyConfig(statHandler);
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
				}
				moboSharedPrefs.putBoolean(MelvinorPreference.WHITELIST_SHOWN, false);

				state = serviceManagerState.getCode(1);
				MoboConfigInstance.unregister(getSimpleCallbackAPI());
			}
		});
	}

	public void stopMe() {
		stopMe(true);
	}

	/**
	 * stop queues the async work, then stopOnly asks Android to stop the service.
	 */
	public void stopMe(boolean cleanStop){
		this.cleanStop = cleanStop;
		stop();
		stopOnly();
	}

	/**
	 * selfStopped is set before stopSelf, so onDestroyImpl sees it.
	 */
	public void stopOnly() {
		selfStopped = true;
		stopSelf();
	}

	/**
	 * Submits a safe DNS update in the background if safe DNS is enabled and its
	 * state is not yet known.
	 *
	 * @return {@code true} if an update was submitted, {@code false} otherwise
	 */
	public boolean submitSafeDnsUpdate() {
		// Requires safe DNS on, a function from initSafeDns, and unknown readiness. Success sets
		// readiness true and broadcasts command 121 to the service.
		if (moboSharedPrefs.getBoolean(
				MelvinorPreference.DNS_USE_SAFE_DNS) &&
				makeSafeDnsReadyFn != null &&
				safeDnsReady == null) {
			submitExecutable(new Runnable() {
				@Override
				public void run() {
					if (makeSafeDnsReadyFn.func(null)) {
						// DNS got updated and all is ready
						safeDnsReady = true;
						// tell back to the service
						broadcast(new Intent(
								"com.velledex.cacheengine.ACTION_COMMAND").
								putExtra(
										"command",
										121));
					}
				}
			});
			return true;
		} else {
			// no request submitted
			return false;
		}
	}

	/**
	 * Stops the current tunnel when started and running, otherwise only logs. In both cases a
	 * resume request queues a task that waits for connectivity. asyncStopThread queued its task
	 * first, so the single executor finishes the stop before that wait starts.
	 */
	public void teardown(final boolean resume, final String reason) {
		try {

			if (this.state != 1 && this.isRunning) {
				LOGGER.warn("Pause: resume=" + resume);
				// Without a reason, the heartbeat stops too.
				if (reason == null) {
					LOGGER.debug("Stop heartbeat");
					proxyServiceManager.onStop();
				}

				if (resume) {
					LOGGER.debug("Disallowing resume until after VPN is gone");
					resumeAllowed.set(false);
				}

				asyncStopThread();
			} else {
				LOGGER.warn("Not started, not pausing state=" + this.state + " isRunning=" + this.isRunning);
			}
		} finally {
			if (resume) {
				LOGGER.warn("resume: ready to spawn");
				final Context context = getApplicationContext();
				submitExecutable(new Runnable() {
					@Override
					public void run() {
						ConnectivityManager connMgr =
								(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						final int delay = MoboConfigInstance.get().getGlobal().getVpnRestartDelay();
						// Waits in one-second steps while there is no connectivity, up to the
						// restart delay. Example: a 5000 ms delay and no network gives five
						// sleeps; a network available at once gives none. The wait occupies the
						// executor, so queued tasks wait with it.
						for (int i = 0; i < delay &&
								!AccountMatcher.hasConnectivity(connMgr, LOGGER) ;
											i += 1000) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								LOGGER.warn("Interrupted", e);
							}
						}
						// Re-enabled before the resume command is broadcast, so the establish that
						// follows is not turned away.
						resumeAllowed.set(true);
						broadcast(new Intent(
								"com.velledex.cacheengine.ACTION_COMMAND"
						).putExtra(
								"command",
								121
						));
					}
				});
			}
		}
	}

	/**
	 * Sockets are not tagged by this base class.
	 */
	@Override
	public void tagSocket(SocketChannel socketChannel, int destPort) {
	}

	/**
	 * Writes one packet to the tunnel, the header alone or header plus payload as one gather
	 * write. Nothing is written and 0 is returned when not running, when the channel is closed, or
	 * when the packet has no header buffer.
	 */
	@Override
	public long write(IpPacket packet, ByteBuffer data) throws IOException {
		long result = 0;
		if (!isRunning || this.channelOut == null
				|| !this.channelOut.isOpen() || packet == null ||
				packet.payload == null) {
			// not running, connection closed or invalid packet
		} else {
			if (packet instanceof TcpHeader) {
				// TCP writes update the timestamp read by getLastTcpActivityTimestamp.
				this.pManager.lastTcpActivity.set(System.currentTimeMillis());
			}
			final ByteBuffer header = packet.payload;
			try {
				capture(packet, data);
				if (data == null) {
					result = this.channelOut.write(header);
				} else {
					// The shared gather array and the MTU log counters are only touched under this
					// lock.
					synchronized (outBuffersLock) {
						outBuffers[0] = header;
						outBuffers[1] = data;
						result = this.channelOut.write(outBuffers);
						// reset write errors because we had at least one success
						writeErrors = 0;
						if (result > g_newMtuDown) {
							g_newMtuDown = result;
						}
						long currTime = System.currentTimeMillis();
						// log MTU increases at most every 5 seconds
						if (g_newMtuDown > g_maxMtuDown && currTime-g_lastMtuLog > 5000) {
							LOGGER.warn("MTU: down prev={} new={}", g_maxMtuDown, g_newMtuDown);
							g_maxMtuDown = g_newMtuDown;
							g_lastMtuLog = currTime;
						}
					}
				}
			} catch (IOException e) {
				final String errMsg = e.getMessage();
				// Only 'Invalid argument' failures count toward the limit; the 21st one without a
				// successful gather write in between requests a restart. The exception is rethrown
				// either way.
				if (errMsg != null && errMsg.endsWith("Invalid argument")) {
					if (moboSharedPrefs.isDeveloperMode()) {
						try {
							LOGGER.error("header={}",
									ChartRenderer.bytesToHex(header.array()));
							LOGGER.error("payload={}",
									ChartRenderer.bytesToHex(data.array()));
						} catch (Error err) {
							LOGGER.error("Error dumping header/payload: "
									+ err.getMessage());
						}
					}
					writeErrors++;
					if (writeErrors > 20) {
						restart("VPN channel unable to write");
					}
				}
				throw e;
			} catch (RuntimeException e) {
				// Runtime errors are rethrown only with THROW_RUNTIME_EXCEPTION set; otherwise
				// they are logged, and the result so far is returned.
				if (this.moboSharedPrefs.getBoolean(
						MelvinorPreference.THROW_RUNTIME_EXCEPTION)) {
					LOGGER.error("Unhandled exception while writing", e);
					throw e;
				}
				if (!isRunning) {
					LOGGER.debug("VPN shutting down");
				} else {
					LOGGER.error("Unexpected error during write", e);
				}
			}
		}
		return result;
	}

	/**
	 * Config updates refresh the blacklist, handle data allowlist changes, and pass the
	 * cellular-only agents to the path manager.
	 */
	@Override
	public void callback(MoboConfig config) {
		refreshDomainBlacklistConfiguration(config, domainBlacklist);
		CacheUtilities.handleDataWhitelistConfigChange(config, moboSharedPrefs, getApplicationContext(),
				DataWhitelistUpdateActivity.class, LOGGER);
		pathManager.setCellularOnlyAgents(config.getGlobal().getWifiBonding().getCellularOnlyAgents());
	}

	/**
	 * The bonding listener the service hands to the path manager; ServiceManagerIntentService
	 * reaches the service through it to set the VPN's underlying network.
	 */
	public static class BondingCallback implements WifiBondingManager.BondingListener {
		public final BaseVpnCacheService bondingManager;

		public BondingCallback(BaseVpnCacheService bondingManager) {
			this.bondingManager = bondingManager;
		}
	}
}
