package com.melvinor.welviza.preload;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvinor.boost.valrovo.R;
import com.velledex.cacheengine.MelvinorContextRegistry;

import javax.inject.Inject;

import app.account.ServiceDescriptor;
import app.cache.di.EulaAcceptListener;
import app.cache.di.PreloadComponent;
import app.cache.di.PrivacyPolicySpan;
import app.preferences.PreferenceService;

/**
 * The EULA screen of a preloaded install: the terms with a link to the data-reporting notice, a
 * "don't show again" box and the accept button (EulaAcceptListener stores the state and closes).
 */
public class EULAActivity extends Activity {

    @Inject
    public PreferenceService preferences;
    @Inject
    public ServiceDescriptor clientContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreloadComponent component = (PreloadComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();
        component.injectEulaActivity(this);
        setContentView(R.layout.preload_eula_activity);

        TextView privacy = findViewById(R.id.preload_eula_privacy);
        SpannableString link = new SpannableString(getString(R.string.preload_eula_privacy_link));
        link.setSpan(new PrivacyPolicySpan(this), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacy.setText(link);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());

        CheckBox doNotShow = findViewById(R.id.preload_eula_do_not_show);
        findViewById(R.id.preload_eula_accept).setOnClickListener(new EulaAcceptListener(this, doNotShow));
    }
}
