package optimization;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvinor.welviza.preload.PreloadApplication;
import com.velledex.utilities.MelvinorPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.agent.QuotaTracker;
import app.cache.di.InjectorComponent;
import app.preferences.NetworkPolicy;

/** The network policy the graph hands out gates cellular forwarding on the server's byte quota. */
@RunWith(RobolectricTestRunner.class)
public class CapabilityCheckerTest {

    /** Forwarding is refused with no quota and once the granted bytes are spent, unless all cellular traffic is forwarded. */
    @Test
    public void forwardingStopsOnceServerQuotaIsSpent() throws Exception {
        InjectorComponent graph = (InjectorComponent) ((PreloadApplication) RuntimeEnvironment.getApplication()).component;
        NetworkPolicy policy = graph.EffectiveOptimizationLevelApiProvider.get();
        QuotaTracker quota = graph.dataSourceProvider.get();
        assertFalse(policy.isEnabled());

        quota.setServerQuota(1000);
        assertTrue(policy.isEnabled());
        quota.offsetServerQuota(-600);
        assertTrue(policy.isEnabled());
        quota.offsetServerQuota(-600);
        assertFalse(policy.isEnabled());

        graph.provideMoboSharedPrefsProvider.get().putBoolean(MelvinorPreference.FORWARD_ALL_CELLULAR_TRAFFIC, true);
        assertTrue(policy.isEnabled());
    }
}
