package com.evdaro.ms.smf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evdaro.ms.smf.internal.util.PackageUtils;

/**
 * The in-process end of the SMF request channel, used when this app is itself the framework
 * client. The carrier back end is reached only through the framework client's own service, so
 * every request is answered with a client error. With no framework client installed there is no
 * handler, and ServiceConnector fails the request.
 */
public class ServiceHandler extends Handler {

  private static ServiceHandler instance;

  private ServiceHandler(HandlerThread thread) {
    super(thread.getLooper());
  }

  /**
   * @return the handler, or null when this app is not the framework client
   */
  public static synchronized ServiceHandler get(Context context) {
    String pkg = PackageUtils.getFrameworkClientPackage(context);
    if (TextUtils.isEmpty(pkg) || !TextUtils.equals(pkg, context.getPackageName())) {
      return null;
    }
    if (instance == null) {
      HandlerThread thread = new HandlerThread(BuildConfig.TAG_PREFIX + "ServiceHandler");
      thread.start();
      instance = new ServiceHandler(thread);
    }
    return instance;
  }

  @Override public void handleMessage(Message msg) {
    if (msg.replyTo == null) {
      return;
    }
    Bundle data = new Bundle();
    data.putBundle("smf_original_request", msg.getData());
    data.putString("smf_response_body",
        new SmfContract.Responses.ErrorResponse().addError(1, "client_error").toString());
    Message reply = Message.obtain();
    reply.setData(data);
    try {
      msg.replyTo.send(reply);
    } catch (RemoteException ignored) {
    }
  }
}
