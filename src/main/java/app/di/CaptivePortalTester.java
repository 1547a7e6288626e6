/*
 * Sends a caller-built HTTP request to a URL over the Wi-Fi network and returns the response, for
 * a captive-portal check. test first requires Wi-Fi to be connected and then looks up its Network.
 * It opens a socket to the URL's host through a NetworkSocketFactory built from that network, the
 * held proxy context and the requester, and passes the socket to HttpHelper.sendRequest. Failures
 * reach the caller as NotFoundException, TimeoutException or CPException.
 */
package app.di;

import android.content.Context;
import android.net.Network;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxyserver.CaptivePortalTesterAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.channelserver.ServerMarker;
import app.http.headers.HttpHelper;
import app.http.headers.SocketConnector;
import app.lifecycle.NetworkSocketFactory;
import app.lifecycle.ConnectivityUtils;
import app.network.captiveprobe.ProxyContext;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.slf4j.Logger;

public final class CaptivePortalTester implements CaptivePortalTesterAPI {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CaptivePortalTester.class.getSimpleName());

    public Context context;
    public ProxyContext proxyContext;
    public ServerMarker requester;

    public CaptivePortalTester(ProxyContext proxyContext, ServerMarker requester, Context context) {
        this.proxyContext = proxyContext;
        this.requester = requester;
        this.context = context;
    }

    public HttpResponse test(
            URL url, HttpRequest cpRequest, int connectTimeout, int readTimeout
    ) throws CPException, NotFoundException {

        MoboConfigInstance.get().getGlobal();

        // This check sits outside the try, so a disconnected Wi-Fi surfaces as NotFoundException
        // rather than being wrapped as CPException.
        if (!ConnectivityUtils.isConnectionTypeConnected(context, ConnectionType.WIFI)) {
            throw new NotFoundException("WiFi not connected, skipping CP check");
        }
        // If the lookup fails, the warning is logged and network stays null, and the null network
        // is still passed into the NetworkSocketFactory below.
        Network network = null;
        try {
            network = ConnectivityUtils.getNetwork(context, ConnectionType.WIFI);
        } catch (NotFoundException e) {
            logger.warn("CPTester: Unable to get wifi network");
        }
        try {
            Socket socket = SocketConnector.connect(
                    url.getHost(),
                    url.getPort() == -1 ? url.getDefaultPort() : url.getPort(),
                    url.getProtocol().equalsIgnoreCase("https"),
                    connectTimeout,
                    readTimeout, new NetworkSocketFactory(network, proxyContext, requester)
            );

            return HttpHelper.sendRequest(cpRequest, socket);
        } catch (SocketTimeoutException e) {
            // This catch must stay ahead of the generic one, or timeouts would be reported as
            // CPException.
            throw new TimeoutException(e.getMessage());
        } catch (Exception e) {
            // Every other failure, including one from sendRequest, becomes a CPException that
            // carries only the original message.
            throw new CPException(e.getMessage());
        }
    }
}
