/*
 * Holds the auto-secure on/off switch and two string sets, the whitelist and the blacklist.
 * Getters return the stored set objects themselves, so a caller's edits change this config.
 * validate accepts any state.
 */
package com.velledex.common.config;

import java.util.HashSet;
import java.util.Set;

public class SSIDSettingsConfig implements MoboConfigBase {

	private Set<String> autoSecureWhitelist = new HashSet<String>();
	private Set<String> autoSecureBlacklist = new HashSet<String>();
	private boolean isAutoSecureEnabled = false;

	public Set<String> getAutoSecureBlacklist() {

		return autoSecureBlacklist;

	}

	public Set<String> getAutoSecureWhitelist() {

		return autoSecureWhitelist;
	}

	public boolean isAutoSecureEnabled() {

		return this.isAutoSecureEnabled;
	}

	/**
	 * Replaces the set reference; a null argument is stored as is and returned by the getter.
	 */
	public void setAutoSecureBlacklist(Set<String> blacklist) {

		this.autoSecureBlacklist = blacklist;
	}

	public void setAutoSecureEnabled(boolean isAutoSecureEnabled) {

		this.isAutoSecureEnabled = isAutoSecureEnabled;
	}

	public void setAutoSecureWhitelist(Set<String> whitelist) {

		this.autoSecureWhitelist = whitelist;
	}


	@Override
	public void validate() throws IllegalArgumentException {
		//No validation needed: just getters/setters
	}


}
