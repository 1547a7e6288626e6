/*
 * Connects this app to the com.evdaro.ce.updater installer package so the app can ask that
 * installer to update it. The constructor reads the installer's version code and permissions once.
 * bindToInstaller uses those values to choose a service intent, starts the service and binds it
 * through InstallerConnection. The connection callbacks set or clear serviceMessenger and tell
 * every registered listener. startSelfUpdate sends only once that messenger exists. Replies come
 * back through replyMessenger into MessageDispatchHandler, which turns each message code into a
 * call on each listener.
 */
package com.evdaro.ce.installerhelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.melvinor.welviza.preload.PreloadSoftwareUpdateCheckIntentService;
import com.velledex.utilities.logging.MoboLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Class is responsible for handling the service binding and messaging in order to 
 * self-update mobile apps 
 * 
 */
public class InstallerHelper {
    /**
     * Shared by the helper and the static handler; it logs under the simple name of
     * PreloadSoftwareUpdateCheckIntentService, not under this class.
     */
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PreloadSoftwareUpdateCheckIntentService.class
            .getSimpleName());

    /**
     * This exception is an inner, non-static class, so creating it needs an InstallerHelper
     * instance. The constants below are passed as the exception's message text, not as codes.
     */
    public class InstallerHelperCustomException extends Exception{

        public static final String ERROR_KEY_BINDER_ERROR = "Send failed, Binder remote-invocation error";
        public static final String ERROR_KEY_MISSING_REQUIRED_INFO = "Required information is missing";
        public static final String ERROR_KEY_NOT_ENOUGH_SPACE = "Device does not have enough space to process this request";
        public static final String ERROR_KEY_STARTSERVICE_ISSUE = "App may be trying to use startService() in a situation where it isn't permitted to create background services";
        public static final String ERROR_KEY_STARTSERVICE_ILLEGALSTATE_ISSUE = "App may be in a state where the service can not be started";
        public static final String ERROR_KEY_STARTSERVICE_SECURITY_ISSUE = "App may not have permission to access the service or the service can not be found";
        public static final String ERROR_KEY_URI_ISSUE = "Issue with the URI returned by Mobile Installer";
        public static final String ERROR_KEY_URI_OPEN_ISSUE = "Issue with opening the URI returned by Mobile Installer";
        public static final String ERROR_KEY_VERSION_NOT_SUPPORTED = "Binding failed, Installer too old for supported request";
        public static final String ERROR_KEY_WRITE_ISSUE = "Issue with writing to the the URI returned by Mobile Installer";

        public InstallerHelperCustomException (String customErrorKeyMessage) {
            super(customErrorKeyMessage);
        }
        public InstallerHelperCustomException (String customErrorKeyMessage, Throwable e) {
            super(customErrorKeyMessage, e);
        }
    }

    /**
     * MessageDispatchHandler is built with the no-argument Handler constructor, so dispatch
     * callbacks run on the Looper of the thread that built the helper. onConnected and
     * onDisconnected come from the ServiceConnection callbacks, which run on the main thread.
     */
    public interface InstallerListener {
        void onConnected();

        void onDisconnected();

        void onDownloadStarted(String packageName);

        void onDownloadComplete(String packageName);

        void onInstallComplete();

        void onProgress(int progress);

        void onStateChanged(int state);

        void onError(String packageName, int errorCode, String errorMessage);

        void onStatus(String packageName, int statusCode, String statusMessage);

    }

    /**
     * When true, bindToInstaller uses the INSTALLER_SERVICE action; when false, it uses
     * INSTALLER_TRUSTED_SERVICE. It starts as true, and only the constructor's permission check
     * can clear it.
     */
    public boolean trustedInstaller;
    public Context context;

    public InstallerConnection connection = new InstallerConnection();
    public Messenger replyMessenger;
    public ArrayList<InstallerListener> listeners;
    /**
     * Holds the versionCode of com.evdaro.ce.updater, or -1 when the lookup throws.
     * bindToInstaller compares it against 3000, 3100 and 9000.
     */
    public int installerVersion;

    /**
     * Only the InstallerConnection callbacks write this; isBound treats non-null as connected.
     */
    public Messenger serviceMessenger;

    public InstallerHelper(Context context) {
        this.context = context;
        trustedInstaller = true;

        PackageManager pm = context.getPackageManager();
        // Any exception from the lookup, including the one thrown when the package is absent, sets
        // installerVersion to -1, and bindToInstaller then throws the version error.
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.evdaro.ce.updater", 0);
            installerVersion = packageInfo.versionCode;

            // The flag is cleared only when all three hold: version is at least 10000,
            // INSTALL_UPDATES is not granted to this app, and TRUSTED_INSTALL_UPDATES is granted.
            // For example, version 9500 leaves it true whatever the permissions are.
            if (installerVersion >= 10000
                    && pm.checkPermission("com.evdaro.permission.INSTALL_UPDATES",
                    context.getPackageName()) != PackageManager.PERMISSION_GRANTED
                    && pm.checkPermission("com.evdaro.ce.updater.permission.TRUSTED_INSTALL_UPDATES",
                    context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                trustedInstaller = false;
            }
        } catch (Exception e) {
            // no installer found
            installerVersion = -1;
        }
        // The handler holds this helper only through a WeakReference. replyMessenger is attached
        // to each outgoing request as its reply target.
        MessageDispatchHandler messageDispatchHandler = new MessageDispatchHandler(this);

        replyMessenger = new Messenger(messageDispatchHandler);
        listeners = new ArrayList<>();

    }


    /**
     * Returns false and does nothing if already bound. Otherwise it starts the service and returns
     * what bindService returns. isBound stays false until onServiceConnected runs.
     */
    public boolean bindToInstaller() throws InstallerHelperCustomException {
        if(isBound()) {
            return false;
        }
        // This rejects both -1 (no installer) and any version below 3000 before an intent is
        // built.
        if(installerVersion < 3000) {
			throw new InstallerHelperCustomException(InstallerHelperCustomException.ERROR_KEY_VERSION_NOT_SUPPORTED);
        }
        Intent serviceIntent;
        if (trustedInstaller) {
            serviceIntent = new Intent("com.evdaro.action.INSTALLER_SERVICE");
        } else {
            serviceIntent = new Intent("com.evdaro.action.INSTALLER_TRUSTED_SERVICE");
        }
        ServiceInfo serviceInfo;
        // Below 3100, the component is set by a fixed class name, and the name differs between the
        // two branches. From 3100 on, the component is found with queryIntentServices.
        if (installerVersion < 3100) {
            if (trustedInstaller) {
                serviceIntent.setComponent(new ComponentName("com.evdaro.ce.updater",
                        "com.evdaro.ce.updater.UpdaterForgroundService"));
            } else {
                serviceIntent.setComponent(new ComponentName("com.evdaro.ce.updater",
                        "com.evdaro.ce.updater.UpdaterForegroundService"));
            }
        } else {
            PackageManager manager = context.getPackageManager();
            List<ResolveInfo> resolveInfoList = manager.queryIntentServices(serviceIntent, 0);
            if(resolveInfoList != null) {
                // Only services in com.evdaro.ce.updater are taken. The loop does not break, so
                // the last match sets the component. With no match, the intent keeps only its
                // action.
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    if(resolveInfo != null) {
                        serviceInfo = resolveInfo.serviceInfo;
                        if(serviceInfo != null && TextUtils.equals("com.evdaro.ce.updater", serviceInfo.packageName)) {
                            serviceIntent.setComponent(new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name));
                        }
                    }
                }
            }
        }
        LOG.warn("InstallSSWF: bindToInstaller");
        // Each kind of start failure is wrapped with its own message: SecurityException,
        // IllegalStateException, and any other exception. bindService is never reached after a
        // failure.
        try {
            // startForegroundService is used only when the installer version is at least 9000 and
            // the device runs API 26 or higher. In that case this app's label and package name go
            // along as extras.
            if ((installerVersion >= 9000) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)){
                LOG.warn("InstallSSWF: bindToInstaller >= Foreground");
                serviceIntent.putExtra("com.evdaro.ce.updater.extra.APP_LABEL", String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
                serviceIntent.putExtra("com.evdaro.ce.updater.extra.PACKAGE_NAME", context.getPackageName());
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
			
        } catch (SecurityException securityException) {
			throw new InstallerHelperCustomException(InstallerHelperCustomException.ERROR_KEY_STARTSERVICE_SECURITY_ISSUE, securityException);
		}  catch (IllegalStateException illegalStateException) {
			throw new InstallerHelperCustomException(InstallerHelperCustomException.ERROR_KEY_STARTSERVICE_ILLEGALSTATE_ISSUE, illegalStateException);
		} catch (Exception exception) {
			throw new InstallerHelperCustomException(InstallerHelperCustomException.ERROR_KEY_STARTSERVICE_ISSUE, exception);
		}
        // BIND_AUTO_CREATE lets the binding create the service even if it is not already running.
        return context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

    }

    public boolean isBound() {
        return serviceMessenger != null;
    }

    /**
     * InstallerConnection calls this after it has already cleared serviceMessenger.
     */
    public final void notifyDisconnected() {
        for(InstallerListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    public static class MessageDispatchHandler extends Handler {

        public WeakReference<InstallerHelper> helperRef;

        public MessageDispatchHandler(InstallerHelper helper) {
            helperRef = new WeakReference<InstallerHelper>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            InstallerHelper helper = helperRef.get();
            if(helper == null) {
                LOG.warn("Message received, but reference is empty");
                return;
            }

            // Both values stay null when the reply carries no bundle. The package name is read
            // from the "location" key.
            String packageName = null;
            String errorMessage = null;
            Bundle data = msg.getData();
            if(data != null) {
                packageName = data.getString("location");
                errorMessage = data.getString("message");
            }
            int statusCode;

            // Each code maps to one callback: 110 download started, 115 download complete, 112
            // install complete, 113 progress, 114 state change, 111 error, 116 status. For 113,
            // 114, 111 and 116 the number passed on is arg1. Any other code is ignored.
            switch (msg.what) {
                case 110:
                    for (InstallerListener listener : helper.listeners) {
                        listener.onDownloadStarted(packageName);
                    }
                    break;
                case 115:
                    for (InstallerListener listener : helper.listeners) {
                        listener.onDownloadComplete(packageName);
                    }
                    break;
                case 112:
                    for (InstallerListener listener : helper.listeners) {
                        listener.onInstallComplete();
                    }
                    break;
				case 113:
                    statusCode = msg.arg1;
                    for (InstallerListener listener : helper.listeners) {
                        listener.onProgress(statusCode);
                    }
                    break;
                case 114:
                    statusCode = msg.arg1;
                    for (InstallerListener listener : helper.listeners) {
                        listener.onStateChanged(statusCode);
                    }
                    break;
                // Errors and statuses both pass the bundle's "message" string as their text.
                case 111:
                    statusCode = msg.arg1;
                    for (InstallerListener listener : helper.listeners) {
                        listener.onError(packageName, statusCode, errorMessage);
                    } 
                    break;
                case 116:
                    statusCode = msg.arg1;
                    for (InstallerListener listener : helper.listeners) {
                        listener.onStatus(packageName, statusCode, errorMessage);
                    }
                    break;
            }
        }
    }

    public class InstallerConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The messenger is set before listeners are told, so a listener may call
            // startSelfUpdate from inside onConnected.
            serviceMessenger = new Messenger(service);
            for(InstallerListener listener : listeners) {
                listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This does not unbind. The binding stays registered, so onServiceConnected can run
            // again later and restore the messenger.
            serviceMessenger = null;
            notifyDisconnected();
        }
    }

    /**
     * Returns false without sending when not bound, and true once the message has been handed to
     * the installer. The outcome arrives later through the listeners.
     */
    public boolean startSelfUpdate(String location,
                            String packageName, Intent postUpdateAction)  throws InstallerHelperCustomException {
        LOG.warn("startSelfUpdateWithCallback");

        if(!isBound()) {
            LOG.warn("Cannot start, service not ready");

            return false;
        }

        LOG.warn("Service ready start self update");

        Message msg = Message.obtain();
        // Setting replyTo routes the installer's answers to MessageDispatchHandler.
        msg.replyTo = replyMessenger;

        Bundle data = new Bundle();

        msg.what = 101;
        data.putString("package", packageName);
        data.putString("location", location);
        // The extra carries postUpdateAction as given, which may be null.
        data.putParcelable("com.evdaro.ce.updater.EXTRA_POST_UPDATE_ACTION", postUpdateAction);
        // This app's own package name is sent under a separate key from the packageName the caller
        // supplied.
        data.putString("com.evdaro.ce.updater.extra.PACKAGE_NAME", context.getPackageName());
        msg.setData(data);

        try {
            // A RemoteException is logged and rethrown wrapped; serviceMessenger is not cleared
            // here.
            serviceMessenger.send(msg);
        } catch (RemoteException remoteException) {
            LOG.warn("startSelfUpdateWithCallback exception: ", remoteException);
			throw new InstallerHelperCustomException(InstallerHelperCustomException.ERROR_KEY_BINDER_ERROR, remoteException);
        }
        return true;
    }
}
