/*
 * Runs one reachability test of the data compression proxy on its own thread. run checks whether
 * forwarding is enabled for the current connection. If it is, testAddresses probes the proxy host
 * and records a working IP in the shared DcpAddressState. The DcpTester built in the constructor
 * then sends the test request over a socket that resolves to that recorded IP. Any failure along
 * the way gives a false result, and the outcome always goes to the callback at the end.
 */
package app.network.captiveprobe;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.InetHelper;

import app.cache.config.ConnectionStateManager;
import app.http.headers.HttpHelper;
import app.http.headers.SocketConnector;
import app.preferences.Callback;
import app.preferences.ConnectionInfo;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public class DcpTestThread extends Thread {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DcpTestThread.class.getSimpleName());
    public final boolean clearOnFinish;
    public final Callback<String> result;
    public final PreferenceService settings;
    public final ConnectionStateManager networkInfo;
    public final DcpTestCallback callback;
    public final DataCompressionProxyManager proxyManager;
    public final NetworkPolicy preferences;
    public final DcpTester requester;
    public final DcpAddressState addressState;
    /**
     * Fetched by the first testAddresses call and reused by every later call on this object, so
     * config changes after that point are not picked up here.
     */
    public DataCompressionProxyForwardingConfig dcpConfig;

    public DcpTestThread(ConnectionStateManager networkInfo, PreferenceService settings,
                         DcpAddressState addressState, DcpTestCallback callback, DataCompressionProxyManager proxyManager,
                         NetworkPolicy preferences, boolean clearOnFinish, Callback<String> result) {
        this.networkInfo = networkInfo;
        this.settings = settings;
        this.addressState = addressState;
        this.callback = callback;
        this.proxyManager = proxyManager;
        this.preferences = preferences;
        this.clearOnFinish = clearOnFinish;
        this.result = result;

        requester = new DcpTester() {
            @Override
            public HttpResponse sendRequest(DataCompressionProxyForwardingConfig dcp,
                                            HttpRequest request) throws IOException, TimeoutException, ParseException {
                // The resolver ignores the hostname that SocketConnector passes and uses the IP
                // stored by testAddresses, so the request goes to the address that answered the
                // probe. If no IP was stored, resolveSocketAddress throws UnknownHostException.
                // The same timeout is passed for connect and for read.
                Socket socket = SocketConnector.connect(dcp.getProxyHostname(), dcp.getProxyPort(),
                        dcp.isUseSSL(), dcp.getAccessibilityTestTimeoutMS(),
                        dcp.getAccessibilityTestTimeoutMS(), new SocketConnector.Resolver() {
                            @Override
                            public InetSocketAddress createAddress(Socket socket, String hostname, int port) throws UnknownHostException {
                                return addressState.resolveSocketAddress(port);
                            }
                        });
                return HttpHelper.sendRequest(request, socket);
            }
        };
    }

    public void testAddresses() {
        if (dcpConfig == null) {
            dcpConfig = proxyManager.getDcpConfig(networkInfo.getCurrentConnectionInfo(), settings,
                    preferences);
            dcpConfig.debugDump(logger);
        }

        DataCompressionProxyForwardingConfig dcp = dcpConfig;
        // Building the address from a hostname resolves it at once. If resolution fails,
        // getAddress returns null, the instanceof check below is false, and the IPv4 lookup path
        // is taken.
        InetSocketAddress address = new InetSocketAddress(dcp.getProxyHostname(), dcp.getProxyPort());
        try {
            DcpTester.probeSocket(address, dcp);
            // Example: if a host resolves first to an IPv4 address that refuses the connection,
            // its IPv6 address is probed next, and that IPv6 address is what setServerAddress
            // stores.
            addressState.setServerAddress(address);
        } catch (IOException e) {
            // the default address is not reachable, try the other address family
            if (address.getAddress() instanceof Inet4Address) {
                try {
                    InetSocketAddress ipv6Address = new InetSocketAddress(InetHelper.getIpv6Address(dcp.getProxyHostname()),
                            dcp.getProxyPort());
                    DcpTester.probeSocket(ipv6Address, dcp);
                    addressState.setServerAddress(ipv6Address);
                } catch (Exception e2) {
                    DcpTester.logger.warn("Error testing IPv6 address for " + dcp.getProxyHostname(), e2);
                    // Neither address connects: the caller reports the failure once, and no test
                    // runs against an address recorded earlier.
                    throw new IllegalStateException(e2);
                }
            } else {
                try {
                    InetSocketAddress ipv4Address = new InetSocketAddress(InetHelper.getIpv4Address(dcp.getProxyHostname()),
                            dcp.getProxyPort());
                    DcpTester.probeSocket(ipv4Address, dcp);
                    addressState.setServerAddress(ipv4Address);
                } catch (Exception e2) {
                    DcpTester.logger.warn("Error testing IPv4 address for " + dcp.getProxyHostname(), e2);
                    throw new IllegalStateException(e2);
                }
            }
        }
    }

    @Override
    public void run() {
        ConnectionInfo connInfo = networkInfo.getCurrentConnectionInfo();
        // This config is fetched on every run only to read the forwarding flag; the tests
        // themselves use the cached dcpConfig.
        boolean enableForwarding = proxyManager.getDcpConfig(connInfo,
                settings, preferences).isEnableForwarding();
        boolean result = false;
        if (enableForwarding) {
            DcpAddressState.logger.debug("testSkipped={}", Boolean.FALSE);
            // testSkipped is false when the tests run and true when forwarding is off. A skipped
            // run still reports false to the callback.
            addressState.testSkipped.set(false);
            try {
                testAddresses();
                result = requester.runTests(dcpConfig);
            } catch (Exception e) {
                logger.warn("Error running tests", e);
            }
        } else {
            DcpAddressState.logger.debug("testSkipped={}", Boolean.TRUE);
            addressState.testSkipped.set(true);
        }
        // The clear happens before onResult, so the callback already sees a null skipped state
        // when the result arrives.
        if (clearOnFinish) {
            callback.setTestSkipped(null);
        }
        callback.onResult(result, this.result);
    }
}
