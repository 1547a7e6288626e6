package f.e.m.n3.wifiboost;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;

/**
 * Dialog button listener that reports a negative result to the host callback, whichever button was
 * pressed.
 */
public class WifiBoostDismissListener implements DialogInterface.OnClickListener {
    public final SimpleWifiBoostActivity.WifiBoostActivityHost host;

    public WifiBoostDismissListener (SimpleWifiBoostActivity.WifiBoostActivityHost host) {
        this.host = host;
    }

    /**
     * @param dialog The dialog that received the click.
     * @param which The button that was clicked (e.g.
     *            { @link DialogInterface#BUTTON1}) or the position
     *            of the item clicked
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Sends false with no data; the value of which is never read.
        this.host.callback.onResult(false, null);
    }
}
