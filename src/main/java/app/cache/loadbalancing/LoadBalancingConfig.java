package app.cache.loadbalancing;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi bonding load balancing: whether it is on, the Wi-Fi share threshold in percent, and the
 * per-connection entries that a threshold of 0 clears.
 */
public class LoadBalancingConfig {
    public boolean enabled;
    public int threshold;
    public final List<Object> entries = new ArrayList<>();
}
