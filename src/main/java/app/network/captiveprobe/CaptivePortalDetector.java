/*
 * Decides whether the current network sits behind a captive portal by sending configured HTTP
 * probes through a pluggable tester. isCaptive walks the global list of check configs and calls
 * checkOnce for each one. checkOnce builds the GET request and retries fetchResponse, which turns
 * the tester's own exceptions into IOExceptions. The static captivePortalTester must be assigned
 * before any check runs.
 */
package app.network.captiveprobe;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxyserver.CaptivePortalTesterAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.di.CaptivePortalTester;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;

public class CaptivePortalDetector {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CaptivePortalDetector.class.getSimpleName());
    /**
     * Shared by all calls, and must be an app.di CaptivePortalTester because fetchResponse casts
     * it to that type.
     */
    public static CaptivePortalTesterAPI captivePortalTester;

    public static boolean isCaptive() {
        // Starts true, so an empty check list reports captive. Each pass resets it, so a check
        // that threw leaves the network counted as captive while later checks still run.
        boolean captive = true;
        for (GlobalConfig.CaptivePortalCheckConfig config : MoboConfigInstance.get().getGlobal().getCaptivePortalChecks()) {
            captive = true;
            try {
                captive = checkOnce(config);

                // The first check that reports captive ends the loop. A non-captive result ends it
                // only when its config says stop on match; otherwise the next check decides, so
                // the returned value comes from the last check that ran.
                if (captive) break;
                if (config.isStopOnMatch()) {
                    break;
                }
            } catch (NotFoundException nfe) {
                logger.warn("No wifi, treating as not captive: {}", nfe.getMessage());
                // A missing wifi connection skips all remaining checks and returns false.
                return false;
            } catch (IOException e) {
                logger.warn("Captive check failed IOException: {}", e.getMessage());
            } catch (Exception t) {
                logger.warn("Unexpected error for captive check: " + config.getUrl(), t);
            }
        }
        logger.warn("isCaptive: " + captive);
        return captive;
    }

    public static boolean checkOnce(GlobalConfig.CaptivePortalCheckConfig config)
            throws IOException, NotFoundException {

        URL url = new URL(config.getUrl());
        HttpRequest request = new HttpRequest("GET", config.getUrl());
        request.getHeaders().addValue(HttpHeaders.HttpHeaderType.HOST, url.getHost());
        if (config.getRequestHeaders() != null) {
            for (Map.Entry<String, String> header : config.getRequestHeaders().entrySet()) {
                request.getHeaders().addValue(header.getKey(), header.getValue());
            }
        }
        logger.info("Testing captive portal using request: {}", request);

        Boolean captive = null;
        Exception error;
        // The counter i runs from 0 to 3, so a failing URL gets four tries with 500 ms between
        // them before the last error is rethrown to isCaptive.
        for (int i = 0; captive == null; i++) {
            try {
                HttpResponse resp = fetchResponse(url, request, config.getConnectTimeout(),
                        config.getRequestTimeout());
                // A response that the config matches counts as the expected answer, so captive is
                // its negation.
                captive = !config.isMatch(resp);
                logger.debug("CP test: status={} isCP={} url={}", resp.getStatusLine().getStatusCode(),
                        captive, url);
                break;
            } catch (IOException | NotFoundException e) {
                error = e;
                logger.warn("Captive check error {}: {}", i, e.getMessage());
                if (i == 3) {
                    throw e;
                }
            }
            logger.warn("CP test error: url={} error={}, retrying after {} ms", url, error.getMessage(),
                    500L);
            try {
                // An interrupt only cuts the wait short and is logged. The loop still retries, and
                // the interrupt flag is not restored.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                logger.warn("Unexpected interrupt: {}", error.getMessage());
            }
        }
        return captive;
    }

    public static HttpResponse fetchResponse(URL url, HttpRequest request, int connectTimeoutMS,
                                             int readTimeoutMS) throws IOException, NotFoundException {
        try {
            // Timeouts become SocketTimeoutException, which is an IOException, and other tester
            // failures are wrapped in IOException, so callers only handle IOException and
            // NotFoundException.
            return ((CaptivePortalTester) captivePortalTester).test(url,
                    request, connectTimeoutMS, readTimeoutMS);
        } catch (CaptivePortalTesterAPI.TimeoutException e) {
            throw new SocketTimeoutException(e.getMessage());
        } catch (CaptivePortalTesterAPI.CPException e) {
            throw new IOException(e);
        }
    }


}
