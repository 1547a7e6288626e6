/*
 * Runnable that stores a new license list on the settings screen. When reloading is allowed, it
 * rebuilds the screen in a fixed order: clear and refill the license rows, set the toolbar title,
 * apply the product, and prompt for notification permission. It then refreshes views and status,
 * records that the main UI was shown with a license, and shows the welcome dialog and phone-state
 * request when configured. When shouldDeferReload returns true, only the list is stored and
 * reloadPending is set.
 */
package app.wifisecurity.ui;

import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import app.cache.resources.ViewIds;

import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.cacheengine.permissions.PermissionsHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import java.util.List;

/**
 * Runnable that installs a new license list on ValroVoSettings and rebuilds its main screen, or
 * marks the rebuild as pending when it has to be deferred.
 */
public final class ReloadUiTask implements Runnable {
    public final ValroVoSettings settings;
    public final List licenses;

    public ReloadUiTask(ValroVoSettings settings, List licenses) {
        this.settings = settings;
        this.licenses = licenses;
    }

    @Override
    public final void run() {
        // Assigned before the defer check, so the new list is kept even when the rebuild is
        // postponed.
        this.settings.licenses = licenses;
        ValroVoSettings.logger.warn("smf: reloadUI");
        if (!this.settings.shouldDeferReload()) {
            ((LinearLayout) this.settings.findViewById(ViewIds.license_list)).removeAllViews();
            this.settings.populateLicenseList(this.settings.licenses);
            // The title is left unchanged when either the product or the toolbar is null.
            if (this.settings.product != null && this.settings.toolbar != null) {
                this.settings.toolbar.setTitle(this.settings.product.getProductName());
            }
            this.settings.applyProduct(this.settings.product);
            PermissionsHelper.promptPostNotificationPermission(this.settings, this.settings.preferences);
            this.settings.refreshViews();
            this.settings.refreshStatus();
            this.settings.preferences.putBoolean(MelvinorPreference.MAIN_UI_SHOWN_WITH_LICENSE, true);
            if (this.settings.preferences.getBoolean(MelvinorPreference.SHOW_WELCOME_DIALOG)) {
                this.settings.showWelcomeDialog();
            }
            this.settings.updateValroVoState(false);
            // The permission is requested here only when the prompt is configured as not
            // cancellable.
            if (!MoboConfigInstance.get().getGlobal().getSwfUiConfig().isReadPhoneStatePromptCancellable()) {
                this.settings.requestReadPhoneStatePermission();
            }
            return;
        }
        // UI can't be reloaded now; remember to do it later
        this.settings.reloadPending = true;
    }
}
