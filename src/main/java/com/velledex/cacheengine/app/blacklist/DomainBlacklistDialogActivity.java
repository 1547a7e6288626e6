/*
 * Shows a warning dialog for a domain passed in the launching intent and hands the user's answer
 * to the subclass hooks allowDomain and blockDomain. onCreate injects the DAO, reads the domain
 * and optional request id, and sets the layout. onResume looks up the domain's category and builds
 * a dialog that cannot be cancelled. Each button sets proceeded, calls its hook and finishes. If
 * the activity pauses before any button is pressed, onPause allows the domain with temporary set
 * to true and finishes, so the user is never left without an answer.
 */
package com.velledex.cacheengine.app.blacklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.resources.DialogThemeResources;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import datausage.store.BlacklistDao;
import app.di.AppSubcomponent;

import java.sql.SQLException;

import javax.inject.Inject;

import org.slf4j.Logger;

abstract public class DomainBlacklistDialogActivity extends Activity {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DomainBlacklistDialogActivity.class.getName());

    /**
     * Filled by the injectDomainBlacklistDialogActivity call in onCreate, so it is null until that
     * call has run; onResume uses it to map the domain to a category.
     */
    @Inject
    public BlacklistDao domainCategories;

    /**
     * Set after the dialog is shown, so a later onResume on the same instance does not build a
     * second dialog.
     */
    public boolean dialogShown = false;
    /**
     * Set by either button before its hook runs. When the button's finish() leads to onPause, this
     * stops the fallback temporary allow from also firing.
     */
    public boolean proceeded = false;

    /**
     * Remains null when the intent has no "domain" extra, and then onResume shows no dialog.
     */
    public String domain = null;
    /**
     * Stays null when the intent carries no request id. Subclasses copy it only when it is
     * non-null.
     */
    public Integer requestId = null;
    public FeatureUIConfig.SafeWebFeatureUIConfig safeWebConfig;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext()).getComponent()).injectDomainBlacklistDialogActivity(this);
        safeWebConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getSafeWebFeatureUI();
        setContentView(LayoutRes.unsecured_wifi_network_activity);
        Intent intent = getIntent();
        if (intent != null) {
            domain = intent.getStringExtra("domain");
            // A missing extra reads back as -1, so requestId stays null; an id that really is -1
            // is handled the same way.
            int rid = intent.getIntExtra("request_id", -1);
            if (rid != -1) {
                this.requestId = rid;
            }
            LOGGER.warn("onCreate: domain=" + this.domain);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen without answering counts as a temporary allow. The activity is then
        // finished, so it does not come back with a stale dialog.
        if (!proceeded) {
            allowDomain(true);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog needs a non-empty domain, because the domain is both the lookup key and part
        // of the message.
        if (!dialogShown && domain != null && !domain.isEmpty()) {
            int category_string = SetupWizardStrings.default_safe_web_category;
            String category = getString(category_string);
            // The category label starts as the default string. It keeps that value if the lookup
            // throws SQLException or returns any value other than the three listed.
            try {
                switch (domainCategories.getCategories(domain)) {
                    case CATEGORY_MALWARE:
                        category = getString(SetupWizardStrings.safe_web_category_malware);
                        break;
                    case CATEGORY_PHISHING:
                        category = getString(SetupWizardStrings.safe_web_category_phishing);
                        break;
                    case CATEGORY_PORN:
                        category = getString(SetupWizardStrings.safe_web_category_porn);
                        break;
                    default:
                        category = getString(category_string);
                }
            } catch (SQLException e) {
                LOGGER.warn("Error looking up domain category", e);
            }
            // cause a warning header page to show up
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, DialogThemeResources.myDialog));
            // The prompt is filled with four values in order: app name, feature name, category
            // label and the HTML-encoded domain. The result is then parsed as HTML, so the
            // domain's characters are encoded and cannot be read as markup.
            builder.setTitle(SetupWizardStrings.block_dialog_header)
                    .setMessage(
                            Html.fromHtml(
                                    String.format(
                                            getString(SetupWizardStrings.block_dialog_prompt),
                                            CacheUtilities.getApplicationName(this),
                                            safeWebConfig.getFeatureName(),
                                            category,
                                            TextUtils.htmlEncode(domain)
                                    )
                            )
                    )
                    .setPositiveButton(SetupWizardStrings.block_dialog_proceed_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked OK button
                            proceeded = true;
                            // false marks a lasting allow, unlike the temporary allow sent from
                            // onPause.
                            allowDomain(false);
                            finish();
                        }
                    }).setNegativeButton(SetupWizardStrings.block_dialog_block_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    proceeded = true;
                    blockDomain();
                    finish();
                }
            }).setCancelable(false);
            // setCancelable(false) means back or an outside tap cannot close the dialog. Only a
            // button press or leaving the activity ends it.
            builder.show();
            dialogShown = true;
        }
    }

    public abstract void allowDomain(boolean temporary);

    public abstract void blockDomain();
}
