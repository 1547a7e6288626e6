/*
 * Checks whether the data compression proxy can be reached and actually serves requests.
 * probeSocket only proves that a TCP connect succeeds within the configured timeout. runTests
 * sends a no-cache GET for the global captive portal URL through the abstract sendRequest, which
 * subclasses implement with their own socket handling, and judges access by the status code. Retry
 * counts and delays come from the proxy config.
 */
package app.network.captiveprobe;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * A class responsible for testing connectivity to DCP
 */
public abstract class DcpTester {
    public final static Logger logger = MoboLogger.INSTANCE.getLogger(DcpTester.class.getSimpleName());

    public static HttpRequest buildRequest(String url, String host, String userAgent) {
        HttpRequest request = new HttpRequest("GET", url);
        // no-cache, no-store keeps caches from answering, and Connection close asks the server to
        // close the socket after one response.
        request.getHeaders().addValue(HttpHeaders.HttpHeaderType.CACHE_CONTROL, "no-cache, no-store");
        request.getHeaders().addValue(HttpHeaders.HttpHeaderType.USER_AGENT, userAgent);
        request.getHeaders().addValue(HttpHeaders.HttpHeaderType.HOST, host);
        request.getHeaders().addValue(HttpHeaders.HttpHeaderType.CONNECTION, "close");
        return request;
    }

    public static void probeSocket(InetSocketAddress socketAddress, DataCompressionProxyForwardingConfig dcpConfig) throws IOException {
        logger.debug("Testing SocketAddress: {}", socketAddress);
        // The channel is opened and closed on every call, whether or not the connect succeeds. A
        // refused or timed-out connect reaches the caller as an IOException.
        SocketChannel socketChannel = SocketChannel.open();
        try {
            socketChannel.configureBlocking(true);
            socketChannel.socket().connect(socketAddress, dcpConfig.getAccessibilityTestTimeoutMS());
        } finally {
            try {
                socketChannel.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean runTests(DataCompressionProxyForwardingConfig dcpConfig) {
        boolean proxyAccessOk = false;
        try {
            String url = MoboConfigInstance.get().getGlobal().getCaptivePortalUrlStr();
            String host = new URL(url).getHost();
            HttpRequest request = buildRequest(url, host, dcpConfig.getDcpTestUserAgent());
            // updateDcpRequest may return a different request, so its return value is kept.
            request = dcpConfig.updateDcpRequest(request);
            logger.debug("Testing DCP using request={} config={}", request, dcpConfig);

            // With a maximum of zero or less the loop never runs, and the method returns false.
            int maxAttempts = dcpConfig.getTestRetryMax();

            for (int i = 1; i <= maxAttempts; i++) {
                try {
                    HttpResponse response = sendRequest(dcpConfig, request);
                    // Only HTTP 204 counts as access; any other status, such as 200, leaves the
                    // result false. The validation header only changes how the outcome is logged.
                    proxyAccessOk = response.getStatusLine().getStatusCode() == 204;
                    if (response
                            .getHeaders()
                            .getValue(HttpHeaders.HttpHeaderType.MOBO_PROXY_VALIDATE)
                            == null) {
                        logger.error("DCP responded but no mobo header: {} {}", dcpConfig, response.getHeadersString());
                    } else {
                        logger.warn("DCP {}: {} response={}",
                                proxyAccessOk ? "accessible" : "inaccessible", dcpConfig, logger.isDebugEnabled() ? response : response.getHeadersString());
                    }
                    break;
                } catch (IOException e) {
                    // Example with a maximum of 3: attempts 1 and 2 fail and each waits the
                    // configured delay, then the IOException from attempt 3 is rethrown to the
                    // outer catch and the method returns false. TimeoutException and
                    // ParseException are not retried.
                    if (i == maxAttempts) throw e;
                    long retryWaitMS = dcpConfig.getTestRetryDelayMS();
                    logger.warn("Error contacting DCP, retrying after {} ms, error: {}", retryWaitMS,
                            e.getMessage());
                    try {
                        Thread.sleep(retryWaitMS);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Error contacting DCP", e);
        }
        return proxyAccessOk;
    }

    public abstract HttpResponse sendRequest(DataCompressionProxyForwardingConfig dcp, HttpRequest request)
            throws IOException, TimeoutException, ParseException;

}
