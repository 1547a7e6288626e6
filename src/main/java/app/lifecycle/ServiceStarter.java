/*
 * Starts a service with fallbacks for platform limits on foreground starts. On API 26+ with the
 * privacy toggle enabled, a foreground start is tried only when the descriptor reports the service
 * running; otherwise the plain startService path is used. When a foreground start is refused on
 * API 31+ and fallback is allowed, startService is tried next. If that also fails, an
 * IntentService subclass is built by reflection and its onHandleIntent is run on the shared task
 * scheduler. Failures inside the start logic are logged, and the result is the ComponentName from
 * whichever start call succeeded, or null.
 */
package app.lifecycle;

import android.annotation.TargetApi;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.manager.PrivacyToggle;
import app.account.ServiceDescriptor;
import app.common.util.ReflectionHelper;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;

public class ServiceStarter {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ServiceStarter.class.getSimpleName());

    @TargetApi(Build.VERSION_CODES.O)
    public static ComponentName startServiceSafely(Context context, Intent intent, PrivacyToggle privacyToggle, ServiceDescriptor serviceDescriptor, boolean bgFallbackAllowed) {
        // The intent must name a component: this line reads it outside the try, so an intent
        // without one throws to the caller.
        logger.warn("SVC: startService: {}", intent.getComponent().getClassName());
        ComponentName ret = null;
        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && privacyToggle.isEnabled()) {

                // new services can't be started as foreground while the app is in the background

                if (serviceDescriptor.isRunning()) {
                    logger.warn("SVC: startForegroundService: {}", intent);
                    try {
                        ret = context.startForegroundService(intent);

                    } catch (RuntimeException ex) {

                        // Android 12 (API 31) and later reject foreground starts from the background
                        // with ForegroundServiceStartNotAllowedException
                        if (bgFallbackAllowed && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (ex instanceof ForegroundServiceStartNotAllowedException))) {

                            // Fallback #1: just plain old startService()
                            logger.info("SVC: fallback1 to startService: OS={} component={}", Build.VERSION.SDK_INT, intent.getComponent().getClassName());
                            try {
                                ret = context.startService(intent);
                            } catch (RuntimeException ex2) {

                                // last resort: create the IntentService by reflection and run onHandleIntent() on the task scheduler
                                logger.info("SVC: fallback2 failed: for className: {} message: {}", intent.getComponent().getClassName(), ex2.getMessage());
                                // Reflection fallback: ret stays null on this path even when
                                // onHandleIntent gets scheduled.
                                Class clazz;
                                try {
                                    clazz = Class.forName(intent.getComponent().getClassName());
                                } catch (ClassNotFoundException ex2A) {
                                    logger.error("SVC: fallback2A failed can't instantiate component");
                                    return null;
                                }

                                // All three checks must pass: the class extends IntentService, and
                                // ReflectionHelper finds an onHandleIntent taking an Intent and an
                                // onCreate taking an argument of the context's runtime class, not
                                // of the Context type.
                                if (IntentService.class.isAssignableFrom(clazz) &&
                                        ReflectionHelper.hasMethod("onHandleIntent", clazz, Intent.class) &&
                                        ReflectionHelper.hasMethod("onCreate", clazz, context.getClass())) {

                                    try {
                                        logger.info("SVC: fallback3 to startService failed, use taskScheduler to call ON_CREATE");

                                        // newInstance needs an accessible no-argument constructor.
                                        // onCreate runs synchronously on the caller's thread
                                        // before the task is queued, so the instance is set up
                                        // before onHandleIntent can run.
                                        final Object instance = clazz.newInstance();
                                        ReflectionHelper.callMethod("onCreate", clazz, instance, context);

                                        CommonTaskScheduler.INSTANCE.submit(
                                                new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        try {
                                                            logger.warn("ReflectionHelper callMethod: {}", "onHandleIntent");

                                                            // Runs later on the scheduler's thread. Failures
                                                            // there are only logged and never reach the caller.
                                                            ReflectionHelper.callMethod("onHandleIntent", instance.getClass(), instance, intent);

                                                        } catch (IllegalAccessException | NoSuchMethodException | NotFoundException | InvocationTargetException | RuntimeException ex3) {
                                                            logger.info("failed to call method in scheduler: {}", ex3);
                                                        }
                                                    }
                                                }
                                        );
                                    } catch (IllegalAccessException | InstantiationException | NotFoundException | InvocationTargetException |
                                             NoSuchMethodException | RuntimeException ex2B) {
                                        logger.info("SVC: fallback startService failed to call instantiate or create: {}", ex2B);
                                    }
                                }else {
                                    logger.debug("SVC: fallback4X to startService for: {} , component isIntentService: {} ON_HANDLE_INTENT available: {}, ON_CREATE available: {}",
                                            clazz,
                                            IntentService.class.isAssignableFrom(clazz),
                                            ReflectionHelper.hasMethod("onHandleIntent", clazz, Intent.class),
                                            ReflectionHelper.hasMethod("onCreate", clazz, context.getClass())
                                    );
                                }
                            }
                        } else {
                            // Other refusals are rethrown to the outer catch, which logs them and
                            // leaves ret null.
                            throw ex;
                        }
                    }
                } else {
                    // Nothing is started in this branch, so the method returns null.
                    logger.warn("starting foreground not allowed for {}", intent);
                }
            } else {
                logger.warn("starting normal {}", intent);
                // Below API 26, or with the toggle disabled, a plain start is used whether or not
                // the descriptor reports the service running.
                ret = context.startService(intent);
            }
        } catch (RuntimeException ex) {
            logger.error("Unable to start service: intent={} {}", intent, ex.getMessage());
        }

        return ret;
    }
}
