/*
 * Holds a snapshot of an agent's environment: identifiers, client and software versions, operating
 * system details, license entries, site accounts, preferences and the ODB file size. Fields are
 * filled through setters and read back through getters, which store and return references without
 * checks. dumpInfo turns the snapshot into a labelled text report with one value per line. It
 * tolerates a null license map, account array or preferences object, and account lookups that
 * throw NotFoundException.
 */
package com.velledex.agent.messaging;

import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;

import app.util.text.TextBuilders;

import java.io.Serializable;
import java.util.Map;

public class MoboSystemInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each account becomes one block in dumpInfo's Sites section. A null array leaves that section
	 * empty below its heading.
	 */
	private Account[] accounts;

	private String agentGuid;

	/**
	 * Agent version.
	 */
	private String clientVersion;

	/**
	 * IE version.
	 */
	private String ieVersion;

	/**
	 * Java version
	 */
	private String javaVersion;

	/**
	 * dumpInfo prints one indented key: value line per entry, in the map's iteration order. A null
	 * map prints - N/A instead.
	 */
	private Map<String, String> licenseInfo;

	/**
	 * Username of the OS account
	 */
	private String loginUserName;

	/**
	 * Size of the ODB file.
	 */
	private long odbSize;

	/**
	 * MS Office version.
	 */
	private String officeVersion;

	/**
	 * OS architecture
	 */
	private String osArch;

	/**
	 * OS name
	 */
	private String osName;

	/**
	 * OS version
	 */
	private String osVersion;

	private String ownerGuid;

	/**
	 * dumpInfo reads only the cache encryption flag from this object, and only when it is
	 * non-null.
	 */
	private Preferences preferences;

	/**
	 * Builds the report in a fixed order: identity and client version, license entries, user and
	 * system versions, then sites, preferences and ODB size. Each appendStrings call is passed a
	 * value, a newline and the label of the next line. Every label is therefore written in the
	 * call before its value.
	 */
	public String dumpInfo() {
		final StringBuilder result = TextBuilders.newStringBuilder("Agent Guid: ");
		TextBuilders.appendStrings(result, agentGuid, "\n", "Owner Guid: ");
		TextBuilders.appendStrings(result, ownerGuid, "\n", "Client Verrsion: ");
		TextBuilders.appendStrings(result, clientVersion, "\n", "License Info: \n");
		if (licenseInfo != null) {
			for (final Map.Entry<String, String> entry : licenseInfo.entrySet()) {
				result.append(" ");
				result.append(entry.getKey());
				result.append(": ");
				result.append(entry.getValue());
				result.append("\n");
			}
		} else {
			result.append("- N/A\n");
		}
		result.append("\n");
		result.append("Username: ");
		// Only the user name is replaced by an empty string when null. The other values are passed
		// to TextBuilders unchanged.
		TextBuilders.appendStrings(result, (loginUserName == null ? "" : loginUserName), "\n", "OS Name: ");
		TextBuilders.appendStrings(result, osName, "\n", "OS Arch: ");
		TextBuilders.appendStrings(result, osArch, "\n", "OS Version: ");
		TextBuilders.appendStrings(result, osVersion, "\n", "Java Version: ");
		TextBuilders.appendStrings(result, javaVersion, "\n", "IE Version: ");
		TextBuilders.appendStrings(result, ieVersion, "\n", "Office Version: ");
		// The two newlines end the Office line and leave a blank line before the Sites heading.
		// That heading is written even when there are no accounts.
		TextBuilders.appendFourStrings(result, officeVersion, "\n", "\n", "Sites\n");
		if (accounts != null) {
			for (final Account ac : accounts) {
				result.append("- Url: ");
				result.append(ac.getUrl());
				result.append("\n");
				result.append("  Cache Size: ");
				result.append(ac.getCacheSize());
				result.append("\n");
				result.append("  App Type: ");
				// A NotFoundException leaves tmp null, and StringBuilder.append writes a null
				// String as the text null.
				String tmp = null;
				try {
					tmp = ac.getAppType();
				} catch (final NotFoundException e) {
					// the app type stays null
				}
				result.append(tmp);
				result.append("\n");
				result.append("  Auth Required: ");
				result.append(ac.isPwRequired());
				result.append("\n");
				result.append("  Last Sync Status: ");
				// Unlike the app type, a missing sync status is shown as N/A.
				CrawlStatus status = null;
				try {
					status = ac.getSyncStatusLast();
				} catch (final NotFoundException e) {
				}
				result.append((status != null) ? status.toString() : "N/A");
				result.append("\n");
			}
		}
		// The preferences section, including its leading blank line, appears only when preferences
		// were set.
		if (preferences != null) {
			result.append("\n");
			result.append("Cache encrypted: ");
			result.append(preferences.isEncryptCache());
			result.append("\n");
		}
		// The ODB size is always the last line, and it prints 0 when it was never set.
		result.append("\n").append("ODB File Size: ").append(odbSize).append("\n");
		return result.toString();
	}

	public Account[] getAccounts() {
		return accounts;
	}

	public String getAgentGuid() {
		return agentGuid;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public String getIeVersion() {
		return ieVersion;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public Map<String, String> getLicenseInfo() {
		return licenseInfo;
	}

	public String getLoginUserName() {
		return loginUserName;
	}

	public long getOdbSize() {
		return odbSize;
	}

	public String getOfficeVersion() {
		return officeVersion;
	}

	public String getOsArch() {
		return osArch;
	}

	public String getOsName() {
		return osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getOwnerGuid() {
		return ownerGuid;
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public void setAccounts(Account[] accounts) {
		this.accounts = accounts;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setIeVersion(String ieVersion) {
		this.ieVersion = ieVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public void setLicenseInfo(Map<String, String> licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public void setOdbSize(long odbSize) {
		this.odbSize = odbSize;
	}

	public void setOfficeVersion(String officeVersion) {
		this.officeVersion = officeVersion;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setOwnerGuid(String ownerGuid) {
		this.ownerGuid = ownerGuid;
	}

	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
	}
}
