/*
 * Shows live phone, cell, Wi-Fi, user-activity and wlan0 traffic readings on one screen that stays
 * awake. The telephony listener's callbacks write straight into TextViews, and two of them share
 * serviceStateText and dataConnectionText to build one combined cell-state line. onResume starts
 * every source: the telephony listener, a WifiMonitorReceiver built with this activity, activity
 * updates through the injected tracker, and a thread that polls sysfs counters once a second.
 * onPause stops them all, using the shared monitoring flag to end that thread's loop. Phone
 * monitoring needs READ_PHONE_STATE and ACCESS_FINE_LOCATION; missing ones are requested, and
 * listening begins in onRequestPermissionsResult once both are held.
 */
package com.velledex.cacheengine.app.connectionmonitor;

import app.account.match.AccountMatcher;
import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.AndroidTelephonyManager;
import com.velledex.cacheengine.AndroidTelephonyManager.SignalLevels;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.activity.ActivityUpdateManager;
import app.cache.resources.R;
import app.di.AppSubcomponent;
import app.di.TrafficRedirectController;
import app.di.WifiUtils;
import app.wifi.WifiMonitorReceiver;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ConnectionMonitorActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ConnectionMonitorActivity.class.getSimpleName());

    /**
     * Injected in onCreate before any use; onResume asks it for activity updates delivered to
     * activityReceiver, and onPause removes them.
     */
    @Inject public ActivityUpdateManager activityTracker;

    /**
     * Set true in onResume before the stats thread starts and false in onPause; the thread loops
     * only while it is true, so clearing it ends the loop after the current pass.
     */
    public boolean monitoring = false;

    /**
     * Last service-state label, joined as "service / data" in cell_state_name; both parts start
     * empty, so the first service update shows e.g. "IN SERVICE / ".
     */
    public String serviceStateText = "";
    public String dataConnectionText = "";

    /**
     * Receives activity reports requested through activityTracker and shows their description in
     * user_activity_name.
     */
    public class UserActivityReceiver extends BroadcastReceiver
    {
        /**
         * Handle receiving activity updates.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String msg;
            try
            {
                // When describeActivities throws NotFoundException, the screen shows "NONE" rather
                // than keeping the previous text.
                msg = ActivityUpdateManager.describeActivities(intent);
            }
            catch (NotFoundException e)
            {
                msg = "NONE";
            }
            ((TextView) findViewById(R.id.user_activity_name)).setText(msg);
        }
    }

    /**
     * Created in onCreate so it already exists when onResume registers it and onPause removes it.
     */
    public UserActivityReceiver activityReceiver;

    /**
     * Registered with a listen mask in startPhoneStateMonitoring and onRequestPermissionsResult,
     * and cleared with LISTEN_NONE in onPause and onDestroy; each callback updates its own view
     * and then calls super.
     */
    public final PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        // Maps the call state to a label; a ringing call also shows the number it is given, e.g.
        // "RINGING (number)", and any other value shows "UNKNOWN".
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            ((TextView) findViewById(R.id.call_state_name)).setText(
                    state == TelephonyManager.CALL_STATE_IDLE ? "IDLE" :
                            state == TelephonyManager.CALL_STATE_RINGING ? "RINGING (" + incomingNumber + ")" :
                                    state == TelephonyManager.CALL_STATE_OFFHOOK ? "OFF HOOK" : "UNKNOWN");
            super.onCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onCellLocationChanged(CellLocation location)
        {
            ((TextView) findViewById(R.id.location_name)).setText(location.toString());
            super.onCellLocationChanged(location);
        }

        // Shows the data-activity name from AccountMatcher, plus the static
        // TrafficRedirectController.currentSsid under the label "Opening domain".
        @Override
        public void onDataActivity(int direction)
        {
            ((TextView) findViewById(R.id.data_activity_name)).setText(AccountMatcher.dataActivityName(direction));
            ((TextView) findViewById(R.id.data_activity_domain)).setText(new StringBuilder("Opening domain: ")
                    .append(TrafficRedirectController.currentSsid).toString());
            super.onDataActivity(direction);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType)
        {
            // Only DATA_CONNECTED replaces dataConnectionText; other states leave the previous
            // text, so the combined line keeps the last connected description.
            if (state == TelephonyManager.DATA_CONNECTED)
            {
                dataConnectionText = AccountMatcher.dataConnectionText(state, networkType);
                ((TextView) findViewById(R.id.cell_state_name)).setText(serviceStateText + " / " + dataConnectionText);
            }
            super.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState)
        {
            // Maps the service state to a label and redraws the combined line with the current
            // dataConnectionText.
            int state = serviceState.getState();
            serviceStateText = state == ServiceState.STATE_IN_SERVICE ? "IN SERVICE" :
                    state == ServiceState.STATE_OUT_OF_SERVICE ? "OUT OF SERVICE" :
                            state == ServiceState.STATE_EMERGENCY_ONLY ? "EMERGENCY ONLY" :
                                    state == ServiceState.STATE_POWER_OFF ? "POWER OFF" : "UNKNOWN";
            ((TextView) findViewById(R.id.cell_state_name)).setText(serviceStateText + " / " + dataConnectionText);

            ((TextView) findViewById(R.id.cell_signal_details)).setText("");
            ((ProgressBar) findViewById(R.id.cell_signal_level_progressBar)).setProgress(0);
            super.onServiceStateChanged(serviceState);
        }

        // The level is not taken from the SignalStrength argument: AndroidTelephonyManager
        // supplies it, and that argument only feeds the raw field dump.
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            // If getSignalLevels throws NotFoundException, the views keep their previous contents
            // and the method returns after calling super.
            SignalLevels signalLevels;
            try {
                signalLevels = AndroidTelephonyManager.getSignalLevels(ConnectionMonitorActivity.this
                        .getApplicationContext());
            } catch (NotFoundException e) {
                // No registered cell: nothing to show.
                super.onSignalStrengthsChanged(signalStrength);
                return;
            }

            StringBuilder sb = new StringBuilder();
            // Reflects over the runtime class's declared fields: for GSM it keeps names containing
            // Gsm or Lte, otherwise Cdma or Evdo, and appends only Integer values, separated by
            // spaces; if no field matches, the details text becomes empty.
            for (Field field : signalStrength.getClass().getDeclaredFields())
            {
                boolean uninterestingLevel = signalStrength.isGsm() ?
                        (!field.getName().contains("Gsm") && !field.getName().contains("Lte")) :
                        (!field.getName().contains("Cdma") && !field.getName().contains("Evdo"));
                if (uninterestingLevel)
                {
                    continue;
                }

                // Needed to read private fields; a field that still throws IllegalAccessException
                // is skipped.
                field.setAccessible(true);
                try
                {
                    if (field.get(signalStrength) instanceof Integer)
                    {
                        sb.append(field.get(signalStrength)).append(' ');
                    }
                }
                catch (IllegalAccessException e)
                {
                    continue;
                }
            }

            ((TextView) findViewById(R.id.cell_signal_details)).setText(sb.toString());
            ((TextView) findViewById(R.id.cell_signal_level_name)).setText(signalLevels.toString());

            // For DBM, with level -70 and maxLevel -120: log(50) * 100 / log(120) = 3.912 * 100 /
            // 4.787, giving 81. Otherwise the result is a plain percentage, so 3 of 4 gives 75.
            // Both casts truncate.
            int normalizedLevel = signalLevels.type == SignalLevels.TYPES.DBM ?
                    (int) (Math.log(signalLevels.level - signalLevels.maxLevel) * 100.0 / Math.log(-signalLevels.maxLevel)) :
                    (int) ((float) signalLevels.level / signalLevels.maxLevel * 100.0f);
            ((ProgressBar) findViewById(R.id.cell_signal_level_progressBar)).setProgress(normalizedLevel);
            super.onSignalStrengthsChanged(signalStrength);
        }
    };

    /**
     * Created and registered in onResume, then unregistered and set to null in onPause.
     */
    public BroadcastReceiver wifiStateReceiver;

    /**
     * Shows the raw RSSI, e.g. "-60 dBm", and sets the progress bar from
     * WifiUtils.getNormalizedRssi.
     */
    public final void updateWifiSignal(int wifiSignalLevel)
    {
        String baseSignalLevel = wifiSignalLevel + " dBm";
        ((TextView) findViewById(R.id.wifi_signal_level_name)).setText(baseSignalLevel);

        int normalizedLevel = WifiUtils.getNormalizedRssi(wifiSignalLevel);
        ((ProgressBar) findViewById(R.id.wifi_signal_level_progressBar)).setProgress(normalizedLevel);
    }

    /**
     * True only when both permissions are granted; phone monitoring starts on no other condition.
     */
    public final boolean hasPhoneAndLocationPermissions()
    {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Called from onCreate and onResume; when both permissions are held it registers the listener
     * for service, data, cell, signal and call events, and otherwise it asks for whichever are
     * missing.
     */
    public final void startPhoneStateMonitoring()
    {
        if (hasPhoneAndLocationPermissions())
        {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE |
                    PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR | PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR |
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_CELL_INFO |
                    PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_CELL_LOCATION |
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE);
        }
        else
        {
            // Need to ask for READ_PHONE_STATE and ACCESS_FINE_LOCATION permissions.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                // Each missing permission gets its own request: 124 for phone state and 123 for
                // location. Neither code is read in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                        124);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        123);
            }
        }
    }

    /**
     * A null networkInfo, as passed from onResume, means WifiManager is queried directly; a
     * non-null one must describe a connected Wi-Fi network, or the state shows "UNKNOWN".
     */
    public final void updateWifiState(Context context, NetworkInfo networkInfo)
    {
        String state;
        if ((networkInfo == null) || ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && networkInfo.isConnected()))
        {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
            {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                SupplicantState supplicantState = wifiInfo.getSupplicantState();

                // Only a completed supplicant handshake shows "SSID / security type"; any other
                // supplicant state shows "NOT CONNECTED".
                if (supplicantState == SupplicantState.COMPLETED)
                {
                    state = wifiInfo.getSSID() + " / " + WifiUtils.getWifiSecurityType(context, ConnectionType.WIFI, false);
                }
                else
                {
                    state = "NOT CONNECTED";
                }

                // The signal is updated whenever Wi-Fi is enabled, even when no network is
                // connected; with Wi-Fi disabled the old signal display stays.
                updateWifiSignal(wifiInfo.getRssi());
            }
            else
            {
                state = "NOT ENABLED";
            }
        }
        else
        {
            state = "UNKNOWN";
        }

        ((TextView) findViewById(R.id.wifi_state_name)).setText(state);
    }

    /**
     * Ignores requestCode and the result arrays and checks both permissions again, so after the
     * first of two separate answers it starts nothing unless the other permission is already held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (hasPhoneAndLocationPermissions())
        {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE |
                    PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR | PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR |
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_CELL_INFO |
                    PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_CELL_LOCATION |
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent())
                .injectConnectionMonitorActivity(this);
        // Must come before any findViewById call, including the ones made in listener callbacks.
        setContentView(R.layout.activity_connection_monitor);
        getResources().getStringArray(R.array.signal_level_names);
        startPhoneStateMonitoring();
        activityReceiver = new UserActivityReceiver();
    }

    /**
     * Stops telephony callbacks before the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Cleared before the interrupt, so the thread, once woken from its sleep, sees false and
        // leaves its loop.
        monitoring = false;

        try
        {
            // Interrupting cuts the one-second sleep short; the InterruptedException is swallowed
            // inside the loop, which then checks monitoring.
            statsThread.interrupt();
        }
        catch (SecurityException e)
        {
            //ok
        }

        //Stop activity reports
        activityTracker.removeUpdates(this, activityReceiver);

        //Unregister our network monitoring receiver
        CacheUtilities.safeUnregisterReceiver(this, wifiStateReceiver);
        // Set to null after unregistering, leaving onResume to build and register a new receiver.
        wifiStateReceiver = null;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Must be true before statsThread starts, or its loop would exit at once.
        monitoring = true;

        startPhoneStateMonitoring();

        // Shows the current Wi-Fi state at once instead of waiting for the first broadcast.
        updateWifiState(this, null);

        // RSSI, Wi-Fi state and supplicant broadcasts all reach the receiver registered below.
        IntentFilter wifiStateIntentFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        wifiStateIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiStateIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        wifiStateIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        wifiStateReceiver = new WifiMonitorReceiver(this);
        registerReceiver(wifiStateReceiver, wifiStateIntentFilter);

        // Request user activity reports.
        if (!activityTracker.requestUpdates(this, activityReceiver, 10000L))
        {
            ((TextView) findViewById(R.id.user_activity_name)).setText("ERROR, NOT CONNECTED");
        }

        // Views may only be changed on the main thread, so the polling thread posts its text
        // through this handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each resume creates and starts a new thread; the one from the previous resume has
        // already ended its loop after onPause.
        statsThread = new Thread()
        {
            // Returns the file's first line, "?" if the file is empty, or the first 10 characters
            // of the IOException message if reading fails. The file is closed in finally, and
            // close errors are ignored.
            public final String readStatisticFile(String path)
            {
                RandomAccessFile file = null;
                try
                {
                    file = new RandomAccessFile(path, "r");
                    String line = file.readLine();
                    return (line != null) ? line : "?";
                }
                catch (IOException e)
                {
                    return e.getMessage().substring(0, 10);
                }
                finally
                {
                    if (file != null)
                    {
                        try
                        {
                            file.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
            }

            @Override
            public void run()
            {
                // Each pass reads transmit and receive counters in pairs for bytes, packets, drops
                // and errors, posts them, then sleeps for one second.
                while (monitoring)
                {
                    // Each pass uses a new builder that the posted Runnable captures, so a later
                    // pass cannot change text that is still waiting to be shown.
                    final StringBuilder builder = new StringBuilder();
                    builder.append("Bytes: ").append(readStatisticFile("/sys/class/net/wlan0/statistics/tx_bytes"))
                            .append(" / ").append(readStatisticFile("/sys/class/net/wlan0/statistics/rx_bytes"))
                            .append('\n');
                    builder.append("Packets: ").append(readStatisticFile("/sys/class/net/wlan0/statistics/tx_packets"))
                            .append(" / ").append(readStatisticFile("/sys/class/net/wlan0/statistics/rx_packets"))
                            .append('\n');
                    builder.append("Dropped: ").append(readStatisticFile("/sys/class/net/wlan0/statistics/tx_dropped"))
                            .append(" / ").append(readStatisticFile("/sys/class/net/wlan0/statistics/rx_dropped"))
                            .append('\n');
                    builder.append("Errors: ").append(readStatisticFile("/sys/class/net/wlan0/statistics/tx_errors"))
                            .append(" / ").append(readStatisticFile("/sys/class/net/wlan0/statistics/rx_errors"))
                            .append('\n');

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((TextView) findViewById(R.id.net_stats_name)).setText(builder.toString());
                        }
                    });

                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        };

        statsThread.start();
    }

    /**
     * Replaced on every onResume and interrupted in onPause.
     */
    public Thread statsThread;
}
