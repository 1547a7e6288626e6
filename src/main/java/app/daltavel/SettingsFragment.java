/*
 * Builds the app's settings screen on the android.preference framework and keeps it in step with
 * an injected PreferenceService, which is the real store for most values. onActivityCreated
 * injects dependencies, inflates the screen, copies each stored value into its widget and wires
 * change listeners. Validated numeric fields go through savePreference, one-shot actions go
 * through bindChangeListener, and the other keys are handled in onSharedPreferenceChanged, which
 * parses, stores and re-displays them. The update*Summary methods both refresh summaries and push
 * settings into runtime components such as the logger and request router. onResume and onPause
 * register and release the cache-state receiver and the connectivity listener, and onStateChanged
 * enables or disables controls from the proxy state.
 */
package app.daltavel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.ProblemReportChecker;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.ClientController;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.YesNoPreference;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.logger.LogLevel;
import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.utilities.DebugMode;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.agent.TelephonyDeviceInfo;
import app.agent.DynamicCacheAllocator;
import app.agent.ResponseListener;
import app.billing.product.BillingSetupListener;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.CacheManager;
import app.cache.manager.ClientControl;
import app.cache.manager.VpnServiceCallbacks;
import app.cache.manager.WifiCommandListener;
import app.cache.resources.FragmentIds;
import app.cache.resources.SetupWizardStrings;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.NetworkAccessPointDao;
import app.client.Batch;
import app.client.Repositories;
import app.di.AppSubcomponent;
import app.di.PreferenceEventForwarder;
import app.entity.StorageService;
import app.lifecycle.NotificationOverlayManager;
import app.network.captiveprobe.ClientHandler;
import app.network.captiveprobe.ProxyServer;
import app.network.captiveprobe.RequestRouter;
import app.network.captiveprobe.SessionListener;
import app.preferences.Assertions;
import app.preferences.Callback;
import app.preferences.FileUtils;
import app.preferences.PreferenceKeys;
import app.preferences.PreferenceService;
import app.preferences.TimeFormatter;
import app.util.ChartRenderer;

import datausage.store.BlacklistDao;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * The settings fragment for the pref screen
 */
public class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener, WifiCommandListener,
		BillingSetupListener {
	/**
	 * Shared logger for this class, also used from the anonymous listeners created in
	 * onActivityCreated.
	 */
	public static final Logger log = MoboLogger.INSTANCE.getLogger(SettingsFragment.class.getName());
	/**
	 * The stats-by-app listener toggles its compression, and while it reports running the
	 * stats-by-app checkbox is removed.
	 */
	@Inject
	public ProxyServer dataUsage;
	/**
	 * Receives the duplicate-response flag and the Chrome caching setting whenever those
	 * preferences load or change.
	 */
	@Inject
	public ConnectionStateManager dcpSettings;

	/**
	 * Main store that every widget is loaded from and most edits are written to. Like every
	 * injected field, it is null until injectSettingsFragment runs in onActivityCreated.
	 */
	@Inject
	public PreferenceService melvinorPrefs;

	/**
	 * Supplies the name passed to reportFailure by the cache-clear action and the status read by
	 * updateCacheSummary.
	 */
	@Inject
	public ClientController clientController;
    @Inject
    public Repositories repositories;

	@Inject
	public TelephonyDeviceInfo deviceInfo;

    /**
     * Receives stateListener through onStart in onResume and through onDone in onPause, so the
     * registration follows the visible lifecycle.
     */
    @Inject
    public ResponseListener connectivityMonitor;

    /**
     * Emptied by the clear-blocked-sites action.
     */
    @Inject
    public BlacklistDao blockedSitesStore;

	/**
	 * Queried in onResume for the current state, which onStateChanged applies before any broadcast
	 * arrives.
	 */
	@Inject
	public ClientControl cacheStateSource;

	/**
	 * Not injected; created in onActivityCreated around this fragment and handed to
	 * connectivityMonitor.
	 */
	public PreferenceEventForwarder stateListener;

	/**
	 * Its agent GUID is cleared when the MMC address preference changes.
	 */
	@Inject
	public StorageService mmcClient;

	/**
	 * Receives the double-tap checkbox value in onSharedPreferenceChanged.
	 */
	@Inject
	public SessionListener doubleTapController;

    /**
     * Notified in onResume only when developer mode is on.
     */
    @Inject
    public VpnServiceCallbacks purchaseManager;

	/**
	 * Created in onActivityCreated, registered in onResume with its stateChangeFilter and
	 * unregistered in onPause. It is null before the first onActivityCreated.
	 */
	public CacheStateReceiver stateReceiver = null;

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Injection must come first, because every @Inject field, melvinorPrefs included, is read
		// by the steps below.
		AppSubcomponent component = (AppSubcomponent) MelvinorContextRegistry.INSTANCE
				.getMelvinorContext(getActivity().getApplicationContext()).getComponent();
		component.injectSettingsFragment(this);
		stateListener = new PreferenceEventForwarder(this);

		// The file is named only when the constant is non-null. Naming it before
		// addPreferencesFromResource makes the inflated widgets read and write that file instead
		// of the default shared preferences. setDefaultValues with readAgain true writes the XML
		// defaults into it, but only for keys that have no value yet.
		if(CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME != null) {
			getPreferenceManager().setSharedPreferencesName(CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME);
			PreferenceManager.setDefaultValues(getActivity(), CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME, 0,
					FragmentIds.settingsfragment, true);
		}
		addPreferencesFromResource(FragmentIds.settingsfragment);

		PreferenceScreen preferenceScreen = getPreferenceScreen();

		// Developer-only category. The reference is kept even after the category leaves the
		// screen, so later code can still remove children from it and the tap-to-unlock listener
		// can add it back.
		PreferenceCategory pref_cat_dev = (PreferenceCategory) preferenceScreen.findPreference("pref_cat_dev");

		MelvinorPreference guiIconPref = MelvinorPreference.GUI_NOTIFICATION_ICON_SHOW;
		// Turning persistence off around setChecked shows the stored value without writing it back
		// into the fragment's preferences file. Persistence is then turned on again so that later
		// user toggles are saved. The same three-step pattern repeats for the checkboxes below.
		CheckBoxPreference guiIconCbp = (CheckBoxPreference) preferenceScreen.findPreference(guiIconPref.getKey());
		guiIconCbp.setPersistent(false);
		guiIconCbp.setChecked(melvinorPrefs.getBoolean(guiIconPref));
		guiIconCbp.setPersistent(true);

		CheckBoxPreference enableOnRebootCbp = (CheckBoxPreference) preferenceScreen.findPreference(MelvinorPreference.ENABLE_ON_REBOOT.getKey());
		enableOnRebootCbp.setPersistent(false);
		enableOnRebootCbp.setChecked(melvinorPrefs.getBoolean(MelvinorPreference.ENABLE_ON_REBOOT));
		enableOnRebootCbp.setPersistent(true);

		Preference cacheAllocPercent = preferenceScreen.findPreference(MelvinorPreference.CACHE_PERCENT.getKey());
		// The default comes from the global config's dynamic cache percentage, not from the XML.
		cacheAllocPercent.setDefaultValue(MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault());

		// The stored throttling override is shown both as summary and as edit text. An emptied
		// value is handled in onSharedPreferenceChanged, which sets CLEAR_MAX_KBPS.
		EditTextPreference providerThrottling = (EditTextPreference) preferenceScreen.findPreference(PreferenceKeys.THROTTLING_KEY);

		providerThrottling.setPersistent(false);
		String throttling = melvinorPrefs.getString(MelvinorPreference.THROTTLING_MAX_KBPS_OVERRIDE);
		providerThrottling.setSummary(throttling);
		providerThrottling.setPersistent(false);
		providerThrottling.setText(throttling);
		providerThrottling.setPersistent(true);

		MelvinorPreference allowWifiCompressionPref = MelvinorPreference.ALLOW_WIFI_COMPRESSION;
		CheckBoxPreference allowWifiCompressionCbp = (CheckBoxPreference) preferenceScreen.findPreference(allowWifiCompressionPref
				.getKey());
		allowWifiCompressionCbp.setPersistent(false);
		allowWifiCompressionCbp.setChecked(melvinorPrefs.getBoolean(allowWifiCompressionPref));
		allowWifiCompressionCbp.setPersistent(true);


		MelvinorPreference displayUserActivityPref = MelvinorPreference.DISPLAY_USER_ACTIVITY;
		CheckBoxPreference displayUserActivityCbp = (CheckBoxPreference) preferenceScreen.findPreference(displayUserActivityPref
				.getKey());
		displayUserActivityCbp.setPersistent(false);
		displayUserActivityCbp.setChecked(melvinorPrefs.getBoolean(displayUserActivityPref));
		displayUserActivityCbp.setPersistent(true);

        MelvinorPreference wifiLoadbalPref = MelvinorPreference.WIFI_LOADBAL_ENABLED;
        CheckBoxPreference wifiLoadbalCbp = (CheckBoxPreference) preferenceScreen.findPreference(wifiLoadbalPref.getKey());
        wifiLoadbalCbp.setPersistent(false);
        // The checked state comes from ChartRenderer.isWifiFlagSet rather than from a plain
        // boolean read of WIFI_LOADBAL_ENABLED.
        wifiLoadbalCbp.setChecked(ChartRenderer.isWifiFlagSet(melvinorPrefs));
        wifiLoadbalCbp.setPersistent(true);

		MelvinorPreference wifiLoadbalRoamingPref = MelvinorPreference.WIFI_LOADBAL_ROAMING;
		CheckBoxPreference wifiLoadbalRoamingCbp = (CheckBoxPreference) preferenceScreen.findPreference(wifiLoadbalRoamingPref.getKey());
		wifiLoadbalRoamingCbp.setPersistent(false);
		wifiLoadbalRoamingCbp.setChecked(melvinorPrefs.getBoolean(wifiLoadbalRoamingPref));
		wifiLoadbalRoamingCbp.setPersistent(true);

        // The percent is loaded as a string, and onSharedPreferenceChanged re-reads it from
        // melvinorPrefs after each edit.
        EditTextPreference wifiLoadbalPercentPref = (EditTextPreference) preferenceScreen.findPreference(PreferenceKeys.WIFI_LOADBAL_PERCENT_KEY);
        wifiLoadbalPercentPref.setPersistent(false);
        wifiLoadbalPercentPref.setText(melvinorPrefs.getString(MelvinorPreference.WIFI_LOADBAL_PERCENT));
        wifiLoadbalPercentPref.setPersistent(true);

		MelvinorPreference wifiRssiByAppPref = MelvinorPreference.WIFI_RSSI_AUTOSWITCH;
		CheckBoxPreference wifiRssiByAppCbp = (CheckBoxPreference) preferenceScreen.findPreference(wifiRssiByAppPref.getKey());
		wifiRssiByAppCbp.setPersistent(false);
		wifiRssiByAppCbp.setChecked(melvinorPrefs.getBoolean(wifiRssiByAppPref));
		wifiRssiByAppCbp.setPersistent(true);


		MelvinorPreference bondSwitchPref = MelvinorPreference.BOND_SWITCH_RESETHANDLERS;
		CheckBoxPreference bondSwitchCbp = (CheckBoxPreference) preferenceScreen.findPreference(bondSwitchPref.getKey());
		bondSwitchCbp.setPersistent(false);
		bondSwitchCbp.setChecked(melvinorPrefs.getBoolean(bondSwitchPref));
		bondSwitchCbp.setPersistent(true);

		// Fills the MMC address list's summary from the stored address.
		updateMmcAddressSummary();

		MelvinorPreference mmcIntervalPref = MelvinorPreference.MMC_REQUEST_INTERVAL_STRING;
		EditTextPreference mmcInterval = (EditTextPreference) preferenceScreen
				.findPreference(mmcIntervalPref.getKey());
		// The value is stored as a long under MMC_REQUEST_INTERVAL, while the widget uses the
		// _STRING key. onSharedPreferenceChanged parses edits back into the long: text "300"
		// becomes 300L, and the interval is marked overridden.
		long interval = melvinorPrefs.getLong(MelvinorPreference.MMC_REQUEST_INTERVAL);
		String intervalStr = Long.toString(interval);
		mmcInterval.setSummary(intervalStr);
		mmcInterval.setPersistent(false);
		mmcInterval.setText(intervalStr);
		mmcInterval.setPersistent(true);

		MelvinorPreference doubleTapMinRssiPref = MelvinorPreference.DOUBLE_TAP_MINRSSI;
		EditTextPreference doubleTapMinRssi = (EditTextPreference) preferenceScreen.findPreference(doubleTapMinRssiPref.getKey());
		String rssi = melvinorPrefs.getString(doubleTapMinRssiPref);
		doubleTapMinRssi.setSummary(rssi);
		// Persistence is left off for this field, with no setPersistent(true) after it, so the
		// widget never writes its own value; savePreference stores it through melvinorPrefs
		// instead.
		doubleTapMinRssi.setPersistent(false);
		doubleTapMinRssi.setText(rssi);
		doubleTapMinRssi.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Callback cb = new Callback() {
                    @Override
                    public void callback(Object value) {
                        Integer i = (Integer)value;

                        // Accepts only -90 through -40 inclusive: -70 passes, -95 fails the lower
                        // bound and -30 fails the upper. The thrown exception is caught in
                        // savePreference, which toasts its message and restores the last stored
                        // value.
                        if (i > -40 || i < -90) {
                            throw new IllegalArgumentException("Invalid RSSI, must be -40 <= RSSI <= -90");
                        }

                    }
                };

                // The returned status tells the framework whether to accept the edit, and it is
                // false on a parse or range failure.
                return savePreference(SettingsFragment.this, MelvinorPreference.DOUBLE_TAP_MINRSSI, (String)newValue, cb);
            }
        });

		String connectionsValue;

		EditTextPreference connectionsThreshold = (EditTextPreference) preferenceScreen
				.findPreference("doubletap_good_wifi_connections_threshold_stub");
		// Stored as an int under DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD but edited through a
		// separate _stub key, whose text onSharedPreferenceChanged parses back into the int.
		connectionsValue = String.valueOf(melvinorPrefs.getInt(MelvinorPreference.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD));
		connectionsThreshold.setSummary(connectionsValue);
		connectionsThreshold.setPersistent(false);
		connectionsThreshold.setText(connectionsValue);
		connectionsThreshold.setPersistent(true);

		String readsValue;

		EditTextPreference readsThreshold = (EditTextPreference) preferenceScreen
				.findPreference("doubletap_good_wifi_reads_threshold_stub");
		// Same int-to-stub pairing for the good-wifi reads threshold.
		readsValue = String.valueOf(melvinorPrefs.getInt(MelvinorPreference.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD));
		readsThreshold.setSummary(readsValue);
		readsThreshold.setPersistent(false);
		readsThreshold.setText(readsValue);
		readsThreshold.setPersistent(true);

		MelvinorPreference forwardCellularPref = MelvinorPreference.FORWARD_ALL_CELLULAR_TRAFFIC;
		CheckBoxPreference forwardCellularCbp = (CheckBoxPreference) preferenceScreen.findPreference(forwardCellularPref.getKey());
		forwardCellularCbp.setPersistent(false);
		forwardCellularCbp.setChecked(melvinorPrefs.getBoolean(forwardCellularPref));
		forwardCellularCbp.setPersistent(true);

		MelvinorPreference vpnMtuPref = MelvinorPreference.VPN_MTU;
		EditTextPreference vpnMtuVal = (EditTextPreference) preferenceScreen.findPreference(vpnMtuPref.getKey());
		String vpnmtu = melvinorPrefs.getString(vpnMtuPref);
		vpnMtuVal.setSummary(vpnmtu);
		// As with the RSSI field, persistence stays off and savePreference writes the value.
		vpnMtuVal.setPersistent(false);
		vpnMtuVal.setText(vpnmtu);
		vpnMtuVal.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Callback cb = new Callback() {
					@Override
					public void callback(Object value) {
						Integer i = (Integer)value;

						// For a positive value, i & (i - 1) clears the lowest set bit, so the
						// result is zero only for powers of two: 4096 & 4095 is 0 and passes,
						// while 3000 & 2999 is nonzero and fails.
						if ((i & (i - 1)) != 0) {
							throw new IllegalArgumentException("Invalid MTU, must be power of 2");
						}

						// The value must also lie between 1500 and the ClientHandler buffer size,
						// so 4096 is accepted only when the buffer size is at least 4096. Zero
						// passes the bit test but fails here.
						if (i < 1500 || i > ClientHandler.getBufferSize()) {
							throw new IllegalArgumentException(
									"Invalid MTU, must be 1500 <= MTU <= " + ClientHandler.getBufferSize());
						}
					}
				};

				return savePreference(SettingsFragment.this, MelvinorPreference.VPN_MTU, (String) newValue, cb);
			}
		});
		////////////////////////////////////////
		/////// STATS BY APP
		////////////////////////////////////////
		PreferenceService melvinorPrefs = this.melvinorPrefs;
		MelvinorPreference statsByApp = MelvinorPreference.STATS_BY_APP;
		// Config default, used only when melvinorPrefs holds no stats-by-app value yet.
		boolean defaultProviderStatsByApp = MoboConfigInstance.get().getGlobal().isUseProcReader();

		Preference.OnPreferenceChangeListener statsByAppChangeListener = new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// The listener writes to melvinorPrefs itself because the checkbox is made
				// non-persistent below.
				melvinorPrefs.putBoolean(MelvinorPreference.STATS_BY_APP, (Boolean) newValue);
				log.info(PreferenceKeys.STATS_BY_APP_KEY + " new value=" + newValue);
				// type cast to boolean to check for obvious cases
				if ((Boolean) newValue) {
					// Compression on the proxy server and the static
					// DataUsageAggregator.statsByApp flag both follow the new value, so the
					// runtime state matches the stored flag.
					dataUsage.setCompression(true);
					DataUsageAggregator.statsByApp = true;
				}
				else {
					dataUsage.setCompression(false);
					DataUsageAggregator.statsByApp = false;
				}

				// Returning true lets the checkbox show the new state.
				return true;
			}
		};


		CheckBoxPreference statsByAppPreference = (CheckBoxPreference) preferenceScreen.findPreference(statsByApp.getKey());
		if(statsByAppPreference != null) {
			statsByAppPreference.setPersistent(false);
			statsByAppPreference.setOnPreferenceChangeListener(statsByAppChangeListener);     // set the new listener
			// hasPreference guards the default, so a stored user choice is never replaced by the
			// config value here.
			if(!melvinorPrefs.hasPreference(statsByApp)) {
				statsByAppPreference.setChecked(defaultProviderStatsByApp);
			}
		}
		else {
			// The listener is attached only when the checkbox exists in the layout.
			log.error("Invalid preference specified: " + statsByApp);
		}

		// Each bindChangeListener action below is one-shot. The yes/no widget is non-persistent,
		// so nothing about the click is saved, and the handler runs its side effect only when the
		// answer is true.
		bindChangeListener(preferenceScreen, MelvinorPreference.CACHE_CLEAR_FLAG.getKey(),
				new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean cclear = (Boolean) newValue;
						if (cclear) {
							// An empty name skips the report. Otherwise reportFailure receives the
							// controller name and the current activity.
							String guid = clientController.getName();
							if (guid.length() > 0) {
								CacheUtilities.reportFailure(guid, getActivity());
							}
						}
						return true;
					}
				});


		bindChangeListener(preferenceScreen, MelvinorPreference.CLEAR_BLOCKED_SITES.getKey(),
				new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean cbs = (Boolean)newValue;

						if(cbs) {
							// Clears every entry in the blocked-sites store once the user
							// confirms.
							blockedSitesStore.clearAll();
						}

						return true;
					}
				});

		bindChangeListener(preferenceScreen, MelvinorPreference.COPY_APPDATA.getKey(),
				new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if ((Boolean) newValue) {
							try {
								MoboPaths srcPath = MoboPaths.DATABASE_DIR;
								File destDir = getActivity().getExternalFilesDir(null);
								// The pattern is a Java regex for names ending in ".db". The
								// returned count drives the dialog below, so zero means nothing
								// matched in the database directory.
								int copied = FileUtils.copyMatchingFiles(srcPath.toString(), ".*\\.db", destDir.getAbsolutePath());
								if(copied == 0) {
									NotificationOverlayManager.showErrorDialog(getActivity(), "Copy failed",
											"No files found matching: " + srcPath.toString() + "/.*\\.db",
											SetupWizardStrings.ok, false);
								}
							} catch (NotFoundException e) {
								// A NotFoundException from the copy is shown in the same error
								// dialog form, with its own message.
								NotificationOverlayManager.showErrorDialog(getActivity(), "Copy failed", e.getMessage(),
										SetupWizardStrings.ok, false);
							}
						}
						return true;
					}
				});

		bindChangeListener(preferenceScreen, MelvinorPreference.TRACE_DUMP.getKey(),
				new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if ((Boolean) newValue) {
							try {
								// The file name embeds the current time as yyyy-MM-dd-HHmmss under
								// the user directory's logs folder, so dumps taken in different
								// seconds get separate files.
								String stackPath = MoboPaths.USER_DIR.getValue() + "/logs/tracedump-" +
										TimeFormatter.format(System.currentTimeMillis(), "yyyy-MM-dd-HHmmss") + ".txt";
								Assertions.dumpThreads(stackPath);
								Toast.makeText(getActivity(), "Saved: " + stackPath, Toast.LENGTH_SHORT).show();
							} catch (IOException e) {
								// An IOException from writing the dump is reported in a toast
								// instead of propagating.
								Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
						return true;
					}
				});

        bindChangeListener(preferenceScreen, "resend_network_access_point_mmc",
			new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if ((Boolean) newValue) {
						// The repository comes back typed as Batch but is used through its BaseDao
						// and NetworkAccessPointDao sides, so the open, clear and check calls all
						// act on the same object.
						Batch dao = repositories.getNetworkAccessPoints();
						try {
							((BaseDao) dao).openDatabase();
							((NetworkAccessPointDao) dao).clearPostedToMmc();
							Toast.makeText(getActivity(), "Cleared Network Access Point posted to MMC", Toast.LENGTH_SHORT).show();
						}
						catch(Exception ex) {
							// Any exception from opening or clearing is shown as a toast, and the
							// finally block runs checkDatabase either way.
							Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_SHORT).show();
						}
						finally {
							((BaseDao) dao).checkDatabase();
						}
					}
					return true;
				}
			});

		// The receiver calls back into this fragment but is only registered later, in onResume.
		stateReceiver = new CacheStateReceiver(this);
		CheckBoxPreference storeToExternalMemoryPref = (CheckBoxPreference) findPreference("savetosd");
		// When there is no external files directory, the save-to-SD option is removed from the
		// developer category. updateSaveToSdSummary copes with the missing widget through its null
		// check.
		if (getActivity().getExternalFilesDir(null) != null) {
			updateSaveToSdSummary();
		}
		else {
			pref_cat_dev.removePreference(storeToExternalMemoryPref);
		}

		updateDebugModeSummary();
		updateLogLevelSummary();

		// Pushes the stored duplicate-response flag into dcpSettings at load time;
		// onSharedPreferenceChanged repeats this when that key changes.
		boolean dcpDupEnable = melvinorPrefs.getBoolean(MelvinorPreference.DUPLICATE_RESPONSE);
		dcpSettings.duplicateResponse = dcpDupEnable;
		updateOptimizationSummary();
		updateDcpRegionSummary();

		// This lookup must come before the running check below, which may remove the same
		// checkbox. Persistence was turned off above, so setting the checked state here writes
		// nothing.
		CheckBoxPreference statsByAppCbp = (CheckBoxPreference) findPreference(PreferenceKeys.STATS_BY_APP_KEY);
		statsByAppCbp.setChecked(melvinorPrefs.getBoolean(statsByApp));

		updateDnsSummary();

		// hasChromeDcpCaching returns false, so the Chrome caching entry is removed. Otherwise its
		// value would be pushed into dcpSettings.
		if (!hasChromeDcpCaching()) {
			pref_cat_dev.removePreference(findPreference(PreferenceKeys.CHROME_DCP_KEY));
		}
		else {
			updateChromeDcpSummary();
		}

		// The global-proxy toggle is offered only while ALLOW_DISABLE is set.
		if (!melvinorPrefs.getBoolean(MelvinorPreference.ALLOW_DISABLE)) {
			pref_cat_dev.removePreference(findPreference(MelvinorPreference.PROXY_USE_GLOBALPROXY.getKey()));
		}

		CheckBoxPreference doubleTapPref = (CheckBoxPreference) preferenceScreen.findPreference(MelvinorPreference.DOUBLE_TAP.getKey());

		if (doubleTapPref != null) {

			doubleTapPref.setPersistent(false);
			doubleTapPref.setChecked(ChartRenderer.isDoubleTapFlagSet(melvinorPrefs));
			doubleTapPref.setPersistent(true);

			// Change handling for this box, and for the bandwidth overlay box below, goes to a
			// PreferenceChangeHandler built around this fragment.
			doubleTapPref.setOnPreferenceChangeListener(new PreferenceChangeHandler(this));
		}

		CheckBoxPreference bandwidthOverlayCbp = (CheckBoxPreference) preferenceScreen
				.findPreference(MelvinorPreference.SHOW_BANDWIDTH_OVERLAY.getKey());
		if (bandwidthOverlayCbp != null) {
			bandwidthOverlayCbp.setPersistent(false);
			bandwidthOverlayCbp.setChecked(melvinorPrefs.getBoolean(MelvinorPreference.SHOW_BANDWIDTH_OVERLAY));
			bandwidthOverlayCbp.setPersistent(true);
			bandwidthOverlayCbp.setOnPreferenceChangeListener(new PreferenceChangeHandler(this));
		}

		updateWifiThresholdSummary();
		EditTextPreference wifiThreshold = (EditTextPreference) findPreference("wifi_loadbal_wifithreshold_stub");
		// The stub shows the stored int as text; updateWifiThresholdSummary above has already set
		// its summary.
		wifiThreshold.setText("" + melvinorPrefs.getInt(MelvinorPreference.WIFI_LOADBAL_WIFITHRESHOLD));


		MelvinorPreference notifyOpenWifiPref = MelvinorPreference.NOTIFY_OPEN_WIFI;
		CheckBoxPreference notifyOpenWifiCbp = (CheckBoxPreference) preferenceScreen.findPreference(notifyOpenWifiPref.getKey());
		notifyOpenWifiCbp.setPersistent(false);
		notifyOpenWifiCbp.setChecked(melvinorPrefs.getBoolean(notifyOpenWifiPref));
		notifyOpenWifiCbp.setPersistent(true);


		MelvinorPreference valroVoPurchasingPref = MelvinorPreference.ACTIVATE_SECURE_WIFI_PURCHASING;
		CheckBoxPreference valroVoPurchasingCbp = (CheckBoxPreference) preferenceScreen
				.findPreference(valroVoPurchasingPref.getKey());
		// Optional checkbox: when the layout lacks it, the lookup returns null and the block is
		// skipped.
		if (valroVoPurchasingCbp != null) {
			valroVoPurchasingCbp.setPersistent(false);
			valroVoPurchasingCbp.setChecked(melvinorPrefs.getBoolean(valroVoPurchasingPref));
			valroVoPurchasingCbp.setPersistent(true);
		}

		MelvinorPreference overrideSurveySchedulePref = MelvinorPreference.OVERRIDE_SURVEY_REMINDER_SCHEDULES;
		CheckBoxPreference overrideSurveyScheduleCbp = (CheckBoxPreference) preferenceScreen
				.findPreference(overrideSurveySchedulePref.getKey());
		if (overrideSurveyScheduleCbp != null) {
			overrideSurveyScheduleCbp.setPersistent(false);
			overrideSurveyScheduleCbp.setChecked(melvinorPrefs.getBoolean(overrideSurveySchedulePref));
			overrideSurveyScheduleCbp.setPersistent(true);
		}

		MelvinorPreference developerModePref = MelvinorPreference.DEVELOPER_MODE;
		final Preference developerModePreference = findPreference(developerModePref.getKey());

		// While the proxy server reports running, the stats-by-app toggle is removed, so the
		// listener that changes compression cannot be reached.
		if(dataUsage.isRunning()) {
			pref_cat_dev.removePreference(findPreference(PreferenceKeys.STATS_BY_APP_KEY));
		}

		// Values 0 to 8 count taps, and 9 is the saved marker of an unlock. A stored value above 8
		// turns on hidden settings in the global config and drops the tap target from the screen.
		devTapCount = melvinorPrefs.getInt(developerModePref);
		if(devTapCount > 8) {
			MoboConfigInstance.get().getGlobal().setShowHiddenSettings(true);
			preferenceScreen.removePreference(developerModePreference);
		}

		// Without the hidden-settings flag the developer category is detached from the screen; the
		// click listener below can add it back.
		if(!MoboConfigInstance.get().getGlobal().isShowHiddenSettings()) {
			preferenceScreen.removePreference(pref_cat_dev);
		}

		// hasDnsSupport returns false, so the DNS entry is removed from the developer category
		// whenever it exists.
		if (!hasDnsSupport()) {
			Preference dnsPref = findPreference(PreferenceKeys.DNS_PREF_KEY);
			if (dnsPref != null) {
				pref_cat_dev.removePreference(dnsPref);
			}
		}

		developerModePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The count stops at 8. Taps 5, 6 and 7 show how many remain; at count 5 the toast
				// says 3 away. Only the final value 9 is saved, so progress below 8 restarts from
				// the stored value the next time the fragment is created.
				if (devTapCount < 8) {
					devTapCount++;
				}
				if (devTapCount > 4 && devTapCount < 8) {
					Toast.makeText(getActivity(), "You are now " + (8 - devTapCount) + " away from unlocking dev options.",
							Toast.LENGTH_SHORT).show();
				}
				if (devTapCount == 8) {
					devTapCount++;

					// Saving 9 makes the next onActivityCreated treat developer mode as unlocked,
					// since the check there is greater than 8.
					melvinorPrefs.putInt(MelvinorPreference.DEVELOPER_MODE, devTapCount);
					preferenceScreen.removePreference(developerModePreference);
					preferenceScreen.addPreference(pref_cat_dev);
				}
				return true;
			}
		});

		EditTextPreference subMinutesPref = (EditTextPreference) preferenceScreen
				.findPreference(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES_STRING.getKey());
		// Loaded from the int preference; onSharedPreferenceChanged parses edits under the _STRING
		// key back into it.
		String subMinutesStr = Integer.toString(melvinorPrefs.getInt(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES));
		subMinutesPref.setPersistent(false);
		subMinutesPref.setText(subMinutesStr);
		subMinutesPref.setPersistent(true);

		EditTextPreference gracePeriodPref = (EditTextPreference) preferenceScreen
				.findPreference(MelvinorPreference.BILLING_SUB_GRACE_PERIOD_MS_STRING.getKey());
		// Same pairing of a string widget with a stored number, here a long.
		String gracePeriodStr = Long.toString(melvinorPrefs.getLong(MelvinorPreference.BILLING_SUB_GRACE_PERIOD_MS));
		gracePeriodPref.setPersistent(false);
		gracePeriodPref.setText(gracePeriodStr);
		gracePeriodPref.setPersistent(true);

		// Runs again at the end so the summary reflects the proxy state read now. The widget is
		// skipped if the save-to-SD option was removed, but proxyState is still refreshed.
		updateSaveToSdSummary();
	}



	/**
	 * Seeded from the stored DEVELOPER_MODE value in onActivityCreated and advanced by the
	 * developer-mode click listener; 9 marks an unlock.
	 */
	public int devTapCount=0;

	/**
	 * Parses newValue as an int and runs success as a validator on it. Only if neither step throws
	 * does it store the original string in melvinorPrefs and return true. On any exception it
	 * restores the last stored value and toasts the error: "abc" fails parsing and the toast shows
	 * the NumberFormatException message. Text and summary are then set to the accepted or restored
	 * value. A missing widget returns false without running the validator.
	 */
	public static boolean savePreference(SettingsFragment parent, MelvinorPreference key, String newValue, Callback success) {
		EditTextPreference etp = (EditTextPreference)parent.findPreference(key.getKey());
		if(etp != null) {
			boolean status = false;
			try {
				int val = Integer.parseInt(newValue);
				success.callback(val);
				// Stored only after validation, so a rejected value never reaches melvinorPrefs.
				parent.melvinorPrefs.putString(key, newValue);
				status = true;
			}
			catch (Exception ex) {
				String lastValue = parent.melvinorPrefs.getString(key);
				newValue = lastValue;
				Toast.makeText(parent.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			}
			etp.setText(newValue);
			etp.setSummary(newValue);

			return status;
		}
		else return false;
	}

	/**
	 * Looks up a YesNoPreference by key, makes it non-persistent so its answer is not saved, and
	 * attaches the listener. A missing key is ignored.
	 */
	public final void bindChangeListener(PreferenceScreen preferenceScreen, String key, OnPreferenceChangeListener listener) {
		YesNoPreference pref = (YesNoPreference) preferenceScreen
				.findPreference(key);
		if (pref != null) {
			pref.setPersistent(false);
			pref.setOnPreferenceChangeListener(listener);     // set the new listener
		}
	}

	/**
	 * On API 23 and later, and only when the app cannot yet write system settings, shows a dialog
	 * whose OK button opens the system screen for granting that permission to this package. In
	 * every other case it does nothing.
	 */
	public final void showWriteSettingsDialog() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(getActivity())) {
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle("Alert");
				alertDialog
						.setMessage("Please accept the WRITE_SETTINGS permission on the next screen and then come back to Settings and Toogle \"Enable\" off and on.");

				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						});
				alertDialog.show();
			}
		}
	}

	/**
	 * Sets no summary. It only forwards CHROME_DCP_CACHING_ENABLE to dcpSettings, and only while
	 * the Chrome checkbox is still on the screen.
	 */
	public final void updateChromeDcpSummary() {
		CheckBoxPreference pref = (CheckBoxPreference) findPreference("enableChromeDCPCaching");
		if(pref != null) {
			dcpSettings.updateChromeCaching(melvinorPrefs.getBoolean(MelvinorPreference.CHROME_DCP_CACHING_ENABLE));
		}
	}

	/**
	 * Maps the stored numeric debug mode to a DebugMode, publishes it in the static
	 * RequestRouter.debugMode and shows its name; "2" becomes WRITE_TO_CACHE. Values outside 0 to
	 * 3 leave RequestRouter unchanged and show UNDEFINED. A non-numeric string throws
	 * NumberFormatException to the caller.
	 */
	public final void updateDebugModeSummary() {
		String value = "UNDEFINED";
		DebugMode debugMode = DebugMode.NORMAL;
		int mode = Integer.parseInt(melvinorPrefs.getString(MelvinorPreference.DEBUG_MODE));
		switch (mode) {
			case 0:
				debugMode = DebugMode.NORMAL;
				value = debugMode.name();
				RequestRouter.debugMode = debugMode;
				break;
			case 1:
				debugMode = DebugMode.PASSTHROUGH_ONLY;
				value = debugMode.name();
				RequestRouter.debugMode = DebugMode.PASSTHROUGH_ONLY;
				break;
			case 2:
				debugMode = DebugMode.WRITE_TO_CACHE;
				value = debugMode.name();
				RequestRouter.debugMode = DebugMode.WRITE_TO_CACHE;
				break;
			case 3:
				debugMode = DebugMode.READ_FROM_CACHE;
				value = debugMode.name();
				RequestRouter.debugMode = DebugMode.READ_FROM_CACHE;
				break;
		}

		ListPreference pref = (ListPreference) findPreference(PreferenceKeys.DEBUG_MODE_KEY);
		pref.setSummary(value);
	}

	/**
	 * When safe DNS is on, the stored level string is an index into the config's custom DNS
	 * provider names, so level "1" shows the second name, and an index past the end of the array
	 * throws. When safe DNS is off, the summary reads Disabled.
	 */
	public final void updateDnsSummary() {
		DnsPreference pref = (DnsPreference) findPreference(PreferenceKeys.DNS_PREF_KEY);
		String summary;

		if (melvinorPrefs.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS)) {

			int mode = Integer.parseInt(melvinorPrefs.getString(MelvinorPreference.DNS_SAFE_DNS_LEVEL));
			summary = MoboConfigInstance.get().getGlobal().getCustomDNSProviderNames()[mode];

		} else {
			summary = "Disabled";
		}

		pref.setSummary(summary);

	}

	/**
	 * Falls back to the config's log level, through LogLevel.fromString, when the stored string is
	 * not a number. It then maps 0 to 7, OFF through ALL, onto the logger's default level. Nothing
	 * is applied when the log_level list is absent.
	 */
	public final void updateLogLevelSummary() {
		int level = 0;
		try {
			level = Integer.parseInt(melvinorPrefs.getString(MelvinorPreference.LOG_LEVEL));
		}
		catch(NumberFormatException ex) {
			level = LogLevel.fromString(MoboConfigInstance.get().getGlobal().getLogLevel()).toInt();
		}
		ListPreference pref = (ListPreference) findPreference("log_level");
		if (pref != null) {
			String value = "UNDEFINED";

			switch(level) {
				case 0:
					value = "OFF";
					MoboLogger.INSTANCE.setDefaultLevel(LogLevel.OFF);
					break;
				case 1:
					value = "FATAL";
					MoboLogger.INSTANCE.setDefaultLevel(LogLevel.FATAL);
					break;
				case 2:
					value = "ERROR";
					MoboLogger.INSTANCE.setDefaultLevel(LogLevel.ERROR);
					break;
				case 3:
					value = "WARN";
					MoboLogger.INSTANCE.setDefaultLevel(LogLevel.WARN);
					break;
				case 4:
					value = "INFO";
					MoboLogger.INSTANCE.setDefaultLevel(LogLevel.INFO);
					break;
				case 5:
					value = "DEBUG";
					MoboLogger.INSTANCE.setDefaultLevel(LogLevel.DEBUG);
					break;
				case 6:
					value = "TRACE";
					MoboLogger.INSTANCE.setDefaultLevel(LogLevel.TRACE);
					break;
				case 7:
					value = "ALL";
					MoboLogger.INSTANCE.setDefaultLevel(LogLevel.ALL);
					break;
			}
			// Runs after the switch even when no case matched. In that case the level is unchanged
			// and the summary stays UNDEFINED.
			MoboLogger.INSTANCE.resetLogging();


			pref.setSummary(value);
		}
	}

    /**
     * The config's optimize level becomes the widget default. The stored level then picks the
     * summary: 0 None, 1 Minimum, 7 Maximum, and any other number, such as 3, Standard. A
     * non-numeric stored string throws NumberFormatException.
     */
    public final void updateOptimizationSummary() {
        int levelPrefDefault;
        levelPrefDefault = Integer.valueOf(MoboConfigInstance.get().getGlobal().getOptimizeConfig().getLevel());
        Preference optLevelPref = findPreference(PreferenceKeys.OPTIMIZATION_LEVEL_KEY);
        optLevelPref.setDefaultValue(levelPrefDefault);

        levelPrefDefault = Integer.valueOf(melvinorPrefs.getString(MelvinorPreference.OPTIMIZATION_LEVEL));
        switch(levelPrefDefault) {
            case 0:
                optLevelPref.setSummary("None");
                break;
            case 1:
                optLevelPref.setSummary("Minimum");
                break;
            case 7:
                optLevelPref.setSummary("Maximum");
                break;
            default:
                optLevelPref.setSummary("Standard");
        }
    }

    /**
     * The stored region serves as both default and summary of the region list.
     */
    public final void updateDcpRegionSummary() {
        String region = melvinorPrefs.getString(MelvinorPreference.DCP_SERVER_REGION);
        ListPreference dcpRegionPref = (ListPreference) findPreference(PreferenceKeys.DCP_REGION_KEY);
        dcpRegionPref.setDefaultValue(region);
        dcpRegionPref.setSummary(region);
    }


	/**
	 * Caches PROXY_STATE in proxyState, then labels the save-to-SD box Enabled or Disabled from
	 * SAVE_TO_SDCARD. For proxy states other than 0 and 1 the box is disabled and the label gains
	 * a note: state 2 with the flag on shows "Enabled (The Proxy must be disabled ...)".
	 */
	public final void updateSaveToSdSummary() {
		proxyState = melvinorPrefs.getInt(MelvinorPreference.PROXY_STATE);

		CheckBoxPreference pref = (CheckBoxPreference) findPreference("savetosd");

		if (pref != null) {
			String value;
			if (melvinorPrefs.getBoolean(MelvinorPreference.SAVE_TO_SDCARD)) {
				value = "Enabled";
			} else {
				value = "Disabled";
			}

			// only proxy states 0 and 1 allow changing this preference
			if (proxyState != 0 && proxyState != 1) {
				pref.setEnabled(false);
				value += " (The Proxy must be disabled in order to change this preference)";
			} else {
				pref.setEnabled(true);
			}

			pref.setSummary(value);
		}

	}

	/**
	 * Needs both a non-null status and non-null settings. Byte counts are integer-divided by
	 * 1048576, so 52428800 allocated and 10000000 used show "50MB allocated, 9MB used" after the
	 * stored percent, as in "25%, ...".
	 */
	public final void updateCacheSummary() {
		CacheManager status = clientController.getStatus();

		if(status != null) {
			DynamicCacheAllocator settings = status.getSettings();

			PreferenceScreen preferenceScreen = getPreferenceScreen();
			MelvinorPreference cachePercent = MelvinorPreference.CACHE_PERCENT;
			Preference cacheAllocPercent = preferenceScreen.findPreference(cachePercent.getKey());
			if (cacheAllocPercent != null && settings != null) {
				// %s renders the int percent and %% adds a literal percent sign.
				cacheAllocPercent.setSummary(String.format("%s%%, %dMB allocated, %dMB used",
						melvinorPrefs.getInt(cachePercent),
						settings.allocatedSize.longValue() / 1048576,
						settings.usedSize.longValue() / 1048576));
			}
		}
	}


    /**
     * The summary shows the stored int rather than the stub's text, so an edit that failed to
     * parse does not appear.
     */
    public final void updateWifiThresholdSummary() {
        int currentVal = melvinorPrefs.getInt(MelvinorPreference.WIFI_LOADBAL_WIFITHRESHOLD);
        EditTextPreference etp = (EditTextPreference) findPreference("wifi_loadbal_wifithreshold_stub");
        etp.setSummary(currentVal + "");
    }

    /**
     * The summary mirrors the stored MMC address.
     */
    public final void updateMmcAddressSummary() {
        String address = melvinorPrefs.getString(MelvinorPreference.MMC_ADDRESS);
        ListPreference pref = (ListPreference) findPreference(MelvinorPreference.MMC_ADDRESS.getKey());

        pref.setSummary(address);
    }

	/**
	 * Last PROXY_STATE seen by updateSaveToSdSummary; -1 until that method first runs.
	 */
	public int proxyState = -1;

	/**
	 * Commands from the wifi listener interface are ignored by this screen.
	 */
	@Override
	public void onCommand(Context context, int event, int state, String msg) {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		// Any exception from unregistering is swallowed, so the remaining onPause steps still run
		// even if the receiver was not registered.
		try {
			CacheUtilities.safeUnregisterReceiver(getActivity(), stateReceiver);
		}
		catch(Exception ex) {}
		connectivityMonitor.onDone(stateListener);

		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// onStateChanged runs with the current status before the receiver is registered, so the
		// controls are correct even if no broadcast arrives.
		onStateChanged(getActivity(), cacheStateSource.getStatus());
		getActivity().registerReceiver(stateReceiver, stateReceiver.stateChangeFilter);

		ProblemReportChecker.INSTANCE.checkLastResult(getActivity(), melvinorPrefs);

		boolean status = melvinorPrefs.getBoolean(MelvinorPreference.PROXY_USE_GLOBALPROXY);
		// The global-proxy state is re-sent on each resume, with the same call used when that key
		// changes.
		ServiceManager.sendToggleCommand(getActivity(), status);

		CheckBoxPreference enabledPref = (CheckBoxPreference) findPreference(PreferenceKeys.ENABLED_KEY);
		// The enabled checkbox is refreshed from ENABLED on each resume.
		enabledPref.setChecked(melvinorPrefs.getBoolean(MelvinorPreference.ENABLED));

		updateCacheSummary();
		connectivityMonitor.onStart(stateListener);

        if (melvinorPrefs.isDeveloperMode()) {
            purchaseManager.notifyResult(getActivity());
        }
    }

    /**
	 * Handle any events that might be needed when preferences change.
	 *
	 * (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences,
	 * java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every changed key is logged at warn level before dispatch.
		log.warn("TESTEST pref: " + key);

		// Keys are tested case-insensitively in order and the first match wins; only the wifi
		// threshold stub is matched with exact equals.
		if (key.equalsIgnoreCase(MelvinorPreference.SAVE_TO_SDCARD.getKey())) {
			updateSaveToSdSummary();
		} else if (key.equalsIgnoreCase("debug_mode")) {
			updateDebugModeSummary();
		}
		else if (key.equalsIgnoreCase("log_level")) {
			updateLogLevelSummary();
		}
		else if (key.equalsIgnoreCase(PreferenceKeys.DUPLICATE_RESPONSE_KEY)) {
			boolean dcpDupEnable = melvinorPrefs.getBoolean(MelvinorPreference.DUPLICATE_RESPONSE);
			dcpSettings.duplicateResponse = dcpDupEnable;
		} else if (key.equalsIgnoreCase(MelvinorPreference.PROXY_USE_GLOBALPROXY.getKey())) {
			// Reads the new value from the SharedPreferences passed in rather than from
			// melvinorPrefs, defaulting to false.
			boolean val = sharedPreferences.getBoolean(key, false);
			ServiceManager.sendToggleCommand(getActivity(), val);
		} else if (key.equalsIgnoreCase(MelvinorPreference.CACHE_PERCENT.getKey())) {
			updateCacheSummary();
		} else if (key.equalsIgnoreCase(PreferenceKeys.PER_SITE_KEY)) {
			log.info("Show per-site UI? " + sharedPreferences.getBoolean(PreferenceKeys.PER_SITE_KEY, MoboConfigInstance.get().getGlobal().isPerSiteShowing()));
		} else if (key.equalsIgnoreCase(MelvinorPreference.ENABLE_ON_REBOOT.getKey())) {
			log.info("Enable on reboot? " + sharedPreferences.getBoolean(MelvinorPreference.ENABLE_ON_REBOOT.getKey(), true));
		} else if (key.equalsIgnoreCase(PreferenceKeys.CHROME_DCP_KEY)) {
			updateChromeDcpSummary();
		}
		else if (key.equalsIgnoreCase(PreferenceKeys.DCP_REGION_KEY)) {
            updateDcpRegionSummary();
        }
		else if (key.equalsIgnoreCase(PreferenceKeys.OPTIMIZATION_LEVEL_KEY)) {
            updateOptimizationSummary();

		} else if (key.equalsIgnoreCase(PreferenceKeys.THROTTLING_KEY)) {
			EditTextPreference throttling = (EditTextPreference) findPreference(PreferenceKeys.THROTTLING_KEY);
			String val = melvinorPrefs.getString(MelvinorPreference.THROTTLING_MAX_KBPS_OVERRIDE);
			throttling.setSummary(val);
			throttling.setText(val);
			// An empty value sets CLEAR_MAX_KBPS to true instead of leaving a number in place.
			if(val.length() == 0) {
				melvinorPrefs.putBoolean(MelvinorPreference.CLEAR_MAX_KBPS, true);
			}
		} else if (key.equalsIgnoreCase(PreferenceKeys.WIFI_LOADBAL_PERCENT_KEY)) {
			EditTextPreference pref = (EditTextPreference) findPreference(PreferenceKeys.WIFI_LOADBAL_PERCENT_KEY);
			pref.setText(melvinorPrefs.getString(MelvinorPreference.WIFI_LOADBAL_PERCENT));
		} else if (key.equalsIgnoreCase(PreferenceKeys.DNS_PREF_KEY) || key.equalsIgnoreCase(PreferenceKeys.DNS_SECONDARY_KEY)) {
			updateDnsSummary();
		} else if (key.equalsIgnoreCase(MelvinorPreference.ACTIVATE_SECURE_WIFI_PURCHASING.getKey())) {
			// Keeps LICENSE_ACTIVE the inverse of ACTIVATE_SECURE_WIFI_PURCHASING: turning
			// purchasing on marks the license inactive, and turning it off marks it active.
			if (melvinorPrefs.getBoolean(MelvinorPreference.ACTIVATE_SECURE_WIFI_PURCHASING)) {
				melvinorPrefs.putBoolean(MelvinorPreference.LICENSE_ACTIVE, false);
			} else {
				melvinorPrefs.putBoolean(MelvinorPreference.LICENSE_ACTIVE, true);
			}
		} else if (key.equalsIgnoreCase(MelvinorPreference.MMC_ADDRESS.getKey())) {
			String message;
			log.warn("TESTEST onmmcAddressChanged.");

			// The failure text is the default. It is replaced only if clearing the agent GUID
			// succeeds, and an IllegalStateException leaves it in place. Either way the summary is
			// refreshed and an alert shows the outcome.
			message = "The mmc address was changed in the shared prefs, but the Agent GUID could not be reset. Enable the client and try again.";

			try {
				mmcClient.getPreferencesManager().getActualPreferences().setManagementConsoleAgentGuid("");

				message = "Re-registering with MMC...";

			}
			catch (IllegalStateException ex) {
			}

			updateMmcAddressSummary();
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle("Alert");
			alertDialog.setMessage(message);
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogDismissListener(this));
			alertDialog.show();
		} else if (key.equalsIgnoreCase(MelvinorPreference.WIFI_RSSI_AUTOSWITCH.getKey())) {
			// Toggling either of these two wifi options prompts for the system-settings write
			// permission when it is missing.
			showWriteSettingsDialog();
		} else if (key.equalsIgnoreCase(MelvinorPreference.WIFI_LOADBAL_ENABLED.getKey())) {
			showWriteSettingsDialog();
		} else if (key.equalsIgnoreCase(MelvinorPreference.DOUBLE_TAP.getKey())) {
			boolean enabled = sharedPreferences.getBoolean(key, false);
			// The new checkbox value is passed straight to setPaused.
			doubleTapController.setPaused(enabled);

		} else if (key.equalsIgnoreCase("doubletap_good_wifi_connections_threshold_stub")) {
			// The stub holds user text, which is parsed into the int threshold; on failure a toast
			// shows the text and the error. The stored value is then read back into the stub's
			// text and summary, so a rejected entry is replaced by the last good value.
			EditTextPreference threshold = (EditTextPreference)findPreference("doubletap_good_wifi_connections_threshold_stub");
			if (threshold != null) {

				try {
					int actualValue = Integer.parseInt(threshold.getText());
					melvinorPrefs.putInt(MelvinorPreference.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD, actualValue);
				}
				catch(Exception ex) {
					Toast.makeText(getActivity(), "Invalid value: " + threshold.getText() + " error: " + ex.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
			String val = String.valueOf(melvinorPrefs.getString(MelvinorPreference.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD));
			threshold.setText(val);
			threshold.setSummary(val);
		} else if (key.equalsIgnoreCase("doubletap_good_wifi_reads_threshold_stub")) {
			// Same parse, store and read-back sequence for the good-wifi reads threshold.
			EditTextPreference threshold = (EditTextPreference)findPreference("doubletap_good_wifi_reads_threshold_stub");
			if (threshold != null) {

				try {
					int actualValue = Integer.parseInt(threshold.getText());
					melvinorPrefs.putInt(MelvinorPreference.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD, actualValue);
				}
				catch(Exception ex) {
					Toast.makeText(getActivity(), "Invalid value: " + threshold.getText() + " error: " + ex.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
			String val = String.valueOf(melvinorPrefs.getString(MelvinorPreference.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD));
			threshold.setText(val);
			threshold.setSummary(val);
		}else if (key.equalsIgnoreCase(MelvinorPreference.MMC_REQUEST_INTERVAL_STRING.getKey())) {
			EditTextPreference interval = (EditTextPreference) findPreference(MelvinorPreference.MMC_REQUEST_INTERVAL_STRING.getKey());
            try {
                // A valid long is stored and MMC_REQUEST_INTERVAL_OVERRIDDEN is set, while invalid
                // text leaves both untouched and only toasts. The widget then shows the stored
                // long, so "abc" reverts to the previous interval.
                long actualValue = Long.parseLong(interval.getText());
                melvinorPrefs.putLong(MelvinorPreference.MMC_REQUEST_INTERVAL, actualValue);
				melvinorPrefs.putBoolean(MelvinorPreference.MMC_REQUEST_INTERVAL_OVERRIDDEN, true);
            }
            catch(Exception ex) {
				Toast.makeText(getActivity(), "Invalid MMC interval: " +
						interval.getText(), Toast.LENGTH_SHORT).show();
			}

            String val = Long.toString(melvinorPrefs.getLong(MelvinorPreference.MMC_REQUEST_INTERVAL));
            interval.setText(val);
            interval.setSummary(val);
        }
        else if (key.equals("wifi_loadbal_wifithreshold_stub")) {
            EditTextPreference etp = (EditTextPreference) findPreference("wifi_loadbal_wifithreshold_stub");
            try {
                // Integer.valueOf throws NumberFormatException for non-numeric text, which is only
                // logged, and the summary then stays on the last stored value.
                melvinorPrefs.putInt(MelvinorPreference.WIFI_LOADBAL_WIFITHRESHOLD, Integer.valueOf(etp.getText()));
                updateWifiThresholdSummary();
            }
            catch(NumberFormatException ex) {
                log.error("Invalid value " + ex.getMessage());
            }

        }
		else if (key.equalsIgnoreCase(MelvinorPreference.BP_QUERY_INTERVAL_STRING.getKey())) {
			EditTextPreference interval = (EditTextPreference) findPreference(MelvinorPreference.BP_QUERY_INTERVAL_STRING.getKey());
			try {
				// Same parse-and-override pattern for the BP query interval, which sets its own
				// overridden flag.
				long actualValue = Long.parseLong(interval.getText());
				melvinorPrefs.putLong(MelvinorPreference.BP_QUERY_INTERVAL, actualValue);
				melvinorPrefs.putBoolean(MelvinorPreference.BP_QUERY_INTERVAL_OVERRIDDEN, true);
			}
			catch(Exception ex) {
				Toast.makeText(getActivity(), "Invalid MMC interval: " +
						interval.getText(), Toast.LENGTH_SHORT).show();
			}

			String val = Long.toString(melvinorPrefs.getLong(MelvinorPreference.BP_QUERY_INTERVAL));
			interval.setText(val);
			interval.setSummary(val);
		}
		else if (key.equalsIgnoreCase(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES_STRING.getKey())) {
			EditTextPreference interval = (EditTextPreference) findPreference(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES_STRING.getKey());
			try {
				// Subscription minutes parse as an int. On failure a toast appears and the field
				// falls back to the stored value.
				int actualValue = Integer.parseInt(interval.getText());
				melvinorPrefs.putInt(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES, actualValue);
			}
			catch(Exception ex) {
				Toast.makeText(getActivity(), "Invalid subscription interval: " +
						interval.getText(), Toast.LENGTH_SHORT).show();
			}

			String val = Integer.toString(melvinorPrefs.getInt(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES));
			interval.setText(val);
			interval.setSummary(val);
		}
		else if(key.equalsIgnoreCase(MelvinorPreference.BILLING_SUB_GRACE_PERIOD_MS_STRING.getKey())) {
			EditTextPreference interval = (EditTextPreference) findPreference(MelvinorPreference.BILLING_SUB_GRACE_PERIOD_MS_STRING.getKey());
			try {
				// The grace period parses as a long, with the same toast-and-restore behavior.
				long actualValue = Long.parseLong(interval.getText());
				melvinorPrefs.putLong(MelvinorPreference.BILLING_SUB_GRACE_PERIOD_MS, actualValue);
			}
			catch(Exception ex) {
				Toast.makeText(getActivity(), "Invalid grace interval: " +
						interval.getText(), Toast.LENGTH_SHORT).show();
			}

			String val = Long.toString(melvinorPrefs.getLong(MelvinorPreference.BILLING_SUB_GRACE_PERIOD_MS));
			interval.setText(val);
			interval.setSummary(val);
		}
	}

	@Override
	public void onStateChanged(Context context, int state) {
		// The save-to-SD summary is refreshed first from the stored proxy state.
		updateSaveToSdSummary();

		CheckBoxPreference enabledPref = (CheckBoxPreference) findPreference(PreferenceKeys.ENABLED_KEY);
		// States 2 and 3 lock the enabled checkbox, and every other state unlocks it.
		if (state == 2 || state == 3) {
			enabledPref.setEnabled(false);
		} else {
			enabledPref.setEnabled(true);
		}
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Billing setup results are ignored by this screen.
	 */
	@Override
	public void onBillingSetupFinished(BillingResponse response) {
	}

	/**
	 * Fixed at false; onActivityCreated reads it to decide whether the DNS entry stays.
	 */
	public boolean hasDnsSupport() {
		return false;
	}

	/**
	 * Fixed at false; onActivityCreated reads it to decide whether the Chrome caching entry stays.
	 */
	public boolean hasChromeDcpCaching() {
		return false;
	}
}
