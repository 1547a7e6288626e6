/*
 * Dialog button listener that sends command 512 through ServiceManager, using the activity's
 * application context, and then closes the captive portal activity.
 */
package app.cache.captiveportal;

import android.content.DialogInterface;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;

public class CaptivePortalContinueListener implements DialogInterface.OnClickListener {

  public final CaptivePortalHandlerActivity activity;

  public CaptivePortalContinueListener(CaptivePortalHandlerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The command goes out before finish(), while the activity that supplies the context is still
    // alive.
    ServiceManager.sendCommand(this.activity.getApplicationContext(), 512);
    this.activity.finish();
  }
}
