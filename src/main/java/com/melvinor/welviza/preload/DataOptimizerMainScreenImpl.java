package com.melvinor.welviza.preload;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.melvinor.boost.valrovo.R;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.account.ServiceDescriptor;
import app.agent.CacheStore;
import app.billing.ProductManagerFactory;
import app.cache.di.CacheUsageLoader;
import app.cache.di.LicenseStatusUpdater;
import app.cache.di.PreloadComponent;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.entity.StorageService;
import app.events.EventTracker;
import app.preferences.PreferenceService;

/**
 * The data optimizer's own screen: the savings line (requests served from the cache and bytes
 * saved) and the Secure Wi-Fi licence line, filled off the main thread by CacheUsageLoader and
 * LicenseStatusUpdater.
 */
public class DataOptimizerMainScreenImpl extends Activity {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(DataOptimizerMainScreenImpl.class.getName());

    @Inject
    public Repositories repositories;
    @Inject
    public SchemaAccessorApi statsProvider;
    @Inject
    public StorageService flowCallback;
    @Inject
    public PreferenceService preferences;
    @Inject
    public app.agent.PreferenceStore ssidPrefs;
    @Inject
    public ProductManagerFactory productProvider;
    @Inject
    public ServiceDescriptor clientContext;
    @Inject
    public CacheStore locationProvider;
    @Inject
    public EventTracker eventTracker;

    /** Set once the screen is destroyed; CacheUsageLoader posts no text after that. */
    public volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreloadComponent component = (PreloadComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();
        component.injectOptimizerScreenImpl(this);
        setContentView(R.layout.preload_data_optimizer_main);
        TextView usage = findViewById(R.id.preload_optimizer_savings);
        new Thread(new CacheUsageLoader(this, usage), "CacheUsageLoader").start();
        TextView licence = findViewById(R.id.preload_optimizer_licence);
        new Thread(new LicenseStatusUpdater(this, new Handler(Looper.getMainLooper()), licence), "LicenseStatusUpdater").start();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
