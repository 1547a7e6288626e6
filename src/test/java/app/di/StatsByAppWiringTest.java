package app.di;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.utilities.MelvinorPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.inject.Provider;

import app.agent.ResponseListener;
import app.preferences.CachedPreferences;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import app.preferences.PreferenceStore;
import app.preferences.PreferenceValidator;
import app.proxy.usage.UidResolver;
import dagger.internal.DoubleCheck;

/**
 * The preference graph as InjectorComponent wires it: a STATS_BY_APP change made through the
 * preference service reaches the proc reader that ProcReaderApiFactory built.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsByAppWiringTest {

    @After
    public void tearDown() {
        MoboConfigInstance.config = null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void statsByAppChangeReachesProcReader() {
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.config = config;
        Context context = RuntimeEnvironment.getApplication();
        AppModule module = new AppModule(context, context.getSharedPreferences("wiring-test", Context.MODE_PRIVATE));

        Provider<Context> contextProvider = DoubleCheck.provider(new ContextFactory(module));
        Provider<SharedPreferences> shared = DoubleCheck.provider(new RawSharedPreferencesFactory(module));
        Provider<PreferenceStore> raw = DoubleCheck.provider(new RawPreferencesStoreFactory(module, shared));
        Provider<PreferenceResolver> defaults = DoubleCheck.provider(new PreferenceDefaultsFactory(module));
        Provider<ResponseListener> eventBus = DoubleCheck.provider(new EventBusFactory(module));
        Provider<CachedPreferences> cached = DoubleCheck.provider(new UserSettingsFactory(module, raw, defaults, eventBus));
        Provider<PreferenceStore> store = DoubleCheck.provider(new SharedPreferenceStoreFactory(module, cached));
        Provider<PreferenceValidator> validator = DoubleCheck.provider(new PreferenceValidatorFactory(module, defaults));
        Provider<PreferenceService> preferences = DoubleCheck.provider(new MelvinorSharedPrefsApiFactory(module, store, defaults, validator));
        // held here: SharedPreferences keeps its change listeners only weakly
        Object relay = new PreferenceChangeListenerFactory(module, shared, raw, defaults, eventBus).get();

        UidResolver procReader = (UidResolver) new ProcReaderApiFactory(module, eventBus, preferences,
                new ContextHolderFactory(contextProvider)).get();
        assertFalse(procReader.enabled);

        preferences.get().putBoolean(MelvinorPreference.STATS_BY_APP, true);

        assertTrue(procReader.enabled);
        assertTrue(DataUsageAggregator.statsByApp);
        relay.hashCode();
    }
}
