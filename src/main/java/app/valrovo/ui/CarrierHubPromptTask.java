/*
 * Builds and shows a non-cancelable dialog that asks the user to get the carrier hub app, with the
 * header, HTML description and button text taken from the owner's config. When run, it styles the
 * dialog with the host context and hands the builder to the owner's showDialog. Pressing the
 * button notifies the owner's carrierHubHandler and opens the store page for the configured
 * package. If no activity can handle the store link, it falls back to a configured browser URL. It
 * then finishes the owner unless the VALROVO UI feature is enabled.
 */
package app.valrovo.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.ContextThemeWrapper;

import com.melvinor.boost.valrovo.R;
import com.melvinor.welviza.preload.wifisecurity.PreloadValroVoSettingsImpl;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.utilities.UIFeature;

import app.preferences.StringUtils;
import app.util.ChartRenderer;

public class CarrierHubPromptTask implements Runnable {
    public final PreloadValroVoSettingsImpl host;
    public final PreloadValroVoSettingsImpl owner;

    public CarrierHubPromptTask(PreloadValroVoSettingsImpl owner, PreloadValroVoSettingsImpl host) {
        this.owner = owner;
        this.host = host;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Because of setCancelable(false) and the lack of any negative button, the positive button
        // is the only way to leave the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.host, R.style.myDialog)).setCancelable(false);
        PreloadValroVoSettingsImpl preloadValroVoSettingsImpl = this.owner;
        builder.setTitle(preloadValroVoSettingsImpl.config.getCarrierHubPromptHeader()).setMessage(Html.fromHtml(this.owner.config.getCarrierHubPromptDesc())).setPositiveButton(this.owner.config.getCarrierHubPromptButton(), new DialogInterface.OnClickListener() {

            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                ValroVoSettings valroVoSettings = CarrierHubPromptTask.this.owner;
                valroVoSettings.carrierHubHandler.onCarrierHubPromptAccepted();
                PreloadValroVoSettingsImpl.logger.warn("carrier hub package: {}", CarrierHubPromptTask.this.owner.config.getCarrierHubStorePackage());
                try {
                    CarrierHubPromptTask.this.owner.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + CarrierHubPromptTask.this.owner.config.getCarrierHubStorePackage())));
                } catch (ActivityNotFoundException anfe) {
                    String chWebUrl = CarrierHubPromptTask.this.owner.config.getCarrierHubBrowserUrl();
                    // With no browser URL configured, the press only logs an error and nothing is
                    // launched.
                    if (!StringUtils.isNullOrEmpty(chWebUrl)) {
                        CarrierHubPromptTask.this.owner.logger.error("GPS services not available, launch URL to CH in browser instead");
                        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(chWebUrl));
                        browserIntent.setFlags(268435456);
                        CarrierHubPromptTask.this.owner.startActivity(browserIntent);
                    } else {
                        CarrierHubPromptTask.this.owner.logger.error("CH browser URL not set.");
                    }
                }
                // This check runs after either launch path, including the one where nothing was
                // launched.
                if (!ChartRenderer.isFeatureEnabled(CarrierHubPromptTask.this.owner.preferences, UIFeature.VALROVO)) {
                    CarrierHubPromptTask.this.owner.finish();
                }
            }
        });
        this.owner.showDialog(builder);
    }
}
