package com.melvinor.welviza.preload;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.melvinor.boost.valrovo.R;
import com.velledex.cacheengine.MelvinorContextRegistry;

import javax.inject.Inject;

import app.account.ServiceDescriptor;
import app.billing.ProductManagerFactory;
import app.cache.di.ClearCacheTask;
import app.cache.di.PreloadComponent;
import app.cache.di.SettingsLinkSpan;
import app.client.Repositories;
import app.agent.TelephonyDeviceInfo;
import app.preferences.PreferenceService;

/**
 * The preload flavour's settings: clear the cache (ClearCacheTask sets the flag that the cache
 * manager acts on) and a link to the data-reporting notice.
 */
public class PreloadSettings extends Activity {

    @Inject
    public Repositories dataUsageDataSourceFactory;
    @Inject
    public PreferenceService preferences;
    @Inject
    public TelephonyDeviceInfo telephonyManager;
    @Inject
    public ProductManagerFactory productManagerFactory;
    @Inject
    public ServiceDescriptor clientContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreloadComponent component = (PreloadComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();
        component.injectPreloadSettings(this);
        setContentView(R.layout.preload_settings);

        TextView report = findViewById(R.id.preload_settings_data_reporting);
        SpannableString link = new SpannableString(getString(R.string.preload_eula_privacy_link));
        link.setSpan(new SettingsLinkSpan(this), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        report.setText(link);
        report.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.preload_settings_clear_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ClearCacheTask(PreloadSettings.this).execute();
            }
        });
    }
}
