package app.agent;

import java.util.List;

/**
 * Device and telephony queries: provider names and values, device identifiers, OS and model
 * details, network and connection state, and locale; two methods take a device-config-sent flag.
 */
public interface TelephonyDeviceInfo {

    List<String> getProviderNames();
    boolean hasProvider(String providerName);
    String getProviderValue(String providerName);
    boolean isProviderEnabled(String providerName);
    String getDeviceId();
    boolean isRooted();
    String getOsVersion();
    String getModelName();
    String getSubscriptionId();
    String getImei();
    String getDeviceIdentifier(boolean deviceConfigSent);
    List<String> getNetworkTypes();
    boolean isConnected();
    boolean isMobile();
    String getStatus(boolean deviceConfigSent);
    String getLocale();
}
