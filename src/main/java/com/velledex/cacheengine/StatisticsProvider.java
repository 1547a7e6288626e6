/*
 * Read-only content provider that answers each query with a cursor of the nine statColumns. Every
 * query first injects its dependencies from the context registry, then builds a StatsRequest from
 * the injected stores and picks what to return by the URI's last path segment. Two segments return
 * a single summary row. Three others fill a list that becomes one row per entry. An unknown
 * segment, or a missing injected store, gives a cursor with the columns and no rows. Insert,
 * update, delete and getType do nothing.
 */
package com.velledex.cacheengine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velledex.utilities.AcctDomain;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.DataUsageStatsGatherer;
import app.preferences.PreferenceService;
import app.chart.StatsRequest;
import app.entity.StorageService;
import app.client.Repositories;
import app.client.SchemaTable;
import app.client.SchemaAccessorApi;
import app.client.MessageTable;
import app.client.Sync;
import app.client.ResourceStatisticReader;
import app.client.MailStore;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.di.DirectoryReaderFactoryImpl;
import app.di.EventReceiver;
import app.agent.CacheStore;
import app.di.AppSubcomponent;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class StatisticsProvider extends ContentProvider
{
  /**
   * Dependencies are injected on each query rather than in onCreate, because getMelvinorContext
   * throws IllegalStateException until a context is available.
   */
  public static final Logger logger = MoboLogger.INSTANCE.getLogger(StatisticsProvider.class.getSimpleName());

  // column names
  public static final String[] statColumns = {"source", "domain", "timestamp", "saving", "optimization_level", "server_region_host", "server_region_port", "total_traffic", "protected_wifis"};

  @Inject
  public CacheStore trafficTracker;

  @Inject
  public Repositories statsFactory;

  @Inject
  public SchemaAccessorApi metricsFactory;

  @Inject
  public PreferenceService preferenceStore;

  @Inject
  public StorageService sessionSource;

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    // inject dependencies from the current context
    EventReceiver ctx = MelvinorContextRegistry.INSTANCE.getMelvinorContext(getContext().getApplicationContext());
    // Throws IllegalStateException when the registry holds no context and the application context
    // is not an EventReceiver.
    AppSubcomponent component = (AppSubcomponent) ctx.current();
    // Injection must come before any use of the fields below, which stay null until a query runs.
    component.injectStatisticsProvider(this);

    PreferencesManager preferences = null;

    AccountManager accountManager = null;
    // If sessionSource is null or either getter throws, the RuntimeException is caught and the
    // value stays null; StatsRequest is then built with nulls.
    try {
      preferences = sessionSource.getPreferencesManager();
      accountManager = sessionSource.getAccountManager();
    } catch (RuntimeException e) {
    }

    // Starts empty, so a segment that matches no branch, including a null one from a URI without
    // path segments, yields a cursor with no rows.
    List<AcctDomain> gatheredStats = new ArrayList<>();

    // the last path segment of the URI selects the statistics to return
    if (statsFactory != null && metricsFactory != null) {
      MailStore contacts = statsFactory.getUserStatistics();
      MailStore drafts = statsFactory.getMonthlyStatistics();
      MessageTable folders = statsFactory.getDomainStatistics();
      ResourceStatisticReader attachments = statsFactory.getResourceStatistics();
      Sync settings = statsFactory.getResponseHashes();
      SchemaTable metrics = metricsFactory.getSchemaTable();
      DirectoryReaderFactoryImpl directoryReaderFactory = new DirectoryReaderFactoryImpl();
      DataUsageStatsGatherer statsGatherer = new StatsRequest(contacts, drafts, folders, attachments, settings, metrics, preferences, accountManager,
              directoryReaderFactory, preferenceStore, getContext(), trafficTracker);
      String weeklyTopSavers = uri.getLastPathSegment();
      if ("daily".equalsIgnoreCase(weeklyTopSavers)) {
        gatheredStats = statsGatherer.getWeeklyTopSavers();
      }
      else if ("weekly".equalsIgnoreCase(weeklyTopSavers)) {
        gatheredStats = statsGatherer.getMonthlyTopSavers();
      }
      else if ("monthly".equalsIgnoreCase(weeklyTopSavers)) {
        // Unlike the two branches above, this one fills the given list in place and does not
        // return a new one.
        statsGatherer.gatherTopSavers(gatheredStats);
      }
      else if ("total_bytes_in_out_forwarded".equalsIgnoreCase(weeklyTopSavers)) {
        // Returns just the cumulative count of bytes in, out and forwarded
        long bytesIn = contacts.count();

        // Columns that do not apply get "" for text and -1 for numbers; only total_traffic holds
        // the count taken from the user statistics store.
        MatrixCursor cursor = new MatrixCursor(statColumns);
        Object[] row = new Object[statColumns.length];
        row[0] = "";
        row[1] = "";
        row[2] = -1;
        row[3] = -1;
        row[4] = -1;
        row[5] = "";
        row[6] = "";
        row[7] = bytesIn;
        row[8] = -1;

        cursor.addRow(row);

        return cursor;
      }
      else if ("total_wifis_protected".equalsIgnoreCase(weeklyTopSavers)) {
        // Returns the total number of protected wifis
        Integer profileId = null;
        try {
          if (selection != null) {
            // The selection string is read as a profile id, so "12" gives 12, while null or "abc"
            // leaves it null.
            profileId = Integer.parseInt(selection);
          }
        } catch (NumberFormatException e) {
        }

        MatrixCursor cursor = new MatrixCursor(statColumns);
        Object[] row = new Object[statColumns.length];

        // The profile id, possibly null, is passed on with the stores; only protected_wifis in the
        // row carries the result.
        long total = app.account.match.AccountMatcher.sumWifiSessions(statsFactory, profileId, logger).startMillis;

        row[0] = "";
        row[1] = "";
        row[2] = -1;
        row[3] = -1;
        row[4] = -1;
        row[5] = "";
        row[6] = "";
        row[7] = -1;
        row[8] = total;

        cursor.addRow(row);

        return cursor;
      }
    }

    MatrixCursor cursor = new MatrixCursor(statColumns);
    Object[] row = new Object[statColumns.length];
    // The same row array is filled and added once for each gathered entry, in list order.
    for (int i = 0; i < gatheredStats.size(); i++) {
      AcctDomain topSaver = gatheredStats.get(i);
      row[0] = topSaver.getStatSource();
      row[1] = topSaver.getDomain();
      row[2] = topSaver.getCreateDate();
      row[3] = topSaver.getTotalSavings();
      row[4] = topSaver.getOptimizationLevel();
      row[5] = topSaver.getServerRegionHost();
      row[6] = topSaver.getServerRegionPort();
      row[7] = topSaver.getBytes();
      // protected_wifis does not apply to per-entry rows, so it is always -1.
      row[8] = -1;

      cursor.addRow(row);
    }


    return cursor;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    // Writes are not supported; delete and update report zero rows and insert returns null.
    return 0;
  }

  @Override
  public String getType(Uri uri)
  {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    return 0;
  }
}
