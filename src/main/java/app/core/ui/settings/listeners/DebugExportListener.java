/*
 * Exports cache statistics from the debug screen: on a dialog click it prepares the export, builds
 * a report from the activity's proxy server and stores it on the activity, then writes it to a
 * fixed file name in the shared export directory.
 */
package app.core.ui.settings.listeners;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.misc.DebugActivity;

import app.preferences.DataUsageStatsGatherer;

import java.io.IOException;

/**
 * Builds the cache stats report and exports it to a file.
 */
public class DebugExportListener implements DialogInterface.OnClickListener {
    public final DebugActivity activity;

    public DebugExportListener(DebugActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Runs before the report is built, so the export step only sees a freshly built
            // report.
            DebugActivity.prepareStatsExport(activity);
            activity.report =
                    activity.cacheStatsReport.buildStatsReport(activity, activity.proxyServer, DebugActivity.logger);
            DataUsageStatsGatherer.exportReport(
                    DebugActivity.exportDirectory,
                    "cfStats.txt",
                    activity.report,
                    DebugActivity.logger);
        } catch (IOException e) {
            // An IOException from building or writing is only printed; the report field may
            // already hold the new report even though the file was not written.
            e.printStackTrace();
        }
    }
}
