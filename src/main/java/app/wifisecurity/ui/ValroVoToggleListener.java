/*
 * Reacts when the user flips the main protection switch on the settings screen. Turning it off
 * asks for confirmation, through a video-optimization dialog when optimization is on over cellular
 * or roaming, or through a yes/no dialog otherwise. Turning it on picks one outcome from purchase
 * state, current status, network type and preferences: show an explanatory popup and reset the
 * switch, ask for location permission and then turn on, or turn on at once. The switch is disabled
 * while this runs and enabled again at the end, and each direction is reported to analytics with
 * network type, name and purchase status.
 */
package app.wifisecurity.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.CompoundButton;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.UIFeature;

import app.preferences.Assertions;
import app.preferences.Callback;
import app.reminders.AutoProtectionController;
import app.cache.resources.SetupWizardStrings;
import app.preferences.StringUtils;
import app.lifecycle.NotificationOverlayManager;
import app.util.ChartRenderer;

public class ValroVoToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final ValroVoSettings settings;

	public ValroVoToggleListener(ValroVoSettings settings) {
		this.settings = settings;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Only a touch sets the pressed state, so the setChecked calls made in this class and in
		// its dialog handlers do not re-enter this method.
		if (!button.isPressed())
			return;

		final ConnectionType connectionType = settings.networkMonitor.getCurrentNetwork().type;
		final String connectionName = settings.networkMonitor.getCurrentNetwork().name;
		// Read once and used both in the analytics labels and as the first turn-on check.
		final boolean wasAlreadyPurchased = ChartRenderer.isFeaturePurchased(settings.prefs, UIFeature.VALROVO);

		final String productStatus;
		if (wasAlreadyPurchased) {
			productStatus = "PURCHASED";
		} else
			productStatus = "NOT PURCHASED";
		
		// disable toggle swf button until turn on/off action completes
		settings.toggleSwitch.setEnabled(false);
		settings.toggleSwitch.invalidate();

		ValroVoSettings.LOGGER.warn("toggle changed: " + checked);
		// Off path: the switch was flipped off.
		if (!checked) {
			settings.statusProvider.turnedOffByUser = true;
			AutoProtectionController auto = settings.autoProtection;
			// With auto protection on, its record of the current network is cleared.
			if (auto.isAutoProtectionEnabled())
				auto.clearCurrentNetwork();
			settings.analytics.trackEvent("ValroVoSettings", "2.41 - SWF Screen - Toggle button OFF, " + connectionType.toString() + ", " + connectionName + ", " + productStatus, null, -1);
			
			// Optimization on cellular or roaming goes to the optimize-disable dialog, whose
			// answer reaches OptimizeDisableCallback; any other network gets the plain
			// confirmation below.
			if (settings.optimizeManager.isEnabled() && (connectionType == ConnectionType.CELLULAR || connectionType == ConnectionType.ROAMING))
				ValroVoSettings.showOptimizeDisableDialog(settings, settings.toggleRow, this, 
					settings.getString(SetupWizardStrings.optimize_feature_disable_title), 
					settings.getString(SetupWizardStrings.optimize_feature_disable_body), false, new OptimizeDisableCallback(this));
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(button.getContext());
				// The product name fills the format placeholder of the localized confirmation
				// text.
				String message = String.format(settings.getString(SetupWizardStrings.turn_off_confirmation), settings.product.getProductName());
				builder.setMessage(message)
					.setPositiveButton(settings.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Yes: the switch is set off, the user toggle is recorded, protection
							// is disabled, and then the state controller is disabled with a
							// settings-change reason, in that order.
							ValroVoSettings.LOGGER.warn("turned off secure wifi via dialog");
							settings.toggleSwitch.setChecked(false);
							ValroVoSettings.onUserToggled(settings);
							settings.setProtectionEnabled(false);
							settings.stateController.disable(Constants.StateChangeReason.SETTINGS_CHANGE);
						}
					});
				builder.setNegativeButton(settings.getString(android.R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// No restores the switch to on, since the tap had just turned it off.
						settings.toggleSwitch.setChecked(true);
						settings.toggleSwitch.invalidate();
					}
				});
				ValroVoSettings.LOGGER.warn("show global switch warning dialog");
				settings.showDialog(builder);
			}
		} else { // toggle turned on
			// On path: the switch was flipped on.
			settings.analytics.trackEvent("ValroVoSettings", "2.40 - SWF Screen - Toggle button ON, " + connectionType.toString() + ", " + connectionName + ", " + productStatus, null, -1);
			String message = "";
			String title = "";
			boolean promptLocation = false;
			boolean showDialog;
			
			// The per-SSID temporary disable flag is cleared before any branch, so it is reset
			// even when a popup refuses to turn on.
			settings.prefs.putBoolean(MelvinorPreference.SWF_TEMPORARILY_DISABLED_FOR_SSID, false);

			// Not purchased: ask to purchase first
			// Hotspot or other VPN active: explain why it cannot turn on
			// Not on Wi-Fi: cellular is already secure
			// On Wi-Fi: turn on if secure Wi-Fis are protected, the network is unsecured or auto protection is on
			// Otherwise: the Wi-Fi is already secure
			final String appName = CacheUtilities.getApplicationName(settings);
			if (!wasAlreadyPurchased) {
				message = settings.getString(SetupWizardStrings.please_purchase_first);
				showDialog = true;
			} else if (StringUtils.isEqual(settings.statusProvider.getValroVoStatus(settings).message, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusDisabledHotspotOn.name()))) {
				title = settings.getString(SetupWizardStrings.hotspot_is_active_title);
				message = NotificationOverlayManager.resolveTemplate(settings.getString(SetupWizardStrings.hotspot_is_active_body), settings, settings.prefs);
				showDialog = true;
			} else if (StringUtils.isEqual(settings.statusProvider.getValroVoStatus(settings).message, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusDisabledOtherVPNOn.name()))) {
				title = settings.getString(SetupWizardStrings.other_vpn_active_dialog_title);
				message = NotificationOverlayManager.resolveTemplate(settings.getString(SetupWizardStrings.other_vpn_active_dialog_body), settings, settings.prefs);
				showDialog = true;
			} else if (connectionType != ConnectionType.WIFI) {
				// Turning on away from Wi-Fi requires that optimization is not enabled.
				Assertions.check(!settings.optimizeManager.isEnabled());
				message = "<html><body><h2>Cellular is already secure</h2><p>" + appName + " will automatically turn on when you connect to Wi-Fi.</p>";
				// With Optimize displayed, the popup gets a second paragraph after the cellular
				// notice, before the closing tags.
				if (MoboConfigInstance.get().getGlobal().getFeatureUI().isFeatureDisplayed(UIFeature.OPTIMIZE))
					message = message + "<p>To turn on Video Optimization, go to Options and change the setting.</p>";
				message = message + "</body ></html >";
				showDialog = true;
			} else if (settings.prefs.getBoolean(MelvinorPreference.PROTECT_SECURE_WIFIS) || !settings.networkMonitor.getCurrentNetwork().isSecure() || settings.autoProtection.isAutoProtectionEnabled()) {
				showDialog = false;
				// Auto protection without location permission still skips the popup but routes
				// through the permission request below.
				if (settings.autoProtection.isAutoProtectionEnabled() && settings.needsLocationPermission(false)) {
					ValroVoSettings.LOGGER.warn("manual mode enabled, toggle turning on without location permission");
					promptLocation = true;
				}
			}
			else {
				showDialog = true;
				message = "<html><body><h2>" + settings.wifiInfo.getNetworkName() + " is already secure</h2><p>" + appName + " will automatically turn on when you connect to an unsecured Wi-Fi.</p></body></html>";
			}
			
			// The permission prompt is checked before showDialog, so with promptLocation set,
			// turning on happens only inside the callback.
			if (promptLocation) {
				ValroVoSettings.LOGGER.warn("prompt for location permission from global on");
				settings.requestLocationPermission(new Callback<Void>() {
					@Override
					public void callback(Void aVoid) {
						ValroVoSettings.onUserToggled(settings);
						settings.turnOnValroVo();
					}
				});
			}
			else if (!showDialog) {
				ValroVoSettings.onUserToggled(settings);
				settings.turnOnValroVo();
			}
			else {
				// Each popup case leaves protection off, so the switch is moved back to off;
				// setCancelable(false) means the popup closes only through OK.
				settings.toggleSwitch.setChecked(false);
				AlertDialog.Builder popUp = new AlertDialog.Builder(button.getContext());
				popUp.setMessage(Html.fromHtml(message)).setCancelable(false)
				.setPositiveButton(settings.getString(SetupWizardStrings.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						settings.toggleSwitch.setChecked(false);
					}
				});
				// Only the hotspot and other-VPN branches set a title; the rest leave it empty and
				// show no title.
				if (!title.isEmpty())
					popUp.setTitle(title);
				
				settings.showDialog(popUp);
			}
		}

		// enable the toggle button back since turn on/off action completed
		settings.toggleSwitch.setEnabled(true);
		// Runs after every branch above, so the switch is enabled again on each path.
		settings.toggleSwitch.invalidate();
	}

	/** The answer of the optimize-disable dialog: false (OK) turns Secure Wi-Fi off as the plain dialog does, true keeps it on. */
	public static class OptimizeDisableCallback implements Callback<Boolean> {
		public final ValroVoToggleListener listener;

		public OptimizeDisableCallback(ValroVoToggleListener listener) {
			this.listener = listener;
		}

		@Override
		public void callback(Boolean keepOn) {
			ValroVoSettings settings = listener.settings;
			// The switch mirrors the answer: true puts it back on, while false leaves it off and
			// runs the same disable steps as the plain dialog's Yes.
			settings.toggleSwitch.setChecked(keepOn);
			if (!keepOn) {
				ValroVoSettings.onUserToggled(settings);
				settings.setProtectionEnabled(false);
				settings.stateController.disable(Constants.StateChangeReason.SETTINGS_CHANGE);
			}
		}
	}
}
