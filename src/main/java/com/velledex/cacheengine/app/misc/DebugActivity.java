package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;

import app.R;
import app.cache.files.ReaderOpener;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.core.ui.settings.listeners.DebugCancelListener;
import app.core.ui.settings.listeners.DebugExportListener;
import app.di.CacheStatsReport;
import app.di.DirectoryReaderFactoryImpl;
import app.entity.StorageService;
import app.network.captiveprobe.ProxyServer;
import app.agent.CacheStore;
import app.preferences.PreferenceService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Debug screen: shows the cache statistics report and offers to export it to
 * USER_DIR/debug/cfStats.txt.
 */
public class DebugActivity extends Activity {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DebugActivity.class.getSimpleName());
    public static File exportDirectory;

    @Inject public Repositories dataUsageDataSourceFactory;
    @Inject public SchemaAccessorApi domainBlacklistDataSourceFactory;
    @Inject public StorageService objectStoreManager;
    @Inject public ProxyServer procReader;
    @Inject public PreferenceService moboSharedPrefs;
    @Inject public CacheStore cacheUsage;

    public CacheStatsReport cacheStatsReport;
    public ProxyServer proxyServer;
    public List<String> report;

    /**
     * Builds the report source from the stores and makes sure the export directory exists.
     */
    public static void prepareStatsExport(DebugActivity activity) throws IOException {
        Repositories stores = activity.dataUsageDataSourceFactory;
        ReaderOpener readerOpener = new DirectoryReaderFactoryImpl();
        // As in the statistics fragments: until the cache service has opened the object store,
        // the report is built without its preferences and accounts.
        PreferencesManager preferencesManager = null;
        AccountManager accountManager = null;
        try {
            preferencesManager = activity.objectStoreManager.getPreferencesManager();
            accountManager = activity.objectStoreManager.getAccountManager();
        } catch (RuntimeException e) {
            logger.warn("object store not open yet: {}", e.getMessage());
        }
        activity.cacheStatsReport = new CacheStatsReport(stores.getUserStatistics(), stores.getMonthlyStatistics(),
                stores.getDomainStatistics(), stores.getResourceStatistics(), stores.getResponseHashes(),
                activity.domainBlacklistDataSourceFactory.getSchemaTable(),
                preferencesManager, accountManager, readerOpener,
                activity.moboSharedPrefs, activity, activity.cacheUsage);
        activity.proxyServer = activity.procReader;
        exportDirectory = new File(MoboPaths.USER_DIR.getValue(), "debug");
        if (!exportDirectory.isDirectory() && !exportDirectory.mkdirs()) {
            throw new IOException("Unable to create " + exportDirectory);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_info_fragment);
        MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).inject(this);
        new AlertDialog.Builder(this)
                .setTitle("Debug")
                .setMessage("Export the statistics report?")
                .setPositiveButton(android.R.string.ok, new DebugExportListener(this))
                .setNegativeButton(android.R.string.cancel, new DebugCancelListener(this))
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            prepareStatsExport(this);
        } catch (IOException e) {
            logger.warn("stats export folder", e);
        }
        report = cacheStatsReport.buildStatsReport(this, proxyServer, logger);
        StringBuilder text = new StringBuilder();
        for (String line : report) {
            text.append(line).append('\n');
        }
        ((TextView) findViewById(R.id.textView)).setText(text);
    }
}
