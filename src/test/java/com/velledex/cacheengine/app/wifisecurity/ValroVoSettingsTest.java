package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Html;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvinor.welviza.preload.wifisecurity.PreloadValroVoSettingsImpl;
import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.di.WifiSecurityPreferences;
import app.network.LoopbackSetup;
import app.wifisecurity.ui.ReloadUiTask;

/**
 * The Secure Wi-Fi settings screen, opened through the app's own graph (the manifest's Application).
 */
@RunWith(RobolectricTestRunner.class)
public class ValroVoSettingsTest {

    private ValroVoSettings settings;

    private ValroVoSettings open(boolean licensed) {
        settings = Robolectric.buildActivity(ValroVoSettings.class).create().get();
        settings.prefs.putBoolean(MelvinorPreference.LICENSE_ACTIVE, licensed);
        settings.prefs.putBoolean(MelvinorPreference.WIFI_PRIVACY, false);
        settings.refreshUi();
        return settings;
    }

    /** The screen loads its licences in the background and redraws on the main thread: that ends within the test. A partner YAML is dropped. */
    @After
    public void finishLicenceLoad() throws Exception {
        for (int i = 0; i < 100 && settings != null && settings.busy.get(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        MoboConfigInstance.reset();
    }

    /** The screen redraws with one licence, as its licence load hands it one. */
    private static void listsOneLicence(ValroVoSettings settings) {
        ProductLicense license = new ProductLicense(0L);
        license.setLicenseId("swf-monthly");
        license.setLicenseName("Secure Wi-Fi monthly");
        new ReloadUiTask(settings, Collections.singletonList(license)).run();
    }

    private static void userToggles(ValroVoSettings settings) {
        settings.toggleSwitch.setPressed(true);
        settings.toggleSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidToggleAsksForPurchaseAndLeavesProtectionOff() {
        ValroVoSettings settings = open(false);
        userToggles(settings);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(settings.getString(SetupWizardStrings.please_purchase_first), shadowOf(dialog).getMessage().toString());
        assertFalse(settings.toggleSwitch.isChecked());
        assertFalse(settings.prefs.getBoolean(MelvinorPreference.WIFI_PRIVACY));
        assertEquals(Html.fromHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusInactiveNeedPurchase.name())).toString(),
                ((TextView) settings.findViewById(ViewIds.secure_wifi_settings_switch_state)).getText().toString());
    }

    @Test
    public void licensedToggleTurnsProtectionOnAndListsTheLicence() {
        ValroVoSettings settings = open(true);
        listsOneLicence(settings);
        // On Wi-Fi the switch turns protection on straight away (elsewhere it explains that cellular is secure).
        settings.prefs.putBoolean(MelvinorPreference.PROTECT_SECURE_WIFIS, true);
        settings.cacheEngineContext.setConnectionInfo(ConnectionType.WIFI, "wifi", null, settings.prefs, settings.effectiveOptimizationLevel);
        userToggles(settings);
        // Auto protection asks for location first; protection turns on once the user grants it.
        assertFalse(settings.prefs.getBoolean(MelvinorPreference.WIFI_PRIVACY));
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.prefs.getBoolean(MelvinorPreference.WIFI_PRIVACY));
        assertTrue(settings.toggleSwitch.isChecked());
        assertNotEquals(Html.fromHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.swfStatusInactiveNeedPurchase.name())).toString(),
                ((TextView) settings.findViewById(ViewIds.secure_wifi_settings_switch_state)).getText().toString());
        LinearLayout list = settings.findViewById(ViewIds.license_list);
        assertEquals("Secure Wi-Fi monthly", ((TextView) list.getChildAt(0)).getText().toString());
    }

    /** With protection running, turning auto-protect off switches to manual protection of the current network. */
    @Test
    public void autoProtectOffWhileProtectingKeepsTheCurrentNetwork() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("cafe");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ValroVoSettings settings = open(true);
        settings.prefs.putBoolean(MelvinorPreference.WIFI_PRIVACY, true);
        settings.prefs.putBoolean(MelvinorPreference.AUTO_SECURE_WIFIS, true);
        settings.serviceManagerState.updateRedirectState(NetworkTrafficRedirectingState.STARTED); // as the VPN service reports it
        settings.refreshUi();
        assertTrue(settings.autoProtectSwitch.isChecked());
        settings.autoProtectSwitch.setPressed(true);
        settings.autoProtectSwitch.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cafe", settings.ssidPrefs.getServerUrl());
        assertFalse(settings.autoProtectSwitch.isChecked());
    }

    /** Protecting a Wi-Fi whose name holds a dollar sign, the status line names that network. */
    @Test
    public void statusNamesAProtectedNetworkWithADollarSign() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Joe's $1 Coffee");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        WifiSecurityPreferences.ssidLookupTime[0] = 0; // the app rereads the SSID at most once a second
        ValroVoSettings settings = open(true);
        settings.cacheEngineContext.setConnectionInfo(ConnectionType.WIFI, "wifi", null, settings.prefs, settings.effectiveOptimizationLevel);
        settings.prefs.putBoolean(MelvinorPreference.WIFI_PRIVACY, true);
        settings.serviceManagerState.updateRedirectState(NetworkTrafficRedirectingState.STARTED);
        settings.refreshUi();
        String status = ((TextView) settings.findViewById(ViewIds.secure_wifi_settings_switch_state)).getText().toString();
        assertTrue(status, status.contains("Joe's $1 Coffee"));
    }

    /** Unpaid, a licence's buy button and the purchase dialog's confirm button carry the bundled config's labels. */
    @Test
    public void buyAndPurchaseConfirmButtonsHaveTheirLabels() {
        ValroVoSettings settings = open(false);
        listsOneLicence(settings);
        LinearLayout list = settings.findViewById(ViewIds.license_list);
        Button buy = (Button) list.getChildAt(list.getChildCount() - 1);
        assertEquals("Subscribe", buy.getText().toString());
        buy.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Buy", ((Button) confirm.findViewById(ViewIds.button2)).getText().toString());
    }

    /**
     * With the first-run wizard's steps in a partner YAML and not done (the VPN consented), the
     * screen hands over to the wizard and closes; once the wizard is done it opens the screen.
     */
    @Test
    public void dueSetupWizardOpensInsteadThenHandsBackToTheScreen() throws Exception {
        LoopbackSetup.partnerYaml("global:\n  setupWizardConfig:\n    steps:\n      welcome:\n"
                + "        action: NO_ACTION\n        title: Welcome\n        buttonText: Next\n");
        MoboConfigInstance.reload();
        ShadowVpnService.setPrepareResult(null);
        settings = Robolectric.buildActivity(PreloadValroVoSettingsImpl.class).create().get();
        Intent wizard = shadowOf(settings).getNextStartedActivity();
        assertEquals(VpnSetupWizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(settings.isFinishing());

        VpnSetupWizardActivity steps = Robolectric.buildActivity(VpnSetupWizardActivity.class, wizard).setup().get();
        steps.button.performClick();
        settings = Robolectric.buildActivity(PreloadValroVoSettingsImpl.class, shadowOf(steps).getNextStartedActivity()).create().get();
        assertFalse(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertNotNull(settings.toolbar.getNavigationIcon());
    }
}
