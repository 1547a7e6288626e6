/*
 * Sends request Messages from this app to a carrier service in another package and blocks the
 * calling thread until the matching reply, parsed as JSON, arrives. get returns one process-wide
 * instance. Its send method binds on demand, tags each message with a random id and stores a
 * PendingRequest under that id. It then waits on that request's lock until ReplyHandler, running
 * on its own HandlerThread, fills in the response and wakes it. When the framework client package
 * is empty or is this app, messages go to a local ServiceHandler instead. Every send ends with
 * unbind, so each request binds afresh.
 */
package com.evdaro.ms.smf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.evdaro.ms.smf.configuration.ConfigurationWork;
import com.evdaro.ms.smf.internal.util.PackageUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class ServiceConnector {

  private static final String CARRIER_SERVICE_ACTION = "com.evdaro.ms.smf.services.action.CARRIER_SERVICE";

  private static final String logTag = BuildConfig.TAG_PREFIX + ServiceConnector.class.getSimpleName();

  private static ServiceConnector instance;

  private final Context appContext;
  private final ReplyHandler replyHandler;
  private final Messenger replyMessenger;
  private final NotifyHandler notifyHandler;

  private Messenger serviceMessenger;

  /**
   * The longest time send waits for a reply after sending: 70 seconds.
   */
  private static final int REPLY_TIMEOUT_MS = 70000;

  private static final int MSG_CHECK_BIND = 1;

  /**
   * Replies are handled on a dedicated HandlerThread so they can arrive while the sending thread
   * is blocked. NotifyHandler instead runs on the main looper.
   */
  private ServiceConnector(Context context) {
    appContext = context.getApplicationContext();
    notifyHandler = new NotifyHandler(this);
    HandlerThread thread = new HandlerThread(logTag);
    thread.start();
    replyHandler = new ReplyHandler(thread.getLooper(), this);
    replyMessenger = new Messenger(replyHandler);
  }

  /**
   * Determine if we are properly connected to the updater
   *
   * @param shouldWait true if we should block and wait for the service to bind
   * @return true if we are connected
   */
  private boolean ensureConnected(boolean shouldWait) {
    // Returns true at once when a messenger exists, or, when not waiting, when a bind is pending.
    // Otherwise, if a bind is pending, it waits up to 3 seconds on the connection monitor, and the
    // notifyAll in CarrierConnection ends that wait early.
    if (serviceMessenger != null) {
      return true;
    } else if (!shouldWait) {
      synchronized (connection) {
        if (bound) {
          // We are binding
          return true;
        }
      }
    }
    // Block until bound
    synchronized (connection) {
      if (bound) {
        try {
          connection.wait(3000);
        } catch (InterruptedException ignored) {
        }
        if (serviceMessenger != null) {
          return true;
        }
      }
    }
    // Without a live messenger, the result is true only when there is no client package or the
    // client package is this app. This is the case where send falls back to the local
    // ServiceHandler.
    String pkg = PackageUtils.getFrameworkClientPackage(appContext);
    return (TextUtils.isEmpty(pkg) || TextUtils.equals(pkg, appContext.getPackageName()));
  }

  /**
   * Disconnect from the client and message handler
   */
  private void unbind() {
    // bound is cleared first so a later send can claim a new bind. The finally block nulls the
    // messenger even if unbindService throws.
    if (serviceMessenger == null) {
      if (BuildConfig.DEBUG) Log.i(logTag, getContext().getPackageName() +
          " Refusing to unbind Service, not bound");
      return;
    }
    synchronized (connection) {
      bound = false;
    }
    try {
      appContext.unbindService(connection);
    } catch (Exception ignored) {
    } finally {
      serviceMessenger = null;
    }
  }

  /**
   * Obtain the singleton instance of this service connector
   *
   * @param context the context to use
   * @return the service connector instance
   */
  public synchronized static ServiceConnector get(Context context) {
    // Synchronized so concurrent first calls create only one instance. Only the application
    // context is stored.
    if (instance == null) {
      instance = new ServiceConnector(context.getApplicationContext());
    }
    return instance;
  }

  @Override public void finalize() throws Throwable {
    super.finalize();
    // The static instance field keeps the singleton reachable, so this only runs if that reference
    // is ever dropped.
    unbind();
  }

  /**
   * @return the context used for this connector
   */
  public Context getContext() {
    return appContext;
  }

  /**
   * Send a message to the updater or directly to the data module
   *
   * @param msg the message to send
   * @return the reply as JSON, or null on failure
   */
  public JSONObject send(Message msg) {
    // Whenever no messenger exists, this call also enqueues the "smf_config_work" job before
    // trying to bind.
    bindToCarrierService();
    if (!ensureConnected(true)) {
      // Block until bound
      synchronized (notifyHandler) {
        notifyHandler.sendEmptyMessage(MSG_CHECK_BIND);
        try {
          notifyHandler.wait(3000);
        } catch (InterruptedException ignored) {
        }
      }
      if (!ensureConnected
          (true)) {
        if (BuildConfig.DEBUG) {
          Log.i(logTag,
              getContext().getPackageName() + " Aborting service send because we are not bound");
        }
        unbind();
        return null;
      }
    }
    // The random id is the only link between this request and its reply; ReplyHandler reads it
    // back from the "smf_original_request" bundle.
    String requestUniqueId = UUID.randomUUID().toString();
    if (BuildConfig.DEBUG) {
      Log.i(logTag, getContext().getPackageName() + " Sending request with id: '"
          + requestUniqueId
          + "'");
    }
    PendingRequest pendingRequest = new PendingRequest();
    if (BuildConfig.DEBUG) {
      Log.i(logTag,
          getContext().getPackageName() + " Waiting for response on thread " + Thread.currentThread().getId());
    }
    // The request is registered before sending so that a fast reply still finds its entry.
    synchronized (pendingRequests) {
      pendingRequests.put(requestUniqueId, pendingRequest);
    }
    // getData creates an empty Bundle if the message has none, so the puts always have a target.
    Bundle msgData = msg.getData();
    msgData.putString("smf_unique_id", requestUniqueId);
    msgData.putInt("smf_sdk_api_level", BuildConfig.API_LEVEL);
    msg.setData(msgData);
    try {
      msg.replyTo = replyMessenger;
      if (serviceMessenger != null) {
        if (BuildConfig.DEBUG) {
          Log.i(logTag, getContext().getPackageName() + " Sending via service messenger");
        }
        serviceMessenger.send(msg);
      } else {
        // Only this local path adds the process uid under "smf_uid".
        ServiceHandler serviceHandler = ServiceHandler.get(appContext);
        if (serviceHandler != null) {
          if (BuildConfig.DEBUG) {
            Log.i(logTag, getContext().getPackageName() + " Sending via service handler");
          }
          msgData.putInt("smf_uid", android.os.Process.myUid());
          msg.setData(msgData);
          serviceHandler.sendMessage(msg);
        } else {
          if (BuildConfig.DEBUG) {
            Log.i(logTag, getContext().getPackageName() + " Can't send message!");
          }
          unbind();
          return null;
        }
      }
      // Checking for null under the lock skips the wait when the reply already arrived. Otherwise
      // the wait ends on notifyAll or after REPLY_TIMEOUT_MS.
      synchronized (pendingRequest.lock) {
        if (pendingRequest.responseBody == null) {
          pendingRequest.lock.wait(REPLY_TIMEOUT_MS);
        }
      }
      if (pendingRequest.responseBody == null) {
        if (BuildConfig.DEBUG) {
          Log.i(logTag, "No response received, responseBody is null");
        }
        unbind();
        return null;
      }
      // The binding is dropped after every completed request. A body that is not valid JSON throws
      // in the constructor below, and the catch returns null.
      unbind();
      return new JSONObject(pendingRequest.responseBody);
    } catch (Exception ignored) {
      if (BuildConfig.DEBUG) Log.i(logTag, getContext().getPackageName() + " Failed to send REQ_CREATE");
      unbind();
      return null;
    }
  }

  /**
   * Obtain a message from the reply message handler
   *
   * @param what the message identifier
   * @return the new message object
   */
  public Message obtainMessage(int what) {
    return replyHandler.obtainMessage(what);
  }

  // Maintain a lit of pending requests
  private final HashMap<String, PendingRequest> pendingRequests = new HashMap<>();

  /**
   * This object is also the monitor that guards bound and that the connect waits use.
   */
  private final CarrierConnection connection = new CarrierConnection();

  /**
   * True from the moment a thread claims a bind until the connection callback, a failed bind or
   * unbind clears it. It marks a bind in progress, not a live connection.
   */
  private volatile boolean bound;

  /**
   * Bind to the carrier service if it exists
   *
   * @return true if we bound
   */
  private boolean bindToCarrierService() {
    if (serviceMessenger != null) {
      if (BuildConfig.DEBUG) {
        Log.i(logTag, getContext().getPackageName() + " Already bound");
      }
      return false;
    }
    // Without a JobScheduler, no work is queued and no bind is tried.
    JobScheduler js = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (js == null) {
      return false;
    }
    OneTimeWorkRequest compatRequest = new OneTimeWorkRequest.Builder(ConfigurationWork.class).build();
    // APPEND_OR_REPLACE chains this request after any unfinished work under the same name.
    WorkManagerImpl.getInstance(appContext)
        .enqueueUniqueWork("smf_config_work", ExistingWorkPolicy.APPEND_OR_REPLACE, compatRequest);
    boolean binding = false;
    String targetPackage = PackageUtils.getFrameworkClientPackage(appContext);
    if (!TextUtils.isEmpty(targetPackage) && !TextUtils.equals(targetPackage,
        appContext.getPackageName())) {
      // Claiming bound under the lock lets only one thread start a bind; other callers return
      // false until it is cleared.
      synchronized (connection) {
        if (bound) {
          return false;
        }
        bound = true;
      }
      Intent updaterServiceIntent = new Intent(CARRIER_SERVICE_ACTION);
      String label = String.valueOf(getContext().getApplicationInfo()
          .loadLabel(getContext().getPackageManager()));
      String packageName = getContext().getPackageName();
      updaterServiceIntent.putExtra("com.evdaro.ms.smf.services.extra.APP_LABEL", label);
      updaterServiceIntent.putExtra("com.evdaro.ms.smf.services.extra.PACKAGE_NAME", packageName);
      PackageManager manager = appContext.getPackageManager();
      List<ResolveInfo> resolveInfoList = manager.queryIntentServices(updaterServiceIntent, 0);
      // The first service found in the target package is used. With no match, bound is released
      // and no bind is made.
      for (ResolveInfo resolveInfo : resolveInfoList) {
        if (resolveInfo != null) {
          ServiceInfo serviceInfo = resolveInfo.serviceInfo;
          if (serviceInfo != null && TextUtils.equals(targetPackage, serviceInfo.packageName)) {
            updaterServiceIntent
                .setComponent(new ComponentName(resolveInfo.serviceInfo.packageName,
                    resolveInfo.serviceInfo.name));
            binding = true;
            break;
          }
        }
      }
      if (!binding) {
        synchronized (connection) {
          bound = false;
        }
        return false;
      } else {
        if (BuildConfig.DEBUG) {
          Log.i(logTag, getContext().getPackageName() + " Using intent: " + updaterServiceIntent);
        }
        // BIND_NOT_FOREGROUND stops this binding from raising the remote service to foreground
        // priority. If bindService fails, bound is released so a later call can retry.
        boolean result = appContext.bindService(updaterServiceIntent, connection,
            Context.BIND_NOT_FOREGROUND | Context.BIND_AUTO_CREATE);
        if (!result) {
          synchronized (connection) {
            bound = false;
          }
        }
        return result;
      }
    } else {
      if (BuildConfig.DEBUG) {
        Log.i(logTag, getContext().getPackageName() + " No client package to bind to");
      }
      return false;
    }
  }

  /**
   * A handler that binds to the carrier service on the main thread on request
   */
  public static class NotifyHandler extends Handler {

    public final WeakReference<ServiceConnector> connectorRef;

    public NotifyHandler(ServiceConnector connector) {
      super(Looper.getMainLooper());
      connectorRef = new WeakReference<>(connector);
    }

    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // notifyAll runs whether or not the connector still exists. It wakes the thread in send that
      // posted MSG_CHECK_BIND and is waiting on this handler.
      if (msg.what == MSG_CHECK_BIND) {
        ServiceConnector connector = connectorRef.get();
        if (connector != null) {
          connector.bindToCarrierService();
        }
        synchronized (this) {
          notifyAll();
        }
      }
    }
  }

  /**
   * This object represents any pending request to our IPC from the updater app
   */
  public static class PendingRequest {

    /**
     * Each request has its own monitor, so a reply wakes only the thread waiting for it.
     * responseBody stays null until ReplyHandler sets it.
     */
    public final Object lock;
    public String responseBody;

    public PendingRequest() {
      lock = new Object();
    }

  }

  public class CarrierConnection implements ServiceConnection {
    public void onServiceConnected(ComponentName className, IBinder service) {
      if (BuildConfig.DEBUG) {
        Log.i(logTag, getContext().getPackageName() + " Successfully bound to updater service");
      }
      // The messenger is set before waiters are woken, so ensureConnected sees it when its wait
      // returns.
      serviceMessenger = new Messenger(service);
      synchronized (connection) {
        bound = false;
        connection.notifyAll();
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      if (BuildConfig.DEBUG) {
        Log.i(logTag, getContext().getPackageName() + " Disconnected from updater service");
      }
      // Clearing bound and notifying lets a thread blocked in ensureConnected return and fall
      // through to the package check.
      serviceMessenger = null;
      synchronized (connection) {
        bound = false;
        connection.notifyAll();
      }
    }
  }

  /**
   * Handler to receive messages from the carrier service
   */
  public static class ReplyHandler extends Handler {

    public final WeakReference<ServiceConnector> connectorRef;

    public ReplyHandler(Looper looper, ServiceConnector connector) {
      super(looper);
      connectorRef = new WeakReference<>(connector);
    }

    @Override public void handleMessage(Message message) {
      ServiceConnector sc = connectorRef.get();
      if (sc == null) return;
      Bundle data = message.getData();
      if (data == null) {
        if (BuildConfig.DEBUG) {
          Log.i(sc.logTag, sc.getContext().getPackageName() + " Missing data");
        }
        return;
      }
      // A reply is matched only through the id inside the echoed original request. Replies that
      // lack the bundle or the id are dropped.
      Bundle origBundle = data.getBundle("smf_original_request");
      if (origBundle == null) {
        if (BuildConfig.DEBUG) {
          Log.i(sc.logTag, sc.getContext().getPackageName() + " Missing original bundle");
        }
        return;
      }
      String uniqueId = origBundle.getString("smf_unique_id");
      if (TextUtils.isEmpty(uniqueId)) {
        if (BuildConfig.DEBUG) {
          Log.i(sc.logTag,
              sc.getContext().getPackageName() + " No unique id found in original bundle");
        }
        return;
      }
      PendingRequest request;
      synchronized (sc.pendingRequests) {
        // remove makes each request answerable once; a second reply with the same id finds
        // nothing.
        request = sc.pendingRequests.remove(uniqueId);
      }
      if (request != null) {
        synchronized (request.lock) {
          // This stays null if the reply has no "smf_response_body", and send then treats the
          // request as unanswered.
          request.responseBody = data.getString("smf_response_body");
          if (BuildConfig.DEBUG) {
            Log.i(sc.logTag, sc.getContext().getPackageName() + " Processing received reply");
          }
          request.lock.notifyAll();
        }
      } else {
        if (BuildConfig.DEBUG) {
          Log.i(sc.logTag, sc.getContext().getPackageName() + " Unable to find the original request");
        }
      }
    }

  }

}
