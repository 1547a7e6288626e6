/*
 * Derives a device identifier and records which input it came from, keeping both in preferences.
 * fromIdentifiers uses deviceId when it is usable, otherwise msisdn behind a fixed prefix, and
 * hashes that input with MD5 into lowercase hex. When neither input is usable, it uses a random
 * number with type NONE instead. getOrCreate returns the stored pair when both parts are present,
 * and otherwise computes a new one and saves both.
 */
package com.velledex.manager.utilities;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.slf4j.Logger;

public class DeviceGuid {
	
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(DeviceGuid.class.getSimpleName());

	public final String value;
	
	public final DeviceGuidType type;
	
	public DeviceGuid(String value, DeviceGuidType type) {
		this.value = value;
		this.type = type;
	}

	public static DeviceGuid fromIdentifiers(String deviceId, String msisdn) {
		
		DeviceGuidType type = null;
		String input = null;
		// The literal text "NULL" counts as missing, the same as null or empty.
		if (deviceId == null || deviceId.isEmpty() || "NULL".equals(deviceId)) {
			if (msisdn == null || msisdn.isEmpty() || "NULL".equals(msisdn)) {
				// This value is the decimal hashCode of a random UUID, not hex, and may be
				// negative.
				return new DeviceGuid(String.valueOf(UUID.randomUUID().hashCode()), DeviceGuidType.NONE);
			} else {
				type = DeviceGuidType.MDN;
				input = "ZHVKpSpX" + msisdn;
			}
		} else {
			if (deviceId.startsWith("yRdHpTuc")) {
				type = DeviceGuidType.ESN;
			} else {
				type = DeviceGuidType.DEVICE_ID;
			}
			input = deviceId;
		}

		//md5 input
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			logger.warn("Error: " + e);
		}
		
		// getBytes uses the platform default charset, so the hash depends on it for non-ASCII
		// input.
		m.update(input.getBytes());
		byte[] digest = m.digest();
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < digest.length; ++i) {
			// Masking maps a byte to 0–255 and padding keeps two digits per byte: -6 becomes "fa",
			// 5 becomes "05", for 32 characters in all.
			int b = digest[i] & 255;
			if (b < 16) {
				buff.append('0');
			}
			buff.append(Integer.toHexString(b));
		}
		String value = buff.toString();
		return new DeviceGuid(value, type);
	}

	public static DeviceGuid getOrCreate(String deviceId, String msisdn, PreferenceService prefs) {

		String value = prefs.getString(MelvinorPreference.DEVICE_GUID);
		String type = prefs.getString(MelvinorPreference.DEVICE_GUID_TYPE);

		// Either part missing makes the method regenerate and overwrite both stored values.
		if (value == null || value.isEmpty() || type == null || type.isEmpty()) {
			DeviceGuid guid = DeviceGuid.fromIdentifiers(deviceId, msisdn);
			prefs.putString(MelvinorPreference.DEVICE_GUID, guid.value);
			prefs.putString(MelvinorPreference.DEVICE_GUID_TYPE, guid.type.name());
			return guid;
		}
		
		// valueOf throws IllegalArgumentException if the stored type text is not one of the
		// constant names.
		return new DeviceGuid(value, DeviceGuidType.valueOf(type));
	}
	
	public enum DeviceGuidType {
		ESN, 
		DEVICE_ID, 
		MDN, 
		NONE
	}

}
