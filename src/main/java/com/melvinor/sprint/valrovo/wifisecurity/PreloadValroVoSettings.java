/*
 * Pass-through activity that never shows its own screen. On creation it gets its fields injected
 * from the application's component, then starts the activity class named by the injected
 * descriptor. It forwards the messaging-dialog flag from its own launch intent and then finishes.
 */
package com.melvinor.sprint.valrovo.wifisecurity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.cacheengine.MelvinorContextRegistry;

import app.account.ServiceDescriptor;
import app.cache.di.PreloadComponent;

import javax.inject.Inject;

public class PreloadValroVoSettings extends Activity {

    @Inject
    public ServiceDescriptor navigator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreloadComponent component = (PreloadComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();
        // This must run before navigator is read, because the field stays unset until injection
        // fills it.
        component.injectValroVoSettings(this);
        Intent notificationIntent = getIntent();
        Intent intent = new Intent(this, navigator.getActivityClass());
        boolean showMessagingDialog = notificationIntent.getBooleanExtra(
                "show_user_messaging_dialog", false);
        // The extra is copied only when it is true, so in every other case the target finds it
        // absent rather than false.
        if (showMessagingDialog) {
            intent.putExtra("show_user_messaging_dialog", true);
        }
        startActivity(intent);

        finish();
    }
}
