package com.velledex.common.config;

import com.velledex.common.database.preferences.Preferences;

import app.util.text.TextBuilders;

import java.io.Serializable;

/**
 * Defaults enable every agent feature and turn on offline mode, with the standard cache mode and
 * no cache encryption; it is serializable so templates can be stored or sent as they are.
 */
public class AgentConfigTemplate implements Serializable {

	private static final long serialVersionUID = -5663391914698298094L;

	/**
	 * Offline mode. Defaults to true.
	 */
	private boolean offline = true;

	/**
	 * Gui enabled. If false, gui is disabled. Defaults to true.
	 */
	private boolean guiEnabled = true;

	/**
	 * IE toolbar enabled. If false, the IE toolbar is disabled. Defaults to true.
	 */
	private boolean ieToolbarEnabled = true;

	/**
	 * Systray enabled. If false, the systray is disabled. Defaults to True
	 */
	private boolean systrayEnabled = true;

	/**
	 * It indicates whether Password update needs to present for confirmation
	 */
	private boolean isConfirmPwUpdate = true;

	/**
	 * Stat enabled. If false, send stats is disabled. Defaults to true.
	 */
	private boolean statsEnabled = true;

	/**
	 * Stored as the enum constant name rather than the enum itself, so a caller must convert it
	 * back and can receive a name that matches no constant.
	 */
	private String cacheMode = Preferences.CacheModeOptions.STANDARD.name();

	/**
	 * cache encryption flag. Defaults to false.
	 */
	private boolean encryptCache = false;


	public String getCacheMode() {
		return this.cacheMode;
	}

	public boolean isConfirmPwUpdate() {
		return this.isConfirmPwUpdate;
	}

	/**
	 * @return the encryptCache
	 */
	public boolean isEncryptCache() {
		return this.encryptCache;
	}

	public boolean isGuiEnabled() {
		return this.guiEnabled;
	}

	public boolean isIeToolbarEnabled() {
		return this.ieToolbarEnabled;
	}

	public boolean isOffline() {
		return this.offline;
	}

	public boolean isStatsEnabled() {
		return this.statsEnabled;
	}

	public boolean isSystrayEnabled() {
		return this.systrayEnabled;
	}

	public void setCacheMode(final String cacheMode) {
		this.cacheMode = cacheMode;
	}

	public void setConfirmPwUpdate(final boolean isConfirmPwUpdate) {
		this.isConfirmPwUpdate = isConfirmPwUpdate;
	}

	/**
	 * @param encryptCache
	 *            the encryptCache to set
	 */
	public void setEncryptCache(final boolean encryptCache) {
		this.encryptCache = encryptCache;
	}

	public void setGuiEnabled(final boolean guiEnabled) {
		this.guiEnabled = guiEnabled;
	}

	public void setIeToolbarEnabled(final boolean ieToolbarEnabled) {
		this.ieToolbarEnabled = ieToolbarEnabled;
	}

	public void setOffline(final boolean offline) {
		this.offline = offline;
	}

	public void setStatsEnabled(final boolean statsEnabled) {
		this.statsEnabled = statsEnabled;
	}

	public void setSystrayEnabled(final boolean systrayEnabled) {
		this.systrayEnabled = systrayEnabled;
	}

	@Override
	public String toString() {
		final StringBuilder sb = TextBuilders.newStringBuilder("offline:").append(this.offline).append(",").append("guiEnabled:").append(
				this.guiEnabled).append(",");

		sb.append("systrayEnabled:").append(this.systrayEnabled).append(",");

		sb.append("isConfirmPwUpdate:").append(this.isConfirmPwUpdate).append(",");

		sb.append("statsEnabled:").append(this.statsEnabled).append(",");
		sb.append("cacheMode:");
		// The cache mode goes in as a string, followed by the separator and the label for the
		// encryption flag that is appended last.
		TextBuilders.appendStrings(sb, this.cacheMode, ",", "encryptCache:");

		return sb.append(this.encryptCache).toString();
	}
}
