/*
 * Telephony manager that answers provider value requests with the device's own line number, unless
 * a billing test number is set in preferences. It keeps its own references to the context and
 * preferences for that lookup. It always reports a mobile connection.
 */
package app.cache.di;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.velledex.cacheengine.AndroidTelephonyManager;
import com.velledex.utilities.MelvinorPreference;

import app.cache.manager.PermissionListener;
import app.preferences.PreferenceService;
import app.preferences.StringUtils;

public class RealMdnTelephonyManager extends AndroidTelephonyManager{

    public final Context context2;
    public final PreferenceService preferences2;

    public RealMdnTelephonyManager(Context context, TelephonyManager telephonyManager, PreferenceService preferences, PermissionListener handler) {
        super(context, telephonyManager, preferences, handler);
        this.context2 = context;
        this.preferences2 = preferences;
        }

    @Override
    public String getProviderValue(String key) {
        logger.warn("AndroidRealMdnTelephonyManager getLine1PhoneNumber");
        // The key itself is returned when no test number is set and the line number is null.
        String value = key;
        if (!StringUtils.isEmpty(preferences2.getString(MelvinorPreference.BILLING_TEST_MSISDN))) {
            logger.warn("using test msisdn: {}", preferences2.getString(MelvinorPreference.BILLING_TEST_MSISDN));
            value = preferences2.getString(MelvinorPreference.BILLING_TEST_MSISDN);
            return value;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context2.getSystemService(Context.TELEPHONY_SERVICE);
        try{
            String line = telephonyManager.getLine1Number();
            logger.debug("getLine1Number: {}", line);
            if (line != null) {
                value = line;
                // A leading 1 is dropped, so 12345 becomes 2345.
                if (line.startsWith("1")) {
                    value = line.substring(1);
                }
            }
        } catch (SecurityException e) {
            // A denied phone-state permission is logged and rethrown to the caller.
            logger.warn("getLine1PhoneNumber SecurityException: "+e.getMessage());
            throw e;
        }
        return value;
    }

    @Override
    public boolean isMobile() {
        return true;
    }
}
