/*
 * Background check that asks CaptivePortalDetector whether the network is captive. Unless the user
 * has turned the prompt off, it posts a two-button dialog to the UI thread offering to open a
 * browser or cancel. The shown dialog is kept in the settings' captivePortalDialog field. The
 * cancel listener closes it through that field after setting captivePortalPromptDisabled, and the
 * dismiss listener resets the field to null. The captivePortalCheckRunning flag is cleared in
 * finally so a later check can start, and any detection exception is logged rather than rethrown.
 */
package app.wifisecurity.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.cache.resources.DialogThemeResources;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.network.captiveprobe.CaptivePortalDetector;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class CaptivePortalCheckTask implements Runnable {

    public final ValroVoSettings settings;

    public CaptivePortalCheckTask(ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void run() {
        try {
            // Detection runs on the calling thread; only building and showing the views is moved
            // to the UI thread, where Android requires it.
            if (CaptivePortalDetector.isCaptive()) {
                // Checked before posting, so once Cancel has set the flag no further dialog is
                // queued.
                if (!this.settings.captivePortalPromptDisabled.get()) {
                    this.settings.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LayoutInflater inflater = LayoutInflater.from(CaptivePortalCheckTask.this.settings);
                            View titleView = inflater.inflate(LayoutRes.dialog_title, null);
                            ((TextView) titleView.findViewById(ViewIds.dialog_title_text)).setText(SetupWizardStrings.behind_captive_portal);
                            View twoButtonView = inflater.inflate(LayoutRes.two_button_dialog, null);
                            ((TextView) twoButtonView.findViewById(ViewIds.dialog_description)).setText(SetupWizardStrings.behind_captive_portal_body);
                            Button button2 = twoButtonView.findViewById(ViewIds.button2);
                            button2.setText(SetupWizardStrings.open_browser);
                            Button button1 = twoButtonView.findViewById(ViewIds.button1);
                            button1.setText(SetupWizardStrings.cancel);
                            // Wrapping the activity in the dialog theme styles only the dialog,
                            // not the activity itself.
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(settings, DialogThemeResources.myDialog));
                            // Not cancelable, so back presses and outside taps leave it open and
                            // only the buttons act.
                            builder.setCustomTitle(titleView)
                                    .setView(twoButtonView)
                                    .setCancelable(false);
                            // Stored before the listeners are attached, because the cancel and
                            // dismiss handling reach the dialog through this field.
                            CaptivePortalCheckTask.this.settings.captivePortalDialog = builder.show();
                            button2.setOnClickListener(new CaptivePortalSigninClickListener(settings));
                            button1.setOnClickListener(new CancelCaptivePortalClickListener(settings));
                            settings.captivePortalDialog.setOnDismissListener(new CaptivePortalDialogDismissListener(settings));
                        }
                    });
                }
            }
        } catch (Exception e) {
            ValroVoSettings.logger.error("error with captive portal test, exiting. ", e);
        } finally {
            // Runs whether detection throws, returns false or shows the dialog, so the running
            // flag is not left set.
            this.settings.captivePortalCheckRunning.set(false);
        }
    }

    /** Cancel on the captive-portal dialog: closes it and asks no more while the screen lives. */
    public static class CancelCaptivePortalClickListener implements View.OnClickListener {
        public final ValroVoSettings settings;

        public CancelCaptivePortalClickListener(ValroVoSettings settings) {
            this.settings = settings;
        }

        @Override
        public void onClick(View view) {
            // Set before dismissing so the next check reads it and skips the prompt.
            settings.captivePortalPromptDisabled.set(true);
            settings.captivePortalDialog.dismiss();
        }
    }

    public static class CaptivePortalDialogDismissListener implements DialogInterface.OnDismissListener {
        public final ValroVoSettings settings;

        public CaptivePortalDialogDismissListener(ValroVoSettings settings) {
            this.settings = settings;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Cleared on every dismissal, whichever button caused it, so the field does not point
            // at a closed dialog.
            settings.captivePortalDialog = null;
        }
    }
}
