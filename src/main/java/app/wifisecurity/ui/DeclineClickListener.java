/*
 * Handles the Decline button on the unsecured-network prompt. After logging the click, it updates
 * a count through queryWifiState. When that count has reached the retry limit, the "do not warn"
 * box is unticked and config does not hide the prompt, it shows a dialog with a clickable link and
 * a Got it button. In every other case the prompt's task is finished and removed.
 */
package app.wifisecurity.ui;

import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.resources.DialogThemeResources;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;

import java.util.Objects;

public class DeclineClickListener implements View.OnClickListener {
    public final UnsecuredWifiNetworkActivity activity;
    public final CheckBox checkBox;

    public DeclineClickListener (UnsecuredWifiNetworkActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        this.activity.analytics.trackEvent("UnsecuredWifiNetworkActivity", "02 – Unsecured WiFi prompt – Decline", null, -1L);
        // Without wifiAvailable, no count is taken and the task is simply closed.
        if (this.activity.wifiAvailable) {
            int count;
            // A ticked box passes the full retry count and an unticked one passes 1; the returned
            // count is compared against the same retry count below.
            if (this.checkBox.isChecked()) {
                count = UnsecuredWifiNetworkActivity.queryWifiState(this.activity, this.activity.wifiManager.getRetryCount());
            } else {
                count = UnsecuredWifiNetworkActivity.queryWifiState(this.activity, 1);
            }

            // All three conditions must hold. With a retry count of 3 and the box unticked, a
            // returned count of 3 shows the dialog while 2 closes the task; a ticked box never
            // shows it.
            if (count >= this.activity.wifiManager.getRetryCount() && !this.checkBox.isChecked() && !MoboConfigInstance.get().getGlobal().getFeatureUI().getValroVoFeatureUI().isHideDoNotWarnListPrompt()) {
                UnsecuredWifiNetworkActivity host = this.activity;
                Objects.requireNonNull(host);
                LayoutInflater inflater = LayoutInflater.from(host);
                View titleView = inflater.inflate(LayoutRes.dialog_title, null);
                View contentView = inflater.inflate(LayoutRes.remove_warnings_dialog, null);
                TextView description = (TextView) contentView.findViewById(ViewIds.remove_warnings_dialog_description);
                String text = host.getResources().getString(SetupWizardStrings.warning_disabled_detailed);
                String ssid = host.ssid;
                // Every "?" in the template becomes the SSID; a null SSID is turned into an empty
                // string because replace does not accept null.
                text = text.replace("?", ssid == null ? "" : ssid);
                SpannableString spannable = new SpannableString(text);
                // the last 16 characters of the description act as a link
                spannable.setSpan(new DoNotWarnLinkSpan(host), spannable.length() - 16, spannable.length(), 33);
                description.setText(spannable);
                // Without LinkMovementMethod, a TextView does not deliver taps to its
                // ClickableSpan.
                description.setMovementMethod(LinkMovementMethod.getInstance());
                Button button = (Button) contentView.findViewById(ViewIds.remove_warnings_dialog_gotit_button);
                button.setText(SetupWizardStrings.gotit);
                ((TextView) titleView.findViewById(ViewIds.dialog_title_text)).setText(SetupWizardStrings.warning_disabled);
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(host, DialogThemeResources.myDialog));
                builder.setView(contentView);
                builder.setCustomTitle(titleView);
                builder.setCancelable(true);
                AlertDialog dialog = builder.show();
                // The listener is attached after show() because DismissAndExitListener needs the
                // dialog instance that show() returns.
                button.setOnClickListener(new DismissAndExitListener(host, dialog));
            } else {
                this.activity.finishAndRemoveTask();
            }
        } else {
            this.activity.finishAndRemoveTask();
        }

    }
}
