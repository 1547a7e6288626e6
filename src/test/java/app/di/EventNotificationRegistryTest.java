package app.di;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

import app.cache.manager.EventNotificationRegistry;
import app.cache.manager.PermissionListener;

/**
 * Engine events reach the apps registered for them: a permission-needed event is broadcast once
 * on each registered action, and no longer after the app unregisters.
 */
@RunWith(RobolectricTestRunner.class)
public class EventNotificationRegistryTest {

    @Test
    public void permissionNeededGoesToRegisteredAppsOnce() {
        Context context = RuntimeEnvironment.getApplication();
        AppModule module = new AppModule(context, context.getSharedPreferences("registry-test", Context.MODE_PRIVATE));
        EventNotificationRegistry registry = new EventNotificationRegistryFactory(module, () -> null).get();
        PermissionListener notifier = module.providePermissionNeededNotifier(context, registry);

        registry.register("com.example.partner.EVENT");
        notifier.onPermissionNeeded("android.permission.ACCESS_FINE_LOCATION");
        notifier.onPermissionNeeded("android.permission.ACCESS_FINE_LOCATION");
        registry.unregister("com.example.partner.EVENT");
        notifier.onPermissionNeeded("android.permission.READ_PHONE_STATE");

        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.example.partner.EVENT", sent.get(0).getAction());
        assertEquals(2, sent.get(0).getIntExtra("notification_reason", -1));
        assertEquals("android.permission.ACCESS_FINE_LOCATION", sent.get(0).getStringExtra("permission"));
    }
}
