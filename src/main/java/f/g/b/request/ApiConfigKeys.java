package f.g.b.request;

/**
 * Settings of the SDK's API calls.
 */
public final class ApiConfigKeys {

    /**
     * A DAT is refreshed once it expires within this many hours.
     */
    public static long datRefreshThresholdHours = 2L;

    private ApiConfigKeys() {
    }
}
