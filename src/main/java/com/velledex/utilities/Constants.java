/*
 * Wraps an enum of reasons for a state change, with an index-to-constant lookup.
 */
package com.velledex.utilities;

/**
 * Holds the StateChangeReason enum.
 */
public class Constants {


public enum StateChangeReason {

		CONNECTION_CHANGE,
		SETTINGS_CHANGE,
		CAPTIVE_PORTAL_CAPTIVE,
		CAPTIVE_PORTAL_LOGGED_IN,
		MMC_REGISTERED,
		LICENSES_CHANGE,
		SERVICE_CHANGE,
		APPS_CHANGED,
		DCP_CHANGE,
		APP_PERMISSIONS_CHANGE,
		UI_OPENED,
		POWER_SAVE_MODE_CHANGE,
		DOZE_MODE_CHANGE,
		INITIALIZATION,
		BACKGROUND_RESTRICTIONS_CHANGE,
		UNKNOWN,
		ESTABLISHING_VPN,
		SERVICE_STATE_UPDATE;
		
        /**
         * Maps an ordinal index to its constant: 0 gives CONNECTION_CHANGE and 3 gives
         * CAPTIVE_PORTAL_LOGGED_IN. Out-of-range values such as -1 or 18 give UNKNOWN. Reordering
         * the constants changes the mapping.
         */
        public static StateChangeReason value(int ordinal) {
        	 try {
        		 return StateChangeReason.values()[ordinal];
	         } catch (ArrayIndexOutOfBoundsException e) {
                return UNKNOWN;
	        }
       }
}
}
