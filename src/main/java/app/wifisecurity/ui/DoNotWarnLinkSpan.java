/*
 * Clickable text span that, when tapped, builds an intent for DoNotWarnListActivity from the
 * tapped view's context. It hands that intent, with the activity it holds, to
 * UnsecuredWifiNetworkActivity.startWithExtras.
 */
package app.wifisecurity.ui;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;

public class DoNotWarnLinkSpan extends ClickableSpan {

    public final UnsecuredWifiNetworkActivity activity;

    public DoNotWarnLinkSpan(UnsecuredWifiNetworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        Intent doNotWarnListIntent = new Intent(widget.getContext(), DoNotWarnListActivity.class);
        UnsecuredWifiNetworkActivity.startWithExtras(this.activity, doNotWarnListIntent);
    }
}
