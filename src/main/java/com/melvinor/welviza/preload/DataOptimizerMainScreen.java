package com.melvinor.welviza.preload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.melvinor.boost.valrovo.R;
import com.velledex.cacheengine.MelvinorContextRegistry;

import javax.inject.Inject;

import app.account.ServiceDescriptor;
import app.cache.di.FinishOnClickListener;
import app.cache.di.PreloadComponent;

/**
 * The preload entry to the data optimizer: opens the app's main screen, or, when the install names
 * none that resolves, says so in a dialog whose buttons close this screen.
 */
public class DataOptimizerMainScreen extends Activity {

    @Inject
    public ServiceDescriptor clientContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreloadComponent component = (PreloadComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();
        component.injectOptimizerScreen(this);

        Class<?> main = clientContext.getActivityClass();
        Intent intent = main == null ? null : new Intent(this, main);
        if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.preload_optimizer_unavailable)
                .setPositiveButton(android.R.string.ok, new FinishOnClickListener(this))
                .setCancelable(false)
                .show();
    }
}
