/*
 * Decides whether the server reports a newer version than the running one and manages the local
 * download folder accordingly. isUpdateAvailable fetches the latest version text from a URL built
 * from the DOWNLOAD_URL preference and owner GUID, and compares it with the version read from
 * MoboConfig when the enum constant was created. It then either checks cached installers against
 * checksum text fetched from the server or deletes the whole download folder. The remaining
 * methods build URLs from MoboConfig's global settings or from preferences.
 */
package com.velledex.manager;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.DottedVersion;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.util.text.TextBuilders;
import app.preferences.FileUtils;
import app.cache.files.ReaderOpener;
import app.preferences.PreferenceService;
import app.agent.AgentUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;

public enum ImplementationVersion {
	INSTANCE;

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ImplementationVersion.class.getName());
	/**
	 * Built from the WINDIR environment variable; all three download paths below sit inside this
	 * folder.
	 */
	public static final String DOWNLOAD_DIR = System.getenv("WINDIR")
			+ "/Temp/Melvinor";
	public static final String DOWNLOAD_PATH_NSI = TextBuilders.concatTwo(DOWNLOAD_DIR, "/melvinor-install.exe");
	public static final String DOWNLOAD_PATH_YML = TextBuilders.concatTwo(DOWNLOAD_DIR, "/mobo_config.yml");
	public static final String DOWNLOAD_PATH_MSI = TextBuilders.concatTwo(DOWNLOAD_DIR,"/melvinor.msi");
	/**
	 * Captured once when the enum constant initialises; if the configured version fails to parse,
	 * the IllegalStateException from getCurrentVersion stops the enum from initialising.
	 */
	private final DottedVersion _manager_implementation_version = getCurrentVersion();

	/**
	 * For each installer, compares fetched checksum text, ignoring case, with the cached file's
	 * text and deletes the cached file when they differ. Fetch failures yield an empty string
	 * rather than an exception, so the comparison still runs.
	 */
	private void checkDownloads(final String ownerGuid, final String latestVersion,
			final PreferenceService preferenceService) {
		final String md5 = getMsiMd5(ownerGuid, latestVersion, preferenceService);
		if (!md5.equalsIgnoreCase(FileUtils.readFileText(DOWNLOAD_PATH_MSI))) {
			try {
				// File.delete reports failure by returning false, for example when the file is
				// absent; the catch only logs exceptions such as SecurityException.
				new File(DOWNLOAD_PATH_MSI).delete();
			} catch (Exception e) {
				LOGGER.error(TextBuilders.newStringBuilder("Unable to delete old download: ").append(DOWNLOAD_PATH_MSI).toString(), e);
			}
		}

		final String nsimd5 = getNsiMd5(ownerGuid, preferenceService);
		if (!nsimd5.equalsIgnoreCase(FileUtils.readFileText(DOWNLOAD_PATH_NSI))) {
			try {
				new File(DOWNLOAD_PATH_NSI).delete();
			} catch (Exception e) {
				LOGGER.error(TextBuilders.newStringBuilder("Unable to delete old download: ").append(DOWNLOAD_PATH_NSI).toString(), e);
			}
		}
	}

	public static DottedVersion getCurrentVersion() {
		try {
			return new DottedVersion(MoboConfig.getCurrentVersion());
		} catch (ParseException e) {
			throw new IllegalStateException("Unexpected error parsing version", e);
		}
	}

	public String getCurrentVersionAsString() {
		return getCurrentVersion().toString();
	}

	public String getDownloadUrl(final String version) {
		final MoboConfig cfg = MoboConfigInstance.get();
		final GlobalConfig gcfg = cfg.getGlobal();
		// Appends "msi/" and the version directly, so the configured base must end with a slash; a
		// base of "B/" and version "2.1" give "B/msi/2.1".
		final String url = gcfg.getDownloadUrl() + "msi/" + version;
		return url;
	}

	public DottedVersion getLatest(final String ownerGuid, final PreferenceService preferenceService)
			throws IOException, ParseException {
		LOGGER.warn("SoftwareUpdate: getLatest ownerGuid: {}", ownerGuid);
		return getLatest(ownerGuid, getVersionUrl(ownerGuid, preferenceService));
	}

	/**
	 * Ignores ownerGuid and returns the DOWNLOAD_URL preference, the same value getVersionUrl
	 * starts from.
	 */
	public String getMD5Url(final String ownerGuid, final PreferenceService prefs) {
		return prefs.getString(MelvinorPreference.DOWNLOAD_URL);
	}
	public String getMsiMd5(final String ownerGuid, String latestVersion, final PreferenceService prefs)  {
		try {
			// Unlike getVersionUrl, this inserts a slash before "msi/"; on IOException the error
			// is logged and an empty string is returned.
			final String url = INSTANCE.getMD5Url(ownerGuid, prefs) + "/msi/" + latestVersion;
			return AgentUtils.fetchBodyString(url);
		} catch (IOException e) {
			LOGGER.error("Error fetching md5 for msi", e);
		}
		return "";
	}
	public String getNsiMd5(final String ownerGuid, final PreferenceService prefs)  {
		try {
			// Fetches from the bare DOWNLOAD_URL value with nothing appended.
			final String url = INSTANCE.getMD5Url(ownerGuid, prefs);
			return AgentUtils.fetchBodyString(url);
		} catch (IOException e) {
			LOGGER.error("Error fetching md5 for nsi", e);
		}
		return "";
	}

	/**
	 * Get the URL for the latest live package.
	 */
	public String getUpgradeDownloadUrl(final String package_) throws NotFoundException {
		final MoboConfig cfg = MoboConfigInstance.get();
		final GlobalConfig gcfg = cfg.getGlobal();
		String baseUrl = gcfg.getUpgradeDownloadUrl();
		// Adds a slash only when one is missing, so a base of "B" or "B/" with package "p" both
		// give "B/p".
		if (!baseUrl.endsWith("/")) {
			baseUrl = TextBuilders.concatTwo(baseUrl, "/");
		}
		return TextBuilders.concatTwo(baseUrl, package_);
	}

	/**
	 * Builds the URL "download URL + ver/ + owner guid" that reports the latest version.
	 */
	public String getVersionUrl(String ownerGuid, PreferenceService prefs) {
		final String downloadURL = prefs.getString(MelvinorPreference.DOWNLOAD_URL);
		LOGGER.warn("SoftwareUpdate: downloadURL: {}", downloadURL);
		// No separator is added, so a DOWNLOAD_URL of "B/" and GUID "g" give "B/ver/g".
		return downloadURL + "ver/" + ownerGuid;
	}

	public String getYMLUrl(String ownerGuid, PreferenceService prefs){
		final MoboConfig cfg = MoboConfigInstance.get();
		final GlobalConfig gcfg = cfg.getGlobal();
		final boolean useSSL = gcfg.getUseSSL();
		// The SSL setting chooses both the scheme and which configured management console port is
		// used: the SSL port goes with https and the plain port with http, while the MMC_ADDRESS
		// preference supplies the host.
		final String scheme = useSSL ? "https://" : "http://";
		final String port = useSSL ? String.valueOf(gcfg.getManagementConsoleSSLPort()) : String.valueOf(gcfg.getManagementConsolePort());
		return scheme+prefs.getString(MelvinorPreference.MMC_ADDRESS)+":"+port+"/resourceGroupProperty/yamlFile/"+ownerGuid;
	}



	/**
	 * Check if new version is available
	 *
	 * @return boolean value
	 * @throws ParseException
	 * @throws IOException
	 */
	public final boolean isUpdateAvailable(String ownerGuid, ReaderOpener reader,
			PreferenceService prefs) throws IOException, ParseException {
		LOGGER.info("Checking for new version...");
		final DottedVersion latest = getLatest(ownerGuid, prefs);
		// The false branch deletes the whole download folder, and failures there are logged and
		// swallowed so the result is still returned.
		final boolean isNew = latest.isNewer(_manager_implementation_version);
		LOGGER.info(TextBuilders.newStringBuilder("Version: current=").append(_manager_implementation_version)
				.append(" latest=").append(latest).append(" isNew=")
				.append(isNew).toString());
		if (isNew) {
			LOGGER.warn("New version available: " + latest);
			// Passes the fetched version's string form so the MSI checksum URL names the published
			// version.
			checkDownloads(ownerGuid, latest.toString(), prefs);
		} else {
			LOGGER.warn("Current melvinor version is equal to or newer than server, cleaning WINDIR/Temp/Melvinor.");
			try {
				// Rebuilds the folder path from WINDIR instead of using DOWNLOAD_DIR; both
				// expressions resolve to the same path.
				FileUtils.deleteDirectory(System.getenv("WINDIR") + "/Temp/Melvinor", false, reader);
			} catch (Exception e) {
				LOGGER.error("Implementation version", e);
			}
		}
		return isNew;
	}



	/**
	 * check for version url
	 * @return returns the latest version
	 * @throws ParseException
	 * @throws IOException
	 */
	public DottedVersion getLatest(String ownerGuid, String url) throws ParseException, IOException {

		// The whole response body is parsed as the version, so a body DottedVersion cannot parse
		// reaches the caller as ParseException.
		final DottedVersion result = new DottedVersion(AgentUtils.fetchBodyString(url));
		LOGGER.warn("SoftwareUpdate: getLatest url: {} version: {} ", url, result);
		return result;
	}
}
