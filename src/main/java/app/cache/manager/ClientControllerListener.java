package app.cache.manager;

import com.velledex.cacheengine.manager.ClientController;
import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.web.http.HttpResponse;

import app.account.ServiceDescriptor;

import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Tells the client controller when a proxied connection to an IPv6 address fails, so that the
 * service can stop offering IPv6.
 */
public class ClientControllerListener implements NetworkEventListener {
    public final ClientController clientController;
    public final ServiceDescriptor serviceDescriptor;

    public ClientControllerListener(ClientController clientController, ServiceDescriptor serviceDescriptor) {
        this.clientController = clientController;
        this.serviceDescriptor = serviceDescriptor;
    }

    @Override
    public void onConnectFailed(SocketAddress socketAddress, Exception e) {
        if (socketAddress instanceof InetSocketAddress
                && ((InetSocketAddress) socketAddress).getAddress() instanceof Inet6Address) {
            clientController.handleNetworkEvent(ClientController.NetworkEvent.DISABLE_IPV6);
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void onResponse(HttpResponse httpResponse) {
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onException(Exception e) {
    }

    @Override
    public void onEvent(int accessPointItemId, String sessionId, String event, String data) {
    }

    @Override
    public void onToggle(boolean state) {
    }

    @Override
    public void onConfigUpdate(FenraNixDetectionConfig config) {
    }
}
