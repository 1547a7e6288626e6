/*
 * Shows a three-button CCPA request dialog on click: request-to-know as positive, cancel as
 * neutral, delete as negative. A single CcpaChoiceClickListener is attached to all three buttons,
 * and the platform passes it the button constant on each click.
 */
package app.wifisecurity.ui;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

import app.cache.resources.DialogThemeResources;
import app.cache.resources.SetupWizardStrings;

import java.util.Objects;

public class CcpaDialogClickListener implements View.OnClickListener {
    public final ValroVoSettings settings;

    public CcpaDialogClickListener (final ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        final ValroVoSettings settings = this.settings;
        int code = ValroVoSettings.STATE_CODE;
        // A null settings fails here, before any dialog is built.
        Objects.requireNonNull(settings);
        // ContextThemeWrapper applies the dialog theme to this builder only and leaves the
        // activity's own theme alone.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(settings, DialogThemeResources.myDialog));
        builder.setTitle(settings.getString(SetupWizardStrings.ccpa_request_toolbar_title));
        CcpaChoiceClickListener listener = new CcpaChoiceClickListener(settings);
        builder.setPositiveButton(settings.getString(SetupWizardStrings.ccpa_request_to_know_radio_txt), listener);
        builder.setNeutralButton(settings.getString(SetupWizardStrings.cancel), listener);
        builder.setNegativeButton(settings.getString(SetupWizardStrings.ccpa_delete_radio_txt), listener);
        ValroVoSettings.logger.warn("show CCPA dialog");
        // Showing goes through settings.showDialog instead of builder.show().
        settings.showDialog(builder);
    }
}
