/*
 * Callback that produces the error ZIP attached to problem reports, and reports whether zipping is
 * enabled and which attachment names it uses.
 */
package app.agent;

import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.entity.StorageService;
import app.preferences.PreferenceService;

import java.io.File;
import java.util.List;

public interface ReportFileProvider {

    boolean isZipEnabled();

    File createErrorZip(StorageService storageService, AccountManager accountManager, PreferencesManager preferencesManager,
                        PreferenceService preferenceService, boolean forceGroupLogging);

    List<String> getAttachmentNames();
}
