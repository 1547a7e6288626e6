/*
 * Reacts to a detected man-in-the-middle on Wi-Fi in two steps. It first disables or disconnects
 * the current network, then broadcasts an MITM_Detected intent whose ssid extra comes from the
 * PreferenceStore's getLocale. onMitmDetected runs execute and then finish, raising
 * awaitingResponse first. The boolean fields are plain public state, and no locking is shown here.
 */
package network.mitm;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.agent.PreferenceStore;
import app.cache.base.AbstractCacheHandler;
import app.extras.GsonJsonParser;
import app.product.catalog.MmcClient;
import app.account.match.AccountMatcher;

public class MitmHandler extends AbstractCacheHandler {
    /** Whether the user allowed the current SSID. */
    public static class SsidState {
        public boolean allowed;
    }

    public final Context context;
    public final PreferenceStore wifiInfo;
    /** The detector state the proxy reads after each TLS handshake (PassThroughHandler). */
    public boolean enabled = verifyMitm;
    public boolean suspended;
    public boolean awaitingResponse;
    public boolean networkValidated;
    public final SsidState ssidState = new SsidState();

    public MitmHandler(Context context, PreferenceStore wifiInfo) {
        this.context = context;
        this.wifiInfo = wifiInfo;
    }


    /**
     * A host name check failed on the current Wi-Fi: leave it, tell the app, and wait for the
     * user's answer before reacting again.
     */
    public void onMitmDetected() {
        // Raised first, so the flag stays true even if the disconnect step throws before the
        // broadcast.
        awaitingResponse = true;
        execute();
        finish();
    }

    @Override
    public void execute() {
        LOG.warn("MITM disconnectFromNetWork");
        // getSystemService and getConnectionInfo run outside the try. A failure there propagates
        // to the caller, so finish is never reached.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo conInf = wifiManager.getConnectionInfo();
        try {
            // Disabling the current network id is tried first. disconnect is used only if that
            // returns false, and if both fail it is just logged.
            boolean removeStatus = wifiManager.disableNetwork(conInf.getNetworkId());
            if(!removeStatus) {
                LOG.warn( "can't diableNetwork");
                removeStatus = wifiManager.disconnect();
                if(!removeStatus) {
                    LOG.warn("can't disconnect");
                }
            }


        }catch (Exception e){
            LOG.warn( "remove network exception: " ,e);
        }

    }

    @Override
    public void finish() {
        // Set before the broadcast, so it is true even if sending throws.
        finished = true;
        LOG.warn("MITM notifyingMITMDetected");
        Intent intent = new Intent("com.melvinor.mitm.MITM_Detected");
        GsonJsonParser parser = MmcClient.jsonMapper;
        intent.putExtra("ssid",wifiInfo.getLocale());
        AccountMatcher.sendBroadcast(context, intent);
    }
}
