package com.melvinor.welviza.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.UIFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.di.AppSubcomponent;
import app.preferences.PreferenceService;
import app.util.ChartRenderer;

/** The graph the Application builds (waits for app.cache.di.InjectorComponent and app.di.AppSubcomponent). */
@RunWith(RobolectricTestRunner.class)
public class StartGraphTest {

    @Test
    public void graphHandsOutOnePreferenceServiceAndTheLicenceStateFromIt() {
        Application app = RuntimeEnvironment.getApplication();
        AppSubcomponent graph = (AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(app).getComponent();
        PreferenceService prefs = graph.getPreferenceService();
        assertSame(prefs, graph.getPreferenceService());
        prefs.putInt(MelvinorPreference.DATA_WHITELIST_CONFIG_HASH, 42);
        assertEquals(42, graph.getPreferenceService().getInt(MelvinorPreference.DATA_WHITELIST_CONFIG_HASH));
        // Unpaid by default: Secure Wi-Fi stays locked, the free features do not.
        assertFalse(ChartRenderer.isFeaturePurchased(prefs, UIFeature.VALROVO));
        assertTrue(ChartRenderer.isFeaturePurchased(prefs, UIFeature.SAFEWEB));
    }
}
