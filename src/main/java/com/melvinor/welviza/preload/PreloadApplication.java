package com.melvinor.welviza.preload;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.WelviZaApplication;
import com.velledex.cacheengine.app.blacklist.VpnDomainBlacklistDialogActivity;

import com.melvinor.welviza.preload.permissions.PreloadPermissionRequestActivity;

import androidx.work.Configuration;

import java.lang.reflect.Method;

import app.cache.di.InjectorComponent;
import app.lifecycle.ForegroundServiceHelper;

/**
 * The preload build's Application: WelviZaApplication starts the engine (CacheUtilities.initApplication),
 * and this hands out the injection graph built on its module (app.cache.di.InjectorComponent, set in
 * onAppInitialized). WorkManager starts on its first use with this Application's configuration.
 */
public class PreloadApplication extends WelviZaApplication implements Configuration.Provider {

    public Object component;

    @Override
    public void onAppInitialized() {
        CacheUtilities.domainBlacklistDialogActivityClass = VpnDomainBlacklistDialogActivity.class;
        CacheUtilities.permissionRequestActivityClass = PreloadPermissionRequestActivity.class;
        component = InjectorComponent.create(cacheEngine);
        // the scoped relay that posts each preference change on the event bus (services, screens, settings controller)
        ((InjectorComponent) component).getPreferenceChangeListener();
        // the services' shared foreground notification, built on its small icon
        ForegroundServiceHelper.notificationId = ((InjectorComponent) component).getServiceDescriptor().getNotificationIcon();
        new ForegroundServiceHelper(null).initialize(this, ((InjectorComponent) component).getPreferenceService());
    }

    /** Names the app's own process, the one whose work WorkManager schedules and runs. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    @Override
    public boolean isStrictModeEnabled() {
        return false;
    }

    @Override
    public Object current() {
        return component;
    }

    /**
     * Injects target through the component's inject method for its class or nearest superclass;
     * a class the graph has no method for has no injected members.
     */
    @Override
    public void handle(Object target) {
        Object component = current();
        if (component == null)
            return; // no graph yet: nothing to inject
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : component.getClass().getMethods()) {
                if (method.getName().startsWith("inject") && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0] == type) {
                    try {
                        method.invoke(component, target);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("inject " + type.getName(), e);
                    }
                    return;
                }
            }
        }
    }
}
