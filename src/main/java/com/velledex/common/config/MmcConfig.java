/*
 * Holds a host address and a set of CA fingerprint strings, with six built-in entries that
 * setCaFingerprints() replaces. The array is exposed as a lazily built set that stays cached until
 * the array is replaced.
 */
package com.velledex.common.config;

import app.preferences.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MmcConfig implements MoboConfigBase {
	private String[] caFingerprints = new String[] { "r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=",
			"++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=", "f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=",
			"NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=", "9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=",
			"KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=" };
   private HashSet<String> caFingerprintsSet;
	private String hostAddr;

	/**
	 * Builds the set on the first call, and again on the first call after setCaFingerprints(). It
	 * then returns that same cached HashSet instance, not a copy. Both methods are synchronized,
	 * so a rebuild and a reset cannot interleave.
	 */
	public synchronized Set<String> getCaFingerprints() {
		if (caFingerprintsSet == null) {
			caFingerprintsSet = new HashSet<>(Arrays.asList(caFingerprints));
		}
		return caFingerprintsSet;
	}

	public String getHostAddr() {
		return hostAddr;
	}

	public synchronized void setCaFingerprints(String[] caHashes) {
		caFingerprints = caHashes;
		caFingerprintsSet = null;
	}

	public void setHostAddr(String addr) {
		int unset = StringUtils.UNSET;
		// Null is stored as an empty string, so validate() fails only when this setter was never
		// called.
		hostAddr = addr == null ? "" : addr;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		if (hostAddr == null) {
			throw new IllegalArgumentException("MMC hostAddr must be explicitly set, e.g. empty string if MMC is not used.");
		}

	}
}
