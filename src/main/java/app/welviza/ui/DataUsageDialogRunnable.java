/*
 * Builds and shows a dialog telling the user that data is blocked, with a next button whose intent
 * opens the system Settings app's data usage summary screen and a cancel button. It does its work
 * only when run, and takes the context and resources from the owning listener's activity.
 */
package app.welviza.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;

import com.velledex.cacheengine.app.welviza.SimpleWelviZaActivity;

import app.di.WifiReportUtils;
import app.cache.resources.DialogThemeResources;
import app.cache.resources.LayoutRes;
import app.cache.resources.ViewIds;
import app.cache.resources.SetupWizardStrings;

public class DataUsageDialogRunnable implements Runnable {

    public final SimpleWelviZaActivity.DataBlockedListener owner;

    public DataUsageDialogRunnable(SimpleWelviZaActivity.DataBlockedListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The title string is resolved from resources here, while the body text is passed as a
        // resource id. Each view id is paired with the layout it belongs to, and the settings
        // intent is tied to the next button id.
        Dialog dialog = WifiReportUtils
                .createActionDialog(
                        owner.activity,
                        DialogThemeResources.myDialog, LayoutRes.add_security_dialog_title,
                        ViewIds.add_security_dialog_title_text,
                        owner.activity.getResources()
                                .getString(
                                        SetupWizardStrings.data_blocked_title),
                        LayoutRes.battery_saver_disabled_dialog,
                        ViewIds.dialog_description,
                        SetupWizardStrings.data_blocked_detailed,
                        ViewIds.dialog_next_button,
                        new Intent().setComponent(new ComponentName(
                                "com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity")),
                        ViewIds.dialog_cancel_button, true);
        // Nothing keeps a reference to the dialog, so every run builds and shows a new one.
        dialog.show();
    }
}
