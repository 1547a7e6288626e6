/*
 * Shows a one-time, non-cancelable dialog listing the data whitelist descriptions from the global
 * config, and closes the activity when the user taps OK. onCreate reads the descriptions and an
 * optional title from the config. onResume builds and shows the dialog, so it relies on the fields
 * onCreate sets.
 */
package com.velledex.cacheengine.app.datawhitelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.DialogThemeResources;

import java.util.List;

import org.slf4j.Logger;

public class DataWhitelistUpdateActivity extends Activity {

    public final static Logger logger = MoboLogger.INSTANCE.getLogger(DataWhitelistUpdateActivity.class.getName());

    /**
     * Stays null, which gives an untitled dialog, unless the whitelist update config exists, is
     * enabled and supplies a non-null title.
     */
    public String dialogTitle;
    public List<String> whitelistDescriptions;
    /**
     * Set after the first show so that later resumes of the same instance do not stack another
     * dialog.
     */
    public boolean dialogShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.data_whitelist_update_activity);
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        whitelistDescriptions = global.getDataWhitelistDescriptions();
        if (global.getOptimizeWhitelistUpdateConfig() != null
                && global.getOptimizeWhitelistUpdateConfig().getEnabled()) {
            String updatedDialogTitle = global.getOptimizeWhitelistUpdateConfig().getNotificationDialogTitle();
            if (updatedDialogTitle != null) {
                dialogTitle = updatedDialogTitle;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty description list shows nothing and leaves the activity open.
        if (!dialogShown && !whitelistDescriptions.isEmpty()) {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, DialogThemeResources.myDialog);
            AlertDialog.Builder dialog = new AlertDialog.Builder(contextThemeWrapper)
                .setTitle(dialogTitle);

                // Each entry becomes a dash line ended by an HTML break; for example ["A","B"]
                // gives "- A<br>- B<br>", which Html.fromHtml renders as two lines.
                StringBuilder sb = new StringBuilder();
                for (String whitelistDescription : whitelistDescriptions) {
                    sb.append("- ").append(whitelistDescription).append("<br>");
                }

                dialog.setMessage(Html.fromHtml(sb.toString()))
                    .setCancelable(false)
                    .setPositiveButton(SetupWizardStrings.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            dialog.show();
            dialogShown = true;
        }
    }
}
