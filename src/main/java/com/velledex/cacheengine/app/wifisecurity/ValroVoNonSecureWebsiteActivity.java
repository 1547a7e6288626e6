/*
 * Shows a dialog saying secure Wi-Fi cannot protect a given website, reusing the parent activity's
 * dialog with new button labels and message. Both buttons only dismiss the dialog; the proceed
 * slot is labelled "go back" and the disconnect slot "proceed". The URL comes from the "website"
 * extra in onCreate and is formatted as HTML into the message string.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import app.util.text.TextBuilders;
import app.preferences.StringUtils;
import app.cache.resources.SetupWizardStrings;

public class ValroVoNonSecureWebsiteActivity extends ValroVoDownNotificationActivity {
    /**
     * Stays null when the activity has no intent; otherwise it holds the extra or an empty string.
     */
    public String websiteUrl;

    @Override
    public View.OnClickListener createProceedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
    }

    @Override
    public int getProceedTextId() {
        return SetupWizardStrings.go_back;
    }

    @Override
    public View.OnClickListener createDisconnectListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
    }

    @Override
    public int getDisconnectTextId() {
        return SetupWizardStrings.proceed;
    }

    @Override
    public CharSequence getDialogMessage() {
        // The URL fills a format argument of the resource string, and Html.fromHtml renders any
        // markup in the result.
        return Html.fromHtml(getResources().getString(SetupWizardStrings.secure_wifi_cant_protect_site, websiteUrl));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("website");
            char[] charTable = StringUtils.CHAR_TABLE;
            // A missing "website" extra becomes an empty string, so the message and log never
            // receive null from the intent.
            websiteUrl = (url == null ? "" : url);
        }
        // Logs the URL after the parent onCreate has run, with the value read just above.
        TextBuilders.warnBuilder(TextBuilders.newStringBuilder("Non-secured website: "), websiteUrl, logger);
    }
}
