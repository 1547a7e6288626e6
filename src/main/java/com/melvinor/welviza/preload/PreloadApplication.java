package com.melvinor.welviza.preload;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.WelviZaApplication;
import com.velledex.cacheengine.app.blacklist.VpnDomainBlacklistDialogActivity;

import com.melvinor.welviza.preload.permissions.PreloadPermissionRequestActivity;

import java.lang.reflect.Method;

import app.cache.di.InjectorComponent;
import app.lifecycle.ForegroundServiceHelper;

/**
 * The preload build's Application: WelviZaApplication starts the engine (CacheUtilities.initApplication),
 * and this hands out the injection graph built on its module (app.cache.di.InjectorComponent, set in
 * onAppInitialized).
 */
public class PreloadApplication extends WelviZaApplication {

    public Object component;

    @Override
    public void onAppInitialized() {
        CacheUtilities.domainBlacklistDialogActivityClass = VpnDomainBlacklistDialogActivity.class;
        CacheUtilities.permissionRequestActivityClass = PreloadPermissionRequestActivity.class;
        component = InjectorComponent.create(cacheEngine);
        // the small icon of the services' shared foreground notification
        ForegroundServiceHelper.notificationId = ((InjectorComponent) component).getEventBus().getNotificationIcon();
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
