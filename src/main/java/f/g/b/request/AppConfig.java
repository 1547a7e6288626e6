package f.g.b.request;

import com.valsaro.commonssdk.models.ConfigService;
import com.valsaro.commonssdk.models.CustomToolbar;
import com.valsaro.environmentsdk.Environment;

import java.util.HashMap;

/**
 * The AppConfig singleton acting like a container class for holding various app configurations
 * like the current environment, the client and transaction ids and the service toggles.
 */
public class AppConfig {

    /**
     * The singleton instance
     */
    public static final AppConfig instance = new AppConfig();

    /**
     * The client id
     */
    public String clientId;

    /**
     * The current transaction id provided by the client
     */
    public String transactionId;

    /**
     * The current active environment
     */
    public String environment;

    /**
     * The current App Name
     */
    public String name;

    /**
     * The current App Tag
     */
    public String tag;

    /**
     * The caching ttl in seconds. The default is 24 hours.
     */
    public long cacheTtl;

    /**
     * The retry count. The default is 4.
     */
    public long retryCount;

    /**
     * The Hashmap containing all the SDK service toggles
     */
    public HashMap<String, Boolean> serviceToggles;

    /**
     * The status message
     */
    public String statusMessage;

    /**
     * The SDK version reported to the servers
     */
    public String sdkVersionName;

    /**
     * The device's DH public key sent with a device re-registration
     */
    public String addDeviceUrl;

    /**
     * Hours between two periodic DAT refreshes
     */
    public long refreshIntervalHours = 24L;

    /**
     * A backed-up "dat_token" REM report waiting for the next DAT
     */
    public String pendingRemReport;

    /**
     * Is the service enabled or not.
     *
     * @param serviceName The service name to check as enabled or not
     * @return The flag indicating if the service is enabled or not
     */
    public boolean isServiceEnabled(ConfigService serviceName) {
        // Service is assumed "enabled" if key is not found (i.e no toggle is present)
        if (this.serviceToggles.containsKey(serviceName.name())) {
            // Unboxing throws a NullPointerException if a toggle was stored as a null Boolean.
            return this.serviceToggles.get(serviceName.name());
        }

        // A service with no toggle entry counts as enabled, so an empty map enables everything.
        return true;
    }


    /**
     * Defaults: production environment, 86400 seconds (24 hours) of cache, and 4 retries. Client
     * and transaction ids stay null until a caller sets them.
     */
    public AppConfig() {
        this.environment = Environment.PROD.name();

        // Default TTL values
        this.cacheTtl = 86400L;

        // Default Retry count
        this.retryCount = 4L;

        // The toolbar is created but not kept
        new CustomToolbar();

        // Default the service toggles to be empty hashmap
        this.serviceToggles = new HashMap<>();

        // A default status message
        this.statusMessage = "";
    }
}
