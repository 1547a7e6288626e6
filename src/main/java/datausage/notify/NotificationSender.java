/*
 * Turns an AppDescriptor into a broadcast Intent whose action the caller supplies. The domain, app
 * name and package go in as extras, the Intent is sent through the held Context, and the sent
 * descriptor is logged at warn level.
 */
package datausage.notify;

import android.content.Context;
import android.content.Intent;

import com.velledex.utilities.logging.MoboLogger;

import static app.util.text.TextBuilders.concatThreeBuilder;

import fenranix.notify.PackageNotifier;

import org.slf4j.Logger;

public class NotificationSender implements PackageNotifier {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(NotificationSender.class.getSimpleName());
    public final Context context;

    public NotificationSender(Context context){
        this.context = context;
    }


    @Override
    public void notifyPackage(String notificationAction, AppDescriptor appDesc) {
        Intent intent = new Intent(notificationAction);
        intent
                //send a reason code
                .putExtra("notification_reason", 0)
                .putExtra("domain", appDesc.domain)
                .putExtra("app", appDesc.appName)
                .putExtra("package", appDesc.packageName);
        context.sendBroadcast(intent);
        log.warn(concatThreeBuilder("Sent notification to ",notificationAction," notification=")
                .append(appDesc.toString()).toString());

    }
}
