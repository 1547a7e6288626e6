/*
 * Edits custom DNS settings in a dialog made of an enable checkbox, a provider spinner filled from
 * the global config, and primary and secondary IP fields. onBindDialogView injects the preference
 * store, wires the spinner and checkbox listeners and loads the stored state. The provider
 * listener fills the IP fields from the config for preset providers, or from stored values for the
 * custom slot. showDialog replaces the OK button's click handling, so the dialog stays open until
 * the addresses pass validation; it then writes all four values in one putPreferences call.
 */
package com.velledex.cacheengine.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.PreferenceValue;

import app.preferences.PreferenceService;
import app.di.AppSubcomponent;
import app.cache.resources.ViewIds;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;

import java.net.InetAddress;
import java.util.HashMap;

import javax.inject.Inject;

public class DnsPreference extends DialogPreference {

    // Layout elements
    public CheckBox enableCheckBox;
    public Spinner providerSpinner;

    public EditText primaryIpField;
    public EditText secondaryIpField;

    public TextView label1;
    public TextView label2;
    public TextView label3;

    /**
     * Set by the injection in onBindDialogView; it is null until the dialog is first bound, and
     * the listeners and the state reads rely on that call having run.
     */
    @Inject
    public PreferenceService preferenceStore;

    public DnsPreference(Context context) {
        this(context, null);
    }

    public DnsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(LayoutRes.dns_preference);
        // Values are not kept in the Preference's own storage; the OK handler writes them through
        // preferenceStore.
        setPersistent(false);
    }

    /**
     * Only ever enables. Disabling is done by the checkbox listener, so a view stays disabled
     * while the box is unchecked.
     */
    public void enableIfChecked(View v) {
        if (enableCheckBox.isChecked()) {
            v.setEnabled(true);
        }
    }

    @Override
    public void onBindDialogView(View view) {
        // The injection that follows must come before every use of preferenceStore in this method
        // and in its listeners.
        super.onBindDialogView(view);

        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getContext().getApplicationContext()).getComponent()).injectDnsPreference(this);

        enableCheckBox = (CheckBox) view.findViewById(ViewIds.dns_checkBox_enable);
        providerSpinner = (Spinner) view.findViewById(ViewIds.dns_spinner);
        primaryIpField = (EditText) view.findViewById(ViewIds.dns_primary_ip_editText);
        secondaryIpField = (EditText) view.findViewById(ViewIds.dns_secondary_ip_editText);
        label1 = (TextView) view.findViewById(ViewIds.dns_textView1);
        label2 = (TextView) view.findViewById(ViewIds.dns_textView2);
        label3 = (TextView) view.findViewById(ViewIds.dns_textView3);

        // A spinner position indexes this names array and also the primary and secondary IP
        // arrays; the stored DNS level is that position as a string.
        String[] providerNames = MoboConfigInstance.get().getGlobal().getCustomDNSProviderNames();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_spinner_item, providerNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        providerSpinner.setAdapter(adapter);

        final AdapterView.OnItemSelectedListener providerListener
                = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String[] primary = MoboConfigInstance.get().getGlobal().getCustomDNSProviderPrimaryIPs();
                String[] secondary = MoboConfigInstance.get().getGlobal().getCustomDNSProviderSecondaryIPs();

                // A position counts as the custom slot only when it is past the end of both IP
                // arrays. For example, with three names and two IP pairs, position 2 is custom.
                boolean isCustom = i >= primary.length && i >= secondary.length;
                if (!isCustom) {
                    // Preset providers show their IPs in disabled fields; only label1 may be
                    // enabled, and only while the box is checked.
                    primaryIpField.setText(primary[i]);
                    secondaryIpField.setText(secondary[i]);
                    primaryIpField.setEnabled(false);
                    secondaryIpField.setEnabled(false);
                    enableIfChecked(label1);
                    label2.setEnabled(false);
                    label3.setEnabled(false);
                } else {
                    // The stored level decides whether the saved IPs belong to the custom slot. If
                    // it stores a preset index, the saved IPs are that preset's, so the fields
                    // start empty instead; parseInt throws if the stored level is not a number.
                    int index = Integer.parseInt(preferenceStore
                            .getString(MelvinorPreference.DNS_SAFE_DNS_LEVEL));
                    boolean displayValues = index >= primary.length;
                    if (displayValues) {
                        primaryIpField.setText(preferenceStore
                                .getString(MelvinorPreference.DNS_PRIMARY_DNS_IP));
                    } else {
                        primaryIpField.setText("");
                    }
                    enableIfChecked(primaryIpField);
                    primaryIpField.requestFocus();
                    if (displayValues) {
                        secondaryIpField.setText(preferenceStore
                                .getString(MelvinorPreference.DNS_SECONDARY_DNS_IP));
                    } else {
                        secondaryIpField.setText("");
                    }
                    enableIfChecked(secondaryIpField);
                    enableIfChecked(label1);
                    enableIfChecked(label2);
                    enableIfChecked(label3);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        providerSpinner.setOnItemSelectedListener(providerListener);

        // Unchecking disables every control. Checking enables the spinner and replays the provider
        // listener for the current position, so the fields and labels get the right text and
        // enabled state.
        CompoundButton.OnCheckedChangeListener enableListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    enableIfChecked(providerSpinner);
                    // Called directly with null views, which the listener never reads.
                    providerListener.onItemSelected(null, null,
                            providerSpinner.getSelectedItemPosition(), 0);

                } else {
                    providerSpinner.setEnabled(false);
                    primaryIpField.setEnabled(false);
                    secondaryIpField.setEnabled(false);
                    label1.setEnabled(false);
                    label2.setEnabled(false);
                    label3.setEnabled(false);
                }
            }
        };

        enableCheckBox.setOnCheckedChangeListener(enableListener);

        // Restores the saved spinner position from the stored level string.
        int dnsLevel = Integer.parseInt(preferenceStore
                .getString(MelvinorPreference.DNS_SAFE_DNS_LEVEL));
        providerSpinner.setSelection(dnsLevel);
        boolean checked = preferenceStore.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS);
        enableCheckBox.setChecked(checked);
        // Called by hand because setChecked does not notify the listener when the state is
        // unchanged, and the initial enabled states must be set either way.
        enableListener.onCheckedChanged(null, checked);
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Registering a positive button here makes getButton(BUTTON_POSITIVE) in showDialog return
        // a button whose click handling can be replaced.
        builder.setPositiveButton(getContext().getString(android.R.string.ok), this);
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);

        final AlertDialog dialog = (AlertDialog) getDialog();
        // Setting the button's own click listener after the dialog is shown replaces the built-in
        // handler, so the dialog no longer closes by itself; it is dismissed only after a valid
        // save.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = true;
                // Addresses are checked only while the box is checked; when it is unchecked, the
                // current field text is saved as it stands.
                if (enableCheckBox.isChecked()) {
                    String primaryDnsIp = primaryIpField.getText().toString();
                    boolean primaryValid;
                    // An address passes when it is non-empty and InetAddress.getByName returns
                    // without throwing. Each failing field gets its own error, so both errors can
                    // show at once.
                    if (primaryDnsIp != null && primaryDnsIp.length() != 0) {
                        try {
                            InetAddress.getByName(primaryDnsIp);
                            primaryValid = true;
                        } catch (Exception e) {
                            primaryValid = false;
                        }
                    } else {
                        primaryValid = false;
                    }
                    if (!primaryValid) {
                        primaryIpField.setError(getContext()
                                .getString(SetupWizardStrings.dns_error_invalid_ip_address));
                    }

                    String secondaryDnsIp = secondaryIpField.getText().toString();
                    boolean secondaryValid;
                    if (secondaryDnsIp != null && secondaryDnsIp.length() != 0) {
                        try {
                            InetAddress.getByName(secondaryDnsIp);
                            secondaryValid = true;
                        } catch (Exception e) {
                            secondaryValid = false;
                        }
                    } else {
                        secondaryValid = false;
                    }
                    if (!secondaryValid) {
                        secondaryIpField.setError(getContext()
                                .getString(SetupWizardStrings.dns_error_invalid_ip_address));
                    }
                    // Both addresses must pass. For example, a valid primary with an empty
                    // secondary keeps the dialog open.
                    valid = primaryValid && secondaryValid;
                }

                if (valid) {
                    // All four values are written together with the STATIC flag. The level is the
                    // spinner position turned into a string, which matches the parseInt reads
                    // above.
                    HashMap<MelvinorPreference, PreferenceValue> preferenceValues = new HashMap<>();
                    preferenceValues.put(MelvinorPreference.DNS_USE_SAFE_DNS,
                            new PreferenceValue(PreferenceValue.Dynamic.STATIC,
                                    enableCheckBox.isChecked()));
                    preferenceValues.put(MelvinorPreference.DNS_SAFE_DNS_LEVEL,
                            new PreferenceValue(PreferenceValue.Dynamic.STATIC,
                                    providerSpinner.getSelectedItemPosition() + ""));
                    preferenceValues.put(MelvinorPreference.DNS_PRIMARY_DNS_IP,
                            new PreferenceValue(PreferenceValue.Dynamic.STATIC,
                                    primaryIpField.getText().toString()));
                    preferenceValues.put(MelvinorPreference.DNS_SECONDARY_DNS_IP,
                            new PreferenceValue(PreferenceValue.Dynamic.STATIC,
                                    secondaryIpField.getText().toString()));

                    preferenceStore.putPreferences(preferenceValues);
                    dialog.dismiss();
                }

            }
        });
    }
}
